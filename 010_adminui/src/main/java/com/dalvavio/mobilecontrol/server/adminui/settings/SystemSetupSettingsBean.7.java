package com.dalvavio.mobilecontrol.server.adminui.settings;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppSToken;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;

/**
 * View-scoped JSF bean behind the system setup tabs (Knox, proxy, access whitelist, SSL
 * certificates, VPP). View-scoped beans must be Serializable. Each tab has a check* method for its
 * permission; the handlers call it again with false and return without a message when it fails.
 */
@Named(value = "systemSetupSettingsBean")
@ViewScoped
public class SystemSetupSettingsBean implements Serializable {

	@Inject
	private Logger logger;

	@Inject
	private SessionInformation sessionInformation;

	@Inject
	private DeviceService deviceService;

	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	private Customer customer;

	@Inject
	private MdmSystemConfigurationService configService;

	private String vppsToken;
	private String vppsTokenOrganization;
	private Date vppsTokenExpiryDate;

	private Map<String, CertInfo> sslCertificates;

	// knox
	private String knoxLicenseKey;
	private String knoxNumberOfLicenses;
	private Date knoxLicenseValidUntil;
	private Number knoxUsedLicenses;
	private String knoxLicenseError;

	// proxy
	private String httpProxyHost;
	private Integer httpProxyPort;
	private boolean httpProxyActive;

	// access whitelist
	private String accessWhiteListAdminIp;
	private List<String> accessWhiteListAdminIps;
	private String accessWhiteListSspIp;
	private List<String> accessWhiteListSspIps;
	private Long accessAdminUiSessionTimeout;
	private Long accessSspSessionTimeout;
	private List<SelectItem> accessSelectableSessionTimeouts;

	/**
	 * Only removes the entry from the in-memory map. The message asks the user to save to make it
	 * permanent. A null fingerprint is ignored.
	 */
	public void onRemoveSSLCertificate(String fingerprint) {
		logger.debug("onRemoveSSLCertificate()");

		if (!checkEditSSLCertificatesTab(false))
			return;

		if (fingerprint == null) {
			return;
		}

		sslCertificates.remove(fingerprint);

		Utilities.addGlobalMessageToContext("new_value_set_please_save",
				"new_value_set_please_save", FacesMessage.SEVERITY_INFO);

	}

	// --------------------------------------------------------------------
	// Knox
	// --------------------------------------------------------------------
	public void refreshKnox() {
		logger.debug("refreshKnox()");
		knoxLicenseKey = this.customer
				.getPropertyValue("samsung.knox.licenseKey");
		knoxNumberOfLicenses = this.customer
				.getPropertyValue("samsung.knox.numberOfLicenses");

		Long tmp = null;

		// Number of devices whose Knox container state is CONTAINER_ACTIVE.
		knoxUsedLicenses = this.deviceService
				.countDevicesWithPropertyValueForCustomer(
						"knox_container_state",
						"CONTAINER_ACTIVE");

		StringBuilder sb = new StringBuilder();
		// The message key is this prefix plus the device state value, e.g.
		// "inv_devices_knox_license_state_error_license_expired".
		String msg = "inv_devices_knox_license_state_";
		if (this.deviceService.countDevicesWithPropertyValueForCustomer(
				"knox_license_state",
				"error_license_quantity_exhausted")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_license_quantity_exhausted"));
			sb.append(", ");
		}
		if (this.deviceService
				.countDevicesWithPropertyValueForCustomer(
						"knox_license_state",
						"error_license_expired")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_license_expired"));
			sb.append(", ");
		}
		if (this.deviceService
				.countDevicesWithPropertyValueForCustomer(
						"knox_license_state",
						"error_license_deactivated")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_license_deactivated"));
			sb.append(", ");
		}
		if (this.deviceService
				.countDevicesWithPropertyValueForCustomer(
						"knox_license_state",
						"error_license_terminated")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_license_terminated"));
			sb.append(", ");
		}
		if (this.deviceService.countDevicesWithPropertyValueForCustomer(
				"knox_license_state",
				"error_invalid_license")
				.intValue() > 0) {
			sb.append(Utilities.getLocalizedMessage(msg
					+ "error_invalid_license"));
			sb.append(", ");
		}

		// Each matched state adds its text plus ", ", so the last two characters are always a
		// trailing separator. For example, "A, B, " becomes "A, B". No matches give an empty
		// string rather than null.
		if (sb.length() > 0)
			knoxLicenseError = sb.substring(0, sb.length() - 2).toString();
		else
			knoxLicenseError = "";

		// The property holds epoch milliseconds as text, as written by onSaveKnoxSettings. When it
		// is absent, knoxLicenseValidUntil keeps its previous value.
		if (this.customer
				.getPropertyValue("samsung.knox.licenseValidUntil") != null) {
			tmp = Long.parseLong(this.customer
					.getPropertyValue("samsung.knox.licenseValidUntil"));
		}
		if (tmp != null)
			knoxLicenseValidUntil = new Date(tmp);
	}

