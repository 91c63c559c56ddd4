// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.intf.internal.meta;

/** A hierarchy of a cube, as the MDX engine sees it. */
public interface IMdxHierarchy {
}
