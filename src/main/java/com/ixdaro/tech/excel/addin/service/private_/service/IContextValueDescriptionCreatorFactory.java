package com.ixdaro.tech.excel.addin.service.private_.service;

import com.ixdaro.tech.excel.addin.service.api.IAdditionalContextMetadata;

import java.util.Map;

/**
 * Chooses the appropriate implementation of {@link IContextValueDescriptionCreator}.
 *
 */
public interface IContextValueDescriptionCreatorFactory {

	/**
	 * Creates a {@link IContextValueDescriptionCreator} able to build the right
	 * {@link ContextValueDescription} for the given {@code translatorProperty}.
	 *
	 * @param translatorProperty   The entry describing the context value translator.
	 * @param metadata             The additional metadata this method could need to construct an
	 *                             appropriate {@link IContextValueDescriptionCreator}.
	 */
	<T extends IAdditionalContextMetadata> IContextValueDescriptionCreator create(
			Map.Entry<String, String> translatorProperty,
			T metadata
	);
}
