package com.ellelia.api.tool;

import com.ellelia.api.UserMethodException;

/**
 * The contents of a browser window.
 */
public interface IBrowserContentsInput extends IToolInput {
	String getHTML() throws UserMethodException;
}
