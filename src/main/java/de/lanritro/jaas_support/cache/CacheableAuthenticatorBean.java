package de.lanritro.jaas_support.cache;

import de.lanritro.jaas_support.HttpRequestCallbackHandler;
import de.lanritro.jaas_support.X4TokenCallback;

import java.io.IOException;
import java.util.Optional;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * The bean that {@link CacheableAuthenticator#JNDI_NAME} names: logs in through the JAAS entry
 * named by the realm and keeps each Subject for its realm, user and credential.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CacheableAuthenticatorBean implements CacheableAuthenticator {

	/** an entry unused for this long is dropped */
	public static final int ACCESS_EXPIRE_IN_SECONDS = 5 * 60;
	/** an entry is dropped this long after it was written, used or not */
	public static final int EXPIRE_LATEST_IN_SECONDS = 15 * 60;

	/**
	 * An entry is dropped after 5 idle minutes or 15 minutes after it was written, whichever comes
	 * first. An entry used every minute still goes at 15 minutes.
	 */
	private final AuthenticationCache cache = new InMemoryAuthenticationCache(ACCESS_EXPIRE_IN_SECONDS,
			EXPIRE_LATEST_IN_SECONDS);

	@Override
	public Subject doLogin(HttpRequestCallbackHandler handler, String realm) throws LoginException {
		NameCallback name = new NameCallback("Username");
		PasswordCallback password = new PasswordCallback("Password", false);
		X4TokenCallback token = new X4TokenCallback();
		try {
			// All three are asked for at once, and the handler may leave any of them unset.
			handler.handle(new Callback[] { name, password, token });
		} catch (IOException | UnsupportedCallbackException e) {
			// Wrapped so that callers deal only with LoginException, with the original kept as the
			// cause.
			LoginException le = new LoginException(e.getMessage());
			le.initCause(e);
			throw le;
		}
		// the credential is the password, or else the token
		char[] credential = password.getPassword();
		// getPassword returns a copy, so clearing the callback leaves credential intact.
		password.clearPassword();
		// The token is used only when no password was given. With neither, the credential is null
		// and is looked up that way.
		if (credential == null && token.getTokenString() != null) {
			credential = token.getTokenString().toCharArray();
		}

		// A hit skips the LoginContext, so the login modules do not run for it.
		Optional<Subject> cached = cache.getSubject(realm, name.getName(), credential);
		if (cached.isPresent()) {
			return cached.get();
		}
		LoginContext context = new LoginContext(realm, handler);
		// A failed login throws here, before the put, so only successful logins are cached.
		context.login();
		Subject subject = context.getSubject();
		cache.put(realm, name.getName(), credential, subject);
		return subject;
	}

	@Override
	public void flushCache() {
		cache.invalidate();
	}

	@Override
	public CacheInfo getCacheInfo() {
		return cache.getStats();
	}
}
