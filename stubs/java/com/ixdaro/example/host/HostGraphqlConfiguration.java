// The example host (stand-in for the host server, which is not served): its GraphQL base and the plug-in's extensions.
package com.ixdaro.example.host;

import com.ixdaro.atoti.server.base.private_.pivot.graphql.GraphqlSchemaExtension;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import graphql.GraphqlErrorBuilder;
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
import org.springframework.graphql.execution.DataFetcherExceptionResolver;
import org.springframework.graphql.execution.ErrorType;
import org.springframework.graphql.execution.RuntimeWiringConfigurer;

/**
 * Adds the schema file of each {@link GraphqlSchemaExtension} to the base schema, resolves the
 * {@code id} of every {@code Node} from its source identifier, and answers the host's service exceptions as client
 * errors.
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

	/** A refused argument or a missing object answers its message, as a client error. */
	@Bean
	public DataFetcherExceptionResolver serviceExceptions() {
		return DataFetcherExceptionResolver.forSingleError((exception, environment) -> {
			final ErrorType type = exception instanceof NotFoundException ? ErrorType.NOT_FOUND
					: exception instanceof BadArgumentException ? ErrorType.BAD_REQUEST : null;
			return type == null ? null
					: GraphqlErrorBuilder.newError(environment).errorType(type).message(exception.getMessage()).build();
		});
	}
}
