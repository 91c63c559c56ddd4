// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.impl.private_.webservices;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;

/** Base of the services working on the pivots of a manager. */
public abstract class AManagerService {

	private IActivePivotManager manager;

	public IActivePivotManager getManager() {
		return this.manager;
	}

	public void setManager(final IActivePivotManager manager) {
		this.manager = manager;
	}

	/**
	 * @param pivotId the id of a pivot
	 * @return that pivot of the manager, or null when it has none of that id
	 */
	protected IMultiVersionActivePivot getPivot(final String pivotId) {
		return this.manager.getActivePivot(pivotId);
	}
}
