// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.security;

import java.util.Comparator;

/** Orders authorities by precedence. */
public interface IAuthorityComparator extends Comparator<String> {}
