/*
 * Sets up, once per JVM, what the login module needs in tests: an H2 DataSource in a shared
 * simple-jndi context and a JVM-wide JAAS Configuration that answers from the REALMS map. After
 * that first setup, each call to start() drops and recreates the schema, so every test begins with
 * empty tables. The realm, realmOf and entry methods register JAAS entries by name. The remaining
 * helpers seed rows, read the fail counter and run logins through a handler that fills the
 * callbacks from plain strings. start() must run before any helper that uses dataSource, since it
 * is null until then.
 */
package de.lanritro;

import de.lanritro.jaas.X4PortalLoginModule;
import de.lanritro.jaas_support.X4TokenCallback;
import de.lanritro.jaas_support.X4TokenPrincipal;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

/**
 * The hosts as the example joins them: H2 in memory with the shipped schema, simple-jndi for the
 * DataSource, and a JAAS configuration whose entries list X4PortalLoginModule.
 */
public final class TestHosts {

	/**
	 * The JNDI name the DataSource is bound under; entry() also uses it as the default
	 * DataSourceJndiName option.
	 */
	public static final String DATASOURCE = "jdbc/X4Test";
	/** the entry with every option set and every reason allowed */
	public static final String REALM = "X4Test";
	/**
	 * Every LoginFailedReason except LOGIN_FAILED, so the X4Test realm shows each real reason to
	 * the caller.
	 */
	public static final String ALL_REASONS = "USER_NOT_FOUND,PASSWORD_WRONG,USER_INACTIVE,USER_LOCKEDOUT_TIME,"
			+ "USER_LOCKEDOUT_PERM,TOKEN_INVALID,TOKEN_EXPIRED,TECHNICAL";

	/**
	 * Static and shared by all tests, so a realm added by one test stays for later ones; adding a
	 * realm under a name already present replaces its entries.
	 */
	private static final Map<String, AppConfigurationEntry[]> REALMS = new HashMap<>();
	private static JdbcDataSource dataSource;

	private TestHosts() {
	}

