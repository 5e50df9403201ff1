/*
 * Tests X4PortalLoginModule through JAAS LoginContexts over the TestHosts database. It covers the
 * principals a password login puts in the Subject and which group principals the realm options
 * create. It also checks that abort removes the principals, which failure reasons each realm
 * shows, database errors, the audit log line, and locking by time and for good. Each test starts
 * with alice and a policy of 5 fails in 60 s, then adds the users, rows, realms or policies it
 * needs.
 */
package de.lanritro.jaas;

import static de.lanritro.TestHosts.fails;
import static de.lanritro.TestHosts.login;
import static de.lanritro.TestHosts.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.TestHosts;
import de.lanritro.jaas.helper.AbstractLockManager;
import de.lanritro.jaas.principal.BaseMapPrincipal;
import de.lanritro.jaas.principal.DisplayNamePrincipal;
import de.lanritro.jaas.principal.EmailPrincipal;
import de.lanritro.jaas.principal.GroupPrincipal;
import de.lanritro.jaas.principal.LoginPrincipal;
import de.lanritro.jaas.principal.PermissionPrincipal;
import de.lanritro.jaas.principal.PrincipalGroup;
import de.lanritro.jaas.principal.RolePrincipal;
import de.lanritro.jaas.principal.UrmUserIdPrincipal;
import de.lanritro.jaas_support.LoginFailedReason;
import de.lanritro.jaas_support.ReasonedLoginException;
import de.lanritro.jaas_support.X4Token;
import de.lanritro.jaas_support.X4TokenPrincipal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Principal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class X4PortalLoginModuleTest {

	@BeforeEach
	void startHosts() throws Exception {
		TestHosts.startWithAlice();
	}

	/**
	 * Builds one grant chain in module "portal" (ID 1): user, then group staff, then role editor,
	 * then permission doc.read. The IDs are fixed, so it can run only once per test.
	 */
	private static void grantAll(int userId) throws Exception {
		sql("insert into MODULES (ID, NAME) values (?, ?)", 1, "portal");
		sql("insert into GROUPS (ID, NAME, DISPLAY_NAME, PRIVATE) values (?, ?, ?, ?)", 1, "staff", "Staff", true);
		sql("insert into USER_GROUP (USER_ID, GROUP_ID) values (?, ?)", userId, 1);
		sql("insert into ROLES (ID, NAME, DISPLAY_NAME, MODULE) values (?, ?, ?, ?)", 1, "editor", "Editor", 1);
		sql("insert into GROUP_ROLE (GROUP_ID, ROLE_ID) values (?, ?)", 1, 1);
		sql("insert into PERMS (ID, NAME, OBJECT_TYPE, ACTION, MODULE) values (?, ?, ?, ?, ?)", 1, "doc.read", "doc", "read", 1);
		sql("insert into ROLE_PERM (ROLE_ID, PERMISSION_ID) values (?, ?)", 1, 1);
	}

	/**
	 * Finds the PrincipalGroup named "Groups", "Roles" or "Permissions" and maps its members by
	 * name; a missing group fails the test through orElseThrow, and every member must be a
	 * BaseMapPrincipal for the cast.
	 */
	private static Map<String, BaseMapPrincipal> members(Subject subject, String group) {
		return subject.getPrincipals(PrincipalGroup.class).stream().filter(g -> g.getName().equals(group))
				.findAny().orElseThrow().getMembers().stream()
				.collect(Collectors.toMap(Principal::getName, p -> (BaseMapPrincipal) p));
	}

	/**
	 * Returns the first principal of the type; the Subject must hold one.
	 */
	private static String name(Subject subject, Class<? extends Principal> type) {
		return subject.getPrincipals(type).iterator().next().getName();
	}

	@Test
	void passwordLoginFillsTheSubject() throws Exception {
		grantAll(1);
		// before is taken ahead of the login, so validUntil minus before is at least 600 000 ms;
		// the upper bound of 610 000 allows up to 10 s for the login itself.
		long before = System.currentTimeMillis();
		Subject subject = login("alice", "alice-pw");

		assertEquals("1", name(subject, UrmUserIdPrincipal.class));
		// TestHosts.user names user 1 "First1" and "Last1", and the display name joins them with a
		// space.
		assertEquals("First1 Last1", name(subject, DisplayNamePrincipal.class));
		assertEquals("alice", name(subject, LoginPrincipal.class));
		assertEquals("alice@example.org", name(subject, EmailPrincipal.class));
		X4Token token = subject.getPrincipals(X4TokenPrincipal.class).iterator().next().getToken();
		assertEquals("alice", token.getLogin());
		long lifespan = token.getValidUntilAsLong() - before;
		// TokenLifeSpan 600 read as seconds gives 600 × 1000 = 600 000 ms.
		assertTrue(lifespan >= 600_000 && lifespan < 610_000, "TokenLifeSpan is in seconds: " + lifespan);

		GroupPrincipal group = (GroupPrincipal) members(subject, "Groups").get("staff");
		assertEquals("Staff", group.getAttributeMap().get(GroupPrincipal.GROUP_ATTR_DISPLAY_NAME));
		// The boolean PRIVATE column reaches the attribute map as the string "true".
		assertEquals("true", group.getAttributeMap().get(GroupPrincipal.GROUP_ATTR_ISPRIVATE));
		RolePrincipal role = (RolePrincipal) members(subject, "Roles").get("editor");
		// The module attribute holds the module's NAME "portal", not its ID 1.
		assertEquals("portal", role.getAttributeMap().get(RolePrincipal.ROLE_ATTR_MODULE));
		PermissionPrincipal permission = (PermissionPrincipal) members(subject, "Permissions").get("doc.read");
		assertEquals("read", permission.getAttributeMap().get("action"));
	}

	@Test
	void withoutTheOptionsOnlyPermissionsAreGrouped() throws Exception {
		grantAll(1);
		// "Plain" has only the default options, without CreateGroupPrincipals or
		// CreateRolePrincipals.
		TestHosts.realm("Plain");
		Subject subject = login("Plain", "alice", "alice-pw", null);

		Set<String> groups = subject.getPrincipals(PrincipalGroup.class).stream().map(Principal::getName)
				.collect(Collectors.toSet());
		// Without those options, "Permissions" is the only group in the Subject.
		assertEquals(Set.of("Permissions"), groups);
		assertEquals(Set.of("doc.read"), members(subject, "Permissions").keySet());
	}

	/** a second module that fails in the commit phase, so that the login context aborts */
	public static class FailingCommitModule implements LoginModule {
		@Override
		public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> shared, Map<String, ?> options) {
		}

		@Override
		public boolean login() {
			// Succeeding here lets the login context go on to the commit phase.
			return true;
		}

		@Override
		public boolean commit() throws LoginException {
			// A failing commit in a REQUIRED module makes LoginContext call abort on every module.
			throw new LoginException("commit refused");
		}

		@Override
		public boolean abort() {
			return true;
		}

		@Override
		public boolean logout() {
			return true;
		}
	}

	@Test
	void abortTakesThePrincipalsOut() throws Exception {
		// Both entries are REQUIRED, and the X4 module comes first, so it commits its principals
		// before the second module's commit fails.
		TestHosts.realmOf("Aborting", TestHosts.entry(X4PortalLoginModule.class), TestHosts.entry(FailingCommitModule.class));
		// The Subject is created here and handed in, so the test can inspect it after login
		// throws.
		Subject subject = new Subject();
		LoginContext context = new LoginContext("Aborting", subject, TestHosts.handler("alice", "alice-pw", null));

		assertThrows(LoginException.class, context::login);
		// The abort must leave the Subject with no principals.
		assertTrue(subject.getPrincipals().isEmpty(), subject.getPrincipals().toString());
	}

	private static LoginFailedReason reason(String realm, String name, String password, String token) {
		return assertThrows(ReasonedLoginException.class, () -> login(realm, name, password, token)).getReason();
	}

	@Test
	void failureReasonsAreShownOnlyWhenAllowed() throws Exception {
		// carol is inactive; dave's VALID_UNTIL lies 1 s in the past, which also counts as
		// USER_INACTIVE; erin has 5 fails just now, which meets the 5-fail policy.
		TestHosts.user(3, "carol", "alice-pw");
		sql("update USERS set ACTIVE = FALSE where ID = 3");
		TestHosts.user(4, "dave", "alice-pw");
		sql("update USERS set VALID_UNTIL = ? where ID = 4", new Timestamp(System.currentTimeMillis() - 1000));
		TestHosts.user(5, "erin", "alice-pw");
		lastFail(5, 5, 0);
		// The token for alice carries a made-up hash, yet the expected reason is TOKEN_EXPIRED.
		String expired = new X4Token("alice", "any", System.currentTimeMillis() - 1000).toString();
		Object[][] cases = {
				{ "nobody", "alice-pw", null, LoginFailedReason.USER_NOT_FOUND },
				{ "alice", "wrong", null, LoginFailedReason.PASSWORD_WRONG },
				{ "carol", "alice-pw", null, LoginFailedReason.USER_INACTIVE },
				{ "dave", "alice-pw", null, LoginFailedReason.USER_INACTIVE },
				{ "erin", "alice-pw", null, LoginFailedReason.USER_LOCKEDOUT_TIME },
				{ null, null, "too-short", LoginFailedReason.TOKEN_INVALID },
				{ null, null, expired, LoginFailedReason.TOKEN_EXPIRED } };
		// "Hidden" allows no reasons, so every case shows LOGIN_FAILED.
		TestHosts.realm("Hidden", "LogCategory", "x4.test.audit");
		// Names are trimmed and unknown ones ignored, so " PASSWORD_WRONG " counts and
		// NO_SUCH_REASON drops out.
		TestHosts.realm("Some", "AllowedReasons", " PASSWORD_WRONG ,NO_SUCH_REASON");
		for (Object[] c : cases) {
			LoginFailedReason real = (LoginFailedReason) c[3];
			assertEquals(real, reason(TestHosts.REALM, (String) c[0], (String) c[1], (String) c[2]));
			assertEquals(LoginFailedReason.LOGIN_FAILED, reason("Hidden", (String) c[0], (String) c[1], (String) c[2]));
			// "Some" shows the real reason only for PASSWORD_WRONG and LOGIN_FAILED for the rest.
			assertEquals(real == LoginFailedReason.PASSWORD_WRONG ? real : LoginFailedReason.LOGIN_FAILED,
					reason("Some", (String) c[0], (String) c[1], (String) c[2]));
		}

		// The option replaces the default DataSource name with one that is not bound, so the login
		// fails as TECHNICAL.
		TestHosts.realm("Broken", "DataSourceJndiName", "jdbc/missing", "AllowedReasons", "TECHNICAL");
		assertEquals(LoginFailedReason.TECHNICAL, reason("Broken", "alice", "alice-pw", null));
	}

	@Test
	void databaseErrorsAndAMissingPolicyAreTechnical() throws Exception {
		// The check constraint makes any write of a nonzero fail count fail, so recording the
		// wrong password turns into a technical error.
		sql("alter table EXTENDED_USER_STATES add constraint NO_FAILS check (FAILED_LOGIN_ATTEMPTS = 0)");
		assertEquals(LoginFailedReason.TECHNICAL, reason(TestHosts.REALM, "alice", "wrong", null), "the fail is not recorded");
		// Each later step removes one more table, so each assertion reaches a different failing
		// read.
		sql("drop table USER_GROUP");
		assertEquals(LoginFailedReason.TECHNICAL, reason(TestHosts.REALM, "alice", "alice-pw", null), "the groups are not read");
		sql("drop table EXTENDED_USER_STATES");
		assertEquals(LoginFailedReason.TECHNICAL, reason(TestHosts.REALM, "alice", "alice-pw", null), "the user is not read");
		sql("delete from PASSWORD_POLICIES");
		// The exception keeps the underlying SQLException as its cause.
		ReasonedLoginException noPolicy = assertThrows(ReasonedLoginException.class, () -> login("alice", "alice-pw"));
		assertInstanceOf(SQLException.class, noPolicy.getCause());
	}

	@Test
	void logCategoryLogsTheRealReasonAndLogin() throws Exception {
		TestHosts.realm("Hidden", "LogCategory", "x4.test.audit");
		// The log line is looked for in what is written to System.err during the login; the
		// finally block restores the stream even if the assertion fails.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertEquals(LoginFailedReason.LOGIN_FAILED, reason("Hidden", "alice", "wrong", null));
		} finally {
			System.setErr(err);
		}
		// The log names the real reason and the login even though the caller only sees
		// LOGIN_FAILED.
		assertTrue(log.toString().contains("x4.test.audit - Login failed: PASSWORD_WRONG  name: alice"), log.toString());
	}

	/**
	 * Sets the fail counter and moves the latest fail millisAgo into the past.
	 */
	private static void lastFail(int userId, int count, long millisAgo) throws Exception {
		sql("update EXTENDED_USER_STATES set FAILED_LOGIN_ATTEMPTS = ?, LATEST_FAILED_LOGIN = ? where USER_ID = ?",
				count, new Timestamp(System.currentTimeMillis() - millisAgo), userId);
	}

	@Test
	void wrongPasswordsLockUntilThePeriodEnds() throws Exception {
		// validFrom 1000 is later than the startWithAlice policy at 0, so the rule of 3 fails in
		// 60 s applies.
		TestHosts.policy(1000, 3, 60);

		reason(TestHosts.REALM, "alice", "wrong", null);
		reason(TestHosts.REALM, "alice", "wrong", null);
		assertEquals(2, fails(1));
		// Two fails are below the limit of 3, so the right password still works.
		login("alice", "alice-pw");
		assertEquals(0, fails(1), "a success resets the count");

		for (int i = 0; i < 3; i++) {
			// Each of the three wrong passwords reports PASSWORD_WRONG; the third reaches the
			// limit.
			assertEquals(LoginFailedReason.PASSWORD_WRONG, reason(TestHosts.REALM, "alice", "wrong", null));
		}
		// Once the limit is reached, even the right password is refused.
		assertEquals(LoginFailedReason.USER_LOCKEDOUT_TIME, reason(TestHosts.REALM, "alice", "alice-pw", null));
		assertEquals(3, fails(1), "no fail is counted while locked");

		// The last fail was 61 s ago, past the 60 s period, so the lock has ended.
		lastFail(1, 3, 61_000);
		login("alice", "alice-pw");
		assertEquals(0, fails(1));

		// Two fails from 61 s ago are reset to 0 before the new fail is counted, leaving 1.
		lastFail(1, 2, 61_000);
		reason(TestHosts.REALM, "alice", "wrong", null);
		assertEquals(1, fails(1), "a fail older than the period is reset before counting");
	}

	@Test
	void aPeriodOfZeroLocksForGood() throws Exception {
		// A locking period of 0 makes a lock permanent.
		TestHosts.policy(1000, 3, 0);
		// Fails from a year ago still lock when the period is 0.
		lastFail(1, 3, 365L * 24 * 3600 * 1000);
		assertEquals(LoginFailedReason.USER_LOCKEDOUT_PERM, reason(TestHosts.REALM, "alice", "alice-pw", null));
	}

	@Test
	void lockManagerAppliesTheRuleToRawValues() {
		// 59 s and 61 s lie on either side of the 60 s period.
		Date recent = new Date(System.currentTimeMillis() - 59_000);
		Date old = new Date(System.currentTimeMillis() - 61_000);
		// 3 of 3 recent fails lock; 2 of 3 do not; 3 old fails do not lock with a period of 60 but
		// do with a period of 0.
		assertTrue(AbstractLockManager.checkLockByFailedLoginAttempts(3, 3, recent, 60));
		assertFalse(AbstractLockManager.checkLockByFailedLoginAttempts(2, 3, recent, 60));
		assertFalse(AbstractLockManager.checkLockByFailedLoginAttempts(3, 3, old, 60));
		assertTrue(AbstractLockManager.checkLockByFailedLoginAttempts(3, 3, old, 0));
	}

	@Test
	void passwordHashesAreSaltedAndChecked() {
		String first = X4PortalLoginModule.makePasswordHash("secret");
		String second = X4PortalLoginModule.makePasswordHash("secret");
		// Two hashes of the same password differ, yet each one checks; the check is
		// case-sensitive.
		assertNotEquals(first, second);
		assertTrue(X4PortalLoginModule.checkPwd("secret", first));
		assertTrue(X4PortalLoginModule.checkPwd("secret", second));
		assertFalse(X4PortalLoginModule.checkPwd("Secret", first));
	}
}
