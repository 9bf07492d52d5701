/*
 * Maps one row of the scandetail table: a scanned item (name, identifier, version) and the threat
 * found in it, with an optional time when it was quarantined. Each detail is bound to one
 * ScanResult through the required scanresultid foreign key. Apart from that mapping, the entity is
 * plain getters and setters with no logic.
 */
package com.dalvavio.mobilecontrol.server.device.scanresult;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One finding of a malware scan: the app or file, and the threat found in it.
 */
@Entity
@Table(name = "scandetail")
public class ScanDetail extends Base {

    private static final long serialVersionUID = -3057817285561938241L;

    /**
     * The database assigns the id through an identity column, so it stays null on a new object
     * until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "scandetailid")
    private Long scanDetailId;

    @Column(name = "name")
    private String name;

    @Column(name = "identifier")
    private String identifier;

    @Column(name = "version")
    private String version;

    @Column(name = "threatname")
    private String threatName;

    @Column(name = "threatid")
    private String threatId;

    /**
     * Stored by constant name, not by position, so reordering ThreatType is harmless, but renaming
     * a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "threattype")
    private ThreatType threatType;

    @Column(name = "threatlink")
    private String threatLink;

    /**
     * Maps to a timestamp column, which keeps both the date and the time of day. A null value
     * means the item has no quarantine time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "addedtoquarantine")
    private Date addedToQuarantine;

    // Owns the foreign key of ScanResult.scanDetails.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scanresultid", nullable = false)
    private ScanResult scanResult;

    public Long getScanDetailId() {
        return scanDetailId;
    }

    public void setScanDetailId(Long scanDetailId) {
        this.scanDetailId = scanDetailId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getThreatName() {
        return threatName;
    }

    public void setThreatName(String threatName) {
        this.threatName = threatName;
    }

    public String getThreatId() {
        return threatId;
    }

    public void setThreatId(String threatId) {
        this.threatId = threatId;
    }

    public ThreatType getThreatType() {
        return threatType;
    }

    public void setThreatType(ThreatType threatType) {
        this.threatType = threatType;
    }

    public String getThreatLink() {
        return threatLink;
    }

    public void setThreatLink(String threatLink) {
        this.threatLink = threatLink;
    }

    public Date getAddedToQuarantine() {
        return addedToQuarantine;
    }

    public void setAddedToQuarantine(Date addedToQuarantine) {
        this.addedToQuarantine = addedToQuarantine;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    /**
     * The join column is not nullable, so this must be set before the detail is persisted.
     */
    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    @Override
    public String toString() {
        // Leaves out scanResult and the ids, so printing a detail never touches the lazy
        // association.
        return "ScanDetail [name=" + name + ", identifier=" + identifier + ", threatName=" + threatName + ", threatType=" + threatType + "]";
    }
}
