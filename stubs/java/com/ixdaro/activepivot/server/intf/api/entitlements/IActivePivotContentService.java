// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.intf.api.entitlements;

import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMdxElementDescription;

import java.util.Collection;

/** Stores the content of the cubes that users save: their MDX elements. */
public interface IActivePivotContentService {

	/**
	 * @param cubeName the cube
	 * @param uniqueName the unique name of a calculated member
	 * @return the saved member, or null when there is none of that name
	 */
	IDescriptionWithPermissions<ICalculatedMemberDescription> getCalculatedMember(
			String cubeName, String uniqueName);

	/**
	 * Saves an MDX element, replacing the one of the same unique name.
	 *
	 * @param cubeName the cube
	 * @param description the element
	 * @param owners who may change it, null for the current user
	 * @param readers who may read it, null for the current user
	 */
	void putMdxElement(
			String cubeName,
			IMdxElementDescription description,
			Collection<String> owners,
			Collection<String> readers);

	/**
	 * A saved description and who may see it.
	 *
	 * @param <T> the type of the description
	 */
	interface IDescriptionWithPermissions<T extends IMdxElementDescription> {

		/** @return the description */
		T getDescription();
	}
}
