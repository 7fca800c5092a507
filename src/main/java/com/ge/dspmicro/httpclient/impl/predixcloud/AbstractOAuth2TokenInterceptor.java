/*
 * Obtains an OAuth2 access token by POSTing form-encoded parameters to the token URL given by the
 * client identity service, and keeps that token and its expiry time for subclasses to attach to
 * outgoing requests. Subclasses implement process and decide when to call requestToken, passing
 * their own headers and grant parameters. requestToken builds the POST and sends it through a
 * client that is created lazily and then reused. It reads the body only on a 200 status, then
 * parses the JSON for access_token and expires_in. expirationDate starts at construction time, so
 * a subclass that compares it with the current time treats the token as expired until the first
 * successful request.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * This class uses the Interceptor pattern to obtain and OAUTH2 token and pass it in every HTTP request header
 */
public abstract class AbstractOAuth2TokenInterceptor implements HttpRequestInterceptor {

	private final static HttpClientResources _resources = HttpClientResources.getInstance();

	/**
	 * Null until extractToken stores a token.
	 */
	protected String oAuth2Token;
	/**
	 * Changed in place by extractToken through setTime rather than replaced with a new Date.
	 */
	protected Date expirationDate;
	protected IClientIdentity clientIdentityService;
	private HttpClientBuilderFactory clientBuilderFactory;
	/**
	 * Built on the first getHttpClient call and reused for every later token request.
	 */
	private CloseableHttpClient client;
	private SSLContext sslContext;
	private static final ObjectMapper _mapper = new ObjectMapper();

	protected AbstractOAuth2TokenInterceptor(IClientIdentity clientIdentity,
			HttpClientBuilderFactory clientBuilderFactory,SSLContext sslContext) {
		super();
		// Set to "now" so the first expiry check in a subclass fails and a token is fetched.
		this.expirationDate = new Date();
		this.sslContext = sslContext;
		this.clientIdentityService = clientIdentity;
		this.clientBuilderFactory = clientBuilderFactory;
	}
	
	@Override
	public abstract void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException;
	
	/**
	 * Any failure surfaces as HttpException: a missing token URL, an I/O error while sending, a
	 * non-200 status, an unreadable body, or JSON that cannot be parsed.
	 */
	protected void requestToken(Header[] headers, NameValuePair[] params) throws HttpException {
		if (this.clientIdentityService.getOAuthTokenURL() == null){
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_url_not_configured"));
		}
		HttpPost tokenRequest = new HttpPost(this.clientIdentityService.getOAuthTokenURL().toString());
		tokenRequest.setHeaders(headers);
		EntityBuilder entityBuilder = EntityBuilder.create();
		entityBuilder.setParameters(params);
		// Added after setHeaders because setHeaders replaces every header already on the message,
		// which would drop this one.
		tokenRequest.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
		HttpEntity body = entityBuilder.build();
		tokenRequest.setEntity(body);
		
		HttpClient httpClient = getHttpClient();
		HttpResponse response;
		try {
			response = httpClient.execute(tokenRequest);
		} catch (IOException e) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_request_error"), e);
		}
		String tokenResponse = parseStringResponse(response);
		extractToken(tokenResponse);
	}

	private void extractToken(String tokenResponse) throws HttpException {
		// The anonymous subclass keeps the generic type at runtime so Jackson reads the JSON
		// object into a String-to-String map.
		TypeReference<HashMap<String,String>> typeRef = new TypeReference<HashMap<String,String>>() {};
		try {
			Map<String,String> tokenResponseMap = _mapper.readValue(tokenResponse, typeRef);
			this.oAuth2Token = tokenResponseMap.get("access_token");
			// A missing expires_in gives parseInt(null), which throws NumberFormatException and is
			// wrapped below like a non-numeric value.
			int expiration = Integer.parseInt(tokenResponseMap.get("expires_in"));
			// expires_in is in seconds, so "3600" sets expiry 3,600,000 ms after now; the 1000L
			// makes the product a long, so large values cannot overflow int.
			this.expirationDate.setTime(System.currentTimeMillis() + (expiration * 1000L));
		} catch (IOException | NumberFormatException e) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_extraction_error"), e);
		}
	}
	
	 private String parseStringResponse(HttpResponse response) throws HttpException {
		 final int httpStatusCode = response.getStatusLine().getStatusCode();
		 if (httpStatusCode != HttpStatus.SC_OK) {
			 // The body is consumed before throwing so the pooled connection is released; with
			 // maxConnTotal of 1 it is the only one.
			 EntityUtils.consumeQuietly(response.getEntity());
			 throw new HttpWithStatusCodeException(_resources.getString("OAuth2TokenInterceptor.authentication_failed", httpStatusCode), httpStatusCode);
		 }
		 String tokenResponse = null;
		 // Try-with-resources closes the content stream once the body has been copied into a
		 // String.
		 try(InputStream contentStream = response.getEntity().getContent()) {
			StringWriter writer = new StringWriter();
			IOUtils.copy(contentStream, writer);
			tokenResponse = writer.toString();
		} catch (IOException e) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.bad_token_response"), e);
		}
		return tokenResponse;
	 }
	   
	 /**
	  * Synchronized so two concurrent first callers cannot each build a client; the
	  * single-connection limit makes token requests share one connection, and the default verifier
	  * checks the server certificate's hostname.
	  */
	 protected synchronized HttpClient getHttpClient(){
 		if (this.client == null){
 			this.client = clientBuilderFactory.newBuilder()
 					.setSslcontext(sslContext)
 					.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
		 		    .setMaxConnTotal(1)
 					.build();
 		}
 		return this.client;
 	}
	
}
