// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.chunks.api.arrays;

import com.ixdaro.tech.core.api.cell.IWritableCell;

/** A cell moving over the positions of an array. */
public interface IArrayCursor extends IWritableCell {

	void moveToPosition(int position);
}
