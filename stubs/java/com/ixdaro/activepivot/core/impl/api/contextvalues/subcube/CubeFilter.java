// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.contextvalues.subcube;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.filtering.impl.NotCondition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A cube filter holding, for each restricted hierarchy, condition paths that a granted member's path
 * must all match. A path element is {@code null} (any member), a collection (its members), a
 * condition ({@link EqualCondition}, {@link InCondition}, {@link NotCondition}) or a member.
 */
public class CubeFilter extends AContextValue implements ICubeFilter {

	private static final long serialVersionUID = 1L;

	private final Map<HierarchyIdentifier, List<Object[]>> conditions;

	/** A filter granting every member. */
	public CubeFilter() {
		this(Map.of());
	}

	private CubeFilter(final Map<HierarchyIdentifier, List<Object[]>> conditions) {
		this.conditions = copy(conditions);
	}

	private static Map<HierarchyIdentifier, List<Object[]>> copy(final Map<HierarchyIdentifier, List<Object[]>> conditions) {
		final Map<HierarchyIdentifier, List<Object[]>> copy = new LinkedHashMap<>();
		conditions.forEach((hierarchy, paths) -> copy.put(hierarchy, new ArrayList<>(paths)));
		return copy;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return ICubeFilter.class;
	}

	@Override
	public ICubeFilterBuilder edit() {
		return new Builder(conditions);
	}

	@Override
	public ICubeFilter intersect(final ICubeFilter other) {
		return edit().intersect(other).build();
	}

	@Override
	public boolean isHierarchyRestricted(final HierarchyIdentifier hierarchy) {
		return conditions.containsKey(hierarchy);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(final IAxisHierarchy hierarchy, final int levelOrdinal) {
		return retrieveMembers(hierarchy, new Object[levelOrdinal + 1]);
	}

	@Override
	public List<? extends IAxisMember> retrieveMembers(final IAxisHierarchy hierarchy, final Object[] path) {
		final List<Object[]> hierarchyConditions =
				conditions.getOrDefault(hierarchy.getHierarchyInfo().getIdentifier(), List.of());
		final List<IAxisMember> granted = new ArrayList<>();
		for (final IAxisMember member : hierarchy.retrieveMembers(path.length - 1)) {
			final Object[] memberPath = member.getObjectPath();
			if (matches(path, memberPath)
					&& hierarchyConditions.stream().allMatch(condition -> matches(condition, memberPath))) {
				granted.add(member);
			}
		}
		return granted;
	}

	/** Whether the member path matches the condition path on the levels both express. */
	private static boolean matches(final Object[] conditionPath, final Object[] memberPath) {
		final int length = Math.min(conditionPath.length, memberPath.length);
		for (int l = 0; l < length; l++) {
			if (!matches(conditionPath[l], memberPath[l])) {
				return false;
			}
		}
		return true;
	}

	private static boolean matches(final Object condition, final Object member) {
		return switch (condition) {
			case null -> true;
			case Collection<?> members -> members.contains(member);
			case EqualCondition equal -> Objects.equals(equal.getValue(), member);
			case InCondition in -> in.getValues().contains(member);
			case NotCondition not -> !matches(not.getCondition(), member);
			default -> condition.equals(member);
		};
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof CubeFilter other) || !conditions.keySet().equals(other.conditions.keySet())) {
			return false;
		}
		for (final Map.Entry<HierarchyIdentifier, List<Object[]>> entry : conditions.entrySet()) {
			final List<Object[]> otherPaths = other.conditions.get(entry.getKey());
			if (entry.getValue().size() != otherPaths.size()) {
				return false;
			}
			for (int i = 0; i < otherPaths.size(); i++) {
				if (!Arrays.deepEquals(entry.getValue().get(i), otherPaths.get(i))) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (final Map.Entry<HierarchyIdentifier, List<Object[]>> entry : conditions.entrySet()) {
			int pathsHash = 1;
			for (final Object[] path : entry.getValue()) {
				pathsHash = 31 * pathsHash + Arrays.deepHashCode(path);
			}
			hash += entry.getKey().hashCode() ^ pathsHash;
		}
		return hash;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CubeFilter{");
		conditions.forEach((hierarchy, paths) -> {
			sb.append(hierarchy.toDescription()).append('=');
			paths.forEach(path -> sb.append(Arrays.deepToString(path)));
			sb.append(' ');
		});
		return sb.append('}').toString();
	}

	/** Builds a {@link CubeFilter}. */
	private static final class Builder implements ICubeFilterBuilder {

		private final Map<HierarchyIdentifier, List<Object[]>> conditions;

		private Builder(final Map<HierarchyIdentifier, List<Object[]>> conditions) {
			this.conditions = copy(conditions);
		}

		@Override
		public ICubeFilterBuilder intersect(final ICubeFilter other) {
			if (!(other instanceof CubeFilter otherFilter)) {
				throw new UnsupportedOperationException("stand-in: only CubeFilter instances intersect");
			}
			otherFilter.conditions.forEach(
					(hierarchy, paths) -> conditions.computeIfAbsent(hierarchy, key -> new ArrayList<>()).addAll(paths));
			return this;
		}

		@Override
		public ICubeFilterBuilder includeMembersWithConditions(
				final HierarchyIdentifier hierarchy, final List<?> conditionPath) {
			return includeMembersWithConditions(hierarchy, conditionPath.toArray());
		}

		@Override
		public ICubeFilterBuilder includeMembersWithConditions(
				final HierarchyIdentifier hierarchy, final Object[] conditionPath) {
			conditions.computeIfAbsent(hierarchy, key -> new ArrayList<>()).add(conditionPath.clone());
			return this;
		}

		@Override
		public ICubeFilter build() {
			return new CubeFilter(conditions);
		}
	}
}
