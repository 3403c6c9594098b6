package com.ellelia.api.traffic.http;

/**
 * An HTTP message: its first line and headers, and its body.
 */
public interface IHttpMessage {
	IHttpHeaders getHeaders();

	byte[] getBody();
}
