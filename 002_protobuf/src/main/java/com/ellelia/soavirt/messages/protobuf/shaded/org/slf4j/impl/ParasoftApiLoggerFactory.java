/*
 * Hands out one cached logger per name, choosing once whether loggers report through the
 * `Application` API or print to standard error. The constructor runs
 * `AbstractParasoftApiLogger.init` first, so levels and output options are loaded before any
 * logger is built.
 */
package com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.impl;

import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.ILoggerFactory;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class ParasoftApiLoggerFactory implements ILoggerFactory
{
    /**
     * Fixed when the class loads: if `Application` can't be loaded, every logger made here writes
     * to the console.
     */
    private static final boolean USE_PARASOFT_API = canUseParasoftApi();

    /** Registry of Parasoft loggers (avoid re-instantiating). */
    private final ConcurrentMap<String, Logger> _loggerMap = new ConcurrentHashMap<>();

    ParasoftApiLoggerFactory()
    {
        AbstractParasoftApiLogger.init();
    }

    /**
     * Return an appropriate {@link ParasoftApiLogger} or {@link ParasoftConsoleLogger} instance by name.
     */
    @Override
    public Logger getLogger(String name)
    {
        Logger ret = _loggerMap.get(name);
        if (ret != null)
        {
            return ret;
        }

        Logger newInstance = USE_PARASOFT_API ? new ParasoftApiLogger(name) : new ParasoftConsoleLogger(name);
        // If another thread stored a logger for this name first, `putIfAbsent` returns that logger
        // and it is used, so each name keeps one instance.
        Logger oldInstance = _loggerMap.putIfAbsent(name, newInstance);
        return oldInstance == null ? newInstance : oldInstance;
    }

    private static boolean canUseParasoftApi()
    {
        try
        {
            Class.forName("com.ellelia.api.Application");
            return true;
        }
        catch (ReflectiveOperationException | LinkageError | SecurityException e)
        {
            return false;
        }
    }
}
