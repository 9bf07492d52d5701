package com.dalvavio.mobilecontrol.server.sophoscontainer.sse.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.sophoscontainer.sse.SseConfiguration;

/**
 * Android SSE container configuration
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SseConfigurationAndroid extends SseConfiguration {
}
