/*
 * Adds no members and inherits all six general sections; it exists as the distinct type that
 * AppConfigurationAndroid names for its general section.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationGeneral;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigurationGeneralAndroid extends AppConfigurationGeneral {
}
