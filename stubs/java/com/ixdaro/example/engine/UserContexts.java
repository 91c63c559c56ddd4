// Example host's cube engine (stand-in for the host server's engine): the context values of each user on each cube.
package com.ixdaro.example.engine;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValuePropagator;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.web.spring.api.security.SpringSecurityFacade;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Each user has one context a cube: the values the query code sets on it (snapshot and restore),
 * over the values the user stored through this manager. The user is the
 * one bound to the thread by {@link #setUserContext()}, else Spring Security's current user, else
 * {@value #ANONYMOUS}.
 */
public final class UserContexts implements IContextValueManager, IContextValuePropagator {

	static final String ANONYMOUS = "anonymous";
	private static final ThreadLocal<String> BOUND_USER = new ThreadLocal<>();

	/** Values the users stored, by user and cube. */
	private final Map<String, Map<Class<?>, IContextValue>> stored = new ConcurrentHashMap<>();
	private final Map<String, Context> contexts = new ConcurrentHashMap<>();

	/** The current user's name. */
	public static String currentUser() {
		final String bound = BOUND_USER.get();
		return bound != null ? bound : securityUser();
	}

	private static String securityUser() {
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return authentication == null || authentication instanceof AnonymousAuthenticationToken
				? ANONYMOUS
				: authentication.getName();
	}

	/** The current user's name and granted authorities. */
	static Set<String> currentPrincipals() {
		final Set<String> principals = new LinkedHashSet<>();
		principals.add(currentUser());
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null) {
			authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).forEach(principals::add);
		}
		return principals;
	}

	/** The current user's context of the cube. */
	public IContext context(final String pivotId) {
		final String key = currentUser() + '\n' + pivotId;
		return contexts.computeIfAbsent(key, k -> new Context(storedValues(k)));
	}

	private Map<Class<?>, IContextValue> storedValues(final String key) {
		return stored.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
	}

	@Override
	public <T extends IContextValue> T getContextValue(final String pivotId, final Class<T> contextInterface) {
		return context(pivotId).get(contextInterface);
	}

	@Override
	public void setContextValue(final String pivotId, final IContextValue contextValue) {
		storedValues(currentUser() + '\n' + pivotId).put(contextValue.getContextInterface(), contextValue);
	}

	@Override
	public void removeContextValue(final String pivotId, final Class<? extends IContextValue> contextInterface) {
		storedValues(currentUser() + '\n' + pivotId).remove(contextInterface);
	}

	@Override
	public ISecurityFacade getSecurityFacade() {
		return new SpringSecurityFacade();
	}

	/** Binds the calling thread's Spring Security user to this thread's cube contexts. */
	@Override
	public void setUserContext() {
		BOUND_USER.set(securityUser());
	}

	@Override
	public void clearUserContext() {
		BOUND_USER.remove();
	}

	/** A user's context of a cube. */
	private static final class Context implements IContext {

		private final Map<Class<?>, IContextValue> stored;
		private volatile Map<Class<?>, IContextValue> local = new ConcurrentHashMap<>();

		private Context(final Map<Class<?>, IContextValue> stored) {
			this.stored = stored;
		}

		@Override
		public <T extends IContextValue> T get(final Class<T> contextInterface) {
			final IContextValue value = local.get(contextInterface);
			return contextInterface.cast(value != null ? value : stored.get(contextInterface));
		}

		@Override
		public void set(final Class<? extends IContextValue> contextInterface, final IContextValue value) {
			if (value == null) {
				local.remove(contextInterface);
			} else {
				local.put(contextInterface, value);
			}
		}

		@Override
		public IContextSnapshot snapshot() {
			return new Snapshot(Map.copyOf(local));
		}

		@Override
		public void restore(final IContextSnapshot snapshot) {
			local = new ConcurrentHashMap<>(((Snapshot) snapshot).values());
		}
	}

	private record Snapshot(Map<Class<?>, IContextValue> values) implements IContextSnapshot {}
}
