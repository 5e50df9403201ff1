/*
 * Do-nothing cache: lookups always return empty, puts are discarded and statistics are all zero,
 * so every caller misses.
 */
package de.lanritro.jaas_support.cache;

import java.util.Optional;

import javax.security.auth.Subject;

public class NoCache implements AuthenticationCache {
	/**
	 * Shared instance; the private constructor allows no other.
	 */
	public static final NoCache INSTANCE = new NoCache();
	
	private NoCache() {
	}

	@Override
	public Optional<Subject> getSubject(String realm, String id, char[] password) {
		return Optional.empty();
	}

	@Override
	public void put(String realm, String id, char[] password, Subject subject) {
	}

	@Override
	public CacheInfo getStats() {
		return new CacheInfo();
	}

	@Override
	public void invalidate() {
	}
}
