/*
 * Collects every permission a user holds through groups and roles as PermissionPrincipal objects.
 * The query goes from the user's groups to their roles, then to the role permissions and the
 * permission rows, adding each permission's module name. execute runs it on a fresh instance and
 * returns an unmodifiable view of the collected set.
 */
package de.lanritro.jaas.jdbc;

import de.lanritro.Copyright;
import de.lanritro.jaas.helper.ConnectionProvider;
import de.lanritro.jaas.helper.UserData;
import de.lanritro.jaas.principal.PermissionPrincipal;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Copyright("Copyright \u00a9 by Example Vendor Ltd. All rights reserved.")
public final class PermissionsQueryHelper extends PreparedStatementQueryHelper {

    private final UserData userData;
    private final Set<Principal> permissionPrincipals = new HashSet<>();

    private static final String C_NAME = "NAME";
    private static final String C_OBJECT_TYPE = "OBJECT_TYPE";
    private static final String C_ACTION = "ACTION";
    private static final String C_PARAM = "PARAMETER";
    private static final String C_MODULE = "MODULE_NAME";

    /**
     * distinct drops repeated rows when one permission is reached through several groups or roles.
     * For example, two groups sharing a role that grants the same permission give a single row.
     * The only placeholder is the user id.
     */
    private static final String QUERY = "select distinct PERMS.NAME, PERMS.OBJECT_TYPE, PERMS.ACTION, PERMS.PARAMETER, (SELECT M.NAME from MODULES M WHERE M.ID = PERMS.MODULE) AS MODULE_NAME  FROM  (select GROUP_ROLE.ROLE_ID AS ROLE_ID FROM\t    (select GROUPS.ID from USER_GROUP\t       inner join GROUPS on GROUPS.ID = USER_GROUP.GROUP_ID\t         where USER_GROUP.USER_ID = ?) GROUP_IDS\t\t    inner join GROUP_ROLE on GROUP_IDS.ID = GROUP_ROLE.GROUP_ID) ROLE_IDS\t\tinner join ROLE_PERM on ROLE_IDS.ROLE_ID = ROLE_PERM.ROLE_ID\t\tinner join PERMS  on PERMS.ID = ROLE_PERM.PERMISSION_ID";

    private PermissionsQueryHelper(ConnectionProvider provider, UserData userData) {
        super(provider);
        this.userData = userData;
    }

    public static Set<Principal> execute(ConnectionProvider provider, UserData userData) throws SQLException {
        PermissionsQueryHelper permissionsQueryHelper = new PermissionsQueryHelper(provider, userData);
        permissionsQueryHelper.executeStatement();
        return permissionsQueryHelper.getPermissionPrincipals();
    }

    @Override
    protected void setParameter(PreparedStatement statement) throws SQLException {
        statement.setInt(1, userData.getId());
    }

    /**
     * The index argument is unused. The module column comes from a subselect on MODULES and is
     * null when PERMS.MODULE matches no row. It is stored under the key module, next to
     * object_type, action and parameter.
     */
    @Override
    public void handleResultSetRow(ResultSet rs, long index) throws SQLException {
        String name = rs.getString(C_NAME);  // PermissionPrincipal
        String objectType = rs.getString(C_OBJECT_TYPE);
        String action = rs.getString(C_ACTION);
        String parameter = rs.getString(C_PARAM);
        String module = rs.getString(C_MODULE);

        PermissionPrincipal p = new PermissionPrincipal(name);
        Map<String, String> map = new HashMap<>();
        map.put("object_type", objectType);
        map.put("action", action);
        map.put("parameter", parameter);
        map.put("module", module);
        p.setAttributeMap(map);

        permissionPrincipals.add(p);
    }

    /**
     * A view, not a copy: it wraps the set that this single-use instance filled.
     */
    private Set<Principal> getPermissionPrincipals() {
        return Collections.unmodifiableSet(permissionPrincipals);
    }

    @Override
    PreparedStatement createStatement(Connection connection) throws SQLException {
        return connection.prepareStatement(QUERY);
    }
    
    /**
     * Returns the user whose id is bound into the query.
     */
    public final UserData getUserData() {
	return userData;
    }
}
