// Example host's cube engine (stand-in for the host's MDX engine): parses a small MDX subset.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.intf.api.mdx.MdxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The MDX subset: {@code SELECT [NON EMPTY] set ON COLUMNS [, [NON EMPTY] set ON ROWS] FROM [cube]
 * [WHERE tuple]}, a set being members, {@code {...}} lists, {@code (...)} tuples, {@code *} or
 * {@code CrossJoin(a, b)}; a member {@code [Measures].[m]}, {@code [D].[H].[Level].[name]} or
 * {@code [D].[H].[AllMember].[a].[b]}, optionally followed by {@code .Children};
 * {@code [D].[H].[Level].Members}, {@code [D].[H].Members}, {@code [Measures].Members}. Names
 * match regardless of case. Calculated measures are {@code + - * /} of measures and numbers.
 */
final class Mdx {

	/** A measure of a tuple. */
	record MeasureRef(String name) {}

	/** An axis: 0 for COLUMNS, 1 for ROWS; its tuples, each a list of members and measures. */
	record Axis(int id, boolean nonEmpty, List<List<Object>> tuples) {}

	record Query(Cube cube, List<Axis> axes, List<Object> slicer, boolean hasWhere) {}

	private record Token(char kind, String text) {
		boolean is(final char kind, final String text) {
			return this.kind == kind && this.text.equalsIgnoreCase(text);
		}
	}

	private final List<Token> tokens;
	private final Cube cube;
	private int position;

	private Mdx(final List<Token> tokens, final Cube cube) {
		this.tokens = tokens;
		this.cube = cube;
	}

	/** Parses a SELECT statement of the subset on the cube named after FROM. */
	static Query parse(final String mdx, final Function<String, Cube> cubes) throws MdxException {
		if (mdx == null || mdx.isBlank()) {
			throw new MdxException("Empty MDX statement.");
		}
		final List<Token> tokens = tokenize(mdx);
		String cubeName = null;
		for (int i = 0; i + 1 < tokens.size() && cubeName == null; i++) {
			// Standard MDX also accepts plain identifiers such as FROM Sales, but here only a
			// bracketed name directly after FROM is taken as the cube, so an unbracketed cube name
			// gives the "Only SELECT ... FROM [cube]" error.
			if (tokens.get(i).is('W', "FROM") && tokens.get(i + 1).kind == 'I') {
				cubeName = tokens.get(i + 1).text;
			}
		}
		if (cubeName == null) {
			throw new MdxException("Only SELECT ... FROM [cube] statements are supported.");
		}
		final Cube cube = cubes.apply(cubeName);
		if (cube == null) {
			throw new MdxException("Unknown cube [" + cubeName + "].");
		}
		return new Mdx(tokens, cube).query();
	}

