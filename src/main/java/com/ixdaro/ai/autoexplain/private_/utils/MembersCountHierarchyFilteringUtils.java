package com.ixdaro.ai.autoexplain.private_.utils;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverter;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.ai.autoexplain.private_.constants.drilldown.AutoExplainDrillDownConstants;
import com.ixdaro.ai.autoexplain.private_.constants.parameters.AutoExplainParameters;
import com.ixdaro.ai.autoexplain.private_.measures.MeasureDescriptionUtils;
import com.ixdaro.ai.autoexplain.private_.output.event.DrilldownEventRecorder;
import com.ixdaro.ai.autoexplain.private_.output.intermediate.Member;
import com.ixdaro.ai.autoexplain.private_.service.HierarchyIdentifierToLevelDepth;
import com.ixdaro.ai.autoexplain.private_.service.utils.LoggerUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

/**
 * Selects hierarchies to explore at each drill-down step, anchored on the <b>Members Count</b>
 * quality signal.
 *
 * <p>Hierarchies are ordered by their member count, and hierarchies with more than
 * {@code maxMembersPerLevel} distinct members at the current location are excluded.
 */
@UtilityClass
public class MembersCountHierarchyFilteringUtils {

	/**
	 *
	 * Retrieve the Hierarchies and the Members to investigate in order to explain the variation of
	 * a measure between the members to compare.
	 *
	 * <p>A distinct count measure description is built for each hierarchy that still has levels to
	 * explore, and a single query counts the members of those hierarchies at the current location.
	 * Hierarchies with a single member are expanded further down when possible. The remaining
	 * hierarchies are then queried, by increasing member count, for the measure to compare.
	 * </p>
	 */
	public static List<HierarchySelection> selectHierarchiesToExplore(
			AutoExplainDrillDownConstants autoExplainDrillDownConstants,
			AutoExplainParameters autoExplainParameters,
			HierarchyIdentifierToLevelDepth initialHierarchyToLevelDepth,
			Member currentLocation,
			DrilldownEventRecorder eventRecorder) {

		final IActivePivotVersion pivot = autoExplainDrillDownConstants.getPivot();

		// The level to compare is not needed in the count query, so it is removed from a copy of the
		// current location
		final Member currentLocationWithoutLevelToCompare = currentLocation.copy();
		// Removing the compared level makes the counts span both compared members together.
		currentLocationWithoutLevelToCompare.remove(
				autoExplainDrillDownConstants.getLevelToCompare().getIdentifier());

		final ILocationConverter locationConverter = pivot.getLocationConverter();

		final List<HierarchyIdentifier> targetHierarchies =
				initialHierarchyToLevelDepth.valueMap().entrySet().stream()
						.filter(initialHierarchyCounter -> hasRemainingLevels(initialHierarchyCounter, pivot))
						.map(Map.Entry::getKey)
						.toList();

		// Map the name of the measure used in the query to the hierarchy identifier
		final Map<String, Pair<IMeasureMemberDescription, HierarchyIdentifier>>
				mapMeasureLevelIdentifier =
						targetHierarchies.stream()
								.map(
										hierarchy -> {
											final int levelDepth = initialHierarchyToLevelDepth.getLevelDepth(hierarchy);
											return new Pair<>(
													MeasureDescriptionUtils.getDistinctMeasureDescription(
															pivot, Map.entry(hierarchy, levelDepth), null),
													hierarchy);
										})
								.filter(entry -> entry.getKey() != null)
								.collect(Collectors.toMap(entry -> entry.getKey().getName(), Function.identity()));

		// Count the distinct members of each hierarchy at the current location
		final ICellSet countResult =
				QueryRunnerUtils.runLeafCountQuery(
						pivot,
						autoExplainDrillDownConstants.getOriginalCubeFilters(),
						autoExplainDrillDownConstants.getWidgetContextValues(),
						currentLocationWithoutLevelToCompare,
						mapMeasureLevelIdentifier.values().stream().map(Pair::getKey).toList());

		final Map<HierarchyIdentifier, Long> sizes =
				retrieveHierarchiesMembersCountFromCellSet(countResult, mapMeasureLevelIdentifier);

		// Hierarchies with exactly one member go to expansion, and those with more go straight to
		// allSizes. Hierarchies counted 0 or absent from the result are dropped.
		final List<HierarchyIdentifier> singleMemberHierarchies =
				sizes.entrySet().stream()
						.filter(size -> size.getValue() == 1)
						.map(Map.Entry::getKey)
						.toList();

		final Map<HierarchyIdentifier, Long> expandedSingleMemberHierarchySizes;
		if (!singleMemberHierarchies.isEmpty()) {
			// Attempt to expand the currentLocation for those hierarchies by failfasting query (cellset
			// empty or more than one distinct value for the level).
			expandedSingleMemberHierarchySizes =
					expandSingleMemberLocation(
							autoExplainDrillDownConstants,
							currentLocation,
							initialHierarchyToLevelDepth,
							singleMemberHierarchies,
							eventRecorder);
		} else {
			expandedSingleMemberHierarchySizes = new HashMap<>();
		}

		// Convert currentLocation to ILocation (expanded locations are added in the Member)
		final ILocation locationWithSingleMembers =
				locationConverter.convert(currentLocation.value(), true);

		// Merge results with expanded sizes
		final Map<HierarchyIdentifier, Long> allSizes =
				sizes.entrySet().stream()
						.filter(entry -> entry.getValue() > 1)
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		// Expanded counts are always greater than 1, so they fill in hierarchies left out of
		// allSizes by the filter above.
		allSizes.putAll(expandedSingleMemberHierarchySizes);

		// Candidates are ordered by increasing member count. Stream sorting is stable, so ties
		// keep the order of targetHierarchies.
		final Iterator<HierarchyIdentifier> hierarchyCandidateIt =
				targetHierarchies.stream()
						.filter(allSizes::containsKey)
						.sorted(
								Comparator.comparingLong(
										hierarchy -> allSizes.getOrDefault(hierarchy, (long) Integer.MAX_VALUE)))
						.iterator();

		// Hierarchy selections, ordered by their number of selected members
		final int targetSize = autoExplainParameters.getMaxDistinctHierarchies();
		final PriorityQueue<HierarchySelection> buffer =
				new PriorityQueue<>(Comparator.comparingInt(s -> s.selectedMembers().size()));

		// Hierarchies rejected for having too many members add nothing to the buffer, so the loop
		// pulls further candidates until the buffer is full or the candidates run out. For
		// example, with a target of 3, one accepted and two rejected, the next pass takes two
		// more.
		while (buffer.size() < targetSize && hierarchyCandidateIt.hasNext()) {
			final List<HierarchyIdentifier> selectedHierarchies = new ArrayList<>();
			// Each pass takes only as many candidates as there are free slots, so the buffer never
			// exceeds targetSize.
			for (int i = 0; i < targetSize - buffer.size() && hierarchyCandidateIt.hasNext(); i++) {
				selectedHierarchies.add(hierarchyCandidateIt.next());
			}

			final List<ILocation> targetLocations =
					selectedHierarchies.stream()
							.map(
									hierarchyId -> {
										// Location hierarchy indexes are one less than the
										// hierarchy ordinal, as everywhere in this class.
										final int hierarchyIdx =
												HierarchiesUtil.getHierarchy(pivot, hierarchyId).getOrdinal() - 1;
										// The new path is one coordinate longer than the current
										// one, and its last slot stays null. The query therefore
										// returns every member of the next level of that hierarchy
										// under the current path.
										final Object[] newPath =
												new Object[locationWithSingleMembers.getLevelDepth(hierarchyIdx) + 1];
										LocationUtil.copyPath(locationWithSingleMembers, hierarchyIdx, newPath);
										return LocationUtil.createModifiedLocation(
												locationWithSingleMembers, hierarchyIdx, newPath);
									})
							.toList();

			final GetAggregatesQuery query =
					GetAggregatesQuery.builder()
							.locations(targetLocations)
							.measureSelections(List.of(autoExplainDrillDownConstants.getMeasureToCompare()))
							.build();

			final ICellSet results =
					QueryRunnerUtils.runQuery(
							pivot,
							query,
							autoExplainDrillDownConstants.getWidgetContextValues(),
							Map.of(ICubeFilter.class, autoExplainDrillDownConstants.getOriginalCubeFilters()));

			processResultAndExtractMembers(
					buffer,
					autoExplainDrillDownConstants,
					selectedHierarchies,
					locationWithSingleMembers,
					results,
					autoExplainParameters.getMaxMembersPerLevel());
		}

		// The queue's stream is not in priority order, so the selections are sorted explicitly by
		// member count.
		return buffer.stream()
				.limit(targetSize)
				.sorted(Comparator.comparing(selection -> selection.selectedMembers().size()))
				.toList();
	}

