/*
 * Declares, under a class-level license condition, the beans that let an AI agent call cube tools:
 * a context properties holder, the cube description service built on it, seven tool objects, and
 * one ToolCallbackProvider for each tool object. Spring builds each tool from the platform
 * services its factory method asks for, then passes that tool to its provider method. The provider
 * method wraps the tool together with the shared context value propagator and tool capability
 * policy. Because every provider has the same type, consumers have to collect them as a list or
 * stream, since a single-valued injection point of that type would find several candidates.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.activepivot.server.intf.api.entitlements.IActivePivotContentService;
import com.ixdaro.activepivot.server.intf.api.webservices.IConfigurationService;
import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.ai.autoexplain.private_.results.AutoExplainResultStore;
import com.ixdaro.ai.autoexplain.private_.service.impl.AutoExplainOrchestratorService;
import com.ixdaro.ai.chat.avinternal.properties.AiCubeProperties;
import com.ixdaro.ai.chat.private_.properties.CubeDescriptionsService;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCallbackProviders;
import com.ixdaro.ai.chat.private_.service.toolcallback.ToolCapabilityPolicy;
import com.ixdaro.ai.chat.private_.toolbox.CalculatedMemberTools;
import com.ixdaro.ai.chat.private_.toolbox.DiscoveryTools;
import com.ixdaro.ai.chat.private_.toolbox.FindAutoExplainResultsTool;
import com.ixdaro.ai.chat.private_.toolbox.MdxQueryTools;
import com.ixdaro.ai.chat.private_.toolbox.RemoveAutoExplainResultTool;
import com.ixdaro.ai.chat.private_.toolbox.RunAutoExplainTool;
import com.ixdaro.ai.chat.private_.toolbox.ValidationTools;
import com.ixdaro.ai.common.private_.license.ConditionalOnAiEssentialsLicense;

import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Registers the AI tools and the {@link ToolCallbackProvider}s that expose them.
 *
 * <p>Each provider wraps its tools through {@link ToolCallbackProviders#wrap}, with the context
 * value propagator and the tool capability policy.
 */
@AutoConfiguration
@ConditionalOnAiEssentialsLicense
public class AtotiAiToolsAutoConfiguration {

  // --- Cube properties ---------------------------------------------------------------------

  /** See {@link AiCubeProperties}. */
  @Bean
  @ConfigurationProperties("atoti.ai.context")
  @ConditionalOnMissingBean
  public AiCubeProperties aiCubeProperties() {
    // Returns an empty instance that Spring then fills from the properties under the prefix given
    // on the method. The missing-bean condition lets an application declare its own instance,
    // which then replaces this one everywhere it is injected.
    return new AiCubeProperties();
  }

  /** See {@link CubeDescriptionsService}. */
  @Bean
  public CubeDescriptionsService cubeDescriptionsService(final AiCubeProperties aiCubeProperties) {
    // Receives whichever AiCubeProperties bean was registered, so the descriptions come from the
    // application's own instance when it declares one.
    return new CubeDescriptionsService(aiCubeProperties);
  }

  // --- Tools --------------------------------------------------------------------------------

  /** See {@link ValidationTools}. */
  @Bean
  public ValidationTools validationTools(final IActivePivotManager activePivotManager) {
    // Built from the pivot manager alone; this instance is the one that validationToolsProvider
    // wraps below.
    return new ValidationTools(activePivotManager);
  }

  /** See {@link DiscoveryTools}. */
  @Bean
  public DiscoveryTools discoveryTools(
      final IActivePivotManager activePivotManager,
      final CubeDescriptionsService cubeDescriptionsService,
      final IConfigurationService configurationService) {
    // Takes the description service declared above, so what discovery reports about cubes depends
    // on the bound context properties.
    return new DiscoveryTools(activePivotManager, cubeDescriptionsService, configurationService);
  }

  /** See {@link MdxQueryTools}. */
  @Bean
  public MdxQueryTools mdxQueryTools(final IJsonQueryService jsonQueryService) {
    // The JSON query service is its only dependency, so no pivot manager is passed here.
    return new MdxQueryTools(jsonQueryService);
  }

  // --- Tool callback providers --------------------------------------------------------------

  /** Exposes the {@link DiscoveryTools} methods. See {@link ToolCallbackProvider}. */
  @Bean
  public ToolCallbackProvider discoveryToolsProvider(
      final DiscoveryTools discoveryTools,
      final IContextValuePropagator contextValuePropagator,
      final ToolCapabilityPolicy policy) {
    // The propagator and policy are the same beans for every provider in this class, so all
    // wrapped tools share one propagation and capability rule and only the wrapped tool object
    // differs.
    return ToolCallbackProviders.wrap(contextValuePropagator, policy, discoveryTools);
  }

