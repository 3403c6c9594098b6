/*
 * Sends each formatted log line to the host application. `write` builds the text with
 * `LoggerUtil`, shows it through `Application.showMessage`, then reports it as an event on the
 * current `ScriptingContext`, with the logging `Level` mapped to a context level. The level
 * threshold and output options are set up by the base class, so this class handles only output.
 */
package com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.impl;

import com.ellelia.api.Application;
import com.ellelia.api.ScriptingContext;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.event.Level;
import com.ellelia.soavirt.messages.protobuf.shaded.parasoft.logging.LoggerUtil;

/**
 * Logger implementation reporting through the Parasoft API.
 */
class ParasoftApiLogger extends AbstractParasoftApiLogger
{
    ParasoftApiLogger(String name)
    {
        super(name);
    }

    /** {@inheritDoc} */
    @Override
    protected void write(Level level, StringBuilder buf, Throwable t)
    {
        String msg = LoggerUtil.buildMessage(buf, t);

        Application.showMessage(msg);

        ScriptingContext context = ParasoftApiLogger.getScriptingContext();
        // The context is looked up on every write, not cached, so each message goes to whatever
        // context `Application` returns at that moment, under that context's own name.
        context.reportEvent(msg, context.getContextName(), getScriptingContextLevel(level));
    }

    /**
     * Maps <code>Level</code> to <code>String</code> representing scripting context level.
     *
     * @param level The <code>Level</code>.
     * @return The <code>String</code>.
     */
    private static String getScriptingContextLevel(Level level)
    {
        // `ERROR`, `WARN` and `INFO` map one to one; any other level, such as `DEBUG` or `TRACE`,
        // falls through to `DEBUG`.
        switch (level)
        {
            case ERROR:
                return ScriptingContext.ERROR;
            case WARN:
                return ScriptingContext.WARN;
            case INFO:
                return ScriptingContext.INFO;
            default:
                return ScriptingContext.DEBUG;
        }
    }

    private static ScriptingContext getScriptingContext()
    {
        return Application.getContext();
    }
}
