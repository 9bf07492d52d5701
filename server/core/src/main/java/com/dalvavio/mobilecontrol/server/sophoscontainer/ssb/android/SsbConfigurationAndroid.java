package com.dalvavio.mobilecontrol.server.sophoscontainer.ssb.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssb.SsbConfiguration;

/**
 * Android SSB container configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SsbConfigurationAndroid extends SsbConfiguration {
}
