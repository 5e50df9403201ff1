/*
 * Checks X4TokenLoginSupport through a subclass whose getInfoFor knows only alice and her hash.
 * tryLogin gets a handler that supplies only a token. getTokenState and loginWasSuccessful then
 * report the verdict of the latest call, so one support object is reused and each assertion reads
 * the state left by the tryLogin before it. The createPrincipal variants are checked for which
 * token they carry.
 */
package de.lanritro.jaas_support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.TestHosts;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class X4TokenLoginSupportTest {

	private static final LoginInfo ALICE = new LoginInfo();
	static {
		ALICE.login = "alice";
		ALICE.passwordHash = "alice-hash";
	}

	/** an application's subclass: knows alice only */
	private static class Support extends X4TokenLoginSupport<LoginInfo> {
		@Override
		public LoginInfo getInfoFor(String login) {
			// Any other login gets null, so bob's token is expected to be INVALID.
			return "alice".equals(login) ? ALICE : null;
		}
	}

	private static TokenState stateAfter(Support support, String token) throws Exception {
		support.tryLogin(TestHosts.handler(null, null, token));
		return support.getTokenState();
	}

	@Test
	void tryLoginJudgesTheToken() throws Exception {
		long hour = System.currentTimeMillis() + 3_600_000;
		Support support = new Support();
		assertEquals(TokenState.NONE, stateAfter(support, null));
		assertFalse(support.loginWasSuccessful());

		assertEquals(TokenState.VALID, stateAfter(support, new X4Token(ALICE, hour).toString()));
		assertTrue(support.loginWasSuccessful());
		// The hash does not match alice's, so the token is INVALID rather than EXPIRED.
		assertEquals(TokenState.INVALID, stateAfter(support, new X4Token("alice", "old-hash", hour).toString()));
		assertEquals(TokenState.INVALID, stateAfter(support, new X4Token("bob", "bob-hash", hour).toString()));
		// A string that cannot be parsed gives the state INVALID instead of an exception.
		assertEquals(TokenState.INVALID, stateAfter(support, "AAAA"));
		// An expiry of 1000 ms after the epoch is long past. The hash is right, so the state is
		// EXPIRED.
		assertEquals(TokenState.EXPIRED, stateAfter(support, new X4Token(ALICE, 1000L).toString()));
		// An expired token also clears the earlier success.
		assertFalse(support.loginWasSuccessful());
	}

	@Test
	void createPrincipalKeepsTheLongerLivedToken() throws Exception {
		Support support = new Support();
		X4Token twoHours = new X4Token(ALICE, System.currentTimeMillis() + 7_200_000);
		support.tryLogin(TestHosts.handler(null, null, twoHours.toString()));

		// Without a duration, createPrincipal keeps the token that tryLogin accepted.
		assertEquals(twoHours, support.createPrincipal().getToken());
		// Three hours outlasts the two-hour token, so a new token signed with alice's hash is
		// issued.
		X4TokenPrincipal threeHours = support.createPrincipal(3, TimeUnit.HOURS);
		assertNotEquals(twoHours, threeHours.getToken());
		assertTrue(threeHours.getToken().validateWith("alice-hash"));

		X4Token forLogin = support.createPrincipalFor("alice").getToken();
		assertEquals("alice", forLogin.getLogin());
		assertTrue(forLogin.validateWith("alice-hash"));
		// The token made for the login alone is expected to expire before the two-hour one.
		assertTrue(twoHours.expiresAfter(forLogin));
	}
}
