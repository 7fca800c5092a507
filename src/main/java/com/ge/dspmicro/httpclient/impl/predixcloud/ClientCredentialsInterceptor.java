/*
 * Attaches a bearer token to each request using the OAuth2 client-credentials grant. The client id
 * and secret go to the token endpoint in a Basic Authorization header with
 * grant_type=client_credentials. A new token is requested only once the stored one has expired.
 * Requests pass through unchanged when there is no identity service or it is not enrolled.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.prosyst.util.encode.Base64;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.protocol.HttpContext;

public class ClientCredentialsInterceptor extends AbstractOAuth2TokenInterceptor {
	public ClientCredentialsInterceptor(IClientIdentity clientIdentity,
			HttpClientBuilderFactory clientBuilderFactory,SSLContext sslContext) {
		super(clientIdentity,clientBuilderFactory,sslContext);
	}
	
	private void requestTokenClientCredentials() throws HttpException {
		String clientSecret = new String(this.clientIdentityService.getClientSecret());
		String clientId = this.clientIdentityService.getClientId();
		// For example, id "abc" and secret "xyz" give "abc:xyz", which is then Base64-encoded for
		// the Basic scheme.
		String authorization = clientId + ':' + clientSecret;
		// trim strips any surrounding whitespace from the encoder output before it goes into the
		// header value.
		String encodedAuthorization = new String(Base64.encode(authorization.getBytes(), -1)).trim();
		Header header = new BasicHeader("Authorization", "Basic " + encodedAuthorization);
		NameValuePair grantType = new BasicNameValuePair("grant_type","client_credentials");
		this.requestToken(new Header[]{header}, new NameValuePair[]{grantType});
	}
	
	@Override
	 public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
        if (this.clientIdentityService != null 
        	 && this.clientIdentityService.isEnrolled()) {
	         // Using <= means a token that expires exactly now is refreshed; because expiry starts
	         // at construction time, the first enrolled request always fetches one.
	         if (this.expirationDate.getTime() <= System.currentTimeMillis()) {
	        	requestTokenClientCredentials();
	        }
	        // setHeader replaces any Authorization header the request already carries.
	        request.setHeader("Authorization", "Bearer " + this.oAuth2Token);
        }
	 }

}
