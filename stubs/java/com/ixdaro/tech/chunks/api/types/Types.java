// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.chunks.api.types;

/** Data type codes: a scalar type, with the {@link #ARRAY} flag for arrays of it. */
public final class Types {

	public static final int TYPE_OBJECT = 0;
	public static final int TYPE_INT = 1;
	public static final int TYPE_LONG = 2;
	public static final int TYPE_FLOAT = 3;
	public static final int TYPE_DOUBLE = 4;

	/** Flag of array types. */
	public static final int ARRAY = 0x100;

	private Types() {}

	public static boolean isArray(final int type) {
		return (type & ARRAY) != 0;
	}
}
