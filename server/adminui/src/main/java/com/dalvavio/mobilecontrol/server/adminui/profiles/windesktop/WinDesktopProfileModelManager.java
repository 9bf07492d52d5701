/*
 * View-scoped JSF backing bean for creating, viewing, editing, duplicating and saving a desktop
 * device profile whose settings are held in a WindowsDesktopConfig. init decrypts the profile's
 * stored file with a customer-specific key and parses it, and onSave serializes the config,
 * encrypts it into a new file and persists the profile. In between, the on* actions switch
 * currentPage between the profile page and one page per payload type. Certificates, Wi-Fi and EAS
 * accounts are staged in tmp fields until their save action adds them to the config, while the
 * password policy and restrictions are edited inside the config directly.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.windesktop;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.windesktopconfig.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile.WLANProfileHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.util.IOUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * Being view-scoped, one instance keeps the staged editing state (tmp payloads, Wi-Fi form fields,
 * selectable lists) across the postbacks of the same view, which the add, show and save round
 * trips depend on.
 */
@ViewScoped
@Named("winDesktopProfileModelManager")
public class WinDesktopProfileModelManager extends WinDesktopProfileBaseBean implements Serializable {

    /** serial version uid */
    private static final long serialVersionUID = -2180800158244413606L;

    /**
     * Content type given to the encrypted config file that onSave builds from the serialized XML.
     */
    private static final String MIMETYPE_WINDESKTOPPROFILE = "application/xml";
    /**
     * Used in onUploadRootCertificate when the upload reports a null or empty content type.
     */
    private static final String MIMETYPE_FALLBACK = "application/octet-stream";
    
    /**
     * Values of the proxy selector; onSelectProxyTyp, initWifiSettings and onSaveWifi compare
     * against the literal "Manual", so that literal and PROXY_TYPE_MANUAL must stay equal.
     */
    public static final String PROXY_TYPE_NONE = "None";
    public static final String PROXY_TYPE_MANUAL = "Manual";

	/*
	 * phone specific config data
	 */
	private static final String forbidSystemTelemetryAllowed = "2";	
	
	/**
	 * Telemetry codes are stored as strings in Restrictions; countRestrictions counts this value
	 * and the not-allowed value "0" as active restrictions, but not the allowed value "2".
	 */
	static final String forbidSystemTelemetryAllowedExceptForSecondaryDataRequests = "1";
	
	static final String forbidSystemTelemetryNotAllowed = "0";

	/**
	 * Written into restrictions whose telemetry value is null; it equals the allowed value, so a
	 * fresh restriction set does not add to the active count through telemetry.
	 */
	private static final String forbidSystemTelemetryDefault = "2";	
	
	/**
	 * Safe search codes; only the strict value "0" is counted as an active restriction by
	 * countRestrictions.
	 */
	private static final String safeSearchPermissionModerate = "1";
	
	private static final String safeSearchPermissionStrict = "0";
	
    /**
     * Written into restrictions whose safe search value is null; it equals the moderate value, so
     * defaults are not counted.
     */
    static final String safeSearchPermissionDefault = "1";
    
    // select items
    private List<SelectItem> selectableForbidSystemTelemetryValues;
	
	/**
	 * The selectable lists stay null until their init*Selectables method runs, which happens when
	 * the matching payload page is opened.
	 */
	private List<SelectItem> selectableSafeSearchPermissionValues;
	
	private List<SelectItem> selectablePasswordType;
	
	private List<SelectItem> selectablePasswordPolicyMinDevicePasswordComplexCharacters;
	
	private List<SelectItem> selectablePasswordPolicyMinDevicePasswordLength;
	
	/**
	 * Wi-Fi payload being added or edited; its WLAN profile and proxy data are not bound directly
	 * but rebuilt in onSaveWifi from the separate wifi* form fields below.
	 */
	private Wifi tmpWifi;
	
	private List<SelectItem> selectableWifiType;
	
	/**
	 * One of "open", "WPAPSK" or "WPA2PSK"; onSaveWifi uses it to pick the WLAN profile builder.
	 */
	private String selectedWifiType;
	
	private List<SelectItem> selectableProxyType;
	
	private String selectedProxyType;
	
	/**
	 * SSID, flags, password and proxy values entered on the Wi-Fi page; they are reset by
	 * initWifiDefault and filled from an existing payload by initWifiSettings.
	 */
	private String wifiSsid;
	
	private boolean wifiAutoConnect;
	
	private boolean wifiHiddenNetwork;
	
	private String wifiPassword;
	
	private String wifiProxyServer;
	
	/**
	 * Kept as text for the input field and only parsed to an int in onSaveWifi when the proxy type
	 * is manual.
	 */
	private String wifiProxyPort;
	
	/**
	 * Visibility flags for the passcode and manual proxy inputs, toggled by the value change
	 * listeners.
	 */
	private boolean showWifiPasscode;
	
	private boolean showProxyManually;
	
	/**
	 * Staged certificate; onUploadRootCertificate writes the hash, name and encoding into it, so
	 * it must have been created by onSelectConfig or chosen by onShowConfig before an upload.
	 */
	RootCertificate tmpRootCert;
	
	/**
	 * Holds the current upload only while it is processed; every upload attempt and reset sets it
	 * back to null.
	 */
	UploadedFile uploadedFile;
	
	/**
	 * Staged EAS account, added to the config only by onSaveEas.
	 */
	private EasAccount tmpEasAccount;
	
	private List<SelectItem> selectableEasMailAgeFilter;
	
	private List<SelectItem> selectableEasSchedule;

