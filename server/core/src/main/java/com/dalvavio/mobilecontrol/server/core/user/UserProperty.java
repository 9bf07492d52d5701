package com.dalvavio.mobilecontrol.server.core.user;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * A user property stored in the userproperty table, one value per user and key.
 */
@Entity
@Table(name = "userproperty")
public class UserProperty extends Base {

    private static final long serialVersionUID = -3520946727128719083L;

    @EmbeddedId
    private UserPropertyPK id;

    @Column(name = "value", nullable = true)
    private String value;

    // @MapsId fills the userId part of the key from this association, so the user must be set
    // before persisting.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userid", updatable = false)
    @MapsId("userId")
    private User user;

    public UserPropertyPK getId() {
        return id;
    }

    public void setId(UserPropertyPK id) {
        this.id = id;
    }

    public String getPropertyKey() {
        if (id != null) {
            return id.getPropertyKey();
        }
        return null;
    }

    public void setPropertyKey(String propertyKey) {
        if (id == null) {
            id = new UserPropertyPK();
        }
        id.setPropertyKey(propertyKey);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    // The audit user comes from the owning user, its updatedBy first, else its insertedBy.
    @PreRemove
    @PreUpdate
    public void preUpdateUserProperty() {
        if (user.getUpdatedBy() != null) {
            this.updatedBy = user.getUpdatedBy();
        }
        else {
            this.updatedBy = user.getInsertedBy();
        }
    }

    @PrePersist
    public void prePersistUserProperty() {
        if (user.getUpdatedBy() != null) {
            this.insertedBy = user.getUpdatedBy();
        }
        else {
            this.insertedBy = user.getInsertedBy();
        }
    }

    @Override
    public String toString() {
        return "UserProperty [id=" + id + ", value=" + value + "]";
    }
}
