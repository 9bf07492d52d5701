package com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig;

import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Restrictions;

/**
 * The restrictions payload of a macOS profile.
 */
public class MacOsRestrictions extends Restrictions {

    /** A copy to edit, with the same payload UUID. */
    @Override
    public MacOsRestrictions getClone() {
        return MacOsMobileConfig.copy(this, new MacOsRestrictions());
    }
}
