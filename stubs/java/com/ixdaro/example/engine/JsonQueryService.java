// Example host's cube engine (stand-in for the host's JSON query service): runs the MDX subset.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextValueAdapter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMdxElementDescription;
import com.ixdaro.activepivot.core.intf.api.mdx.MdxException;
import com.ixdaro.activepivot.mdx.impl.internal.result.impl.MdxCellSet;
import com.ixdaro.activepivot.mdx.impl.internal.result.impl.MdxFilters;
import com.ixdaro.activepivot.mdx.intf.internal.eval.ITuple;
import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxMember;
import com.ixdaro.activepivot.mdx.intf.internal.result.IMdxCellSetAxis;
import com.ixdaro.activepivot.server.intf.private_.rest.query.IJsonQueryService;
import com.ixdaro.activepivot.server.json.api.cellset.JsonCellSetData;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Runs the MDX subset of {@link Mdx} on the current user's context of the cube, with the given
 * context values for this query only; anything else is refused with a {@link BadArgumentException}.
 */
public final class JsonQueryService implements IJsonQueryService {

	private static final JsonCellSetData.Hierarchy MEASURES = new JsonCellSetData.Hierarchy("Measures", "Measures");
	private final IActivePivotManager manager;

	public JsonQueryService(final IActivePivotManager manager) {
		this.manager = manager;
	}

	Cube cube(final String name) {
		return manager.getActivePivots().keySet().stream()
				.filter(id -> id.equalsIgnoreCase(name))
				.map(manager::getActivePivot)
				.filter(Cube.class::isInstance)
				.map(Cube.class::cast)
				.findFirst().orElse(null);
	}

	@Override
	public Object executeMdxQuery(final Map<String, String> contextValues, final String mdx) {
		final Mdx.Query query;
		final List<IContextValue> values;
		try {
			query = Mdx.parse(mdx, this::cube);
			values = contextValues == null ? List.of() : ContextValueAdapter.createFromRegistry().decode(contextValues);
		} catch (final MdxException | ContextValueTranslationException e) {
			throw new BadArgumentException(e.getMessage(), e);
		}
		final IContext context = query.cube().getContext();
		final IContextSnapshot snapshot = context.snapshot();
		ContextUtils.applyContextValues(context, values, true);
		try {
			return run(query);
		} finally {
			context.restore(snapshot);
		}
	}

	private JsonCellSetData run(final Mdx.Query query) {
		final Cube cube = query.cube();
		final Evaluation evaluation = new Evaluation(cube, List.of());
		final ICubeFilter filter = evaluation.filter();
		final Mdx.Axis columns = axis(query, 0);
		final Mdx.Axis rows = axis(query, 1);
		final List<List<Object>> columnTuples = columns == null ? List.of(List.of()) : columns.tuples();
		final List<List<Object>> rowTuples = rows == null ? List.of(List.of()) : rows.tuples();
		final Object[][] values = new Object[rowTuples.size()][columnTuples.size()];
		for (int r = 0; r < rowTuples.size(); r++) {
			for (int c = 0; c < columnTuples.size(); c++) {
				final List<Object> tuple = new ArrayList<>(query.slicer());
				tuple.addAll(rowTuples.get(r));
				tuple.addAll(columnTuples.get(c));
				values[r][c] = value(evaluation, filter, tuple);
			}
		}
		final List<Integer> keptColumns = IntStream.range(0, columnTuples.size())
				.filter(c -> columns == null || !columns.nonEmpty() || Arrays.stream(values).anyMatch(row -> row[c] != null))
				.boxed().toList();
		final List<Integer> keptRows = IntStream.range(0, rowTuples.size())
				.filter(r -> rows == null || !rows.nonEmpty() || Arrays.stream(values[r]).anyMatch(v -> v != null))
				.boxed().toList();
		final List<JsonCellSetData.Axis> axes = new ArrayList<>();
		if (columns != null) {
			axes.add(jsonAxis(0, keptColumns.stream().map(columnTuples::get).toList()));
		}
		if (rows != null) {
			axes.add(jsonAxis(1, keptRows.stream().map(rowTuples::get).toList()));
		}
		if (query.hasWhere()) {
			axes.add(jsonAxis(-1, List.of(query.slicer())));
		}
		final List<JsonCellSetData.Cell> cells = new ArrayList<>();
		for (int r = 0; r < keptRows.size(); r++) {
			for (int c = 0; c < keptColumns.size(); c++) {
				final Object value = values[keptRows.get(r)][keptColumns.get(c)];
				if (value != null) {
					cells.add(new JsonCellSetData.Cell(c + r * keptColumns.size(), value, format(value)));
				}
			}
		}
		return new JsonCellSetData(axes, cells);
	}