	private static IHierarchy extractHierarchyFromLocation(
			IActivePivotVersion pivot,
			List<HierarchyIdentifier> targetHierarchies,
			ILocation originalLocation,
			ILocation location) {
		for (HierarchyIdentifier targetHierarchy : targetHierarchies) {
			final IHierarchy hierarchy = HierarchiesUtil.getHierarchy(pivot, targetHierarchy);
			final int hierarchyIndex = hierarchy.getOrdinal() - 1;
			// Each target location deepens exactly one hierarchy compared with the original
			// location. The first hierarchy whose depth grew is therefore the one drilled for this
			// cell.
			if (location.getLevelDepth(hierarchyIndex) > originalLocation.getLevelDepth(hierarchyIndex)) {
				return hierarchy;
			}
		}

		throw new IxdaRoRuntimeException(
				"Could not find the hierarchy corresponding to the location "
						+ location
						+ " among the hierarchies "
						+ targetHierarchies);
	}

	private static Map<HierarchyIdentifier, Long> retrieveHierarchiesMembersCountFromCellSet(
			ICellSet result,
			Map<String, Pair<IMeasureMemberDescription, HierarchyIdentifier>> mapMeasureLevelIdentifier) {
		final Map<HierarchyIdentifier, Long> sizes = new HashMap<>();
		result.forEachCell(
				(location, measure, value) -> {
					if (mapMeasureLevelIdentifier.containsKey(measure)) {
						final HierarchyIdentifier hierarchyIdentifier =
								mapMeasureLevelIdentifier.get(measure).getRight();
						// The count query can return several cells for one measure, so the largest
						// count is kept. The cell value must be a Long.
						sizes.merge(hierarchyIdentifier, (Long) value, Math::max);
					}
					return true;
				});
		return sizes;
	}

