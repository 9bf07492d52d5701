/*
 * Subclass of SswConfiguration that adds no members and only changes JSON handling.
 */
package com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssw.android;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ssw.SswConfiguration;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, and null fields are left
 * out when serializing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SswConfigurationAndroid extends SswConfiguration {
}
