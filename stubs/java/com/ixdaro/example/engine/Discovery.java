// Example host's cube engine (stand-in for the host's discovery builders): what the server and a cube expose.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.server.json.api.discovery.ContextValueDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.DimensionDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.HierarchyDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.JsonContextValue;
import com.ixdaro.activepivot.server.json.api.discovery.JsonDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.KpiDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.LevelDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.MeasureDiscovery;
import com.ixdaro.activepivot.server.json.api.discovery.SetDiscovery;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Builds the discoveries from the cubes and the registered context value translators. */
public final class Discovery {

	private static final Set<String> TYPES = Set.of("BOOL", "INTEGER", "LONG", "DOUBLE", "STRING");

	private Discovery() {}

	/** The context values the server accepts: each property of each registered translator, with its type. */
	public static JsonDiscovery server() {
		final List<ContextValueDiscovery> contextValues = new ArrayList<>();
		for (final IContextValueTranslator<?> translator : translators()) {
			translator.getAvailableProperties().forEach((name, pattern) -> contextValues.add(new ContextValueDiscovery(
					name, TYPES.contains(pattern) || pattern.startsWith("ENUM(") ? pattern : "STRING")));
		}
		return new JsonDiscovery(contextValues);
	}

	/**
	 * What the cube exposes to the current user: its measures (with their folders), its dimensions
	 * with their hierarchies and levels (the ALL levels left out), the named sets and KPIs the user
	 * may read, and the context values set on the user's context.
	 */
	public static CubeDiscovery cube(final IMultiVersionActivePivot pivot) {
		if (!(pivot instanceof Cube cube)) {
			throw new IllegalArgumentException("No such cube: " + pivot);
		}
		final List<MeasureDiscovery> measures = cube.measures.values().stream()
				.map(measure -> new MeasureDiscovery(measure.name(), measure.name(), null, measure.folder(), true))
				.toList();
		final Map<String, List<HierarchyDiscovery>> hierarchies = new LinkedHashMap<>();
		for (final Hierarchy hierarchy : cube.axes) {
			final List<LevelDiscovery> levels = hierarchy.getLevels().stream().skip(1)
					.map(level -> new LevelDiscovery(level.getName(), level.getName(), null))
					.toList();
			hierarchies.computeIfAbsent(hierarchy.getIdentifier().getDimensionName(), d -> new ArrayList<>())
					.add(new HierarchyDiscovery(hierarchy.getIdentifier().getHierarchyName(),
							hierarchy.getIdentifier().getHierarchyName(), null, true, false, levels));
		}
		final List<DimensionDiscovery> dimensions = hierarchies.entrySet().stream()
				.map(entry -> new DimensionDiscovery(entry.getKey(), entry.getKey(), null, true, entry.getValue()))
				.toList();
		final List<SetDiscovery> sets = cube.contentStore.readable(cube.getId(), "set").values().stream()
				.map(set -> new SetDiscovery(set.getUniqueName(), set.getUniqueName(), ((ContentStore.NamedElement) set).expression()))
				.toList();
		final List<KpiDiscovery> kpis = cube.contentStore.readable(cube.getId(), "kpi").values().stream()
				.map(kpi -> new KpiDiscovery(kpi.getUniqueName(), kpi.getUniqueName(), ((ContentStore.NamedElement) kpi).expression()))
				.toList();
		final IContext context = cube.getContext();
		final List<JsonContextValue> contextValues = new ArrayList<>();
		for (final IContextValueTranslator<?> translator : translators()) {
			final IContextValue value = context.get(translator.getContextInterface());
			if (value != null) {
				final Map<String, String> properties = new LinkedHashMap<>();
				try {
					encode(translator, value, properties);
				} catch (final ContextValueTranslationException e) {
					continue;
				}
				properties.forEach((name, text) -> contextValues.add(new JsonContextValue(name, text)));
			}
		}
		return new CubeDiscovery(cube.getId(), cube.getId(), null, measures, dimensions, sets, kpis, contextValues);
	}

	@SuppressWarnings("unchecked")
	private static <V extends IContextValue> void encode(
			final IContextValueTranslator<V> translator, final IContextValue value, final Map<String, String> properties) {
		translator.encode((V) value, properties);
	}

	private static List<IContextValueTranslator<?>> translators() {
		return new ArrayList<>(Registry.getPlugin(IContextValueTranslator.class).<IContextValueTranslator<?>>values());
	}
}
