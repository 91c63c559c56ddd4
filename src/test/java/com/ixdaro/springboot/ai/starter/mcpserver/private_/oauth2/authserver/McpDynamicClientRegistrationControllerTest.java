/*
 * Unit-tests the dynamic client registration controller with a mocked client repository, a limit
 * of 5 characters per name and a limit of 1 client. The three calls depend on their order. A
 * 6-character name gets 400 and is not counted, the first valid registration gets 201, and a
 * second valid one reaches the client limit and gets 403.
 */
package com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.springboot.ai.starter.mcpserver.private_.oauth2.authserver.McpDynamicClientRegistrationController.ClientRegistrationRequest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

/** Registration is refused for a name past the maximum length, and past the maximum number of clients. */
class McpDynamicClientRegistrationControllerTest {

	@Test
	void aNameTooLongOrAClientPastTheMaximumIsRefused() {
		final McpAuthorizationServerProperties properties = new McpAuthorizationServerProperties();
		properties.setMaxClientNameLength(5);
		properties.setMaxDynamicClients(1);
		final McpDynamicClientRegistrationController controller =
				new McpDynamicClientRegistrationController(Mockito.mock(RegisteredClientRepository.class), properties);
		final List<String> redirectUris = List.of("http://127.0.0.1:9/callback");

		// 'sixsix' is 6 characters, one past the limit of 5. 'five5' is exactly 5, so the length
		// bound is inclusive.
		assertThat(controller.register(new ClientRegistrationRequest(redirectUris, "sixsix", null)).getStatusCode().value())
				.isEqualTo(400);
		assertThat(controller.register(new ClientRegistrationRequest(redirectUris, "five5", null)).getStatusCode().value())
				.isEqualTo(201);
		assertThat(controller.register(new ClientRegistrationRequest(redirectUris, "five5", null)).getStatusCode().value())
				.isEqualTo(403);
	}
}
