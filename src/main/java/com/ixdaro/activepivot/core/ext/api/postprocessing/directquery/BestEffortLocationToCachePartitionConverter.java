package com.ixdaro.activepivot.core.ext.api.postprocessing.directquery;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.directquery.api.cache.CachePartition;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Best effort implementation of {@link ILocationToCachePartitionConverter}.
 * In general, it is not possible to know which cache partition should be prefetched for a given location, because the partition could depend on the filter.
 * The converter will return a partition only if it can be obviously determined (if the axis restricts for example `region: Continent` to `Europe`), and if all levels of the partition are restricted or above the location level.
 */
public final class BestEffortLocationToCachePartitionConverter
		implements ILocationToCachePartitionConverter {

	private final List<LevelIdentifier> levelsInCachePartition;

	/**
	 * Creates a converter.
	 *
	 * @param levelsInCachePartition the list of levels in the cache partition
	 */
	public BestEffortLocationToCachePartitionConverter(
			final List<LevelIdentifier> levelsInCachePartition) {
		this.levelsInCachePartition = levelsInCachePartition;
	}

	@Override
	public Collection<CachePartition> convert(
			final ILocation location,
			final ICubeFilter cubeFilter,
			final IActivePivot activePivot) {

		// Retrieve the values of the levels in the cache partition
		final List<ILevelInfo> levelInfos = this.levelsInCachePartition.stream()
				.map(lvl -> HierarchiesUtil.getLevel(activePivot, lvl))
				.toList();

		// One value per configured level, in the same order, so the partition values line up with
		// levelsInCachePartition; null marks a level that has no single value.
		final List<Object> values = levelInfos.stream()
				.map(level ->
						retrieveValue(
								activePivot,
								location,
								cubeFilter,
								level
						))
				.toList();

		// If one level is not restricted, return an empty list
		if (values.stream().anyMatch(Objects::isNull)) {
			// An empty result only means nothing is prefetched for this location. With no
			// configured levels this check passes and a partition with no values is returned.
			return List.of();
		}

		// If all levels are restricted, return the cache partition
		return List.of(new CachePartition(values));
	}

	/**
	 * Returns the single value of the level for this location and filter, or null when neither
	 * pins the level to exactly one value.
	 */
	private @Nullable Object retrieveValue(
			final IActivePivot activePivot,
			final ILocation location,
			final ICubeFilter cubeFilter,
			final ILevelInfo level) {
		// If the location is at or below the level, its coordinate can be used directly
		if (LocationUtil.isAtOrBelowLevel(location, level)) {
			final Object coord = LocationUtil.getCoordinate(location, level);

			// A range member covers several values at once, so it gives no single partition value
			// and is treated like an unrestricted level.
			return (
					LocationUtil.isRangeMember(coord))
					? null
					: coord;
		}

		// If the filter restricts the level, get the discriminator
		if (cubeFilter.isHierarchyRestricted(level.getIdentifier().getHierarchy())) {
			// The level's hierarchy must be an axis hierarchy for this cast to hold.
			final IAxisHierarchy hierarchy = (IAxisHierarchy) HierarchiesUtil.getHierarchy(activePivot, level.getHierarchyInfo());
			// Collected into a set of discriminators, so several members sharing one discriminator
			// still count as a single value.
			final Set<Object> discriminators =
					cubeFilter.retrieveMembers(hierarchy, level.getOrdinal()).stream()
							.map(IAxisMember::getDiscriminator)
							.collect(Collectors.toSet());

			// Use the only member of the level if available
			if (discriminators.size() == 1) {
				// Zero or several allowed values fall through and yield null.
				return discriminators.iterator().next();
			}
		}

		// Else, the level is not restricted
		return null;
	}

}