	/** Starts the hosts once in this JVM and empties the database. */
	public static synchronized void start() throws Exception {
		// A null dataSource marks the first call; synchronized keeps two threads from running this
		// setup twice.
		if (dataSource == null) {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
			System.setProperty("org.osjava.sj.jndi.shared", "true");
			System.setProperty("org.osjava.sj.delimiter", "/");
			System.setProperty("jndi.syntax.separator", "/");
			dataSource = new JdbcDataSource();
			// As in the example server, DB_CLOSE_DELAY=-1 keeps the in-memory database between
			// connections, and NON_KEYWORDS=GROUPS allows the GROUPS table.
			dataSource.setURL("jdbc:h2:mem:x4test;DB_CLOSE_DELAY=-1;NON_KEYWORDS=GROUPS");
			InitialContext naming = new InitialContext();
			naming.createSubcontext("jdbc");
			naming.bind(DATASOURCE, dataSource);
			// X4Test sets every option the module tests rely on: all reasons visible, an audit log
			// category, and group and role principals.
			realm(REALM, "AllowedReasons", ALL_REASONS, "LogCategory", "x4.test.audit",
					"CreateGroupPrincipals", "true", "CreateRolePrincipals", "true");
			// Replaces the JVM-wide JAAS configuration, so every LoginContext looks its name up in
			// REALMS; a name that was never added yields null.
			Configuration.setConfiguration(new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					return REALMS.get(name);
				}
			});
		}
		try (Connection c = dataSource.getConnection()) {
			// Dropping everything and rerunning the schema gives each test fresh tables, even
			// after an earlier test altered or dropped some.
			c.createStatement().execute("DROP ALL OBJECTS");
			RunScript.execute(c, new InputStreamReader(
					TestHosts.class.getResourceAsStream("/de/lanritro/jaas/jdbc/schema.sql"), StandardCharsets.UTF_8));
		}
	}

	/** Adds a JAAS entry with X4PortalLoginModule required and the given option names and values. */
	public static void realm(String name, String... options) {
		// A realm made this way has a single REQUIRED X4PortalLoginModule entry.
		REALMS.put(name, new AppConfigurationEntry[] { entry(X4PortalLoginModule.class, options) });
	}

	/**
	 * Lists several entries in the given order, for realms with more than one module.
	 */
	public static void realmOf(String name, AppConfigurationEntry... entries) {
		REALMS.put(name, entries);
	}

	public static AppConfigurationEntry entry(Class<?> module, String... options) {
		Map<String, String> map = new HashMap<>();
		// The defaults go in first so that options passed later replace them; for example,
		// "DataSourceJndiName", "jdbc/missing" overrides the DataSource name. TokenLifeSpan is in
		// seconds, so 600 gives tokens ten minutes.
		map.put("DataSourceJndiName", DATASOURCE);
		map.put("TokenLifeSpan", "600");
		// Options come as name-value pairs and must be even in number, since options[i + 1] is
		// read for each name.
		for (int i = 0; i < options.length; i += 2) {
			map.put(options[i], options[i + 1]);
		}
		return new AppConfigurationEntry(module.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, map);
	}

	public static void sql(String sql, Object... params) throws SQLException {
		// Parameters are bound in order from index 1, as JDBC counts them.
		try (Connection c = dataSource.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				s.setObject(i + 1, params[i]);
			}
			s.execute();
		}
	}

	/** Adds an active user with its EXTENDED_USER_STATES row. */
	public static void user(int id, String login, String password) throws SQLException {
		// The password is stored through the module's own hash function, so checkPwd can verify
		// it; the user is active and gets the e-mail address login + "@example.org".
		sql("insert into USERS (ID, FIRST_NAME, LAST_NAME, LOGIN_NAME, PASSWORD, ACTIVE, EMAIL) values (?, ?, ?, ?, ?, ?, ?)",
				id, "First" + id, "Last" + id, login, X4PortalLoginModule.makePasswordHash(password), true, login + "@example.org");
		// The fail counter starts at 0; the locking tests read it back with fails().
		sql("insert into EXTENDED_USER_STATES (USER_ID, FAILED_LOGIN_ATTEMPTS) values (?, 0)", id);
	}

	/** FAILED_LOGIN_ATTEMPTS of the user */
	public static int fails(int userId) throws SQLException {
		try (Connection c = dataSource.getConnection();
				PreparedStatement s = c.prepareStatement("select FAILED_LOGIN_ATTEMPTS from EXTENDED_USER_STATES where USER_ID = ?")) {
			s.setInt(1, userId);
			ResultSet rs = s.executeQuery();
			// Expects the user to have an EXTENDED_USER_STATES row, as user() inserts.
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Adds a PASSWORD_POLICIES row; the one with the latest validFrom is in force. */
	public static void policy(long validFromMillis, int failAttemptsToLock, long lockingPeriodSeconds) throws SQLException {
		// validFrom is stored as a Timestamp; the locking period is in seconds.
		sql("insert into PASSWORD_POLICIES (VALID_FROM, FAIL_ATTEMPTS_TO_LOCK, LOCKING_PERIOD) values (?, ?, ?)",
				new Timestamp(validFromMillis), failAttemptsToLock, lockingPeriodSeconds);
	}

	/** Starts the hosts with an empty database but for alice (password alice-pw) and a policy of 5 fails in 60 s. */
	public static void startWithAlice() throws Exception {
		start();
		user(1, "alice", "alice-pw");
		// validFrom 0 is the epoch, so a policy that a test adds later with a larger validFrom,
		// such as 1000, takes effect instead.
		policy(0, 5, 60);
	}

	public static CallbackHandler handler(String name, String password, String token) {
		// Answers the three callback kinds from the given strings; a null password is passed on as
		// a null char array and a null token as null.
		return callbacks -> {
			for (javax.security.auth.callback.Callback c : callbacks) {
				if (c instanceof NameCallback) {
					((NameCallback) c).setName(name);
				} else if (c instanceof PasswordCallback) {
					((PasswordCallback) c).setPassword(password == null ? null : password.toCharArray());
				} else if (c instanceof X4TokenCallback) {
					((X4TokenCallback) c).setTokenString(token);
				} else {
					// Any other callback type is refused, so a module that asks for more fails its
					// login with this exception.
					throw new UnsupportedCallbackException(c);
				}
			}
		};
	}

	public static Subject login(String realm, String name, String password, String token) throws LoginException {
		// The realm picks the entry from the Configuration installed in start().
		LoginContext context = new LoginContext(realm, handler(name, password, token));
		context.login();
		return context.getSubject();
	}

	public static Subject login(String name, String password) throws LoginException {
		return login(REALM, name, password, null);
	}

	public static String tokenOf(Subject subject) {
		// Takes the first X4TokenPrincipal; a Subject without one makes next() throw
		// NoSuchElementException.
		return subject.getPrincipals(X4TokenPrincipal.class).iterator().next().getName();
	}

	public static Object lookup(String name) throws NamingException {
		// A new InitialContext sees the shared bindings made in start().
		return new InitialContext().lookup(name);
	}
}
