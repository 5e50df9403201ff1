package de.lanritro.jaas_support;

import javax.security.auth.login.LoginException;

/**
 * A failed login with the reason that the caller may see.
 */
public class ReasonedLoginException extends LoginException {

	private static final long serialVersionUID = 1L;

	private final LoginFailedReason reason;

	public ReasonedLoginException(LoginFailedReason reason) {
		// The message is the reason's name, so getMessage and getReason agree. A null reason
		// throws NullPointerException here.
		super(reason.name());
		this.reason = reason;
	}

	public LoginFailedReason getReason() {
		return reason;
	}
}
