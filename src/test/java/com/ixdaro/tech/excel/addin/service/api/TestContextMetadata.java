/*
 * A registry contributor that adds two IAdditionalContextMetadata plug-in values for tests.
 * FinalMember is a discrete context value whose choices per cube come from FINAL_MEMBERS.
 * TimeLimit is an integer context value bounded from 1 to 3600 with default 60. Each reports a
 * key, a description, a default, and the current value read from the matching context value
 * object.
 */
package com.ixdaro.tech.excel.addin.service.api;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.ai.postprocessors.private_.contextservice.finalmember.FinalMemberContextValue;
import com.ixdaro.example.engine.QueriesTimeLimit;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Test plug-in: metadata of the final member (the countries of each cube) and of the query time limit. */
public class TestContextMetadata implements IRegistryContributor {

	/** The final members each cube offers. */
	public static final Map<String, List<String>> FINAL_MEMBERS = Map.of(
			"Sales", List.of("France", "Germany", "USA", "Canada"),
			"Sales_EU", List.of("France", "Germany"),
			"Sales_AM", List.of("USA", "Canada"));

	/**
	 * Registers both classes under the IAdditionalContextMetadata type; the set holds the two
	 * contributions.
	 */
	@Override
	public Set<IPluginValueContribution> getPluginValueContributions() {
		return Set.of(
				new PluginValueContribution(IAdditionalContextMetadata.class, FinalMember.class),
				new PluginValueContribution(IAdditionalContextMetadata.class, TimeLimit.class));
	}

	public static class FinalMember extends PluginValue implements IDiscreteContextMetadata {

		@Override
		public Object key() {
			return "finalMember";
		}

		@Override
		public String description() {
			return "Final member";
		}

		@Override
		public String defaultValue(final String pivotId) {
			return "";
		}

		@Override
		public String getStringValue(final String pivotId, final IContextValue context) {
			// The cast requires a FinalMemberContextValue; any other context type throws
			// ClassCastException.
			return ((FinalMemberContextValue) context).value();
		}

		@Override
		public List<String> availableValues(final String id) {
			// A cube that is not listed gets an empty list rather than null. Sales offers all four
			// countries, the union of Sales_EU and Sales_AM.
			return FINAL_MEMBERS.getOrDefault(id, List.of());
		}
	}

	public static class TimeLimit extends PluginValue implements IIntegerContextMetadata {

		@Override
		public Object key() {
			return "queriesTimeLimit";
		}

		@Override
		public String description() {
			return "Query time limit";
		}

		@Override
		public String defaultValue(final String pivotId) {
			return "60";
		}

		@Override
		public String getStringValue(final String pivotId, final IContextValue context) {
			// Formats the seconds as text, so 30 seconds gives "30". The cast requires a
			// QueriesTimeLimit.
			return String.valueOf(((QueriesTimeLimit) context).seconds());
		}

		/**
		 * The REST test sees these bounds as minValue 1.0 and maxValue 3600.0.
		 */
		@Override
		public Integer minimumValue() {
			return 1;
		}

		@Override
		public Integer maximumValue() {
			return 3600;
		}
	}
}
