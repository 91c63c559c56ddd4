/*
 * Message fixed to the system role; equality includes inherited base message state.
 */
package com.ixdaro.ai.chat.private_.communication.messages;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class SystemMessage extends BaseMessage {
  @Override
  public Role getRole() {
    return Role.SYSTEM;
  }
}
