/*
 * Wires the Excel add-in message handlers into a distributed messenger when that messenger's pivot
 * is a data pivot, and identifies itself with the EXCEL_ADDIN key.
 */
package com.ixdaro.tech.excel.addin.service.private_.distribution;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.dist.common.impl.internal.communication.GenericBroadcastMessage;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.IInternalDistributedMessenger;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.IMessageHandler;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.impl.AMessageHandlerRegistrar;
import com.ixdaro.activepivot.dist.datanode.impl.api.cube.IMultiVersionDataActivePivot;

/**
 * Registers message handlers for a {@link IMultiVersionActivePivot}.
 */
public class ExcelAddInMessageHandlerRegistrar extends AMessageHandlerRegistrar {

  public static final String PLUGIN_KEY = "EXCEL_ADDIN";

  @Override
  public void registerHandlers(
      IInternalDistributedMessenger messenger, IMultiVersionActivePivot pivot) {
    // Pivots of any other type get no handlers from this registrar, so they cannot answer
    // ContextValueRequest broadcasts.
    if (pivot instanceof IMultiVersionDataActivePivot) {
      messenger
          .getMessageHandlerRepository()
          .setMessageHandler(ContextValueRequest.class, new ContextValueRequestHandler(messenger));
      // A second handler, taken from the parent registrar, is registered for
      // GenericBroadcastMessage on the same repository.
      messenger
          .getMessageHandlerRepository()
          .setMessageHandler(GenericBroadcastMessage.class, (IMessageHandler) getGenericMessageHandler());
    }
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }
}
