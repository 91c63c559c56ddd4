// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.internal.contextvalues;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The hierarchies an MDX query expresses, in axis order, by axis index. */
public class QueriedMdxHierarchies extends AContextValue {

	private static final long serialVersionUID = 1L;

	private final Map<Integer, List<HierarchyIdentifier>> hierarchies;

	public QueriedMdxHierarchies(final Map<Integer, List<HierarchyIdentifier>> hierarchies) {
		this.hierarchies = hierarchies;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return QueriedMdxHierarchies.class;
	}

	public Map<Integer, List<HierarchyIdentifier>> getHierarchies() {
		return hierarchies;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof QueriedMdxHierarchies other && Objects.equals(hierarchies, other.hierarchies);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(hierarchies);
	}

	@Override
	public String toString() {
		return "QueriedMdxHierarchies" + hierarchies;
	}
}
