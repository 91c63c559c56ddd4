// Example host's cube engine (stand-in for the host server's engine): a member of an axis hierarchy.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxMember;

import java.util.ArrayList;
import java.util.List;

/** A member: its name is its discriminator; its object path runs from the ALL member down to it. */
final class AxisMember implements IAxisMember, IMdxMember {

	private final String name;
	private final AxisMember parent;
	private final Level level;
	private final Object[] path;
	final List<AxisMember> children = new ArrayList<>();

	AxisMember(final String name, final AxisMember parent, final Level level) {
		this.name = name;
		this.parent = parent;
		this.level = level;
		final Object[] parentPath = parent == null ? new Object[0] : parent.path;
		this.path = java.util.Arrays.copyOf(parentPath, parentPath.length + 1);
		this.path[parentPath.length] = name;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	Object[] path() {
		return path;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getDiscriminator() {
		return name;
	}

	@Override
	public AxisMember getParent() {
		return parent;
	}

	@Override
	public int getLevelOrdinal() {
		return level.getOrdinal();
	}

	@Override
	public LevelIdentifier getLevelIdentifier() {
		return level.getIdentifier();
	}

	@Override
	public Object[] getObjectPath() {
		return path.clone();
	}

	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	public String getCaption() {
		return name;
	}

	@Override
	public String toString() {
		return level.hierarchy().getIdentifier().toDescription() + java.util.Arrays.toString(path);
	}
}
