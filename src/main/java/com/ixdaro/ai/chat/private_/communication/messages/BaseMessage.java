package com.ixdaro.ai.chat.private_.communication.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * An AG-UI message. The {@code role} property chooses the subclass when a message is read from a
 * request body; each subclass returns its fixed role, which is written back as the same property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "role")
@JsonSubTypes({
  @JsonSubTypes.Type(value = UserMessage.class, name = "user"),
  @JsonSubTypes.Type(value = AssistantMessage.class, name = "assistant"),
  @JsonSubTypes.Type(value = SystemMessage.class, name = "system"),
  @JsonSubTypes.Type(value = DeveloperMessage.class, name = "developer"),
  @JsonSubTypes.Type(value = ToolMessage.class, name = "tool")
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@EqualsAndHashCode
public abstract class BaseMessage {

  /** Identifier of the message, as given by the client. */
  private String id;

  /** Text content of the message. */
  private String content;

  /** The role of the message, fixed by each subclass. */
  public abstract Role getRole();
}
