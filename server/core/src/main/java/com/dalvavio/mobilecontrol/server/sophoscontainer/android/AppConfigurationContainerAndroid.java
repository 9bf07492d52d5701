/*
 * Binds AppConfigurationContainer to AppConfigurationAndroid in a concrete class with no members,
 * so Jackson can resolve the contained configuration type at runtime.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationContainer;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigurationContainerAndroid extends AppConfigurationContainer<AppConfigurationAndroid> {
}
