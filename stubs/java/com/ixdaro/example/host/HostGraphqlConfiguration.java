// The example host (stand-in for the host server, which is not served): its GraphQL base and the plug-in's extensions.
package com.ixdaro.example.host;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.GraphqlSchemaExtension;

import graphql.schema.DataFetcher;
import graphql.schema.GraphQLInterfaceType;
import graphql.schema.GraphQLObjectType;
import graphql.schema.idl.FieldWiringEnvironment;
import graphql.schema.idl.WiringFactory;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.graphql.autoconfigure.GraphQlSourceBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.graphql.execution.RuntimeWiringConfigurer;

/**
 * Adds the schema file of each {@link GraphqlSchemaExtension} to the base schema, and resolves the
 * {@code id} of every {@code Node} from its source identifier.
 */
@Configuration(proxyBeanMethods = false)
public class HostGraphqlConfiguration {

	@Bean
	public GraphQlSourceBuilderCustomizer schemaExtensions(final ObjectProvider<GraphqlSchemaExtension> extensions) {
		return builder -> builder.schemaResources(extensions.orderedStream()
				.map(extension -> new ClassPathResource(extension.schemaPath()))
				.toArray(ClassPathResource[]::new));
	}

	@Bean
	public RuntimeWiringConfigurer nodeIdWiring() {
		final DataFetcher<String> id = environment -> environment.getSource().toString();
		return new RuntimeWiringConfigurer() {
			@Override
			public void configure(final graphql.schema.idl.RuntimeWiring.Builder builder) {
			}

			@Override
			public void configure(final graphql.schema.idl.RuntimeWiring.Builder builder, final List<WiringFactory> factories) {
				factories.add(new WiringFactory() {
					@Override
					public boolean providesDataFetcher(final FieldWiringEnvironment environment) {
						return "id".equals(environment.getFieldDefinition().getName())
								&& environment.getParentType() instanceof graphql.language.ObjectTypeDefinition type
								&& type.getImplements().stream().anyMatch(i -> i.toString().contains("Node"));
					}

					@Override
					public DataFetcher<?> getDataFetcher(final FieldWiringEnvironment environment) {
						return id;
					}
				});
			}
		};
	}
}
