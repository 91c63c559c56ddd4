// The example host (stand-in for the host server, which is not served): the base GraphQL schema's resolvers.
package com.ixdaro.example.host;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.mutation.update.cube.UpdateCubeExtension;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.cube.CubeGlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.datamodel.DataModelGlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.hierarchy.HierarchyGlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.query.measure.MeasureGlobalIdentifier;
import com.ixdaro.atoti.server.base.private_.pivot.graphql.service.DataModelService;

import java.util.List;
import java.util.Map;

import org.springframework.core.ResolvableType;
import org.springframework.graphql.data.GraphQlArgumentBinder;
import org.springframework.graphql.data.method.annotation.Argument;
import org.springframework.graphql.data.method.annotation.MutationMapping;
import org.springframework.graphql.data.method.annotation.QueryMapping;
import org.springframework.graphql.data.method.annotation.SchemaMapping;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindException;

/**
 * {@code Query.cube}, the fields of {@code Cube}, {@code Hierarchy} and {@code Measure}, and
 * {@code Mutation.updateCube}, which hands each field of its input to the {@link UpdateCubeExtension}
 * bean of that field.
 */
@Controller
public class HostGraphqlController {

	private final IActivePivotManager manager;
	private final DataModelService dataModelService;
	private final List<UpdateCubeExtension<?>> updateCubeExtensions;
	private final GraphQlArgumentBinder binder = new GraphQlArgumentBinder();

	public HostGraphqlController(final IActivePivotManager manager, final DataModelService dataModelService,
			final List<UpdateCubeExtension<?>> updateCubeExtensions) {
		this.manager = manager;
		this.dataModelService = dataModelService;
		this.updateCubeExtensions = updateCubeExtensions;
	}

	@QueryMapping
	public CubeGlobalIdentifier cube(@Argument final String name) {
		return manager.getActivePivot(name) == null ? null : new CubeGlobalIdentifier(new DataModelGlobalIdentifier(null), name);
	}

	@SchemaMapping(typeName = "Cube")
	public String name(final CubeGlobalIdentifier cube) {
		return cube.cubeName();
	}

	@SchemaMapping(typeName = "Hierarchy")
	public String dimensionName(final HierarchyGlobalIdentifier hierarchy) {
		return hierarchy.hierarchyIdentifier().dimensionName();
	}

	@SchemaMapping(typeName = "Hierarchy")
	public String hierarchyName(final HierarchyGlobalIdentifier hierarchy) {
		return hierarchy.hierarchyIdentifier().hierarchyName();
	}

	@SchemaMapping(typeName = "Measure", field = "name")
	public String measureName(final MeasureGlobalIdentifier measure) {
		return measure.measureName();
	}

	@MutationMapping
	public Map<String, Object> updateCube(@Argument final Map<String, Object> input) throws BindException {
		final CubeGlobalIdentifier cube = new CubeGlobalIdentifier(
				new DataModelGlobalIdentifier((String) input.get("dataModelTransactionId")), (String) input.get("cubeName"));
		dataModelService.getCube(cube);
		for (final UpdateCubeExtension<?> extension : updateCubeExtensions) {
			if (input.containsKey(extension.inputFieldName())) {
				update(extension, input.get(extension.inputFieldName()), cube);
			}
		}
		return Map.of("cube", cube);
	}

	private <I> void update(final UpdateCubeExtension<I> extension, final Object value, final CubeGlobalIdentifier cube)
			throws BindException {
		final I bound = extension.inputClass().cast(
				binder.bind(value, false, ResolvableType.forClass(extension.inputClass())));
		extension.update(bound, cube);
	}
}
