package com.ixdaro.ai.chat.private_.components;

import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A calculated member as defined in an ActivePivot schema.
 *
 * @param uniqueName Unique name of the calculated member.
 * @param expression Expression of the calculated member.
 * @param caption Caption of the calculated member.
 * @param folder Folder of the calculated member.
 * @param formatString Format of the calculated member.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record CalculatedMember(
    String uniqueName,
    String expression,
    String caption,
    String folder,
    String formatString
) {

  /**
   * Creates {@link CalculatedMember} out of {@link ICalculatedMemberDescription}.
   *
   * @param description description of a calculated member
   * @return CalculatedMember as defined in an ActivePivot schema
   */
  public static CalculatedMember create(final ICalculatedMemberDescription description) {
    // Copies the description field by field, taking the format from getFormatStringExpression.
    // Because of NON_EMPTY, any null or empty field is left out of the serialized JSON.
    return new CalculatedMember(
        description.getUniqueName(),
        description.getExpression(),
        description.getCaption(),
        description.getFolder(),
        description.getFormatStringExpression()
    );
  }

}
