/*
 * Keeps a user id as a principal name.
 */
package de.lanritro.jaas.principal;

import de.lanritro.Copyright;

@Copyright("Copyright © by Example Company. All rights reserved.")
public class UrmUserIdPrincipal extends BasePrincipal {

	public UrmUserIdPrincipal(String id) {
		super(id);
	}
	
	/**
	 * Long ids become decimal strings, e.g. 42 becomes "42".
	 */
	public UrmUserIdPrincipal(long id) {
		super(Long.toString(id));
	}
}
