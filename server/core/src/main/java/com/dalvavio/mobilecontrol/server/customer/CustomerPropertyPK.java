/*
 * Composite primary key for a customer property: a property key of at most 100 characters, which
 * bean validation requires to be non-null, paired with a customer ID. CustomerProperty_ shows it
 * used as the id attribute of CustomerProperty. equals and hashCode both read the two fields
 * null-safely, so keys with the same customer and property key match in hash-based collections and
 * in the persistence context.
 */
package com.dalvavio.mobilecontrol.server.customer;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Its fields map to columns of the owning entity's table, not to a table of their own.
 */
@Embeddable
public class CustomerPropertyPK implements Serializable {

    /** Serial version id */
    private static final long   serialVersionUID = -4549146112765964268L;

    /**
     * Key of the property
     */
    @Column(nullable = false, name = "propertykey", length = 100)
    @Size(max = 100)
    @NotNull
    private String              propertyKey;

    /**
     * Associated customer ID
     */
    @Column(name = "customerid")
    private Long                customerId;

    /**
     * JPA needs this no-argument constructor to build the key when loading rows; both fields start
     * null.
     */
    public CustomerPropertyPK() {

    }

    /**
     * @return the propertyKey
     */
    public String getPropertyKey() {

        return this.propertyKey;
    }

    /**
     * @param aPropertyKey
     */
    public void setPropertyKey(String aPropertyKey) {

        this.propertyKey = aPropertyKey;
    }

    /**
     * @return the customerId
     */
    public Long getCustomerId() {

        return customerId;
    }

    /**
     * @param aCustomerId the customerId to set
     */
    public void setCustomerId(Long aCustomerId) {

        this.customerId = aCustomerId;
    }

    /**
     * Generate the hash code
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        // Null fields count as 0, so a key with both fields null hashes to 31 * (31 * 1 + 0) + 0 =
        // 961.
        result = prime * result
                + ((customerId == null) ? 0 : customerId.hashCode());
        result = prime * result
                + ((propertyKey == null) ? 0 : propertyKey.hashCode());
        return result;
    }

    /**
     * Compare two instances.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CustomerPropertyPK other = (CustomerPropertyPK) obj;
        if (customerId == null) {
            if (other.customerId != null)
                return false;
        } else if (!customerId.equals(other.customerId)) {
            return false;
        }
        if (propertyKey == null) {
            if (other.propertyKey != null) {
                return false;
            }
        } else if (!propertyKey.equals(other.propertyKey)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {

        final StringBuilder result = new StringBuilder("CustomerpropertyPK [");

        // Null fields are skipped; key ssp.lockdevice with a null customer ID prints
        // CustomerpropertyPK [propertykey=ssp.lockdevice, ].
        if (propertyKey != null) {
            result.append("propertykey=");
            result.append(propertyKey);
            result.append(", ");
        }

        if (customerId != null) {
            result.append("customerid=");
            result.append(customerId);
        }

        result.append("]");
        return result.toString();
    }
}
