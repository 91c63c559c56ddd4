// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.chunks.api.arrays;

/** Writes values by position. */
public interface IArrayWriter {

	void write(int position, Object value);

	void writeDouble(int position, double value);
}
