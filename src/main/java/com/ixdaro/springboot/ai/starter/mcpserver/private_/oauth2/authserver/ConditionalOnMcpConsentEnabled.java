package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Activates the MCP consent beans — the consent screen controller and {@code
 * mcpConsentSecurityFilterChain} — only when {@code
 * atoti.server.endpoint.mcp.oauth2.authserver.consent.enabled} is {@code true} (the default).
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@ConditionalOnProperty(
    prefix = "atoti.server.endpoint.mcp.oauth2.authserver.consent",
    name = "enabled",
    havingValue = "true",
    matchIfMissing = true)
public @interface ConditionalOnMcpConsentEnabled {}
