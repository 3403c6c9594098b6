/*
 * Writes each formatted log line to standard error; the factory uses it when the `Application` API
 * is not available. Level filtering and formatting come from the shared base class.
 */
package com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.impl;

import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.event.Level;
import com.ellelia.soavirt.messages.protobuf.shaded.parasoft.logging.LoggerUtil;

/**
 * Logger implementation writing to standard error.
 */
public class ParasoftConsoleLogger extends AbstractParasoftApiLogger
{
    ParasoftConsoleLogger(String name)
    {
        super(name);
    }

    /** {@inheritDoc} */
    @Override
    protected void write(Level level, StringBuilder buf, Throwable t)
    {
        System.err.println(LoggerUtil.buildMessage(buf, t));
    }
}
