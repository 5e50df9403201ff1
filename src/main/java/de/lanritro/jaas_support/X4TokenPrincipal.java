package de.lanritro.jaas_support;

import java.security.Principal;

/**
 * Holds the X4 token of a login; its name is the token string.
 */
public class X4TokenPrincipal implements Principal {

	private final X4Token token;

	public X4TokenPrincipal(X4Token token) {
		this.token = token;
	}

	public X4Token getToken() {
		return token;
	}

	@Override
	public String getName() {
		// The name is the token string that a later login passes back. equals is not overridden,
		// so two instances holding the same token are not equal.
		return token.toString();
	}
}
