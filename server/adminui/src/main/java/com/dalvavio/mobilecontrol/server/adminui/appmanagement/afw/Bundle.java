package com.dalvavio.mobilecontrol.server.adminui.appmanagement.afw;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One bundle of a bundle array restriction: its values keyed by escaped restriction key, and a
 * uuid that tells the bundles of one list apart.
 */
public class Bundle implements Serializable {
    private static final long serialVersionUID = -2650457432394180117L;

    private String uuid;
    private Map<String, BundleValue> bundlevalues;

    /**
     * Returns a new bundle with the uuid of the given one and copies of its values.
     */
    public Bundle copyBundle(Bundle bundle) {
        Bundle copy = new Bundle();
        copy.setUuid(bundle.getUuid());
        if (bundle.getBundlevalues() != null) {
            copy.setBundlevalues(new HashMap<>());
            for (Map.Entry<String, BundleValue> entry : bundle.getBundlevalues().entrySet()) {
                copy.getBundlevalues().put(entry.getKey(), entry.getValue().copyBundleValue());
            }
        }
        return copy;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Map<String, BundleValue> getBundlevalues() {
        return bundlevalues;
    }

    public void setBundlevalues(Map<String, BundleValue> bundlevalues) {
        this.bundlevalues = bundlevalues;
    }
}
