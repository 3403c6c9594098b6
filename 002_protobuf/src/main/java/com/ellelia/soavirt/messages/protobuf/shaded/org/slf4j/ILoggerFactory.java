package com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j;

/**
 * The <code>ILoggerFactory</code> interface is implemented by classes capable
 * of fetching appropriate {@link Logger} instances by name.
 */
public interface ILoggerFactory
{
    /**
     * Return an appropriate {@link Logger} instance as specified by the
     * <code>name</code> parameter.
     * 
     * @param name the name of the Logger to return
     */
    public Logger getLogger(String name);
}
