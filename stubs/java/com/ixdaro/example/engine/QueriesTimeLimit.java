// Example host's cube engine (stand-in for a host context value): the time limit of a query, in seconds.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.impl.api.context.impl.SimpleContextValueTranslator;
import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.Map;

/** The seconds a query may run before it fails with a timeout. */
public final class QueriesTimeLimit extends AContextValue {

	private static final long serialVersionUID = 1L;
	private final int seconds;

	public QueriesTimeLimit(final int seconds) {
		this.seconds = seconds;
	}

	public int seconds() {
		return seconds;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return QueriesTimeLimit.class;
	}

	/** Reads {@code queriesTimeLimit} (an integer). */
	public static final class Translator extends SimpleContextValueTranslator<Integer, QueriesTimeLimit> {

		public static final String KEY = "queriesTimeLimit";

		@Override
		public String key() {
			return KEY;
		}

		@Override
		public Class<QueriesTimeLimit> getContextInterface() {
			return QueriesTimeLimit.class;
		}

		@Override
		public Map<String, String> getAvailableProperties() {
			return Map.of(KEY, "INTEGER");
		}

		@Override
		public Map<String, String> getAvailablePropertiesDescription() {
			return Map.of(KEY, "The longest time a query may run, in seconds");
		}

		@Override
		public Map<String, String> getAvailablePropertiesCategory() {
			return Map.of(KEY, "Queries");
		}

		@Override
		protected QueriesTimeLimit createInstance(final Integer content) {
			return new QueriesTimeLimit(content);
		}

		@Override
		protected Integer getContent(final QueriesTimeLimit instance) {
			return instance.seconds;
		}

		@Override
		protected String format(final Integer content) {
			return content.toString();
		}

		@Override
		protected Integer parse(final String property) {
			return Integer.valueOf(property.trim());
		}
	}
}
