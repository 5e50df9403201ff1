package de.lanritro.jaas.principal;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A named group of principals, such as "Groups", "Roles" or "Permissions".
 */
public class PrincipalGroup extends BasePrincipal {

	/**
	 * A HashSet, so adding a member equal by class and name to one already held changes nothing.
	 */
	private final Set<Principal> members = new HashSet<>();

	public PrincipalGroup(String name) {
		super(name);
	}

	public void addMember(Principal member) {
		members.add(member);
	}

	/**
	 * A read-only live view: it shows later addMember calls but cannot be changed through it.
	 */
	public Set<Principal> getMembers() {
		return Collections.unmodifiableSet(members);
	}
}
