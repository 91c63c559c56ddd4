package com.ixdaro.ai.chat.private_.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Capability-based configuration for tool exposure.
 *
 * <p>Operators configure AI access by capability. {@code defaultMode} is only the fallback for a
 * capability absent from the map.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class ToolCapabilityProperties {

    /** Default mode for capabilities not listed in {@link #capabilities}. Defaults to {@code DENY}. */
    Mode defaultMode = Mode.DENY;

    /**
     * Per-capability mode overrides. By default only {@code read} is allowed.
     */
    Map<String, Mode> capabilities = new HashMap<>(Map.of("read", Mode.ALLOW));

    /**
     * Whether to expose experimental tools. Defaults to {@code false}.
     */
    boolean experimental = false;

    /**
     * Tool names added to the allow-list. Defaults to empty.
     */
    List<String> extraTools = new ArrayList<>();

    /** Mode for a capability: allow or deny. */
    public enum Mode {
        /** Capability tools are exposed. */
        ALLOW,
        /** Capability tools are hidden. */
        DENY
    }
}
