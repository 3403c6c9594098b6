package com.ellelia.api.tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Data input, read as a stream or as text.
 */
public interface IDataInput extends IToolInput {
	InputStream getInputStream(IToolContext context) throws IOException;

	Reader getReader(IToolContext context) throws IOException;
}
