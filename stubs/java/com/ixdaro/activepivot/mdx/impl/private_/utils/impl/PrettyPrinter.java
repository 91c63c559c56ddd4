// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.mdx.impl.private_.utils.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Prints results as text. */
public final class PrettyPrinter {

	private PrettyPrinter() {}

	/**
	 * A two-axis text table: axis 0 holds the column headers, axis 1 the row headers, and each cell is
	 * set at its {column, row} coordinates.
	 */
	public static final class TablePrinter {

		private final List<Map<Integer, String[]>> tuples = List.of(new TreeMap<>(), new TreeMap<>());
		private final Map<List<Integer>, String> values = new HashMap<>();

		/**
		 * Sets the header of a position of an axis.
		 *
		 * @param axis 0 for the columns, 1 for the rows
		 * @param position the position on that axis
		 * @param captions the captions of the header, one per line (columns) or per column (rows)
		 */
		public void setTuple(final int axis, final int position, final String[] captions) {
			this.tuples.get(axis).put(position, captions);
		}

		/**
		 * Sets the text of a cell.
		 *
		 * @param coordinates the column then the row of the cell
		 * @param value the text of the cell
		 */
		public void setValue(final int[] coordinates, final String value) {
			this.values.put(Arrays.stream(coordinates).boxed().toList(), value);
		}

		/**
		 * Prints the table: the column headers, then one line per row.
		 *
		 * @param writer where to print
		 */
		public void print(final Writer writer) {
			final int columnCount = Math.max(size(this.tuples.get(0)), maxCoordinate(0) + 1);
			final int rowCount = Math.max(size(this.tuples.get(1)), maxCoordinate(1) + 1);
			final int rowHeaderWidth = this.tuples.get(1).values().stream()
					.mapToInt(captions -> captions.length)
					.max()
					.orElse(0);
			final boolean withRowHeaders = this.tuples.get(1).values().stream()
					.flatMap(Arrays::stream)
					.anyMatch(caption -> caption != null && !caption.isEmpty());
			final int headerDepth = this.tuples.get(0).values().stream()
					.mapToInt(captions -> captions.length)
					.max()
					.orElse(0);

			final List<List<String>> lines = new ArrayList<>();
			for (int depth = 0; depth < headerDepth; depth++) {
				final List<String> line = new ArrayList<>();
				if (withRowHeaders) {
					for (int i = 0; i < rowHeaderWidth; i++) {
						line.add("");
					}
				}
				for (int column = 0; column < columnCount; column++) {
					line.add(caption(this.tuples.get(0).get(column), depth));
				}
				lines.add(line);
			}
			for (int row = 0; row < rowCount; row++) {
				final List<String> line = new ArrayList<>();
				if (withRowHeaders) {
					for (int i = 0; i < rowHeaderWidth; i++) {
						line.add(caption(this.tuples.get(1).get(row), i));
					}
				}
				for (int column = 0; column < columnCount; column++) {
					final String value = this.values.get(List.of(column, row));
					line.add(value == null ? "" : value);
				}
				lines.add(line);
			}

			final int width = lines.stream().mapToInt(List::size).max().orElse(0);
			final int[] widths = new int[width];
			for (final List<String> line : lines) {
				for (int i = 0; i < line.size(); i++) {
					widths[i] = Math.max(widths[i], line.get(i).length());
				}
			}
			try {
				for (final List<String> line : lines) {
					final StringBuilder text = new StringBuilder("|");
					for (int i = 0; i < line.size(); i++) {
						text.append(' ').append(line.get(i)).append(" ".repeat(widths[i] - line.get(i).length())).append(" |");
					}
					writer.write(text.append(System.lineSeparator()).toString());
				}
				writer.flush();
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private static int size(final Map<Integer, String[]> tuples) {
			return tuples.isEmpty() ? 0 : ((TreeMap<Integer, String[]>) tuples).lastKey() + 1;
		}

		private int maxCoordinate(final int axis) {
			return this.values.keySet().stream().mapToInt(coordinates -> coordinates.get(axis)).max().orElse(-1);
		}

		private static String caption(final String[] captions, final int index) {
			if (captions == null || index >= captions.length || captions[index] == null) {
				return "";
			}
			return captions[index];
		}
	}
}
