// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.internal.messenger;

import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.activepivot.dist.common.impl.internal.messenger.handler.IMessageHandlerRepository;
import com.ixdaro.activepivot.dist.impl.avinternal.messenger.IDistributedMessenger;

/** Internal side of a messenger. */
public interface IInternalDistributedMessenger extends IDistributedMessenger {

	/** @return the handlers of the messages this member receives */
	IMessageHandlerRepository getMessageHandlerRepository();

	/** @return the context values of the users, applied when handling their messages */
	IContextValueManager getContextValueManager();
}
