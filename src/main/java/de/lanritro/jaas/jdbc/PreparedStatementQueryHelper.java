package de.lanritro.jaas.jdbc;

import de.lanritro.Copyright;
import de.lanritro.jaas.helper.ConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright © by Acme Solutions Ltd. All rights reserved.")
public abstract class PreparedStatementQueryHelper {

	private static Logger logger = LoggerFactory.getLogger(PreparedStatementQueryHelper.class);
	
	
	private final ConnectionProvider connectionProvider;

	/**
	 * Creates a new PreparedStatementQueryHelper. DO NOT call {@link #executeStatement()}
	 * from the constructor - the statement will not be prepared.
	 * @param provider source of the database connections, must not be null
	 */
	public PreparedStatementQueryHelper(ConnectionProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("no connection provider");
		}
		this.connectionProvider = provider;
	}
	
	/**
	 * Sets the parameters for the given statement. Implementations can assume that
	 * the value of this field is fully constructed.
	 * @param statement the statement to fill
	 * @throws SQLException
	 */
	protected abstract void setParameter(PreparedStatement statement) throws SQLException;
	
	/**
	 * processes the results of a database query row by row, passing each row
	 * with its zero based index to {@link #handleResultSetRow(ResultSet, long)}.
	 * @param rs the results, can be empty.
	 * @throws SQLException 
	 */
	protected final void handleResultSet(ResultSet rs) throws SQLException {
		// Starts at -1 so the first row gets index 0 after the increment.
		long index = -1;
		while (rs.next()){
			index ++;
			handleResultSetRow(rs, index);
		}
	}
	
	/**
	 * Called once per row with the cursor on that row; implementations should read only the
	 * current row and not advance rs.
	 */
	protected abstract void handleResultSetRow(ResultSet rs, long index) throws SQLException;
	
	/**
	 * Package-private, so only helpers in this package can run a query; SQL errors are logged and
	 * thrown on to the caller.
	 */
	final void executeStatement() throws SQLException {
		try(Connection connection = connectionProvider.getConnection();
				PreparedStatement statement = createStatement(connection)){
			setParameter(statement);
			// The result set is closed before the statement and connection that produced it.
			try(ResultSet rs = statement.executeQuery()){
				handleResultSet(rs);
			}
		} catch (SQLException e){
			logger.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Creates the appropriate statement.
	 * @param connection the connection to prepare the statement on
	 * @return the prepared statement
	 * @throws SQLException 
	 */
	abstract PreparedStatement createStatement(Connection connection) throws SQLException;
}
