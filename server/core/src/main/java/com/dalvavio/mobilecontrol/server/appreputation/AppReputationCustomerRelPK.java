/*
 * Embeddable composite key that links an app reputation to an assigned customer. Equality and
 * hashing use both ids, so it can serve as a JPA identity and as a hash key.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite primary key of the link between an app reputation and a customer it is assigned to.
 */
@Embeddable
public class AppReputationCustomerRelPK implements Serializable {

    private static final long serialVersionUID = -771953407286310385L;

    @Column(name = "appreputationid")
    private Long appReputationId;

    @Column(name = "customerid")
    private Long customerID;

    public Long getAppReputationId() {
        return appReputationId;
    }

    public void setAppReputationId(Long appReputationId) {
        this.appReputationId = appReputationId;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal keys in the same hash bucket.
        return Objects.hash(appReputationId, customerID);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares exact classes, so an instance of any subclass is never equal to a plain key.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AppReputationCustomerRelPK other = (AppReputationCustomerRelPK) obj;
        // Objects.equals treats two null ids as equal, so two empty keys compare equal.
        return Objects.equals(appReputationId, other.appReputationId) && Objects.equals(customerID, other.customerID);
    }

    @Override
    public String toString() {
        return "AppReputationCustomerRelPK [appReputationId=" + appReputationId + ", customerID=" + customerID + "]";
    }
}