	private static boolean hasRemainingLevels(
			Map.Entry<HierarchyIdentifier, Integer> initialHierarchyCounter, IActivePivotVersion pivot) {
		// We remove the dimension if it is after the max level depth
		// (retrieveLevelIdentifierFromHierarchyToLevelDepth returns null if it is the case)
		return MeasureDescriptionUtils.retrieveLevelIdentifierFromHierarchyToLevelDepth(pivot, initialHierarchyCounter)
				!= null;
	}

	private static void processResultAndExtractMembers(
			PriorityQueue<HierarchySelection> buffer,
			AutoExplainDrillDownConstants autoExplainDrillDownConstants,
			List<HierarchyIdentifier> targetHierarchies,
			ILocation originalLocation,
			ICellSet queryCellSet,
			int maxMemberPerLevel) {

		final List<Object> membersToCompare = autoExplainDrillDownConstants.getMembersToCompare();
		final ILevelInfo levelToCompare = autoExplainDrillDownConstants.getLevelToCompare();

		// Extraction of the distinct members of the said hierarchies from the result
		final Map<HierarchyIdentifier, Map<Object, List<MemberVariationCount>>> members = new HashMap<>();
		final String measureToCompareName = autoExplainDrillDownConstants.getMeasureToCompare();

		queryCellSet.forEachLocationWithReader(
				(location, i, values) -> {
					// Only the measure to compare is queried, so it is the single value read.
					final double queryValue = values.readDouble(0);

					final IHierarchy hierarchy =
							extractHierarchyFromLocation(
									autoExplainDrillDownConstants.getPivot(),
									targetHierarchies,
									originalLocation,
									location);

					final int hierarchyIndex = hierarchy.getOrdinal() - 1;
					final HierarchyIdentifier hierarchyIdentifier =
							hierarchy.getHierarchyInfo().getIdentifier();
					final int levelDepth = location.getLevelDepth(hierarchyIndex);

					final Map<Object, List<MemberVariationCount>> hierarchyMembers =
							members.computeIfAbsent(hierarchyIdentifier, (identifier) -> new HashMap<>());
					// The drilled member is the deepest coordinate of the deepened hierarchy.
					final Object member = location.getCoordinate(hierarchyIndex, levelDepth - 1);

					if (!member.toString().equals("_DATAMEMBER_")) {
						// The compared level's ordinal is used directly as the level index, while
						// its hierarchy ordinal is shifted by one.
						final Object memberInComparisonLevel =
								location.getCoordinate(
										levelToCompare.getHierarchyInfo().getOrdinal() - 1,
										levelToCompare.getOrdinal());

						// Slot 0 holds the first member to compare and slot 1 holds every other
						// member of the compared level. The stored list is copied before it is
						// updated, and a side with no cell keeps the zero placeholder.
						final ArrayList<MemberVariationCount> variancePerMember =
								hierarchyMembers.containsKey(member)
										? new ArrayList<>(hierarchyMembers.get(member))
										: new ArrayList<>(
												List.of(new MemberVariationCount(0, 0), new MemberVariationCount(0, 0)));

						if (memberInComparisonLevel.equals(membersToCompare.getFirst())) {
							variancePerMember.set(0, new MemberVariationCount(queryValue, 1));
						} else {
							variancePerMember.set(1, new MemberVariationCount(queryValue, 1));
						}

						hierarchyMembers.put(member, variancePerMember);
						members.put(hierarchyIdentifier, hierarchyMembers);
					}

					return true;
				},
				measureToCompareName);

		members.forEach(
				(hierarchyIdentifier, selectedMembers) -> {
					// A maximum of -1 disables the limit. A rejected hierarchy is only logged and
					// takes no slot in the buffer.
					if (maxMemberPerLevel != -1 && selectedMembers.size() > maxMemberPerLevel) {
						LoggerUtils.LOGGER_AUTOEXPLAIN
								.atInfo()
								.log(
										() ->
												"Hierarchy "
														+ hierarchyIdentifier.toDescription()
														+ " has "
														+ selectedMembers.size()
														+ " members at location "
														+ originalLocation
														+ ", which exceeds the maximum of "
														+ maxMemberPerLevel
														+ ", and will be ignored for drill-down analysis.");
					} else {
						// Variation is second side minus first side, and count is how many sides
						// had a cell. For example, first 10 and second 15 give variation 5 and
						// count 2, while a member seen only on the first side with 10 gives -10
						// and count 1.
						final Map<Object, MemberVariationCount> variancePerHierarchy = new HashMap<>();
						selectedMembers.forEach(
								(entry, variation) ->
										variancePerHierarchy.put(
												entry,
												new MemberVariationCount(
														variation.get(1).variation() - variation.getFirst().variation(),
														variation.get(1).count() + variation.getFirst().count())));

						buffer.add(new HierarchySelection(hierarchyIdentifier, variancePerHierarchy));
					}
				});
	}

