// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.agent;

public interface IAgent {

	/** Life-cycle states of an agent. */
	enum State {
		STARTED,
		STOPPED
	}
}
