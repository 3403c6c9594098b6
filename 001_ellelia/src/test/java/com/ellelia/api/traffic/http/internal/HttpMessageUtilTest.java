/*
 * Checks HttpMessageUtil on messages that take the recorded-traffic path: a one-message traffic
 * file, then the stream reader, then the http-v1 converter.
 */
package com.ellelia.api.traffic.http.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.api.traffic.ITrafficMessage;
import com.ellelia.api.traffic.TrafficStreamReader;
import com.ellelia.api.traffic.http.IHttpHeaders;
import com.ellelia.api.traffic.http.IHttpMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class HttpMessageUtilTest {

	private static IHttpMessage parse(String http) throws Exception {
		// ISO-8859-1 maps each character to one byte, so the length in the MESSAGE line matches
		// the bytes that follow it.
		byte[] bytes = http.getBytes(StandardCharsets.ISO_8859_1);
		String file = "MESSAGE http-v1 " + bytes.length + "\n" + http + "\n";
		try (TrafficStreamReader reader = new TrafficStreamReader(new ByteArrayInputStream(file.getBytes(StandardCharsets.ISO_8859_1)))) {
			Iterator<ITrafficMessage> iter = reader.iterator();
			IHttpMessage message = new HttpV1MessageConverter().createNativeMessage(iter.next());
			// The line break after the body must be consumed as a blank line, which leaves no
			// second message.
			assertFalse(iter.hasNext());
			return message;
		}
	}

	@Test
	void requestFacts() throws Exception {
		IHttpMessage message = parse("GET /a/b?c=1 HTTP/1.1\r\nhost: shop.test:8443\r\nX-Tag: one\r\nx-tag: two\r\n\r\n");
		IHttpHeaders headers = message.getHeaders();
		assertTrue(HttpMessageUtil.isRequest(message));
		assertEquals("GET", HttpMessageUtil.getRequestMethodName(headers));
		assertEquals("HTTP/1.1", HttpMessageUtil.getHttpVersion(headers));
		assertEquals("/a/b?c=1", HttpMessageUtil.getRequestResource(headers));
		// The absolute form is expected with an https scheme, plus the host and port taken from
		// the lowercase host header.
		assertEquals("https://shop.test:8443/a/b?c=1", HttpMessageUtil.getAbsoluteRequestResource(headers));
		// getHeader yields the first header of that name, whatever its case, while the headers
		// list keeps both of them in message order.
		assertEquals("one", HttpMessageUtil.getHeader(headers, "X-TAG"));
		assertEquals("two", headers.getHeader("x-tag").get(1).getValue());
		assertEquals(0, message.getBody().length);
	}

	@Test
	void responseFacts() throws Exception {
		// Lines end in a bare LF here, and Content-Length 2 cuts the body to é and è, dropping the
		// trailing text.
		IHttpMessage message = parse("HTTP/1.0 200 OK\nContent-Type: text/plain; charset=\"ISO-8859-1\"\nContent-Length: 2\n\n\u00e9\u00e8trailing");
		assertFalse(HttpMessageUtil.isRequest(message));
		assertEquals("HTTP/1.0", HttpMessageUtil.getHttpVersion(message.getHeaders()));
		assertEquals("ISO-8859-1", HttpMessageUtil.getCharSet(message.getHeaders()));
		assertArrayEquals(new byte[] { (byte) 0xE9, (byte) 0xE8 }, message.getBody());
		// E9 E8 alone are not valid UTF-8, so this expects the header's charset to be used over
		// the UTF-8 argument.
		assertEquals("\u00e9\u00e8", HttpMessageUtil.getBodyString(message, "UTF-8"));
	}
}
