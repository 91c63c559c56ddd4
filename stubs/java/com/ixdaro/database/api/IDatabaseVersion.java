// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.database.api;

/** A version of the database a query reads. */
public interface IDatabaseVersion {
}
