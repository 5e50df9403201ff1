/*
 * A principal whose name is a display name rather than a login.
 */
package de.lanritro.jaas.principal;

public class DisplayNamePrincipal extends BasePrincipal {

	public DisplayNamePrincipal(String displayName) {
		super(displayName);
	}
}
