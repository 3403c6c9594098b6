package com.ellelia.api.internal;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A byte/string wrapper whose content is XML and can be parsed into a document.
 */
public interface IDOMStringWrapper extends IByteStringWrapper {
	Document getDom() throws SAXException, ParserConfigurationException;
}
