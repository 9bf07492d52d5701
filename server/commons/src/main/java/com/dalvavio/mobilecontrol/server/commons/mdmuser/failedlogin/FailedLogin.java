/*
 * Plain JPA entity with getters and setters only and no logic of its own, mapping each field to
 * one column of its table.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmuser.failedlogin;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The last login attempt of a login name ("customer[@]user"), kept by the login modules. The reason
 * code tells why the attempt failed; info holds a text for the log.
 */
@Entity
@Table(name = "failedlogin")
public class FailedLogin implements Serializable {

    private static final long serialVersionUID = -7009862143717457307L;

    /**
     * The login name itself is the primary key, so the table holds at most one row per name, up to
     * 512 characters long.
     */
    @Id
    @Column(name = "jsecuser", length = 512)
    private String jsecUser;

    @Column(name = "resource")
    private String resource;

    /**
     * A boxed Integer, so an unset code stays null instead of 0.
     */
    @Column(name = "reasoncode")
    private Integer reasonCode;

    @Column(name = "info")
    private String info;

    /**
     * Stored as a full date-and-time timestamp, not only a date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "insertdate")
    private Date insertDate;

    public String getJsecUser() {
        return jsecUser;
    }

    public void setJsecUser(String jsecUser) {
        this.jsecUser = jsecUser;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public Integer getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(Integer reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }
}
