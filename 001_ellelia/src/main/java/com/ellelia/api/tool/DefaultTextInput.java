package com.ellelia.api.tool;

/**
 * Text input held in memory, with its encoding and MIME type.
 */
public class DefaultTextInput implements ITextInput {

	private final String string;

	public DefaultTextInput(String string, String encoding, String mimeType) {
		this.string = string;
	}

	public String getString() {
		return string;
	}
}
