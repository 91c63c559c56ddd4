package com.ixdaro.springboot.ai.starter.common.private_;

import com.ixdaro.ai.chat.private_.service.ChatService;
import com.ixdaro.ai.chat.private_.service.advisor.AuthorizingToolCallingManager;
import com.ixdaro.ai.chat.private_.service.advisor.GuardedToolCallingManager;
import com.ixdaro.ai.chat.private_.service.advisor.SanitizingToolCallingManager;
import com.ixdaro.ai.chat.private_.service.toolcallback.CheckedFailureToolExecutionExceptionProcessor;
import com.ixdaro.ai.chat.private_.service.toolcallback.RequestToolHolder;
import com.ixdaro.ai.common.private_.license.ConditionalOnAiEssentialsLicense;
import com.ixdaro.ai.common.private_.properties.DisclaimerProperties;

import io.micrometer.context.ContextRegistry;
import io.micrometer.observation.ObservationRegistry;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.memory.MessageWindowChatMemory;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.model.tool.DefaultToolCallingManager;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.tool.execution.ToolExecutionExceptionProcessor;
import org.springframework.ai.tool.resolution.StaticToolCallbackResolver;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.LazyInitializationExcludeFilter;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutor;
import org.springframework.security.core.context.SecurityContextHolderThreadLocalAccessor;

import reactor.core.publisher.Hooks;

/**
 * The shared chat building blocks, {@link ConditionalOnAiEssentialsLicense gated behind an active Atoti AI Essentials license}: the
 * {@code requestToolHolder}, the tool calling manager chain ({@link SanitizingToolCallingManager} over {@link GuardedToolCallingManager}
 * over {@link AuthorizingToolCallingManager}), the chat memory, the chat service and the chat executor.
 */
@AutoConfiguration
// Runs after the other auto-configurations.
@AutoConfigureOrder(Ordered.LOWEST_PRECEDENCE)
@ConditionalOnAiEssentialsLicense
public class ChatCommonAutoConfiguration {

  @Bean
  public RequestToolHolder requestToolHolder() {
    return new RequestToolHolder();
  }

  @Bean
  @Primary
  public ToolCallingManager sanitizingToolCallingManager(
      final RequestToolHolder requestToolHolder,
      final ToolExecutionExceptionProcessor toolExecutionExceptionProcessor,
      final ObjectProvider<ObservationRegistry> observationRegistry) {
    final DefaultToolCallingManager.Builder defaultToolCallingManagerBuilder =
        DefaultToolCallingManager.builder()
            // Empty tool callback resolver
            .toolCallbackResolver(new StaticToolCallbackResolver(List.of()))
            .toolExecutionExceptionProcessor(
                GuardedToolCallingManager.ToolCallBudget.counting(
                    new CheckedFailureToolExecutionExceptionProcessor(
                        toolExecutionExceptionProcessor)));
    // The observation registry is optional; without one, the builder keeps its default.
    final var registry = observationRegistry.getIfAvailable();
    if (registry != null) {
      defaultToolCallingManagerBuilder.observationRegistry(registry);
    }

    // Calls go through sanitizing, then guarding, then authorization, before the default manager
    // runs the tool. @Primary makes this the manager injected when several exist.
    return new SanitizingToolCallingManager(
        new GuardedToolCallingManager(
            new AuthorizingToolCallingManager(
                requestToolHolder, defaultToolCallingManagerBuilder.build())));
  }

  @Bean
  @ConditionalOnMissingBean
  public ChatMemory chatMemory() {
    // A user-defined ChatMemory bean replaces this default message-window memory.
    return MessageWindowChatMemory.builder().build();
  }

  @Bean
  public ChatService chatService(ChatMemory chatMemory) {
    return new ChatService(chatMemory);
  }

  @Bean
  @ConditionalOnMissingBean(name = "chatExecutor")
  public Executor chatExecutor() {
    // Runs tasks on virtual threads with the submitting thread's SecurityContext.
    return new DelegatingSecurityContextExecutor(Executors.newVirtualThreadPerTaskExecutor());
  }

  /**
   * Propagates the security context through Reactor pipelines with automatic context propagation.
   */
  @Bean
  SmartInitializingSingleton reactorContextPropagation() {
    // The accessor is registered before the hook is enabled, so propagated contexts include the
    // security context. The Reactor hook is global to the JVM.
    return () -> {
      ContextRegistry.getInstance()
          .registerThreadLocalAccessor(new SecurityContextHolderThreadLocalAccessor());
      Hooks.enableAutomaticContextPropagation();
    };
  }

  /**
   * The disclaimer properties, bound from {@code atoti.ai}.
   */
  @Bean
  @ConfigurationProperties("atoti.ai")
  @ConditionalOnMissingBean
  public DisclaimerProperties disclaimer() {
    return new DisclaimerProperties();
  }

  /**
   * Logs a warning at startup when no {@code ChatModel} bean is available.
   */
  @Bean
  public ChatAvailabilityLogger chatAvailabilityLogger(final ObjectProvider<ChatModel> chatModel) {
    return new ChatAvailabilityLogger(chatModel);
  }

  /**
   * Keeps the availability logger out of lazy initialization, so that it is called once every singleton is instantiated.
   */
  @Bean
  static LazyInitializationExcludeFilter chatAvailabilityLoggerLazyInitExcludeFilter() {
    return LazyInitializationExcludeFilter.forBeanTypes(ChatAvailabilityLogger.class);
  }
}
