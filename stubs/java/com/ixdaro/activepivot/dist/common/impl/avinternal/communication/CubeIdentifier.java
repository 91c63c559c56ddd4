// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.avinternal.communication;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/** Identifies a cube of the cluster: its id, its identifier in the cluster and its member's address. */
public final class CubeIdentifier implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private final String pivotId;
	private final String idInCluster;
	private final String address;

	public CubeIdentifier(final String pivotId, final String idInCluster, final String address) {
		this.pivotId = pivotId;
		this.idInCluster = idInCluster;
		this.address = address;
	}

	public String getPivotId() {
		return this.pivotId;
	}

	public String getIdInCluster() {
		return this.idInCluster;
	}

	public String getAddress() {
		return this.address;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof CubeIdentifier other
				&& Objects.equals(this.pivotId, other.pivotId)
				&& Objects.equals(this.idInCluster, other.idInCluster)
				&& Objects.equals(this.address, other.address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.pivotId, this.idInCluster, this.address);
	}

	@Override
	public String toString() {
		return "CubeIdentifier[pivotId=" + this.pivotId + ", idInCluster=" + this.idInCluster
				+ ", address=" + this.address + "]";
	}
}
