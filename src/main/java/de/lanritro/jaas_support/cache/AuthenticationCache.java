/*
 * Caches authenticated Subjects by realm, user id and credential, reports hit statistics and can
 * drop every entry.
 */
package de.lanritro.jaas_support.cache;

import java.util.Optional;

import javax.security.auth.Subject;

public interface AuthenticationCache {
	
	public Optional<Subject> getSubject(String realm, String id, char[] credential);
	
	public void put(String realm, String id, char[] credential, Subject subject);
	
	public CacheInfo getStats();
	
	public void invalidate();
}
