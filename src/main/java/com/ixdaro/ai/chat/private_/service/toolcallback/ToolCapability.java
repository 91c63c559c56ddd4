package com.ixdaro.ai.chat.private_.service.toolcallback;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares the capability a {@code @Tool} method requires to be exposed to the agent. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ToolCapability {

  /** Capability of tools that read state. */
  String READ = "read";

  /** Capability of tools that change state. */
  String WRITE = "write";

  /** The capability required to expose the annotated tool to the agent. */
  String value();

  /**
   * Whether this tool is an opt-in tool, exposed only when explicitly requested (see {@link
   * ToolCapabilityPolicy#isExtraToolRequested(String)}).
   */
  boolean extra() default false;
}
