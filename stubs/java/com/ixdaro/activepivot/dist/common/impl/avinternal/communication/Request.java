// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.avinternal.communication;

import java.io.Serializable;

/** The data a query node sends to the data nodes through a generic broadcast message. */
public interface Request extends Serializable {
}
