package com.ixdaro.tech.excel.addin.service.internal.service;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.excel.addin.service.private_.distribution.DistributedContextValueGetter;
import com.ixdaro.tech.excel.addin.service.private_.distribution.RemoteContextValueGetter;
import com.ixdaro.tech.excel.addin.service.private_.local.LocalContextValueGetter;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDecorator;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueGetter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Service to get and set context values for a given pivot.
 *
 */
public class ContextValueMetadataService {

	/** Service to apply a context */
	protected final IContextValueManager contextValueManager;
	/** Service to retrieve the description of a context */
	protected final IContextValueGetter contextValueGetter;
	/** The repository containing all the context value translators */
	protected final Collection<IContextValueTranslator<?>> translatorRepository;
	/** The active pivot manager */
	protected final IActivePivotManager activePivotManager;

	/**
	 * Constructor
	 *
	 * @param activePivotManager   the active pivot manager
	 * @param contextValueManager  context manager
	 * @param contextValueGetter   context values getter
	 */
	public ContextValueMetadataService(
			IActivePivotManager activePivotManager,
			IContextValueManager contextValueManager,
			IContextValueGetter contextValueGetter) {

		this.contextValueManager = contextValueManager;
		this.contextValueGetter = contextValueGetter;
		// Translators are read from the registry once, here. Plugins registered after construction
		// are not used by this instance.
		this.translatorRepository = Registry.getPlugin(IContextValueTranslator.class).values();
		this.activePivotManager = activePivotManager;
	}

	/**
	 * Create a new service.
	 *
	 * @param activePivotManager  the active pivot manager
	 * @param contextValueManager context manager
	 * @return a newly created instance of the service
	 */
	public static ContextValueMetadataService create(
			final IActivePivotManager activePivotManager,
			final IContextValueManager contextValueManager) {

		final DistributedContextValueGetter distributedGetter =
				new DistributedContextValueGetter(activePivotManager);

		// The distributed getter is passed twice: its isDistributed method comes first and the
		// getter itself comes last, with the local getter in between.
		final IContextValueGetter getter = new RemoteContextValueGetter(
				distributedGetter::isDistributed,

				new LocalContextValueGetter(
						contextValueManager,
						new ContextValueDecorator()),

				distributedGetter);

		return new ContextValueMetadataService(activePivotManager, contextValueManager, getter);
	}

	/**
	 * Get the list of context values descriptions for the parameter pivot.
	 *
	 * @param pivotId the id of the pivot
	 * @return the list of context values descriptions for the parameter pivot.
	 */
	public List<ContextValueDescription> getContextValues(String pivotId) {
		return contextValueGetter.getContextValues(pivotId);
	}

	/**
	 * Apply context values to a pivot.
	 *
	 * @param pivotId      the id of the pivot
	 * @param flatContexts the context values to apply
	 * @return    true if the id is a known pivot and the context was applied to it, false otherwise.
	 * @throws IxdaRoException  if the context cannot be applied to a pivot
	 */
	public boolean applyContext(String pivotId, Map<String, String> flatContexts) throws IxdaRoException {
		// Ids that are not registered pivots, such as patterns or macros, return false and change
		// nothing.
		if (isPivotId(pivotId)) {
			applyKnownPivotContext(pivotId, flatContexts);
			return true;
		}

		return false;
	}

	/**
	 * Check if the id corresponds to a known active pivot and not a pattern or macro.
	 *
	 * @param pivotId the id of a pivot
	 * @return if the id corresponds to a known active pivot and not a pattern or macro.
	 */
	private boolean isPivotId(String pivotId) {
		return activePivotManager.getActivePivots().containsKey(pivotId);
	}

	/**
	 * Apply context values to a known active pivot.
	 *
	 * @param pivotId            the id of the pivot to set the context values to.
	 * @param flatContexts the context values to set.
	 */
	private void applyKnownPivotContext(String pivotId, Map<String, String> flatContexts) {
		ContextValueTranslationException ex = null;
		// Every translator sees the full map, not only its own entries.
		for (final IContextValueTranslator<?> translator : translatorRepository) {
			try {
				final IContextValue contextValue = translator.decode(flatContexts);
				// When a translator decodes null, that translator's context value is removed from
				// the pivot, not left as it was.
				if (null != contextValue) {
					contextValueManager.setContextValue(pivotId, contextValue);
				} else {
					contextValueManager.removeContextValue(pivotId, translator.getContextInterface());
				}
			} catch (ContextValueTranslationException exception) {
				if (null == ex) {
					ex = exception;
				} else {
					ex.addSuppressed(exception);
				}
			}
		}
		// This is thrown only after all translators ran, so the pivot may already hold some of the
		// new values.
		if (ex != null) {
			throw new BadArgumentException("Unable to apply contexts: " + flatContexts, ex);
		}
	}
}
