package de.lanritro.jaas_support;

import java.security.PrivilegedExceptionAction;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Goes on down the filter chain; run under Subject.doAs, so the rest of the chain runs as that
 * Subject.
 */
public class PrivilegedFilterAction implements PrivilegedExceptionAction<Void> {

	private final ServletRequest request;
	private final ServletResponse response;
	private final FilterChain chain;

	public PrivilegedFilterAction(ServletRequest request, ServletResponse response, FilterChain chain) {
		this.request = request;
		this.response = response;
		this.chain = chain;
	}

	@Override
	public Void run() throws Exception {
		// The action has no result, so it returns null. Subject.doAs wraps a checked exception
		// from the chain in PrivilegedActionException.
		chain.doFilter(request, response);
		return null;
	}
}
