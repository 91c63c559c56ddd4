// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import java.util.function.Function;

/** The metadata of a level. */
public interface ILevelInfo {

	LevelIdentifier getIdentifier();

	IHierarchyInfo getHierarchyInfo();

	/** The level's index in its hierarchy; the ALL level is 0. */
	int getOrdinal();

	String getName();

	ClassificationType getClassificationType();

	/** A readable description of the level, for messages. */
	String getDetails();

	/** Turns a member name into the member's discriminator, or {@code null} when the level has none. */
	Function<String, Object> getNameToDiscriminatorConverter();

	IDataType getDataType();

	/** The kind of a level. */
	enum ClassificationType {
		ALL,
		REGULAR
	}

	/** The type of a level's members. */
	interface IDataType {

		Class<?> getDataClass();
	}
}
