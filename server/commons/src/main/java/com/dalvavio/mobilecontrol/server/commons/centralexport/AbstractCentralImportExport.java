/*
 * JPA mapped superclass that adds start and finish timestamps and the export payload to what it
 * inherits from Base. Entities that extend it store these fields in their own tables.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * What a central export and a central import share: when the run started and finished, and the
 * exported data (encrypted, Base64).
 */
@MappedSuperclass
public abstract class AbstractCentralImportExport extends Base {

    private static final long serialVersionUID = 1L;

    /**
     * TIMESTAMP keeps both the date and the time of day, not just the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "startedat")
    private Date startedAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "finishedat")
    private Date finishedAt;

    /**
     * Mapped as a large object and marked for lazy fetching, which JPA treats as a hint, so the
     * payload need not be loaded with every row.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "exportdata")
    private String exportData;

    public Date getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Date startedAt) {
        this.startedAt = startedAt;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    public String getExportData() {
        return exportData;
    }

    public void setExportData(String exportData) {
        this.exportData = exportData;
    }
}
