/*
 * Reads the package, message and log level settings from a converter configuration. Blank values
 * become null, and the others are trimmed. The log level must be an integer from 1 to 4 and
 * defaults to 2. getLoggerSafe reports a bad level to the user and falls back to the default
 * rather than throwing.
 */
package com.ellelia.soavirt.messages.protobuf;

import com.ellelia.api.Application;
import com.ellelia.api.message.CustomConversionException;
import com.ellelia.api.message.ICustomXMLConverterConfiguration;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.Logger;
import com.ellelia.soavirt.messages.protobuf.shaded.org.slf4j.LoggerFactory;
import com.ellelia.soavirt.messages.protobuf.shaded.parasoft.logging.LoggerUtil;

public class ProtobufConfig {

	private static final String PACKAGE = "package";

	private static final String MESSAGE = "message";

	private static final String LOG_LEVEL = "log_level";

	private static final int DEFAULT_LOG_LEVEL = 2;

	private final ICustomXMLConverterConfiguration config;

	ProtobufConfig(ICustomXMLConverterConfiguration config) {
		this.config = config;
	}

	public static Logger getDefaultLogger() {
		return getLogger(DEFAULT_LOG_LEVEL);
	}

	/**
	 * A bad level is shown to the user, and logging continues at level 2 instead of failing the
	 * caller.
	 */
	Logger getLoggerSafe() {
		try {
			return getLogger();
		} catch (CustomConversionException e) {
			Application.showMessage(e.getMessage());
			return getLogger(DEFAULT_LOG_LEVEL);
		}
	}

	Logger getLogger() throws CustomConversionException {
		return getLogger(getLogLevel());
	}

	String getPackage() {
		return getValue(PACKAGE);
	}

	String getMessage() {
		return getValue(MESSAGE);
	}

	private static Logger getLogger(int logLevel) {
		return LoggerFactory
				.getLogger(LoggerUtil.getLoggerName(ProtobufConfig.class, logLevel, "Protobuf"));
	}

	private int getLogLevel() throws CustomConversionException {
		int level = getInt(LOG_LEVEL, DEFAULT_LOG_LEVEL);
		// For example, "0" or "5" fails here, while "abc" has already failed in getInt. Both
		// produce the same incorrect-value exception.
		if (!(level >= 1 && level <= 4)) {
			throw incorrectValue(LOG_LEVEL, level);
		}
		return level;

	}

	private String getValue(String key) {
		var value = config.getString(key);
		// Blank or missing values become null, and others are stripped, so " 3 " is returned as
		// "3".
		return (value != null && !value.isBlank()) ? value.strip() : null;
	}

	private int getInt(String key, int defVal) throws CustomConversionException {
		var value = getValue(key);
		int result;
		try {
			// A missing or blank value yields defVal. Only text that is present but not an integer
			// raises the exception.
			result = (value != null) ? Integer.parseInt(value) : defVal;
		} catch (NumberFormatException e) {
			throw incorrectValue(key, value);
		}
		return result;
	}

	private static CustomConversionException incorrectValue(String key, Object value) {
		return new CustomConversionException(Messages.get("incorrect.config.value", key, value));
	}
}
