package com.ixdaro.tech.excel.addin.service.private_.local;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.excel.addin.service.api.IAdditionalContextMetadata;
import com.ixdaro.tech.excel.addin.service.api.IBooleanContextMetadata;
import com.ixdaro.tech.excel.addin.service.api.IDiscreteContextMetadata;
import com.ixdaro.tech.excel.addin.service.api.IDoubleContextMetadata;
import com.ixdaro.tech.excel.addin.service.api.IIntegerContextMetadata;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDescriptionCreator;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDescriptionCreatorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Component used to fetch metadata related to context values.
 */
public class MetadataRepository {

    /**
     * Property keys that select a typed inferred metadata when the registry has none for them. Any
     * other key gets untyped metadata.
     */
    protected static final String BOOLEAN_VALUE = "BOOL";
    protected static final String INTEGER_VALUE = "INTEGER";
    protected static final String DOUBLE_VALUE = "DOUBLE";
    protected static final String DISCRETE_VALUE = "ENUM";

    /** The context value metadata mapped to their {@link IAdditionalContextMetadata#key()}. */

    protected Map<String, IAdditionalContextMetadata> contextValueMetadata;

    MetadataRepository() {
        // Loaded eagerly, so a new repository already reflects the registry at construction.
        this.refreshContexts();
    }

    /**
     * This read the actually set metadata and makes it available to be processed.
     */
    public void refreshContexts(){
        Collection<IAdditionalContextMetadata> additionalMetaData = Registry.getPlugin(IAdditionalContextMetadata.class)
                                                                            .values();

        // Built in a local map and assigned only once it is filled, so an exception while reading
        // the plugins keeps the previous map.
        Map<String, IAdditionalContextMetadata> additionalMetaDataByKey = new HashMap<>();
        for (IAdditionalContextMetadata metadata : additionalMetaData) {
            // String.valueOf turns a null key into the key "null". If two entries share a key,
            // only the last one read is kept.
            additionalMetaDataByKey.put(String.valueOf(metadata.key()), metadata);
        }
        this.contextValueMetadata = additionalMetaDataByKey;
    }

    /**
     * Creates a description for every property of the translator with the given metdata.
     *
     * @param factory the factory to create the context value description creator. Used in specific implementations.
     * @param translator the translator used by the context value
     * @return a list of context value description creators for every property of the translator
     */
    public List<IContextValueDescriptionCreator> getContextValueDescriptionCreator(IContextValueDescriptionCreatorFactory factory, final IContextValueTranslator<IContextValue> translator) {
        List<IContextValueDescriptionCreator> contextValueDescriptionCreators = new ArrayList<>();
        // Each property maps a key to its validation regex. The regex is needed to infer ENUM
        // values.
        Set<Map.Entry<String, String>> allProperties = translator.getAvailableProperties().entrySet();

        // create for every property a description
        for (Map.Entry<String, String> property : allProperties) {
            // Never null: a property without registry metadata gets inferred metadata.
            IAdditionalContextMetadata metadata = getMetadataOrDefault(translator, property.getKey(), property.getValue());

            IContextValueDescriptionCreator contextValueDescriptionCreator = factory.create(property, metadata);
            contextValueDescriptionCreators.add(contextValueDescriptionCreator);
        }
        return contextValueDescriptionCreators;
    }


    /**
     * Returns the metadata for the given property key. If it could not get hold of a metadata (i.e. there isn't any metadata o for this
     * property's key), we return a default value to avoid <code>null</code> objects.
     *
     * @param translator the translator used by the context value
     * @param propertyKey the translator property key
     * @param propertyRegex the translator property regex
     * @return the metadata behind this property key if it exists, default value otherwise.
     */
    protected IAdditionalContextMetadata getMetadataOrDefault(final IContextValueTranslator<IContextValue> translator,
                                                              final String propertyKey, final String propertyRegex) {
        // If the registry provided metadata for this key, we use it
        if (this.contextValueMetadata.containsKey(propertyKey)) {
            // Registry metadata always takes precedence over inference, even when the key is one
            // of the typed names.
            return this.contextValueMetadata.get(propertyKey);
        }

        // We failed to fetch the metadata, so we infer it from the translator itself
        return this.inferMetadata(propertyKey, propertyRegex, translator);
    }

    /**
     * Infers the metadata from the property key and property regex if there is no metadata given in the registry. The information
     * (min, max, increments etc.) do not exist in the registry, so defaults are used.
     *
     * @param propertyKey the translator property key.
     * @param propertyRegex the translator property regex.
     * @param translator the translator used by the context value.
     * @return metadata of the type matching the property key.
     */
    protected IAdditionalContextMetadata inferMetadata(String propertyKey, String propertyRegex, IContextValueTranslator<IContextValue> translator) {
        // Inference looks only at the property key, not at the regex. A null key throws
        // NullPointerException from the string switch.
        switch (propertyKey) {
        case BOOLEAN_VALUE:
            return new InferredBooleanMetadata(propertyKey, translator);
        case INTEGER_VALUE:
            return new InferredIntegerMetadata(propertyKey, translator);
        case DOUBLE_VALUE:
            return new InferredDoubleMetadata(propertyKey, translator);
        case DISCRETE_VALUE:
            // Only the discrete case needs the regex, to read the permitted values from it.
            return new InferredDiscreteMetadata(propertyKey, propertyRegex, translator);
        default:
            return new InferredMetadata(propertyKey, translator);
        }
    }

