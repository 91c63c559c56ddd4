/*
 * URL paths of the AI REST endpoints; the chat and autoexplain paths each add one segment to the
 * base path.
 */
package com.ixdaro.ai.common.private_.constants;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SecurityConstants {

  public static final String ATOTI_AI_ENDPOINT = "/ixdaro/ai";

  public static final String ATOTI_AI_CHAT_ENDPOINT = "/ixdaro/ai/chat";

  public static final String ATOTI_AI_AUTOEXPLAIN_ENDPOINT = "/ixdaro/ai/autoexplain";
}
