package com.ixdaro.ai.chat.private_.toolbox.utils;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.server.impl.private_.builder.discovery.impl.CatalogDiscoveryBuilder;
import com.ixdaro.activepivot.server.json.api.discovery.CubeDiscovery;
import com.ixdaro.ai.chat.private_.service.utils.LoggerUtils;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.Collection;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.springframework.ai.chat.model.ToolContext;

/**
 * Utility class for tool-related operations in the chat service.
 *
 * <p>This utility class extracts common functionality used across different tools
 * to avoid code duplication and provide consistent behavior.
 */
@UtilityClass
public class ToolsUtils {

	/**
	 * Gets the item of the collection whose string form is closest to the target's, by Levenshtein distance.
	 */
	public static <T> T getClosestMatch(final Collection<? extends T> collection, final Object target) {
		// An empty collection returns null. On equal distances the item met first is kept, because
		// the comparison is strict.
		int distance = Integer.MAX_VALUE;
		T closestMatch = null;
		for (final T item : collection) {
			final int currentDistance = StringUtil.distanceLevenshtein(item.toString(), target.toString());
			if (currentDistance < distance) {
				distance = currentDistance;
				closestMatch = item;
			}
		}
		return closestMatch;
	}


	/**
	 * Retrieves the conversation ID from the tool context.
	 *
	 * @param toolContext The tool context containing the conversation ID
	 * @return The conversation ID, or null if not found
	 */
	public static String retrieveConversationId(final ToolContext toolContext) {
		// A missing key and a key mapped to null both lead to null.
		final Object conversationId = toolContext.getContext().getOrDefault("conversationId", null);
		if (conversationId == null) {
			LoggerUtils.CHAT_LOGGER.atDebug().log("No conversation ID found in tool context");
			return null;
		}
		// A non-string identifier is returned in its toString form.
		return conversationId.toString();
	}

	/**
	 * Returns a Java {@link Stream} of all the {@link IMultiVersionActivePivot} accessible by the current user.
	 */
	public static Stream<IMultiVersionActivePivot> getStreamOfGrantedCubes(final IActivePivotManager manager) {
		// Each cube is fetched again by its key, and cubes whose context denies access to the
		// current user are dropped.
		return manager.getActivePivots()
			.keySet()
			.stream()
			.map(manager::getActivePivot)
			.filter(ap -> AllFilters.isAccessGranted(ap.getContext()));
	}

	/**
	 * Creates a {@link CubeDiscovery} object for the specified cube.
	 *
	 * @param activePivotManager the active pivot manager to retrieve cubes from
	 * @param cubeName the name of the cube to create discovery for
	 * @return a CubeDiscovery object containing the discovered cube information
	 */
	public static CubeDiscovery getCubeDiscovery(final IActivePivotManager activePivotManager, final String cubeName) {
		// Neither existence nor access is checked here, unlike DiscoveryUtils.getCube, and a
		// discovery is built on every call.
		return CatalogDiscoveryBuilder.createCubeDiscovery(activePivotManager.getActivePivot(cubeName));
	}

}
