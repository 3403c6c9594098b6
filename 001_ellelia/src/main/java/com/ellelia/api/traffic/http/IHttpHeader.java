package com.ellelia.api.traffic.http;

/**
 * One header line of an HTTP message.
 */
public interface IHttpHeader {
	String getValue();
}
