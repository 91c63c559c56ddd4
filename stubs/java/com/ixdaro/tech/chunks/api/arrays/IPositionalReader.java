// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.chunks.api.arrays;

/** Reads values by position. */
public interface IPositionalReader {

	Object read(int position);
}
