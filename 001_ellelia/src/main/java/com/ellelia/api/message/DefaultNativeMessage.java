/*
 * Holds the given bytes and message type without copying, so getBytes returns the very array
 * passed in and later changes to that array show through.
 */
package com.ellelia.api.message;

/**
 * A native message held in memory.
 */
public class DefaultNativeMessage implements INativeMessage {

	private final byte[] bytes;
	private final IMessageType messageType;

	public DefaultNativeMessage(byte[] bytes, String charset, IMessageType messageType) {
		this.bytes = bytes;
		this.messageType = messageType;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public IMessageType getMessageType() {
		return messageType;
	}
}
