/*
 * Starts a local token server on a free port and builds a fixed device identity that points at it.
 * For each of the two interceptors, it builds an HTTP client with that interceptor first in its
 * chain and sends two GETs to a guarded path. The server answers a guarded path with the bearer
 * token it received, so the printed lines show which token each request carried and whether it
 * changed between calls.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.net.URL;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import uaa.TokenServer;

/**
 * Gets a token from the token server stand-in with each interceptor and sends requests with it
 */
public class Example {

	public static void main(String[] args) throws Exception {
		TokenServer tokenServer = new TokenServer("device", "secret", 3600);
		tokenServer.start();
		URL tokenURL = tokenServer.getTokenURL();
		String protectedURL = new URL(tokenURL, "/machine/data").toString();
		IClientIdentity identity = new IClientIdentity() {
			public URL getOAuthTokenURL() { return tokenURL; }
			public String getClientId() { return "device"; }
			public char[] getClientSecret() { return "secret".toCharArray(); }
			public boolean isEnrolled() { return true; }
			public String getMacAddress() { return "00:1a:2b:3c:4d:5e"; }
			public String constructJWTBearerToken() { return "signed.device.jwt"; }
		};
		HttpRequestInterceptor[] interceptors = {
				new ClientCredentialsInterceptor(identity, HttpClientBuilder::create, SSLContext.getDefault()),
				new JwtBearerInterceptor(identity, HttpClientBuilder::create, SSLContext.getDefault()) };
		for (HttpRequestInterceptor interceptor : interceptors) {
			try (CloseableHttpClient client = HttpClientBuilder.create().addInterceptorFirst(interceptor).build()) {
				// Two requests per interceptor, so the printed tokens show whether the second
				// request reused the first token.
				for (int i = 0; i < 2; i++) {
					System.out.println(interceptor.getClass().getSimpleName() + ": "
							+ EntityUtils.toString(client.execute(new HttpGet(protectedURL)).getEntity()));
				}
			}
		}
		// stop(0) shuts the server down at once, without waiting for open exchanges.
		tokenServer.stop();
	}
}
