// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.description;

/** The description of a calculated member. */
public interface ICalculatedMemberDescription extends IMdxElementDescription {

	String getExpression();

	String getCaption();

	String getFolder();

	String getFormatStringExpression();
}
