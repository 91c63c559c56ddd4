// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.observability;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

/** Runs a piece of work inside an OpenTelemetry span, optionally recording its duration. */
public final class Observability {

	/** Attribute naming the cube a piece of work is about. */
	public static final AttributeKey<String> CUBE_NAME = AttributeKey.stringKey("cube.name");

	private static final String INSTRUMENTATION_SCOPE = "com.ixdaro";

	private Observability() {}

	/** Starts describing the observed work {@code name}. */
	public static Observed observed(final String name) {
		return new Observed(name);
	}

	/** Work that may throw {@code E}. */
	@FunctionalInterface
	public interface ThrowingCallable<T, E extends Throwable> {

		T call() throws E;
	}

	/** The description of an observed piece of work. */
	public static final class Observed {

		private final String name;
		private final AttributesBuilder spanAttributes = Attributes.builder();
		private final AttributesBuilder metricTags = Attributes.builder();
		private boolean duration;

		private Observed(final String name) {
			this.name = name;
		}

		/** Adds an attribute to the span; a null value is left out. */
		public <T> Observed attr(final AttributeKey<T> key, final T value) {
			if (value != null) {
				spanAttributes.put(key, value);
			}
			return this;
		}

		/** Also records the duration of the work, in seconds, as a histogram named after the work. */
		public Observed duration() {
			this.duration = true;
			return this;
		}

		/** Adds a tag to the duration metric; a null value is left out. */
		public <T> Observed tag(final AttributeKey<T> key, final T value) {
			if (value != null) {
				metricTags.put(key, value);
			}
			return this;
		}

		/** Runs the work in its span and returns its result. */
		public <T, E extends Throwable> T call(final ThrowingCallable<T, E> work) throws E {
			final Span span =
					GlobalOpenTelemetry.getTracer(INSTRUMENTATION_SCOPE)
							.spanBuilder(name)
							.setAllAttributes(spanAttributes.build())
							.startSpan();
			final long start = System.nanoTime();
			try (Scope ignored = span.makeCurrent()) {
				return work.call();
			} catch (final Throwable t) {
				span.recordException(t);
				span.setStatus(StatusCode.ERROR);
				throw t;
			} finally {
				span.end();
				if (duration) {
					GlobalOpenTelemetry.getMeter(INSTRUMENTATION_SCOPE)
							.histogramBuilder(name + ".duration")
							.setUnit("s")
							.build()
							.record((System.nanoTime() - start) / 1e9, metricTags.build());
				}
			}
		}
	}
}
