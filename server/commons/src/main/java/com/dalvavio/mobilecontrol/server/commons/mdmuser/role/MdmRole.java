/*
 * Maps a role row with its name, description, optional owning customer id and the set of rights
 * granted through a join table. The named query lists the roles a customer may choose from: the
 * shared ones with no customer id plus that customer's own, sorted by name. getId exposes roleId
 * for the generic HasId interface.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmuser.role;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A role of administrators: a named set of {@link MdmRight}s. Roles with no customer id are offered to
 * every customer.
 */
@Entity
@Table(name = "mdmrole")
@NamedQueries({
    // For customerId 7 it returns rows whose customerid is 7 or NULL; a role of customer 8 is left
    // out. The caller must bind :param1.
    @NamedQuery(name = MdmRole.NQ_SELECT_ALL, query = "SELECT this FROM MdmRole this WHERE this.customerId IS NULL OR this.customerId=:param1 ORDER BY this.name ASC")
})
public class MdmRole extends Base implements HasId<Long> {

    private static final long serialVersionUID = -6634981215478003520L;

    public static final String NQ_SELECT_ALL = "selectRoles";

    // Set by the database identity column on insert, so a new role has a null id until it is
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "roleid")
    private Long roleId;

    // A plain id column, not a relation to a customer entity.
    @Column(name = "customerid")
    private Long customerId;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description")
    private String description;

    // Always loaded together with the role; the join table holds one row per role and right pair.
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "mdmrole_mdmright", joinColumns = @JoinColumn(name = "roleid"), inverseJoinColumns = @JoinColumn(name = "rightid"))
    private Set<MdmRight> mdmRights;

    // Marked @Transient so it adds no second mapping for the key already mapped on the roleId
    // field.
    @Override
    @Transient
    public Long getId() {
        return roleId;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<MdmRight> getMdmRights() {
        return mdmRights;
    }

    public void setMdmRights(Set<MdmRight> mdmRights) {
        this.mdmRights = mdmRights;
    }

    @Override
    public String toString() {
        return "MdmRole [roleId=" + roleId + ", name=" + name + "]";
    }
}
