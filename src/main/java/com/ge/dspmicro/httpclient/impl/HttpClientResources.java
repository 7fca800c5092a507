package com.ge.dspmicro.httpclient.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the http client, read from the messages bundle beside this class
 */
public class HttpClientResources {

	private static final HttpClientResources _instance = new HttpClientResources();
	/**
	 * A missing bundle throws MissingResourceException when this class is first loaded.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.httpclient.impl.messages");

	public static HttpClientResources getInstance() {
		return _instance;
	}

	public String getString(String key, Object... args) {
		// MessageFormat treats single quotes as escapes, so a literal quote in a message must be
		// doubled.
		return MessageFormat.format(this.bundle.getString(key), args);
	}
}
