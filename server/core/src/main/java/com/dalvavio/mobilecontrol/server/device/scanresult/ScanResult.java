/*
 * Maps one scan to a row of the scanresult table: when the scan ran, counts per outcome (clean,
 * suspicious, malicious, PUA, low reputation) and the list of per-item details. The details own
 * the relationship through their scanResult field, so the foreign key is written from the detail
 * side. Because all operations cascade and orphan removal is on, persisting or deleting a result
 * does the same to its details, and a detail dropped from the list is deleted. The list loads
 * lazily, so it should be read while the persistence context is still open.
 */
package com.dalvavio.mobilecontrol.server.device.scanresult;

import com.dalvavio.mobilecontrol.server.jpa.Base;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * The <code>ScanResult</code> class is holding a list of the
 * {@link ScanDetail}s for a given scan.
 * 
 *
 */
@Entity
@Table(name = "scanresult")
public class ScanResult extends Base {

	private static final long serialVersionUID = 6841038536451572920L;

	/**
	 * Generated by the database identity column; null until the entity is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "scanresultid")
	private Long scanResultId;

	/**
	 * This column and all five count columns are non-nullable, yet their fields are wrapper types
	 * that start as null, so each must be set before persisting or the insert is rejected.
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

    // All details of this scan.
    @OneToMany(mappedBy = "scanResult", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
	private List<ScanDetail> scanDetails;
	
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

	public List<ScanDetail> getScanDetails() {
		return scanDetails;
	}

	/**
	 * The list is the inverse side, so each detail added here also needs its scanResult set to
	 * this object for the link to be stored.
	 */
	public void setScanDetails(List<ScanDetail> scanDetails) {
		this.scanDetails = scanDetails;
	}

}
