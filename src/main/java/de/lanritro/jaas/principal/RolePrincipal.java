/*
 * A principal named by a role; its attribute map uses the three keys below, such as module.
 */
package de.lanritro.jaas.principal;

public class RolePrincipal extends BaseMapPrincipal {
	public final static String ROLE_ATTR_DATA = "data";
	public final static String ROLE_ATTR_DISPLAY_NAME = "displayName";
	public final static String ROLE_ATTR_MODULE = "module";

	public RolePrincipal(String roleName) {
		super(roleName);
	}
}
