package com.ixdaro.ai.chat.private_.properties;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Configuration for chat endpoints. The AI can be turned off via {@code
 * atoti.ai.chat.enabled}.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class ChatProperties {

    /** Property key that toggles the AI on or off. */
    public static final String ENABLED_PROPERTY = "atoti.ai.chat.enabled";

    /** Whether the endpoints are available. Defaults to {@code true}. */
    boolean enabled = true;
}
