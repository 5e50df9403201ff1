package de.lanritro.jaas_support;

import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Determines what kind of x4 token will be sent to the client application.
 * Currently this must be transmitted via a cookie or a HTTP response header.
 * The cookie can be permanent or session scoped and can be marked as secure.
 * Secure cookies are only transmitted via HTTPS.
 *
 */
public enum X4TokenHttpResponse {

	/**
	 * no X4Token will be sent to the client
	 */
	NONE {
		// The token and response are ignored.
		@Override
		public void addToken(X4Token token, HttpServletResponse response) {}
	},

	/**
	 * the X4Token will be sent via a header
	 */
	CUSTOM_HEADER {
		@Override
		public void addToken(X4Token token, HttpServletResponse response) {
			response.addHeader(HttpRequestCallbackHandler.HEADER_NAME, token.toString());
		}
	},

	/**
	 * cookie with the X4Token will be set which is removed if the session is closed by the client
	 */
	COOKIE_SESSION {
		@Override
		public void addToken(X4Token token, HttpServletResponse response) {
			Cookie cookie = makeCookie(token, false);
			response.addCookie(cookie);
		}
	},

	/**
	 * cookie with the X4Token will be set which is valid until the time of expiration of the X4Token
	 */
	COOKIE_PERM {
		@Override
		public void addToken(X4Token token, HttpServletResponse response) {
			Cookie cookie = makeCookie(token, false);
			long age = calculateAgeInSeconds(token);
			// An already expired token gives an age of 0 or less. With the servlet API, 0 deletes
			// the cookie and a negative age makes it a session cookie.
			cookie.setMaxAge((int) age);
			response.addCookie(cookie);
		}
	},

	/**
	 * take the cookie with the X4Token out of the client
	 */
	COOKIE_REMOVE {
		@Override
		public void addToken(X4Token token, HttpServletResponse response) {
			// The token argument is ignored and may be null. An empty value with max age 0 deletes
			// the cookie, and makeCookie gives it the same name and path as the one that was set.
			Cookie cookie = makeCookie(null, false);
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
	},

	/**
	 * cookie with the X4Token will be set which is removed if the session is closed by the client
	 * the Cookie will not be transmittet via plain HTTP
	 */
	SEC_COOKIE_SESSION {
		@Override
		public void addToken(X4Token token, HttpServletResponse response) {
			Cookie cookie = makeCookie(token, true);
			response.addCookie(cookie);
		}
	},

	/**
	 * cookie with the X4Token will be set which is valid until the time of expiration of the X4Token
	 * the Cookie will not be transmittet via plain HTTP
	 */
	SEC_COOKIE_PERM {
		@Override
		public void addToken(X4Token token, HttpServletResponse response) {
			Cookie cookie = makeCookie(token, true);
			long age = calculateAgeInSeconds(token);
			cookie.setMaxAge((int) age);
			response.addCookie(cookie);
		}
	},

	/**
	 * take the cookie with the X4Token out of the client
	 */
	SEC_COOKIE_REMOVE {
		@Override
		public void addToken(X4Token token, HttpServletResponse response) {
			Cookie cookie = makeCookie(null, true);
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
	},
	/**
	 * The semicolon ends the constant list before the shared members.
	 */
	;

	private static final String COOKIE_NAME = HttpRequestCallbackHandler.COOKIE_NAME;

	/**
	 * add a token to the associated field within a HTTP response
	 * @param token The token
	 * @param response The response
	 */
	public abstract void addToken(X4Token token, HttpServletResponse response);

	/**
	 * reads the X4TokenPrincipal from the subject and adds the token to the http response
	 * @param subject the subject the token is extracted from
	 * @param response the response the token is added to
	 */
	public void addToken(Subject subject, HttpServletResponse response) {
		// A null subject or no X4TokenPrincipal writes nothing. With several such principals, any
		// one of them is used.
		if (subject != null) {
			Set<X4TokenPrincipal> principals = subject.getPrincipals(X4TokenPrincipal.class);
			if (principals != null) {
				principals.stream()
					.findAny()
					.ifPresent(e -> this.addToken(e.getToken(), response));
			}
		}
	}

	/**
	 * Path "/" makes the cookie cover the whole site, and HttpOnly hides it from scripts. A null
	 * token gives an empty value.
	 */
	protected Cookie makeCookie(X4Token token, boolean secure) {
		String value = "";
		if (token != null) {
			value = token.toString();
		}

		Cookie cookie = new Cookie(COOKIE_NAME, value);
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		cookie.setSecure(secure);
		return cookie;
	}

	protected long calculateAgeInSeconds(X4Token token) {
		// Integer division truncates: an expiry 90 500 ms ahead gives 90 seconds.
		return (token.getValidUntilAsLong() - System.currentTimeMillis()) / 1000L;
	}

}
