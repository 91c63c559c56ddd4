// Example host's cube engine (stand-in for the host server's engine): measures, the measures hierarchy, SUM.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The measures of a cube and the pieces the post-processors read from them. */
final class Measures {

	/** The measure counting the facts, the cube's default measure. */
	static final String COUNT = "contributors.COUNT";

	private Measures() {}

	/**
	 * A measure aggregating a CSV column with SUM (doubles), or {@link #COUNT} aggregating the facts
	 * (longs, function COUNT, which removes no contribution natively).
	 */
	record Measure(String name, String folder) implements IAggregatedMeasure {

		boolean isCount() {
			return COUNT.equals(name);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getDataType() {
			return isCount() ? Types.TYPE_LONG : Types.TYPE_DOUBLE;
		}

		@Override
		public IAggregationFunction getAggregationFunction() {
			return new Sum(isCount() ? "COUNT" : "SUM", new int[] {getDataType()});
		}

		@Override
		public List<String> getFieldNames() {
			return List.of(name);
		}

		@Override
		public int[] getFieldTypes() {
			return new int[] {getDataType()};
		}
	}

	/** A measure of one query, computed by a post-processor created from the registry. */
	record PostProcessed(String name, AAdvancedPostProcessor postProcessor) implements IMeasureMember {

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getDataType() {
			return postProcessor.getOutputType();
		}
	}

	/** Adding numbers: the aggregation function and its aggregation; a binding copies or removes. */
	record Sum(String key, int[] getSourceTypes) implements IAggregationFunction, IGenericAggregation {

		@Override
		public IGenericAggregation createAggregation(final List<String> fieldNames, final int[] fieldTypes) {
			return new Sum(key, fieldTypes);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader source, final IArrayWriter destination) {
			return new IAggregationBinding() {
				@Override
				public void copy(final int from, final int to) {
					destination.write(to, source.read(from));
				}

				@Override
				public void disaggregate(final int from, final int to) {
					destination.write(to, minus(((IPositionalReader) destination).read(to), source.read(from)));
				}
			};
		}

		static Object minus(final Object aggregate, final Object contribution) {
			if (aggregate == null || contribution == null) {
				return aggregate;
			}
			if (aggregate instanceof Long a && contribution instanceof Long c) {
				return a - c;
			}
			return ((Number) aggregate).doubleValue() - ((Number) contribution).doubleValue();
		}
	}

	/** The measures hierarchy, at ordinal 0: one level whose members are the cube's measures. */
	static final class MeasuresHierarchy implements IHierarchy, IHierarchyInfo {

		private static final HierarchyIdentifier IDENTIFIER = new HierarchyIdentifier("Measures", "Measures");
		private final Map<String, Measure> measures;
		private final ILevelInfo level = new Level(this, "Measures", 0);

		MeasuresHierarchy(final Map<String, Measure> measures) {
			this.measures = measures;
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			return this;
		}

		@Override
		public HierarchyIdentifier getIdentifier() {
			return IDENTIFIER;
		}

		@Override
		public int getOrdinal() {
			return 0;
		}

		@Override
		public boolean isVirtual() {
			return false;
		}

		@Override
		public List<ILevelInfo> getLevels() {
			return List.of(level);
		}

		@Override
		public IMember getDefaultMember() {
			return measures.get(COUNT);
		}

		@Override
		public Iterator<? extends IMember> membersIterator(final Object[] path) {
			return retrieveMembers(path).iterator();
		}

		@Override
		public List<? extends IMember> retrieveMembers(final Object[] path) {
			return measures.values().stream()
					.filter(measure -> path.length == 1 && (path[0] == null || path[0].equals(measure.name())))
					.toList();
		}
	}
}
