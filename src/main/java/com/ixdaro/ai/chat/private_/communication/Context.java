/*
 * Immutable description and value pair, held as entries of AgUiParameters' context list.
 */
package com.ixdaro.ai.chat.private_.communication;

public record Context(String description, String value) {}
