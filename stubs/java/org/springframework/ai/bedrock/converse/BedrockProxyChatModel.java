// Stand-in for Spring AI's Bedrock Converse chat model (not served): only the members this project calls (its class literal).
package org.springframework.ai.bedrock.converse;

/** Marks the Bedrock Converse module as present; no model is served by this stand-in. */
public class BedrockProxyChatModel {}
