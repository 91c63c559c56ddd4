package com.ixdaro.ai.postprocessors.private_.contextservice.comparingparameter;

import com.ixdaro.activepivot.core.impl.api.context.impl.SimpleContextValueTranslator;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Translator for {@link ComparingParameterContextValue}, given the restrictions enabled by the
 * {@link ComparingParameterContextValue}.
 */
public class ComparingParameterTranslator
    extends SimpleContextValueTranslator<
        Map<LevelIdentifier, List<Object>>, ComparingParameterContextValue> {

  /**
   * This is the property name the value is read from and written under. Changing it breaks
   * existing properties.
   */
  public static final String COMPARING_PARAMETER_KEY = "comparingParameter";

  @Override
  public Class<ComparingParameterContextValue> getContextInterface() {
    return ComparingParameterContextValue.class;
  }

  @Override
  protected ComparingParameterContextValue createInstance(
      Map<LevelIdentifier, List<Object>> content) {
    return new ComparingParameterContextValue(content);
  }

  @Override
  protected Map<LevelIdentifier, List<Object>> getContent(
      ComparingParameterContextValue instance) {
    return instance.value();
  }

  @Override
  public Map<String, String> getAvailableProperties() {
    return Collections.singletonMap(this.key(), "ALL");
  }

  @Override
  protected String format(Map<LevelIdentifier, List<Object>> content) {
    try {
      // Because a HashMap is used, the order of levels in the JSON output is not guaranteed.
      final Map<String, List<Object>> stringMap = new HashMap<>();
      // Map the LevelIdentifiers to their String representation.
      content.forEach((k, v) -> stringMap.put(k.toDescription(), v));
      return JacksonSerializer.serialize(stringMap);
    } catch (final SerializerException e) {
      // The checked serializer failure is rethrown as unchecked, because format cannot declare it.
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  protected Map<LevelIdentifier, List<Object>> parse(String property) {
    try {
      // Parse the property as a String map of paths to list of members.
      final Map<String, Object> listParameters =
          new ObjectMapper().readValue(property, Map.class);
      // Map the entries to LevelIdentifiers with list of members.
      final Map<LevelIdentifier, List<Object>> comparingParameters = new HashMap<>();
      // Iterate over the String map to transform it as a LevelIdentifier map.
      for (final Map.Entry<String, Object> comparingParameter : listParameters.entrySet()) {
        // Parse the List of object from the entry value.
        @SuppressWarnings("unchecked")
        final List<Object> members = (List<Object>) comparingParameter.getValue();
        // Get the LevelIdentifier from the level description.
        final LevelIdentifier levelIdentifier =
            LevelIdentifier.fromDescription(comparingParameter.getKey());
        // Add the entry to the comparing parameters map.
        comparingParameters.put(levelIdentifier, members);
      }
      return comparingParameters;
    } catch (final JacksonException e) {
      // Malformed JSON is rethrown as unchecked, because parse cannot declare it.
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  public String key() {
    return COMPARING_PARAMETER_KEY;
  }
}