  /** Exposes the {@link ValidationTools} methods. See {@link ToolCallbackProvider}. */
  @Bean
  public ToolCallbackProvider validationToolsProvider(
      final ValidationTools validationTools,
      final IContextValuePropagator contextValuePropagator,
      final ToolCapabilityPolicy policy) {
    return ToolCallbackProviders.wrap(contextValuePropagator, policy, validationTools);
  }

  /** Exposes the {@link MdxQueryTools} methods. See {@link ToolCallbackProvider}. */
  @Bean
  public ToolCallbackProvider mdxQueryToolsProvider(
      final MdxQueryTools mdxQueryTools,
      final IContextValuePropagator contextValuePropagator,
      final ToolCapabilityPolicy policy) {
    return ToolCallbackProviders.wrap(contextValuePropagator, policy, mdxQueryTools);
  }

  // --- Auto explain tools ---------------------------------------------------------------------

  /** See {@link RunAutoExplainTool}. */
  @Bean
  public RunAutoExplainTool runAutoExplainTool(
      final AutoExplainOrchestratorService autoExplainOrchestratorService,
      IActivePivotManager activePivotManager) {
    // Needs the orchestrator service as well as the pivot manager; both are required parameters,
    // so context startup fails if either bean is absent.
    return new RunAutoExplainTool(autoExplainOrchestratorService, activePivotManager);
  }

  /** Exposes the {@link RunAutoExplainTool} methods. See {@link ToolCallbackProvider}. */
  @Bean
  public ToolCallbackProvider runAutoExplainToolProvider(
      final RunAutoExplainTool runAutoExplainTool,
      final IContextValuePropagator contextValuePropagator,
      final ToolCapabilityPolicy policy) {
    return ToolCallbackProviders.wrap(contextValuePropagator, policy, runAutoExplainTool);
  }

  /** See {@link FindAutoExplainResultsTool}. */
  @Bean
  public FindAutoExplainResultsTool findAutoExplainResultsTool(
      final AutoExplainResultStore autoExplainResultStore) {
    // Gets the same AutoExplainResultStore bean as removeAutoExplainResultTool, so finding and
    // removing act on one store.
    return new FindAutoExplainResultsTool(autoExplainResultStore);
  }

  /** Exposes the {@link FindAutoExplainResultsTool} methods. See {@link ToolCallbackProvider}. */
  @Bean
  public ToolCallbackProvider findAutoExplainResultsToolProvider(
      final FindAutoExplainResultsTool findAutoExplainResultsTool,
      final IContextValuePropagator contextValuePropagator,
      final ToolCapabilityPolicy policy) {
    return ToolCallbackProviders.wrap(contextValuePropagator, policy, findAutoExplainResultsTool);
  }

  /** See {@link RemoveAutoExplainResultTool}. */
  @Bean
  public RemoveAutoExplainResultTool removeAutoExplainResultTool(
      final AutoExplainResultStore autoExplainResultStore) {
    // Built on the same store bean as findAutoExplainResultsTool.
    return new RemoveAutoExplainResultTool(autoExplainResultStore);
  }

  /** Exposes the {@link RemoveAutoExplainResultTool} methods. See {@link ToolCallbackProvider}. */
  @Bean
  public ToolCallbackProvider removeAutoExplainResultToolProvider(
      final RemoveAutoExplainResultTool removeAutoExplainResultTool,
      final IContextValuePropagator contextValuePropagator,
      final ToolCapabilityPolicy policy) {
    return ToolCallbackProviders.wrap(contextValuePropagator, policy, removeAutoExplainResultTool);
  }

  /** See {@link CalculatedMemberTools}. */
  @Bean
  public CalculatedMemberTools calculatedMemberTools(
      IConfigurationService configurationService,
      IActivePivotManager activePivotManager,
      IActivePivotContentService contentService) {
    // Unlike the other tools, it also needs the content service, alongside the configuration
    // service and the pivot manager.
    return new CalculatedMemberTools(configurationService, activePivotManager, contentService);
  }

  /** Exposes the {@link CalculatedMemberTools} methods. See {@link ToolCallbackProvider}. */
  @Bean
  public ToolCallbackProvider calculatedMemberToolsProvider(
      final CalculatedMemberTools calculatedMemberTools,
      final IContextValuePropagator contextValuePropagator,
      final ToolCapabilityPolicy policy) {
    // Follows the same pattern as every tool here: a tool bean plus a provider bean that wraps it
    // with the shared propagator and policy.
    return ToolCallbackProviders.wrap(contextValuePropagator, policy, calculatedMemberTools);
  }
}