	/**
	 * Expands the current location (the Member) {@code currentLocation} for hierarchies that return only one member.
	 * <ul>
	 *   <li>If expansion succeeds (several members are found), updates the level depth and stores the expanded members.</li>
	 *   <li>If expansion fails (no more levels or no usable member), the level depth goes to the last level and the hierarchy will be skipped.</li>
	 * </ul>
	 */
	private static Map<HierarchyIdentifier, Long> expandSingleMemberLocation(
			AutoExplainDrillDownConstants autoExplainDrillDownConstants,
			Member currentLocation,
			HierarchyIdentifierToLevelDepth hierarchyToLevelDepth,
			List<HierarchyIdentifier> hierarchiesWithOneMember,
			DrilldownEventRecorder eventRecorder) {
		final Map<HierarchyIdentifier, Long> expandedSizes = new HashMap<>();
		final IActivePivotVersion pivot = autoExplainDrillDownConstants.getPivot();

		// Create a copy without the column level for failfast queries
		final Member workingLocation = currentLocation.copy();
		// This copy is shared by every hierarchy in the loop. Members fixed while drilling one
		// hierarchy also narrow the queries made for the following ones.
		workingLocation.remove(autoExplainDrillDownConstants.getLevelToCompare().getIdentifier());

		for (final HierarchyIdentifier hierarchyIdentifier : hierarchiesWithOneMember) {
			final IAxisHierarchy axisHierarchy =
					(IAxisHierarchy) HierarchiesUtil.getHierarchy(pivot, hierarchyIdentifier);
			int levelDepth = hierarchyToLevelDepth.getLevelDepth(hierarchyIdentifier);

			final long memberCount =
					drillThroughSingleMemberLevels(
							autoExplainDrillDownConstants,
							hierarchyIdentifier,
							axisHierarchy,
							workingLocation,
							levelDepth,
							eventRecorder);

			// Both 0 (no data or _DATAMEMBER_) and 1 (no level left) count as failure, and neither
			// copies anything into currentLocation.
			if (memberCount > 1) {
				// Expansion succeeded!
				// Compute the actual max level that was reached
				int updatedLevelDepth =
						workingLocation.levels().stream()
								.filter(level -> level.getHierarchy().equals(hierarchyIdentifier))
								.mapToInt(level -> HierarchiesUtil.getLevel(pivot, level).getOrdinal() + 1)
								.max()
								.orElse(levelDepth);

				// Only copy the levels that are not already expressed in the current location
				for (final Map.Entry<LevelIdentifier, Object> entry : workingLocation.coordinates()) {
					if (!currentLocation.hasExpressedLevel(entry.getKey())) {
						currentLocation.addLocation(entry.getKey(), entry.getValue());
					}
				}

				// This also updates the caller's map, so the next step starts below the expanded
				// levels.
				hierarchyToLevelDepth.addHierarchyToLevelMap(hierarchyIdentifier, updatedLevelDepth);
				expandedSizes.put(hierarchyIdentifier, memberCount);
				LoggerUtils.LOGGER_AUTOEXPLAIN
						.atDebug()
						.log(
								() ->
										"Hierarchy "
												+ hierarchyIdentifier.toDescription()
												+ " expanded to level depth "
												+ updatedLevelDepth
												+ " with "
												+ memberCount
												+ " members");
			} else {
				// Expansion failed,  mark as fully explored
				hierarchyToLevelDepth.addHierarchyToLevelMap(
						hierarchyIdentifier, axisHierarchy.getLevels().size());
				LoggerUtils.LOGGER_AUTOEXPLAIN
						.atDebug()
						.log(
								() ->
										"Hierarchy "
												+ hierarchyIdentifier.toDescription()
												+ " is a dead end, marking as fully explored");
			}
		}

		return expandedSizes;
	}