	/**
	 * The Knox and VPP tabs pass only when the session is not an MTA working in the MTA account.
	 * The proxy, access and SSL tabs require the opposite.
	 */
	public boolean checkUpdateknoxTab(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("UPDATE_KNOX_SETTINGS",
				methodCallByUi) && isPlatformAndroidAvailable()
				&& isPlatformAndroid()
				&& !this.sessionInformation.isMtaWorkingInMtaAccount();
	}

	public void onSaveKnoxSettings() {
		logger.debug("onSaveKnoxsettings()");
		if (!checkUpdateknoxTab(false))
			return;

		this.customer.setProperty("samsung.knox.licenseKey",
				knoxLicenseKey);
		this.customer.setProperty("samsung.knox.numberOfLicenses",
				knoxNumberOfLicenses);
		// Requires knoxLicenseValidUntil to be set. It is stored as epoch milliseconds so
		// refreshKnox can read it back with Long.parseLong.
		this.customer.setProperty("samsung.knox.licenseValidUntil",
				String.valueOf(this.knoxLicenseValidUntil.getTime()));
		saveCustomer();

	}

	// --------------------------------------------------------------------
	// Proxy
	// --------------------------------------------------------------------

	public void refreshProxy() {
		logger.debug("refreshProxy()");
		this.httpProxyHost = this.mdmSystemConfiguration.getCoreHttpProxyHost();
		this.httpProxyPort = this.mdmSystemConfiguration.getCoreHttpProxyPort();
		this.httpProxyActive = this.mdmSystemConfiguration
				.getCoreHttpProxyActive();

		// A negative stored port means "no port". onSaveProxySettings writes -1 for an empty port,
		// and this maps it back to null so the field shows empty.
		if (this.httpProxyPort != null && this.httpProxyPort.intValue() < 0)
			this.httpProxyPort = null;
	}

	public void addAdminIp() {
		if ("0.0.0.0/0".equals(this.accessWhiteListAdminIp)
				|| this.accessWhiteListAdminIps
						.contains(this.accessWhiteListAdminIp)) {
			// don't add
		} else {
			this.accessWhiteListAdminIps.add(this.accessWhiteListAdminIp);
			Collections.sort(this.accessWhiteListAdminIps);
			Utilities.addGlobalMessageToContext("new_value_set_please_save",
					"new_value_set_please_save", FacesMessage.SEVERITY_INFO);
		}
		this.accessWhiteListAdminIp = "";
	}

	/**
	 * Same rules as addAdminIp, for the SSP list.
	 */
	public void addSspIp() {
		if ("0.0.0.0/0".equals(this.accessWhiteListSspIp)
				|| this.accessWhiteListSspIps
						.contains(this.accessWhiteListSspIp)) {
			// don't add
		} else {
			this.accessWhiteListSspIps.add(this.accessWhiteListSspIp);
			Collections.sort(this.accessWhiteListSspIps);
			Utilities.addGlobalMessageToContext("new_value_set_please_save",
					"new_value_set_please_save", FacesMessage.SEVERITY_INFO);
		}
		this.accessWhiteListSspIp = "";
	}