	private static List<Token> tokenize(final String text) throws MdxException {
		final List<Token> tokens = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			final char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '[') {
				final StringBuilder name = new StringBuilder();
				i++;
				while (true) {
					if (i >= text.length()) {
						throw new MdxException("Unclosed [ in the MDX statement.");
					}
					if (text.charAt(i) == ']') {
						if (i + 1 < text.length() && text.charAt(i + 1) == ']') {
							name.append(']');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					name.append(text.charAt(i++));
				}
				tokens.add(new Token('I', name.toString()));
			} else if (Character.isLetter(c) || c == '_') {
				final int start = i;
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
					i++;
				}
				tokens.add(new Token('W', text.substring(start, i)));
			} else if (Character.isDigit(c)) {
				final int start = i;
				while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
					i++;
				}
				tokens.add(new Token('N', text.substring(start, i)));
			} else if ("{}(),.*+-/".indexOf(c) >= 0) {
				tokens.add(new Token('S', String.valueOf(c)));
				i++;
			} else {
				// Quoted strings, the & key prefix and the : range operator are standard MDX but
				// have no token here, so any of them fails at this point.
				throw new MdxException("Unsupported character '" + c + "' in the MDX statement.");
			}
		}
		tokens.add(new Token('E', "end of statement"));
		return tokens;
	}

	private Token next() {
		return tokens.get(Math.min(position++, tokens.size() - 1));
	}

	private boolean accept(final char kind, final String text) {
		if (tokens.get(position).is(kind, text)) {
			position++;
			return true;
		}
		return false;
	}

	private void expect(final char kind, final String text) throws MdxException {
		if (!accept(kind, text)) {
			throw unexpected("'" + text + "'");
		}
	}

	private MdxException unexpected(final String expected) {
		return new MdxException("Unsupported MDX: expected " + expected + " but found '" + tokens.get(position).text
				+ "'. The supported subset is SELECT sets ON COLUMNS/ROWS FROM [cube] [WHERE tuple].");
	}

	private Query query() throws MdxException {
		// Standard MDX allows a WITH clause before SELECT to define calculated members or sets,
		// but here any statement that does not open with SELECT fails.
		expect('W', "SELECT");
		final List<Axis> axes = new ArrayList<>();
		if (!tokens.get(position).is('W', "FROM")) {
			do {
				final Axis axis = axis();
				if (axes.stream().anyMatch(other -> other.id() == axis.id())) {
					throw new MdxException("The axis " + axis.id() + " is given twice.");
				}
				axes.add(axis);
			} while (accept('S', ","));
		}
		expect('W', "FROM");
		if (next().kind != 'I') {
			position--;
			throw unexpected("a [cube] name");
		}
		List<Object> slicer = List.of();
		final boolean hasWhere = accept('W', "WHERE");
		if (hasWhere) {
			final List<List<Object>> tuples = set();
			if (tuples.size() != 1) {
				throw new MdxException("The WHERE clause must be a single tuple.");
			}
			slicer = tuples.getFirst();
		}
		if (tokens.get(position).kind != 'E') {
			throw unexpected("the end of the statement");
		}
		return new Query(cube, axes, slicer, hasWhere);
	}

	private Axis axis() throws MdxException {
		boolean nonEmpty = false;
		if (accept('W', "NON")) {
			expect('W', "EMPTY");
			nonEmpty = true;
		}
		final List<List<Object>> tuples = set();
		expect('W', "ON");
		final Token name = next();
		// Axes are accepted by name or by number, 0 or 1 only; the standard PAGES, SECTIONS and
		// CHAPTERS axes and AXIS(n) all fail here.
		final int id = switch (name.text.toUpperCase(Locale.ROOT)) {
			case "COLUMNS", "0" -> 0;
			case "ROWS", "1" -> 1;
			default -> throw new MdxException("Only the COLUMNS and ROWS axes are supported, not " + name.text + ".");
		};
		return new Axis(id, nonEmpty, tuples);
	}

	private List<List<Object>> set() throws MdxException {
		List<List<Object>> tuples = setTerm();
		while (accept('S', "*")) {
			tuples = crossJoin(tuples, setTerm());
		}
		return tuples;
	}

	private List<List<Object>> setTerm() throws MdxException {
		if (accept('S', "{")) {
			final List<List<Object>> tuples = new ArrayList<>();
			if (!accept('S', "}")) {
				do {
					tuples.addAll(set());
				} while (accept('S', ","));
				expect('S', "}");
			}
			return tuples;
		}
		if (accept('W', "CROSSJOIN")) {
			expect('S', "(");
			final List<List<Object>> left = set();
			expect('S', ",");
			final List<List<Object>> right = set();
			expect('S', ")");
			return crossJoin(left, right);
		}
		if (accept('S', "(")) {
			List<List<Object>> tuples = set();
			while (accept('S', ",")) {
				tuples = crossJoin(tuples, set());
			}
			expect('S', ")");
			return tuples;
		}
		return member();
	}

	private static List<List<Object>> crossJoin(final List<List<Object>> left, final List<List<Object>> right) {
		final List<List<Object>> tuples = new ArrayList<>();
		for (final List<Object> a : left) {
			for (final List<Object> b : right) {
				final List<Object> tuple = new ArrayList<>(a);
				tuple.addAll(b);
				tuples.add(tuple);
			}
		}
		return tuples;
	}

	private List<List<Object>> member() throws MdxException {
		final List<String> names = new ArrayList<>();
		String function = null;
		// Unlike standard MDX, plain names such as Measures.Sales are not accepted; each part of a
		// member must be bracketed.
		if (tokens.get(position).kind != 'I') {
			throw unexpected("a [name]");
		}
		names.add(next().text);
		while (function == null && accept('S', ".")) {
			final Token token = next();
			if (token.kind == 'I') {
				names.add(token.text);
			} else if (token.is('W', "Members") || token.is('W', "Children")) {
				function = token.text.toUpperCase(Locale.ROOT);
			} else {
				position--;
				throw unexpected("a [name], Members or Children");
			}
		}
		return resolve(names, function).stream().map(member -> List.of(member)).toList();
	}

	private List<Object> resolve(final List<String> names, final String function) throws MdxException {
		final String text = String.join(".", names);
		if (names.getFirst().equalsIgnoreCase("Measures")) {
			if (names.size() == 1 && "MEMBERS".equals(function)) {
				return cube.measures.keySet().stream().<Object>map(MeasureRef::new).toList();
			}
			if (names.size() == 2 && function == null) {
				return List.of(new MeasureRef(names.get(1)));
			}
			throw new MdxException("Unsupported measure expression [" + text + "].");
		}
		final Hierarchy hierarchy = names.size() < 2 ? null : cube.axes.stream()
				.filter(h -> h.getIdentifier().getDimensionName().equalsIgnoreCase(names.get(0))
						&& h.getIdentifier().getHierarchyName().equalsIgnoreCase(names.get(1)))
				.findFirst().orElse(null);
		if (hierarchy == null) {
			throw new MdxException("No hierarchy [Dimension].[Hierarchy] found in " + text + ".");
		}
		final List<String> rest = names.subList(2, names.size());
		if (rest.isEmpty()) {
			if ("MEMBERS".equals(function)) {
				final List<Object> members = new ArrayList<>();
				for (int l = 1; l < hierarchy.getLevels().size(); l++) {
					members.addAll(hierarchy.members(l));
				}
				return members;
			}
			return apply(hierarchy.getDefaultMember(), function, text);
		}
		if (rest.getFirst().equalsIgnoreCase(Hierarchy.ALL)) {
			AxisMember member = hierarchy.getDefaultMember();
			for (final String name : rest.subList(1, rest.size())) {
				member = member.children.stream().filter(child -> child.getName().equalsIgnoreCase(name)).findFirst()
						.orElseThrow(() -> new MdxException("No member " + text + "."));
			}
			return apply(member, function, text);
		}
		final Level level = (Level) hierarchy.getLevels().stream()
				.skip(1)
				.filter(l -> l.getName().equalsIgnoreCase(rest.getFirst()))
				.findFirst()
				.orElseThrow(() -> new MdxException("No level " + rest.getFirst() + " in " + hierarchy + " (" + text + ")."));
		if (rest.size() == 1 && "MEMBERS".equals(function)) {
			return List.copyOf(hierarchy.members(level.getOrdinal()));
		}
		if (rest.size() == 2) {
			final AxisMember member = hierarchy.members(level.getOrdinal()).stream()
					.filter(m -> m.getName().equalsIgnoreCase(rest.get(1)))
					.findFirst()
					.orElseThrow(() -> new MdxException("No member " + text + "."));
			return apply(member, function, text);
		}
		throw new MdxException("Unsupported member expression " + text + ".");
	}

	private static List<Object> apply(final AxisMember member, final String function, final String text) throws MdxException {
		if (function == null) {
			return List.of(member);
		}
		if (function.equals("CHILDREN")) {
			return List.copyOf(member.children);
		}
		throw new MdxException("Unsupported expression " + text + ".Members on a member.");
	}

	/**
	 * The value of an arithmetic of measures and numbers; a missing measure value counts as 0 in a
	 * sum, makes a product or quotient missing; a division by zero is missing.
	 */
	static Double calculate(final String expression, final Function<String, Object> measureValues) throws MdxException {
		final Mdx parser = new Mdx(tokenize(expression), null);
		final Double value = parser.sum(measureValues);
		if (parser.tokens.get(parser.position).kind != 'E') {
			throw parser.unexpected("an arithmetic of [Measures].[name] and numbers");
		}
		return value;
	}

	private Double sum(final Function<String, Object> values) throws MdxException {
		Double value = product(values);
		while (true) {
			if (accept('S', "+")) {
				final Double right = product(values);
				value = value == null && right == null ? null : zero(value) + zero(right);
			} else if (accept('S', "-")) {
				final Double right = product(values);
				value = value == null && right == null ? null : zero(value) - zero(right);
			} else {
				return value;
			}
		}
	}

	private Double product(final Function<String, Object> values) throws MdxException {
		Double value = factor(values);
		while (true) {
			if (accept('S', "*")) {
				final Double right = factor(values);
				value = value == null || right == null ? null : value * right;
			} else if (accept('S', "/")) {
				final Double right = factor(values);
				value = value == null || right == null || right == 0 ? null : value / right;
			} else {
				return value;
			}
		}
	}

	private Double factor(final Function<String, Object> values) throws MdxException {
		if (accept('S', "-")) {
			final Double value = factor(values);
			return value == null ? null : -value;
		}
		if (accept('S', "(")) {
			final Double value = sum(values);
			expect('S', ")");
			return value;
		}
		final Token token = next();
		if (token.kind == 'N') {
			return Double.valueOf(token.text);
		}
		if (token.kind == 'I' && token.text.equalsIgnoreCase("Measures") && accept('S', ".") && tokens.get(position).kind == 'I') {
			final Object value = values.apply(next().text);
			return value == null ? null : ((Number) value).doubleValue();
		}
		position--;
		throw unexpected("a number, [Measures].[name] or (");
	}

	private static double zero(final Double value) {
		return value == null ? 0 : value;
	}
}
