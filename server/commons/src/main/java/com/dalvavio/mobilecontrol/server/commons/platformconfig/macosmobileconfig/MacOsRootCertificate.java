package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate;

/**
 * A root certificate payload of a macOS profile.
 */
public class MacOsRootCertificate extends RootCertificate {
}
