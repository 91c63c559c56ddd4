// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.intf.internal.statement;

/** The name of an axis of an MDX statement, with its index. */
public interface IAxisName {

	IAxisName SLICER = StandardAxisName.SLICER;
	IAxisName COLUMNS = StandardAxisName.COLUMNS;
	IAxisName ROWS = StandardAxisName.ROWS;
	IAxisName PAGES = StandardAxisName.PAGES;
	IAxisName CHAPTERS = StandardAxisName.CHAPTERS;
	IAxisName SECTIONS = StandardAxisName.SECTIONS;

	/** @return the index of the axis: 0 for COLUMNS, 1 for ROWS, ..., -1 for the slicer */
	int getIndex();

	/** The axes an MDX statement names. */
	enum StandardAxisName implements IAxisName {
		SLICER(-1),
		COLUMNS(0),
		ROWS(1),
		PAGES(2),
		CHAPTERS(3),
		SECTIONS(4);

		private final int index;

		StandardAxisName(final int index) {
			this.index = index;
		}

		@Override
		public int getIndex() {
			return this.index;
		}
	}
}
