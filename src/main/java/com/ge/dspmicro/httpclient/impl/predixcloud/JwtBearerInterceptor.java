/*
 * Attaches a bearer token to each request using the OAuth2 JWT bearer grant, in which the identity
 * service signs the assertion and no Authorization header is sent to the token endpoint. Like the
 * client-credentials variant, it refreshes the token only once it has expired and skips requests
 * when the service is absent or not enrolled. It also adds a header with the device MAC address
 * captured at construction.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.protocol.HttpContext;

public class JwtBearerInterceptor extends AbstractOAuth2TokenInterceptor {

	private static final String JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
	private static final String ASSERTION_PARAM = "assertion";
	private static final String MAC_HEADER = "predix-machine-pin-id";
	private String macAddress;
	
	public JwtBearerInterceptor(IClientIdentity clientIdentity,
			HttpClientBuilderFactory clientBuilderFactory,SSLContext sslContext) {
		super(clientIdentity,clientBuilderFactory,sslContext);
		// Read once here, so the constructor needs a non-null clientIdentity, and later changes to
		// the MAC address are not picked up.
		this.macAddress = clientIdentity.getMacAddress();
	}
	
	private void requestTokenJwtBearer() throws HttpException {
		NameValuePair grantType = new BasicNameValuePair("grant_type",JWT_BEARER_GRANT_TYPE);
		String jwtToken = this.clientIdentityService.constructJWTBearerToken();
		NameValuePair assertion = new BasicNameValuePair(ASSERTION_PARAM,jwtToken);
		// No extra headers are passed because the client's identity travels in the assertion
		// parameter rather than in Basic credentials.
		this.requestToken(null, new NameValuePair[]{grantType,assertion});
	}
	@Override
	public void process(final HttpRequest request,final HttpContext context) throws HttpException, IOException {
		 if (this.clientIdentityService != null  && this.clientIdentityService.isEnrolled()) {
		       // Expiry starts at construction time, so the first enrolled request triggers a
		       // token fetch.
		       if (this.expirationDate.getTime() <= System.currentTimeMillis()) {
		        	requestTokenJwtBearer();
		        }
		        request.setHeader("Authorization", "Bearer " + this.oAuth2Token);
		        // addHeader appends rather than replaces, unlike setHeader for Authorization
		        // above.
		        request.addHeader(MAC_HEADER, this.macAddress);
		 } 
	}
}
