// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.cellset;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The result of an MDX query in JSON: its axes (each a list of positions, a position being one
 * member per hierarchy of the axis) and its non-empty cells, each at an ordinal that runs over the
 * positions of the first axis fastest.
 */
public class JsonCellSetData {

	private List<Axis> axes = new ArrayList<>();
	private List<Cell> cells = new ArrayList<>();

	public JsonCellSetData() {}

	public JsonCellSetData(final List<Axis> axes, final List<Cell> cells) {
		this.axes = axes;
		this.cells = cells;
	}

	public List<Axis> getAxes() {
		return this.axes;
	}

	public void setAxes(final List<Axis> axes) {
		this.axes = axes;
	}

	public List<Cell> getCells() {
		return this.cells;
	}

	public void setCells(final List<Cell> cells) {
		this.cells = cells;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof JsonCellSetData other
				&& Objects.equals(this.axes, other.axes)
				&& Objects.equals(this.cells, other.cells);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.axes, this.cells);
	}

	@Override
	public String toString() {
		return "JsonCellSetData[axes=" + this.axes + ", cells=" + this.cells + "]";
	}

	/**
	 * An axis of the result.
	 *
	 * @param id the index of the axis: 0 for COLUMNS, 1 for ROWS, -1 for the slicer
	 * @param hierarchies the hierarchies of the axis
	 * @param positions the positions of the axis, each one member per hierarchy
	 */
	public record Axis(int id, List<Hierarchy> hierarchies, List<List<Member>> positions) {}

	/**
	 * A hierarchy of an axis.
	 *
	 * @param dimension the name of its dimension
	 * @param hierarchy its name
	 */
	public record Hierarchy(String dimension, String hierarchy) {}

	/**
	 * A member of a position.
	 *
	 * @param namePath the names of the member and its ancestors, from the root down
	 * @param captionPath their captions
	 */
	public record Member(List<String> namePath, List<String> captionPath) {}

	/**
	 * A cell of the result.
	 *
	 * @param ordinal the ordinal of the cell
	 * @param value its value
	 * @param formattedValue its value as text
	 */
	public record Cell(int ordinal, Object value, String formattedValue) {}
}
