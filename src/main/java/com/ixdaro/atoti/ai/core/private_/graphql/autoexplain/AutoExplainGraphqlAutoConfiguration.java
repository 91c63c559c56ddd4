/*
 * Registers the Auto-Explain GraphQL layer in a Spring Boot application. It runs after
 * AutoExplainAutoConfiguration and applies only when an AutoExplainUserProperties bean exists. It
 * imports the query and mutation controllers, the AutoExplainConfigurationService they all depend
 * on, and the updateCube extension, and it contributes a schema extension bean that declares their
 * GraphQL types.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.GraphqlSchemaExtension;
import com.ixdaro.springboot.ai.starter.autoexplain.private_.AutoExplainAutoConfiguration;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Autoconfiguration for the Auto-Explain GraphQL capabilities: queries and mutations.
 */
@AutoConfiguration(after = AutoExplainAutoConfiguration.class)
@ConditionalOnBean(AutoExplainUserProperties.class)
@Import({
  // Each listed class becomes a bean; the controllers and the extension shown here take
  // AutoExplainConfigurationService through their final field and Lombok's required-args
  // constructor, so the service must stay in this list.
  AutoExplainController.class,
  AutoExplainExcludedHierarchiesPerMeasureItemController.class,
  AutoExplainIncludedHierarchiesPerMeasureItemController.class,
  AutoExplainConfigurationService.class,
  CreateAutoExplainExcludedHierarchiesPerMeasureItemController.class,
  CreateAutoExplainIncludedHierarchiesPerMeasureItemController.class,
  CubeController.class,
  DeleteAutoExplainExcludedHierarchiesPerMeasureItemController.class,
  DeleteAutoExplainIncludedHierarchiesPerMeasureItemController.class,
  UpdateAutoExplainExtension.class,
})
final class AutoExplainGraphqlAutoConfiguration {

  /**
   * Extends the GraphQL schema with Auto-Explain-specific GraphQL data types.
   */
  @Bean
  GraphqlSchemaExtension autoExplainSchemaExtension() {
    // The returned extension reports AutoExplain.graphqls as its schema path, which is where the
    // types and mutations mapped by the imported controllers are declared.
    return new AutoExplainSchemaExtension();
  }
}
