/*
 * Marks methods to run before a given transition type, optionally limited to OS platforms; runtime
 * retention lets code read it through reflection.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v2.status;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines methods, that must be executed before a transition is done.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface TransitionPreProcessMethod
{
  TransitionType type();
  /**
   * Empty by default, so a method that omits it lists no platform.
   */
  OsPlatform[] supportedOsPlatforms() default {};
}
