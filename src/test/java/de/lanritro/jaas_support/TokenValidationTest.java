/*
 * Checks, in a JVM with token validation switched on, that a token logs in only while
 * ValidTokenList holds it. Removing the user's tokens, or clearing the list, makes an otherwise
 * good token fail with USER_NOT_FOUND.
 */
package de.lanritro.jaas_support;

import static de.lanritro.TestHosts.login;
import static de.lanritro.TestHosts.tokenOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.TestHosts;

import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own with -Dx4p.tokenValidationEnabled=true (see pom.xml).
 */
class TokenValidationTest {

	private static void refused(String token) {
		// Logs in with the realm name and only a token, with no name or password.
		ReasonedLoginException e = assertThrows(ReasonedLoginException.class, () -> login(TestHosts.REALM, null, null, token));
		assertEquals(LoginFailedReason.USER_NOT_FOUND, e.getReason());
	}

	@Test
	void onlyTokensIssuedHereAreAccepted() throws Exception {
		TestHosts.startWithAlice();
		ValidTokenList list = ValidTokenList.getInstance();

		String first = tokenOf(login("alice", "alice-pw"));
		login(TestHosts.REALM, null, null, first);
		// Entries read as "login: token". The whole list is the failure message.
		assertTrue(list.listTokens().contains("alice: " + first), list.listTokens());
		list.removeTokens("alice");
		refused(first);

		String second = tokenOf(login("alice", "alice-pw"));
		list.clearValidTokens();
		refused(second);
	}
}
