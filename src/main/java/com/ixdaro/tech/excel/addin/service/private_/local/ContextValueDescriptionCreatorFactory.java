package com.ixdaro.tech.excel.addin.service.private_.local;

import com.ixdaro.tech.excel.addin.service.api.IAdditionalContextMetadata;
import com.ixdaro.tech.excel.addin.service.api.IBooleanContextMetadata;
import com.ixdaro.tech.excel.addin.service.api.IDiscreteContextMetadata;
import com.ixdaro.tech.excel.addin.service.api.IDoubleContextMetadata;
import com.ixdaro.tech.excel.addin.service.api.IIntegerContextMetadata;
import com.ixdaro.tech.excel.addin.service.private_.service.ContextValueDescription;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDescriptionCreator;
import com.ixdaro.tech.excel.addin.service.private_.service.IContextValueDescriptionCreatorFactory;

import java.util.Map;

/**
 * Default context value description creator factory.
 * Adds logic to create a description for a context value, additionally querying the cube for extra information (for example for
 * context values of discrete type).
 */
public class ContextValueDescriptionCreatorFactory implements IContextValueDescriptionCreatorFactory {

    /** The pivot id associated to the cube. */
    protected final String pivotId;

    /**
     *
     * @param pivotId pivot id of the cube
     */
    public ContextValueDescriptionCreatorFactory(String pivotId) {
        this.pivotId = pivotId;
    }

    /**
     * The cast to TypeStrategy<T> is unchecked. It holds because getTypeStrategy picks the
     * strategy from the runtime type of this same metadata instance.
     */
    @Override
    public <T extends IAdditionalContextMetadata> IContextValueDescriptionCreator create(final Map.Entry<String, String> translatorProperty,
                                                                                         final T metadata) {
        // select the type dependent strategy. Cant' use switch/ case because we operate on different type instances
        TypeStrategy<T> typeStrategy = (TypeStrategy<T>) getTypeStrategy(metadata);

        // The entry key becomes the description's context value key, and the entry value becomes
        // its validation regex.
        return new ContextValueDescriptionCreator<>(this.pivotId,
                                                                   translatorProperty.getKey(),
                                                                   translatorProperty.getValue(),
                                                                   metadata,
                                                                   typeStrategy);
    }

    /**
     * Overridable, so a subclass can map further metadata types. Anything not matched falls
     * through to the no-op strategy.
     */
    protected TypeStrategy<?> getTypeStrategy(final IAdditionalContextMetadata metadata) {
        // The checks run in this order, so metadata that implements several of these interfaces
        // gets the first match: discrete wins over double, integer and boolean.
        if (metadata instanceof IDiscreteContextMetadata) {
            return new DiscreteTypeStrategy();
        }

        if (metadata instanceof IDoubleContextMetadata) {
            return new DoubleTypeStrategy();
        }

        if (metadata instanceof IIntegerContextMetadata) {
            return new IntegerTypeStrategy();
        }

        if (metadata instanceof IBooleanContextMetadata) {
            return new BooleanTypeStrategy();
        }
        // untyped metadata: nothing extra to add
        return new DefaultTypeStrategy();
    }

    /**
     * Strategy that can be applied to a context value description. Differs hereby the logic between different context value types.
     */
    protected interface TypeStrategy<T extends IAdditionalContextMetadata>{
        void apply(ContextValueDescription description, T metadata);
    }

    /**
     * Don't need to add anything
     */
    protected static class DefaultTypeStrategy implements TypeStrategy<IAdditionalContextMetadata> {
        /**
         * No-op: the description keeps only the general fields set by the creator.
         */
        public void apply(ContextValueDescription description, IAdditionalContextMetadata metadata) {
        }
    }

    /**
     * Marks the description as discrete and fills in the values available for the cube.
     */
    protected class DiscreteTypeStrategy implements TypeStrategy<IDiscreteContextMetadata> {
        /**
         * An inner class, not static, because it needs the factory's pivotId to ask the metadata
         * for the values available on that cube.
         */
        public void apply(ContextValueDescription description, IDiscreteContextMetadata metadata) {
            description.setDiscrete(true);
            description.setAvailableValuesIfDiscrete(metadata.availableValues(ContextValueDescriptionCreatorFactory.this.pivotId));
        }
    }

    protected static class DoubleTypeStrategy implements TypeStrategy<IDoubleContextMetadata> {
        /**
         * Double ranges carry a step size as well as the two bounds.
         */
        public void apply(ContextValueDescription description, IDoubleContextMetadata metadata) {
            description.setRange(true);
            description.setMinValue(metadata.minimumValue());
            description.setMaxValue(metadata.maximumValue());
            description.setIncrements(metadata.increments());
        }
    }

    protected static class IntegerTypeStrategy implements TypeStrategy<IIntegerContextMetadata> {
        public void apply(ContextValueDescription description, IIntegerContextMetadata metadata) {
            description.setRange(true);
            // Integer bounds are widened to double. Every int is exactly representable as a
            // double, so Integer.MAX_VALUE stays 2147483647.
            description.setMinValue(metadata.minimumValue().doubleValue());
            description.setMaxValue(metadata.maximumValue().doubleValue());
        }
    }

    protected static class BooleanTypeStrategy implements TypeStrategy<IBooleanContextMetadata> {
        public void apply(ContextValueDescription description, IBooleanContextMetadata metadata) {
            // Only the flag is set, because boolean values carry no range or value list.
            description.setBoolean(true);
        }
    }
}
