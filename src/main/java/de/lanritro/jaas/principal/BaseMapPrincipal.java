package de.lanritro.jaas.principal;

import java.util.Map;

/**
 * A principal with attributes; their keys are the *_ATTR_* constants of its subclass.
 */
public class BaseMapPrincipal extends BasePrincipal {

	/**
	 * Stays null until set. The setter stores the given map itself, not a copy.
	 */
	private Map<String, String> attributeMap;

	public BaseMapPrincipal(String name) {
		super(name);
	}

	/**
	 * Returns the stored map, so changes made through it show in the principal.
	 */
	public Map<String, String> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, String> attributeMap) {
		this.attributeMap = attributeMap;
	}
}
