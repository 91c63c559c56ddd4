// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.activepivot.core.intf.api.contextvalues.mdx;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.ICalculatedMemberDescription;
import java.util.List;

/** The MDX context of a cube: its calculated members. */
public interface IMdxContext extends IContextValue {

	List<ICalculatedMemberDescription> getCalculatedMembers();
}
