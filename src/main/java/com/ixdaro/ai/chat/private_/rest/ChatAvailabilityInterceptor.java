package com.ixdaro.ai.chat.private_.rest;

import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Interceptor that checks if chat is available before processing requests. This prevents exposing
 * chat endpoints when no LLM is configured.
 */
@RequiredArgsConstructor
public class ChatAvailabilityInterceptor implements HandlerInterceptor {

  private final ObjectProvider<ChatClient.@NonNull Builder> chatClientBuilderProvider;

  @Override
  public boolean preHandle(
      HttpServletRequest request, HttpServletResponse response, Object handler) {
    // getIfAvailable returns null instead of throwing when no ChatClient builder bean exists. The
    // lookup runs on every request, so each request checks the current context rather than a
    // result cached at startup.
    var chatClientBuilder = chatClientBuilderProvider.getIfAvailable();

    // Throwing rather than returning false lets the exception's mapping produce the 404 response
    // body.
    if (chatClientBuilder == null) {
      // no LLM configured, return 404
      throw new NotFoundException("Atoti Chat is not available: no LLM is configured.");
    }

    return true;
  }
}
