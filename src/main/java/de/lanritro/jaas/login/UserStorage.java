/*
 * Abstracts the user store used by login: lookup by login name, failure counters and the fail
 * policy, plus the group, role and permission principals attached to a user.
 */
package de.lanritro.jaas.login;

import de.lanritro.jaas_support.LoginInfo;

import java.security.Principal;
import java.util.Collection;

public interface UserStorage<I extends LoginInfo>
{
	
	I getDataFor(String loginName) throws Exception;
	
	void resetFails(I user) throws Exception;
	void recordFail(I user) throws Exception;
	
	Collection<? extends Principal> getGroupPrincipals(I user) throws Exception;
	Collection<? extends Principal> getRolePrincipals(I user) throws Exception;
	Collection<? extends Principal> getPermissionPrincipals(I user) throws Exception;
	FailPolicy getFailPolicy() throws Exception;
}
