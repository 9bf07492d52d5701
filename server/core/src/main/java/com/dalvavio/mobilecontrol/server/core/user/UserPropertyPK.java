/*
 * Holds the two-part identity of a user property: the property key string and the id of the owning
 * user. equals and hashCode both use the two parts, so the persistence provider and hash-based
 * collections treat two instances as the same key only when both parts match. Two null parts count
 * as equal.
 */
package com.dalvavio.mobilecontrol.server.core.user;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Composite primary key made of user ID and property key, so a key string can appear once per user.
 */
@Embeddable
public class UserPropertyPK implements Serializable {

    private static final long serialVersionUID = 3904781277406418650L;

    /**
     * At most 100 characters and never null, checked by bean validation and matched by the column
     * definition.
     */
    @Column(nullable = false, name = "propertykey", length = 100)
    @Size(max = 100)
    @NotNull
    private String propertyKey;

    @Column(name = "userid")
    private Long userId;

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, propertyKey);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass instead of using instanceof means an instance of a subclass never
        // equals this one.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        UserPropertyPK other = (UserPropertyPK) obj;
        return Objects.equals(userId, other.userId) && Objects.equals(propertyKey, other.propertyKey);
    }

    @Override
    public String toString() {
        return "UserPropertyPK [propertykey=" + propertyKey + ", userid=" + userId + "]";
    }
}
