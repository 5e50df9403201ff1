/*
 * A principal whose name is the login name the user gives.
 */
package de.lanritro.jaas.principal;

public class LoginPrincipal extends BasePrincipal {

	public LoginPrincipal(String login) {
		super(login);
	}
}
