package com.ixdaro.activepivot.dist.impl.avinternal.communication;

/**
 * Tagging interface for utility code, see {@link MessageSender} and {@link
 * CommunicationRegistration}.
 */
public interface ProcessedOutput {
}
