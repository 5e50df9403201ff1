package de.lanritro.jaas_support;

import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 *
 * a ValidTokenList is used to keep track of all X4Tokens that are valid to authenticate
 * a specific login.
 *
 */
public final class ValidTokenList  {

	/**
	 * Default idle lifetime in seconds: 10 * 60 = 600, ten minutes.
	 */
	private static final int DEFAULT_TTL = 10 * 60;

	/**
	 * Read once when the instance is built. Unless the property is "true", every method below does
	 * nothing and contains() accepts every token.
	 */
	private final boolean tokenValidationEnabled =
			Boolean.parseBoolean(System.getProperty("x4p.tokenValidationEnabled"));

	/**
	 * Holder idiom: the instance is created lazily on the first getInstance call, thread-safe
	 * through class initialisation.
	 */
	private static class SingletonHolder {
		private static final ValidTokenList validTokenList = new ValidTokenList();
	}

	/**
	 * A Map containing all Logins and a list of the corresponding valid tokens
	 */
	private final LoadingCache<String, List<String>> validTokens;

	private ValidTokenList() {
		// A login's list is dropped after the idle TTL without access, and at most 24 hours after
		// it was loaded. Adding to the list does not count as a write. Unknown logins load an
		// empty CopyOnWriteArrayList, so concurrent add and contains are allowed.
		validTokens = CacheBuilder.newBuilder()
				.recordStats()
				.expireAfterAccess(getTimeToLiveInSeconds(), TimeUnit.SECONDS)
				.expireAfterWrite(24, TimeUnit.HOURS)
				.build(CacheLoader.from(() -> new CopyOnWriteArrayList<>()));
	}

	/**
	 * A missing or unparsable property falls back to 600 seconds.
	 */
	private Integer getTimeToLiveInSeconds() {
		try {
			String systemProperty = System.getProperty("x4p.tokenLifespan");
			if (systemProperty != null) {
				return Integer.parseInt(systemProperty);
			}

			return DEFAULT_TTL;
		}catch (Exception e){
			return DEFAULT_TTL;
		}
	}

	/**
	 * @return The only instance of this class.
	 */
	public static ValidTokenList getInstance() {
		return SingletonHolder.validTokenList;
	}

	/**
	 * Insert a Token to the list containing all valid Tokens.
	 * @param token The valid token
	 */
	public void insertToken(X4Token token) {
		if (tokenValidationEnabled) {
			validTokens.getUnchecked(token.getLogin()).add(token.toString());
		}
	}

	/**
	 * Remove all tokens from the valid list
	 */
	public void clearValidTokens() {
		if (tokenValidationEnabled) {
			validTokens.invalidateAll();
		}
	}

	/**
	 * Remove all tokens belonging to a login from the ValidTokenList
	 * @param login the login whose tokens are removed
	 */
	public void removeTokens(String login) {
		if (tokenValidationEnabled) {
			validTokens.invalidate(login);
		}
	}

	public boolean contains(X4Token token) {
		if (tokenValidationEnabled) {
			// getUnchecked creates an empty entry for an unknown login, so even a failed lookup
			// adds an entry and counts as access.
			List<String> hit = validTokens.getUnchecked(token.getLogin());
			return hit.contains(token.toString());
		} else {
			return true;
		}
	}

	/**
	 * Output format is "login: token1,token2;" per entry, for example "alice: t1,t2;".
	 */
	public String listTokens(){
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : validTokens.asMap().entrySet()) {
			sb.append(entry.getKey()).append(": ");
			Joiner.on(",").appendTo(sb, entry.getValue());
			sb.append(";");
		}
		return sb.toString();
	}
}
