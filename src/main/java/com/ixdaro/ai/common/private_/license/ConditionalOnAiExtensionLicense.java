package com.ixdaro.ai.common.private_.license;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Guards a configuration class or a {@code @Bean}-producing method with a check on the ActivePivot
 * {@code ai-extension} license component, which also requires the {@code ai-essentials} component.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(AiExtensionLicenseCondition.class)
public @interface ConditionalOnAiExtensionLicense {}
