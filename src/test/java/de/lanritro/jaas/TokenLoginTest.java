/*
 * Tests logging in with the X4 token that a password login returned. It also checks the reasons
 * given for expired, altered, unknown-user and outdated tokens, in the X4Test realm where every
 * reason is visible. Each test starts with only alice in the database.
 */
package de.lanritro.jaas;

import static de.lanritro.TestHosts.login;
import static de.lanritro.TestHosts.tokenOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.TestHosts;
import de.lanritro.jaas.principal.LoginPrincipal;
import de.lanritro.jaas_support.LoginFailedReason;
import de.lanritro.jaas_support.ReasonedLoginException;
import de.lanritro.jaas_support.X4Token;

import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TokenLoginTest {

	@BeforeEach
	void startHosts() throws Exception {
		TestHosts.startWithAlice();
	}

	private static LoginFailedReason refusal(String token) {
		// Name and password are null, so only the token can identify the user.
		return assertThrows(ReasonedLoginException.class, () -> login(TestHosts.REALM, null, null, token)).getReason();
	}

	@Test
	void theTokenOfALoginLogsTheSameUserInWithoutAPassword() throws Exception {
		String token = tokenOf(login("alice", "alice-pw"));

		Subject byToken = login(TestHosts.REALM, null, null, token);
		assertEquals("alice", byToken.getPrincipals(LoginPrincipal.class).iterator().next().getName());
		// A name given together with the token is accepted as well.
		Subject byNameAndToken = login(TestHosts.REALM, "alice", null, token);
		assertEquals("alice", byNameAndToken.getPrincipals(LoginPrincipal.class).iterator().next().getName());
	}

	@Test
	void expiredTamperedForeignAndOutdatedTokensAreRefused() throws Exception {
		String token = tokenOf(login("alice", "alice-pw"));
		String hash = X4PortalLoginModule.makePasswordHash("alice-pw");

		assertEquals(LoginFailedReason.TOKEN_EXPIRED,
				refusal(new X4Token("alice", hash, System.currentTimeMillis() - 1).toString()));
		// Replaces the character at index 20 with a different one ('B' if it was 'A', otherwise
		// 'A'), so the string differs in exactly one place.
		char swapped = token.charAt(20) == 'A' ? 'B' : 'A';
		assertEquals(LoginFailedReason.TOKEN_INVALID, refusal(token.substring(0, 20) + swapped + token.substring(21)));
		// User 1's counter went from 0 to 2, one for each refused token.
		assertEquals(2, TestHosts.fails(1), "expired and tampered tokens count as fails");
		assertEquals(LoginFailedReason.USER_NOT_FOUND,
				refusal(new X4Token("nobody", hash, System.currentTimeMillis() + 60_000).toString()));

		// Changing the stored password hash makes the token issued before the change invalid.
		TestHosts.sql("update USERS set PASSWORD = ? where ID = 1", X4PortalLoginModule.makePasswordHash("new-pw"));
		assertEquals(LoginFailedReason.TOKEN_INVALID, refusal(token));
	}
}
