/*
 * Gives the iOS general app settings their own type with no added members; unknown JSON keys are
 * skipped on read and null fields are left out on write.
 */
package com.dalvavio.mobilecontrol.server.sophoscontainer.ios;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationGeneral;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppConfigurationGeneralIos extends AppConfigurationGeneral {
}
