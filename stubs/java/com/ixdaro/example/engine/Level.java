// Example host's cube engine (stand-in for the host server's engine): a level of a hierarchy.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxLevel;

import java.util.function.Function;

/**
 * A level: the ALL level at ordinal 0 of an axis hierarchy, then the levels read from the CSV
 * header; or the level of the measures hierarchy.
 */
final class Level implements ILevelInfo, IMdxLevel {

	private final IHierarchyInfo hierarchy;
	private final String name;
	private final int ordinal;
	private final LevelIdentifier identifier;

	Level(final IHierarchyInfo hierarchy, final String name, final int ordinal) {
		this.hierarchy = hierarchy;
		this.name = name;
		this.ordinal = ordinal;
		this.identifier = new LevelIdentifier(
				hierarchy.getIdentifier().getDimensionName(), hierarchy.getIdentifier().getHierarchyName(), name);
	}

	Hierarchy hierarchy() {
		return (Hierarchy) hierarchy;
	}

	@Override
	public LevelIdentifier getIdentifier() {
		return identifier;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchy;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ClassificationType getClassificationType() {
		return ordinal == 0 && hierarchy instanceof Hierarchy ? ClassificationType.ALL : ClassificationType.REGULAR;
	}

	@Override
	public String getDetails() {
		return identifier.toDescription();
	}

	/** Members are named by their discriminator, so names are looked up among the members. */
	@Override
	public Function<String, Object> getNameToDiscriminatorConverter() {
		return null;
	}

	@Override
	public IDataType getDataType() {
		return () -> String.class;
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return this;
	}

	@Override
	public String toString() {
		return getDetails();
	}
}
