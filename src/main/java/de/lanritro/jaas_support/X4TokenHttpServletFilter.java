/*
 * Authenticates each HTTP request before it goes on down the chain. init reads realm, token return
 * mode and guest flag from filter parameters and looks up a CacheableAuthenticator through JNDI.
 * doFilter acts only when both request and response are HTTP; it builds a handler that checks
 * cookie and both headers, logs in, writes the token to the response and runs the rest of the
 * chain as the subject. A failed login either continues without a subject when guests are allowed,
 * or answers 401 with a Basic challenge.
 */
package de.lanritro.jaas_support;

import de.lanritro.jaas_support.cache.CacheableAuthenticator;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X4TokenHttpServletFilter implements Filter {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(X4TokenHttpServletFilter.class);

	private X4TokenHttpResponse tokenReturn;
	private String realm;
	private boolean guestAllowed;
	private CacheableAuthenticator authenticator;

	@Override
	public void init(FilterConfig config) throws ServletException {
		realm = config.getInitParameter("realm");
		tokenReturn = getTokenReturn(config);
		// parseBoolean returns false for a missing parameter, so guests are refused by default.
		guestAllowed = Boolean.parseBoolean(config.getInitParameter("guestAllowed"));
		
		try {
			InitialContext ic = new InitialContext();
			authenticator = (CacheableAuthenticator) ic.lookup(CacheableAuthenticator.JNDI_NAME);
		} catch (NamingException e) {
			// A failed lookup is logged and rethrown unchecked, ending init.
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest){
			HttpServletRequest httpRequest = (HttpServletRequest)request;

			if (response instanceof HttpServletResponse){
				HttpServletResponse httpResponse = (HttpServletResponse)response;
				filterHttp(httpRequest, httpResponse, chain);
			}
		}
	}

	private void filterHttp(HttpServletRequest httpRequest, HttpServletResponse httpResponse, FilterChain chain) throws IOException, ServletException {		
		HttpRequestCallbackHandler handler = HttpRequestCallbackBuilder
				 .checkAll()
				 .build(httpRequest);
		
		try {
			Subject subject = authenticator.doLogin(handler, realm);
			// The token is added before the chain runs, while response headers can still be set.
			tokenReturn.addToken(subject, httpResponse);
			PrivilegedExceptionAction<?> action =  new PrivilegedFilterAction(httpRequest, httpResponse, chain);
			// Checked exceptions from the action come back wrapped in PrivilegedActionException
			// and are rethrown with their cause below.
			Subject.doAs(subject, action);
		} catch (LoginException e) {
			if (guestAllowed){
				chain.doFilter(httpRequest, httpResponse);	
			} else {
				// The realm is inserted as is; a missing parameter yields realm="null".
				httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
				httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);				
			}
		} catch (PrivilegedActionException e) {
			throw new ServletException(e.getException());
		}
	}

	/**
	 * A missing or unknown tokenReturn falls back to NONE, because valueOf throws on null or on a
	 * name with no matching constant.
	 */
	private X4TokenHttpResponse getTokenReturn(FilterConfig config) {
		String method = config.getInitParameter("tokenReturn");
		
		try{
			return X4TokenHttpResponse.valueOf(method);
		} catch (Exception e){
			return X4TokenHttpResponse.NONE;
		}
	}
}
