package com.ellelia.api.tool;

/**
 * One request/response exchange; a part that is missing is null.
 */
public interface ITrafficInput extends IToolInput {
	String getEndpoint();

	String getRequestHeader();

	String getRequestBody();

	String getResponseHeader();

	String getResponseBody();
}
