// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.intf.internal.meta;

/** A member of a hierarchy, as the MDX engine sees it. */
public interface IMdxMember {

	/** @return the level of this member */
	IMdxLevel getLevel();

	/** @return the discriminator of this member (its value on its level) */
	Object getDiscriminator();

	/** @return the parent member, or null for a root member */
	IMdxMember getParent();

	/** @return the caption of this member */
	String getCaption();
}
