// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.messenger;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/** The address of a member of the cluster. Its text form is the address itself. */
public final class MemberAddress implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private final String address;

	public MemberAddress(final String address) {
		this.address = address;
	}

	public String address() {
		return this.address;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof MemberAddress other && Objects.equals(this.address, other.address);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.address);
	}

	@Override
	public String toString() {
		return this.address;
	}
}
