package com.ellelia.soavirt.messages.protobuf.shaded.parasoft.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Names loggers by level and builds the text they print.
 */
public final class LoggerUtil
{
    private LoggerUtil()
    {
    }

    /**
     * Gives the logger name "&lt;level&gt;.&lt;class name&gt;.&lt;label&gt;", for example
     * "4.com.acme.Foo.Protobuf". The level leads, so the key "com.ellelia.api.logging.log.&lt;level&gt;"
     * of parasoft-extension-logger.properties sets the level of every logger named with it (1 error,
     * 2 warn, 3 info, 4 debug); any other level gets the default level. The label ends the name, so
     * it is the short name shown in messages.
     *
     * @param clazz the class logging
     * @param level 1 error, 2 warn, 3 info, 4 debug
     * @param label the short name shown in messages
     * @return the logger name
     */
    public static String getLoggerName(Class<?> clazz, int level, String label)
    {
        return level + "." + clazz.getName() + '.' + label;
    }

    /**
     * Gives the message, followed on the next lines by the stack trace of the throwable if there is
     * one.
     *
     * @param buf the message
     * @param t the throwable, or null
     * @return the text to print
     */
    public static String buildMessage(StringBuilder buf, Throwable t)
    {
        if (t != null)
        {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            buf.append(System.lineSeparator()).append(trace.toString().stripTrailing());
        }
        return buf.toString();
    }
}
