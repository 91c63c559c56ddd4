// Example host's cube engine (stand-in for the host server's engine): an axis hierarchy and its members.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxHierarchy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A hierarchy with an ALL level at ordinal 0 holding the member {@value #ALL}, then its levels. */
final class Hierarchy implements IAxisHierarchy, IHierarchyInfo, IMdxHierarchy {

	/** The name (and discriminator) of the member of every ALL level. */
	static final String ALL = "AllMember";

	private final HierarchyIdentifier identifier;
	private final int ordinal;
	private final List<ILevelInfo> levels = new ArrayList<>();
	private final List<List<AxisMember>> members = new ArrayList<>();
	private final Map<List<Object>, AxisMember> byPath = new HashMap<>();
	private final AxisMember all;

	Hierarchy(final String dimension, final String name, final int ordinal, final List<String> levelNames) {
		this.identifier = new HierarchyIdentifier(dimension, name);
		this.ordinal = ordinal;
		levels.add(new Level(this, "ALL", 0));
		members.add(new ArrayList<>());
		for (final String levelName : levelNames) {
			levels.add(new Level(this, levelName, levels.size()));
			members.add(new ArrayList<>());
		}
		this.all = new AxisMember(ALL, null, (Level) levels.getFirst());
		index(all);
	}

	private void index(final AxisMember member) {
		members.get(member.getLevelOrdinal()).add(member);
		byPath.put(Arrays.asList(member.path()), member);
	}

	/** The member at this path below the ALL member, created with its ancestors when new. */
	AxisMember add(final Object[] namesBelowAll) {
		AxisMember member = all;
		for (final Object name : namesBelowAll) {
			final Object[] path = Arrays.copyOf(member.path(), member.path().length + 1);
			path[path.length - 1] = name;
			AxisMember child = byPath.get(Arrays.asList(path));
			if (child == null) {
				child = new AxisMember((String) name, member, (Level) levels.get(path.length - 1));
				index(child);
			}
			member = child;
		}
		return member;
	}

	/** The member of this object path (from the ALL member down), or null. */
	AxisMember member(final Object[] path) {
		return byPath.get(Arrays.asList(path));
	}

	Level level(final String name) {
		return (Level) levels.stream().filter(level -> level.getName().equals(name)).findFirst().orElse(null);
	}

	List<AxisMember> members(final int levelOrdinal) {
		return members.get(levelOrdinal);
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return this;
	}

	@Override
	public HierarchyIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

	@Override
	public List<ILevelInfo> getLevels() {
		return levels;
	}

	@Override
	public AxisMember getDefaultMember() {
		return all;
	}

	@Override
	public Iterator<AxisMember> membersIterator(final Object[] path) {
		return retrieveMembers(path).iterator();
	}

	@Override
	public List<AxisMember> retrieveMembers(final Object[] path) {
		if (path == null || path.length == 0 || path.length > levels.size()) {
			return List.of();
		}
		final List<AxisMember> found = new ArrayList<>();
		for (final AxisMember member : members.get(path.length - 1)) {
			boolean matches = true;
			for (int l = 0; l < path.length && matches; l++) {
				matches = LocationUtil.doesCoordinateBelongToScope(path[l], member.path()[l]);
			}
			if (matches) {
				found.add(member);
			}
		}
		return found;
	}

	@Override
	public List<AxisMember> retrieveMembers(final int levelOrdinal) {
		return List.copyOf(members.get(levelOrdinal));
	}

	/** The first member of this name, from the top level down. */
	@Override
	public IAxisMember retrieveMember(final String memberName, final boolean flag) {
		for (int l = 1; l < members.size(); l++) {
			for (final AxisMember member : members.get(l)) {
				if (member.getName().equals(memberName)) {
					return member;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return identifier.toDescription();
	}
}
