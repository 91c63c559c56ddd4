/*
 * Two-valued outcome of looking up a conversation: found or not found.
 */
package com.ixdaro.ai.chat.private_.components;

public enum ConversationLookupResult {
  FOUND,
  NOT_FOUND,
}
