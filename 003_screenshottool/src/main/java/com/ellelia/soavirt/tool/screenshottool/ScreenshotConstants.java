package com.ellelia.soavirt.tool.screenshottool;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Screenshot constants class manages localization of string messages.
 */
public final class ScreenshotConstants {
    private static final String NL_SCREENSHOT_CONSTANTS = "com.ellelia.soavirt.tool.screenshottool.ScreenshotConstants"; //$NON-NLS-1$
    /**
     * Loaded once at class initialization with the default locale; call localeChanged after
     * changing the default locale to reload it.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(ScreenshotConstants.NL_SCREENSHOT_CONSTANTS, Locale.getDefault());

    /**
     * Notifies this package to refresh the locale to reflect resource loading specific to the newly set locale.
     */
    public static void localeChanged() {
        bundle = ResourceBundle.getBundle(ScreenshotConstants.NL_SCREENSHOT_CONSTANTS, Locale.getDefault());
    }

    /**
     * Returns the localized String from the ResourceBundle.
     * 
     * @param key
     *            the key identifying the localized string
     * @param data
     *            arguments for formatting the localized string
     * @return the localized string
     */
    public static String get(final String key, final Object... data) {
        String msg = null;
        if ((key != null) && (bundle != null)) {
            // ResourceBundle.getString throws MissingResourceException for an unknown key rather
            // than returning null.
            msg = bundle.getString(key);
        }
        // Formatting is applied only when arguments are given, so apostrophes in argument-free
        // messages stay literal; with arguments, MessageFormat treats single quotes as quoting.
        if ((msg != null) && (data != null) && (data.length > 0)) {
            final MessageFormat formatter = new MessageFormat(""); //$NON-NLS-1$
            try {
                // A malformed pattern leaves msg as the raw, unformatted text.
                formatter.applyPattern(msg);
                msg = formatter.format(data);
            } catch (final IllegalArgumentException e) {
                // invalid format
            }
        }
        return msg;
    }
}
