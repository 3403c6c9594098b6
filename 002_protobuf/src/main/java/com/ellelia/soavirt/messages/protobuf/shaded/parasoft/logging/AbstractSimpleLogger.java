/*
 * Gives slf4j loggers that filter by a per-instance level and format each accepted message into
 * one line before handing it to the subclass's write. Calls without arguments go straight to log;
 * calls with arguments go through formatAndLog, which checks the level first so MessageFormatter
 * runs only for messages that will be printed. The layout switches are static and shared by every
 * logger of the class, while currentLogLevel belongs to each instance. The throwable reaching
 * write is either the one passed explicitly or the one MessageFormatter takes from the end of the
 * argument list.
 */
package com.ellelia.soavirt.messages.protobuf.shaded.parasoft.logging;

import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.event.Level;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.helpers.FormattingTuple;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.helpers.MarkerIgnoringBase;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.helpers.MessageFormatter;

import java.text.DateFormat;
import java.util.Date;

/**
 * Logger that formats "{}" arguments and builds the line "[date] [thread] LEVEL name - message",
 * each part as the settings below say, then hands it to write. Subclasses assign the settings
 * and currentLogLevel.
 */
public abstract class AbstractSimpleLogger extends MarkerIgnoringBase
{
    /**
     * Read once when the class loads; with SHOW_DATE_TIME set and no DATE_FORMATTER, a line logged
     * 1500 ms later starts with 1500.
     */
    private static final long START_TIME = System.currentTimeMillis();

    /** Whether the date and time, or without DATE_FORMATTER the milliseconds since start, lead. */
    protected static boolean SHOW_DATE_TIME = false;

    /** The SimpleDateFormat pattern of DATE_FORMATTER. */
    protected static String DATE_TIME_FORMAT_STR = null;

    /**
     * DateFormat is not thread-safe, so log locks on this instance while formatting; when it is
     * null, elapsed milliseconds are printed instead.
     */
    protected static DateFormat DATE_FORMATTER = null;

    protected static boolean SHOW_THREAD_NAME = true;

    protected static boolean SHOW_LOG_NAME = true;

    /** Whether the last part of the name is shown instead of the whole name. */
    protected static boolean SHOW_SHORT_LOG_NAME = false;

    /**
     * When true, the level prints as [INFO] instead of INFO.
     */
    protected static boolean LEVEL_IN_BRACKETS = false;

    /** Messages below this level are dropped. */
    protected Level currentLogLevel = Level.INFO;

    /**
     * Everything after the last dot, or the whole name when there is none, because lastIndexOf
     * gives -1 and substring then starts at 0; 4.com.acme.Foo.Protobuf gives Protobuf.
     */
    private final String shortLogName;

