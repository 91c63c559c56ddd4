package com.ixdaro.ai.autoexplain.private_.results;

import java.util.Map;

/**
 * Encapsulate a particular Auto-Explain execution.
 *
 * @param resultKey  unique key used to identify the result upon request 
 * @param payload    Auto-Explain parameters and permissions required to obtain the result
 * @param result     execution result
 */
public record AutoExplainRun(
	String resultKey,
	AutoExplainRunPayload payload,
	Map<String, Object> result
) {
}
