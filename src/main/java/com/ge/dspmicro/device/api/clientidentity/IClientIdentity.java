package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

/**
 * The identity of the device, handed in by the library's caller
 */
public interface IClientIdentity {

	/** @return the OAuth2 token URL, or null when none is configured */
	URL getOAuthTokenURL();

	/**
	 * JwtBearerInterceptor sends this in the predix-machine-pin-id header, as the tests check.
	 */
	String getClientId();

	char[] getClientSecret();

	boolean isEnrolled();

	String getMacAddress();

	String constructJWTBearerToken();
}
