/*
 * Serializes a DOM Document to a string with a default JAXP transformer.
 */
package com.ellelia.soavirt.util;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * XML helpers.
 */
public class XMLUtil {

    public static String getStringFromDocument(Document doc) throws TransformerException {
        StringWriter writer = new StringWriter();
        // With no stylesheet the transformer copies the tree as it is; indentation and the XML
        // declaration follow the factory's defaults.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

}
