/*
 * Checks that an X4Token survives a round trip through toString and the parsing constructor with
 * its login, expiry and equality intact. validateWith is checked to accept only the matching hash,
 * and expiresAfter to compare expiry times. A string that is too short is rejected.
 */
package de.lanritro.jaas_support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class X4TokenTest {

	@Test
	void aTokenIsMadeParsedValidatedAndCompared() {
		LoginInfo info = new LoginInfo();
		// A non-ASCII login checks that the text encoding survives the round trip.
		info.login = "jürgen";
		info.passwordHash = "$2a$10$hash";
		long until = System.currentTimeMillis() + 60_000;
		X4Token made = new X4Token(info, until);

		X4Token parsed = new X4Token(made.toString());
		assertEquals(made, parsed);
		assertEquals("jürgen", parsed.getLogin());
		assertEquals(until, parsed.getValidUntilAsLong());
		assertTrue(parsed.hasNotYetExpired());
		assertTrue(parsed.validateWith("$2a$10$hash"));
		assertFalse(parsed.validateWith("$2a$10$other"));

		// One millisecond later is enough for expiresAfter.
		X4Token later = new X4Token(info.login, info.passwordHash, until + 1);
		assertTrue(later.expiresAfter(made));
		assertFalse(made.expiresAfter(later));
		// One millisecond in the past already counts as expired.
		assertFalse(new X4Token(info, System.currentTimeMillis() - 1).hasNotYetExpired());
	}

	@Test
	void aTooShortTokenIsNoToken() {
		assertThrows(IllegalArgumentException.class, () -> new X4Token("AAAA"));
	}
}
