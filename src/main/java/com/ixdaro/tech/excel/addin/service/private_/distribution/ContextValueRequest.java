/*
 * Broadcast message that asks every answering node for its context value descriptions, and each
 * node replies with a ContextValueRequestAnswer carrying its list. It is also marked as an
 * authenticated broadcast message and carries the requesting user's name, which can be read
 * through the Lombok-generated getUserName.
 */
package com.ixdaro.tech.excel.addin.service.private_.distribution;

import com.ixdaro.activepivot.dist.common.impl.internal.distribution.security.IAuthenticatedBroadcastMessage;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.ABroadcastMessage;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.message.IMessageAnswer;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;

import java.io.Serial;
import java.util.List;

import lombok.Getter;

/**
 * Broadcast message used to retrieve the {@link ContextValueDescription}s of a cluster.
 */
@Getter
public class ContextValueRequest
    extends ABroadcastMessage<ContextValueRequest.ContextValueRequestAnswer>
    implements IAuthenticatedBroadcastMessage<ContextValueRequest.ContextValueRequestAnswer> {
  @Serial
  private static final long serialVersionUID = 60_117L;

  private String userName;

  /**
   * Leaves userName null.
   */
  public ContextValueRequest() {}

  public ContextValueRequest(String userName) {
    this.userName = userName;
  }

  @Override
  public ContextValueRequest copyForRemoteExecution() {
    // The copy sent for remote execution is the parent class clone, cast back to this type.
    return (ContextValueRequest) super.clone();
  }

  @Override
  public Class<ContextValueRequestAnswer> getMessageAnswerClass() {
    return ContextValueRequestAnswer.class;
  }

  /**
   * Response sent by each node to a {@link ContextValueRequest}.
   *
   * @param contextValues the context values of the answering node
   */
  public record ContextValueRequestAnswer(List<ContextValueDescription> contextValues)
      implements IMessageAnswer {
    /**
     * Uses the same serialVersionUID as the enclosing request.
     */
    @Serial private static final long serialVersionUID = 60_117L;
  }
}
