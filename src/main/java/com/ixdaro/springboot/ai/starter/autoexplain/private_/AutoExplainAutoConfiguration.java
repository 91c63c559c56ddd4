/*
 * Wires the AutoExplain feature when the AI essentials license condition holds, and imports
 * AiSecurityConfig alongside it. A request flows from AutoExplainController to
 * AutoExplainOrchestratorService, which combines AutoExplainService (cube access through the pivot
 * manager and user properties), AutoExplainResponseBuilderService (built on SummaryService and the
 * chat client builder), the disclaimer settings and the result store. LegacyAutoExplainController
 * delegates to the main controller instead of having its own pipeline. The beans marked
 * ConditionalOnMissingBean back off when the application defines its own bean of that type.
 * Properties beans are bound from the atoti.ai prefixes.
 */
package com.ixdaro.springboot.ai.starter.autoexplain.private_;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.ai.autoexplain.private_.rest.AutoExplainController;
import com.ixdaro.ai.autoexplain.private_.rest.LegacyAutoExplainController;
import com.ixdaro.ai.autoexplain.private_.results.AutoExplainResultStore;
import com.ixdaro.ai.autoexplain.private_.service.impl.AutoExplainOrchestratorService;
import com.ixdaro.ai.autoexplain.private_.service.impl.AutoExplainResponseBuilderService;
import com.ixdaro.ai.autoexplain.private_.service.impl.AutoExplainService;
import com.ixdaro.ai.autoexplain.private_.service.impl.SummaryService;
import com.ixdaro.ai.common.private_.license.ConditionalOnAiEssentialsLicense;
import com.ixdaro.ai.common.private_.properties.DisclaimerProperties;
import com.ixdaro.ai.common.private_.security.AiSecurityConfig;

import lombok.NonNull;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.LazyInitializationExcludeFilter;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@Import(AiSecurityConfig.class)
@ConditionalOnAiEssentialsLicense
public class AutoExplainAutoConfiguration {

  @Bean
  @ConfigurationProperties("atoti.ai.autoexplain.results")
  public AutoExplainResultStoreProperties autoExplainResultStoreProperties() {
    return new AutoExplainResultStoreProperties();
  }

  @Bean
  @ConditionalOnMissingBean
  public AutoExplainResultStore autoExplainResultStore(AutoExplainResultStoreProperties autoExplainResultStoreProperties) {
    // Size limit first, then time to live, both read from the properties bean; unless overridden
    // under atoti.ai.autoexplain.results they are 100 and 100 minutes.
    return new AutoExplainResultStore(autoExplainResultStoreProperties.getMaximumSize(),
        autoExplainResultStoreProperties.getTimeToLive());
  }

  /**
   * Declared static so Spring Boot's lazy-initialization support can read this filter early
   * without creating the configuration instance; with lazy initialization turned on, both
   * controller types are still created at startup.
   */
  @Bean
  static LazyInitializationExcludeFilter autoExplainLazyInitExcludeFilter() {
    // Keep the AutoExplain controllers out of lazy initialization.
    return LazyInitializationExcludeFilter.forBeanTypes(
        AutoExplainController.class,
        LegacyAutoExplainController.class);
  }

  @Bean
  @ConditionalOnMissingBean
  public SummaryService summaryService(
      ObjectProvider<ChatClient.@NonNull Builder> chatClientBuilderProvider) {
    // Taking an ObjectProvider instead of a ChatClient.Builder means this bean is created even
    // when no builder bean exists; resolving the builder is left to SummaryService.
    return new SummaryService(chatClientBuilderProvider);
  }

  @Bean
  public AutoExplainService autoExplainService(final IActivePivotManager activePivotManager,
      final AutoExplainUserProperties autoExplainUserProperties) {
    return new AutoExplainService(activePivotManager, autoExplainUserProperties);
  }

  @Bean
  public AutoExplainResponseBuilderService autoExplainResponseBuilderService(
      final SummaryService summaryService) {
    return new AutoExplainResponseBuilderService(summaryService);
  }

  @Bean
  public AutoExplainOrchestratorService autoExplainOrchestratorService(
      final AutoExplainService autoExplainService,
      final AutoExplainResponseBuilderService autoExplainResponseBuilderService,
      final DisclaimerProperties disclaimerProperties,
      final AutoExplainResultStore autoExplainResultStore
  ) {
    return new AutoExplainOrchestratorService(
        autoExplainService, autoExplainResponseBuilderService,
        disclaimerProperties,
        autoExplainResultStore);
  }

  @Bean
  public AutoExplainController autoExplainController(final AutoExplainOrchestratorService autoExplainOrchestratorService) {
    return new AutoExplainController(autoExplainOrchestratorService);
  }

  @Bean
  public LegacyAutoExplainController legacyAutoExplainController (
      final AutoExplainController autoExplainController) {
    // Wraps the AutoExplainController bean itself, so the legacy endpoint shares the same
    // orchestrator, store and settings.
    return new LegacyAutoExplainController(autoExplainController);
  }

  @Bean
  @ConfigurationProperties("atoti.ai")
  @ConditionalOnMissingBean
  public DisclaimerProperties disclaimer() {
    // Bound under atoti.ai, so its fields come from properties directly beneath that prefix.
    return new DisclaimerProperties();
  }

  @Bean
  @ConfigurationProperties("atoti.ai.autoexplain")
  @ConditionalOnMissingBean
  public AutoExplainUserProperties autoExplainUserProperties() {
    return new AutoExplainUserProperties();
  }
}
