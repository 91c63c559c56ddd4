/*
 * Builds the calculated-member tool provider directly, without a Spring context, from a capability
 * policy assembled in code, and checks which tool names it serves or that it refuses to build. The
 * provider helper turns three inputs into ToolCapabilityProperties, wraps them in a
 * PropertyToolCapabilityPolicy and passes that to the auto-configuration's factory method. The
 * tests then compare the callbacks' tool names, or the message of the IllegalStateException thrown
 * while building.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import com.ixdaro.ai.chat.private_.properties.ToolCapabilityProperties;
import com.ixdaro.ai.chat.private_.service.toolcallback.PropertyToolCapabilityPolicy;
import com.ixdaro.ai.chat.private_.toolbox.CalculatedMemberTools;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.ai.tool.ToolCallbackProvider;

/** The capability policy ({@code atoti.ai.tools.*}) decides which calculated-member tools are served. */
class AtotiAiToolsAutoConfigurationTest {

	private static final List<String> ALL = List.of(
			"createCalculatedMember", "retrieveOneCalculatedMember", "updateCalculatedMember", "deleteCalculatedMember");

	/**
	 * Write is set to ALLOW only when asked; otherwise the capabilities map keeps whatever the
	 * properties class starts with. The tools object and the second factory argument are built
	 * from nulls, which is enough here because only the tool definitions are read.
	 */
	private static ToolCallbackProvider provider(final boolean experimental, final boolean writeAllowed,
			final List<String> extraTools) {
		final ToolCapabilityProperties properties = new ToolCapabilityProperties();
		properties.setExperimental(experimental);
		if (writeAllowed) {
			properties.getCapabilities().put("write", ToolCapabilityProperties.Mode.ALLOW);
		}
		properties.setExtraTools(extraTools);
		return new AtotiAiToolsAutoConfiguration().calculatedMemberToolsProvider(
				new CalculatedMemberTools(null, null, null), null, new PropertyToolCapabilityPolicy(properties));
	}

	/**
	 * Each row is: experimental, write allowed, extra tools requested, names expected. The first
	 * row shows that with nothing requested nothing is served, even with both switches on.
	 */
	static Stream<Arguments> policies() {
		return Stream.of(
				Arguments.of(true, true, List.of(), List.of()),
				Arguments.of(true, false, List.of("retrieveOneCalculatedMember"), List.of("retrieveOneCalculatedMember")),
				Arguments.of(true, true, ALL, ALL));
	}

	@ParameterizedTest
	@MethodSource("policies")
	void servesTheExtraToolsRequestedWhenExperimentalToolsAndTheirCapabilityAreAllowed(final boolean experimental,
			final boolean writeAllowed, final List<String> extraTools, final List<String> served) {
		assertThat(Arrays.stream(provider(experimental, writeAllowed, extraTools).getToolCallbacks())
				.map(callback -> callback.getToolDefinition().name()))
				.containsExactlyInAnyOrderElementsOf(served);
	}

	@Test
	void refusesToStartWhenARequestedExtraToolIsNotAllowed() {
		// Both calls request the same four tools. The second row of policies shows
		// retrieveOneCalculatedMember alone passes without write, so with write refused the
		// failure comes from at least one of the other three.
		assertThatIllegalStateException().isThrownBy(() -> provider(false, true, ALL))
				.withMessageContaining("experimental tools are not enabled");
		assertThatIllegalStateException().isThrownBy(() -> provider(true, false, ALL))
				.withMessageContaining("its 'write' capability is refused");
	}
}
