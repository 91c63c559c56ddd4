// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.cell;

/** A cell that a value can be written into. */
public interface IWritableCell {

	void write(Object value);
}
