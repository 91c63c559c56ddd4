package com.ixdaro.ai.chat.private_.service;

import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.ai.chat.private_.communication.events.BaseEvent;
import com.ixdaro.ai.chat.private_.components.UiVersion;
import com.ixdaro.ai.chat.private_.service.toolcallback.RequestToolHolder;
import com.ixdaro.ai.chat.private_.toolbox.AutoExplainPagePayloadTool;

import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.tool.ToolCallbackProvider;

/**
 * Groups the tools that are passed to a {@link org.springframework.ai.chat.client.ChatClient} call.
 *
 * @param contextValuePropagator Context value to run the ai in.
 * @param baseEventConsumer Event consumer to notify
 * @param toolCallbackProviders Tools to enable
 * @param requestToolHolder Request tool holder
 * @param autoExplainPagePayloadTool Auto explain page payload tool
 * @param uiVersion UI version captured at conversation start. {@code null} if unknown.
 */
public record ChatToolset(
    IContextValuePropagator contextValuePropagator,
    Consumer<BaseEvent> baseEventConsumer,
    List<ToolCallbackProvider> toolCallbackProviders,
    @Nullable RequestToolHolder requestToolHolder,
    @Nullable AutoExplainPagePayloadTool autoExplainPagePayloadTool,
    @Nullable UiVersion uiVersion) {}
