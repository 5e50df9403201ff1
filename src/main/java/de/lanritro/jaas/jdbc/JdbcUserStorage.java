/*
 * Implements UserStorage on top of JDBC by handing each operation to a single-use query or update
 * helper, all sharing the one ConnectionProvider given at construction.
 */
package de.lanritro.jaas.jdbc;

import de.lanritro.jaas.helper.ConnectionProvider;
import de.lanritro.jaas.helper.UserData;
import de.lanritro.jaas.login.FailPolicy;
import de.lanritro.jaas.login.UserStorage;

import java.security.Principal;
import java.sql.SQLException;
import java.util.Collection;

public class JdbcUserStorage implements UserStorage<UserData> {

    private final ConnectionProvider provider;

    public JdbcUserStorage(ConnectionProvider provider) {
        this.provider = provider;
    }

    /**
     * Clears the stored failure count and last-failure time for this user's id; recordFail below
     * adds one and stamps the current time.
     */
    @Override
    public void resetFails(UserData user) throws Exception {
        FailedLoginAttemptsUpdateHelper.execute(provider, user, FailedLoginAttemptsUpdateHelper.QueryType.RESET_FAILED_LOGINS);
    }

    @Override
    public void recordFail(UserData user) throws Exception {
        FailedLoginAttemptsUpdateHelper.execute(provider, user, FailedLoginAttemptsUpdateHelper.QueryType.INC_FAILED_LOGINS);
    }

    @Override
    public Collection<? extends Principal> getGroupPrincipals(UserData user) throws Exception {
        return GroupsQueryHelper.execute(provider, user);
    }

    @Override
    public Collection<? extends Principal> getRolePrincipals(UserData user) throws Exception {
        return RolesQueryHelper.execute(provider, user);
    }

    @Override
    public Collection<? extends Principal> getPermissionPrincipals(UserData user) throws Exception {
        return PermissionsQueryHelper.execute(provider, user);
    }

    @Override
    public FailPolicy getFailPolicy() throws Exception {
        LoginAttemptPoliciesQueryHelper.LoginAttemptPolicies raw = LoginAttemptPoliciesQueryHelper.execute(provider);
        // The policy helper returns null when PASSWORD_POLICIES yields no row, and that case is
        // reported here as an SQLException.
        if (raw == null) {
            throw new SQLException("no row in PASSWORD_POLICIES");
        }
        // FailPolicy's constructor takes the locking period before the attempt count.
        return new FailPolicy(raw.getLockingPeriod(), raw.getFailAttemptsToLock());
    }
    
    /**
     * Looks the user up by login name through UserDataQueryHelper.
     */
    @Override
    public UserData getDataFor(String login) throws Exception {
        return UserDataQueryHelper.execute(provider, login);
    }
}
