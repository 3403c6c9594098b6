package com.ellelia.api.transport;

import com.ellelia.api.ScriptingContext;

/**
 * The settings of a custom transport.
 */
public interface ICustomTransportConfiguration {
	boolean isConnectionKeepAlive();

	String get(String key, ScriptingContext context);
}
