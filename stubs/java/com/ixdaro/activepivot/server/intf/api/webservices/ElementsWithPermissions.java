// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.intf.api.webservices;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Saved MDX elements of one kind (calculated members, named sets or KPIs) of a cube, with their permissions. */
public class ElementsWithPermissions {

	private final Map<String, Permissions> permissions;

	/** @param permissions the permissions of each element, by unique name */
	public ElementsWithPermissions(final Map<String, Permissions> permissions) {
		this.permissions = new LinkedHashMap<>(permissions);
	}

	/** @return the permissions of each element, by unique name */
	public Map<String, Permissions> getPermissions() {
		return this.permissions;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof ElementsWithPermissions other && this.permissions.equals(other.permissions);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.permissions);
	}

	@Override
	public String toString() {
		return "ElementsWithPermissions" + this.permissions;
	}

	/**
	 * Who may change an element and who may read it.
	 *
	 * @param owners the users and roles who may change it
	 * @param readers the users and roles who may read it
	 */
	public record Permissions(Collection<String> owners, Collection<String> readers) {}
}
