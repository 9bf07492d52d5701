package com.dalvavio.mobilecontrol.server.tools;

/**
 * The string helpers under the name the older code uses; they are those of the shared tools.
 */
public class StringUtils extends com.dalvavio.mobilecontrol.server.commons.tools.StringUtils {
}