    protected AbstractSimpleLogger(String name)
    {
        // name is the field inherited from the slf4j base logger; a null name fails on the next
        // line with NullPointerException from lastIndexOf.
        this.name = name;
        this.shortLogName = name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Prints one message.
     *
     * @param level the level of the message
     * @param buf the line built
     * @param t the throwable logged with it, or null
     */
    protected abstract void write(Level level, StringBuilder buf, Throwable t);

    private boolean isLevelEnabled(Level level)
    {
        // Compares slf4j's numeric levels, which rise from TRACE to ERROR; with currentLogLevel
        // INFO, WARN and ERROR pass while DEBUG and TRACE are dropped.
        return level.toInt() >= currentLogLevel.toInt();
    }

    private void log(Level level, String message, Throwable t)
    {
        // Checked here as well, because the overloads that take no arguments call log without
        // going through formatAndLog.
        if (!isLevelEnabled(level))
        {
            return;
        }
        StringBuilder buf = new StringBuilder(32);
        if (SHOW_DATE_TIME)
        {
            if (DATE_FORMATTER != null)
            {
                synchronized (DATE_FORMATTER)
                {
                    buf.append(DATE_FORMATTER.format(new Date()));
                }
            }
            else
            {
                // Elapsed time since class load, not wall-clock time.
                buf.append(System.currentTimeMillis() - START_TIME);
            }
            buf.append(' ');
        }
        if (SHOW_THREAD_NAME)
        {
            buf.append('[').append(Thread.currentThread().getName()).append("] ");
        }
        // With the default settings a line reads "[main] INFO 4.com.acme.Foo.Protobuf - text".
        buf.append(LEVEL_IN_BRACKETS ? "[" + level + "]" : level.toString()).append(' ');
        // The short name takes precedence over SHOW_LOG_NAME; when both are false, neither a name
        // nor the " - " separator is written.
        if (SHOW_SHORT_LOG_NAME)
        {
            buf.append(shortLogName).append(" - ");
        }
        else if (SHOW_LOG_NAME)
        {
            buf.append(name).append(" - ");
        }
        // A null message is appended as the text "null".
        buf.append(message);
        // The buffer is handed over unconverted, so write decides how the throwable is joined to
        // the line.
        write(level, buf, t);
    }

    private void formatAndLog(Level level, String format, Object... arguments)
    {
        if (isLevelEnabled(level))
        {
            // Each {} is replaced in order, and a trailing Throwable left unused by placeholders
            // becomes the tuple's throwable: ("id {}", 7, ex) gives the message "id 7" and
            // throwable ex.
            FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
            log(level, tuple.getMessage(), tuple.getThrowable());
        }
    }

    @Override
    public boolean isTraceEnabled()
    {
        // True only when currentLogLevel is TRACE itself.
        return isLevelEnabled(Level.TRACE);
    }

    @Override
    public void trace(String msg)
    {
        log(Level.TRACE, msg, null);
    }

    @Override
    public void trace(String format, Object arg)
    {
        formatAndLog(Level.TRACE, format, arg);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2)
    {
        formatAndLog(Level.TRACE, format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object... arguments)
    {
        formatAndLog(Level.TRACE, format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t)
    {
        // The overloads with a Throwable do no formatting, so any {} in msg is printed literally.
        log(Level.TRACE, msg, t);
    }

    @Override
    public boolean isDebugEnabled()
    {
        return isLevelEnabled(Level.DEBUG);
    }

    @Override
    public void debug(String msg)
    {
        log(Level.DEBUG, msg, null);
    }

    @Override
    public void debug(String format, Object arg)
    {
        formatAndLog(Level.DEBUG, format, arg);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2)
    {
        formatAndLog(Level.DEBUG, format, arg1, arg2);
    }

    @Override
    public void debug(String format, Object... arguments)
    {
        formatAndLog(Level.DEBUG, format, arguments);
    }

    @Override
    public void debug(String msg, Throwable t)
    {
        log(Level.DEBUG, msg, t);
    }

    @Override
    public boolean isInfoEnabled()
    {
        return isLevelEnabled(Level.INFO);
    }

    @Override
    public void info(String msg)
    {
        log(Level.INFO, msg, null);
    }

    @Override
    public void info(String format, Object arg)
    {
        formatAndLog(Level.INFO, format, arg);
    }

    @Override
    public void info(String format, Object arg1, Object arg2)
    {
        formatAndLog(Level.INFO, format, arg1, arg2);
    }

    @Override
    public void info(String format, Object... arguments)
    {
        formatAndLog(Level.INFO, format, arguments);
    }

    @Override
    public void info(String msg, Throwable t)
    {
        log(Level.INFO, msg, t);
    }

    @Override
    public boolean isWarnEnabled()
    {
        return isLevelEnabled(Level.WARN);
    }

    @Override
    public void warn(String msg)
    {
        log(Level.WARN, msg, null);
    }

    @Override
    public void warn(String format, Object arg)
    {
        formatAndLog(Level.WARN, format, arg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2)
    {
        formatAndLog(Level.WARN, format, arg1, arg2);
    }

    @Override
    public void warn(String format, Object... arguments)
    {
        formatAndLog(Level.WARN, format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t)
    {
        log(Level.WARN, msg, t);
    }

    @Override
    public boolean isErrorEnabled()
    {
        // Always true, since no slf4j level ranks above ERROR.
        return isLevelEnabled(Level.ERROR);
    }

    @Override
    public void error(String msg)
    {
        log(Level.ERROR, msg, null);
    }

    @Override
    public void error(String format, Object arg)
    {
        formatAndLog(Level.ERROR, format, arg);
    }

    @Override
    public void error(String format, Object arg1, Object arg2)
    {
        formatAndLog(Level.ERROR, format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... arguments)
    {
        formatAndLog(Level.ERROR, format, arguments);
    }

    @Override
    public void error(String msg, Throwable t)
    {
        log(Level.ERROR, msg, t);
    }
}
