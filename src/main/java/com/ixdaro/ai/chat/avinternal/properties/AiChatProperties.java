package com.ixdaro.ai.chat.avinternal.properties;

/** Common chat-engine settings. */
public interface AiChatProperties {
  /** Maximum number of retry attempts. */
  int getMaxRetryAttempts();

  /** SSE emitter timeout in milliseconds. */
  long getSseEmitterTimeoutMs();

  /** Server-side timeout, in seconds, waiting for a frontend tool result. */
  long getClientToolTimeoutSeconds();
}
