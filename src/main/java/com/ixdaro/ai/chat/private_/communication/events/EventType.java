package com.ixdaro.ai.chat.private_.communication.events;

/**
 * Serialisers write enums by constant name by default, so renaming a constant changes its wire
 * value.
 */
public enum EventType {

  // Text message events
  TEXT_MESSAGE_START,
  TEXT_MESSAGE_CONTENT,
  TEXT_MESSAGE_END,
  TEXT_MESSAGE_CHUNK,

  // Thinking text message events
  THINKING_TEXT_MESSAGE_START,
  THINKING_TEXT_MESSAGE_CONTENT,
  THINKING_TEXT_MESSAGE_END,

  // Tool call events
  TOOL_CALL_START,
  TOOL_CALL_ARGS,
  TOOL_CALL_END,
  TOOL_CALL_CHUNK,
  TOOL_CALL_RESULT,

  /**
   * THINKING_START and THINKING_END have records of their own with no payload.
   */
  THINKING_START,
  THINKING_END,

  // State management events
  STATE_SNAPSHOT,
  STATE_DELTA,
  MESSAGES_SNAPSHOT,

  // Special events
  RAW,
  CUSTOM,

  // Lifecycle events
  RUN_STARTED,
  RUN_FINISHED,
  RUN_ERROR,
  STEP_STARTED,
  STEP_FINISHED
}