	public boolean checkUpdateProxyTab(boolean methodCallByUi) {
		boolean test = SecurityUtilities.hasUserSufficientRights(
				"EDIT_PROXY_SETTINGS", methodCallByUi)
				&& this.sessionInformation.isMtaWorkingInMtaAccount();
		return test;
	}

	public void onSaveProxySettings() {
		logger.debug("onSaveProxySettings()");

		if (!checkUpdateProxyTab(false))
			return;

		// Host and port must be given together. Each half-filled case marks the missing field and
		// saves nothing.
		if (this.httpProxyHost != null && !this.httpProxyHost.isEmpty()
				&& this.httpProxyPort == null) {

			Utilities
					.addErrorToComponent(
							"systemSetupTabViewForm:systemSetupTabView:systemSettingsHttpProxyPort",
							"javax.faces.component.UIInput.REQUIRED",
							"javax.faces.component.UIInput.REQUIRED",
							FacesMessage.SEVERITY_ERROR);
			return;
		}

		if (this.httpProxyPort != null
				&& (this.httpProxyHost == null || this.httpProxyHost.isEmpty())) {

			Utilities
					.addErrorToComponent(
							"systemSetupTabViewForm:systemSetupTabView:systemSettingsHttpProxyHost",
							"javax.faces.component.UIInput.REQUIRED",
							"javax.faces.component.UIInput.REQUIRED",
							FacesMessage.SEVERITY_ERROR);
			return;
		}

		try {
			// Activating without a host switches the stored proxy off, then returns before the
			// host and port are written.
			if ((this.httpProxyHost == null || this.httpProxyHost.isEmpty())
					&& this.httpProxyActive) {
				configService.setHttpProxyActive(false);
				Utilities
						.addErrorToComponent(
								"systemSetupTabViewForm:systemSetupTabView:systemSettingsHttpProxyHost",
								"javax.faces.component.UIInput.REQUIRED",
								"javax.faces.component.UIInput.REQUIRED",
								FacesMessage.SEVERITY_ERROR);
				Utilities
						.addErrorToComponent(
								"systemSetupTabViewForm:systemSetupTabView:systemSettingsHttpProxyPort",
								"javax.faces.component.UIInput.REQUIRED",
								"javax.faces.component.UIInput.REQUIRED",
								FacesMessage.SEVERITY_ERROR);
				return;
			}
			configService.setHttpProxyActive(this.httpProxyActive);
			configService.setHttpProxyHost(this.httpProxyHost);
			// -1 is the stored marker for "no port" that refreshProxy turns back into null.
			if (this.httpProxyPort == null) {
				configService.setHttpProxyPort(-1);
				this.httpProxyPort = null;
			} else
				configService.setHttpProxyPort(this.httpProxyPort);

			Utilities.addGlobalMessageToContext("general_modifications_saved",
					"general_modifications_saved", FacesMessage.SEVERITY_INFO);
		} catch (Exception e) {
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			return;
		}
	}

