/*
 * Local EJB contract: doLogin authenticates a realm login from an HTTP request callback handler
 * and returns its Subject, while flushCache and getCacheInfo manage the cache behind it.
 */
package de.lanritro.jaas_support.cache;

import de.lanritro.jaas_support.HttpRequestCallbackHandler;

import javax.ejb.Local;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

@Local
public interface CacheableAuthenticator {
	/**
	 * Global JNDI name for looking up this local view.
	 */
	public static final String JNDI_NAME = "java:global/x4/x4/CacheableAuthenticatorBean!de.lanritro.jaas_support.cache.CacheableAuthenticator";

	public Subject doLogin(HttpRequestCallbackHandler httpRequestCallbackHandler, String realm) throws LoginException;
	
	public void flushCache();
	
	public CacheInfo getCacheInfo();
}
