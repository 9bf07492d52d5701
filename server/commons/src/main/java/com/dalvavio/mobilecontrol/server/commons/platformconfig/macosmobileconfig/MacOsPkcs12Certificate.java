package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Pkcs12Certificate;

/**
 * A client certificate (PKCS#12) payload of a macOS profile.
 */
public class MacOsPkcs12Certificate extends Pkcs12Certificate {
}
