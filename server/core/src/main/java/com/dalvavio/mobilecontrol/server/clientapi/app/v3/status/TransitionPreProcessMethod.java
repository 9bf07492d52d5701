package com.dalvavio.mobilecontrol.server.clientapi.app.v3.status;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks any method that validates and preprocesses app status updates from a device against
 * the requirements of a specific transition.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface TransitionPreProcessMethod {
	/**
	 * Returns the type of the transition to which this method provides
	 * validation and preprocessing.
	 * 
	 * @return Returns the type of the transition.
	 */
	TransitionType type();
	
	/**
	 * Returns the platforms supporting the currently defined transition.
	 * 
	 * @return Returns all supported platforms.
	 */
	OsPlatform[] supportedOsPlatforms() default {};
}
