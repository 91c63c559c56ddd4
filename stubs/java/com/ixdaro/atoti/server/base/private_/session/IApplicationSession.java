// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.atoti.server.base.private_.session;

/** The session of the running application. */
public interface IApplicationSession {}