	/**
	 * Runs the MDX subset for its filters: the user's cube filter of the cube, and the members of the
	 * WHERE tuple (measures left out) as the slicer axis.
	 */
	public static MdxCellSet filters(final ICatalog catalog, final String mdx) throws MdxException {
		if (!(catalog instanceof ExampleEngine.Catalog(final Cube cube))) {
			throw new MdxException("Unknown catalog " + catalog + ".");
		}
		final Mdx.Query query = Mdx.parse(mdx, name -> name.equalsIgnoreCase(cube.getId()) ? cube : null);
		final List<IMdxMember> members = query.slicer().stream()
				.filter(AxisMember.class::isInstance).map(IMdxMember.class::cast).toList();
		final ITuple tuple = new ITuple() {
			@Override
			public int getHierarchyCount() {
				return members.size();
			}

			@Override
			public IMdxMember getMember(final int index) {
				return members.get(index);
			}
		};
		final IMdxCellSetAxis slicer = !query.hasWhere() ? null : () -> {
			final Iterator<ITuple> tuples = List.of(tuple).iterator();
			return new IMdxCellSetAxis.IMdxCellSetAxisIterator() {
				@Override
				public boolean hasNext() {
					return tuples.hasNext();
				}

				@Override
				public ITuple next() {
					return tuples.next();
				}
			};
		};
		return new MdxCellSet(new MdxFilters(new Evaluation(cube, List.of()).filter()), slicer);
	}

	private static Mdx.Axis axis(final Mdx.Query query, final int id) {
		return query.axes().stream().filter(axis -> axis.id() == id).findFirst().orElse(null);
	}

	/** The value of the tuple's measure (the default one when it names none) at the tuple's point. */
	private Object value(final Evaluation evaluation, final ICubeFilter filter, final List<Object> tuple) {
		final Cube cube = (Cube) evaluation.getActivePivot();
		final Object[][] coordinates = cube.allLocationArrays();
		String measure = cube.getDefaultMeasures()[0];
		for (final Object member : tuple) {
			if (member instanceof Mdx.MeasureRef ref) {
				measure = ref.name();
			} else {
				final AxisMember axisMember = (AxisMember) member;
				coordinates[axisMember.getLevel().hierarchy().getOrdinal() - 1] = axisMember.path();
			}
		}
		return measureValue(evaluation, filter, measure, new Location(coordinates), 0);
	}

	private Object measureValue(final Evaluation evaluation, final ICubeFilter filter, final String name,
			final Location point, final int depth) {
		final Cube cube = (Cube) evaluation.getActivePivot();
		for (final Measures.Measure measure : cube.measures.values()) {
			if (measure.name().equalsIgnoreCase(name)) {
				return evaluation.evaluate(measure, point, filter).get(point);
			}
		}
		final String expression = calculatedMeasure(cube, name);
		if (expression == null || depth > 20) {
			throw new BadArgumentException("The cube " + cube.getId() + " has no measure [Measures].[" + name + "].");
		}
		try {
			return Mdx.calculate(expression, other -> measureValue(evaluation, filter, other, point, depth + 1));
		} catch (final MdxException e) {
			throw new BadArgumentException("The calculated measure " + name + " is not supported: " + e.getMessage(), e);
		}
	}

	/** The expression of the calculated measure of this name the user may read: saved, else declared. */
	private static String calculatedMeasure(final Cube cube, final String name) {
		final List<IMdxElementDescription> candidates =
				new ArrayList<>(cube.contentStore.readable(cube.getId(), "member").values());
		final IMdxContext declared = cube.getContext().get(IMdxContext.class);
		if (declared != null && declared.getCalculatedMembers() != null) {
			candidates.addAll(declared.getCalculatedMembers());
		}
		final String uniqueName = "[Measures].[" + name + "]";
		return candidates.stream()
				.filter(description -> description.getUniqueName().replace(" ", "").equalsIgnoreCase(uniqueName.replace(" ", "")))
				.map(description -> ((ICalculatedMemberDescription) description).getExpression())
				.findFirst().orElse(null);
	}

	private static JsonCellSetData.Axis jsonAxis(final int id, final List<List<Object>> tuples) {
		final List<JsonCellSetData.Hierarchy> hierarchies = tuples.isEmpty() ? List.of() : tuples.getFirst().stream()
				.map(member -> member instanceof AxisMember axisMember
						? new JsonCellSetData.Hierarchy(
								axisMember.getLevel().hierarchy().getIdentifier().getDimensionName(),
								axisMember.getLevel().hierarchy().getIdentifier().getHierarchyName())
						: MEASURES)
				.toList();
		final List<List<JsonCellSetData.Member>> positions = tuples.stream()
				.map(tuple -> tuple.stream().map(member -> {
					final List<String> path = member instanceof AxisMember axisMember
							? Arrays.stream(axisMember.path()).map(Object::toString).toList()
							: List.of(((Mdx.MeasureRef) member).name());
					return new JsonCellSetData.Member(path, path);
				}).toList())
				.toList();
		return new JsonCellSetData.Axis(id, hierarchies, positions);
	}

	private static String format(final Object value) {
		final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
		return value instanceof Long || value instanceof Integer
				? new DecimalFormat("#,##0", symbols).format(value)
				: new DecimalFormat("#,##0.##", symbols).format(value);
	}
}
