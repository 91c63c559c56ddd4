// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A context value set on a cube: its name and its value as text. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JsonContextValue {

	private String name;
	private String value;
}
