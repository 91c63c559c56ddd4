package com.ixdaro.tech.excel.addin.service.private_.local;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDecorator;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDescriptionCreator;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDescriptionCreatorFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service that creates context value description that the add-in queries.
 */
public class DescriptionFactory {

    /** Holds the metadata information read from the registry of ActivePivot. */
    protected final MetadataRepository metadata;

    /** The factory used to create {@link IContextValueDescriptionCreator}. */
    protected final IContextValueDescriptionCreatorFactory contextValueDescriptionCreatorFactory;

    /**
     * Create the factory for the context value description creators. Also read the metadata from the registry
     *
     * @param pivotId the id of the pivot
     */
    public DescriptionFactory(String pivotId) {
        this.contextValueDescriptionCreatorFactory = new ContextValueDescriptionCreatorFactory(pivotId);
        // Constructing the repository reads the registry, so this factory works with the metadata
        // as it was at construction.
        this.metadata = new MetadataRepository();
    }

    /**
     * Creates the context value description for the add-in.
     *
     * @param contextValue the context value currently set on the server
     * @param contextValueTranslator the translator associate to the context value
     * @param decorator the decorator used to add information to the context value description
     * @return the description of the context value, ready to be sent to the add-in
     */
    public Set<ContextValueDescription> create(IContextValue contextValue, IContextValueTranslator<IContextValue> contextValueTranslator, IContextValueDecorator decorator) {
        Set<ContextValueDescription> contextValueDescriptionSet = new HashSet<>();

        // There is one creator per translator property, so a translator with N properties yields
        // up to N descriptions. An empty property map yields an empty set.
        List<IContextValueDescriptionCreator> creatorList =
                this.metadata.getContextValueDescriptionCreator(this.contextValueDescriptionCreatorFactory,
                                                                          contextValueTranslator);
        for (IContextValueDescriptionCreator creator : creatorList) {
            // Every creator reads the same context value and uses the same decorator. Descriptions
            // that are equal under ContextValueDescription.equals are kept only once.
            contextValueDescriptionSet.add(creator.create(contextValueTranslator, contextValue, decorator));
        }
        return contextValueDescriptionSet;
    }
}
