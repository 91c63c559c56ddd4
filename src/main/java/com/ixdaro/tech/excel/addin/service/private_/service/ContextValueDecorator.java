package com.ixdaro.tech.excel.addin.service.private_.service;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;

/**
 * Fills the description and the category of a {@link ContextValueDescription} from its translator.
 *
 */
public class ContextValueDecorator implements IContextValueDecorator {

	/**
	 * Map lookups per property key; a key missing from either translator map sets that field to
	 * null, replacing any earlier value.
	 */
	@Override
	public void decorate(IContextValueTranslator<?> translator, String propertyKey, ContextValueDescription contextValueDescription) {
		contextValueDescription.setDescription(translator.getAvailablePropertiesDescription().get(propertyKey));
		contextValueDescription.setCategory(translator.getAvailablePropertiesCategory().get(propertyKey));
	}

}
