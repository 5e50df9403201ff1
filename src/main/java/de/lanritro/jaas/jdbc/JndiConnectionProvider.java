/*
 * Supplies JDBC connections by looking up a DataSource under a fixed JNDI name on every call to
 * getConnection.
 */
package de.lanritro.jaas.jdbc;

import de.lanritro.jaas.helper.ConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

public class JndiConnectionProvider implements ConnectionProvider {

    private final String jndiName;

    public JndiConnectionProvider(String jndiName) {
        this.jndiName = jndiName;
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            // Each call makes a new InitialContext and lookup; a naming failure is rethrown as an
            // SQLException that carries the name and the original cause.
            @SuppressWarnings("resource")
            InitialContext context = new InitialContext();
            DataSource ds = (DataSource) context.lookup(jndiName);
            return ds.getConnection();
        } catch (NamingException e) {
            throw new SQLException("Unable to obtain datasource: " + jndiName, e);
        }
    }

    /**
     * The JNDI name comes only from the constructor, so the options are ignored.
     */
    @Override
    public void setOptions(Map<String, ?> options) throws LoginException {
        // do nothing
    }
}
