// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.util;

public interface IPair<L, R> {

	L getLeft();

	R getRight();
}
