/*
 * Tags a handler method with the command id it answers; runtime retention lets ResultsBean find it
 * by reflection and key its handler table on commandId.
 */
package com.dalvavio.mobilecontrol.server.clientapi.results;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface ResultHandlerMethod {
    long commandId();
    String commandName();
    OsPlatform[] supportedOsPlatforms() default {};
}
