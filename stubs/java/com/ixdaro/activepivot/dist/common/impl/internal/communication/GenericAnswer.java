// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.communication;

import com.ixdaro.activepivot.dist.common.impl.avinternal.communication.Answer;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IMessageAnswer;

import java.io.Serial;
import java.util.Objects;

/** The answer of a cube to a {@link GenericBroadcastMessage}: the cube's name and its {@link Answer}. */
public final class GenericAnswer implements IMessageAnswer {

	@Serial
	private static final long serialVersionUID = 1L;

	private final String cubeName;
	private final Answer answer;

	public GenericAnswer(final String cubeName, final Answer answer) {
		this.cubeName = cubeName;
		this.answer = answer;
	}

	public String getCubeName() {
		return this.cubeName;
	}

	public Answer getAnswer() {
		return this.answer;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof GenericAnswer other
				&& Objects.equals(this.cubeName, other.cubeName)
				&& Objects.equals(this.answer, other.answer);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.cubeName, this.answer);
	}

	@Override
	public String toString() {
		return "GenericAnswer[cubeName=" + this.cubeName + ", answer=" + this.answer + "]";
	}
}
