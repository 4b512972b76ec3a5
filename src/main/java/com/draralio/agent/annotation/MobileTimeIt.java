/*
 * Runtime-retained annotation carrying a key and two flags, all defaulting to empty or false.
 */
package com.draralio.agent.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MobileTimeIt {
  String key() default "";

  boolean eval() default false;

  boolean isSubProcess() default false;
}
