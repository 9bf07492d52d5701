/*
 * Persists a profile-certificate expiration as a subtype of ExpirationEventHistory, adding the
 * certificate name and a many-to-one link to the profile's ManagedObject. Both columns accept
 * null.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A certificate of a profile expires (or has expired).
 */
@Entity
@DiscriminatorValue("ProfileCertExpirationEventHistory")
public class ProfileCertExpirationEventHistory extends ExpirationEventHistory {

    private static final long serialVersionUID = 1L;

    @Column(name = "certificatename", nullable = true)
    private String certificateName;

    /**
     * Stored as a foreign key in profileid. Many expiration entries may point to the same profile.
     */
    @ManyToOne
    @JoinColumn(name = "profileid", nullable = true)
    private ManagedObject profile;

    public ProfileCertExpirationEventHistory() {
    }

    /**
     * Passes the base expiration event to the superclass constructor and sets only the certificate
     * name and profile.
     */
    public ProfileCertExpirationEventHistory(final ExpirationEventHistory eventHistory, String certificateName,
            ManagedObject profile) {
        super(eventHistory);
        this.certificateName = certificateName;
        this.profile = profile;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public ManagedObject getProfile() {
        return profile;
    }
}
