package com.ellelia.api.traffic;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads the messages of a traffic file in order. Each message is a line "MESSAGE format length",
 * then exactly length bytes, then a line break. An I/O error or a malformed file while iterating
 * is thrown as UncheckedIOException.
 */
public class TrafficStreamReader implements Iterable<ITrafficMessage>, AutoCloseable {

	static final String MESSAGE = "MESSAGE";

	private final InputStream in;

	public TrafficStreamReader(InputStream in) {
		this.in = new BufferedInputStream(in);
	}

	public Iterator<ITrafficMessage> iterator() {
		return new Iterator<ITrafficMessage>() {
			private ITrafficMessage next = null;

			public boolean hasNext() {
				if (next == null) {
					try {
						next = readMessage();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
				return next != null;
			}

			public ITrafficMessage next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				ITrafficMessage ret = next;
				next = null;
				return ret;
			}
		};
	}

	/**
	 * Gives null at the end of the stream. Blank lines between messages are skipped.
	 */
	private ITrafficMessage readMessage() throws IOException {
		String line = readLine();
		while (line != null && line.isEmpty()) {
			line = readLine();
		}
		if (line == null) {
			return null;
		}
		String[] parts = line.trim().split(" +");
		int length;
		try {
			length = parts.length == 3 && MESSAGE.equals(parts[0]) ? Integer.parseInt(parts[2]) : -1;
		} catch (NumberFormatException e) {
			length = -1;
		}
		if (length < 0) {
			throw new IOException("Malformed traffic file, expected \"" + MESSAGE + " format length\" but found: " + line);
		}
		byte[] bytes = in.readNBytes(length);
		if (bytes.length < length) {
			throw new IOException("Traffic file ends inside a message of " + length + " bytes");
		}
		return new TrafficMessage(parts[1], bytes);
	}

	/**
	 * Reads up to the next LF, dropping a CR before it; null at the end of the stream.
	 */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		if (b < 0) {
			return null;
		}
		while (b >= 0 && b != '\n') {
			line.write(b);
			b = in.read();
		}
		String ret = line.toString(StandardCharsets.US_ASCII);
		return ret.endsWith("\r") ? ret.substring(0, ret.length() - 1) : ret;
	}

	public void close() throws IOException {
		in.close();
	}

	private static final class TrafficMessage implements ITrafficMessage {
		private final String format;
		private byte[] bytes;

		TrafficMessage(String format, byte[] bytes) {
			this.format = format;
			this.bytes = bytes;
		}

		public String getFormat() {
			return format;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public void close() {
			bytes = null;
		}
	}
}
