package com.ellelia.soavirt.messages.protobuf;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages class manages localization of string messages.
 */
public final class Messages {
    private static final String NL_MESSAGES = "com.ellelia.soavirt.messages.protobuf.Messages"; //$NON-NLS-1$

    private static final ResourceBundle bundle = ResourceBundle.getBundle(Messages.NL_MESSAGES, Locale.getDefault());

    private Messages() {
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
            msg = bundle.getString(key);
        }
        if ((msg != null) && (data != null) && (data.length > 0)) {
            final MessageFormat formatter = new MessageFormat(""); //$NON-NLS-1$
            try {
                formatter.applyPattern(msg);
                msg = formatter.format(data);
            } catch (final IllegalArgumentException e) {
                // invalid format
            }
        }
        return msg;
    }
}
