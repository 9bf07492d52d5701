/*
 * Persists a compliance-violation event as a subtype of EventHistory, identified by its
 * discriminator value, and adds the violated criterion and an optional app identifier. Both
 * columns accept null, so a violation that is not tied to an app leaves the identifier empty.
 */
package com.dalvavio.mobilecontrol.server.commons.eventhistory;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaType;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * A compliance violation of a device: the violated criterion and, for the app criteria, the app.
 */
@Entity
@DiscriminatorValue("ComplianceViolationEventHistory")
public class ComplianceViolationEventHistory extends EventHistory {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "compliancecriteriatype", nullable = true)
    private ComplianceCriteriaType complianceCriteriaType;

    @Column(name = "appidentifier", nullable = true)
    private String appIdentifier;

    /**
     * No-argument constructor required by JPA to load entities.
     */
    public ComplianceViolationEventHistory() {
    }

    /**
     * Hands the base event to the superclass constructor and only sets the two fields added here.
     */
    public ComplianceViolationEventHistory(final EventHistory eventHistory, ComplianceCriteriaType complianceCriteriaType,
            String appIdentifier) {
        super(eventHistory);
        this.complianceCriteriaType = complianceCriteriaType;
        this.appIdentifier = appIdentifier;
    }

    public ComplianceCriteriaType getComplianceCriteriaType() {
        return complianceCriteriaType;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }
}
