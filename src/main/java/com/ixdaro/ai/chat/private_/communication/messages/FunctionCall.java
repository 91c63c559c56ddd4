/*
 * Immutable pair of a function name and its arguments, both held as strings.
 */
package com.ixdaro.ai.chat.private_.communication.messages;

public record FunctionCall(String name, String arguments) {}