    /**
     * Metadata inferred from a translator property, not taken from the registry.
     *
     * This class is for the case that the translator property is unknown. The property name will be used as description and no other attributes will be set.
     */
    protected static class InferredMetadata extends PluginValue implements IAdditionalContextMetadata {

        protected final String propertyKey;

        protected final IContextValueTranslator<IContextValue> translator;

        protected InferredMetadata(String propertyKey, IContextValueTranslator<IContextValue> translator) {
            super();
            this.propertyKey = propertyKey;
            this.translator = translator;
        }

        /**
         * Will be the name of the property
         */
        @Override
        public String description() {
            return this.propertyKey;
        }

        /**
         * Will be the name of the property
         */
        @Override
        public String key() {
            return this.propertyKey;
        }

        /**
         * Default value is empty string
         */
        @Override
        public String defaultValue(final String pivotId) {
            return "";
        }

        /**
         * Try to find the value with the translator encoder
         */
        @Override
        public String getStringValue(String key, final IContextValue object) {
            // Encodes the whole context value into a fresh map on every call and keeps one entry.
            // A property the encoder does not write reads as an empty string. The creator calls
            // this only with a non-null context value.
            Map<String, String> encoded = new HashMap<>();
            this.translator.encode(object, encoded);
            String value = encoded.get(key);
            return value == null ? "" : value;
        }

        @Override
        public boolean equals(final Object other) {
            // Equality and hash code are those of PluginValue. The key and translator fields take
            // no part in them.
            return super.equals(other);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }

    /**
     * Marker only, because the boolean strategy reads nothing from the metadata.
     */
    protected static class InferredBooleanMetadata extends InferredMetadata implements IBooleanContextMetadata {
        protected InferredBooleanMetadata(String propertyKey, IContextValueTranslator<IContextValue> translator) {
            super(propertyKey, translator);
        }
    }

    protected static class InferredIntegerMetadata extends InferredMetadata implements IIntegerContextMetadata {
        protected InferredIntegerMetadata(String propertyKey, IContextValueTranslator<IContextValue> translator) {
            super(propertyKey, translator);
        }

        @Override
        public Integer minimumValue() {
            // With no registry bounds, the full int range is allowed.
            return Integer.MIN_VALUE;
        }

        @Override
        public Integer maximumValue() {
            return Integer.MAX_VALUE;
        }
    }

    protected static class InferredDoubleMetadata extends InferredMetadata implements IDoubleContextMetadata {
        /**
         * Inferred double ranges step by 1.0.
         */
        protected static final double DEFAULT_INCREMENT = 1.0;

        protected InferredDoubleMetadata(String propertyKey, IContextValueTranslator<IContextValue> translator) {
            super(propertyKey, translator);
        }

        @Override
        public Double minimumValue() {
            return -Double.MAX_VALUE;
        }

        @Override
        public Double maximumValue() {
            return Double.MAX_VALUE;
        }

        @Override
        public Double increments() {
            return DEFAULT_INCREMENT;
        }
    }

    protected static class InferredDiscreteMetadata extends InferredMetadata implements IDiscreteContextMetadata {

        /**
         * Filled once, from the regex, in the constructor.
         */
        protected final List<String> availableValues = new ArrayList<>();

        protected InferredDiscreteMetadata(String propertyKey, String propertyRegex, IContextValueTranslator<IContextValue> translator) {
            super(propertyKey, translator);
            this.parseTranslatorProps(propertyRegex);
        }

        /**
         * The regex will be encoded as a simple list; so the ENUM props need to be extracted corectly. The first part is thrown away
         * and the values are split up.
         *
         * @param props regex that will be encoded as a list.
         */
        protected void parseTranslatorProps(String props) {
            // Expects the regex to contain "ENUM(" and end with ")". For example, "ENUM(A,B,C)"
            // splits into "" and "A,B,C)", and the last character is then cut, leaving A, B and C.
            // Values are not trimmed, so "ENUM(A, B)" gives "A" and " B". Text after a second
            // "ENUM(" is dropped, and a regex without "ENUM(" throws
            // ArrayIndexOutOfBoundsException.
            String[] parts = props.split("ENUM\\(");
            String values = parts[1].substring(0, parts[1].length() - 1);
            this.availableValues.addAll(Arrays.asList(values.split(",")));
        }

        /**
         * This is used to show all permitted values.
         */
        @Override
        public List<String> availableValues(String pivotId) {
            // Returns the internal list itself. The pivot id is ignored because the values come
            // only from the regex.
            return this.availableValues;
        }

        @Override
        public boolean equals(final Object other) {
            // As in the base class, equality comes from PluginValue, not from the parsed values.
            return super.equals(other);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
