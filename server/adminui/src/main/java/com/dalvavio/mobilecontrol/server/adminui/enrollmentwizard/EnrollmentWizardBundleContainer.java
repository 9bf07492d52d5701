package com.dalvavio.mobilecontrol.server.adminui.enrollmentwizard;

import java.io.Serializable;

/**
 * A task bundle or Windows profile offered in the enrollment wizard: its managed object id, name
 * and version.
 */
public class EnrollmentWizardBundleContainer implements Serializable {
    private static final long serialVersionUID = -7727466402518431193L;

    private final Long id;
    private final String name;
    private final String version;

    public EnrollmentWizardBundleContainer(Long id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
