package de.lanritro.jaas.jdbc;

import de.lanritro.Copyright;
import de.lanritro.jaas.helper.ConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright © by Acme Solutions Ltd. All rights reserved.")
public abstract class PreparedStatementHelper {

	private static Logger logger = LoggerFactory.getLogger(PreparedStatementHelper.class);
	
	
	private final ConnectionProvider connectionProvider;

	/**
	 * Creates a new PreparedStatementHelper. DO NOT call {@link #executeStatement()}
	 * from the constructor - the statement will not be prepared.
	 * @param provider source of the database connections, must not be null
	 */
	public PreparedStatementHelper(ConnectionProvider provider) {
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
	 * Opens a fresh connection per call; the try-with-resources block closes the statement before
	 * the connection, in reverse order of opening.
	 */
	protected final void executeStatement() throws SQLException {
		try(Connection connection = connectionProvider.getConnection();
				PreparedStatement statement = createStatement(connection)){
			setParameter(statement);
			statement.execute();
            // Commits only when auto-commit is off, because with auto-commit on the driver already
            // committed on execute.
            if (!connection.getAutoCommit()) { // the statement might trigger data changes
                connection.commit();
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
	protected abstract PreparedStatement createStatement(Connection connection) throws SQLException;
}
