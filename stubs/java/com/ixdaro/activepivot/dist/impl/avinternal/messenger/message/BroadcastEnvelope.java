// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.impl.avinternal.messenger.message;

import com.ixdaro.activepivot.dist.common.impl.internal.messenger.MemberAddress;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/**
 * A broadcast message as received by a member, with the address of the member that sent it.
 *
 * @param <M> the type of the message
 */
public final class BroadcastEnvelope<M extends ABroadcastMessage<?>> implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	private final M message;
	private final MemberAddress address;

	public BroadcastEnvelope(final M message, final MemberAddress address) {
		this.message = message;
		this.address = address;
	}

	public M getMessage() {
		return this.message;
	}

	/** @return the address of the sender */
	public MemberAddress getAddress() {
		return this.address;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof BroadcastEnvelope<?> other
				&& Objects.equals(this.message, other.message)
				&& Objects.equals(this.address, other.address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.message, this.address);
	}

	@Override
	public String toString() {
		return "BroadcastEnvelope[message=" + this.message + ", address=" + this.address + "]";
	}
}
