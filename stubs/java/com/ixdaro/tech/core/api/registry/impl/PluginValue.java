// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.registry.impl;

import com.ixdaro.tech.core.api.registry.IPluginValue;

import java.util.Objects;

/** Base plugin value: two values are equal when they have the same class and the same key. */
public abstract class PluginValue implements IPluginValue {

	protected PluginValue() {}

	/** The key, as text. */
	@Override
	public String description() {
		return String.valueOf(key());
	}

	@Override
	public boolean equals(final Object other) {
		return other != null && other.getClass() == getClass() && Objects.equals(key(), ((IPluginValue) other).key());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), key());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + key() + "]";
	}
}
