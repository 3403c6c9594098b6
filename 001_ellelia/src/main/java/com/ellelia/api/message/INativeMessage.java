package com.ellelia.api.message;

/**
 * A message in its native form: its bytes and, where known, its type.
 */
public interface INativeMessage {
	byte[] getBytes();

	IMessageType getMessageType();
}
