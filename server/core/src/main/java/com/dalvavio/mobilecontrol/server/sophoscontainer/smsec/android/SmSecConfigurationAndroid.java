package com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecConfiguration;

/**
 * SmSec container configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SmSecConfigurationAndroid extends SmSecConfiguration {
}
