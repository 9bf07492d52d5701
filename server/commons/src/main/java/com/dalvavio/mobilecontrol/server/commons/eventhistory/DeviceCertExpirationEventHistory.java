/*
 * Persists a device-certificate expiration as a subtype of ExpirationEventHistory, adding the
 * certificate name in a nullable column.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A device certificate expires (or has expired).
 */
@Entity
@DiscriminatorValue("DeviceCertExpirationEventHistory")
public class DeviceCertExpirationEventHistory extends ExpirationEventHistory {

    private static final long serialVersionUID = 1L;

    @Column(name = "certificatename", nullable = true)
    private String certificateName;

    public DeviceCertExpirationEventHistory() {
    }

    /**
     * Builds the entry from an existing expiration event by passing it to the superclass
     * constructor, then sets the certificate name.
     */
    public DeviceCertExpirationEventHistory(final ExpirationEventHistory eventHistory, String certificateName) {
        super(eventHistory);
        this.certificateName = certificateName;
    }

    public String getCertificateName() {
        return certificateName;
    }
}
