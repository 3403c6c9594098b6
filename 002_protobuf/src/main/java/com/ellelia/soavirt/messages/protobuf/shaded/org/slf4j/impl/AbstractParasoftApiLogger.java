package com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.impl;

import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.event.Level;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.helpers.Util;
import com.ellelia.soavirt.messages.protobuf.shaded.parasoft.logging.AbstractSimpleLogger;
import com.ellelia.soavirt.messages.protobuf.shaded.parasoft.logging.LevelUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Base logger implementation configured from system properties and the logger properties file.
 */
abstract class AbstractParasoftApiLogger extends AbstractSimpleLogger
{
    /**
     * Classpath resource name searched by getPropertiesUrl(); also named in the bad date format
     * report.
     */
    private static final String NL_CONFIGURATION_FILE = "parasoft-extension-logger.properties";

    /** The properties file. */
    private static final Properties LOGGER_PROPS = new Properties();

    /** If there's no config for a log, this is the default. */
    private static Level DEFAULT_LOG_LEVEL = Level.INFO;

    /**
     * Guards init(); it is set before loading, so a second call never reloads the file or
     * reapplies settings.
     */
    private static boolean INITIALIZED = false;

    private static final String NL_SYSTEM_PREFIX = "com.ellelia.api.logging.";
    private static final String NL_DEFAULT_LOG_LEVEL_KEY = NL_SYSTEM_PREFIX + "defaultLogLevel";
    private static final String NL_SHOW_DATE_TIME_KEY = NL_SYSTEM_PREFIX + "showDateTime";
    private static final String NL_DATE_TIME_FORMAT_KEY = NL_SYSTEM_PREFIX + "dateTimeFormat";
    private static final String NL_SHOW_THREAD_NAME_KEY = NL_SYSTEM_PREFIX + "showThreadName";
    private static final String NL_SHOW_LOG_NAME_KEY = NL_SYSTEM_PREFIX + "showLogName";
    private static final String NL_SHOW_SHORT_LOG_NAME_KEY = NL_SYSTEM_PREFIX + "showShortLogName";
    private static final String NL_LEVEL_IN_BRACKETS_KEY = NL_SYSTEM_PREFIX + "levelInBrackets";

    /**
     * Per-logger level keys are this prefix plus the logger name, for example
     * "com.ellelia.api.logging.log.a.b".
     */
    private static final String LOG_KEY_PREFIX = NL_SYSTEM_PREFIX + "log.";

    /**
     * A system property wins over the file value. A SecurityException on reading it counts as
     * unset, so the file value applies.
     */
    private static String getStringProperty(String name)
    {
        String prop = null;
        try
        {
            prop = System.getProperty(name);
        }
        catch (SecurityException e)
        {
            // Ignore
        }
        return (prop == null) ? LOGGER_PROPS.getProperty(name) : prop;
    }

    /**
     * Gets a String system property (if provided).
     *
     * @param name String name of the property to get
     * @param defaultValue String default value if the system property is not defined
     * @return String System property value, or the passed-in default value if the system property is null
     */
    private static String getStringProperty(String name, String defaultValue)
    {
        String prop = getStringProperty(name);
        return (prop == null) ? defaultValue : prop;
    }

    /**
     * Gets a boolean system property (if provided).
     *
     * @param name String name of the property to get
     * @param defaultValue boolean the default value if not provided
     * @return boolean the boolean system property, or the default
     */
    private static boolean getBooleanProperty(String name, boolean defaultValue)
    {
        String prop = getStringProperty(name);
        // Any value other than "true", ignoring case, yields false rather than the default; "yes"
        // gives false.
        return (prop == null) ? defaultValue : "true".equalsIgnoreCase(prop);
    }

    /**
     * Initialization method. All properties must be setup before we can use them.
     */
    static void init()
    {
        // we are already initialized, bail.
        if (INITIALIZED)
        {
            return;
        }
        // Set before the work below, so a failure part way still leaves the class marked as
        // initialized.
        INITIALIZED = true;

        loadProperties();

        String defaultLogLevelString = getStringProperty(NL_DEFAULT_LOG_LEVEL_KEY, null);
        if (defaultLogLevelString != null)
        {
            // The current default is passed as the fallback for a value LevelUtil cannot convert.
            DEFAULT_LOG_LEVEL = LevelUtil.toLevel(defaultLogLevelString, DEFAULT_LOG_LEVEL);
        }

        SHOW_LOG_NAME = getBooleanProperty(NL_SHOW_LOG_NAME_KEY, SHOW_LOG_NAME);
        SHOW_SHORT_LOG_NAME = getBooleanProperty(NL_SHOW_SHORT_LOG_NAME_KEY, SHOW_SHORT_LOG_NAME);
        SHOW_DATE_TIME = getBooleanProperty(NL_SHOW_DATE_TIME_KEY, SHOW_DATE_TIME);
        SHOW_THREAD_NAME = getBooleanProperty(NL_SHOW_THREAD_NAME_KEY, SHOW_THREAD_NAME);
        DATE_TIME_FORMAT_STR = getStringProperty(NL_DATE_TIME_FORMAT_KEY, DATE_TIME_FORMAT_STR);
        LEVEL_IN_BRACKETS = getBooleanProperty(NL_LEVEL_IN_BRACKETS_KEY, LEVEL_IN_BRACKETS);

        // Create the date formatter if a format is configured
        if (DATE_TIME_FORMAT_STR != null)
        {
            try
            {
                // On an invalid pattern DATE_FORMATTER is left as it was.
                DATE_FORMATTER = new SimpleDateFormat(DATE_TIME_FORMAT_STR);
            }
            catch (IllegalArgumentException e)
            {
                Util.report("Bad date format in " + NL_CONFIGURATION_FILE + "; will output relative time", e);
            }
        }
    }

