package de.lanritro.jaas_support;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Cookie;

/**
 * this builder creates {@link HttpRequestCallbackHandler} instances from a HttpServletRequest
 * or a {@link ContainerRequestContext}. You can configure wich information elements to parse.
 *
 */
public class HttpRequestCallbackBuilder {

	private boolean checkCookie;
	private boolean checkCustomHeader;
	private boolean checkAuthHeader;

	/**
	 * Private: instances start from one of the static factories, and the fluent setters may then
	 * change each flag.
	 */
	private HttpRequestCallbackBuilder(boolean checkCookie, boolean checkCustomHeader, boolean checkAuthHeader) {
		this.checkCookie = checkCookie;
		this.checkCustomHeader = checkCustomHeader;
		this.checkAuthHeader = checkAuthHeader;
	}

	/**
	 * creates a builder that tests all types of authentication information
	 * @return the builder
	 */
	public static HttpRequestCallbackBuilder checkAll() {
		return new HttpRequestCallbackBuilder(true, true, true);
	}

	/**
	 * creates a builder that only tests the value of the session cookie for authentication information
	 * @return the builder
	 */
	public static HttpRequestCallbackBuilder checkCookie() {
		return new HttpRequestCallbackBuilder(true, false, false);
	}

	/**
	 * creates a builder that only tests the value of the custom header for authentication information
	 * @return the builder
	 */
	public static HttpRequestCallbackBuilder checkCustomHeader() {
		return new HttpRequestCallbackBuilder(false, true, false);
	}

	/**
	 * creates a builder that only tests the value of the authentication header for authentication information
	 * @return the builder
	 */
	public static HttpRequestCallbackBuilder checkAuthHeader() {
		return new HttpRequestCallbackBuilder(false, false, true);
	}

	/**
	 * sets whether the cookie is tested for authentication information
	 * @param checkCookie true if the cookie should be tested
	 * @return this
	 */
	public HttpRequestCallbackBuilder checkCookie(boolean checkCookie) {
		this.checkCookie = checkCookie;
		return this;
	}

	/**
	 * sets whether the custom header is tested for authentication information
	 * @param checkCustomHeader true if the header should be tested
	 * @return this
	 */
	public HttpRequestCallbackBuilder checkCustomHeader(boolean checkCustomHeader) {
		this.checkCustomHeader = checkCustomHeader;
		return this;
	}

	/**
	 * sets whether the authentication header is tested for authentication information
	 * @param checkAuthHeader true if the header should be tested
	 * @return this
	 */
	public HttpRequestCallbackBuilder checkAuthHeader(boolean checkAuthHeader) {
		this.checkAuthHeader = checkAuthHeader;
		return this;
	}

	/**
	 * builds an {@link HttpRequestCallbackHandler} from a {@link javax.servlet.http.HttpServletRequest}
	 * @param request the request
	 * @return the callback handler
	 */
	public HttpRequestCallbackHandler build(HttpServletRequest request) {
		// Checked at build time because the setters can switch every flag off after a factory set
		// one on.
		validateConfiguration();
		// Sources that are switched off are passed as null, which the handler skips.
		return new HttpRequestCallbackHandler(
				checkCookie ? getCookieValue(request) : null,
				checkCustomHeader ? request.getHeader(HttpRequestCallbackHandler.HEADER_NAME) : null,
				checkAuthHeader ? request.getHeader(HttpRequestCallbackHandler.AUTH_HEADER) : null);
	}

	/**
	 * builds a {@link HttpRequestCallbackHandler} from a {@link ContainerRequestContext}
	 * @param context the context
	 * @return the callback handler
	 */
	public HttpRequestCallbackHandler build(ContainerRequestContext context) {
		validateConfiguration();
		return new HttpRequestCallbackHandler(
				checkCookie ? getCookieValue(context) : null,
				checkCustomHeader ? context.getHeaderString(HttpRequestCallbackHandler.HEADER_NAME) : null,
				checkAuthHeader ? context.getHeaderString(HttpRequestCallbackHandler.AUTH_HEADER) : null);
	}

	private String getCookieValue(ContainerRequestContext context) {
		// A missing cookie yields null, not an empty string.
		return Optional.ofNullable(context.getCookies().get(HttpRequestCallbackHandler.COOKIE_NAME))
				.map(Cookie::getValue)
				.orElse(null);
	}

	/**
	 * The servlet API returns null from getCookies when the request carries none. If several
	 * cookies share the name, the last one wins.
	 */
	private String getCookieValue(HttpServletRequest request) {
		String value = null;
		if (request.getCookies() != null) {
			for (javax.servlet.http.Cookie cookie : request.getCookies()) {
				if (HttpRequestCallbackHandler.COOKIE_NAME.equals(cookie.getName())) {
					value = cookie.getValue();
				}
			}
		}
		return value;
	}

	/**
	 * Throws IllegalStateException when no source is enabled, since the handler would then hold no
	 * credentials at all.
	 */
	private void validateConfiguration() {
		if (!checkCookie && !checkCustomHeader && !checkAuthHeader) {
			throw new IllegalStateException("At least one \"checkCookie\", \"checkCustomHeader\" or \"checkAuthHeader\" "
					+ "has to be true.");
		}
	}

}
