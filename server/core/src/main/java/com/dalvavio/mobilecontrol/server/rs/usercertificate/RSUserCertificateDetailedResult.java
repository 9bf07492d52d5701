/*
 * Extends the certificate result with audit data: when and by whom the certificate was inserted
 * and last updated. The constructor lets the superclass fill the base fields first, then copies
 * the four audit values from the same certificate.
 */
package com.dalvavio.mobilecontrol.server.rs.usercertificate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/***
 * user certificate result with insert/update information
 * 
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class RSUserCertificateDetailedResult extends RSUserCertificateResult{
	/**
	 * Only insertDate is marked required; the update date and both user names may be null.
	 */
	@XmlElement(required = false, nillable = true)
	protected Date   	   updateDate;
	@XmlElement(required = true, nillable = false)
	protected Date         insertDate;
	@XmlElement(required = false, nillable = true)
	protected String	   updatedby;
	@XmlElement(required = false, nillable = true)
	protected String	   insertedby;
	
	/**
	 * The certificate must not be null, since its getters are called directly; any exception
	 * thrown by the superclass constructor propagates unchanged.
	 */
	public RSUserCertificateDetailedResult(com.dalvavio.mobilecontrol.server.commons.usercertificate.UserCertificate certificate) throws Exception {
		super(certificate);
		
		insertDate = certificate.getInsertDate();
		updateDate = certificate.getUpdateDate();
		insertedby = certificate.getInsertedBy();
		updatedby = certificate.getUpdatedBy();
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public Date getInsertDate() {
		return insertDate;
	}

	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}

	public String getUpdatedby() {
		return updatedby;
	}

	public void setUpdatedby(String updatedby) {
		this.updatedby = updatedby;
	}

	public String getInsertedby() {
		return insertedby;
	}

	public void setInsertedby(String insertedby) {
		this.insertedby = insertedby;
	}

}
