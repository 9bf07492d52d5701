/*
 * Maps one key-value setting row to its administrator through a composite key. setPropertyKey
 * creates the key object on first use, and the userId part of that key is derived from the mdmUser
 * association, so both the key and the user need to be set before saving. The named query removes
 * all settings of a customer's users in one bulk statement, matching them through a subquery on
 * MdmUser.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmuser;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserPropertyPK;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.EmbeddedId;
import javax.persistence.Lob;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A setting of an administrator (see {@link MdmUserPropertyKeys}), one row per administrator and key.
 */
@Entity
@Table(name = "mdmuserproperty")
@NamedQuery(name = MdmUserProperty.NQ_DELETE_BY_CUSTOMER_ID, query = "DELETE FROM MdmUserProperty this WHERE this.id.userId IN (SELECT u.userId FROM MdmUser u WHERE u.customer.customerId=:customerId)")
public class MdmUserProperty extends Base {

    private static final long serialVersionUID = -2907112389360651288L;

    public static final String NQ_DELETE_BY_CUSTOMER_ID = "MdmUserProperty.deleteByCustomerId";

    /**
     * Composite primary key of user id and property key; it stays null until setPropertyKey is
     * first called.
     */
    @EmbeddedId
    private MdmUserPropertyPK id;

    // the list of previous password hashes (pwd_previous_passwords) is longer than a short column
    @Lob
    @Column(name = "value")
    private String value;

    // @MapsId fills the userId part of the key from this association.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "userid", updatable = false)
    @MapsId("userId")
    private MdmUser mdmUser;

    public MdmUserPropertyPK getId() {
        return id;
    }

    /**
     * Returns null instead of failing while no key object exists yet.
     */
    public String getPropertyKey() {
        return id == null ? null : id.getPropertyKey();
    }

    public void setPropertyKey(String propertyKey) {
        if (id == null) {
            id = new MdmUserPropertyPK();
        }
        id.setPropertyKey(propertyKey);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public MdmUser getMdmUser() {
        return mdmUser;
    }

    public void setMdmUser(MdmUser mdmUser) {
        this.mdmUser = mdmUser;
    }

    @Override
    public String toString() {
        // Leaves out the lazy mdmUser association, so printing does not load the user.
        return "MdmUserProperty [id=" + id + ", value=" + value + "]";
    }
}
