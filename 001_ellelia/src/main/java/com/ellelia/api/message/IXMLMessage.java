package com.ellelia.api.message;

/**
 * A message in XML form and, where known, its type.
 */
public interface IXMLMessage {
	String getString();

	IMessageType getMessageType();
}
