package de.lanritro.jaas.helper;

import de.lanritro.Copyright;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * Interface to provide connections to the JDBC module.
 */
@Copyright("Copyright \u00a9 by Example Vendor Ltd. All rights reserved.")
public interface ConnectionProvider {

    /**
     * Get a new connection.
     *
     * @return a valid java.sql.Connection object.
     * @throws SQLException if a database access error occurs.
     */
    public Connection getConnection() throws SQLException;

    /**
     * Set the options into the connection provider.
     *
     * @param options options
     * @throws LoginException if the initialization fails
     */
    public void setOptions(Map<String, ?> options) throws LoginException;
}
