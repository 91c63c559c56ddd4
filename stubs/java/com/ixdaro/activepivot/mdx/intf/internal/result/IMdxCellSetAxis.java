// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.intf.internal.result;

import com.ixdaro.activepivot.mdx.intf.internal.eval.ITuple;

import java.util.Iterator;

/** An axis of an MDX cell set: its tuples, in order. */
public interface IMdxCellSetAxis extends Iterable<ITuple> {

	@Override
	IMdxCellSetAxisIterator iterator();

	/** Iterates over the tuples of an axis. */
	interface IMdxCellSetAxisIterator extends Iterator<ITuple> {
	}
}
