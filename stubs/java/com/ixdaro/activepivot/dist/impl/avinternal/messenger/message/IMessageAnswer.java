// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.impl.avinternal.messenger.message;

import java.io.Serializable;

/** The answer of a member of the cluster to a broadcast message. */
public interface IMessageAnswer extends Serializable {
}
