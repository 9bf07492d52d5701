package com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The answer to an unenroll request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnenrollResponse extends JsonResponse {
}
