package com.ellelia.api;

/**
 * The context handed to scripts and extensions; events are reported on it with one of the level
 * names below.
 */
public interface ScriptingContext {
	String ERROR = "ERROR";
	String WARN = "WARN";
	String INFO = "INFO";
	String DEBUG = "DEBUG";

	String getContextName();

	void reportEvent(String type, String name, String message);
}
