/*
 * Builds, for one pivot, the descriptions the add-in shows for context values. Each registered
 * translator is paired with the pivot's current value for its context interface, and
 * DescriptionFactory turns each translator property into a decorated description. Results are
 * merged into one set ordered by context value key and returned as a list.
 */
package com.ixdaro.tech.excel.addin.service.private_.local;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.util.ClassUtil;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDecorator;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueGetter;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Default implementation of the {@link IContextValueGetter} for local-based remote access.
 */
public class LocalContextValueGetter implements IContextValueGetter {

    /** Manager that gets the state of the cube regarding the context values. */
    protected final IContextValueManager contextValueManager;

    /**
     * Filled once in the constructor from the registry plugin for translators; each call to
     * getContextValues walks the same collection.
     */
    protected final Collection<IContextValueTranslator<IContextValue>> translators;

    protected final IContextValueDecorator decorator;

    /**
     * Standard constructor. It uses the identity decorator as it does not change anything in the result.
     * @param contextValueManager manager giving the context values of the cube
     */
    public LocalContextValueGetter(IContextValueManager contextValueManager) {
        this(contextValueManager, IContextValueDecorator.IDENTITY_DECORATOR);
    }

    public LocalContextValueGetter(IContextValueManager contextValueManager, IContextValueDecorator decorator) {
        this.contextValueManager = contextValueManager;
        this.translators =
                (Collection) ClassUtil.cast(Registry.getPlugin(IContextValueTranslator.class).values());
        this.decorator =  decorator;
    }

    @Override
    public List<ContextValueDescription> getContextValues(final String pivotId) {

        // A new factory per call also builds a new MetadataRepository, so registry metadata is
        // read again on every request.
        DescriptionFactory descriptionFactory = new DescriptionFactory(pivotId);

        // Ordered and deduplicated by key: if two translators expose the same property key, the
        // first description added is kept and later ones are dropped.
        Set<ContextValueDescription> contextValueDescriptions = new TreeSet<>(Comparator.comparing(
                ContextValueDescription::getContextValueKey));

        for (IContextValueTranslator<IContextValue> contextValueTranslator : this.translators) {
            // May be null when no value is set; readCurrentValue then falls back to the metadata
            // default value.
            IContextValue contextValue = this.contextValueManager.getContextValue(pivotId, contextValueTranslator.getContextInterface());

            contextValueDescriptions.addAll(descriptionFactory.create(contextValue, contextValueTranslator, decorator));
        }

        // The copy keeps the set's ascending key order.
        return new LinkedList<>(contextValueDescriptions);
    }
}