	// --------------------------------------------------------------------
	// AccessWhitelist
	// --------------------------------------------------------------------
	public void refreshAccessWhitelist() {
		logger.debug("refreshAccessWhitelist()");

		this.accessAdminUiSessionTimeout = this.mdmSystemConfiguration
				.getGuiSessionTimeout();
		this.accessSspSessionTimeout = this.mdmSystemConfiguration
				.getSspSessionTimeout();
		// Values are seconds: 300 = 5 minutes up to 3600 = 60 minutes. They are offered as the
		// choices for both session timeouts.
		accessSelectableSessionTimeouts = new ArrayList<SelectItem>(6);
		accessSelectableSessionTimeouts.add(new SelectItem(300L, Utilities
				.getLocalizedMessage("general_interval_5minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(600L, Utilities
				.getLocalizedMessage("general_interval_10minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(900L, Utilities
				.getLocalizedMessage("general_interval_15minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(1800L, Utilities
				.getLocalizedMessage("general_interval_30minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(2700L, Utilities
				.getLocalizedMessage("general_interval_45minutes")));
		accessSelectableSessionTimeouts.add(new SelectItem(3600L, Utilities
				.getLocalizedMessage("general_interval_60minutes")));

		String tmp = this.mdmSystemConfiguration.getGuiAccessIpWhitelist();
		if (tmp != null && !tmp.isEmpty()) {
			// The stored whitelist is comma-separated. It is copied into an ArrayList because
			// Arrays.asList is fixed-size and addAdminIp/addSspIp call add on it.
			this.accessWhiteListAdminIps = new ArrayList<String>(
					Arrays.asList(tmp.split(",")));
		} else {
			this.accessWhiteListAdminIps = new ArrayList<String>();
		}

		tmp = this.mdmSystemConfiguration.getSspAccessIpWhitelist();
		if (tmp != null && !tmp.isEmpty()) {
			this.accessWhiteListSspIps = new ArrayList<String>(
					Arrays.asList(tmp.split(",")));
		} else {
			this.accessWhiteListSspIps = new ArrayList<String>();
		}

	}

	public boolean checkUpdateAccessWhitelistTab(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights("EDIT_ACCESS_SETTINGS",
				methodCallByUi)
				&& this.sessionInformation.isMtaWorkingInMtaAccount();

	}

	public void onSaveAccessWhitelistSettings() {
		logger.debug("onSaveAccessWhitelistSettings()");

		if (!checkUpdateAccessWhitelistTab(false))
			return;

		try {

			this.configService
					.setAdminUiSessionTimeout(this.accessAdminUiSessionTimeout);
			this.configService
					.setSspSessionTimeout(this.accessSspSessionTimeout);

			if (this.accessWhiteListAdminIps != null
					&& !this.accessWhiteListAdminIps.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String string : this.accessWhiteListAdminIps) {
					sb.append(string);
					sb.append(",");
				}
				this.configService.setGuiAccessIpWhitelist(sb.substring(0,
						sb.length() - 1).toString());
			} else {
				this.configService.setGuiAccessIpWhitelist("");
			}
			if (this.accessWhiteListSspIps != null
					&& !this.accessWhiteListSspIps.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String string : this.accessWhiteListSspIps) {
					sb.append(string);
					sb.append(",");
				}
				this.configService.setSspAccessIpWhitelist(sb.substring(0,
						sb.length() - 1).toString());
			} else {
				this.configService.setSspAccessIpWhitelist("");
			}
			// Clears the pending input fields so a leftover entry is not shown after saving.
			this.accessWhiteListAdminIp = "";
			this.accessWhiteListSspIp = "";
			Utilities.addGlobalMessageToContext("general_modifications_saved",
					"general_modifications_saved", FacesMessage.SEVERITY_INFO);
		} catch (Exception e) {
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			return;
		}

	}

	// --------------------------------------------------------------------
	// SSL Certificate
	// --------------------------------------------------------------------

	public boolean checkEditSSLCertificatesTab(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights(
				"UPDATE_SSLCERTIFICATE_SETTINGS", methodCallByUi)
				&& sessionInformation.isMtaWorkingInMtaAccount();
	}

	public void onUploadSSLCertificate(FileUploadEvent event) {
		logger.debug("onUploadSSLCertificate()");

		if (!checkEditSSLCertificatesTab(false))
			return;

		// Created on first upload so later uploads add to the same map.
		if (this.sslCertificates == null)
			sslCertificates = new HashMap<String, CertInfo>();

		if (event.getFile() == null) {
			logger.error("onUploadSSLCertificate() - uploadedFile is null");
			return;
		}
		if (event.getFile().getSize() == 0) {
			Utilities.addGlobalMessageToContext("file_size_0", "file_size_0",
					FacesMessage.SEVERITY_ERROR);
			return;
		}

		InputStream in = null;
		try {
			// --- read given file
			in = event.getFile().getInputstream();
			// The target array is sized from the reported upload size. The loop copies chunks of
			// up to 1024 bytes at the running offset pos.
			byte[] uploadedBytes = new byte[(int) event.getFile().getSize()];

			logger.debug("uploaded ssl certificate size is "
					+ event.getFile().getSize());

			int read = 0;
			int pos = 0;
			byte[] buf = new byte[1024];
			while ((read = in.read(buf)) != -1) {
				System.arraycopy(buf, 0, uploadedBytes, pos, read);
				pos += read;
			}

			// accepted formats:
			// - PEM
			// - DER (base 64 encoded before parsing)
			CertInfo info = null;
			// The bytes are first tried as text (PEM) using the platform default charset. If that
			// fails, the raw bytes are Base64-encoded and parsed again, which covers binary DER.
			try {
				info = CertInfo.readCertificate(new String(uploadedBytes));
			} catch (Exception e) {
				try {
					info = CertInfo.readCertificate(Base64
							.encodeBase64String(uploadedBytes));
				} catch (Exception e2) {
					logger.warn("could not read x.509 certificate", e2);
					Utilities.addGlobalMessageToContext(
							"x509_cert_not_readable", "x509_cert_not_readable",
							FacesMessage.SEVERITY_ERROR);
					return;
				}
			}
			// The fingerprint is the map key. An already present certificate is rejected rather
			// than replaced.
			if (this.sslCertificates.containsKey(info.getFingerprint())) {
				Utilities.addGlobalMessageToContext(
						"certificate_alreadyExists",
						"certificate_alreadyExists", FacesMessage.SEVERITY_ERROR);
				return;
			}

			// else add the new cert
			this.sslCertificates.put(info.getFingerprint(), info);
			Utilities.addGlobalMessageToContext("new_value_set_please_save",
					"new_value_set_please_save", FacesMessage.SEVERITY_INFO);

		} catch (Exception e) {
			logger.error("onUploadSSLCertificate() - Exception occurred:", e);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
					logger.warn("could not close input stream ", e);
				}
		}
	}

	
	// --------------------------------------------------------------------
	// VPP Tokens
	// --------------------------------------------------------------------

	public boolean checkUpdateVppTab(boolean methodCallByUi) {
		return SecurityUtilities.hasUserSufficientRights(
				"UPDATE_VPP_SETTINGS", methodCallByUi)
				&& isPlatformIosAvailable()
				&& !this.sessionInformation.isMtaWorkingInMtaAccount();
	}



	public void onUploadVppSToken(FileUploadEvent event) {
		logger.debug("onUploadVppSToken()");

		if (!checkUpdateVppTab(false))
			return;

		// Cleared first so an upload that fails early leaves no token from an earlier upload.
		this.vppsToken = null;

		if (event.getFile() == null) {
			logger.error("onUploadVppSToken() - uploadedFile is null");
			return;
		}
		if (event.getFile().getSize() == 0) {
			Utilities.addGlobalMessageToContext("file_size_0", "file_size_0",
					FacesMessage.SEVERITY_ERROR);
			return;
		}

		BufferedReader reader = null;
		try {
			// --- read given file
			InputStream in = event.getFile().getInputstream();
			reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			// Each line is decoded as a Base64 JSON token. Token, expiry date and organization
			// from the last line read remain.
			while ((line = reader.readLine()) != null) {
				this.vppsToken = line;
				VppSToken tmp = VppSToken.fromJsonStringB64(this.vppsToken);
				this.vppsTokenExpiryDate = tmp.getExpiryDate();
				this.vppsTokenOrganization = tmp.getOrganizationName();
			}
			Utilities.addGlobalMessageToContext("new_value_set_please_save",
					"new_value_set_please_save", FacesMessage.SEVERITY_INFO);

		} catch (Exception e) {
			logger.error("onUploadVppSToken() - Exception occurred: ", e);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
					logger.warn("could not close input stream ", e);
				}
		}

	}

	/**
	 * Case-insensitive prefix match against the ISO 3166 two-letter country codes from Locale. For
	 * example, "d" returns DE, DJ, DK, DM and DO.
	 */
	public List<String> onCompleteCountryCode(String query) {
		logger.debug("onCompleteCountryCode()");

		List<String> results = new ArrayList<String>();
		String[] countries = Locale.getISOCountries();
		for (String country : countries) {
			if (country.toLowerCase().startsWith(query.toLowerCase()))
				results.add(country);
		}
		return results;
	}

}
