package de.lanritro.jaas_support;

/**
 * The login name and the password hash that a token is made and validated with.
 */
public class LoginInfo {
	/**
	 * Public fields with no checks; both stay null until assigned.
	 */
	public String login;
	public String passwordHash;
}
