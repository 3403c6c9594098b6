/*
 * Tests the default facade's encoding helpers, its byte/string and DOM wrappers, and that
 * Application routes its calls to that facade; every input is built in memory.
 */
package com.ellelia.api.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.api.Application;
import com.ellelia.api.ScriptingContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class DefaultComParasoftFacadeTest {

	private final DefaultComParasoftFacade facade = new DefaultComParasoftFacade();

	@Test
	void encodingFallsBackToPlatformDefault() throws Exception {
		// A null string encodes to no bytes, and further down null bytes decode to an empty
		// string, instead of either throwing.
		assertEquals(0, facade.getEncodedBytes(null, "UTF-8").length);
		assertArrayEquals(new byte[] { (byte) 0xC3, (byte) 0xA9 }, facade.getEncodedBytes("\u00e9", "UTF-8"));
		// An unknown charset name falls back to the platform default encoding instead of throwing;
		// decoding and createReader below behave the same way.
		assertArrayEquals("\u00e9".getBytes(), facade.getEncodedBytes("\u00e9", "no-such-charset"));
		assertEquals("", facade.getEncodedString(null, "UTF-8"));
		assertEquals("\u00e9", facade.getEncodedString(new byte[] { (byte) 0xE9 }, "ISO-8859-1"));
		assertEquals(new String(new byte[] { 65 }), facade.getEncodedString(new byte[] { 65 }, "no-such-charset"));
		Reader reader = facade.createReader(new ByteArrayInputStream(new byte[] { (byte) 0xE9 }), "ISO-8859-1");
		assertEquals(0xE9, reader.read());
		assertEquals('x', facade.createReader(new ByteArrayInputStream("x".getBytes()), "no-such-charset").read());
	}

	@Test
	void byteStringWrapperConvertsBothWays() throws Exception {
		// A wrapper built from bytes decodes them with the given charset: in ISO-8859-1 the byte
		// 0xE9 is é, and toString gives the same text as getString.
		IByteStringWrapper fromBytes = facade.createByteStringWrapper(new byte[] { (byte) 0xE9 }, "ISO-8859-1");
		assertEquals("\u00e9", fromBytes.toString());
		assertEquals("\u00e9", fromBytes.getString());
		assertEquals(0xE9, fromBytes.getReader().read());
		// A wrapper built from a string encodes it with the given UTF-8, so getBytes and the input
		// stream both yield é's two UTF-8 bytes.
		IByteStringWrapper fromString = facade.createByteStringWrapper("\u00e9", "UTF-8");
		assertEquals('\u00e9', fromString.getReader().read());
		assertArrayEquals("\u00e9".getBytes(StandardCharsets.UTF_8), fromString.getBytes());
		assertArrayEquals(fromString.getBytes(), fromString.getInputStream().readAllBytes());
		assertEquals("UTF-8", fromString.getCharacterEncoding());
	}

	@Test
	void domWrapperParsesStringsAndInputSources() throws Exception {
		// Getting the namespace URI back on the root element shows that the parse is
		// namespace-aware.
		Document dom = facade.createDOMStringWrapper("<a xmlns='urn:x'><b>1</b></a>", "UTF-8").getDom();
		assertEquals("urn:x", dom.getDocumentElement().getNamespaceURI());
		// An input source is read into a string that getDom then parses; in the other direction, a
		// document is serialized back to text.
		IDOMStringWrapper fromSource = facade.createDOMStringWrapper(new InputSource(new StringReader("<a><b>2</b></a>")));
		assertTrue(fromSource.getString().contains("<b>2</b>"));
		assertEquals("2", fromSource.getDom().getDocumentElement().getTextContent());
		assertTrue(facade.createDOMStringWrapper(dom, "UTF-8").getString().contains("<b>1</b>"));
	}

	@Test
	void applicationReachesDefaultFacade() {
		// System.out is swapped for an autoflushing buffer and restored in finally, so a failing
		// call cannot leave later tests writing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			Application.showMessage("hello");
		} finally {
			System.setOut(out);
		}
		// showMessage prints the message followed by the platform line separator, and the default
		// context has no name.
		assertEquals("hello" + System.lineSeparator(), buffer.toString());
		ScriptingContext context = Application.getContext();
		assertTrue(context instanceof DefaultScriptingContext);
		assertNull(context.getContextName());
	}
}
