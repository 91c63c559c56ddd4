// The example host (stand-in for the host server, which is not served): the host's beans that the plug-in uses.
package com.ixdaro.example.host;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.service.DataModelService;
import com.ixdaro.example.engine.ContentStore;
import com.ixdaro.example.engine.ExampleEngine;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.excel.addin.service.internal.service.ContextValueMetadataService;
import com.ixdaro.tech.excel.addin.service.internal.service.SpreadsheetRestServiceController;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.springframework.ai.chat.client.advisor.toolsearch.autoconfigure.ToolSearchAdvisorAutoConfiguration;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.Resource;

/**
 * The host's beans: the example cube and its services, the Excel add-in service, the GraphQL data model
 * service and the stand-in chat model.
 */
@Configuration(proxyBeanMethods = false)
@Import(ToolSearchAdvisorAutoConfiguration.class)
public class HostConfiguration {

	@Bean
	public HostPlugins hostPlugins() {
		return new HostPlugins();
	}

	@Bean
	public ExampleEngine exampleEngine(
			@Value("${example.host.cube-name}") final String cubeName,
			@Value("${example.host.data}") final Resource data) throws IOException {
		try (Reader csv = new InputStreamReader(data.getInputStream(), StandardCharsets.UTF_8)) {
			return ExampleEngine.load(cubeName, csv);
		}
	}

	@Bean
	public IActivePivotManager activePivotManager(final ExampleEngine engine) {
		return engine.getManager();
	}

	@Bean
	public IContextValueManager contextValueManager(final ExampleEngine engine) {
		return engine.getContextValueManager();
	}

	@Bean
	public IContextValuePropagator contextValuePropagator(final ExampleEngine engine) {
		return engine.getContextValuePropagator();
	}

	@Bean
	public IJsonQueryService jsonQueryService(final ExampleEngine engine) {
		return engine.getQueryService();
	}

	/** The calculated members, KPIs and named sets: one store serves both services. */
	@Bean
	public ContentStore contentStore(final ExampleEngine engine) {
		return (ContentStore) engine.getContentService();
	}

	@Bean
	public DataModelService dataModelService(final IActivePivotManager manager) {
		return cube -> {
			final IMultiVersionActivePivot pivot = manager.getActivePivot(cube.cubeName());
			if (pivot == null) {
				throw new NotFoundException("No cube named " + cube.cubeName());
			}
			return pivot;
		};
	}

	@Bean
	public ContextValueMetadataService contextValueMetadataService(
			final IActivePivotManager manager, final IContextValueManager contextValueManager) {
		return ContextValueMetadataService.create(manager, contextValueManager);
	}

	@Bean
	public SpreadsheetRestServiceController spreadsheetRestServiceController(
			final ContextValueMetadataService contextValueMetadataService) {
		return new SpreadsheetRestServiceController(contextValueMetadataService);
	}

	@Bean
	public ChatModel exampleChatModel() {
		return new ExampleChatModel();
	}
}
