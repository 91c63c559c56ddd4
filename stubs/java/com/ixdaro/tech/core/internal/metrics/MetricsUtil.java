// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.metrics;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

import java.util.function.ToDoubleFunction;

/** Sends metrics through the global OpenTelemetry meter. */
public final class MetricsUtil {

	private MetricsUtil() {}

	/** Name and attributes of a gauge. */
	public record GaugeInfo(String name, Attributes attributes) {}

	/** Registers a gauge reading {@code reader} on {@code object}; closing the result unregisters it. */
	public static <T> AutoCloseable registerGauge(
			final GaugeInfo info, final T object, final ToDoubleFunction<T> reader) {
		return meter()
				.gaugeBuilder(info.name())
				.buildWithCallback(m -> m.record(reader.applyAsDouble(object), info.attributes()));
	}

	/** Adds one to the counter {@code name}. */
	public static void sendCounter(final String name) {
		sendCounter(name, Attributes.empty());
	}

	/** Adds one to the counter {@code name} with the given attributes. */
	public static void sendCounter(final String name, final Attributes attributes) {
		meter().counterBuilder(name).build().add(1, attributes);
	}

	private static Meter meter() {
		return GlobalOpenTelemetry.getMeter("com.ixdaro");
	}
}
