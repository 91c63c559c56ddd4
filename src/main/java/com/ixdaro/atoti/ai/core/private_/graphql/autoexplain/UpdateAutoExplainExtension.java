/*
 * Adds an autoExplain field to the updateCube mutation. inputFieldName and inputClass tell the
 * cube update which input field to bind and to which record type, and update applies the bound
 * input to that cube's Auto-Explain configuration through the shared service. Each input field is
 * an ArgumentValue: an omitted field leaves the current setting as it is, and a provided field
 * overwrites it, so one call can change any subset of settings.
 */
package com.ixdaro.atoti.ai.core.private_.graphql.autoexplain;

import com.ixdaro.ai.autoexplain.avinternal.measures.AutoExplainUserProperties;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.mutation.update.cube.UpdateCubeExtension;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.graphql.data.ArgumentValue;

/**
 * Extension for the {@code updateCube.autoExplain} GraphQL mutation.
 */
@RequiredArgsConstructor
final class UpdateAutoExplainExtension
    implements UpdateCubeExtension<UpdateAutoExplainInput> {
  private final AutoExplainConfigurationService configurationService;

  @Override
  public String inputFieldName() {
    // Besides naming the input field, this value is also used in the null-input error message.
    return "autoExplain";
  }

  @Override
  public Class<UpdateAutoExplainInput> inputClass() {
    return UpdateAutoExplainInput.class;
  }

  @Override
  public void update(
      @Nullable UpdateAutoExplainInput input, CubeGlobalIdentifier cubeIdentifier) {
    // An explicit null for the whole field is rejected with a message that names it, for example
    // "`autoExplain` cannot be `null`."; omitting the individual settings is the way to change
    // nothing.
    if (input == null) {
      throw new BadArgumentException("`" + this.inputFieldName() + "` cannot be `null`.");
    }

    // All edits happen inside the function handed to the service, which applies it to the
    // configuration of the cube identified here.
    this.configurationService.update(
        new AutoExplainGlobalIdentifier(cubeIdentifier),
        configuration -> {
          // The excluded and included lists are handled on their own, so setting one never clears
          // the other; when both are given, the excluded list is written first.
          if (!input.excludedHierarchyIdentifiers().isOmitted()) {
            configuration.setExcludedHierarchies(
                AutoExplainConfigurationService.toHierarchyDescriptions(
                    input.excludedHierarchyIdentifiers().value()));
          }

          if (!input.includedHierarchyIdentifiers().isOmitted()) {
            configuration.setIncludedHierarchies(
                AutoExplainConfigurationService.toHierarchyDescriptions(
                    input.includedHierarchyIdentifiers().value()));
          }

          // All remaining settings are written through this constants object.
          AutoExplainUserProperties.ConstantsConfig constantsConfig =
              configuration.getConstantsConfig();

          applyConstant(
              input.areOppositeContributorsIncluded(), constantsConfig::setIncludeOppositeContributors);
          applyConstant(input.maxDepth(), constantsConfig::setMaxDepth);
          applyConstant(
              input.maxDistinctHierarchies(), constantsConfig::setMaxDistinctHierarchies);
          applyConstant(input.maxEntropy(), constantsConfig::setMaxEntropy);

          // A null value resets the limit to -1.
          if (!input.maxMembersPerLevel().isOmitted()) {
            Integer maxMembersPerLevel = input.maxMembersPerLevel().value();
            constantsConfig.setMaxMembersPerLevel(maxMembersPerLevel == null ? AutoExplainConfigurationService.DISABLED_MAX_MEMBERS_PER_LEVEL : maxMembersPerLevel.intValue());
          }

          applyConstant(
              input.minPercentageAbsoluteContribution(),
              constantsConfig::setMinPercentageAbsoluteContribution);

          applyConstant(
              input.minPercentageRelativeContribution(),
              constantsConfig::setMinPercentageRelativeContribution);

          applyConstant(
              input.minVariationThreshold(), constantsConfig::setMinVariationThreshold);

          return null;
        });
  }

  /**
   * Calls the setter only when the argument was supplied, forwarding its value even when that
   * value is null. Example: maxDepth omitted means setMaxDepth is not called; maxDepth 3 means
   * setMaxDepth(3).
   */
  private static <T> void applyConstant(ArgumentValue<T> constant, Consumer<T> setter) {
    if (!constant.isOmitted()) {
      setter.accept(constant.value());
    }
  }
}
