// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.registry;

import com.ixdaro.example.engine.HostRegistryContributions;
import com.ixdaro.tech.core.avinternal.contributions.IExtendedPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The plugin registry: for each plugin interface, the values and implementation classes that the
 * {@link IRegistryContributor}s contribute: the host's built-in ones ({@link HostRegistryContributions})
 * and those found through {@code META-INF/services}. Loaded on first use.
 */
public final class Registry {

	/** Plugin interface to the implementation classes of its plain values, in contribution order. */
	private static Map<Class<?>, List<Class<?>>> valueClasses;

	/** Plugin interface to its implementation classes by key, for values created with arguments. */
	private static Map<Class<?>, Map<Object, Class<?>>> extendedClasses;

	/** Plugin interface to its plugin, whose values are created on first request. */
	private static final Map<Class<?>, IPlugin<?>> PLUGINS = new HashMap<>();

	private Registry() {}

	/** The plugin of {@code pluginInterface}: its values, created once. */
	@SuppressWarnings("unchecked")
	public static synchronized <I> IPlugin<I> getPlugin(final Class<I> pluginInterface) {
		IPlugin<I> plugin = (IPlugin<I>) PLUGINS.get(pluginInterface);
		if (plugin == null) {
			load();
			final Map<Object, I> values = new LinkedHashMap<>();
			for (final Class<?> implementation : valueClasses.getOrDefault(pluginInterface, List.of())) {
				final I value = pluginInterface.cast(instantiate(implementation));
				values.put(value instanceof IPluginValue pluginValue ? pluginValue.key() : implementation.getName(), value);
			}
			plugin = new Plugin<>(Collections.unmodifiableMap(values));
			PLUGINS.put(pluginInterface, plugin);
		}
		return plugin;
	}

	/** A new instance of the first implementation contributed for {@code type}. */
	public static synchronized <I> I create(final Class<I> type) {
		load();
		final List<Class<?>> implementations = new ArrayList<>(valueClasses.getOrDefault(type, List.of()));
		implementations.addAll(extendedClasses.getOrDefault(type, Map.of()).values());
		if (implementations.isEmpty()) {
			throw new IllegalStateException("No implementation of " + type.getName() + " is contributed to the registry");
		}
		return type.cast(instantiate(implementations.getFirst()));
	}

	/** A new instance of the implementation contributed for {@code type} under {@code key}, built from {@code args}. */
	public static synchronized <I> I create(final Class<I> type, final Object key, final Object... args) {
		load();
		final Class<?> implementation = extendedClasses.getOrDefault(type, Map.of()).get(key);
		if (implementation == null) {
			throw new IllegalArgumentException("No implementation of " + type.getName() + " is contributed under the key " + key);
		}
		for (final Constructor<?> constructor : implementation.getDeclaredConstructors()) {
			if (accepts(constructor, args)) {
				constructor.setAccessible(true);
				try {
					return type.cast(constructor.newInstance(args));
				} catch (final InvocationTargetException e) {
					throw new IllegalStateException("Could not create " + implementation.getName(), e.getCause());
				} catch (final ReflectiveOperationException e) {
					throw new IllegalStateException("Could not create " + implementation.getName(), e);
				}
			}
		}
		throw new IllegalArgumentException("No constructor of " + implementation.getName() + " takes the given arguments");
	}

	private static boolean accepts(final Constructor<?> constructor, final Object[] args) {
		final Class<?>[] parameterTypes = constructor.getParameterTypes();
		if (parameterTypes.length != args.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && !wrap(parameterTypes[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(final Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		return java.lang.invoke.MethodType.methodType(type).wrap().returnType();
	}

	private static Object instantiate(final Class<?> implementation) {
		try {
			final Constructor<?> constructor = implementation.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (final InvocationTargetException e) {
			throw new IllegalStateException("Could not create " + implementation.getName(), e.getCause());
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("Could not create " + implementation.getName(), e);
		}
	}

	private static void load() {
		if (valueClasses != null) {
			return;
		}
		final Map<Class<?>, List<Class<?>>> values = new HashMap<>();
		final Map<Class<?>, Map<Object, Class<?>>> extended = new HashMap<>();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = Registry.class.getClassLoader();
		}
		final List<IRegistryContributor> contributors = new ArrayList<>();
		// The host's own plug-ins come first, then those of the plug-ins found through META-INF/services.
		contributors.add(new HostRegistryContributions());
		ServiceLoader.load(IRegistryContributor.class, classLoader).forEach(contributors::add);
		for (final IRegistryContributor contributor : contributors) {
			for (final IPluginValueContribution contribution : contributor.getPluginValueContributions()) {
				values.computeIfAbsent(contribution.pluginInterface(), k -> new ArrayList<>())
						.add(contribution.implementationClass());
			}
			for (final IExtendedPluginValueContribution contribution : contributor.getExtendedPluginValueContributions()) {
				extended.computeIfAbsent(contribution.pluginInterface(), k -> new LinkedHashMap<>())
						.put(contribution.key(), contribution.implementationClass());
			}
		}
		valueClasses = values;
		extendedClasses = extended;
	}

	private record Plugin<I>(Map<Object, I> byKey) implements IPlugin<I> {

		@Override
		@SuppressWarnings("unchecked")
		public <V extends I> Collection<V> values() {
			return (Collection<V>) byKey.values();
		}

		@Override
		public I valueOf(final Object key) {
			return byKey.get(key);
		}
	}
}
