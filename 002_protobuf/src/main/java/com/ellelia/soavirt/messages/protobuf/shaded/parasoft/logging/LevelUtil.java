package com.ellelia.soavirt.messages.protobuf.shaded.parasoft.logging;

import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.event.Level;

/**
 * Converts level names of the logger configuration to levels.
 */
public final class LevelUtil
{
    private LevelUtil()
    {
    }

    /**
     * Reads "error", "warn", "info", "debug" or "trace", ignoring case and surrounding whitespace.
     *
     * @param levelString the configured value
     * @param defaultLevel the level given back for a null or unknown value
     * @return the level named, else the default
     */
    public static Level toLevel(String levelString, Level defaultLevel)
    {
        if (levelString != null)
        {
            for (Level level : Level.values())
            {
                if (level.name().equalsIgnoreCase(levelString.trim()))
                {
                    return level;
                }
            }
        }
        return defaultLevel;
    }
}
