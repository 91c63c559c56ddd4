// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.impl.internal.eval.impl;

import com.ixdaro.activepivot.mdx.intf.internal.meta.IMdxMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Helpers on MDX members. */
public final class Members {

	private Members() {}

	/**
	 * @param member a member
	 * @return the captions of the member's ancestors and of the member, from the root down
	 */
	public static List<String> captionPath(final IMdxMember member) {
		final List<String> path = new ArrayList<>();
		for (IMdxMember current = member; current != null; current = current.getParent()) {
			path.add(current.getCaption());
		}
		Collections.reverse(path);
		return path;
	}
}
