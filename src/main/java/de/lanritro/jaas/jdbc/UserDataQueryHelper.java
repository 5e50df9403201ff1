package de.lanritro.jaas.jdbc;

import de.lanritro.Copyright;
import de.lanritro.jaas.helper.ConnectionProvider;
import de.lanritro.jaas.helper.UserData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

@Copyright("Copyright © by Acme Solutions Ltd. All rights reserved.")
public final class UserDataQueryHelper extends PreparedStatementQueryHelper {

	private final String loginname;
	private UserData data;

	/**
	 * Columns are read by position in handleResultSetRow, so the select order must match indexes 1
	 * to 11. Users lacking an EXTENDED_USER_STATES row are not found.
	 */
	private static final String QUERY = "select "
			+ "U.ID, U.FIRST_NAME, U.LAST_NAME, U.LOGIN_NAME, U.PASSWORD, U.ACTIVE, U.VALID_FROM, U.VALID_UNTIL, U.EMAIL, "
			+ "E.FAILED_LOGIN_ATTEMPTS, E.LATEST_FAILED_LOGIN " 
			+ "from USERS U, EXTENDED_USER_STATES E "
			+ "where U.LOGIN_NAME = ? and U.DELETED = 0 and E.USER_ID = U.ID";

	private UserDataQueryHelper(ConnectionProvider provider, String loginname) {
		super(provider);
		this.loginname = loginname;
	}

	/**
	 * Gets the UserData for the given login name and returns it.
	 * 
	 * @param provider source of the database connections
	 * @param loginname the login name to look up
	 * @return the user data, or null if no single matching user was found
	 * @throws SQLException
	 *             on database error.
	 */
	public static UserData execute(ConnectionProvider provider, String loginname) throws SQLException {
		UserDataQueryHelper statement = new UserDataQueryHelper(provider, loginname);
		statement.executeStatement();
		return statement.getUserData();
	}

	@Override
	public void setParameter(PreparedStatement statement) throws SQLException {
		statement.setString(1, loginname);
	}

	@Override
	public void handleResultSetRow(ResultSet rs, long index) throws SQLException {
		// A second row means the login name is not unique; data is cleared and stays null for all
		// later rows.
		if (index > 0) {
			this.data = null;
			return;
		}
		int id = rs.getInt(1);
		String firstName = rs.getString(2);
		String lastName = rs.getString(3);
		String loginName = rs.getString(4);
		String password = rs.getString(5);
		// A SQL NULL in ACTIVE reads as false and a NULL attempt count as 0.
		boolean active = rs.getBoolean(6);
		Timestamp validFrom = rs.getTimestamp(7);
		Timestamp validUntil = rs.getTimestamp(8);
		String email = rs.getString(9);
		int failedAttempts = rs.getInt(10);
		Timestamp lastFailedTS = rs.getTimestamp(11);
		this.data = new UserData(id, firstName, lastName, loginName, password, active, validFrom, validUntil, email, 
				failedAttempts, lastFailedTS);
	}

	/**
	 * @return the UserData of the single row of this query or null if the query returned
	 * 			no rows or more than one row.
	 */
	public UserData getUserData() {
		return data;
	}

	@Override
	PreparedStatement createStatement(Connection connection) throws SQLException {
		return connection.prepareStatement(QUERY);
	}
}
