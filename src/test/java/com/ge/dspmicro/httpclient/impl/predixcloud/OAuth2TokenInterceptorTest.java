/*
 * Runs both interceptors against a local token server and checks what they do to each request and
 * how they report failures. getTwice sends two GETs to the guarded path through one client and one
 * shared context, and returns each result as "status body". The failure helpers expect the first
 * request to throw, and unwrap the interceptor's HttpException from the ClientProtocolException.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import org.apache.http.HttpException;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;

import uaa.TokenServer;

public class OAuth2TokenInterceptorTest {

	private static final String MAC = "00:1a:2b:3c:4d:5e";
	private TokenServer tokenServer;
	private URL tokenURL;
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh context; after execute
	 * it holds the last request as sent, headers added by interceptors included.
	 */
	private final HttpClientContext context = HttpClientContext.create();

	/**
	 * Runs after every test, so each test must call startTokenServer first, or tokenServer is
	 * still null here.
	 */
	@After
	public void stopTokenServer() {
		this.tokenServer.stop();
	}

	/**
	 * expiresIn goes unchanged into the expires_in of every token the server issues.
	 */
	private void startTokenServer(int expiresIn) throws IOException {
		this.tokenServer = new TokenServer("device", "secret", expiresIn);
		this.tokenServer.start();
		this.tokenURL = this.tokenServer.getTokenURL();
	}

	private static IClientIdentity identity(URL tokenURL, String secret, boolean enrolled) {
		return new IClientIdentity() {
			public URL getOAuthTokenURL() { return tokenURL; }
			public String getClientId() { return "device"; }
			public char[] getClientSecret() { return secret.toCharArray(); }
			public boolean isEnrolled() { return enrolled; }
			public String getMacAddress() { return MAC; }
			public String constructJWTBearerToken() { return "signed.device.jwt"; }
		};
	}

	private String[] getTwice(HttpRequestInterceptor interceptor) throws IOException {
		try (CloseableHttpClient client = HttpClientBuilder.create().addInterceptorFirst(interceptor).build()) {
			String[] answers = new String[2];
			for (int i = 0; i < 2; i++) {
				// Always aims at this.tokenURL, not the identity's URL, so requests reach the
				// server even when the identity's token URL is null.
				HttpResponse response = client.execute(new HttpGet(new URL(this.tokenURL, "/machine/data").toString()), this.context);
				// For example "200 token=<uuid> pin=00:1a:2b:3c:4d:5e", or "401 unauthorized" when
				// no valid bearer token was sent.
				answers[i] = response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
			}
			return answers;
		}
	}

	private HttpException failure(IClientIdentity identity) throws IOException {
		return failure(new ClientCredentialsInterceptor(identity, HttpClientBuilder::create, null));
	}

	private HttpException failure(HttpRequestInterceptor interceptor) throws IOException {
		try {
			getTwice(interceptor);
		} catch (ClientProtocolException e) {
			// The HTTP client wraps an HttpException thrown by an interceptor in a
			// ClientProtocolException, so the cause is the interceptor's own exception.
			return (HttpException) e.getCause();
		}
		// Reached only when both requests completed without the interceptor throwing.
		throw new AssertionError("no failure");
	}

	@Test
	public void clientCredentialsTokenIsReusedUntilItExpires() throws IOException {
		// With 2592000 seconds (30 days) the token is still valid on the second request, so both
		// answers carry the same token; with 0 it is already expired, a new token is fetched and
		// the answers differ.
		for (int expiresIn : new int[] {2592000, 0}) {
			startTokenServer(expiresIn);
			String[] answers = getTwice(new ClientCredentialsInterceptor(identity(this.tokenURL, "secret", true), HttpClientBuilder::create, null));
			assertEquals("200 token=", answers[1].substring(0, 10));
			assertEquals(expiresIn > 0, answers[0].equals(answers[1]));
			// Stopped inside the loop, so the next pass starts a new server; the last one is left
			// for the @After method.
			this.tokenServer.stop();
		}
	}

	@Test
	public void jwtBearerTokenIsSentWithThePinId() throws IOException {
		startTokenServer(3600);
		// An empty secret is passed because the server grants jwt-bearer for any non-empty
		// assertion and needs no Basic header.
		String[] answers = getTwice(new JwtBearerInterceptor(identity(this.tokenURL, "", true), HttpClientBuilder::create, null));
		assertEquals("200 token=", answers[0].substring(0, 10));
		// indexOf(' ', 4) skips the space after the status at index 3 and finds the one before
		// "pin=", so the tail shows that the MAC address reached the predix-machine-pin-id header.
		assertEquals(" pin=" + MAC, answers[0].substring(answers[0].indexOf(' ', 4)));
	}

	@Test
	public void notEnrolledDeviceSendsRequestsUnchanged() throws IOException {
		startTokenServer(3600);
		// Not enrolled, with a null token URL: the requests still go out without a failure and get
		// 401 from the guarded path, so the null URL is never used here.
		String[] answers = getTwice(new ClientCredentialsInterceptor(identity(null, "secret", false), HttpClientBuilder::create, null));
		assertEquals("401 unauthorized", answers[0]);
		assertFalse(this.context.getRequest().containsHeader("Authorization"));
	}

	/**
	 * The timeout ends the test if a token request hangs.
	 */
	@Test(timeout = 10000)
	public void failuresReachTheCallerAsHttpException() throws IOException {
		startTokenServer(3600);
		assertEquals("No OAuth2 token URL is configured for this device.", failure(identity(null, "secret", true)).getMessage());
		HttpRequestInterceptor wrongSecret = new ClientCredentialsInterceptor(identity(this.tokenURL, "wrong", true), HttpClientBuilder::create, null);
		for (int i = 0; i < 2; i++) {
			// The same interceptor fails with 401 again on a later call.
			assertEquals(401, ((HttpWithStatusCodeException) failure(wrongSecret)).getStatusCode());
		}
		HttpServer notTokenServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every path with 200 and the two-byte body "{}", so the token request succeeds
		// but has no access_token.
		notTokenServer.createContext("/", exchange -> { exchange.sendResponseHeaders(200, 2); exchange.getResponseBody().write("{}".getBytes()); exchange.close(); });
		notTokenServer.start();
		URL notTokenURL = new URL("http", "127.0.0.1", notTokenServer.getAddress().getPort(), "/oauth/token");
		assertEquals("The token server answer holds no OAuth2 token.", failure(identity(notTokenURL, "secret", true)).getMessage());
		notTokenServer.stop(0);
		// With the server stopped, its port no longer accepts connections, so the token request
		// cannot be sent; @After stops it again.
		this.tokenServer.stop();
		assertEquals("The OAuth2 token request could not be sent to the token server.", failure(identity(this.tokenURL, "secret", true)).getMessage());
	}
}
