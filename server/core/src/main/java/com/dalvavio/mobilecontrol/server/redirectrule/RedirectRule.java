/*
 * JPA entity for one row of the redirectrule table: a database-generated id, the device serial
 * number and the target. Only a select-all named query is declared, so no lookup by serial number
 * is defined in this class.
 */
package com.dalvavio.mobilecontrol.server.redirectrule;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A redirect rule of the legacy iOS MDM interface, stored in the redirectrule table: requests of the device with
 * this serial number (the UDID) go to the target url.
 */
@Entity
@Table(name = "redirectrule")
@NamedQueries({
        // Returns every rule of every device, with no filter and no ordering.
        @NamedQuery(name = RedirectRule.NQ_SELECT_ALL, query = "select this from RedirectRule this")
})
public class RedirectRule extends Base {

    private static final long serialVersionUID = 6203950714835212347L;

    public static final String NQ_SELECT_ALL = "redirectrule.selectAll";

    // IDENTITY generation leaves the id null until the insert. With no setter, only the database
    // and JPA give it a value.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "redirectruleid")
    private Long redirectRuleId;

    @Column(name = "serialnumber", nullable = false)
    private String serialNumber;

    // Both columns are non-null in the schema, and target holds up to 1024 characters. No bean
    // validation annotations are present, so these limits come only from the column definitions.
    @Column(name = "target", nullable = false, length = 1024)
    private String target;

    public Long getRedirectRuleId() {
        return redirectRuleId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
