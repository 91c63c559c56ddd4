// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import java.util.Objects;

/** A context value set on a cube: its name and its value as text. */
public class JsonContextValue {

	private String name;
	private String value;

	public JsonContextValue() {}

	public JsonContextValue(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof JsonContextValue other
				&& Objects.equals(this.name, other.name)
				&& Objects.equals(this.value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.value);
	}

	@Override
	public String toString() {
		return "JsonContextValue[name=" + this.name + ", value=" + this.value + "]";
	}
}
