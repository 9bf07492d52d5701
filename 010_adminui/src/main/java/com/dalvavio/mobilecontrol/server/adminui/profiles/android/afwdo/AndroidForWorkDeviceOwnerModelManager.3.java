package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afwdo;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileModelManager;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile_;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.androidsmc.AndroidProfileConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@ViewScoped
@Named("androidForWorkDeviceOwnerModelManager")
public class AndroidForWorkDeviceOwnerModelManager extends AndroidProfileBaseBean implements Serializable {

	private static final Logger LOGGER = Logger.getLogger(AndroidProfileModelManager.class);

	@Inject
	private SystemProperties systemProperties;

	protected SMCProfile smcProfile;
	protected SmcProfileContainer smcProfileContainer;

	protected ProfileSectionExtended tmpProfileSectionExtended;

	protected String sectionType;

	protected boolean codeConfigured;

	protected boolean restrictionsConfigured;

     protected boolean appProtectionConfigured;
     protected Long appProtectionAppReputationSelected;
     protected AppReputation appProtectionAppReputation;
    
     protected boolean appControlConfigured;
     protected Long appControlAppReputationSelected;
     protected AppReputation appControlAppReputation;

	protected boolean easConfigured;
	protected List<SelectItem> profileClientCertificates;
	protected List<SelectItem> profileRootCertificates;

	protected boolean kioskModeConfigured;

	boolean appRuntimepermissionsConfigured;

