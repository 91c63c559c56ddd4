/*
 * Wires the chat feature under the AI essentials license, ordered after the MCP client
 * auto-configuration and before ChatCommonAutoConfiguration. The central bean is
 * StreamableHttpController, which receives its collaborators in three groups: tools (callback
 * providers plus the AutoExplain page tool), conversation registries, and tool-index helpers. A
 * static post-processor replaces every ToolIndex bean with a LockingToolIndex sharing one
 * ToolIndexLockRegistry. ConnectedServersTools exists only with the extension license and MCP
 * client beans; when present it is wrapped and appended to the controller's tool list. The
 * controllers, the availability interceptor and its MVC registration all depend on
 * atoti.ai.chat.enabled, which defaults to enabled.
 */
package com.ixdaro.springboot.ai.starter.chat.private_;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.ai.autoexplain.private_.results.AutoExplainResultStore;
import com.ixdaro.ai.chat.avinternal.properties.AiCubeProperties;
import com.ixdaro.ai.chat.private_.properties.ChatProperties;
import com.ixdaro.ai.chat.private_.properties.CubeDescriptionsService;
import com.ixdaro.ai.chat.private_.rest.ChatAvailabilityInterceptor;
import com.ixdaro.ai.chat.private_.rest.LegacyStreamableHttpController;
import com.ixdaro.ai.chat.private_.rest.StreamableHttpController;
import com.ixdaro.ai.chat.private_.service.ChatService;
import com.ixdaro.ai.chat.private_.service.ConversationClientToolsRegistry;
import com.ixdaro.ai.chat.private_.service.LockingToolIndex;
import com.ixdaro.ai.chat.private_.service.PendingToolCallRegistry;
import com.ixdaro.ai.chat.private_.service.SseEmitterRegistry;
import com.ixdaro.ai.chat.private_.service.ToolIndexLockRegistry;
import com.ixdaro.ai.chat.private_.service.UiChatClient;
import com.ixdaro.ai.chat.private_.service.toolcallback.RequestToolHolder;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCallbackProviders;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapabilityPolicy;
import com.ixdaro.ai.chat.private_.service.utils.ClientFacingAddress;
import com.ixdaro.ai.chat.private_.toolbox.AutoExplainPagePayloadTool;
import com.ixdaro.ai.chat.private_.toolbox.ConnectedServersTools;
import com.ixdaro.ai.chat.private_.toolbox.components.CurrentServer;
import com.ixdaro.ai.common.private_.license.ConditionalOnAiEssentialsLicense;
import com.ixdaro.ai.common.private_.license.ConditionalOnAiExtensionLicense;
import com.ixdaro.ai.common.private_.properties.DisclaimerProperties;
import com.ixdaro.ai.common.private_.security.AiSecurityConfig;
import com.ixdaro.springboot.ai.starter.common.private_.ChatCommonAutoConfiguration;
import com.ixdaro.springboot.ai.starter.mcpserver.private_.client.McpConnections;

import io.modelcontextprotocol.client.McpSyncClient;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.toolsearch.autoconfigure.ToolSearchAdvisorProperties;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.mcp.McpToolNamePrefixGenerator;
import org.springframework.ai.mcp.client.common.autoconfigure.McpClientAutoConfiguration;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerProperties;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.toolsearch.ToolIndex;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@AutoConfiguration
@AutoConfigureOrder(Ordered.LOWEST_PRECEDENCE)
@AutoConfigureAfter(McpClientAutoConfiguration.class)
@AutoConfigureBefore(ChatCommonAutoConfiguration.class)
@Import(AiSecurityConfig.class)
@ConditionalOnAiEssentialsLicense
public class ChatAutoConfiguration {

  @Bean
  @ConditionalOnMissingBean
  public SseEmitterRegistry sseEmitterRegistry(AiCubeProperties aiCubeProperties) {
    // Overridable; both registries are built from the same AiCubeProperties bean.
    return new SseEmitterRegistry(aiCubeProperties);
  }

  @Bean
  @ConditionalOnMissingBean
  public PendingToolCallRegistry pendingToolCallRegistry(AiCubeProperties aiCubeProperties) {
    return new PendingToolCallRegistry(aiCubeProperties);
  }

  @Bean
  @ConditionalOnMissingBean(name = "chatExecutor")
  public Executor chatExecutor() {
    // Each task gets a new virtual thread, so there is no pool size limit.
    // DelegatingSecurityContextExecutor runs each task with the submitting thread's
    // SecurityContext, and the outer ClientFacingAddress.propagating wrapper receives the task
    // first. A replacement must be named chatExecutor, since the controller selects it by that
    // qualifier.
    return ClientFacingAddress.propagating(new DelegatingSecurityContextExecutor(Executors.newVirtualThreadPerTaskExecutor()));
  }

