// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.internal.util;

public final class ClassUtil {

	private ClassUtil() {
	}

	/** Closes the object when it is {@link AutoCloseable}; a failure to close is rethrown unchecked. */
	public static void closeIfAutoCloseable(final Object object) {
		if (object instanceof AutoCloseable closeable) {
			try {
				closeable.close();
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T cast(final Object object) {
		return (T) object;
	}
}
