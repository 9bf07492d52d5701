package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Scep;

/**
 * The SCEP payload of a macOS profile.
 */
public class MacOsScep extends Scep {
}