    /**
     * Loads properties.
     */
    private static void loadProperties()
    {
        // Add props from the resource parasoft-extension-logger.properties
        try
        {
            URL propertiesFileUrl = getPropertiesUrl();
            if (propertiesFileUrl != null)
            {
                try (InputStream in = propertiesFileUrl.openStream())
                {
                    // A read failure is reported, not thrown. Settings then come only from system
                    // properties or the built-in defaults.
                    LOGGER_PROPS.load(in);
                }
            }
        }
        catch (IOException e)
        {
            Util.report(e.getMessage(), e);
        }
    }

    /**
     * Attempts to resolve the URL of the properties file current class relative, if possible. Failing which, it falls
     * back to the defaults provided via any resource available via the context or system classloader.
     * 
     * Ultimately, gives up and returns a null URL if neither can be found.
     * 
     * @return a URL pointer to the properties file
     */
    private static URL getPropertiesUrl()
    {
        // First, try and get the properties file relative to the ParasoftApiLogger class definition.
        try
        {
            // A copy of the file sitting beside this class's own code is preferred over copies
            // elsewhere on the classpath.
            Enumeration<URL> urlEnum = ParasoftApiLogger.class.getClassLoader().getResources(NL_CONFIGURATION_FILE);

            if (urlEnum.hasMoreElements())
            {
                // Make a pattern for matching the class definition with regards to the properties.
                String classFilePath = ParasoftApiLogger.class.getName().replace('.', '/') + ".class";
                URI toMatch = ParasoftApiLogger.class.getResource(ParasoftApiLogger.class.getSimpleName() + ".class")
                    .toURI();
                // Example: ".../x.jar!/com/.../ParasoftApiLogger.class" becomes
                // ".../x.jar!/parasoft-extension-logger.properties", the file at the root of that
                // jar.
                toMatch = new URI(toMatch.toString().replace(classFilePath, NL_CONFIGURATION_FILE));

                // Search for any resources that match the class relative pattern.
                while (urlEnum.hasMoreElements())
                {
                    URL candidate = urlEnum.nextElement();

                    if (toMatch.equals(candidate.toURI()))
                    {
                        return candidate;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // ignored; fall back to the lookup below
        }

        // If we got here, we've been unable to find a path directly relative to the class file.
        // Fall back to the context or system classloader.
        return AccessController.doPrivileged(new PrivilegedAction<URL>()
        {
            /** {@inheritDoc} */
            @Override
            public URL run()
            {
                // Reached when no class-relative copy was found or the lookup threw. Here the
                // first copy visible to the loader is used.
                ClassLoader threadCL = Thread.currentThread().getContextClassLoader();

                if (threadCL != null)
                {
                    return threadCL.getResource(NL_CONFIGURATION_FILE);
                }
                else
                {
                    return ClassLoader.getSystemResource(NL_CONFIGURATION_FILE);
                }
            }
        });
    }

    /**
     * Recursively attempts to get <code>String</code> values from levels using current name.
     * 
     * @return The <code>String</code> from the <code>LOG_KEY_PREFIX</code> + current name value, or <code>null</code> if a
     *         value isn't defined for current name.
     */
    private String recursivelyComputeLevelString()
    {
        String tempName = name;
        String levelString = null;
        int indexOfLastDot = tempName.length();
        // Walks up the dotted name until a key is found. For "a.b.c" it tries log.a.b.c, then
        // log.a.b, then log.a. A name without a dot is tried once.
        while (levelString == null && indexOfLastDot > -1)
        {
            tempName = tempName.substring(0, indexOfLastDot);
            levelString = getStringProperty(LOG_KEY_PREFIX + tempName, null);
            indexOfLastDot = tempName.lastIndexOf(".");
        }

        return levelString;
    }

    /**
     * The level is fixed at construction from the closest configured ancestor, else the default,
     * so init() must have run first.
     */
    AbstractParasoftApiLogger(String name)
    {
        super(name);

        String levelString = recursivelyComputeLevelString();
        if (levelString != null)
        {
            currentLogLevel = LevelUtil.toLevel(levelString, DEFAULT_LOG_LEVEL);
        }
        else
        {
            currentLogLevel = DEFAULT_LOG_LEVEL;
        }
    }
}
