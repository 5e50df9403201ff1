/*
 * Collects credentials from a cookie, a custom header and the Authorization header when
 * constructed, then answers JAAS callbacks with them. The constructor reads the sources in a fixed
 * order, and each later source overwrites only the fields it sets, so the Authorization header
 * wins over the custom header, which wins over the cookie. handle passes each callback to
 * handleCallback, which fills name, password and token callbacks from the stored fields.
 */
package de.lanritro.jaas_support;

import com.Ostermiller.util.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class HttpRequestCallbackHandler implements CallbackHandler, Serializable {

	private static final long serialVersionUID = -1763074136503609688L;

	/**
	 * The name of the cookie that is used to store the X4Token
	 */
	public static final String COOKIE_NAME = "X-X4Token";

	/**
	 * The name of the header that is used to store the X4Token
	 */
	public static final String HEADER_NAME = "X-X4Token";

	/**
	 * The name of the authentication header
	 */
	public static final String AUTH_HEADER =  "Authorization";

	/**
	 * the prefix of an authorization header containing a raw token string
	 */
	public static final String AUTH_CUSTOM_TOKEN =  "X-Token ";

	/**
	 * the prefix of an authorization header containing an X4Token
	 */
	public static final String AUTH_TOKEN =  "X4Token ";

	/**
	 * the prefix of an authorization header using Basic authentication
	 */
	public static final String AUTH_BASIC = "Basic ";

	private String username;
	private String password;
	private String token;

	HttpRequestCallbackHandler(String cookie, String customHeader, String authHeader) {
		updateAuthDataFromToken(cookie);
		updateAuthDataFromToken(customHeader);
		extractFromAuthHeader(authHeader);
	}

	/**
	 * Only three prefixes are recognised; null or any other value leaves all fields unchanged.
	 */
	protected void extractFromAuthHeader(String auth) {
		if (auth != null) {
			if (auth.startsWith(AUTH_BASIC)) {
				try {
					String base64enc = auth.substring(AUTH_BASIC.length());
					String dec = Base64.decode(base64enc, "UTF-8");
					// Splits at the first colon only, so "bob:a:b" gives user "bob" and password
					// "a:b"; decoded text without a colon sets nothing.
					String[] tokenParts = dec.split(":", 2);
					if (tokenParts.length == 2) {
						// The user name is trimmed but the password is kept exactly as sent.
						username = tokenParts[0].trim();
						password = tokenParts[1];
					}
				} catch (UnsupportedEncodingException e) {
					AssertionError error = new AssertionError("UTF-8 has to be supported by the JVM");
					error.initCause(e);
					throw error;
				}
			} else if (auth.startsWith(AUTH_TOKEN)) {
				updateAuthDataFromToken(auth.substring(AUTH_TOKEN.length()));
			} else if (auth.startsWith(AUTH_CUSTOM_TOKEN)) {
				// The raw token is stored untrimmed and unparsed, and the user name is not
				// changed.
				token = auth.substring(AUTH_CUSTOM_TOKEN.length());
			}
		}
	}

	/**
	 * Blank tokens and tokens that X4Token rejects with IllegalArgumentException are dropped
	 * silently; only a parsed token sets both user name and token.
	 */
	private void updateAuthDataFromToken(String tokenString) {
		if (tokenString != null) {
			String trimmedToken = tokenString.trim();
			if (trimmedToken.length() != 0) {
				try {
					X4Token t = new X4Token(trimmedToken);
					username = t.getLogin();
					token = trimmedToken;
				} catch (IllegalArgumentException e) {}
			}
		}
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// Callbacks are filled in order, so an unsupported one stops the loop with earlier
		// callbacks already filled.
		for (Callback c : callbacks) {
			handleCallback(c);
		}
	}

	public void handleCallback(Callback c) throws UnsupportedCallbackException {
		if (c instanceof NameCallback) {
			NameCallback nc = (NameCallback) c;
			nc.setName(username);
		} else if (c instanceof PasswordCallback) {
			PasswordCallback pc = (PasswordCallback) c;
			// A missing password stays null rather than becoming an empty array.
			pc.setPassword(password != null ? password.toCharArray() : null);
		} else if (c instanceof X4TokenCallback) {
			X4TokenCallback xc = (X4TokenCallback) c;
			xc.setTokenString(token);
		} else {
			throw new UnsupportedCallbackException(c);
		}
	}



}
