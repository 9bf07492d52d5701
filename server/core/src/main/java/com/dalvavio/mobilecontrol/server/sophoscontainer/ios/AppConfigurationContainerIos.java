package com.dalvavio.mobilecontrol.server.sophoscontainer.ios;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationContainer;

/**
 * Container for the iOS app configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigurationContainerIos extends AppConfigurationContainer<AppConfigurationIos> {}
