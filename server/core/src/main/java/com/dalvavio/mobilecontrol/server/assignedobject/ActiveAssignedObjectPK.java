/*
 * Composite key of an ActiveAssignedObject: the component string plus the owning AssignedObject's
 * id. equals and hashCode compare both fields null-safely and agree with each other, which JPA
 * relies on to tell key instances apart.
 */
package com.dalvavio.mobilecontrol.server.assignedobject;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * The primary key of {@link ActiveAssignedObject}. The field assignedObjectId is never set manually
 * but implicitly set from the mapped class {@link AssignedObject}.
 */
@Embeddable
public class ActiveAssignedObjectPK implements Serializable {

    private static final long serialVersionUID = 6982831685610977350L;

    /**
     * Required and capped at 255 characters both in the column definition and by bean validation,
     * so a null or longer component is rejected when validation runs.
     */
    @Column(nullable = false, name = "component", length = 255)
    @NotNull
    @Size(max = 255)
    private String component;

    // keep the Id because of the MapsId
    @Column(name = "assignedobjectid")
    private Long assignedObjectId;

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public Long getAssignedObjectId() {
        return assignedObjectId;
    }

    public void setAssignedObjectId(Long assignedObjectId) {
        this.assignedObjectId = assignedObjectId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines both fields with multiplier 31, with null counting as 0. For example,
        // assignedObjectId 5 and a null component give 31*(31*1+5)+0 = 1116.
        result = prime * result + ((assignedObjectId == null) ? 0 : assignedObjectId.hashCode());
        result = prime * result + ((component == null) ? 0 : component.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // ActiveAssignedObjectPK even when its fields match.
        if (getClass() != obj.getClass())
            return false;
        ActiveAssignedObjectPK other = (ActiveAssignedObjectPK) obj;
        if (assignedObjectId == null) {
            if (other.assignedObjectId != null)
                return false;
        } else if (!assignedObjectId.equals(other.assignedObjectId))
            return false;
        if (component == null) {
            if (other.component != null)
                return false;
        } else if (!component.equals(other.component))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Omits null fields entirely, so a key whose assignedObjectId is not yet filled prints
        // only the component.
        StringBuilder builder = new StringBuilder();
        builder.append("ActiveAssignedObjectPK [");
        if (component != null) {
            builder.append("component=");
            builder.append(component);
            builder.append(", ");
        }
        if (assignedObjectId != null) {
            builder.append("assignedObjectId=");
            builder.append(assignedObjectId);
        }
        builder.append("]");
        return builder.toString();
    }

}
