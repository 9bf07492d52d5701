/*
 * JPA entity for one scan run stored in the scanresult table, holding the scan date and a count
 * for each verdict class, all of them required columns. Its per-item ScanDetail rows hang off it
 * as a lazily loaded set that the scan owns, so persisting, merging or deleting the result
 * cascades to its details. A ScanSettings object travels with the instance but is never stored.
 */
package com.dalvavio.mobilecontrol.server.commons.device.scanresult;

import com.dalvavio.mobilecontrol.server.commons.jpa.Base;

import java.util.Date;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "scanresult")
public class ScanResult extends Base {

	private static final long serialVersionUID = 6841038536451572920L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "scanresultid")
	private Long scanResultId;
	
	/**
	 * The date and every count are declared non-nullable, so all must be set before persisting;
	 * the Long wrappers would otherwise write nulls and be rejected.
	 */
	@Column(name = "scandate", nullable = false)
	private Date scanDate;

	@Column(name = "cleancount", nullable = false)
	private Long cleanCount;
	
	@Column(name = "suspiciouscount", nullable = false)
	private Long suspiciousCount;
	
	@Column(name = "maliciouscount", nullable = false)
	private Long maliciousCount;

    @Column(name = "puacount", nullable = false)
    private Long puaCount;

    @Column(name = "lowreputationcount", nullable = false)
	private Long lowReputationCount;
	
	/**
	 * Cascade ALL plus orphan removal: a detail dropped from this set is deleted, and removing the
	 * scan removes all of its details. Each detail's scanResult must point back here, because that
	 * field owns the foreign key.
	 */
	@OneToMany(mappedBy = "scanResult", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
	private Set<ScanDetail> scanDetails;

	/**
	 * Not persisted. The field initializer runs on every construction, including when JPA loads a
	 * row, so a loaded scan starts with a fresh default ScanSettings.
	 */
	@Transient
	private ScanSettings scanSettings = new ScanSettings();

	/**
	 * The no-argument constructor JPA needs in order to instantiate loaded rows.
	 */
	public ScanResult() {
		
	}
		
	public Long getScanResultId() {
		return scanResultId;
	}

	public void setScanResultId(Long scanResultId) {
		this.scanResultId = scanResultId;
	}

	public Date getScanDate() {
		return scanDate;
	}

	public void setScanDate(Date scanDate) {
		this.scanDate = scanDate;
	}

	public Long getCleanCount() {
		return cleanCount;
	}

	public void setCleanCount(Long cleanCount) {
		this.cleanCount = cleanCount;
	}

	public Long getSuspiciousCount() {
		return suspiciousCount;
	}

	public void setSuspiciousCount(Long suspiciousCount) {
		this.suspiciousCount = suspiciousCount;
	}

	public Long getMaliciousCount() {
		return maliciousCount;
	}

	public void setMaliciousCount(Long maliciousCount) {
		this.maliciousCount = maliciousCount;
	}

    public Long getPuaCount() {
        return puaCount;
    }

    public void setPuaCount(Long puaCount) {
        this.puaCount = puaCount;
    }

    public Long getLowReputationCount() {
        return lowReputationCount;
    }

    public void setLowReputationCount(Long lowReputationCount) {
        this.lowReputationCount = lowReputationCount;
    }

	/**
	 * Lazy, so reading the set outside an open persistence context may fail.
	 */
	public Set<ScanDetail> getScanDetails() {
		return scanDetails;
	}

	public void setScanDetails(Set<ScanDetail> scanDetails) {
		this.scanDetails = scanDetails;
	}

	/**
	 * Returns the in-memory settings. The value is whatever was last set, or the default instance,
	 * and is never read back from the database.
	 */
	@Transient
	public ScanSettings getScanSettings() {
		return scanSettings;
	}

	@Transient
	public void setScanSettings(ScanSettings scanSettings) {
		this.scanSettings = scanSettings;
	}
}
