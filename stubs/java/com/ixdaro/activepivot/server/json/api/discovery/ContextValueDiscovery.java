// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.server.json.api.discovery;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A context value the server accepts: its name (a {@code $...$} part stands for any name) and the
 * type of its value ({@code BOOL}, {@code INTEGER}, {@code LONG}, {@code DOUBLE}, {@code STRING} or
 * {@code ENUM(a,b,...)}).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContextValueDiscovery {

	private String name;
	private String type;
}
