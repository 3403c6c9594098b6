/*
 * Serializes the given document once, through a new default facade's DOM wrapper, and keeps only
 * that string; the document is not held, so changing it afterwards leaves getString unchanged.
 */
package com.ellelia.api.message;

import com.ellelia.api.internal.DefaultComParasoftFacade;

import org.w3c.dom.Document;

/**
 * An XML message held as a document; getString gives the document serialized.
 */
public class DefaultXMLMessage implements IXMLMessage {

	private final String string;
	private final IMessageType messageType;

	public DefaultXMLMessage(Document document, String encoding, IMessageType messageType) {
		this.string = new DefaultComParasoftFacade().createDOMStringWrapper(document, encoding).getString();
		this.messageType = messageType;
	}

	public String getString() {
		return string;
	}

	public IMessageType getMessageType() {
		return messageType;
	}
}
