/*
 * Checked exception for a failed message conversion; the constructors take a message, a cause or
 * both, and pass them unchanged to Exception.
 */
package com.ellelia.api.message;

/**
 * Thrown when a message cannot be converted.
 */
public class CustomConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomConversionException(String message) {
		super(message);
	}

	public CustomConversionException(Throwable cause) {
		super(cause);
	}

	public CustomConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
