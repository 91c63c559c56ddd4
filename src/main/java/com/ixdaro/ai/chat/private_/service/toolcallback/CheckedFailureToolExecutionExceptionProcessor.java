package com.ixdaro.ai.chat.private_.service.toolcallback;

import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.tool.execution.ToolExecutionException;
import org.springframework.ai.tool.execution.ToolExecutionExceptionProcessor;
import org.springframework.lang.NonNull;

/**
 * A {@link ToolExecutionExceptionProcessor} reporting the failure of a tool to the model when the
 * tool threw a checked exception.
 *
 * <p>All the other tool failures are handed to the delegate processor.
 */
@RequiredArgsConstructor
public class CheckedFailureToolExecutionExceptionProcessor
    implements ToolExecutionExceptionProcessor {

  /** The processor handling all the failures that are not checked exceptions. */
  private final ToolExecutionExceptionProcessor delegate;

  @Override
  @NonNull
  public String process(@NonNull final ToolExecutionException exception) {
    var cause = exception.getCause();
    // Runtime exceptions, errors and a null cause are all left to the delegate.
    boolean isCheckedException = cause instanceof Exception && !(cause instanceof RuntimeException);
    if (!isCheckedException) {
      return delegate.process(exception);
    }
    var toolName = exception.getToolDefinition().name();
    LoggerUtils.CHAT_LOGGER
        .atWarn()
        .setCause(exception)
        .log(() -> "Reporting the failure of tool " + toolName + " to the model");
    var message = exception.getMessage();
    // A blank message falls back to the tool and cause type, e.g. "Exception occurred in tool: x
    // (IOException)".
    if (message == null || message.isBlank()) {
      return "Exception occurred in tool: " + toolName + " (" + cause.getClass().getSimpleName() + ")";
    }
    return message;
  }
}
