/*
 * Immutable tool call made of an identifier, a type string and the function to invoke.
 */
package com.ixdaro.ai.chat.private_.communication.messages;

public record ToolCall(String id, String type, FunctionCall function) {}
