package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;

/**
 * A macOS configuration profile. macOS reads the same plist format as iOS; the payloads that differ have macOS
 * variants in this package.
 */
public class MacOsMobileConfig extends MobileConfig {
}
