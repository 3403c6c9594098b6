package com.ellelia.api.internal;

import java.io.InputStream;
import java.io.Reader;

/**
 * Content held as bytes, a string or both; each form is derived from the other with the character
 * encoding.
 */
public interface IByteStringWrapper {
	String getString();

	Reader getReader();

	InputStream getInputStream();

	String getCharacterEncoding();

	byte[] getBytes();
}
