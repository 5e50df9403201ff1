/*
 * Builds a group principal from the group name through the map-based base class, and defines four
 * string keys for group attributes.
 */
package de.lanritro.jaas.principal;

import de.lanritro.Copyright;

@Copyright("Copyright © by Example Company. All rights reserved.")
public class GroupPrincipal extends BaseMapPrincipal {
	public final static String GROUP_ATTR_ID = "id";
	public final static String GROUP_ATTR_ISPRIVATE = "isPrivate";
	public final static String GROUP_ATTR_DATA = "data";
	public final static String GROUP_ATTR_DISPLAY_NAME = "displayName";

	public GroupPrincipal(String groupName) {
		super(groupName);
	}
}
