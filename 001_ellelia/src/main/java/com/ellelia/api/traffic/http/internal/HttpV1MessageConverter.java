package com.ellelia.api.traffic.http.internal;

import com.ellelia.api.traffic.ITrafficMessage;
import com.ellelia.api.traffic.http.IHttpHeader;
import com.ellelia.api.traffic.http.IHttpHeaders;
import com.ellelia.api.traffic.http.IHttpMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a recorded "http-v1" message, an HTTP/1.x message as on the wire: first line, headers, a
 * blank line, then the body. Lines may end with CRLF or LF.
 */
public class HttpV1MessageConverter {

	private static final String CONTENT_LENGTH = "Content-Length";

	/**
	 * The body is all bytes after the blank line, cut to Content-Length where that header gives a
	 * shorter length. A message with no blank line has no body.
	 */
	public IHttpMessage createNativeMessage(ITrafficMessage message) {
		byte[] bytes = message.getBytes();
		HttpV1Message ret = new HttpV1Message();
		int pos = 0;
		boolean firstLine = true;
		while (pos < bytes.length) {
			int end = pos;
			while (end < bytes.length && bytes[end] != '\n') {
				end++;
			}
			String line = new String(bytes, pos, end - pos, StandardCharsets.ISO_8859_1);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			pos = end + 1;
			if (firstLine) {
				ret.firstLine = line;
				firstLine = false;
			} else if (line.isEmpty()) {
				ret.body = Arrays.copyOfRange(bytes, Math.min(pos, bytes.length), bytes.length);
				break;
			} else {
				int colon = line.indexOf(':');
				if (colon > 0) {
					ret.headers.add(new HttpHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
				}
			}
		}
		String length = HttpMessageUtil.getHeader(ret, CONTENT_LENGTH);
		if (length != null) {
			try {
				int n = Integer.parseInt(length);
				if (n >= 0 && n < ret.body.length) {
					ret.body = Arrays.copyOf(ret.body, n);
				}
			} catch (NumberFormatException e) {
				// the whole rest is the body
			}
		}
		return ret;
	}

	private static final class HttpV1Message implements IHttpMessage, IHttpHeaders {
		private String firstLine = "";
		private final List<HttpHeader> headers = new ArrayList<HttpHeader>();
		private byte[] body = new byte[0];

		public IHttpHeaders getHeaders() {
			return this;
		}

		public byte[] getBody() {
			return body;
		}

		public String getFirstLine() {
			return firstLine;
		}

		public List<IHttpHeader> getHeader(String name) {
			List<IHttpHeader> ret = new ArrayList<IHttpHeader>();
			for (HttpHeader header : headers) {
				if (header.name.equalsIgnoreCase(name)) {
					ret.add(header);
				}
			}
			return ret;
		}
	}

	private static final class HttpHeader implements IHttpHeader {
		private final String name;
		private final String value;

		HttpHeader(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
