/*
 * Loads the groups a user belongs to by joining USER_GROUP with GROUPS on the user's id, and turns
 * each row into a GroupPrincipal. execute creates a fresh instance per call, so the collecting set
 * starts empty. handleResultSetRow adds one principal per row, and the caller gets an unmodifiable
 * view of that set.
 */
package de.lanritro.jaas.jdbc;

import de.lanritro.Copyright;
import de.lanritro.jaas.helper.ConnectionProvider;
import de.lanritro.jaas.helper.UserData;
import de.lanritro.jaas.principal.GroupPrincipal;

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
public final class GroupsQueryHelper extends PreparedStatementQueryHelper  {

    private final UserData userData;
    private final Set<GroupPrincipal> groups = new HashSet<>();

    /**
     * The single placeholder is the user id, bound in setParameter; the AS aliases supply the
     * column labels read by name below.
     */
    private static final String QUERY = "select GROUPS.ID AS ID, GROUPS.NAME AS NAME, GROUPS.DISPLAY_NAME AS DISPLAY_NAME, GROUPS.PRIVATE AS PRIVATE, GROUPS.DATA AS DATA from USER_GROUP  inner join GROUPS on GROUPS.ID = USER_GROUP.GROUP_ID    where USER_GROUP.USER_ID = ?";

    private static final String C_ID = "ID";
    private static final String C_NAME = "NAME";
    private static final String C_DISPLAY_NAME = "DISPLAY_NAME";
    private static final String C_PRIVATE = "PRIVATE";
    private static final String C_DATA = "DATA";

    private GroupsQueryHelper(ConnectionProvider provider, UserData userData) {
        super(provider);
        this.userData = userData;
    }

    public static Set<GroupPrincipal> execute(ConnectionProvider provider, UserData userData) throws SQLException {
        GroupsQueryHelper groupsQueryHelper = new GroupsQueryHelper(provider, userData);
        groupsQueryHelper.executeStatement();
        return groupsQueryHelper.getGroups();
    }

    @Override
    protected void setParameter(PreparedStatement statement) throws SQLException {
        statement.setInt(1, userData.getId());
    }

    /**
     * The index argument is not used. Numeric and boolean columns are stored as strings: a row
     * with ID 7 and PRIVATE true gives the attributes "7" and "true". DATA and DISPLAY_NAME are
     * copied as read, nulls included.
     */
    @Override
    public void handleResultSetRow(ResultSet rs, long index) throws SQLException {
        final int id = rs.getInt(C_ID);
        final String groupName = rs.getString(C_NAME);
        final boolean isPrivateGroup = rs.getBoolean(C_PRIVATE);
        final String metaData = rs.getString(C_DATA);
        final String displayName = rs.getString(C_DISPLAY_NAME);

        Map<String, String> map = new HashMap<>();
        map.put(GroupPrincipal.GROUP_ATTR_ID, Integer.toString(id));
        map.put(GroupPrincipal.GROUP_ATTR_ISPRIVATE, Boolean.toString(isPrivateGroup));
        map.put(GroupPrincipal.GROUP_ATTR_DATA, metaData);
        map.put(GroupPrincipal.GROUP_ATTR_DISPLAY_NAME, displayName);

        // The principal's name is the NAME column; the display name is kept only as an attribute.
        GroupPrincipal p = new GroupPrincipal(groupName);
        p.setAttributeMap(map);

        groups.add(p);
    }

    /**
     * A view, not a copy: it reflects the set owned by this instance, which nothing else touches
     * once execute returns.
     */
    private Set<GroupPrincipal> getGroups() {
        return Collections.unmodifiableSet(groups);
    }

    @Override
    PreparedStatement createStatement(Connection connection) throws SQLException {
        return connection.prepareStatement(QUERY);
    }
}
