/*
 * Android variant of the SSW settings with nothing of its own: it exposes exactly the inherited
 * fields, under the same JSON keys and null handling.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssw.SswConfiguration;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SswConfigurationAndroid extends SswConfiguration {
}
