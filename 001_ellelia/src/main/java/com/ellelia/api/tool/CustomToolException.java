/*
 * Checked exception for a tool that cannot run; the constructors take a message, a cause or both,
 * and hand them straight to Exception.
 */
package com.ellelia.api.tool;

/**
 * Thrown when a tool cannot run.
 */
public class CustomToolException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomToolException(String message) {
		super(message);
	}

	public CustomToolException(Throwable cause) {
		super(cause);
	}

	public CustomToolException(String message, Throwable cause) {
		super(message, cause);
	}
}
