package de.lanritro.jaas.principal;

import java.security.Principal;
import java.util.Objects;

/**
 * A principal with a name, equal to another of the same class and name.
 */
public class BasePrincipal implements Principal {

	private final String name;

	public BasePrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		// The class is part of the hash, matching equals. For example, a LoginPrincipal and a
		// DisplayNamePrincipal with the same name hash apart.
		return Objects.hash(getClass(), name);
	}

	@Override
	public boolean equals(Object obj) {
		// Exact class comparison, not instanceof, so a subclass is never equal to its parent. Two
		// null names are equal.
		return obj != null && obj.getClass() == getClass() && Objects.equals(name, ((BasePrincipal) obj).name);
	}
}