	/**
	 * Rebuilds the SMC profile from the edited sections, serializes it to XML, stores it encrypted
	 * as the profile's MdmFile and then persists the profile. Every failure returns "", which
	 * keeps the user on the current page.
	 */
	public String onSave() {
		LOGGER.debug("onSave()");

		if (!checkSave(false))
			return "";

		if (StringUtils.isBlank(tmpProfileName))
		{
			Utilities.addErrorToComponent("androidProfileForm:androidProfileName", "javax.faces.component.UIInput.REQUIRED",
					"javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		
		profile.setName(tmpProfileName);
		
		// The current customer is always assigned. Auto-assigned customers are added whether or
		// not they were selected. selectedCustomerIds holds strings, so the id is converted before
		// the lookup.
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			LOGGER.debug("adding assigned customers to object");
			profile.getAssignedCustomers().clear();
			profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());

			for (Customer cust : customers) {
				if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId())) {
					profile.getAssignedCustomers().add(cust);
				} else if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId()))) {
					profile.getAssignedCustomers().add(cust);
				}
			}
		}

		// This must run before the sections are copied into smcProfile below, so the purpose marks
		// that get serialized are current.
		refreshCertificatePurposes();

		// New profiles, which have no id yet, keep their version. Existing ones are bumped on
		// every save.
		if (profile.getManagedObjectId() != null) {
			// save with increased version number
			profile.setVersion(ManagedObjectUtils.getNextManagedObjectVersion(profile));
		}

		// The version must be final before this point because the meta parameters and the display
		// name both embed it. For example, name "Office" at version 3 becomes "Office (3)".
		smcProfile = smcProfileContainer.getSmcProfile();

		smcProfile.getMeta().addParameter("version", profile.getVersion());
		smcProfile.getMeta().addParameter("description", profile.getDescription());
		smcProfile.setFormatVersion("1");

		smcProfile.setName(profile.getName() + " (" + profile.getVersion() + ")");

		// remove all config sections before adding the current ones
		smcProfile.getProfileSections().clear();

		// make sure that the key is deleted in all cases
		byte[] encryptionKey = null;
		
		try {

			// Only a new profile gets its identifier from the managed object. An existing one
			// keeps the identifier already held in the container.
			if (profile.getManagedObjectId() == null) {
				smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
			}

			// put all extended settings back into the DTO object
			for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections()) {
				smcProfile.addProfileSection(pse.getSection());
			}

			// Simple XML writes the profile into memory, and the bytes are rewrapped as a stream
			// for MdmFileUtilities.
			Serializer serializer = new Persister();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			serializer.write(smcProfile, out);
			ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());

			// The key is per customer. The finally block zeroes it on success and on failure
			// alike.
			encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCurrentCustomerId());

			MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, profile.getName() + ".smcprofile", "application/xml", encryptionKey,
					systemProperties.isCentralBackend());
			profile.setMdmFile(mdmFile);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		} finally {
			if (encryptionKey != null) {
				Arrays.fill(encryptionKey, (byte) 0);
				encryptionKey = null;
			}
		}

		// This uses smcProfile after its sections were refilled, so expiry dates come from the
		// certificates being saved.
		ManagedObjectUtils.initProfileCertExpiryDates(profile, smcProfile);

		return saveProfile();
	}

	/**
	 * Maps each persistence failure to a user message and returns "" to stay on the page. Only
	 * success returns the redirect to the profile list.
	 */
	protected String saveProfile() {
		try {
			androidProfileService.save(profile, sessionInformation.getLoggedInUserName());
		} catch (NonUniqueException e) {
			Utilities.addGlobalMessageToContext("config_android_profile_name_alreadyExists", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (ConcurrentModificationException cme) {
			LOGGER.warn("could not save android profile \"" + profile + "\"", cme);
			try {
				profile = (AndroidProfile) androidProfileService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(profile.getManagedObjectId(), true, true, new Object[] {
						AndroidProfile_.assignedCustomers, AndroidProfile_.assignedObjects, AndroidProfile_.managedObjectProperties });
			} catch (ObjectNotFoundException e) {
				LOGGER.error("could not find android profile with id " + profile.getManagedObjectId());
				Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
			} catch (PersistenceOperationException | NonUniqueException e) {
				LOGGER.error("could not load android profile with id " + profile.getManagedObjectId() + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			} catch (ConcurrentModificationException e) {
				LOGGER.error("could not load android profile with id " + profile.getManagedObjectId() + " - concurrency issue");
				Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
			}

			// This is added whether or not the reload above succeeded.
			Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (PersistenceOperationException e) {
			LOGGER.error("could not save android profile with id " + profile.getManagedObjectId() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
		return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
	}

	/**
	 * For every certificate or pkcs12 section, all four purposes are reset to false and then set
	 * again from the sections that reference it by its "name". For example, a vpn section whose
	 * caCertificate is "RootA" marks RootA's certificatePurposeVpn as true. Because of the reset,
	 * removing a reference clears the purpose.
	 */
	public void refreshCertificatePurposes() {
		for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections()) {
			// reset the purpose marks on every cert
			if (AndroidProfileConfigType.pkcs12.toString().equals(pse.getType()) || AndroidProfileConfigType.certificate.toString().equals(pse.getType())) {
				String certName = pse.getSection().getParameterValue("name");

				pse.addParameter("certificatePurposeSystem", "false");
				pse.addParameter("certificatePurposeVpn", "false");
				pse.addParameter("certificatePurposeWifi", "false");
				pse.addParameter("certificatePurposeEmail", "false");

				// A section whose "type" parameter is "certificate" is a root certificate and
				// always gets the system purpose.
				if (pse.getParameterValue("type").equals("certificate")) {
					// is always a system cert
					pse.addParameter("certificatePurposeSystem", "true");
				}

				// mark the purposes of the sections that reference this cert
				for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
					String type = section.getType();

					// Certificate sections never mark each other's purposes.
					if (AndroidProfileConfigType.pkcs12.toString().equals(type) || AndroidProfileConfigType.certificate.toString().equals(type)) {
						continue;
					}

					if (AndroidProfileConfigType.exchangeAccount.toString().equals(type)) {
						if (certName.equals(section.getParameterValue("clientCertificate"))) {
							pse.addParameter("certificatePurposeEmail", "true");
						}
					} else if (AndroidProfileConfigType.vpn.toString().equals(type)) {
						if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("userCertificate"))) {
							pse.addParameter("certificatePurposeVpn", "true");
						}
					} else if (AndroidProfileConfigType.wifi.toString().equals(type)) {
						// Wi-Fi sections reference their client certificate through the
						// "clientCertification" key, not "clientCertificate".
						if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("clientCertification"))) {
							pse.addParameter("certificatePurposeWifi", "true");
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the list page without a redirect in every case, including after an error.
	 */
	public String onDuplicateProfile() {
		LOGGER.debug("onDuplicateProfile()");

		if (!checkDuplicateProfile(false))
			return "";
		try {
			AndroidProfile copied = (AndroidProfile) androidProfileService.duplicate(profile);

			Utilities.addGlobalMessageToContext("profile_duplicated", new String[] { copied.getName() }, FacesMessage.SEVERITY_INFO);

		} catch (NonUniqueException e) {
			LOGGER.error("could not duplicate " + profile + ": " + e.getMessage());
			LOGGER.debug("Stacktrace of caught error", e);
			Utilities.addGlobalMessageToContext("config_android_profile_name_alreadyExists", FacesMessage.SEVERITY_ERROR);
		} catch (Exception e) {
			Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
			LOGGER.error("could not duplicate " + profile, e);
		}

		return "/content/profiles/android/listProfiles.xhtml";
	}

	public void onAddNewConfig() {
		LOGGER.debug("onAddNewConfig()");

		// Clearing configOption means the chooser opens with nothing preselected.
		configOption = null;
		editMode = true;

		// always refresh
		initProfileCertificates();

		currentPage = "/content/profiles/android/afwdo/configs/generalConfig.xhtml";
	}

	/**
	 * Rebuilds both dropdowns from the current sections. A "certificate" section whose "type"
	 * parameter is "certificate" is a root certificate, and any other value makes it a client
	 * certificate. SCEP sections add their alias as a client certificate.
	 */
	protected void initProfileCertificates() {
		LOGGER.debug("initProfileCertificates()");

		profileClientCertificates = new ArrayList<SelectItem>();
		profileRootCertificates = new ArrayList<SelectItem>();

		for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections()) {
			if (pse.getType().equals("certificate")) {
				String certName = pse.getParameterValue("name");

				if (pse.getParameterValue("type").equals("certificate")) {
					profileRootCertificates.add(new SelectItem(certName, certName));
				} else {
					profileClientCertificates.add(new SelectItem(certName, certName));
				}
			} else if (pse.getType().equals("scep")) {
				String alias = pse.getParameterValue("alias");

				profileClientCertificates.add(new SelectItem(alias, alias));
			}
		}

		Collections.sort(profileClientCertificates, new SelectItemComparator());
		Collections.sort(profileRootCertificates, new SelectItemComparator());

		// The "none" entry is inserted after sorting so it stays first. The root list has no such
		// entry.
		profileClientCertificates.add(0, new SelectItem(" - - - ", Utilities.getLocalizedMessage("general_none")));
	}

	public void onSelectConfig() {
		LOGGER.debug("onSelectConfig()");

		// valueOf throws IllegalArgumentException if configOption is not an
		// AndroidProfileConfigType name.
		if (StringUtils.isNotEmpty(configOption))
        {
        	configType = AndroidProfileConfigType.valueOf(configOption);
            // A null tmpProfileSectionExtended and a false modifyPayload mark this as a new
            // section, so cancel returns to the config chooser.
            tmpProfileSectionExtended = null;

            modifyPayload = false;

            editMode = true;

            switch (configType)
            {
            case passwordPolicy:
                initCodeSelectables();
                initCodeDefault();
                currentPage = "/content/profiles/android/afwdo/configs/code.xhtml";
                break;
            case afw_do:
                initRestrictionsSelectables();
                currentPage = "/content/profiles/android/afwdo/configs/restrictions.xhtml";
                break;
			case afw_runtime_permissions:
				initAppRuntimePermissionsSelectables();
				initAppRuntimePermissionsDefault();
				currentPage = "/content/profiles/android/afwdo/configs/permissions.xhtml";
				break;
			case appProtection:
				initAppProtectionSelectables();
				initAppProtectionDefault();
				currentPage = "/content/profiles/android/afwdo/configs/appProtection.xhtml";
                break;
			case applicationControl:
				initAppControlDefault();
				currentPage = "/content/profiles/android/afwdo/configs/appControl.xhtml";
                break;
            case exchangeAccount:
                initEasSelectables();
                initEasDefault();
                currentPage = "/content/profiles/android/afwdo/configs/eas.xhtml";
                break;
            case wifi:
                initWifiSelectables();
                initWifiDefault();
                currentPage = "/content/profiles/android/afwdo/configs/wifi.xhtml";
                break;
            case vpn:
                initVpnSelectables();
                initVpnDefault();
                currentPage = "/content/profiles/android/afwdo/configs/vpn.xhtml";
                break;
            // Root and client certificates share one default initializer and differ only in the
            // page shown.
            case certificate:
                initCertificateDefault();
                currentPage = "/content/profiles/android/afwdo/configs/rootCert.xhtml";
                break;
            case pkcs12:
                initCertificateDefault();
                currentPage = "/content/profiles/android/afwdo/configs/clientCert.xhtml";
                break;
			case scep:
				initScepDefault();
				initScepSelectables();
				currentPage = "/content/profiles/android/afwdo/configs/scep.xhtml";
				break;
			case kioskmode:
				initKioskModeSelectables();
				initKioskModeDefault();
				currentPage = "/content/profiles/android/afwdo/configs/kioskMode.xhtml";
				break;
            default:
                break;
            }
        } else {
            Utilities.addGlobalMessageToContext("general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
        }
	}

	public void onCancelSelectConfig() {
		LOGGER.debug("onCancelSelectConfig(");

		currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
	}

	public void onShowConfig() {
		LOGGER.debug("onShowConfig()");

		// The section to open and the edit mode come from the request parameters of the clicked
		// row.
		params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

		// Setting this to true makes cancel return to the profile overview instead of the chooser.
		modifyPayload = true;

		String uuid = params.getAsStringParam("smc_param_objectId");
		editMode = params.getParamAsBoolean("smc_param_editMode");

		tmpProfileSectionExtended = smcProfileContainer.getProfileSectionExtended(uuid);

		AndroidProfileConfigType ct = AndroidProfileConfigType.valueOf(tmpProfileSectionExtended.getType());

		// pkcs12 certificates are stored as "certificate" sections with a "type" parameter of
		// "pkcs12", so they are routed to the client-certificate page here.
		if (ct.equals(AndroidProfileConfigType.certificate) && tmpProfileSectionExtended.getParameterValue("type").equals("pkcs12")) {
			ct = AndroidProfileConfigType.pkcs12;
		}

		// always refresh
		initProfileCertificates();

		switch (ct) {
		case passwordPolicy:
			initCodeSelectables();
			currentPage = "/content/profiles/android/afwdo/configs/code.xhtml";
			break;
		case afw_do:
			currentPage = "/content/profiles/android/afwdo/configs/restrictions.xhtml";
			break;
			case afw_runtime_permissions:
				initAppRuntimePermissionsSelectables();
				currentPage = "/content/profiles/android/afwdo/configs/permissions.xhtml";
				break;
            case appProtection:
                initAppProtectionSelectables();
                currentPage = "/content/profiles/android/afwdo/configs/appProtection.xhtml";
                sectionType = "appProtection";
                initAppProtectionFromProfile(tmpProfileSectionExtended);
			    break;
            case applicationControl:
                currentPage = "/content/profiles/android/afwdo/configs/appControl.xhtml";
                sectionType = "applicationControl";
                initAppControlFromProfile(tmpProfileSectionExtended);
                break;
		case exchangeAccount:
			initEasSelectables();
			initEasFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/eas.xhtml";
			break;
		case wifi:
			initWifiSelectables();
			initWifiFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/wifi.xhtml";
			break;
		case vpn:
			initVpnSelectables();
			initVpnFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/vpn.xhtml";
			break;
		case certificate:
			initCertificateFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/rootCert.xhtml";
			break;
		case pkcs12:
			initCertificateFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/clientCert.xhtml";
			break;
		case scep:
			initScepFromProfile(tmpProfileSectionExtended);
			currentPage = "/content/profiles/android/afwdo/configs/scep.xhtml";
			break;
		case kioskmode:
			initKioskModeSelectables();
			currentPage = "/content/profiles/android/afwdo/configs/kioskMode.xhtml";
			break;
		case afw_work_challenge:
			initCodeSelectables();
			currentPage = "/content/profiles/android/afwdo/configs/challenge.xhtml";
			break;
		default:
			break;
		}

	}

	/**
	 * Clears the configured flag and any app reputation property that belongs to the section type.
	 * Certificate sections still referenced by another section are not removed, and an error is
	 * shown instead.
	 */
	public void onDeleteConfig() {
		LOGGER.debug("onDeleteConfig()");

		params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

		String uuid = params.getAsStringParam("smc_param_objectId");
		String type = smcProfileContainer.getProfileSectionExtended(uuid).getType();

		if (type.equals(AndroidProfileConfigType.passwordPolicy.toString())) {
			codeConfigured = false;
		} else if (type.equals(AndroidProfileConfigType.restrictions.toString())) {
			restrictionsConfigured = false;
			profile.removeProperty("AppReputationIdRestrictionsBlackWhiteList");
		} else if (type.equals(AndroidProfileConfigType.afw_runtime_permissions.toString())) {
			appRuntimepermissionsConfigured = false;
		} else if (type.equals(AndroidProfileConfigType.restrictionsKnox.toString())) {
			profile.removeProperty("AppReputationIdContainerBlackWhiteList");
		} else if (type.equals(AndroidProfileConfigType.appProtection.toString())) {
            appProtectionConfigured = false;
            profile.removeProperty("AppReputationIdForAppProtection");
			appProtectionAppReputation = null;
    	    appProtectionAppReputationSelected = null;
		} else if (type.equals(AndroidProfileConfigType.applicationControl.toString())) {
			appControlConfigured = false;
			profile.removeProperty("AppReputationIdForAppControl");
			appControlAppReputation = null;
			appControlAppReputationSelected = null;
		} else if (type.equals(AndroidProfileConfigType.pkcs12.toString())) {
			ProfileSectionExtended pse = smcProfileContainer.getProfileSectionExtended(uuid);

			if (isCertReferencedInPayload(pse)) {
				Utilities.addGlobalMessageToContext(
						"config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
						FacesMessage.SEVERITY_ERROR);
				// Returning here skips the removal at the end.
				return;
			}
		} else if (type.equals(AndroidProfileConfigType.certificate.toString())) {
			ProfileSectionExtended pse = smcProfileContainer.getProfileSectionExtended(uuid);

			if (isCertReferencedInPayload(pse)) {
				Utilities.addGlobalMessageToContext(
						"config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload",
						FacesMessage.SEVERITY_ERROR);
				return;
			}
		} else if (type.equals(AndroidProfileConfigType.kioskmode.toString())) {
			kioskModeConfigured = false;
			profile.removeProperty("AppReputationIdAfwKioskMode");
		} else if (type.equals(AndroidProfileConfigType.exchangeAccount.toString())) {
			easConfigured = false;
		}

		// Every branch that does not return ends here, including types with no special handling.
		smcProfileContainer.removeProfileSectionExtended(uuid);
	}

	/**
	 * New sections (modifyPayload false) go back to the config chooser. Existing ones go back to
	 * the profile overview.
	 */
	public void onCancelConfig() {
		LOGGER.debug("onCancelConfig()");
		if (modifyPayload) {
			currentPage = "/content/profiles/android/afwdo/showAndroidForWorkProfile.xhtml";
		} else {
			currentPage = "/content/profiles/android/afwdo/configs/generalConfig.xhtml";
		}
	}
}
