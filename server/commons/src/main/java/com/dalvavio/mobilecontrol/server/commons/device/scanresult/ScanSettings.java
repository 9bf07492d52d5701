package com.dalvavio.mobilecontrol.server.commons.device.scanresult;

import java.io.Serializable;

/**
 * Settings the device scanned with (not persisted): whether potentially unwanted apps and apps of low reputation
 * were looked for.
 */
public class ScanSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean puaDetectionEnabled;

    private boolean lowRepAppDetectionEnabled;

    public boolean getPuaDetectionEnabled() {
        return puaDetectionEnabled;
    }

    public void setPuaDetectionEnabled(boolean puaDetectionEnabled) {
        this.puaDetectionEnabled = puaDetectionEnabled;
    }

    public boolean getLowRepAppDetectionEnabled() {
        return lowRepAppDetectionEnabled;
    }

    public void setLowRepAppDetectionEnabled(boolean lowRepAppDetectionEnabled) {
        this.lowRepAppDetectionEnabled = lowRepAppDetectionEnabled;
    }
}
