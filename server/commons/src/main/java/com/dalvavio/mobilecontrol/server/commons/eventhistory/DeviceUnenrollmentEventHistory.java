/*
 * Persists an unenrollment event as a subtype of EventHistory, adding the app identifier in a
 * nullable column.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * An app of the device was unenrolled, named by its app identifier.
 */
@Entity
@DiscriminatorValue("DeviceUnenrollmentEventHistory")
public class DeviceUnenrollmentEventHistory extends EventHistory {

    private static final long serialVersionUID = 1L;

    @Column(name = "appidentifier", nullable = true)
    private String appIdentifier;

    public DeviceUnenrollmentEventHistory() {
    }

    /**
     * Passes the base event to the superclass constructor and sets only the app identifier.
     */
    public DeviceUnenrollmentEventHistory(final EventHistory eventHistory, String appIdentifier) {
        super(eventHistory);
        this.appIdentifier = appIdentifier;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }
}
