package com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.impl;

import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.ILoggerFactory;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.spi.LoggerFactoryBinder;

/**
 * The slf4j 1.7 binding: LoggerFactory finds this class and hands out its ParasoftApiLoggerFactory.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder
{
    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    /** The slf4j version this binding is made for; LoggerFactory reads it for its version check. */
    public static String REQUESTED_API_VERSION = "1.7.36";

    private final ILoggerFactory loggerFactory = new ParasoftApiLoggerFactory();

    private StaticLoggerBinder()
    {
    }

    public static StaticLoggerBinder getSingleton()
    {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory()
    {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr()
    {
        return ParasoftApiLoggerFactory.class.getName();
    }
}
