package com.ellelia.api.traffic;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes messages in the layout that TrafficStreamReader reads, each under the given format name.
 */
public class TrafficStreamWriter implements AutoCloseable {

	private final OutputStream out;
	private final String format;

	/**
	 * With append true the messages go after those already in the file; with false the file is
	 * written anew.
	 */
	public TrafficStreamWriter(File file, String format, boolean append) throws IOException {
		this.out = new BufferedOutputStream(new FileOutputStream(file, append));
		this.format = format;
	}

	public void write(ITrafficMessage message) throws IOException {
		byte[] bytes = message.getBytes();
		out.write((TrafficStreamReader.MESSAGE + " " + format + " " + bytes.length + "\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.write('\n');
	}

	public void close() throws IOException {
		out.close();
	}
}
