// Stand-in for the host server's API (not served): only the members this project calls.
package com.ixdaro.tech.core.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a REST controller of the server, with its URL namespace, API versions and revision. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AtotiRestController {

	String namespace();

	String[] versions();

	int revision() default 1;
}
