package com.dalvavio.mobilecontrol.server.tools.applevpp;

/**
 * Response status codes sent from apple server.
 */
public class Status {
  // Successful request.
  public static final int STATUS_SUCCESS = 0;
  // Error occurred.
  public static final int STATUS_ERROR = -1;
}
