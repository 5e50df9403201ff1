/*
 * Represents an email address as a principal by passing it to the base constructor.
 */
package de.lanritro.jaas.principal;

import de.lanritro.Copyright;

@Copyright("Copyright © by Example Company. All rights reserved.")
public class EmailPrincipal extends BasePrincipal {

	public EmailPrincipal(String email) {
		super(email);
	}
}
