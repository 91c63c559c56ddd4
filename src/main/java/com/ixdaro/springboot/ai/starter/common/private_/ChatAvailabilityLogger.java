/*
 * Logs a warning once every singleton has been created if no ChatModel bean can be resolved, so an
 * unconfigured LLM shows up in the log.
 */
package com.ixdaro.springboot.ai.starter.common.private_;

import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class ChatAvailabilityLogger implements SmartInitializingSingleton {
  private final ObjectProvider<ChatModel> chatModel;

  @Override
  public void afterSingletonsInstantiated() {
    // The provider defers the lookup until this point; getIfAvailable gives null when no ChatModel
    // bean exists.
    if (this.chatModel.getIfAvailable() == null) {
      LoggerUtils.CHAT_LOGGER.warn(
          "No LLM has been configured (no ChatModel bean found): the Atoti chat feature has been disabled.");
    }
  }
}
