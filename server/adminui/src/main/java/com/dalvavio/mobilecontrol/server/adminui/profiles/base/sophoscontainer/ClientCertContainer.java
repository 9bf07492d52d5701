/*
 * Backs an upload dialog that turns an uploaded PKCS#12 keystore into a ClientCertificate and
 * keeps a list of them. The uploaded bytes and the password typed into tmpCert are held until
 * onConfirmPassword parses them. It fills tmpCert's name, Base64 content and a new UUID, stores it
 * and hides the dialog, while onCancelPassword blanks tmpCert instead. Both handlers work on the
 * shared tmpCert, so initDefault must have run before either is used.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.sophoscontainer.clientcertificates.ClientCertificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.faces.application.FacesMessage;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public class ClientCertContainer {

	private final Logger logger = Logger.getLogger(ClientCertContainer.class);

	private List<ClientCertificate> certificates;
	private boolean configured;

	/**
	 * Working certificate the dialog edits; created by initDefault and swapped for a fresh
	 * instance in onConfirmPassword's finally block.
	 */
	private ClientCertificate tmpCert;

	private byte[] uploadedKeyStoreBytes;

	private boolean showPasswordDialog;

	public ClientCertContainer(List<ClientCertificate> clientCertificates) {
		this.certificates = clientCertificates;

		// Only a non-null list marks the container configured; with null, tmpCert stays null until
		// initDefault is called.
		if (clientCertificates != null) {
			initDefault();
			configured = true;
		}
	}

	public void initDefault() {
		tmpCert = new ClientCertificate();
		certificates = new ArrayList<>();
	}

	public void onConfirmPassword() {
		boolean passwordGiven = true;

		// Null and empty passwords are treated alike: the keystore is opened with an empty char
		// array and the stored password is cleared to null.
		if (tmpCert.getPassword() == null || tmpCert.getPassword().isEmpty()) {
			passwordGiven = false;
		}

		InputStream in = null;
		try {
			in = new ByteArrayInputStream(uploadedKeyStoreBytes);

			KeyStore ks = KeyStore.getInstance("PKCS12");
			if (passwordGiven) {
				ks.load(in, tmpCert.getPassword().toCharArray());
			} else {
				ks.load(in, "".toCharArray());
				tmpCert.setPassword(null);
			}

			// Only the first alias is read; a keystore with no aliases makes nextElement throw,
			// which lands in the catch and reports the error message.
			final Enumeration<String> aliases = ks.aliases();
			Certificate cert = ks.getCertificate(aliases.nextElement());
			@SuppressWarnings("null")
			X509Certificate x509cert = (X509Certificate) cert;
			// The subject DN becomes the name and the match key for addOrReplaceCerts, while the
			// stored content is the whole keystore, not just this certificate.
			tmpCert.setName(x509cert.getSubjectDN().toString());

			tmpCert.setContent(Base64.encodeBase64String(uploadedKeyStoreBytes));
			tmpCert.setUuid(UUID.randomUUID().toString());
			// The list is replaced before adding, so after a successful confirm it holds only this
			// one certificate.
			certificates = new ArrayList<>();
			addOrReplaceCerts(tmpCert);
		} catch (final Exception e) {
			logger.warn("could not read pkcs12 certificate", e);
			Utilities.addGlobalMessageToContext("pkcs12_keystore_not_readable", "pkcs12_keystore_not_readable",
					FacesMessage.SEVERITY_ERROR);
			if (in != null) {
				try {
					in.close();
				} catch (final Exception e1) {
					logger.warn("could not close input stream ", e1);
				}
			}
			showPasswordDialog = false;
			return;
		} finally {
			// Runs on success and failure alike, so the next upload starts from a blank tmpCert
			// with the dialog hidden.
			tmpCert = new ClientCertificate();

			if (in != null) {
				try {
					in.close();
				} catch (final Exception e) {
					logger.warn("could not close input stream ", e);
				}
			}

			showPasswordDialog = false;
		}
	}

	/**
	 * Matches by name and removes the first match, then appends, so a replaced entry moves to the
	 * end: with [A, B], adding a new A gives [B, A].
	 */
	private void addOrReplaceCerts(ClientCertificate clientCert) {
		boolean found = false;
		int index = 0;
		for (int i = 0; i < certificates.size(); i++) {
			final ClientCertificate cert = certificates.get(i);
			if (cert.getName().equals(clientCert.getName())) {
				index = i;
				found = true;
				break;
			}
		}

		if (found) {
			certificates.remove(index);
		}
		certificates.add(clientCert);
	}

	/**
	 * Blanks the existing tmpCert in place rather than creating a new one, so its UUID is kept.
	 */
	public void onCancelPassword() {
		tmpCert.setName(null);
		tmpCert.setContent(null);
		tmpCert.setPassword(null);

		showPasswordDialog = false;
	}

	public void onDeleteCertificate(ClientCertificate cert) {
		certificates.remove(cert);
	}

	public List<ClientCertificate> getCertificates() {
		return certificates;
	}

	public void setCertificates(List<ClientCertificate> certificates) {
		this.certificates = certificates;
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	public ClientCertificate getTmpCert() {
		return tmpCert;
	}

	public void setTmpCert(ClientCertificate tmpCert) {
		this.tmpCert = tmpCert;
	}

	public boolean isShowPasswordDialog() {
		return showPasswordDialog;
	}

	public void setShowPasswordDialog(boolean showPasswordDialog) {
		this.showPasswordDialog = showPasswordDialog;
	}

	public byte[] getUploadedKeyStoreBytes() {
		return uploadedKeyStoreBytes;
	}

	public void setUploadedKeyStoreBytes(byte[] uploadedKeyStoreBytes) {
		this.uploadedKeyStoreBytes = uploadedKeyStoreBytes;
	}
}
