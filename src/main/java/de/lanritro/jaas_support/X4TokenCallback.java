package de.lanritro.jaas_support;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the X4 token string of the request.
 */
public class X4TokenCallback implements Callback {

	/**
	 * Null until the handler sets it. doLogin treats null as "no token".
	 */
	private String tokenString;

	public String getTokenString() {
		return tokenString;
	}

	public void setTokenString(String tokenString) {
		this.tokenString = tokenString;
	}
}
