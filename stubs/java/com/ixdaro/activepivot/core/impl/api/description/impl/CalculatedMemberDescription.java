// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import java.io.Serializable;
import java.util.Objects;

/** The description of a calculated member. */
public class CalculatedMemberDescription implements ICalculatedMemberDescription, Serializable {

	private static final long serialVersionUID = 1L;

	private final String uniqueName;
	private String expression;
	private String caption;
	private String folder;
	private String formatStringExpression;

	public CalculatedMemberDescription(final String uniqueName, final String expression) {
		this.uniqueName = uniqueName;
		this.expression = expression;
	}

	/** A copy of the given description. */
	public CalculatedMemberDescription(final ICalculatedMemberDescription description) {
		this(description.getUniqueName(), description.getExpression());
		this.caption = description.getCaption();
		this.folder = description.getFolder();
		this.formatStringExpression = description.getFormatStringExpression();
	}

	@Override
	public String getUniqueName() {
		return uniqueName;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	public void setExpression(final String expression) {
		this.expression = expression;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	public void setCaption(final String caption) {
		this.caption = caption;
	}

	@Override
	public String getFolder() {
		return folder;
	}

	public void setFolder(final String folder) {
		this.folder = folder;
	}

	@Override
	public String getFormatStringExpression() {
		return formatStringExpression;
	}

	public void setFormatStringExpression(final String formatStringExpression) {
		this.formatStringExpression = formatStringExpression;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof CalculatedMemberDescription other
				&& Objects.equals(uniqueName, other.uniqueName)
				&& Objects.equals(expression, other.expression)
				&& Objects.equals(caption, other.caption)
				&& Objects.equals(folder, other.folder)
				&& Objects.equals(formatStringExpression, other.formatStringExpression);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniqueName, expression, caption, folder, formatStringExpression);
	}

	@Override
	public String toString() {
		return "CalculatedMemberDescription[" + uniqueName + " = " + expression + "]";
	}
}