    /**
     * init function
     */
    @PostConstruct
    public void init() {
        // Runs once when the view is created and decides between create, edit and show mode from
        // the request parameters and session.
        logger.debug("init()");
        // Read up front, but only the edit and show path uses it and it rejects a null id there.
        Long profileId = sessionInformation.getWinDesktopProfileId();
        // Must run before the create branch, which copies the list of OSs it provides into the new
        // profile.
        super.initOss();
        automaticallyAssignedCustomerIds = new ArrayList<>();

        // Create mode requires the create right; each rejection below shows a message, navigates
        // to the list and returns before currentPage is set.
        if (params.getParamAsBoolean("smc_param_createNew")) {
            // CREATE PROFILE
            if (!SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_CREATE", true)) {
                logger.error("user has insufficient rights. could not start profile creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
                return;
            }
            editMode = true;
            // A new profile starts with a copy of every available OS, version "1", a fixed
            // description and an empty config.
            profile = windowsDesktopProfileService.create();
            profile.setOss(new ArrayList<>(oss));
            profile.setVersion("1");
            profile.setDescription("Dalvavio Mobile Control");
            winDesktopConfig = new WindowsDesktopConfig();                

        } else {
            // Without create mode and without a profile id in the session there is nothing to
            // show, so the request is refused.
            if (profileId == null) {
                logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
                return;
            }

            // Edit mode needs the update right and show mode the show right; which check applies
            // depends on this request parameter.
            editMode = params.getParamAsBoolean("smc_param_editMode");

            if (editMode && !SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_UPDATE", true)) {
                logger.error("user has insufficient rights. could not start profile edit mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
                return;
            }

            if (!editMode && !SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_SHOW", true)) {
                logger.error("user has insufficient rights. could not start profile show mode.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
                return;
            }

            // LOAD EXISTING PROFILE
            try {
				// Every load failure is reported with a message and sends the user back to the
				// list page.
				profile = windowsDesktopProfileService.get(profileId);
			} catch (ObjectNotFoundException e) {
				logger.error("could not find profile with id " + profileId);
				Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
				return;
			} catch (PersistenceOperationException | NonUniqueException e) {
				logger.error("could not load profile with id " + profileId + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
				return;
            } catch (ConcurrentModificationException e) {
                logger.error("could not load profile with id " + profileId + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
                return;
			}
			
			// load xml from mdmfile
			MdmFileInputStream in = null;
			// Starts as an empty array so the finally block can always wipe it, even when key
			// generation throws before assigning the real key.
			byte[] decryptionKey = new byte[0];
			try {
            	// Key is derived from the profile's owning customer; onSave derives its encryption
            	// key the same way so the stored file can be read back.
            	decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
                in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey,
                        mdmSystemConfiguration.getAesInitVector());
                // The whole decrypted stream is read into memory, decoded as UTF-8 and parsed as
                // the XML form of the config.
                byte[] data = IOUtils.toByteArray(in);
                winDesktopConfig = WindowsDesktopConfig.fromXml(new String(data, "utf-8"));
                // Rebuilds the display names and summaries of each loaded payload, which are shown
                // on the profile page.
                setPayloadDetails();
            } catch (Exception e) {
                logger.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
                return;
            } finally {
                // Zeroes the key on both success and failure so it does not stay in memory; the
                // stream close failure is only logged.
                Arrays.fill(decryptionKey, (byte) 0); // wipe the key
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        logger.warn("could not close input stream ", e);
                    }
                }
            }
        }      
        
        // selected OSs 
		selectedOsIds = new ArrayList<String>();
		// OS ids are kept as strings for the selection component; in create mode this selects
		// every OS, since the new profile holds all of them.
		for (Os os : profile.getOss()) {
			selectedOsIds.add(String.valueOf(os.getOsId()));
		}
		
		super.initCustomersForMta();

		// Only the successful paths reach this point; each early return leaves currentPage
		// untouched.
		currentPage = "/content/profiles/windesktop/showProfile.xhtml";
	}
	
	/**
	 * performs cleanup.
	 */
	@Override
	@PreDestroy
    public void destroy() {
	    // Base cleanup runs first, then the profile and config references are released.
	    super.destroy();
		logger.debug("destroy()");
		profile = null;
        winDesktopConfig = null;
	}

    /**
     * Saves the profile
     */
    public String onSave() {
        // Returning an empty outcome keeps the user on the current page; every failure path below
        // does the same.
        logger.debug("onSave()");

        if (!checkSave(false)) {
            return "";
        }

		// The profile's OS list is rebuilt from the selected ids; ids without a matching entry in
		// oss are skipped. Example: selected ["3","7"] with oss holding ids 3 and 5 adds only OS
		// 3.
		profile.getOss().clear();
		for (String osID : selectedOsIds) {
			for (Os os : oss) {
				if (Long.valueOf(osID).equals(os.getOsId())) {
					profile.addOs(os);
					break;
				}
			}
		}
		
		// Only in an MTA account are assigned customers replaced: the current customer always
		// comes first, then each selected customer matched by the string form of its id.
		if (sessionInformation.isMtaWorkingInMtaAccount()) {
			logger.debug("adding assigned customers to object");
			profile.getAssignedCustomers().clear();
			profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
			
			for (String s : selectedCustomerIds) {
				for (Customer cust : customers) {
					if (String.valueOf(cust.getCustomerId()).equals(s)) {
						profile.getAssignedCustomers().add(cust);
						break;
					}
				}
			}
		}
		
		// create encrypted mdmFile from config and store it in the object
		byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer() != null
				? profile.getCustomer().getCustomerId() : sessionInformation.getCustomerId());
		// The key comes from the profile's customer or, when the profile has none, from the
		// session's customer id; it is wiped in the finally block whether or not the file is
		// built.
		try {
			// The config is serialized to XML as UTF-8 and wrapped into an encrypted file named
			// after the profile, e.g. name "Office" gives "Office.windowsdesktopconfig".
			byte[] profileData = WindowsDesktopConfig.toXml(winDesktopConfig).getBytes("UTF-8");
			ByteArrayInputStream bis = new ByteArrayInputStream(profileData);
			MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, profile.getName() + ".windowsdesktopconfig", MIMETYPE_WINDESKTOPPROFILE,
					encryptionKey, mdmSystemConfiguration.getAesInitVector());
			// The new file replaces the profile's previous one; nothing is persisted until the
			// save call below.
			profile.setMdmFile(mdmFile);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
        } finally {
			Arrays.fill(encryptionKey, (byte) 0);
		}
		
		try {
			// Each persistence failure maps to a message; a non-unique error means the name and
			// version combination already exists.
			windowsDesktopProfileService.save(profile, sessionInformation.getUserName());
		} catch (ConcurrentModificationException e) {
			logger.error("could not save profile with name " + profile.getName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (PersistenceOperationException e) {
			logger.error("could not save profile with name " + profile.getName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (NonUniqueException e) {
			Utilities.addGlobalMessageToContext("config_windowsphone_profile_name_version_alreadyExists",
					"config_windowsphone_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
			return "";
		} catch (NoSuchAlgorithmException e) {
			// A random id is put into both the log line and the fired ErrorEvent so the two can be
			// matched up later.
			String errid = UUID.randomUUID().toString();
			logger.error("[id=" + errid + "] could not save profile with name " + profile.getName()
					+ " - The required checksum algorithm does not exist");
			errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(),
					sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH,
					"could not save profile with name " + profile.getName()
							+ " - The required checksum algorithm does not exist", ErrorEvent.ErrorCategory.OTHER, errid));
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
				FacesMessage.SEVERITY_INFO);
		
		// Success redirects to the list, so a reload does not resubmit the save.
		return "/content/profiles/windesktop/listProfiles.xhtml?faces-redirect=true";
	}

    /**
     * creates a copy of the current profile
     */
    public String onDuplicateProfile() {
        logger.debug("onDuplicateProfile()");

        // checkDuplicateProfile from the base bean decides access; an empty outcome keeps the
        // current page.
        if (!checkDuplicateProfile(false)) {
            return "";
        }

        try {
            // The service creates the copy; the copy's name is inserted into the success message.
            WindowsDesktopProfile copied = windowsDesktopProfileService.duplicate(profile);
            Utilities.addGlobalMessageToContext(
                    "profile_duplicated",
                    "profile_duplicated", new String[] { copied.getName() }, FacesMessage.SEVERITY_INFO);
        } catch (NonUniqueException e) {
            logger.error("could not duplicate " + profile + ": " + e.getMessage());
            Utilities.addGlobalMessageToContext("config_windowsphone_profile_name_version_alreadyExists",
                    "config_windowsphone_profile_name_version_alreadyExists",
                    FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not duplicate " + profile + ": " + e.getMessage());
        }

        // Once the access check passes, the list page is returned whether duplication succeeded or
        // failed; only the message differs.
        return "/content/profiles/windesktop/listProfiles.xhtml";
    }

    /**
     * Checks if the current user has sufficient rights to switch to edit mode
     * 
     * @param methodCallByUi
     *            if <code>methodCallByUi</code> is false, the request will be rejected if the user
     *            has not sufficient rights
     * @return true if the user has sufficient rights to switch to edit mode for this profile
     */
    @Override
    public boolean checkSwitchToEditMode(boolean methodCallByUi) {
        // && binds tighter than ||, so this reads: update right AND not already editing AND (MTA
        // account OR (profile loaded AND its customer id equals the session's)).
        boolean status = SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_UPDATE") && !editMode
                && (sessionInformation.isMtaWorkingInMtaAccount() || profile != null && profile.getCustomer()
                        .getCustomerId().equals(sessionInformation.getCustomerId()));

        // Calls from server code (methodCallByUi false) are rejected outright; UI calls only get
        // the boolean, e.g. to hide a button.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public void onAddNewConfig() {
		logger.debug("onAddNewConfig()");
		// Clearing the option makes the general config page start with no type selected;
		// onSelectConfig then warns until one is chosen.
		configOption = null;
		editMode = true;
		currentPage = "/content/profiles/windesktop/configs/generalConfig.xhtml";
	}

    /**
     * creates a new config of the selected type and opens its page
     */
    public void onSelectConfig() {
        logger.debug("onSelectConfig()");
        // A null or empty option produces a warning and leaves the page as it is.
        if (configOption == null || configOption.isEmpty()) {
			Utilities.addGlobalMessageToContext("general_no_configuration_selected",
					"general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
            return;
        }
		
		// valueOf throws for a string that is no WindowsConfigType name, so configOption must come
		// from the type selector.
		configType = WindowsConfigType.valueOf(configOption);
		// false marks an added payload; onCancelConfig and the save methods use it to tell adding
		// from editing.
		modifyPayload = false;
        
        switch (configType) {
			// A new password policy replaces any existing one in the config right away, which is
			// why cancelling an add nulls it.
			case passwordPolicy:
				winDesktopConfig.setPasswordPolicy(new PasswordPolicy());
				initPasswordPolicySelectables();
				initPasswordPolicyDefault();
				currentPage = "/content/profiles/windesktop/configs/code.xhtml";
				break;
				
			// Restrictions are likewise installed in the config immediately; defaults fill every
			// null field of the new object.
			case restrictions:
				winDesktopConfig.setRestrictions(new Restrictions());
				initRestrictionsSelectables();
				initRestrictionsDefault();
                currentPage = "/content/profiles/windesktop/configs/restrictions.xhtml";
				break;
				
			// Certificates are staged in tmpRootCert and only reach the config in
			// onSaveRootCertificate.
			case certificate:
				tmpRootCert = new RootCertificate();
				uploadedFile = null;
				currentPage = "/content/profiles/windesktop/configs/rootCert.xhtml";
				break;
				
			// The form fields are reset before the list of selectable types is built so no values
			// from an earlier Wi-Fi edit remain.
			case wifi:
				tmpWifi = new Wifi();
				initWifiDefault();
				initWifiSelectables();
				currentPage = "/content/profiles/windesktop/configs/wifi.xhtml";
				break;
				
				// SSL is on by default for new EAS accounts.
				case easAccount:
				tmpEasAccount = new EasAccount();
				initEasDefault();
				initEasSelectables();

				// auto fill some values
				tmpEasAccount.setEmailAddress("%_EMAILADDRESS_%");
				// The e-mail address and user name start as placeholder tokens, stored verbatim in
				// the account.
				tmpEasAccount.setUserName("%_USERNAME_%");

				currentPage = "/content/profiles/windesktop/configs/eas.xhtml";
				break;

			default:
				break;
		}
	}

    /**
     * returns to the profile page
     */
    public void onCancelSelectConfig() {
        // Only switches back to the profile page; nothing staged by onAddNewConfig is touched.
        logger.debug("onCancelSelectConfig(");
        currentPage = "/content/profiles/windesktop/showProfile.xhtml";
	}

    /**
     * Shows the config given by the request parameters.
     */
    public void onShowConfig() {
        logger.debug("onShowConfig()");
        // Copies the request parameters first so the id, mode and type of the clicked payload can
        // be read from params.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext()
                .getRequestParameterMap());
        // true marks editing of an existing payload, so the save methods replace the stored entry
        // with the same payload UUID.
        modifyPayload = true;		
        String uuid = params.getAsStringParam("smc_param_objectId"); 
		editMode = params.getParamAsBoolean("smc_param_editMode");
		// valueOf throws for an unknown type name; the parameter must hold a WindowsConfigType
		// name.
		WindowsConfigType wpct = WindowsConfigType.valueOf(params.getAsStringParam("smc_param_profileConfigType"));
		
        switch (wpct) {
			case passwordPolicy:
				// The password policy is edited in place inside the config, so no defaults are
				// applied here.
				initPasswordPolicySelectables();
				currentPage = "/content/profiles/windesktop/configs/code.xhtml";
				break;
				
			case restrictions:
				// Defaults only fill null fields, so stored values are kept while missing ones get
				// a value the form can show.
				initRestrictionsSelectables();
				initRestrictionsDefault();
                currentPage = "/content/profiles/windesktop/configs/restrictions.xhtml";
				break;
				
			case certificate:
				// tmpRootCert is set to the list element itself; if no UUID matches it keeps its
				// previous value.
				for (RootCertificate crt : winDesktopConfig.getRootCertificates()) {
					if (crt.getPayloadUUID().equals(uuid)) {
						tmpRootCert = crt;
						break;
					}
				}
				currentPage = "/content/profiles/windesktop/configs/rootCert.xhtml";
				break;
				
			case wifi:
				// Form fields are reset to defaults first, so fields initWifiSettings does not
				// set, such as the proxy ones when there is no proxy host, stay at their defaults.
				initWifiSelectables();
                initWifiDefault();
				for (Wifi wifi : winDesktopConfig.getWifis()) {
					if (wifi.getPayloadUUID().equals(uuid)) {
						tmpWifi = wifi;
						break;
					}
				}
                // Fills the form fields from the WLAN profile and proxy data of the found payload.
                initWifiSettings();
				currentPage = "/content/profiles/windesktop/configs/wifi.xhtml";
				break;

			case easAccount:
				initEasSelectables();
				// tmpEasAccount becomes the stored account object itself; onSaveEas later removes
				// and re-adds it under the same UUID.
				for (EasAccount eas : winDesktopConfig.getEasAccounts()) {
					if (eas.getPayloadUUID().equals(uuid)) {
						tmpEasAccount = eas;
						break;
					}
				}
				currentPage = "/content/profiles/windesktop/configs/eas.xhtml";
				break;
				
			default:
				break;
		}		
    }

    /**
     * deletes the config from the ui by removing it from the config objekt
     */
    public void onDeleteConfig() {
        logger.debug("onDeleteConfig()");
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext()
                .getRequestParameterMap());
		// Type and payload UUID of the payload to delete come from the request parameters.
		WindowsConfigType wpct = WindowsConfigType.valueOf(params.getAsStringParam("smc_param_profileConfigType"));
		String uuid = params.getAsStringParam("smc_param_objectId"); 
		
		switch (wpct) {
			case passwordPolicy:
				// Password policy and restrictions exist at most once, so deleting means setting
				// them to null.
				winDesktopConfig.setPasswordPolicy(null);
				break;
				
			case restrictions:
				winDesktopConfig.setRestrictions(null);
				break;
				
			case certificate:
				// A certificate whose hash equals the CA thumbprint of any SCEP config stays in
				// the list and an error message is shown instead.
				for (RootCertificate crt : winDesktopConfig.getRootCertificates()) {
					if (crt.getPayloadUUID().equals(uuid)) {
						// a certificate used by a SCEP config must not be removed
						boolean inScep = false;
						if (winDesktopConfig.getSceps() != null) {
							for (Scep scep : winDesktopConfig.getSceps()) {
								// Both sides use the hex SHA-1 thumbprint format that
								// onUploadRootCertificate produces.
								if (scep.getCaThumbprint().equals(crt.getCertificateHash())) {
									inScep = true;
									break;
								}
							}
						}
						
						if (!inScep) {
							// The loop breaks right after removing, so the for-each never
							// continues over the changed list.
							winDesktopConfig.getRootCertificates().remove(crt);
						} else {
							Utilities.addGlobalMessageToContext("config_windowsphone_editConfiguration_certificateInScep",
									"config_windowsphone_editConfiguration_certificateInScep",
									FacesMessage.SEVERITY_ERROR);
						}
						break;
					}
				}
				break;
								
			case wifi:
				// The match is found first and removed after the loop, which keeps the iteration
				// and the removal apart; an unknown UUID removes nothing.
				Wifi foundWifi = null;
				for (Wifi wifi : winDesktopConfig.getWifis()) {
					if (wifi.getPayloadUUID().equals(uuid)) {
						foundWifi = wifi;
						break;
					}
				}				
				if (foundWifi != null) {
					winDesktopConfig.getWifis().remove(foundWifi);
				}

				break;
				
			case easAccount:
				EasAccount foundEasAccount = null;
				for (EasAccount eas : winDesktopConfig.getEasAccounts()) {
					if (eas.getPayloadUUID().equals(uuid)) { 
						foundEasAccount = eas;
						break;
					}
				}
				if (foundEasAccount != null) {
					winDesktopConfig.getEasAccounts().remove(foundEasAccount);
				}

				break;
				
			default:
				break;
		}	
	}
	
	public void onCancelConfig() {
        logger.debug("onCancelConfig()");
		// When editing an existing payload, cancelling only returns to the profile page; the
		// objects stay in the config as they are.
		if (modifyPayload) {
			currentPage = "/content/profiles/windesktop/showProfile.xhtml";
		} else {
			currentPage = "/content/profiles/windesktop/configs/generalConfig.xhtml";
			// When adding, configType was set by onSelectConfig; a new password policy or
			// restrictions object is removed from the config, while staged payloads are just
			// dropped.
			switch (configType) {
				case passwordPolicy:
					winDesktopConfig.setPasswordPolicy(null);
					break;
					
				case restrictions:
					winDesktopConfig.setRestrictions(null);
					break;
					
				case certificate:
					tmpRootCert = null;
					break;
					
				case wifi:
					tmpWifi = null;
					break;
					
				case easAccount:
					tmpEasAccount = null;
					break;
					
				default:
					break;
			}
		}
	}
	
	/*
	 * methods for phone config
	 */	
	/**
     * Restrictions
     */
	void initRestrictionsSelectables() {		
        logger.debug("initRestrictionsSelectables()");
        // forbid system telemetry
        selectableForbidSystemTelemetryValues = new ArrayList<SelectItem>();
        // Item values are the telemetry code strings stored in Restrictions; the labels are
        // localized messages.
        selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetryAllowed, Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_allowed")));
        selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetryAllowedExceptForSecondaryDataRequests, Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_allowedExceptForSecondaryDataRequests")));
        selectableForbidSystemTelemetryValues.add(new SelectItem(forbidSystemTelemetryNotAllowed, Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_forbidSystemTelemetry_notAllowed")));
        // safeSearchPermission
        selectableSafeSearchPermissionValues = new ArrayList<SelectItem>();
        selectableSafeSearchPermissionValues.add(new SelectItem(safeSearchPermissionModerate, Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_safeSearchPermission_moderate")));
        selectableSafeSearchPermissionValues.add(new SelectItem(safeSearchPermissionStrict, Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_restrictions_safeSearchPermission_strict")));
	}
	
	/**
	 * Code
	 */
	void initPasswordPolicySelectables() {
        logger.debug("initPasswordPolicySelectables()");
        selectablePasswordType = new ArrayList<SelectItem>();
        // Stored values "0" and "1" for the password type, each paired with a localized label.
        selectablePasswordType.add(new SelectItem("0", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_code_complexity_alphanumeric")));
        selectablePasswordType.add(new SelectItem("1", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_code_complexity_numericOrAlphabetic")));
        
        selectablePasswordPolicyMinDevicePasswordLength = new ArrayList<SelectItem>();
        // Minimum length choices 4 through 16, i.e. 13 items whose value and label are the same
        // number as text.
        for (int i = 4; i <= 16; i++) {
			selectablePasswordPolicyMinDevicePasswordLength.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }
        
        selectablePasswordPolicyMinDevicePasswordComplexCharacters = new ArrayList<SelectItem>();
        // Minimum complex character choices 1 through 3.
        for (int i = 1; i <= 3; i++) {
			selectablePasswordPolicyMinDevicePasswordComplexCharacters.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }
	}
	
	void initPasswordPolicyDefault() {
        logger.debug("initPasswordPolicyDefault()");
		// A new policy starts with a minimum length of 4 and a minimum of 1 complex character, the
		// lowest selectable values; the other limits start at 0.
		winDesktopConfig.getPasswordPolicy().setAlphanumericDevicePasswordRequired(0);
		winDesktopConfig.getPasswordPolicy().setAllowSimpleDevicePassword(false);
		winDesktopConfig.getPasswordPolicy().setAllowIdleReturnWithoutPassword(false);
		winDesktopConfig.getPasswordPolicy().setMinDevicePasswordLength(4);
		winDesktopConfig.getPasswordPolicy().setMaxDevicePasswordFailedAttempts(0);
		winDesktopConfig.getPasswordPolicy().setMaxInactivityTimeDeviceLock(0);
		winDesktopConfig.getPasswordPolicy().setDevicePasswordHistory(0);
		winDesktopConfig.getPasswordPolicy().setDevicePasswordExpiration(0);
		winDesktopConfig.getPasswordPolicy().setMinDevicePasswordComplexCharacters(1);
	}

    public void onSavePasswordPolicy() {
        logger.debug("onSavePasswordPolicy()");
		
		// The policy was edited in place, so only its display details need refreshing before
		// returning to the profile page.
		setDetailsForPasswordPolicy();
		
        currentPage = "/content/profiles/windesktop/showProfile.xhtml";
	}
    
    void setDetailsForPasswordPolicy() {
    	// Sets name, summary and type of the policy for display on the profile page.
    	PasswordPolicy tmpPasswordPolicy = winDesktopConfig.getPasswordPolicy();
		
		tmpPasswordPolicy.setConfigName(Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_code"));
        String details = "";
        // The summary shows the maximum failed attempts when that value is 0 or more, e.g. a
        // localized label followed by " 5"; a negative value yields an empty summary.
        details = winDesktopConfig.getPasswordPolicy().getMaxDevicePasswordFailedAttempts() >= 0 ? 
        		Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_code_maxDevicePasswordFailedAttemptsDetails") + " " 
        				+ winDesktopConfig.getPasswordPolicy().getMaxDevicePasswordFailedAttempts() : ""; //$NON-NLS-1
				tmpPasswordPolicy.setDetails(details);
				tmpPasswordPolicy.setType(WindowsConfigType.passwordPolicy);
				
    }
	
	/**
     * Restrictions
     */
	void initRestrictionsDefault() {
        logger.debug("initRestrictionsDefault()");
		// Only null fields are filled, so this suits both a fresh object (all fields set) and an
		// existing one (only gaps set).
		Restrictions tmpRest = winDesktopConfig.getRestrictions();
        // The storage card flag is stored as "allow", so its default is true, unlike the "forbid"
        // flags, which default to false.
        if (tmpRest.getAllowStorageCard() == null) {
			tmpRest.setAllowStorageCard(true);
        }
        if (tmpRest.getDeviceEncryption() == null) {
			tmpRest.setDeviceEncryption(false);
        }
        if (tmpRest.getForbidAboveLockActionCenterNotifications() == null) {
			tmpRest.setForbidAboveLockActionCenterNotifications(false);
        }
        if (tmpRest.getForbidAccountsAddingNonMicrosoftAccountsManually() == null) {
			tmpRest.setForbidAccountsAddingNonMicrosoftAccountsManually(false);
        }
        if (tmpRest.getForbidAccountsMicrosoftAccountConnection() == null) {
			tmpRest.setForbidAccountsMicrosoftAccountConnection(false);
        }
        if (tmpRest.getForbidAppMgmtDeveloperUnlock() == null) {
			tmpRest.setForbidAppMgmtDeveloperUnlock(false);
        }
        if (tmpRest.getForbidAppMgmtStore() == null) {
			tmpRest.setForbidAppMgmtStore(false);
        }
        if (tmpRest.getForbidBrowser() == null) {
			tmpRest.setForbidBrowser(false);
        }
        if (tmpRest.getForbidCamera() == null) {
			tmpRest.setForbidCamera(false);
        }
        if (tmpRest.getForbidConnectivityNfc() == null) {
			tmpRest.setForbidConnectivityNfc(false);
        }
        if (tmpRest.getForbidConnectivityBluetooth() == null) {
			tmpRest.setForbidConnectivityBluetooth(false);
        }
        if (tmpRest.getForbidConnectivityVpnRoamingOverCellular() == null) {
			tmpRest.setForbidConnectivityVpnRoamingOverCellular(false);
        }
        if (tmpRest.getForbidConnectivityVpnOverCellular() == null) {
			tmpRest.setForbidConnectivityVpnOverCellular(false);
        }
        if (tmpRest.getForbidConnectivityUsbConnection() == null) {
			tmpRest.setForbidConnectivityUsbConnection(false);
        }
        if (tmpRest.getForbidConnectivityCellularDataRoaming() == null) {
			tmpRest.setForbidConnectivityCellularDataRoaming(false);
        }
        if (tmpRest.getForbidExperienceCopyPaste() == null) {
			tmpRest.setForbidExperienceCopyPaste(false);
        }
        if (tmpRest.getForbidExperienceCortana() == null) {
			tmpRest.setForbidExperienceCortana(false);
        }
        if (tmpRest.getForbidExperienceManualMdmUnenrollment() == null) {
			tmpRest.setForbidExperienceManualMdmUnenrollment(false);
        }
        if (tmpRest.getForbidExperienceSaveAsOfOfficeFiles() == null) {
			tmpRest.setForbidExperienceSaveAsOfOfficeFiles(false);
        }
        if (tmpRest.getForbidExperienceScreenCapture() == null) {
			tmpRest.setForbidExperienceScreenCapture(false);
        }
        if (tmpRest.getForbidExperienceSharingOfOfficeFiles() == null) {
			tmpRest.setForbidExperienceSharingOfOfficeFiles(false);
        }
        if (tmpRest.getForbidExperienceSyncMySettings() == null) {
			tmpRest.setForbidExperienceSyncMySettings(false);
        }
        if (tmpRest.getForbidExperienceVoiceRecording() == null) {
			tmpRest.setForbidExperienceVoiceRecording(false);
        }
        if (tmpRest.getForbidSearchUseLocation() == null) {
			tmpRest.setForbidSearchUseLocation(false);
        }
        if (tmpRest.getForbidSearchStoringImagesFromVisionSearch() == null) {
			tmpRest.setForbidSearchStoringImagesFromVisionSearch(false);
        }
        if (tmpRest.getForbidSearchUseLocation() == null) {
			tmpRest.setForbidSearchUseLocation(false);
        }
        if (tmpRest.getForbidSecurityManualRootCertificateInstallation() == null) {
			tmpRest.setForbidSecurityManualRootCertificateInstallation(false);
        }
        if (tmpRest.getForbidSystemLocation() == null) {
			tmpRest.setForbidSystemLocation(false);
        }
        // Telemetry and safe search are string codes and receive the string defaults defined
        // above.
        if (tmpRest.getForbidSystemTelemetry() == null) {
			tmpRest.setForbidSystemTelemetry(forbidSystemTelemetryDefault);
        }
        if (tmpRest.getForbidWifi() == null) {
			tmpRest.setForbidWifi(false);
        }
        if (tmpRest.getForbidWifiInternetSharing() == null) {
			tmpRest.setForbidWifiInternetSharing(false);
        }
        if (tmpRest.getForbidWifiAutoConnectToWiFiSenseHotSpots() == null) {
			tmpRest.setForbidWifiAutoConnectToWiFiSenseHotSpots(false);
        }
        if (tmpRest.getForbidWifiHotSpotReporting() == null) {
			tmpRest.setForbidWifiHotSpotReporting(false);
        }
        if (tmpRest.getForbidWifiManualConfiguration() == null) {
			tmpRest.setForbidWifiManualConfiguration(false);
        }
        if (tmpRest.getSafeSearchPermission() == null) {
			tmpRest.setSafeSearchPermission(safeSearchPermissionDefault);
        }
	}

    public void onSaveRestrictions() {
        logger.debug("onSaveRestrictions()");

		// When Wi-Fi is forbidden, the four Wi-Fi sub-restrictions are forced to true as well;
		// this runs before the details so the count includes them.
		if (winDesktopConfig.getRestrictions().getForbidWifi()) {
			// WiFi disabled, so we have to set the other options to disabled
			winDesktopConfig.getRestrictions().setForbidWifiAutoConnectToWiFiSenseHotSpots(true);
			winDesktopConfig.getRestrictions().setForbidWifiHotSpotReporting(true);
			winDesktopConfig.getRestrictions().setForbidWifiInternetSharing(true);
			winDesktopConfig.getRestrictions().setForbidWifiManualConfiguration(true);
		}		
        // Refreshes the summary, whose count depends on the values just saved.
        setDetailsForRestrictions();
        currentPage = "/content/profiles/windesktop/showProfile.xhtml";
	}
	
	void setDetailsForRestrictions() {
		Restrictions tmpRestrictions = winDesktopConfig.getRestrictions();
		
		tmpRestrictions.setConfigName(Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_restrictions"));
		tmpRestrictions.setDescription("");
		// The summary is the number of active restrictions followed by a localized label, e.g. "3
		// " plus the label.
		tmpRestrictions.setDetails(this.countRestrictions() + " " +  Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_restrictions"));
		tmpRestrictions.setType(WindowsConfigType.restrictions);
	}
	
	/**
	 * Counts the restriction which are "active".
     * 
	 * @return "active" restrictions
	 */
    int countRestrictions() {
        // Counts active restrictions by reflection over the getters that Restrictions itself
        // declares, so new getForbid* Boolean getters are picked up automatically.
        int count = 0;
        // Declared method order is unspecified, which does not matter because only a total is
        // computed.
        Method[] methods = Restrictions.class.getDeclaredMethods();
        for (Method method : methods) {
            try {
                // Each getForbid* getter returning Boolean counts when it returns true; a null
                // value is not counted.
                if (method.getName().startsWith("getForbid")
                        && method.getReturnType().equals(Boolean.class)) {
                    // The String-typed telemetry getter also starts with getForbid but fails the
                    // Boolean return type check, so it falls through to its own branch below.
                    if (((Boolean) method.invoke(winDesktopConfig.getRestrictions())) != null
                            && ((Boolean) method.invoke(winDesktopConfig.getRestrictions()))) {
						count++;
					}
                } else if (method.getName().equals("getAllowStorageCard")
                        && method.getReturnType().equals(Boolean.class)) {
                    // Storage card is stored as "allow", so it counts when it is false. Example:
                    // forbidCamera true, allowStorageCard false and telemetry "1" give a count of
                    // 3.
                    if (((Boolean) method.invoke(winDesktopConfig.getRestrictions())) != null
                            && !((Boolean) method.invoke(winDesktopConfig.getRestrictions()))) {
                        count++;
                    }
                } else if (method.getName().equals("getDeviceEncryption")
                        && method.getReturnType().equals(Boolean.class)) {
                    // Device encryption counts when it is true.
                    if (((Boolean) method.invoke(winDesktopConfig.getRestrictions())) != null
                            && ((Boolean) method.invoke(winDesktopConfig.getRestrictions()))) {
						count++;
					}
                } else if (method.getName().equals("getForbidSystemTelemetry")
                        && method.getReturnType().equals(String.class)) {
                    // A null telemetry value is not counted but set to the default, so this count
                    // also fills that gap in the model.
                    Object returner = method.invoke(winDesktopConfig.getRestrictions());
                    if (returner == null) {
						// The default written here is the allowed value, which would not have been
						// counted anyway.
						winDesktopConfig.getRestrictions().setForbidSystemTelemetry(forbidSystemTelemetryDefault);
                    } else if (((String) returner).equals(forbidSystemTelemetryNotAllowed)
                            || ((String) returner).equals(forbidSystemTelemetryAllowedExceptForSecondaryDataRequests)) {
						// Both "0" and "1" count; only the allowed value "2" does not.
						count++;
					}
                } else if (method.getName().equals("getSafeSearchPermission")
                        && method.getReturnType().equals(String.class)) {
                    // A null safe search value is likewise set to the default rather than counted.
                    Object returner = method.invoke(winDesktopConfig.getRestrictions());
                    if (returner == null) {
						winDesktopConfig.getRestrictions().setSafeSearchPermission(safeSearchPermissionDefault);
                    } else if (((String) method.invoke(winDesktopConfig.getRestrictions()))
                            .equals(safeSearchPermissionStrict)) {
						// Only the strict value counts.
						count++;
					}
				}
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                // A reflection failure on one getter is logged and reported, and the loop goes on
                // with the rest.
                logger.error("could not count restrictions", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			}
		}
		return count;
	}

	private void initEasDefault() {
        // New EAS accounts start with SSL enabled.
        tmpEasAccount.setUseSSL(true);
	}

	void initEasSelectables() {
        logger.debug("initEasSelectbales()");
        // Sync schedule items pair stored values such as "-1", "0" and "15" with localized labels.
        selectableEasSchedule = new ArrayList<SelectItem>();
        selectableEasSchedule.add(new SelectItem("-1", Utilities
                .getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_syncOnReceipt")));
        selectableEasSchedule.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_manually")));
        selectableEasSchedule
                .add(new SelectItem("15", Utilities
                        .getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_fifteenMinutes")));
        selectableEasSchedule
                .add(new SelectItem("30", Utilities
                        .getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_thirtyMinute")));
        selectableEasSchedule
                .add(new SelectItem("60", Utilities
                        .getLocalizedMessage("config_windowsphone_editConfiguration_eas_syncInterval_settings_sixtyMinutes")));
        // Mail age filter items pair stored values "0" and "2" through "5" with localized labels.
        selectableEasMailAgeFilter = new ArrayList<SelectItem>();
        selectableEasMailAgeFilter.add(new SelectItem("0", Utilities
                .getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_none")));
        selectableEasMailAgeFilter.add(new SelectItem("2", Utilities
                .getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_threeDays")));
        selectableEasMailAgeFilter.add(new SelectItem("3", Utilities
                .getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_oneWeek")));
        selectableEasMailAgeFilter.add(new SelectItem("4", Utilities
                .getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_twoWeeks")));
        selectableEasMailAgeFilter.add(new SelectItem("5", Utilities
                .getLocalizedMessage("config_windowsphone_editConfiguration_eas_mailAgeFilter_settings_oneMonth")));
	}
	
	public void onSaveEas() {
        logger.debug("onSaveEas()");
		// When editing, the stored account with the same payload UUID is removed first so the
		// re-add below does not leave two entries.
		if (modifyPayload) {
			EasAccount tmpEas = null;
			for (EasAccount eas : winDesktopConfig.getEasAccounts()) {
				if (eas.getPayloadUUID().equals(tmpEasAccount.getPayloadUUID())) {
					tmpEas = eas;
					break;
				}
			}
			if (tmpEas != null) {
				winDesktopConfig.getEasAccounts().remove(tmpEas);
			}
		}
		// Details are set before the add so the new entry can be shown straight away.
		setDetailsForEas(tmpEasAccount);
		// In add mode the staged account is simply appended to the config.
		winDesktopConfig.addEasAccount(tmpEasAccount);
		// Clearing the staged account ends this edit; the next add or show sets it again.
		tmpEasAccount = null;
		currentPage = "/content/profiles/windesktop/showProfile.xhtml";
	}
	
	void setDetailsForEas(EasAccount tmpEas) {
		tmpEas.setConfigName(Utilities.getLocalizedMessage("config_windowsphone_configurationGeneral_eas"));
		tmpEas.setDescription(tmpEas.getAccountName());
		// The summary joins server, e-mail address and, with SSL on, a localized SSL label, e.g.
		// server "srv" gives "srv, %_EMAILADDRESS_%, " plus the label.
		tmpEas.setDetails(tmpEas.getServerName()
				+ ", "
				+ tmpEas.getEmailAddress()
				+ (tmpEas.isUseSSL() ? ", " + Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_eas_useSSL") : ""));
		tmpEas.setType(WindowsConfigType.easAccount);
	}
	
	void initWifiSelectables() {
        logger.debug("initWifiSelectables()");
        // Item values are the authentication strings written into WLAN profiles; setDetailsForWifi
        // maps a stored value back to the label here.
        selectableWifiType = new ArrayList<SelectItem>();
        selectableWifiType.add(new SelectItem("open", Utilities.getLocalizedMessage("general_none"))); //$NON-NLS-1
        selectableWifiType.add(new SelectItem("WPAPSK", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_wifi_wpapsk"))); //$NON-NLS-1
        selectableWifiType.add(new SelectItem("WPA2PSK", Utilities.getLocalizedMessage("config_windowsphone_editConfiguration_wifi_wpa2psk"))); //$NON-NLS-1
        
        // Proxy items use the PROXY_TYPE_* values.
        selectableProxyType = new ArrayList<SelectItem>();
        selectableProxyType.add(new SelectItem(PROXY_TYPE_NONE, Utilities.getLocalizedMessage("general_none"))); //$NON-NLS-1
        selectableProxyType.add(new SelectItem(PROXY_TYPE_MANUAL, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_wifi_manually"))); //$NON-NLS-1
        }
    
    void initWifiDefault() {
        // Resets every Wi-Fi form field to an open network without proxy and hides the passcode
        // and proxy inputs.
        selectedWifiType = "open";
        selectedProxyType = PROXY_TYPE_NONE;
        wifiSsid = null;
        wifiAutoConnect = false;
        wifiHiddenNetwork = false;
        wifiPassword = null;
        wifiProxyServer = null;
        wifiProxyPort = null;
        showWifiPasscode = false;
        showProxyManually = false;
    }
    
    public void onChangeWifiType(ValueChangeEvent event) {
        logger.debug("onChangeWifiType()");
        String newValue = (String) event.getNewValue();
        // The passcode input is shown only for "WPAPSK" and "WPA2PSK"; any other type, such as
        // "open", hides it.
        showWifiPasscode = false;
        if (newValue.equals("WPAPSK") || newValue.equals("WPA2PSK")) {
            showWifiPasscode = true;
        }
    }
    
    public void onSelectProxyTyp(ValueChangeEvent event) {
        logger.info("onSelectProxyTyp");
        String newValue = (String) event.getNewValue();
        showProxyManually = false;
        // The manual proxy inputs are shown only for "Manual"; any other value hides them.
        if ("Manual".equals(newValue)) {
            showProxyManually = true;
        }
        }
        
    void initWifiSettings() {
        // A non-empty proxy host marks a manual proxy; the stored int port becomes text, e.g. 8080
        // becomes "8080".
        if (tmpWifi.getProxyHost() != null && !tmpWifi.getProxyHost().isEmpty()) {
            selectedProxyType = "Manual";
            showProxyManually = true;
            wifiProxyServer = tmpWifi.getProxyHost();
            wifiProxyPort = String.valueOf(tmpWifi.getProxyPort());
        }
        // The stored authentication value is used directly as the selected type, so it must match
        // one of the selector values.
        selectedWifiType = tmpWifi.getWlanProfile().getMsm().getSecurity().getAuthEncryption().getAuthentication();
        wifiSsid = tmpWifi.getWlanProfile().getName();
        wifiAutoConnect = false;
        // Only the connection mode "auto" counts as auto-connect; any other mode leaves it false.
        if ("auto".equals(tmpWifi.getWlanProfile().getConnectionMode())) {
            wifiAutoConnect = true;
        }
        // The hidden network flag comes from the SSID config's non-broadcast setting.
        wifiHiddenNetwork = tmpWifi.getWlanProfile().getSsidConfig().isNonBroadcast();
        wifiPassword = null;
        // A shared key means a secured network, so the passcode input is shown and prefilled with
        // its key material.
        if (tmpWifi.getWlanProfile().getMsm().getSecurity().getSharedKey() != null) {
            showWifiPasscode = true;
            wifiPassword = tmpWifi.getWlanProfile().getMsm().getSecurity().getSharedKey().getKeyMaterial();
    }
    }
    
	public void onSaveWifi() {
        logger.debug("onSaveWifi()");
		// When editing, the stored payload with the same UUID is removed first so the re-add below
		// replaces it.
		if (modifyPayload) {
			Wifi wifiToRemove = null;
			for (Wifi wifi : winDesktopConfig.getWifis()) {
				if (wifi.getPayloadUUID().equals(tmpWifi.getPayloadUUID())) {
					wifiToRemove = wifi;
					break;
				}
			}
			if (wifiToRemove != null) {
				winDesktopConfig.getWifis().remove(wifiToRemove);
			}
        }
        // create the WLAN profile based on the selected Wifi-Settings
        if ("open".equals(selectedWifiType)) {
            // The WLAN profile is built anew from the form fields; a type other than the three
            // known values leaves the existing WLAN profile unchanged.
            tmpWifi.setWlanProfile(WLANProfileHelper.createOpenWifi(wifiSsid, wifiAutoConnect, wifiHiddenNetwork));
        } else if ("WPAPSK".equals(selectedWifiType)) {
            tmpWifi.setWlanProfile(WLANProfileHelper.createWpaPskWifi(wifiSsid, wifiPassword, wifiAutoConnect,
                    wifiHiddenNetwork));
        } else if ("WPA2PSK".equals(selectedWifiType)) {
            tmpWifi.setWlanProfile(WLANProfileHelper.createWpa2PskWifi(wifiSsid, wifiPassword, wifiAutoConnect,
                    wifiHiddenNetwork));
        }
        
        // set proxy-data, if needed
        if ("Manual".equals(selectedProxyType)) {
            tmpWifi.setProxyHost(wifiProxyServer);
            // parseInt throws NumberFormatException on an empty or non-numeric port, so a manual
            // proxy needs a numeric port.
            tmpWifi.setProxyPort(Integer.parseInt(wifiProxyPort));
        } else {
            // Without a manual proxy, host and port are cleared to null and 0, which
            // initWifiSettings later reads as no proxy.
            tmpWifi.setProxyHost(null);
            tmpWifi.setProxyPort(0);
        }
		// Details are computed from the WLAN profile just built, so they reflect the saved
		// security type.
		setDetailsForWifi(tmpWifi);
		winDesktopConfig.addWifi(tmpWifi);
		// Clearing the staged payload ends this edit.
		tmpWifi = null;
		currentPage = "/content/profiles/windesktop/showProfile.xhtml";
	}
	
	void setDetailsForWifi(Wifi tmpWifi) {
        tmpWifi.setConfigName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_wifi"));
        // The description is the WLAN profile name, i.e. the SSID.
        tmpWifi.setDescription(tmpWifi.getWlanProfile().getName());
        String securityType = "";
        String authentication = tmpWifi.getWlanProfile().getMsm().getSecurity().getAuthEncryption()
                .getAuthentication();
        // Builds the type list here because this also runs from setPayloadDetails during init,
        // before any Wi-Fi page has created it.
        initWifiSelectables();
        for (SelectItem item : selectableWifiType) {
            // The stored authentication value is mapped to the selector label; an unknown value
            // leaves the security type empty.
            if (item.getValue().equals(authentication)) {
                securityType = item.getLabel();
                break;
            }
        }
        tmpWifi.setDetails(Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_wifi_securityType")
                + " " + securityType);
        
		tmpWifi.setType(WindowsConfigType.wifi);
	}
	
	public void onSaveRootCertificate() {
        logger.debug("onSaveRootCertificate()");
		// A null certificate name means no certificate was read, since a failed upload sets the
		// name back to null; the staged certificate is then reset.
		if (tmpRootCert.getCertificateName() == null) {
			logger.info("certificate could not be/was not uploaded");
			Utilities.addGlobalMessageToContext(
					"config_android_profile_certificate_upload_error",
					"config_android_profile_certificate_upload_error",
					FacesMessage.SEVERITY_ERROR);
			tmpRootCert = new RootCertificate();
			uploadedFile = null;
			return;
		}
		
		// check if the certificate already exists in the profile
		if (winDesktopConfig.getRootCertificates() != null) {
			// Two certificates with the same name but different payload UUIDs are refused; the
			// same UUID is the entry being edited and is allowed.
			for (RootCertificate cert : winDesktopConfig.getRootCertificates()) {
				if (cert.getCertificateName().equals(tmpRootCert.getCertificateName()) && !cert.getPayloadUUID().equals(tmpRootCert.getPayloadUUID())) {
					logger.info("certificate already exists in profile");
					Utilities.addGlobalMessageToContext(
							"general_certificate_already_exists_in_profile",
							"general_certificate_already_exists_in_profile",
							FacesMessage.SEVERITY_ERROR);
					tmpRootCert = new RootCertificate();
					uploadedFile = null;
					return;
				}	
			}
		}

		// When editing, the stored entry with the same UUID is removed first so the add below
		// replaces it.
		if (modifyPayload) {
			RootCertificate tmpCrt = null;
			for (RootCertificate crt : winDesktopConfig.getRootCertificates()) {
				if (crt.getPayloadUUID().equals(tmpRootCert.getPayloadUUID())) {
					tmpCrt = crt;
					break;
				}
			}
			if (tmpCrt != null) {
				winDesktopConfig.getRootCertificates().remove(tmpCrt);
			}
		}
		// Details are set before adding so the profile page shows the certificate name at once.
		setDetailsForRootCert(tmpRootCert);
		winDesktopConfig.addRootCertificate(tmpRootCert);
		// Clearing the staged certificate ends this edit.
		tmpRootCert = null;
		currentPage = "/content/profiles/windesktop/showProfile.xhtml";
	}
	
	public void onUploadRootCertificate(FileUploadEvent event) {
        logger.debug("onUploadRootCertificate()");
        try {
            // A null file ends the handler silently; an empty file gets an error message and
            // leaves tmpRootCert unchanged.
            uploadedFile = event.getFile();
        	if (uploadedFile == null) {
        		return;
        	}
        	if (uploadedFile.getSize() == 0) {
        		Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
        		return;
        	}
            String filename = uploadedFile.getFileName();
            // Every character other than letters, digits and dots becomes an underscore, e.g. "my
            // cert(1).cer" becomes "my_cert_1_.cer".
            filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");
            String contentType = uploadedFile.getContentType();
            if (contentType == null || contentType.isEmpty()) {
                contentType = MIMETYPE_FALLBACK;
            }
            
        	InputStream in = null;
        	try {
        		in = new BufferedInputStream(uploadedFile.getInputstream());
        		try {
        			// The upload is parsed as one X.509 certificate; any parse or digest error is
        			// handled by the inner catch.
        			CertificateFactory cf = CertificateFactory.getInstance("X.509");
        			X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
        			MessageDigest mDigest = MessageDigest.getInstance("SHA1");
        			// The SHA-1 digest is taken over the certificate's encoded form, giving 20
        			// bytes.
        			byte[] result = mDigest.digest(cert.getEncoded());
        			
        			// hex encoded SHA1 thumbprint
        			StringBuilder sb = new StringBuilder();
        			for (int i = 0; i < result.length; i++) {
        				// Adding 0x100 always yields three hex digits and substring(1) drops the
        				// leading one, keeping a zero-padded pair: byte 0x0A gives 266, "10a",
        				// then "0a"; byte -1 gives 511, "1ff", then "ff". The result has 40
        				// characters.
        				sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
        			}
        			tmpRootCert.setCertificateHash(sb.toString());
        			
					// Subject names of 60 or more characters are cut to their first 60 and get
					// "..." appended; a 75-character name becomes 63 characters.
					if (cert.getSubjectDN().toString().length() >= 60) {
						tmpRootCert.setCertificateName(cert.getSubjectDN().toString().substring(0, 60) + "...");
					} else {
					tmpRootCert.setCertificateName(cert.getSubjectDN().toString());
					}

					// The encoded certificate is kept as a Base64 string for storage in the config
					// XML.
					tmpRootCert.setEncodedCertificate(Base64.encodeBase64String(cert.getEncoded()));
				} catch (Exception e) {
					logger.warn("could not read x.509 certificate", e);
					Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
								FacesMessage.SEVERITY_ERROR);
					// Clearing the name marks the failed upload, which onSaveRootCertificate then
					// rejects.
					tmpRootCert.setCertificateName(null);
					tmpRootCert.setEncodedCertificate(null);
				}
        	} finally {
        		// The upload reference is dropped and the stream closed whether or not the
        		// certificate was read.
        		uploadedFile = null;
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						logger.warn("could not close input stream ", e);
					}
				}
        	}
		} catch (Exception e) {
			// Failures outside the certificate parsing, e.g. reading the upload, are logged and
			// reported with a general error message.
			logger.error("could not upload certificate", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR);
		}
	}
	
	void setDetailsForRootCert(RootCertificate tmpCert) {
		tmpCert.setConfigName(Utilities.getLocalizedMessage("general_rootCertificate"));
		// The certificate name serves as the summary, with the fixed type used by onShowConfig and
		// onDeleteConfig.
		tmpCert.setDetails(tmpCert.getCertificateName());
        tmpCert.setType(WindowsConfigType.certificate);        
    }
    
    void setPayloadDetails() {
        // Each payload kind present in the loaded config gets its display details rebuilt; kinds
        // that are null are skipped.
        if (winDesktopConfig.getPasswordPolicy() != null) {
            setDetailsForPasswordPolicy();
        }        
        if (winDesktopConfig.getRestrictions() != null) {
            setDetailsForRestrictions();
        }        
        if (winDesktopConfig.getRootCertificates() != null) {
            for (RootCertificate crt : winDesktopConfig.getRootCertificates()) {
                setDetailsForRootCert(crt);
            }
        }     
        if (winDesktopConfig.getWifis() != null) {
            for (Wifi wifi : winDesktopConfig.getWifis()) {
                setDetailsForWifi(wifi);
            }
        }   
        if (winDesktopConfig.getEasAccounts() != null) {
            for (EasAccount eas : winDesktopConfig.getEasAccounts()) {
                setDetailsForEas(eas);
            }
        }   

    }
	
    public String onAssignProfile() {
        logger.debug("onAssignProfile()");
        // Records the platform in the session before redirecting to the transfer page.
        sessionInformation.setProfileType(OsPlatform.windowsdesktop);
        return "/content/profiles/windesktop/transferProfile.xhtml?faces-redirect=true";
    }
	
	/**
	 * GETTER AND SETTER
	 */
	public WindowsDesktopConfig getWinDesktopConfig() {
		return winDesktopConfig;
	}
	
	public void setWinDesktopConfig(WindowsDesktopConfig winDesktopConfig) {
		this.winDesktopConfig = winDesktopConfig;
	}
	
	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}
	
	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}
	
	public RootCertificate getTmpRootCert() {
		return tmpRootCert;
	}
	
	public void setTmpRootCert(RootCertificate tmpRootCert) {
		this.tmpRootCert = tmpRootCert;
	}
	
	public List<SelectItem> getSelectablePasswordType() {
		return selectablePasswordType;
	}
	
	public void setSelectablePasswordType(List<SelectItem> selectablePasswordType) {
		this.selectablePasswordType = selectablePasswordType;
	}
	
	public List<SelectItem> getSelectablePasswordPolicyMinDevicePasswordComplexCharacters() {
		return selectablePasswordPolicyMinDevicePasswordComplexCharacters;
	}
	
	public void setSelectablePasswordPolicyMinDevicePasswordComplexCharacters(
			List<SelectItem> selectablePasswordPolicyMinDevicePasswordComplexCharacters) {
		this.selectablePasswordPolicyMinDevicePasswordComplexCharacters = selectablePasswordPolicyMinDevicePasswordComplexCharacters;
	}
	
	public List<SelectItem> getSelectablePasswordPolicyMinDevicePasswordLength() {
		return selectablePasswordPolicyMinDevicePasswordLength;
	}
	
	public void setSelectablePasswordPolicyMinDevicePasswordLength(
			List<SelectItem> selectablePasswordPolicyMinDevicePasswordLength) {
		this.selectablePasswordPolicyMinDevicePasswordLength = selectablePasswordPolicyMinDevicePasswordLength;
	}
	
	public List<SelectItem> getSelectableForbidSystemTelemetryValues() {
		return selectableForbidSystemTelemetryValues;
	}
	
	public void setSelectableForbidSystemTelemetryValues(
			List<SelectItem> selectableForbidSystemTelemetryValues) {
		this.selectableForbidSystemTelemetryValues = selectableForbidSystemTelemetryValues;
	}
	
	public List<SelectItem> getSelectableSafeSearchPermissionValues() {
		return selectableSafeSearchPermissionValues;
	}
	
	public void setSelectableSafeSearchPermissionValues(
			List<SelectItem> selectableSafeSearchPermissionValues) {
		this.selectableSafeSearchPermissionValues = selectableSafeSearchPermissionValues;
	}    

    public void setForbidUnencryptedDevice(boolean status) {
        // Exposes device encryption under a "forbid unencrypted device" name; the value is passed
        // through unchanged.
        winDesktopConfig.getRestrictions().setDeviceEncryption(status);
    }

    public boolean isForbidUnencryptedDevice() {
        // Unboxes the Boolean, so the restrictions must have their defaults applied before the
        // page reads this.
        return winDesktopConfig.getRestrictions().getDeviceEncryption();
    }

    public void setForbidStorageCard(boolean status) {
        // The page shows "forbid" while the model stores "allow", so the value is inverted:
        // ticking the box stores allowStorageCard false.
        winDesktopConfig.getRestrictions().setAllowStorageCard(!status);
    }

    public boolean isForbidStorageCard() {
        // Also unboxes, so allowStorageCard must be non-null, as initRestrictionsDefault ensures.
        return !winDesktopConfig.getRestrictions().getAllowStorageCard();
    }
    
    public List<SelectItem> getSelectableWifiType() {
		return selectableWifiType;
    }
    
    public void setSelectableWifiType(List<SelectItem> selectableWifiType) {
        this.selectableWifiType = selectableWifiType;
    }
    
    public String getSelectedWifiType() {
        return selectedWifiType;
    }
    
    public void setSelectedWifiType(String selectedWifiType) {
        this.selectedWifiType = selectedWifiType;
    }
    
    public List<SelectItem> getSelectableProxyType() {
        return selectableProxyType;
    }
    
    public void setSelectableProxyType(List<SelectItem> selectableProxyType) {
        this.selectableProxyType = selectableProxyType;
    }
    
    public String getSelectedProxyType() {
        return selectedProxyType;
    }
    
    public void setSelectedProxyType(String selectedProxyType) {
        this.selectedProxyType = selectedProxyType;
    }
    
    public String getWifiSsid() {
        return wifiSsid;
    }
    
    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }    
    
    public boolean isWifiAutoConnect() {
        return wifiAutoConnect;
    }
   
    public void setWifiAutoConnect(boolean wifiAutoConnect) {
        this.wifiAutoConnect = wifiAutoConnect;
    }
    
    public boolean isWifiHiddenNetwork() {
        return wifiHiddenNetwork;
    }
    
    public void setWifiHiddenNetwork(boolean wifiHiddenNetwork) {
        this.wifiHiddenNetwork = wifiHiddenNetwork;
    }
    
    public String getWifiPassword() {
        return wifiPassword;
    }
    
    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }
    
    public String getWifiProxyServer() {
        return wifiProxyServer;
    }
    
    public void setWifiProxyServer(String wifiProxyServer) {
        this.wifiProxyServer = wifiProxyServer;
    }
    
    public String getWifiProxyPort() {
        return wifiProxyPort;
    }
    
    public void setWifiProxyPort(String wifiProxyPort) {
        this.wifiProxyPort = wifiProxyPort;
    }
    
    public boolean isShowWifiPasscode() {
        return showWifiPasscode;
    }
    
    public void setShowWifiPasscode(boolean showWifiPasscode) {
        this.showWifiPasscode = showWifiPasscode;
    }
    
    public boolean isShowProxyManually() {
        return showProxyManually;
    }
    
    public void setShowProxyManually(boolean showProxyManually) {
        this.showProxyManually = showProxyManually;
    }  
    
	public EasAccount getTmpEasAccount() {
		return tmpEasAccount;
	}

	public List<SelectItem> getSelectableEasMailAgeFilter() {
		return selectableEasMailAgeFilter;
	}

	public List<SelectItem> getSelectableEasSchedule() {
		return selectableEasSchedule;
	}
	
	public void setTmpWifi(Wifi wifi) {
		this.tmpWifi = wifi;
    }
    
    public Wifi getTmpWifi() {
        return this.tmpWifi;
    }    

	public void setTmpEasAccount(EasAccount tmpEasAccount) {
		this.tmpEasAccount = tmpEasAccount;
	}    
}
