/*
 * Keeps authenticated Subjects in a Guava cache keyed by realm, user id and a SHA-256 digest of
 * the credential, so a later lookup with the same three values returns the stored Subject.
 * Statistics are recorded so getStats can report hit rate and counts.
 */
package de.lanritro.jaas_support.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryAuthenticationCache implements AuthenticationCache {

	public static final Logger LOGGER = LoggerFactory.getLogger(InMemoryAuthenticationCache.class);
	
	private final Cache<SubjectKey, Subject> subjects;
	
	/**
	 * recordStats is needed for stats() to count anything; an entry is evicted once unread for
	 * accessExpireInSeconds or once expireLatestInSeconds have passed since its write, whichever
	 * comes first.
	 */
	public InMemoryAuthenticationCache(int accessExpireInSeconds, int expireLatestInSeconds) {
		subjects = CacheBuilder.newBuilder()
				.recordStats()
				.expireAfterAccess(accessExpireInSeconds, TimeUnit.SECONDS)
				.expireAfterWrite(expireLatestInSeconds, TimeUnit.SECONDS)
				.build();
	}
	
	@Override
	public Optional<Subject> getSubject(String realm, String id, char[] credential) {
		// A fresh key matches a stored one when realm, id and credential digest are equal;
		// getIfPresent's null on a miss becomes an empty Optional.
		return Optional.ofNullable(subjects.getIfPresent(new SubjectKey(realm, id, credential)));
	}

	@Override
	public void put(String realm, String id, char[] credential, Subject subject) {
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("cache entry for realm: '" + realm + "' user: '" + id + "'");
		subjects.put(new SubjectKey(realm, id, credential), subject);
	}

	/**
	 * Only a digest of the credential is kept, so the key holds no copy of its characters.
	 */
	private static final class SubjectKey {
		private String realm;
		private String id;
		private byte[] credentialDigest;
		
		public SubjectKey(String realm, String id, char[] credential) {
			this.realm = realm;
			this.id = id;
			this.credentialDigest = digest(credential);
		}

		private static byte[] digest(char[] credential) {
			// A null digest equals another null under Arrays.equals and hashes to 0, so
			// null-credential keys match each other.
			if (credential == null)
				return null;
			ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(credential));
			byte[] data = new byte[bytes.remaining()];
			bytes.get(data);
			try {
				return MessageDigest.getInstance("SHA-256").digest(data);
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			} finally {
				// Zeroes the encoded credential bytes, both the copy and the buffer's backing
				// array, after digesting or on failure.
				Arrays.fill(data, (byte) 0);
				if (bytes.hasArray())
					Arrays.fill(bytes.array(), (byte) 0);
			}
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(credentialDigest);
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + ((realm == null) ? 0 : realm.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SubjectKey other = (SubjectKey) obj;
			if (!Arrays.equals(credentialDigest, other.credentialDigest))
				return false;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			if (realm == null) {
				if (other.realm != null)
					return false;
			} else if (!realm.equals(other.realm))
				return false;
			return true;
		}
	}

	@Override
	public CacheInfo getStats() {
		CacheStats stats = subjects.stats();
		return new CacheInfo(stats.hitRate(), stats.hitCount(), stats.missCount());
	}

	@Override
	public void invalidate() {
		// Drops every entry; recorded statistics are not reset.
		subjects.invalidateAll();
	}
}
