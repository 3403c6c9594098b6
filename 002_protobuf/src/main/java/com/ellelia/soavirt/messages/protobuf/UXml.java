/*
 * Creates, parses and writes XML documents for the protobuf XML form. DOM documents come from a
 * fresh namespace-aware builder on each call, set up in newDocumentBuilder, so no parser state is
 * shared between calls. StAX readers come from a factory with DTD support and external entities
 * switched off. Writing goes through an untouched default transformer, and the file variant opens
 * and closes its own stream.
 */
package com.ellelia.soavirt.messages.protobuf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Namespace-aware DOM and StAX helpers. The parsers resolve no external entities or DTDs.
 */
public final class UXml {

	private UXml() {
	}

	public static Document newDocument() {
		try {
			return newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// Wraps the checked configuration error so that newDocument declares no exception;
			// callers get an unchecked IllegalStateException that carries the cause.
			throw new IllegalStateException(e);
		}
	}

	public static Document buildDocument(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {
		// Parse errors come back as SAXException and read errors as IOException, both passed to
		// the caller unchanged.
		return newDocumentBuilder().parse(in);
	}

	/**
	 * Writes the document as UTF-8, as it is, without adding indentation.
	 */
	public static void writeDocumentToStream(Document doc, OutputStream out) throws TransformerException {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
	}

	public static void writeDocumentToFile(Document doc, File file) throws TransformerException, IOException {
		// try-with-resources closes the file even when the transform throws, and
		// Files.newOutputStream with no options truncates a file that already exists.
		try (var out = Files.newOutputStream(file.toPath())) {
			writeDocumentToStream(doc, out);
		}
	}

	public static XMLStreamReader createXMLStreamReader(Reader reader) throws XMLStreamException {
		var factory = XMLInputFactory.newInstance();
		// The properties are set on the factory before the reader is created, because readers take
		// the factory settings in force when they are made.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory.createXMLStreamReader(reader);
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		var factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, parsed elements would report no namespace URI or local
		// name, only qualified names.
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException for a feature name the parser does not
		// recognise, so every builder depends on a parser that knows all three names.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder();
	}
}
