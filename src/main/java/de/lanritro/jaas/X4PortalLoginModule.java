/*
 * Runs a JAAS login against user data held in a database and hands the resulting principals to the
 * Subject. initialize builds one LoginProcedure from the options. login runs it and keeps the
 * principals it creates in a field. commit copies that set into the Subject and abort removes it
 * again, so both depend on a login that filled the field. Each phase runs inside a Tracker that
 * try-with-resources closes on return or throw.
 */
package de.lanritro.jaas;

import de.lanritro.Copyright;
import de.lanritro.jaas.helper.UserData;
import de.lanritro.jaas.jdbc.JdbcUserStorage;
import de.lanritro.jaas.jdbc.JndiConnectionProvider;
import de.lanritro.jaas.login.Configuration;
import de.lanritro.jaas.login.LoginProcedure;
import de.lanritro.jaas.login.Tracker;
import de.lanritro.jaas_support.ReasonedLoginException;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright \u00a9 by Example Vendor Ltd. All rights reserved.")
public class X4PortalLoginModule implements LoginModule {
	
	// Work factor for the Hashing
	private static final int SALT_ROUNDS = 10;
	
    public static final Logger LOGGER = LoggerFactory.getLogger(X4PortalLoginModule.class);

	/**
	 * BCrypt cost 10 means 2^10 key-expansion rounds, and the returned string embeds a fresh
	 * random salt, so hashing the same password twice gives different strings.
	 */
	public static String makePasswordHash(String password) {
		return BCrypt.hashpw(password, BCrypt.gensalt(SALT_ROUNDS));
	}

	/**
	 * Needs no separate salt, because BCrypt reads the salt and cost back out of the stored hash.
	 */
	public static boolean checkPwd(String clearTextPwd, String hashedPwd) {
		return BCrypt.checkpw(clearTextPwd, hashedPwd);
	}

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Set<Principal> principals;
    private LoginProcedure procedure;

    /**
     * Neither the provider nor the storage touches JNDI when it is built; the data source is
     * looked up on each getConnection under the DataSourceJndiName option.
     */
    @Override
    public final void initialize(final Subject subject, final CallbackHandler callbackHandler, final Map<String, ?> sharedState,
            final Map<String, ?> options) {
        try (Tracker t = Tracker.debug("Initialize finished after %1$d ms.")) {
            this.subject = subject;
            this.callbackHandler = callbackHandler;
            Configuration config = new Configuration();
            config.configureFromOptions(options);

            JndiConnectionProvider provider = new JndiConnectionProvider(getDatasourceName(options));
            JdbcUserStorage storage = new JdbcUserStorage(provider);
            procedure = new LoginProcedure(config, storage);
        }
    }

    private String getDatasourceName(Map<String, ?> options) {
	return String.valueOf(options.get("DataSourceJndiName"));
    }

    /**
     * The result only reflects whether a principal set is held after the procedure runs; failures
     * thrown by the procedure are logged and rethrown unchanged.
     */
    @Override
    public final boolean login() throws LoginException {

        try (Tracker t = Tracker.debug("Login finished after %1$d ms.")) {
            UserData user = procedure.doLogin(callbackHandler);
            if (user != null)
                this.principals = procedure.createPrincipals(user);

            return this.principals != null;
        } catch (ReasonedLoginException e) {
            // Reasoned failures log just their reason, while the general catch below passes the
            // exception to SLF4J, which also logs its stack trace.
            LOGGER.info("Login failed " + e.getReason());
            throw e;
        } catch (LoginException e) {
            LOGGER.info("Login failed", e);
            throw e;
        }
    }

    @Override
    public final boolean logout() throws LoginException {
        return false;
    }

    @Override
    public final boolean commit() throws LoginException {
        // Returns true only if login stored principals; that same set is added to the Subject, so
        // abort can later remove exactly those entries.
        try (Tracker t = Tracker.debug("Commit finished after %1$d ms.")) {
            addPrincipals();
            return this.principals != null;
        }
    }

    @Override
    public final boolean abort() throws LoginException {
        try (Tracker t = Tracker.debug("Abort attained after %1$d ms.")) {
            removePrincipals();
            return false;
        }
    }

    private void addPrincipals() {
        if (this.principals != null) {
            this.subject.getPrincipals().addAll(this.principals);
        }
    }

    private void removePrincipals() {
        // A read-only Subject rejects changes to its principal set, so removal is skipped then,
        // but the module's own set is still cleared.
        if (!this.subject.isReadOnly() && this.principals != null) {
            this.subject.getPrincipals().removeAll(this.principals);
        }
        if (this.principals != null) {
            this.principals.clear();
        }
    }
}
