// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.mvcc.api;

public interface IEpoch {

	/** Name of the main branch. */
	String MASTER_BRANCH_NAME = "master";
}
