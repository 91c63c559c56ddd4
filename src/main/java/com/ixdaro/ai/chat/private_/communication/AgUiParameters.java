/*
 * Mutable holder, with Lombok getters and setters, for a run's thread and run ids, messages,
 * tools, description-value context entries, and untyped state and forwarded properties.
 */
package com.ixdaro.ai.chat.private_.communication;

import com.ixdaro.ai.chat.private_.communication.messages.BaseMessage;
import com.ixdaro.ai.chat.private_.toolbox.components.AgUiTool;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AgUiParameters {
  private String threadId;
  private String runId;
  private List<BaseMessage> messages;
  private List<AgUiTool> tools;
  private List<Context> context;
  private Object state;
  private Object forwardedProps;
}
