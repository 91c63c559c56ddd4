package com.ixdaro.tech.excel.addin.service.private_.local;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.tech.excel.addin.service.api.IAdditionalContextMetadata;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDecorator;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDescriptionCreator;

import lombok.RequiredArgsConstructor;

/**
 * Class that knows how to create descriptions for context values. The TypeStrategy deals with all
 * the additional information so that this class only has to deal with the general context value properties.
 */
@RequiredArgsConstructor
public class ContextValueDescriptionCreator<T extends IAdditionalContextMetadata> implements IContextValueDescriptionCreator {

    /** The pivot id associated to the cube. */
    private final String pivotId;

    /** The property key that is used by the translator. */
    private final String translatorPropertyKey;

    /** The regex that is used by the translator. */
    private final String translatorPropertyRegex;

    /** The metadata for the context value. */
    private final T metadata;

    /**
     * The type depended strategy. Used to apply different logic to different context value types. For example only discrete
     * context values need to query the cube to get additional information.
     */
    private final ContextValueDescriptionCreatorFactory.TypeStrategy<T> strategy;

    /**
     * Simple helper method to get the current value of a context value.
     *
     * @param contextValue the context value to get the description from
     * @return the value of the context value.
     */
    public String readCurrentValue(IContextValue contextValue) {
        // With no context value to read, the current value falls back to the metadata's default
        // for this cube's pivot id instead of reading a property.
        if (null != contextValue) {
            // Reads only the property this creator was built for. One context value yields one
            // description per translator property.
            return this.metadata.getStringValue(this.translatorPropertyKey, contextValue);
        } else {
            return this.metadata.defaultValue(this.pivotId);
        }
    }

    /**
     * Main method of this class. Creates the context value description for the given metadata.
     *
     * @param translator the translator used by the context value
     * @param contextValue the context value to get the description from
     * @param decorator the decorator to decorate the available context values
     *
     * @return the context value description
     */
    @Override
    public ContextValueDescription create(final IContextValueTranslator<?> translator,
                                          final IContextValue contextValue,
                                          final IContextValueDecorator decorator) {

        // A fresh description is built on every call, so calls share no state. The base fields are
        // set first, then the type strategy runs, and the decorator runs last, so it sees
        // everything the strategy filled in.
        final ContextValueDescription contextValueDescription = new ContextValueDescription();
        contextValueDescription.setContextValueKey(this.translatorPropertyKey);
        contextValueDescription.setValidationRegex(this.translatorPropertyRegex);
        contextValueDescription.setContextValueName(this.metadata.description());
        // This is the only field that depends on the live context value. The others come from the
        // translator property and the metadata.
        contextValueDescription.setCurrentValue(this.readCurrentValue(contextValue));

        // We have to apply the different logic for every type strategy
        this.strategy.apply(contextValueDescription, this.metadata);

        // We can/should decorate the given context value description
        decorator.decorate(translator, this.translatorPropertyKey, contextValueDescription);

        return contextValueDescription;
    }
}
