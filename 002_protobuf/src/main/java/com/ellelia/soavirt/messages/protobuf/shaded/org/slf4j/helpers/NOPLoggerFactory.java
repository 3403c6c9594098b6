package com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.helpers;

import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.ILoggerFactory;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;

/**
 * NOPLoggerFactory is a trivial implementation of {@link ILoggerFactory} which
 * always returns the unique instance of NOPLogger.
 * 
 */
public class NOPLoggerFactory implements ILoggerFactory
{

    public NOPLoggerFactory()
    {
        // nothing to do
    }

    public Logger getLogger(String name)
    {
        // The name is ignored; every call returns the same shared logger, so nothing is created or
        // cached per name.
        return NOPLogger.NOP_LOGGER;
    }

}
