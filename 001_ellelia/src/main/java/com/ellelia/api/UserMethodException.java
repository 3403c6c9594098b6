package com.ellelia.api;

/**
 * Thrown by a method that user code calls on the application's objects.
 */
public class UserMethodException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserMethodException(String message) {
		super(message);
	}
}
