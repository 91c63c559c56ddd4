package com.ixdaro.ai.autoexplain.private_.service;

import org.jspecify.annotations.Nullable;

/**
 * Result of an Auto-Explain processing step: the resulting data with an optional identifier if it
 * may be remembered.
 *
 * @param resultKey   key which may be used to identify the Auto-Explain query if it may be
 *                    remembered
 * @param output      output produced by the Auto-Explain query
 */
public record AutoExplainProcessResult(
	@Nullable String resultKey,
	Object output
) {}
