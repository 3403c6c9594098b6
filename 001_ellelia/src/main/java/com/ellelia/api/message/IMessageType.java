package com.ellelia.api.message;

/**
 * A message type that a converter knows, with an id and a display name.
 */
public interface IMessageType {
	String getName();

	String getId();
}
