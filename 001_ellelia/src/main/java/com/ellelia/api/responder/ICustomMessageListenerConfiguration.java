package com.ellelia.api.responder;

/**
 * The settings of a custom message listener; an unknown key gives null.
 */
public interface ICustomMessageListenerConfiguration {
	String getValue(String key);
}
