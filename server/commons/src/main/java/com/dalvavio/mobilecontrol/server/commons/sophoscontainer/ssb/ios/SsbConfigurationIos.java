package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssb.ios;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssb.SsbConfiguration;

/**
 * iOS SSB container configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SsbConfigurationIos extends SsbConfiguration {
}
