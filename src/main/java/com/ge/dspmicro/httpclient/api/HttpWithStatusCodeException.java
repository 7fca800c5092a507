package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * An HttpException that keeps the HTTP status code of the answer
 */
public class HttpWithStatusCodeException extends HttpException {

	private static final long serialVersionUID = 1L;
	/**
	 * The HTTP status of the failed answer; the tests expect 401 for a rejected client secret.
	 */
	private final int statusCode;

	public HttpWithStatusCodeException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return this.statusCode;
	}
}
