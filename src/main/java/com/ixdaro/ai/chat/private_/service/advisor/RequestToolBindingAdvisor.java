package com.ixdaro.ai.chat.private_.service.advisor;

import com.ixdaro.ai.chat.private_.service.toolcallback.RequestToolHolder;
import com.ixdaro.ai.common.private_.constants.ToolSearchConstants;

import org.jspecify.annotations.NonNull;
import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.model.tool.ToolCallingChatOptions;

/**
 * Binds the request's tool callbacks into {@link RequestToolHolder} for the rest of the advisor
 * chain, and clears the holder once the chain returns or throws.
 *
 * <p>By default ordered through {@link ToolSearchConstants#requestBindingAdvisorOrder} from
 * {@code Integer.MIN_VALUE + 300}.
 */
public class RequestToolBindingAdvisor implements CallAdvisor {

  private final RequestToolHolder requestToolHolder;

  private final int order;

  public RequestToolBindingAdvisor(final RequestToolHolder requestToolHolder) {
    this(requestToolHolder, ToolSearchConstants.requestBindingAdvisorOrder(Integer.MIN_VALUE + 300));
  }

  public RequestToolBindingAdvisor(
      final RequestToolHolder requestToolHolder, final int order) {
    this.requestToolHolder = requestToolHolder;
    this.order = order;
  }

  @Override
  public @NonNull String getName() {
    return "RequestToolBindingAdvisor";
  }

  @Override
  public int getOrder() {
    return order;
  }

  @Override
  public @NonNull ChatClientResponse adviseCall(
      final @NonNull ChatClientRequest chatClientRequest,
      final @NonNull CallAdvisorChain callAdvisorChain) {

    // Bind the request's tool callbacks so they can be resolved during the tool-calling rounds.
    if (chatClientRequest.prompt().getOptions() instanceof ToolCallingChatOptions options) {
      // Only ToolCallingChatOptions carry callbacks to bind. With other options nothing is bound,
      // yet the holder is still cleared below.
      requestToolHolder.bind(options.getToolCallbacks());
    }
    try {
      return callAdvisorChain.nextCall(chatClientRequest);
    } finally {
      // Clearing runs in finally, so the bindings never outlive this call, even when the chain
      // throws.
      requestToolHolder.clear();
    }
  }
}
