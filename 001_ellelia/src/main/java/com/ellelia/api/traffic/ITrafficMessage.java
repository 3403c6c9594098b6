package com.ellelia.api.traffic;

import java.io.IOException;

/**
 * One recorded message of a traffic file: its bytes, exactly as recorded, and the name of its
 * format, such as "http-v1". Closing it lets go of the bytes.
 */
public interface ITrafficMessage extends AutoCloseable {
	String getFormat();

	byte[] getBytes();

	@Override
	void close() throws IOException;
}
