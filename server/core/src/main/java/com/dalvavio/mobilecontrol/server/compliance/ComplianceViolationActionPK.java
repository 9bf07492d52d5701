/*
 * Composite primary key of a compliance violation action: the action's enum key plus the id of its
 * compliance criteria, embedded into the owning entity. Equality and hashing cover both parts, as
 * JPA needs for identity lookups, and neither column can be changed by an update once the row is
 * written.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@SuppressWarnings("PMD.CheckResultSet")
@Embeddable
public class ComplianceViolationActionPK implements Serializable
{
    private static final long serialVersionUID = -8482071991264264204L;

    /**
     * Stored as the constant's name, not its ordinal, so renaming a ComplianceCriteriaAction
     * constant leaves existing rows without a matching constant, while reordering constants
     * changes nothing.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "actionkey", unique = false, nullable = false, insertable = true,
            updatable = false)
    private ComplianceCriteriaAction actionKey;

    @Column(name = "compliancecriteriaid", unique = false, nullable = false, insertable = true, updatable = false)
    private Long complianceCriteriaId;
    
    /**
     * JPA needs a no-argument constructor for embeddables; both parts stay null until the setters
     * run.
     */
    public ComplianceViolationActionPK()
    {
    }
    
    public ComplianceCriteriaAction getActionKey()
    {
        return actionKey;
    }

    public void setActionKey(ComplianceCriteriaAction actionKey)
    {
        this.actionKey = actionKey;
    }

    public Long getComplianceCriteriaId()
    {
        return complianceCriteriaId;
    }

    public void setComplianceCriteriaId(Long complianceCriteriaId)
    {
        this.complianceCriteriaId = complianceCriteriaId;
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("ComplianceViolationActionPK [");
        // Null parts are left out of the text, so a key with both parts unset prints only the
        // class name and the brackets.
        if (actionKey != null)
        {
            builder.append("actionKey=");
            builder.append(actionKey);
            builder.append(", ");
        }
        if (complianceCriteriaId != null)
        {
            builder.append("complianceCriteriaId=");
            builder.append(complianceCriteriaId);
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // A null part counts as 0; for a key with both parts null the result goes 1, then 31 * 1 +
        // 0 = 31, then 31 * 31 + 0 = 961.
        result = prime * result + (actionKey == null ? 0 : actionKey.hashCode());
        result = prime * result + (complianceCriteriaId == null ? 0 : complianceCriteriaId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so an instance of a subclass never equals a plain key, and the test
        // stays symmetric.
        if (getClass() != obj.getClass())
            return false;
        ComplianceViolationActionPK other = (ComplianceViolationActionPK) obj;
        // Enum constants exist once each, so reference comparison is enough and also covers null
        // on either side.
        if (actionKey != other.actionKey)
            return false;
        if (complianceCriteriaId == null)
        {
            if (other.complianceCriteriaId != null)
                return false;
        }
        else if (!complianceCriteriaId.equals(other.complianceCriteriaId))
            return false;
        return true;
    }

}
