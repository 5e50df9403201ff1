/*
 * Writes one of two updates to a user's row in EXTENDED_USER_STATES: adding a failed attempt, or
 * clearing the count. The static execute builds a single-use instance holding the user and the
 * query type. The overridden createStatement and setParameter both switch on that same type, so
 * the chosen SQL and its bound values match.
 */
package de.lanritro.jaas.jdbc;

import de.lanritro.Copyright;
import de.lanritro.jaas.helper.ConnectionProvider;
import de.lanritro.jaas.helper.UserData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

@Copyright("Copyright \u00a9 by Example Vendor Ltd. All rights reserved.")
public final class FailedLoginAttemptsUpdateHelper extends PreparedStatementHelper{

    private final UserData userData;
    private final QueryType queryType;

    public enum QueryType {
	INC_FAILED_LOGINS, RESET_FAILED_LOGINS
    };

    private FailedLoginAttemptsUpdateHelper(ConnectionProvider provider, UserData userData, QueryType queryType) {
	super(provider);
	this.userData = userData;
	this.queryType = queryType;
    }

    public static void execute(ConnectionProvider provider, UserData userData, QueryType queryType) throws SQLException {
	FailedLoginAttemptsUpdateHelper statement = new FailedLoginAttemptsUpdateHelper(provider, userData, queryType);
	statement.executeStatement();
    }

    @Override
    public void setParameter(PreparedStatement statement) throws SQLException {
	switch (queryType) {
	case INC_FAILED_LOGINS:
	    // The counter is raised by the SQL itself, not from the count held in userData, which only
	    // supplies the id.
	    Timestamp currentDate = new Timestamp(System.currentTimeMillis());
	    statement.setTimestamp(1, currentDate); // Set latestFailedLogin to current time
	    statement.setInt(2, userData.getId());  // For the given userId
	    break;
	case RESET_FAILED_LOGINS:
	    // UserData turns a stored Timestamp(0) back into 0, meaning unset, so after a reset with a
	    // zero count hasFailedAttempts returns false.
	    statement.setTimestamp(1, UserData._01_01_1970); // Set latestFailedLogin to Date 01.01.1970 (in fact as timestamp 0)
	    statement.setInt(2, userData.getId());              // For the given userId
	    break;
	default:
	    break;
	}
    }

    private static final String SQL_INC = "update EXTENDED_USER_STATES set FAILED_LOGIN_ATTEMPTS = FAILED_LOGIN_ATTEMPTS + 1, LATEST_FAILED_LOGIN = ? where USER_ID = ?";
    private static final String SQL_RESET = "update EXTENDED_USER_STATES set FAILED_LOGIN_ATTEMPTS = 0, LATEST_FAILED_LOGIN = ? where USER_ID = ?";

    @Override
    protected PreparedStatement createStatement(Connection connection) throws SQLException {
	String sql = null;
	switch (queryType) {
	case INC_FAILED_LOGINS:
	    sql = SQL_INC;
	    break;
	case RESET_FAILED_LOGINS:
	    sql = SQL_RESET;
	    break;
	default:
	    break;
	}
	// Reached only if no case set the query string.
	if (sql == null) {
	    throw new SQLException("no query defined");
	}
	return connection.prepareStatement(sql);
    }

}
