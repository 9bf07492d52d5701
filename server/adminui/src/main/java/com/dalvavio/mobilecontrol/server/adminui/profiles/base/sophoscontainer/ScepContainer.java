/*
 * Edits a profile's SCEP entries through one working entry, tmpScep, plus form fields for the
 * subject alternative name and the key usage flags that are kept apart from the entry. initDefault
 * or initScepForUuid loads tmpScep and decodes its stored values into those fields. Before saving,
 * setAlternativeNameForSave and setKeyUsageForSave write the fields back, and addOrReplaceScep
 * stores the entry by UUID. calculateHash does not touch this state and gives the SHA-256
 * fingerprint of a Base64 X.509 certificate, so it also works on an instance built with a null
 * list.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.sophoscontainer.scep.Scep;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.util.IOUtils;

@SuppressWarnings("unchecked")
public class ScepContainer {

	/**
	 * Key usage codes stored on the entry; the combined value is the sum of the sign and encrypt
	 * codes, 1 + 4 = 5, and setKeyUsageForSave writes "0" when neither flag is set.
	 */
	private static final String VALUE_KEYUSAGE_SIGN = "1";
	private static final String VALUE_KEYUSAGE_ENCRYPT = "4";
	private static final String VALUE_KEYUSAGE_ENCRYPTANDSIGN = "5";

	private static final String VALUE_KEYTYPE_RSA = "RSA";

	private static final String SCEP_ALTERNATIVE_SUBJECT_NAME_NONE = "none";
	private static final String SCEP_ALTERNATIVE_SUBJECT_NAME_URI = "uri";
	private static final String SCEP_ALTERNATIVE_SUBJECT_NAME_DNS = "dns";
	private static final String SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822 = "rfc822";

	private List<Scep> scepList;

	private Scep tmpScep;

	/**
	 * Holds one of the SCEP_ALTERNATIVE_SUBJECT_NAME_* values and picks which entry field
	 * subjectAltName is written to on save.
	 */
	private String alternativeSubjectType;

	private String subjectAltName;

	private boolean alternativeSubjectTypeNone;
	private boolean useDigitalSignature;
	private boolean useForKeyEncryption;

	private boolean configured;

	private List<SelectItem> selectableAlternativeSubjectType;

	public ScepContainer(List<Scep> scepList, OsPlatform platform) {
		this.scepList = scepList;

		// With a null list nothing is set up and configured stays false, leaving only
		// calculateHash usable.
		if (scepList != null) {
			initSelectables();
			initDefault(platform);
			configured = true;
		}
	}

	/**
	 * Options appear in the order none, rfc822, dns, uri, each with a localized label.
	 */
	public void initSelectables() {
		selectableAlternativeSubjectType = new ArrayList<>();

		selectableAlternativeSubjectType.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_NONE, Utilities
				.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_none")));
		selectableAlternativeSubjectType
				.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822, Utilities
						.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_rfc822Name")));
		selectableAlternativeSubjectType
				.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_DNS, Utilities
						.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_dnsName")));
		selectableAlternativeSubjectType
				.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_URI, Utilities
						.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_uniformResourceIdentifier")));
	}

	public void initDefault(OsPlatform platform) {
		tmpScep = new Scep();
		tmpScep.setUuid(UUID.randomUUID().toString());

		// Re-creates the list if remove has set it to null after deleting the last entry.
		if (scepList == null) {
			scepList = new ArrayList<>();
		}

		alternativeSubjectTypeNone = true;
		alternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_NONE;
		subjectAltName = null;
		useDigitalSignature = false;
		useForKeyEncryption = false;

		tmpScep.setKeyType(VALUE_KEYTYPE_RSA);

		// The URL, challenge and subject are stored as literal %_..._% tokens that this class does
		// not expand.
		tmpScep.setUrl("%_SCEPPROXYURL_%");
		tmpScep.setChallenge("%_CACHALLENGE_%");

		// Only iOS and Android get a default subject; any other platform leaves it unset.
		if (OsPlatform.ios.equals(platform)) {
			tmpScep.setSubject("CN=%_DEVPROP(UDID)_%");
		} else if (OsPlatform.android.equals(platform)) {
			tmpScep.setSubject("CN=%_DEVPROP(serial_number)_%");
		}
	}

	public void initScepForUuid(String uuid) {
		// There is no break, so if several entries share the UUID the last one wins; with no
		// match, tmpScep keeps whatever it held before.
		for (final Scep scep : scepList) {
			if (uuid.equals(scep.getUuid())) {
				tmpScep = scep;
			}
		}

		// Later checks overwrite earlier ones, so when several names are stored the URI wins over
		// DNS, and DNS over RFC 822.
		alternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_NONE;
		if (tmpScep.getRfc822Name() != null) {
			subjectAltName = tmpScep.getRfc822Name();
			alternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822;
		}
		if (tmpScep.getdNSName() != null) {
			subjectAltName = tmpScep.getdNSName();
			alternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_DNS;
		}
		if (tmpScep.getUniformResourceIdentifier() != null) {
			subjectAltName = tmpScep.getUniformResourceIdentifier();
			alternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_URI;
		}
		alternativeSubjectTypeNone = false;
		if (alternativeSubjectType.equals(SCEP_ALTERNATIVE_SUBJECT_NAME_NONE)) {
			alternativeSubjectTypeNone = true;
		}

		// A null key usage leaves both flags as they were; an unknown code clears both.
		if (tmpScep.getKeyUsage() != null) {
			if (VALUE_KEYUSAGE_SIGN.equals(tmpScep.getKeyUsage())) {
				useForKeyEncryption = false;
				useDigitalSignature = true;
			} else if (VALUE_KEYUSAGE_ENCRYPT.equals(tmpScep.getKeyUsage())) {
				useForKeyEncryption = true;
				useDigitalSignature = false;
			} else if (VALUE_KEYUSAGE_ENCRYPTANDSIGN.equals(tmpScep.getKeyUsage())) {
				useForKeyEncryption = true;
				useDigitalSignature = true;
			} else {
				useForKeyEncryption = false;
				useDigitalSignature = false;
			}
		}
	}

	public void remove(String uuid) {
		boolean found = false;
		int index = 0;
		for (int i = 0; i < scepList.size(); i++) {
			final Scep scep = scepList.get(i);
			if (scep.getUuid().equals(uuid)) {
				index = i;
				found = true;
				break;
			}
		}

		if (found) {
			scepList.remove(index);
		}

		// An emptied list becomes null, so a caller must re-create it, as initDefault does, before
		// adding again.
		if (scepList.isEmpty()) {
			scepList = null;
		}
	}

	/**
	 * Matches by UUID; an existing entry is removed and the new one appended, so it moves to the
	 * end of the list.
	 */
	public void addOrReplaceScep(Scep scep) {
		boolean found = false;
		int index = 0;
		for (int i = 0; i < scepList.size(); i++) {
			final Scep tmpscep = scepList.get(i);
			if (tmpscep.getUuid().equals(scep.getUuid())) {
				index = i;
				found = true;
				break;
			}
		}

		if (found) {
			scepList.remove(index);
		}

		scepList.add(scep);
	}

	public void setAlternativeNameForSave() {
		// Only the field of the chosen type is written; the others are cleared when the type is
		// picked in onSelectScepAlternativeSubjectType. With type none and a non-null name nothing
		// is written, while a null name clears all four fields.
		if (subjectAltName != null) {
			if (SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822.equals(alternativeSubjectType)) {
				tmpScep.setRfc822Name(subjectAltName);
			} else if (SCEP_ALTERNATIVE_SUBJECT_NAME_DNS.equals(alternativeSubjectType)) {
				tmpScep.setdNSName(subjectAltName);
			} else if (SCEP_ALTERNATIVE_SUBJECT_NAME_URI.equals(alternativeSubjectType)) {
				tmpScep.setUniformResourceIdentifier(subjectAltName);
			}
		} else {
			tmpScep.setRfc822Name(null);
			tmpScep.setdNSName(null);
			tmpScep.setUniformResourceIdentifier(null);
			tmpScep.setNtPrincipalName(null);
		}
	}

	public void setKeyUsageForSave() {
		// Both flags give 5, encryption alone 4, signature alone 1.
		if (useForKeyEncryption && useDigitalSignature) {
			tmpScep.setKeyUsage(VALUE_KEYUSAGE_ENCRYPTANDSIGN);
		} else if (useForKeyEncryption) {
			tmpScep.setKeyUsage(VALUE_KEYUSAGE_ENCRYPT);
		} else if (useDigitalSignature) {
			tmpScep.setKeyUsage(VALUE_KEYUSAGE_SIGN);
		} else {
			tmpScep.setKeyUsage("0");
		}
	}

	/**
	 * Clears every name field except the one for the newly chosen type, so at most one survives;
	 * subjectAltName itself is kept unless the choice is none.
	 */
	public void onSelectScepAlternativeSubjectType(ValueChangeEvent event) {
		final String newValue = (String) event.getNewValue();
		alternativeSubjectTypeNone = false;
		if (newValue.equals(SCEP_ALTERNATIVE_SUBJECT_NAME_NONE)) {
			alternativeSubjectTypeNone = true;
			subjectAltName = null;
			tmpScep.setRfc822Name(null);
			tmpScep.setdNSName(null);
			tmpScep.setUniformResourceIdentifier(null);
			tmpScep.setNtPrincipalName(null);
		} else if (newValue.equals(SCEP_ALTERNATIVE_SUBJECT_NAME_DNS)) {
			tmpScep.setRfc822Name(null);
			tmpScep.setUniformResourceIdentifier(null);
			tmpScep.setNtPrincipalName(null);
		} else if (newValue.equals(SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822)) {
			tmpScep.setdNSName(null);
			tmpScep.setUniformResourceIdentifier(null);
			tmpScep.setNtPrincipalName(null);
		} else if (newValue.equals(SCEP_ALTERNATIVE_SUBJECT_NAME_URI)) {
			tmpScep.setRfc822Name(null);
			tmpScep.setdNSName(null);
			tmpScep.setNtPrincipalName(null);
		}
	}

	/**
	 * Returns the SHA-256 of the certificate's DER encoding as lowercase hex, 64 characters for 32
	 * bytes; data that does not parse as an X.509 certificate throws to the caller.
	 */
	public String calculateHash(String certValue) throws Exception {

		final byte[] decodedValue = Base64.decodeBase64(certValue);

		InputStream in = null;

		try {
			in = new ByteArrayInputStream(decodedValue);

			final CertificateFactory cf = CertificateFactory.getInstance("X.509");

			final X509Certificate cert = (X509Certificate) cf.generateCertificate(in);

			final MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
			final byte[] result = mDigest.digest(cert.getEncoded());

			final StringBuilder sb = new StringBuilder();

			for (int i = 0; i < result.length; i++) {
				// Adding 0x100 forces three hex digits, and dropping the first keeps a leading
				// zero: byte 0x0a gives 0x10a, "10a", then "0a"; byte -1 gives 0x1ff, then "ff".
				sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
			}

			return sb.toString();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public void onDeleteScep(Scep cert) {
		// Removes by equals and, unlike remove(String), leaves an emptied list in place rather
		// than setting it to null.
		scepList.remove(cert);
	}

	public List<Scep> getScepList() {
		return scepList;
	}

	public void setScepList(List<Scep> scepList) {
		this.scepList = scepList;
	}

	public Scep getTmpScep() {
		return tmpScep;
	}

	public void setTmpScep(Scep tmpScep) {
		this.tmpScep = tmpScep;
	}

	public String getAlternativeSubjectType() {
		return alternativeSubjectType;
	}

	public void setAlternativeSubjectType(String alternativeSubjectType) {
		this.alternativeSubjectType = alternativeSubjectType;
	}

	public boolean isAlternativeSubjectTypeNone() {
		return alternativeSubjectTypeNone;
	}

	public void setAlternativeSubjectTypeNone(boolean alternativeSubjectTypeNone) {
		this.alternativeSubjectTypeNone = alternativeSubjectTypeNone;
	}

	public String getSubjectAltName() {
		return subjectAltName;
	}

	public void setSubjectAltName(String subjectAltName) {
		this.subjectAltName = subjectAltName;
	}

	public boolean isUseDigitalSignature() {
		return useDigitalSignature;
	}

	public void setUseDigitalSignature(boolean useDigitalSignature) {
		this.useDigitalSignature = useDigitalSignature;
	}

	public boolean isUseForKeyEncryption() {
		return useForKeyEncryption;
	}

	public void setUseForKeyEncryption(boolean useForKeyEncryption) {
		this.useForKeyEncryption = useForKeyEncryption;
	}

	public List<SelectItem> getSelectableAlternativeSubjectType() {
		return selectableAlternativeSubjectType;
	}

	public boolean isConfigured() {
		return configured;
	}

	public void setConfigured(boolean configured) {
		this.configured = configured;
	}
}
