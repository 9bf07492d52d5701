/*
 * Holds a profile's root certificates, adding or replacing them by name and refusing to delete any
 * certificate that a SCEP entry still points at. The SCEP list is supplied separately through
 * setSceps and is only read during deletion. There, each SCEP is compared with the certificate by
 * UUID, SHA-256 fingerprint and name.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.sophoscontainer.rootcertificates.RootCertificate;
import com.dalvavio.mobilecontrol.server.sophoscontainer.scep.Scep;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

public class RootCertContainer {

	private List<RootCertificate> certificates = null;
	private boolean configured;

	private RootCertificate tmpCert;

	private byte[] uploadedKeyStoreBytes;

	private List<Scep> sceps;

	/**
	 * Only a non-null argument marks the container configured and prepares the list and a blank
	 * tmpCert; with null, certificates stays null.
	 */
	public RootCertContainer(List<RootCertificate> rootCertificates) {

		if (rootCertificates != null) {
			initDefault();
			configured = true;
		}
	}

	public void initDefault() {
		tmpCert = new RootCertificate();
		certificates = new ArrayList<>();
	}

	public void onDeleteCertificate(RootCertificate cert) {
		if (sceps != null && !sceps.isEmpty()) {
			// Built with a null list, so it skips its own setup and serves only for calculateHash.
			final ScepContainer scepContainer = new ScepContainer(null, null);
			for (final Scep scep : sceps) {
				try {
					// All three must match for the certificate to count as in use. Content that
					// does not parse makes calculateHash throw, and the delete is then abandoned
					// with an error message rather than allowed.
					if (cert.getUuid().equals(scep.getCaUuid())
							&& scepContainer.calculateHash(cert.getContent()).equals(scep.getCaFingerprint())
							&& cert.getName().equals(scep.getCaName())) {
						Utilities.addGlobalMessageToContext(
								"config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
								"config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
								FacesMessage.SEVERITY_ERROR);
						return;
					}
				} catch (final Exception e) {
					Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
							FacesMessage.SEVERITY_ERROR);
					return;
				}
			}
		}

		certificates.remove(cert);
	}

	/**
	 * Returns the UUID of the entry replaced by name, or null when the name is new. The
	 * replacement is appended at the end, and the old UUID is not copied onto rootCert, so a
	 * caller wanting to keep it must apply the return value.
	 */
	public String addOrReplaceCertificates(RootCertificate rootCert) {
		boolean found = false;
		int index = 0;
		String uuid = null;
		for (int i = 0; i < certificates.size(); i++) {
			final RootCertificate clientCertificate = certificates.get(i);
			if (clientCertificate.getName().equals(rootCert.getName())) {
				index = i;
				found = true;
				uuid = certificates.get(i).getUuid();
				break;
			}
		}

		if (found) {
			certificates.remove(index);
		}

		certificates.add(rootCert);
		return uuid;
	}

	public List<RootCertificate> getCertificates() {
		return certificates;
	}

	public void setCertificates(List<RootCertificate> certificates) {
		this.certificates = certificates;
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public RootCertificate getTmpCert() {
		return tmpCert;
	}

	public void setTmpCert(RootCertificate tmpCert) {
		this.tmpCert = tmpCert;
	}

	public byte[] getUploadedKeyStoreBytes() {
		return uploadedKeyStoreBytes;
	}

	public void setUploadedKeyStoreBytes(byte[] uploadedKeyStoreBytes) {
		this.uploadedKeyStoreBytes = uploadedKeyStoreBytes;
	}

	public List<Scep> getSceps() {
		return sceps;
	}

	public void setSceps(List<Scep> sceps) {
		this.sceps = sceps;
	}
}
