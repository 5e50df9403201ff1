/*
 * A principal named by a permission, carrying the inherited attribute map.
 */
package de.lanritro.jaas.principal;

public class PermissionPrincipal extends BaseMapPrincipal {

	public PermissionPrincipal(String permissionName) {
		super(permissionName);
	}
}
