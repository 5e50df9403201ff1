/*
 * Looks up every role a user holds through their group memberships and returns them as role
 * principals. The static execute builds a new helper, and the base class's executeStatement then
 * calls createStatement, setParameter and handleResultSetRow for each row. Those rows fill the
 * roles set, which is returned as a read-only view. The helper is used once and then dropped.
 */
package de.lanritro.jaas.jdbc;

import de.lanritro.Copyright;
import de.lanritro.jaas.helper.ConnectionProvider;
import de.lanritro.jaas.helper.UserData;
import de.lanritro.jaas.principal.RolePrincipal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Copyright("Copyright © by Acme Solutions Ltd. All rights reserved.")
public final class RolesQueryHelper extends PreparedStatementQueryHelper {

	private final UserData userData;
	private final Set<RolePrincipal> roles = new HashSet<>();
	
	private static final String C_NAME = "NAME";
	private static final String C_DISPLAY_NAME = "DISPLAY_NAME";
	private static final String C_MODULE = "MODULE";
	private static final String C_DATA = "DATA";
	
	/**
	 * Collects the ids of the user's groups, then joins through GROUP_ROLE to ROLES and MODULES.
	 * Because these are inner joins, a role with no matching module row is left out. The module
	 * name is aliased to MODULE so that rows can be read by column name.
	 */
	private static final String QUERY 
		= "select" 
		+ " ROLES." + C_NAME
		+ ", ROLES." + C_DISPLAY_NAME
		+ ", ROLES." + C_DATA
		+ ", MODULES.NAME AS " + C_MODULE +
		" FROM " +
		" (select GROUPS.ID from USER_GROUP" +
		"\t   inner join GROUPS on GROUPS.ID = USER_GROUP.GROUP_ID" +
		"\t\t   where USER_GROUP.USER_ID = ?) GROUP_IDS" +
		"\t inner join GROUP_ROLE on GROUP_IDS.ID = GROUP_ROLE.GROUP_ID" +
		"\t inner join ROLES on ROLES.ID = GROUP_ROLE.ROLE_ID" +
		"  inner join MODULES on ROLES.MODULE = MODULES.ID"
	;
	
	
	private RolesQueryHelper(ConnectionProvider provider, UserData userData){
		super(provider);
		this.userData = userData;
	}
	
	/**
	 * Each call builds a new helper, so the role set is never shared between calls; a failed query
	 * throws its SQLException.
	 */
	public static Set<RolePrincipal> execute(ConnectionProvider provider, UserData userData) throws SQLException {
		RolesQueryHelper rolesQueryHelper = new RolesQueryHelper(provider, userData);
		rolesQueryHelper.executeStatement();
		return rolesQueryHelper.getRoles();
	}
	
	@Override
	protected void setParameter(PreparedStatement statement) throws SQLException {
		// Binds the only placeholder, the user id inside the GROUP_IDS subquery; userData must not
		// be null here.
		statement.setInt(1, userData.getId());
	}

	@Override
	public void handleResultSetRow(ResultSet rs, long index) throws SQLException {
		String roleName = rs.getString(C_NAME);
		String metaData = rs.getString(C_DATA);
		String displayName = rs.getString(C_DISPLAY_NAME);
		String moduleName = rs.getString(C_MODULE);
		
		// The attribute values may be null when the columns are NULL, and they are stored as they
		// are.
		Map<String, String> map = new HashMap<>();
		map.put(RolePrincipal.ROLE_ATTR_DATA, 			metaData);
		map.put(RolePrincipal.ROLE_ATTR_DISPLAY_NAME, 	displayName);
		map.put(RolePrincipal.ROLE_ATTR_MODULE, 		moduleName);
		
		RolePrincipal p = new RolePrincipal(roleName);
		p.setAttributeMap(map);
		// The row index is ignored: each row adds a principal, and the HashSet merges any that
		// compare equal.
		roles.add(p);
	}

	private Set<RolePrincipal> getRoles() {
		// The view is backed by roles, so it reflects every row that was added before execute
		// returned.
		return Collections.unmodifiableSet(roles);
	}

	@Override
	PreparedStatement createStatement(Connection connection) throws SQLException {
		return connection.prepareStatement(QUERY);
	}
}
