package com.ellelia.api.traffic.http;

import java.util.List;

/**
 * The first line and the headers of an HTTP message.
 */
public interface IHttpHeaders {
	String getFirstLine();

	/**
	 * The headers of that name, ignoring case, in the order of the message; empty when there are
	 * none.
	 */
	List<IHttpHeader> getHeader(String name);
}