  /**
   * Tool exposing the payload of an AutoExplain page.
   */
  @Bean
  public AutoExplainPagePayloadTool autoExplainPagePayloadTool(
      AutoExplainResultStore autoExplainResultStore,
      IActivePivotManager activePivotManager) {
    // Receives the AutoExplainResultStore bean, which is the one the AutoExplain configuration
    // hands to its orchestrator when both configurations are active, so the tool reads from the
    // same store.
    return new AutoExplainPagePayloadTool(autoExplainResultStore, activePivotManager);
  }

  @Bean
  @ConditionalOnMissingBean
  public ConversationClientToolsRegistry conversationClientToolsRegistry() {
    return new ConversationClientToolsRegistry();
  }

  @Bean
  @ConditionalOnMissingBean
  public ToolIndexLockRegistry toolIndexLockRegistry() {
    return new ToolIndexLockRegistry();
  }

  @Bean
  public static BeanPostProcessor toolIndexLockingBeanPostProcessor(
      ObjectProvider<ToolIndexLockRegistry> toolIndexLockRegistryProvider) {
    // Static, so the post-processor is registered without instantiating this configuration. The
    // registry is looked up through an ObjectProvider only when a ToolIndex is processed, rather
    // than being created as an early dependency of the post-processor.
    return new BeanPostProcessor() {
      @Override
      public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Applies to every ToolIndex bean, user-defined ones included, after initialization;
        // anything injecting a ToolIndex receives the locking wrapper. All wrappers share the
        // single registry bean, and other beans pass through unchanged.
        if (bean instanceof ToolIndex toolIndex) {
          return new LockingToolIndex(toolIndex, toolIndexLockRegistryProvider.getObject());
        }
        return bean;
      }
    };
  }

  @Bean
  @ConditionalOnChatEnabled
  public StreamableHttpController streamableHttpController(
      final ObjectProvider<ChatClient.@NonNull Builder> chatClientBuilderProvider,
      final ChatMemory chatMemory,
      final ChatService chatService,
      final IContextValuePropagator contextValuePropagator,
      final List<ToolCallbackProvider> toolCallbackProviders,
      final ObjectProvider<ConnectedServersTools> connectedServersTools,
      final ToolCapabilityPolicy toolCapabilityPolicy,
      final CubeDescriptionsService cubeDescriptionsService,
      final SseEmitterRegistry sseEmitterRegistry,
      final PendingToolCallRegistry pendingToolCallRegistry,
      @Qualifier("chatExecutor") final Executor chatExecutor,
      final DisclaimerProperties userDisclaimerProperties,
      final RequestToolHolder requestToolHolder,
      final AutoExplainPagePayloadTool autoExplainPagePayloadTool,
      final ConversationClientToolsRegistry conversationClientToolsRegistry,
      final ObjectProvider<ToolIndex> toolIndexProvider,
      final ToolIndexLockRegistry toolIndexLockRegistry,
      final ObjectProvider<ToolSearchAdvisorProperties> toolSearchAdvisorPropertiesProvider
  ) {
    // The optional collaborators (connected servers, tool index, tool search settings) come
    // through ObjectProviders, so the controller is built whether or not those beans exist.
    return new StreamableHttpController(
        chatClientBuilderProvider,
        chatMemory,
        chatService,
        contextValuePropagator,
        cubeDescriptionsService,
        new StreamableHttpController.ChatTools(
            withConnectedServersTool(
                toolCallbackProviders,
                connectedServersTools,
                contextValuePropagator,
                toolCapabilityPolicy),
            autoExplainPagePayloadTool),
        new StreamableHttpController.ConversationRegistries(
            sseEmitterRegistry,
            pendingToolCallRegistry),
        userDisclaimerProperties.getDisclaimer(),
        chatExecutor,
        new StreamableHttpController.ToolIndexTooling(
            conversationClientToolsRegistry,
            toolIndexProvider,
            requestToolHolder,
            toolIndexLockRegistry),
        toolSearchAdvisorSettings(toolSearchAdvisorPropertiesProvider.getIfAvailable()));
  }

  static UiChatClient.ToolSearchAdvisorSettings toolSearchAdvisorSettings(
      @Nullable ToolSearchAdvisorProperties properties) {
    // With no properties bean, or with the advisor disabled, the result is defaults(). When
    // enabled, the advisor order and the reference-tool-name accumulation flag are copied
    // unchanged.
    return properties != null && properties.isEnabled()
        ? new UiChatClient.ToolSearchAdvisorSettings(
            properties.getAdvisorOrder(),
            properties.isReferenceToolNameAccumulation())
        : UiChatClient.ToolSearchAdvisorSettings.defaults();
  }

  @Bean
  @ConditionalOnChatEnabled
  public LegacyStreamableHttpController legacyStreamableHttpController(
      final StreamableHttpController streamableHttpController
  ) {
    // Delegates to the same controller instance, so both endpoints share its registries, executor
    // and tools.
    return new LegacyStreamableHttpController(streamableHttpController);
  }

  /**
   * parameterizedContainer = List.class lets the condition also match McpSyncClient beans declared
   * as List<McpSyncClient>. McpConnections must also be present.
   */
  @Bean
  @ConditionalOnAiExtensionLicense
  @ConditionalOnBean(value = {McpSyncClient.class, McpConnections.class}, parameterizedContainer = List.class)
  public ConnectedServersTools connectedServersTools(
      McpConnections mcpConnections,
      ObjectProvider<List<McpSyncClient>> syncMcpClients,
      ObjectProvider<McpToolNamePrefixGenerator> mcpToolNamePrefixGenerator,
      ObjectProvider<McpServerProperties> mcpServerProperties
  ) {
    // Every List<McpSyncClient> bean is flattened into one list. getIfUnique yields null when
    // there is no prefix generator or more than one.
    return new ConnectedServersTools(
        new McpConnectedServers(
            mcpConnections,
            syncMcpClients.stream().flatMap(Collection::stream).toList(),
            mcpToolNamePrefixGenerator.getIfUnique()),
        currentServer(mcpServerProperties.getIfAvailable()));
  }

  private static CurrentServer currentServer(
      @Nullable McpServerProperties mcpServerProperties
  ) {
    // Without MCP server properties, the current server is described with a null name, version and
    // instructions.
    return mcpServerProperties == null
        ? CurrentServer.named(null, null, null)
        : CurrentServer.named(
            mcpServerProperties.getName(),
            mcpServerProperties.getVersion(),
            mcpServerProperties.getInstructions());
  }

  private static List<ToolCallbackProvider> withConnectedServersTool(
      List<ToolCallbackProvider> toolCallbackProviders,
      ObjectProvider<ConnectedServersTools> connectedServersTools,
      IContextValuePropagator contextValuePropagator,
      ToolCapabilityPolicy toolCapabilityPolicy
  ) {
    // The injected providers keep their order and each available ConnectedServersTools bean is
    // appended after wrapping with the propagator and capability policy. For example, three
    // providers plus one connected-servers bean give four entries, the wrapped one last; with
    // none, the result equals the injected list. The returned list is unmodifiable.
    return Stream.concat(
            toolCallbackProviders.stream(),
            connectedServersTools.stream()
                .map(chatOnlyTools -> ToolCallbackProviders.wrap(
                    contextValuePropagator,
                    toolCapabilityPolicy,
                    chatOnlyTools)))
        .toList();
  }

  @Bean
  @ConfigurationProperties("atoti.ai.chat")
  @ConditionalOnMissingBean
  public ChatProperties chatProperties() {
    return new ChatProperties();
  }

  @Bean
  @ConditionalOnChatEnabled
  public ChatAvailabilityInterceptor chatAvailabilityInterceptor(
      final ObjectProvider<ChatClient.@NonNull Builder> chatClientBuilderProvider) {
    // Receives the builder provider rather than a builder, so this bean is created even when no
    // ChatClient.Builder is defined.
    return new ChatAvailabilityInterceptor(chatClientBuilderProvider);
  }

  @Bean
  @ConditionalOnChatEnabled
  public WebMvcConfigurer chatAvailabilityWebMvcConfigurer(
      final ChatAvailabilityInterceptor chatAvailabilityInterceptor) {
    return new WebMvcConfigurer() {
      @Override
      public void addInterceptors(@NonNull InterceptorRegistry registry) {
        // Only the v1 and v2 chat base paths and everything beneath them pass through the
        // availability interceptor; other endpoints are not intercepted.
        registry.addInterceptor(chatAvailabilityInterceptor)
            .addPathPatterns(
                "/ixdaro/ai/chat/rest/v1",
                "/ixdaro/ai/chat/rest/v1/**",
                "/ixdaro/ai/rest/v2/chat",
                "/ixdaro/ai/rest/v2/chat/**");
      }
    };
  }

  /**
   * RUNTIME retention lets Spring read the condition on bean methods and types. A missing
   * atoti.ai.chat.enabled counts as enabled, "true" enables, and any other value such as false
   * disables every bean carrying it.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.METHOD, ElementType.TYPE})
  @ConditionalOnProperty(name = "atoti.ai.chat.enabled", havingValue = "true", matchIfMissing = true)
  @interface ConditionalOnChatEnabled {
  }
}
