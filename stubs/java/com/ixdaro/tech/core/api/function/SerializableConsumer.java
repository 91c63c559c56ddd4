// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.function;

import java.io.Serializable;
import java.util.function.Consumer;

@FunctionalInterface
public interface SerializableConsumer<T> extends Consumer<T>, Serializable {}
