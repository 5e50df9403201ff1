package de.lanritro.jaas_support;

/**
 * The state of the token that a login was tried with.
 */
public enum TokenState {
	NONE, VALID, INVALID, EXPIRED
}
