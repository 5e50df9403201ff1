/*
 * Reads two lockout settings from the PASSWORD_POLICIES row with the latest VALID_FROM: the number
 * of failed attempts that locks an account, and the locking period. execute runs the query on a
 * fresh instance and returns what handleResultSetRow stored, or null if no row came back.
 */
package de.lanritro.jaas.jdbc;

import de.lanritro.Copyright;
import de.lanritro.jaas.helper.ConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

@Copyright("Copyright \u00a9 by Example Vendor Ltd. All rights reserved.")
public final class LoginAttemptPoliciesQueryHelper extends PreparedStatementQueryHelper {
	
	/**
	 * An inner class, so each instance belongs to a helper instance; callers only read it through
	 * the getters.
	 */
	public class LoginAttemptPolicies {
		
		private final int failAttemptsToLock;
		private final long lockingPeriod;
		
		public LoginAttemptPolicies(int failAttemptsToLock, long lockingPeriod) {
			this.failAttemptsToLock = failAttemptsToLock;
			this.lockingPeriod = lockingPeriod;
		}

		public int getFailAttemptsToLock() {
			return failAttemptsToLock;
		}

		public long getLockingPeriod() {
			return lockingPeriod;
		}
	}
	
	private LoginAttemptPolicies loginAttemptPolicies;

	/**
	 * If several rows share the latest VALID_FROM, each one overwrites the field and the last row
	 * returned wins.
	 */
	private static final String QUERY = "select FAIL_ATTEMPTS_TO_LOCK, LOCKING_PERIOD from PASSWORD_POLICIES where VALID_FROM = (select MAX(VALID_FROM) from PASSWORD_POLICIES)";

	private LoginAttemptPoliciesQueryHelper(ConnectionProvider provider) {
		super(provider);
	}

	public static LoginAttemptPolicies execute(ConnectionProvider provider) throws SQLException {
		LoginAttemptPoliciesQueryHelper statement = new LoginAttemptPoliciesQueryHelper(provider);
		statement.executeStatement();
		return statement.getLoginAttemptPolicies();
	}

	@Override
	public void setParameter(PreparedStatement statement) throws SQLException {
		// The query has no parameters
	}

	@Override
	public void handleResultSetRow(ResultSet rs, long index) throws SQLException {
		// Read by position, so the order must match the select list: attempts first, then period.
		loginAttemptPolicies = new LoginAttemptPolicies(rs.getInt(1), rs.getLong(2));
	}

	public LoginAttemptPolicies getLoginAttemptPolicies() {
		return loginAttemptPolicies;
	}

	@Override
	protected PreparedStatement createStatement(Connection connection) throws SQLException {
		return connection.prepareStatement(QUERY);
	}

}
