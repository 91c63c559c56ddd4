// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.dist.common.impl.avinternal.communication;

import java.io.Serializable;

/** The data a data node answers to a {@link Request}. */
public interface Answer extends Serializable {
}
