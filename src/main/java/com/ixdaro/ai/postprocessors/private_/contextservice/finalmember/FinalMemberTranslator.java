/*
 * Converts a FinalMemberContextValue to and from a string property under the key "finalMember".
 * The content is the plain string, so createInstance and getContent only wrap and unwrap it, and
 * format and parse return their argument unchanged.
 */
package com.ixdaro.ai.postprocessors.private_.contextservice.finalmember;

import com.ixdaro.activepivot.core.impl.api.context.impl.SimpleContextValueTranslator;

import java.util.Collections;
import java.util.Map;

/**
 * Translator for {@link FinalMemberContextValue}, given the restrictions enabled by the
 * {@link FinalMemberContextValue}.
 */
public class FinalMemberTranslator
    extends SimpleContextValueTranslator<String, FinalMemberContextValue> {

  /**
   * key() returns this constant, so the advertised property and the translator key always share
   * one name.
   */
  public static final String FINAL_MEMBER_KEY = "finalMember";

  @Override
  public Class<FinalMemberContextValue> getContextInterface() {
    return FinalMemberContextValue.class;
  }

  @Override
  protected FinalMemberContextValue createInstance(String content) {
    return new FinalMemberContextValue(content);
  }

  @Override
  protected String getContent(FinalMemberContextValue instance) {
    return instance.value();
  }

  @Override
  public Map<String, String> getAvailableProperties() {
    // Advertises a single property, named by key(), with the value "ALL".
    return Collections.singletonMap(this.key(), "ALL");
  }

  @Override
  protected String format(String content) {
    return content;
  }

  @Override
  protected String parse(String property) {
    return property;
  }

  @Override
  public String key() {
    return FINAL_MEMBER_KEY;
  }
}
