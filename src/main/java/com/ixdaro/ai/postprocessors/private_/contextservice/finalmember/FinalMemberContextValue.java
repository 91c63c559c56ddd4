package com.ixdaro.ai.postprocessors.private_.contextservice.finalmember;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import lombok.EqualsAndHashCode;

/**
 * Context value containing a final member.
 */
@EqualsAndHashCode
public class FinalMemberContextValue extends AContextValue {

  private static final long serialVersionUID = 60200L;

  /** The final member. */
  private final String finalMember;

  /**
   * @param finalMember String containing the final members.
   */
  public FinalMemberContextValue(String finalMember) {
    super();
    // The string is stored as given. Null is not rejected.
    this.finalMember = finalMember;
  }

  @Override
  public Class<? extends IContextValue> getContextInterface() {
    // The value is stored and looked up in the context under its own class.
    return FinalMemberContextValue.class;
  }

  public String value() {
    return finalMember;
  }
}