	/**
	 * Tries to expand the levels of the hierarchy with failfast queries. If a query returns no data,
	 * we return 0 as we can't explain this level.
	 * If a query returns multiple members, return their count.
	 *
	 * <p>Creates temporary locations to query the next level's member. If a single member is found,
	 * adds it to {@code workingLocation}. This is repeated until:
	 * <ul>
	 *   <li>Multiple members found → success, return the count</li>
	 *   <li>No member at a level → cannot explain hierarchy</li>
	 *   <li>_DATAMEMBER_ member returned → cannot expand further, we can consider that we cannot explain this level either.</li>
	 *   <li>No level left → return 1</li>
	 * </ul>
	 */
	private static long drillThroughSingleMemberLevels(
			AutoExplainDrillDownConstants autoExplainDrillDownConstants,
			HierarchyIdentifier hierarchyIdentifier,
			IAxisHierarchy axisHierarchy,
			Member workingLocation,
			int levelDepth,
			DrilldownEventRecorder eventRecorder) {

		final IActivePivotVersion pivot = autoExplainDrillDownConstants.getPivot();
		final ILocationConverter locationConverter = pivot.getLocationConverter();
		// Any measure will do here, since only which members have cells is inspected.
		// contributors.COUNT is used when the cube declares no default measure.
		final String[] defaultMeasures = pivot.getDescription().getMeasuresDescription().getDefaultMeasures();
		final List<String> measureToUse;
		if (defaultMeasures.length == 0) {
			measureToUse = List.of("contributors.COUNT");
		} else {
			measureToUse = Arrays.asList(defaultMeasures);
		}

		// Loop until we find the multiple-member level (returns count > 1) or cannot further drill down
		while (hasRemainingLevels(Map.entry(hierarchyIdentifier, levelDepth), pivot)) {
			final LevelIdentifier levelId =
					MeasureDescriptionUtils.retrieveLevelIdentifierFromHierarchyToLevelDepth(
							pivot, Map.entry(hierarchyIdentifier, levelDepth));
			final ILevelInfo levelInfo = axisHierarchy.getLevels().get(levelDepth);

			// Create a temporary location WITHOUT modifying workingLocation
			final Member queryLocation = workingLocation.copy();
			// The null coordinate queries every member of the next level under the current working
			// path.
			queryLocation.addLocation(levelId, null);

			final ILocation wildcardLocation =
					locationConverter.convert(queryLocation.value(), true);

			final GetAggregatesQuery query =
					GetAggregatesQuery.builder()
							.locations(List.of(wildcardLocation))
							.measureSelections(measureToUse)
							.build();

			final ICellSet result =
					QueryRunnerUtils.runQuery(
							pivot,
							query,
							autoExplainDrillDownConstants.getWidgetContextValues(),
							Map.of(ICubeFilter.class, autoExplainDrillDownConstants.getOriginalCubeFilters()));

			// No cell at the next level means the hierarchy cannot explain the variation here.
			if (result == null || result.isEmpty()) {
				// No data found, we can't explain this level
				return 0L;
			}

			final int hierarchyOrdinal = levelInfo.getHierarchyInfo().getOrdinal() - 1;
			final int levelOrdinal = levelInfo.getOrdinal();
			final Set<Object> distinctMembers = new LinkedHashSet<>();

			result.forEachLocation(
					(IIndexProcedure) locationIndex -> {
						final Object coordinate = result.getCoordinate(locationIndex, hierarchyOrdinal, levelOrdinal);
						// Null coordinates are ignored, so only concrete members count toward the
						// distinct set.
						if (coordinate != null) {
							distinctMembers.add(coordinate);
						}
						return true;
					});

			if (distinctMembers.size() > 1) {
				// Multiple members found -> this is the level we can explain further
				return distinctMembers.size();
			} else if (distinctMembers.isEmpty()) {
				// No data, we can't explain further the variation for this hierarchy
				return 0L;
			}

			final Object member = distinctMembers.iterator().next();
			// levelDepth is reassigned below, so the logging lambda needs this effectively final
			// copy.
			final int currentLevelDepth = levelDepth; // Capture for lambda before increment

			if ("_DATAMEMBER_".equals(member)) {
				// Cannot expand further with datamember, we can't explain further
				LoggerUtils.LOGGER_AUTOEXPLAIN
						.atDebug()
						.log(
								() ->
										"Skipping hierarchy "
												+ hierarchyIdentifier.toDescription()
												+ ": single member is _DATAMEMBER_ at level depth "
												+ currentLevelDepth);
				return 0L;
			}

			// Found our single member -> add it to workingLocation and continue
			LoggerUtils.LOGGER_AUTOEXPLAIN
					.atDebug()
					.log(
							() ->
									"Expanding single-member level in hierarchy "
											+ hierarchyIdentifier.toDescription()
											+ ": member="
											+ member);
			// Fixing the single member here makes the next iteration query the level beneath it.
			workingLocation.addLocation(levelId, member);

			levelDepth++;

			// Record the member expansion in the drilldown event recorder
			eventRecorder.recordSingleMemberLevelExpanded(
					levelInfo.getName(),
					member,
					hierarchyIdentifier.getHierarchyName(),
					hierarchyIdentifier.getDimensionName());
		}
		// All levels were exhausted with one member each, which the caller treats as a failed
		// expansion.
		return 1L;
	}

	public record HierarchySelection(
			HierarchyIdentifier hierarchy, Map<Object, MemberVariationCount> selectedMembers) {
	}

	public record MemberVariationCount(double variation, int count) {
	}
}
