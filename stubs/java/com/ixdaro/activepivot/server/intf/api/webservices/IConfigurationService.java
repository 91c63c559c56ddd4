// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.intf.api.webservices;

import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;

import java.util.Collection;

/** Saves the MDX elements users add to cubes. */
public interface IConfigurationService {

	/**
	 * Saves a new calculated member.
	 *
	 * @param cubeName the cube
	 * @param description the member
	 * @param owners who may change it, null for the current user
	 * @param readers who may read it, null for the current user
	 */
	void createCalculatedMember(
			String cubeName,
			ICalculatedMemberDescription description,
			Collection<String> owners,
			Collection<String> readers);

	/**
	 * Removes a saved calculated member.
	 *
	 * @param cubeName the cube
	 * @param uniqueName the unique name of the member
	 */
	void removeCalculatedMember(String cubeName, String uniqueName);

	/** @return the saved calculated members of a cube that the current user may read */
	ElementsWithPermissions getCalculatedMembers(String cubeName);

	/** @return the saved named sets of a cube that the current user may read */
	ElementsWithPermissions getNamedSets(String cubeName);

	/** @return the saved KPIs of a cube that the current user may read */
	ElementsWithPermissions getKpis(String cubeName);
}
