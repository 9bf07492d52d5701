/*
 * Backs the JSF pages that create, show, edit and duplicate an Android mobile-security profile,
 * which has two optional sections: a scanner policy and a web-filtering policy. init either starts
 * a new profile with an empty configuration, or loads the stored profile, decrypts its attached
 * file with a customer-specific key, parses the JSON into appConfigurationContainer and adds a
 * section row for each policy it finds. The select and show handlers fill the per-policy view
 * objects. The policy save handlers write those objects back into the shared smSecConfiguration
 * and container and add a section row when the section is new. onSave serializes the container,
 * encrypts it into a fresh file and persists the profile, and every page change happens by
 * assigning currentPage.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.smsec;

import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ConfigurationAction;
import com.dalvavio.mobilecontrol.server.sophoscontainer.Url;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecScanner;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecWebfiltering;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecWebfilteringItem;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.android.SmSecConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

import org.apache.poi.util.IOUtils;

/**
 * View-scoped, so the fields below keep their values across postbacks of one view. The whole bean
 * must therefore be serializable together with the view state.
 */
@Named("androidSmSecModelManager")
@ViewScoped
public class AndroidSmSecModelManager extends AndroidProfileBaseBean implements Serializable
{
	private static final long	serialVersionUID				= -3070717035794453462L;

	/**
	 * Submitted values for the online scan mode list built in initSMSecScannerPolicySelectables;
	 * they are offered in the order always, notOnRoaming, wiFiOnly.
	 */
	private static final String	SMSEC_ONLINE_SCAN_MODE_ALWAYS	= "always";
	private static final String	SMSEC_ONLINE_SCAN_MODE_WIFIONLY	= "wiFiOnly";
	private static final String SMSEC_ONLINE_SCAN_MODE_NOTONROAMING = "notOnRoaming";
	
	/**
	 * Content type stored with the encrypted JSON file that onSave attaches to the profile.
	 */
	public static final String 	MIMETYPE_SMCPROFILE_V3 			= "application/json";
	
	/**
	 * One row per configured policy on the overview page. A row's type is the
	 * AndroidProfileConfigType constant name, which onDeleteSmSecConfig matches to find the row to
	 * remove.
	 */
	private List<ProfileSection> 		sections;
	
	// application configuration container for view
	private AppConfigurationContainerAndroid appConfigurationContainer;
	
	// smsec configuration for view
	private SmSecConfigurationAndroid	smSecConfiguration;
	
	// flag determines if smsec scanner policy is configured and visible in configurator
	private boolean smsecScannerConfigured;

	// Android app reputation for smsec scanner policy
	private Long smsecAppReputationSelected;
	/**
	 * Resolved from smsecAppReputationSelected, either when a scanner policy is saved or when a
	 * stored one is shown.
	 */
	private AppReputation smsecAppReputation;
	
	// selectable lists for scanner policy
	private List<SelectItem> smsecSelectableOnlineScanModes;
	/**
	 * Interval values are hours, with 0 used for the "never" entry; see onSaveSMSecScannerPolicy
	 * for how the value drives the enabled flag.
	 */
	private List<SelectItem> smsecSelectableScanIntervals;
	/**
	 * Values are ConfigurationAction constants; allow is labelled as "off".
	 */
	private List<SelectItem> smsecSelectableAppReputationModes;
	
	// smsec scanner defaults and view objects
	private SmSecScanner smSecScanner;
	/**
	 * These three parts and the allow list are created together in initSMSecScannerPolicyDefault
	 * and passed to the SmSecScanner constructor there.
	 */
	private SmSecScanner.ScheduledScan scheduledScan;
	private SmSecScanner.LraDetection lraDetection;
	private SmSecScanner.PuaDetection puaDetection;
	/**
	 * Replaced by a new list on each scanner policy save, then filled from the chosen app
	 * reputation list if it has any apps.
	 */
	private List<SmSecScanner.SmSecAllowListEntry> allowList;
	
	// flag determines if smsec webfiltering is configured and visible in configurator
	private boolean smsecWebfilteringConfigured;
	
	// selectable lists for webfiltering
	private List<SelectItem> smsecWebfilteringSelectableOptions;
	
	// smsec webfiltering defaults and view objects
	private SmSecWebfiltering smSecWebfiltering;
	/**
	 * Text-area contents holding one URL per line, separated by CR LF. onShowSmSecConfig builds
	 * them from the stored lists and onSaveSMSecWebfilteringPolicy parses them back.
	 */
	private String smsecWebfilteringWhitelist;
	/**
	 * Must be non-null before a web-filtering save splits it; both the default initializer and the
	 * show handler set it.
	 */
	private String smsecWebfilteringBlacklist;
	
	@SuppressWarnings("unchecked")
	@PostConstruct
	public void init()
	{
		logger.debug("init()");
		
		// Only used outside create mode, where its absence aborts the view.
		Long profileId = sessionInformation.getAndroidProfileId();
		
		// Filled later from the profile's task bundles; onSave always keeps these customers
		// assigned, whatever the user deselects.
		automaticallyAssignedCustomerIds = new ArrayList<Long>();
		
		// Both run before either mode, because create mode copies this.oss into the new profile
		// and onSave looks selected OS ids up in it.
		super.initOss();
		super.initAppReputation();
		
		// Starts empty in both modes; in load mode the policy branches below add at most one row
		// each.
		sections = new ArrayList<ProfileSection>();
		
		// Create mode: builds a blank profile instead of loading one. The profile id from the
		// session is ignored here.
		if (params.getParamAsBoolean("smc_param_createNew"))
		{
			// On a failed rights check each branch logs, queues a message, navigates to the list
			// and returns. The bean is then left without a profile.
			if (!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE", true))
			{
				logger.error("user has insufficient rights. could not start profile creation mode.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
				return;
			}
			
			// A parameter value that is not a constant name makes valueOf throw
			// IllegalArgumentException, which init does not catch.
			androidProfileType = AndroidProfileType.valueOf(params.getAsStringParam("smc_param_androidProfileType"));
			
			editMode = true;
			profile = androidProfileService.create(androidProfileType);
			// The profile gets its own copy, so this.oss is not the list that onSave later clears
			// through profile.getOss().
			profile.setOss(new ArrayList<Os>(this.oss));
			profile.setVersion("1");
			profile.setDescription("Mobile Security");
			profile.setAndroidProfileType(androidProfileType);
			
			// New profiles start with an empty container and an smSecConfiguration that is not yet
			// attached to it. The first policy save attaches it via setSmSecConfiguration.
			appConfigurationContainer = new AppConfigurationContainerAndroid();
			appConfigurationContainer.setConfiguration(new AppConfigurationAndroid());
			smSecConfiguration = new SmSecConfigurationAndroid();
		}
		else
		{
			// Outside create mode a profile id is required. Without one, neither show nor edit can
			// proceed.
			if (profileId == null)
			{
				logger.error("could not determine which mode is requested, rejecting access.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
				return;
			}
			
			// The editMode parameter decides which right is checked next: update for edit mode,
			// show otherwise.
			editMode = params.getParamAsBoolean("smc_param_editMode");
			
			if (editMode && !SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UPDATE", true))
			{
				logger.error("user has insufficient rights. could not start profile edit mode.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
				return;
			}
			
			if (!editMode && !SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_SHOW", true))
			{
				logger.error("user has insufficient rights. could not start profile show mode.");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
				return;
			}
			
			try
			{
				profile = androidProfileService.get(profileId);
				
				// collect all customerIds, which are already assigned by task bundle assignments
				// these must be excluded from being deselected
				List<TaskBundle> taskBundles = profile.getTaskBundles();
				// Each task bundle's customer id is recorded, so a customer tied to two bundles
				// appears twice. contains checks in onSave are unaffected by that.
				for (TaskBundle tb : taskBundles)
				{
					automaticallyAssignedCustomerIds.add(tb.getCustomer().getCustomerId());
				}
			}
			catch (ObjectNotFoundException e1)
			{
				logger.error("could not find android profile with id " + profileId);
				Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
				return;
			}
			catch (PersistenceOperationException | NonUniqueException e1)
			{
				logger.error("could not load android profile with id " + profileId + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
				return;
			}
			catch (ConcurrentModificationException e1)
			{
				logger.error("could not load android profile with id " + profileId + " - concurrency issue");
				Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
				return;
			}
			
			// Taken from the stored profile rather than from a request parameter as in create
			// mode.
			androidProfileType = profile.getAndroidProfileType();
			
			MdmFileInputStream in = null;
			// Starts as an empty array rather than null, so the finally block can always wipe it,
			// even when key generation throws.
			byte[] decryptionKey = new byte[0];
			try
			{
				// The key is derived from the customer that owns the profile. onSave encrypts with
				// the session's customer id instead.
				decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
				in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
				
				// Reads the whole decrypted stream into memory and decodes it as UTF-8 before the
				// JSON is parsed.
				byte[] data = IOUtils.toByteArray(in);
				this.appConfigurationContainer = AppConfigurationContainer.fromJson(new String(data, "utf-8"),
						AppConfigurationContainerAndroid.class);
				this.smSecConfiguration = this.appConfigurationContainer.getConfiguration()
						.getSmSecConfiguration();
				// A stored container without a mobile-security block gets an empty one, so the
				// getScanner and getWebfiltering checks below do not hit null.
				if(this.smSecConfiguration == null)
				{
					this.smSecConfiguration = new SmSecConfigurationAndroid();
				}
				
				// A stored scanner policy gets its select lists and default view objects prepared,
				// and a section row whose type and key are the scannerPolicy constant name.
				if (this.smSecConfiguration.getScanner() != null)
				{
					this.initSMSecScannerPolicySelectables();
					this.initSMSecScannerPolicyDefault();
					
					sections.add(new ProfileSection(
							AndroidProfileConfigType.scannerPolicy.toString(), 
							"1", 
							AndroidProfileConfigType.scannerPolicy.toString(), 
							Utilities.getLocalizedMessage("config_android_editConfiguration_generalSmsecScannerPolicy")));
					this.smsecScannerConfigured = true;
				}
				
				// The same preparation for a stored web-filtering policy. The defaults are
				// replaced by the stored object once the user opens it through onShowSmSecConfig.
				if (this.smSecConfiguration.getWebfiltering() != null)
				{
					this.initWebfilteringPolicySelectables();
					this.initWebfilteringPolicyDefault();
					
					sections.add(new ProfileSection(
							AndroidProfileConfigType.webfilteringPolicy.toString(), 
							"1", 
							AndroidProfileConfigType.webfilteringPolicy.toString(), 
							Utilities.getLocalizedMessage("config_android_editConfiguration_generalSmsecWebfiltering")));
					this.smsecWebfilteringConfigured = true;
				}
			}
			catch (final Exception e)
			{
				// Any failure during decryption or parsing, including malformed JSON, ends the
				// view with a generic error and a return to the list.
				logger.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
				return;
			}
			finally
			{
				// The key bytes are zeroed whether loading succeeded or not. The stream is closed
				// afterwards, and a failure to close is only logged.
				Arrays.fill(decryptionKey, (byte)0);
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (final Exception e1)
					{
						logger.warn("could not close input stream ", e1);
					}
				}
			}
		}
		
		// The OS selection works on string ids; onSave converts them back with Long.valueOf to
		// match against this.oss.
		this.selectedOsIds = new ArrayList<String>();
		for (Os os : this.profile.getOss())
		{
			this.selectedOsIds.add(String.valueOf(os.getOsId()));
		}
		
		super.initCustomersForMta();
		
		// Both modes open on the overview page listing the configured sections.
		currentPage = "/content/profiles/android/smsec/showSmSecProfile.xhtml";
	}
	
	@Override
	@PreDestroy
	public void destroy()
	{
		// No extra cleanup beyond the base class.
		super.destroy();
	}
	
	/**
	 * checkDuplicateProfile is a base-class check; when it fails, an empty outcome is returned.
	 * Otherwise the list page is returned, even when duplication failed, with the failure reported
	 * as a global message.
	 */
	public String onDuplicateProfile()
	{
		logger.debug("onDuplicateProfile()");
		
		if (!checkDuplicateProfile(false))
		{
			return "";
		}
		
		try
		{
			// try to duplicate
			final AndroidProfile copied = androidProfileService.duplicate(profile);
			// The success message carries the copy's name as its parameter, so the user sees which
			// profile was created.
			Utilities.addGlobalMessageToContext("profile_duplicated", "profile_duplicated", new String []
			{ copied.getName() }, FacesMessage.SEVERITY_INFO);
			
		}
		catch (final NonUniqueException e)
		{
			// A NonUniqueException gets a specific name/version message; every other exception
			// falls through to the generic error message.
			logger.error("could not duplicate " + profile + ": " + e.getMessage());
			Utilities.addGlobalMessageToContext("config_android_profile_name_version_alreadyExists", "config_android_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
		}
		catch (final Exception e)
		{
			// fallback
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			logger.error("could not duplicate " + profile + ": " + e.getMessage());
		}
		
		return "/content/profiles/android/listProfiles.xhtml";
		
	}
	
	/**
	 * Clears any earlier choice so the selection page opens with no preselected option; editing is
	 * enabled for the section about to be added.
	 */
	public void onAddNewSmSecConfig()
	{
		logger.debug("onAddNewSmSecConfig()");
		
		this.configOption = null;
		this.editMode = true;
		currentPage = "/content/profiles/android/smsec/configs/generalConfig.xhtml";
	}
	
	/**
	 * configOption holds an AndroidProfileConfigType constant name chosen on the selection page.
	 * Either choice resets the select lists and default view objects, so values from an earlier
	 * edit in the same view are discarded.
	 */
	public void onSelectSmSecConfig()
	{
		logger.debug("onSelectSmSecConfig()");
		
		if (this.configOption == null || this.configOption.isEmpty())
		{
			Utilities.addGlobalMessageToContext("general_no_configuration_selected", "general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
			return;
		}
		
		// A configOption that is not a constant name makes valueOf throw IllegalArgumentException.
		this.configType = AndroidProfileConfigType.valueOf(this.configOption);
		// false marks the section as new, so the matching policy save appends a section row;
		// onCancelConfig also uses it to return to the selection page.
		this.modifyPayload = false;
		this.editMode = true;
		
		switch (this.configType)
		{
		case scannerPolicy:
			this.initSMSecScannerPolicySelectables();
			this.initSMSecScannerPolicyDefault();
			currentPage = "/content/profiles/android/smsec/configs/smsecScannerPolicy.xhtml";
			break;
		case webfilteringPolicy:
			this.initWebfilteringPolicySelectables();
			this.initWebfilteringPolicyDefault();
			currentPage = "/content/profiles/android/smsec/configs/smsecWebfilteringPolicy.xhtml";
		default:
			break;
		}
	}
	
	/**
	 * Opens an existing section from the overview. Request parameters are copied first because the
	 * section type and edit flag arrive with the clicked row.
	 */
	public void onShowSmSecConfig()
	{
		logger.debug("onShowSmSecConfig()");
		
		this.params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
		// true marks an existing section: its save must not append a second row, and cancel
		// returns to the overview.
		this.modifyPayload = true;
		String type = this.params.getAsStringParam("smc_param_objectId");
		this.editMode = this.params.getParamAsBoolean("smc_param_editMode");
		
		if (AndroidProfileConfigType.scannerPolicy.toString().equals(type))
		{
			// The stored scanner object itself becomes the view object, so form edits change it in
			// place.
			this.smSecScanner = smSecConfiguration.getScanner();
			// Map allowList to app rep list for UI
			if(smSecScanner.getAllowList() != null && !smSecScanner.getAllowList().isEmpty()) 
			{
				// The app reputation is restored only when the stored allow list has entries and
				// the profile carries the id property. In any other case
				// smsecAppReputationSelected keeps its current value.
				if(profile.getPropertyValue("AppReputationIdForSmSec") != null)
				{
					// Looks the app reputation up by the id stored in the named profile property;
					// a null result clears the selection.
					smsecAppReputation = loadAppReputation("AppReputationIdForSmSec");
					if(smsecAppReputation != null)
					{
						smsecAppReputationSelected = smsecAppReputation.getAppReputationId();
					}
					else
					{
						smsecAppReputationSelected = null;
					}				
				}
			}
			
			currentPage = "/content/profiles/android/smsec/configs/smsecScannerPolicy.xhtml";
		}
		else if (AndroidProfileConfigType.webfilteringPolicy.toString().equals(type))
		{
			// Each list is joined with CR LF and the trailing pair is cut off. For example,
			// [a.com, b.com] becomes "a.com\r\nb.com\r\n", then "a.com\r\nb.com"; an empty list
			// gives "".
			smSecWebfiltering = smSecConfiguration.getWebfiltering();
			// generate Blacklist
			StringBuilder sb = new StringBuilder();
			for (Url url : this.smSecWebfiltering.getBlackList())
			{
				sb.append(url.getUrl());
				sb.append("\r\n");
			}
			if (!sb.toString().isEmpty())
			{
				this.smsecWebfilteringBlacklist = sb.substring(0, sb.length() - 2).toString();
			}
			else
			{
				this.smsecWebfilteringBlacklist = "";
			}
			// generate Whitelist
			sb = new StringBuilder();
			for (Url url : this.smSecWebfiltering.getWhiteList())
			{
				sb.append(url.getUrl());
				sb.append("\r\n");
			}
			if (!sb.toString().isEmpty())
			{
				this.smsecWebfilteringWhitelist = sb.substring(0, sb.length() - 2).toString();
			}
			else
			{
				this.smsecWebfilteringWhitelist = "";
			}
			sb = null;
			currentPage = "/content/profiles/android/smsec/configs/smsecWebfilteringPolicy.xhtml";
		}
	}
	
	/**
	 * Removes a section from the configuration and from the overview. The type arrives as a
	 * request parameter holding the constant name.
	 */
	public void onDeleteSmSecConfig()
	{
		logger.debug("onDeleteSmSecConfig()");
		
		this.params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

		String type = this.params.getAsStringParam("smc_param_objectId");
		
		if (AndroidProfileConfigType.scannerPolicy.toString().equals(type))
		{
			this.smsecScannerConfigured = false;
			// The policy is removed through the container's configuration, which is the object
			// onSave serializes.
			this.appConfigurationContainer
					.getConfiguration()
					.getSmSecConfiguration().setScanner(null);
			
			// The stored app reputation id is dropped together with the scanner policy, so a later
			// scanner policy starts without one.
			this.profile.removeProperty("AppReputationIdForSmSec");
			
			// Finds the first row of this type. If none exists, toRemove stays null and
			// ArrayList.remove(null) leaves the list unchanged.
			ProfileSection toRemove = null;
			for (ProfileSection ps : this.sections)
			{
				if (ps.getType().equals(AndroidProfileConfigType.scannerPolicy.toString()))
				{
					toRemove = ps;
					break;
				}
			}
			this.sections.remove(toRemove);
		}
		
		// A separate check rather than an else branch; a given type string matches at most one of
		// the two constants.
		if (AndroidProfileConfigType.webfilteringPolicy.toString().equals(type))
		{
			this.smsecWebfilteringConfigured = false;
			this.appConfigurationContainer
					.getConfiguration()
					.getSmSecConfiguration().setWebfiltering(null);
			ProfileSection toRemove = null;
			for (ProfileSection ps : this.sections)
			{
				if (ps.getType().equals(AndroidProfileConfigType.webfilteringPolicy.toString()))
				{
					toRemove = ps;
					break;
				}
			}
			this.sections.remove(toRemove);
		}
	}
	
	public void onCancelSelectSmSecConfig()
	{
		logger.debug("onCancelSelectSmSecConfig()");
		
		// Leaves the selection page without adding anything.
		currentPage = "/content/profiles/android/smsec/showSmSecProfile.xhtml";
	}
	
	/**
	 * Returns to where the section was opened from. An existing section (modifyPayload true) goes
	 * back to the overview; a new one goes back to the selection page.
	 */
	public void onCancelConfig()
	{
		logger.debug("onCancelConfig()");
		
		if (this.modifyPayload)
		{
			currentPage = "/content/profiles/android/smsec/showSmSecProfile.xhtml";
		}
		else
		{
			currentPage = "/content/profiles/android/smsec/configs/generalConfig.xhtml";
		}
	}
	
	/**
	 * Validates, checks the license for each configured policy, rebuilds the OS list and (for MTA
	 * accounts) customer assignments, then encrypts the container into a new file and persists the
	 * profile. Only a successful save returns the redirecting list outcome; every failure returns
	 * an empty outcome.
	 */
	public String onSave()
	{
		logger.debug("onSave()");
		
		if (!checkSave(false))
		{
			return "";
		}
		
		// Either configured policy requires the current customer to hold an advanced license;
		// otherwise the request is rejected before anything is written.
		if (this.smsecScannerConfigured && !this.sessionInformation.getCurrentCustomer().getAdvancedLicense())
		{
			logger.error("smsecScannerPolicy cannot be configured, user has insufficient rights.");
			SecurityUtilities.rejectRequest();
			return "";
		}
		
		if (this.smsecWebfilteringConfigured && !this.sessionInformation.getCurrentCustomer().getAdvancedLicense())
		{
			logger.error("smsecWebfiltering cannot be configured, user has insufficient rights.");
			SecurityUtilities.rejectRequest();
			return "";
		}
		
		// Marker property set on every save.
		this.profile.setProperty("DalvavioContainerSmsecConfigured", "true");
		
		// The OS list is rebuilt from the selected ids. Each id is matched against this.oss, and
		// an id with no match is skipped. For example, selection ["3"] with an Os whose id is 3
		// adds that Os. A non-numeric id makes Long.valueOf throw NumberFormatException.
		this.profile.getOss().clear();
		for (String osID : this.selectedOsIds)
		{
			for (Os os : this.oss)
			{
				if (Long.valueOf(osID).equals(os.getOsId()))
				{
					this.profile.addOs(os);
					break;
				}
			}
		}
		
		// In an MTA account the assignment list is rebuilt. The current customer always comes
		// first. Each other customer is then added if a task bundle already ties it to the
		// profile, or if the user selected its id (compared as a string).
		if (sessionInformation.isMtaWorkingInMtaAccount())
		{
			logger.debug("adding assigned customers to object");
			// add final list of assigned customers
			profile.getAssignedCustomers().clear();
			profile.getAssignedCustomers().add(this.sessionInformation.getCurrentCustomer());
			for (Customer cust : customers)
			{
				if (automaticallyAssignedCustomerIds.contains(cust.getCustomerId()))
				{
					profile.getAssignedCustomers().add(cust);
				}
				else
				{
					if (selectedCustomerIds.contains(String.valueOf(cust.getCustomerId())))
					{
						profile.getAssignedCustomers().add(cust);
					}
				}
			}
		}
		
		// Null until a key is generated, so the finally block wipes only a key that exists.
		byte [] encryptionKey = null;
		try
		{
			// The full container, including both policies, is serialized to JSON and encoded as
			// UTF-8 bytes.
			final ByteArrayInputStream bis = new ByteArrayInputStream(appConfigurationContainer.toJson().getBytes("UTF-8"));
			
			encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(this.sessionInformation.getCustomerId());
			// The file is named after the profile plus ".json" and encrypted with the session
			// customer's key and the system's AES init vector.
			final MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, profile.getName() + ".json", MIMETYPE_SMCPROFILE_V3,
					encryptionKey, mdmSystemConfiguration.getAesInitVector());
			
			// The new file is attached only after encryption succeeds. On failure the method
			// returns before saving, and the profile keeps its previous file.
			profile.setMdmFile(mdmFile);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		finally
		{
			if (encryptionKey != null)
			{
				Arrays.fill(encryptionKey, (byte)0);
				encryptionKey = null;
			}
		}
		
		try
		{
			androidProfileService.save(profile, this.sessionInformation.getUserName());
		}
		catch (NonUniqueException e)
		{
			Utilities.addGlobalMessageToContext("config_android_profile_name_version_alreadyExists", "config_android_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		catch (ConcurrentModificationException cme)
		{
			logger.warn("could not save android profile \"" + profile + "\"", cme);
			
			try
			{
				profile = this.androidProfileService.get(profile.getManagedObjectId());
			}
			catch (ObjectNotFoundException e1)
			{
				logger.error("could not find android profile with id " + profile.getManagedObjectId());
				Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			}
			catch (PersistenceOperationException | NonUniqueException e1)
			{
				logger.error("could not load android profile with id " + profile.getManagedObjectId() + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			}
			catch (ConcurrentModificationException e1)
			{
				logger.error("could not load android profile with id " + profile.getManagedObjectId() + " - concurrency issue");
				Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			}
			
			Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		catch (PersistenceOperationException e)
		{
						
			logger.error("could not save android profile with id " + profile.getManagedObjectId() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		catch (NoSuchAlgorithmException e)
		{
			String errid = UUID.randomUUID().toString();
			logger.error("[id=" + errid + "] could not save android profile with id " + profile.getManagedObjectId() + " - required checksum algorithm does not exist");
			this.errorEvents.fire(new ErrorEvent(e, new Date(), this.sessionInformation.getCustomerName(), this.sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH, "could not save android profile with id " + profile.getManagedObjectId() + " - required checksum algorithm does not exist", ErrorEvent.ErrorCategory.OTHER, errid));
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		
		Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
		
		// The redirect makes the browser issue a new request for the list page, which ends this
		// view.
		return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
	}
	
	/**
	 * Rebuilt each time a scanner policy is opened or loaded, so the labels come from the current
	 * localization.
	 */
	void initSMSecScannerPolicySelectables()
	{
		logger.debug("initSMSecScannerPolicySelectables()");
		
		this.smsecSelectableOnlineScanModes = new ArrayList<SelectItem>(3);
		this.smsecSelectableOnlineScanModes.add(new SelectItem(SMSEC_ONLINE_SCAN_MODE_ALWAYS, Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_onlineScanMode_always")));
		this.smsecSelectableOnlineScanModes.add(new SelectItem(SMSEC_ONLINE_SCAN_MODE_NOTONROAMING, Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_onlineScanMode_notRoaming")));
		this.smsecSelectableOnlineScanModes.add(new SelectItem(SMSEC_ONLINE_SCAN_MODE_WIFIONLY, Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_onlineScanMode_wifiOnly")));
		
		this.smsecSelectableScanIntervals = new ArrayList<SelectItem>(6);
		// Hours between scheduled scans, in display order; 0 is labelled "never", and
		// onSaveSMSecScannerPolicy disables scheduled scanning for it.
		this.smsecSelectableScanIntervals.add(new SelectItem(Integer.valueOf(0), Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_scanInterval_never")));
		this.smsecSelectableScanIntervals.add(new SelectItem(Integer.valueOf(6), Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_scanInterval_6hours")));
		this.smsecSelectableScanIntervals.add(new SelectItem(Integer.valueOf(12), Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_scanInterval_12hours")));
		this.smsecSelectableScanIntervals.add(new SelectItem(Integer.valueOf(24), Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_scanInterval_24hours")));
		this.smsecSelectableScanIntervals.add(new SelectItem(Integer.valueOf(48), Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_scanInterval_48hours")));
		this.smsecSelectableScanIntervals.add(new SelectItem(Integer.valueOf(72), Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_scanInterval_72hours")));
		
		this.smsecSelectableAppReputationModes = new ArrayList<SelectItem>(3);
		this.smsecSelectableAppReputationModes.add(new SelectItem(ConfigurationAction.allow, Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_appReputation_off")));
		this.smsecSelectableAppReputationModes.add(new SelectItem(ConfigurationAction.warn, Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_appReputation_warn")));
		this.smsecSelectableAppReputationModes.add(new SelectItem(ConfigurationAction.block, Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_appReputation_block")));
	}
	
	/**
	 * Default scanner view objects: scheduled scan enabled every 24 hours, LRA detection enabled
	 * with action allow, an empty allow list and no app reputation. The online scan mode literal
	 * equals SMSEC_ONLINE_SCAN_MODE_NOTONROAMING.
	 */
	void initSMSecScannerPolicyDefault()
	{
		logger.debug("initSMSecScannerPolicyDefault()");
		
		this.scheduledScan = new SmSecScanner.ScheduledScan(true, 24);
		this.lraDetection = new SmSecScanner.LraDetection(true, ConfigurationAction.allow);
		this.puaDetection = new SmSecScanner.PuaDetection(true, false);
		this.allowList = new ArrayList<SmSecScanner.SmSecAllowListEntry>();
		this.smSecScanner = new SmSecScanner("notOnRoaming", false, false, true, true, scheduledScan, puaDetection, lraDetection, allowList);
		this.smsecAppReputation = null;
		this.smsecAppReputationSelected = null;
	}
	
	/**
	 * Writes the scanner view object back into the configuration. It also turns the selected app
	 * reputation into the scanner's allow list.
	 */
	public void onSaveSMSecScannerPolicy()
	{
		logger.debug("onSaveSMSecScannerPolicy()");
		
		// repair value, if necessary
		if (this.smSecScanner.getScheduledScan().getInterval() > 0)
		{
			this.smSecScanner.getScheduledScan().setEnabled(true);
		}
		else
		{
			this.smSecScanner.getScheduledScan().setEnabled(false);
		}
		// Resolves the chosen id into an app reputation; loadAppReputationListJson turns it into a
		// list of apps, or null.
		this.smsecAppReputation = this.loadAppReputation(this.smsecAppReputationSelected);
		// Map app reputation list to propriotary format, if selected
		AppReputationListJson appRepListJson = this.loadAppReputationListJson(this.smsecAppReputation);
		// Only a list with at least one app stores the id property and fills the allow list. In
		// the other branch the property is left as it is; onShowSmSecConfig reads it only when the
		// allow list has entries.
		if(appRepListJson != null && !appRepListJson.getApps().isEmpty())
		{
			this.profile.setProperty("AppReputationIdForSmSec", this.smsecAppReputation.getAppReputationId().toString());
			//transfer configuration to allowList
			this.allowList = new ArrayList<SmSecScanner.SmSecAllowListEntry>();
			AppReputationUtils.addAppReputationListToSmSecConfiguration(appRepListJson, this.allowList);
		}
		else
		{
			// reset possibly existing allowList
			this.allowList = new ArrayList<SmSecScanner.SmSecAllowListEntry>();
		}
		
		// map back to profile and configuration
		this.smsecScannerConfigured = true;
		// The scanner goes into smSecConfiguration and that into the container. For a new profile,
		// this is the point where the configuration first becomes part of what onSave serializes.
		this.smSecScanner.setAllowList(this.allowList); 
		this.smSecConfiguration.setScanner(smSecScanner);
		this.appConfigurationContainer.getConfiguration().setSmSecConfiguration(smSecConfiguration);
		
		// Only a new section gets a row; an existing one already has its row from init or an
		// earlier save.
		if (!this.modifyPayload)
		{
			sections.add(new ProfileSection(
					AndroidProfileConfigType.scannerPolicy.toString(), 
					"1", 
					AndroidProfileConfigType.scannerPolicy.toString(), 
					Utilities.getLocalizedMessage("config_android_editConfiguration_generalSmsecScannerPolicy")));
		}
		
		// The view object is dropped after saving; the next edit sets it again through select or
		// show.
		this.smSecScanner = null;
		
		currentPage = "/content/profiles/android/smsec/showSmSecProfile.xhtml";
	}

	/**
	 * Offers the same three ConfigurationAction values, reusing the app reputation label keys.
	 */
	void initWebfilteringPolicySelectables()
	{
		logger.debug("initWebfilteringSelectables()");
		
		this.smsecWebfilteringSelectableOptions = new ArrayList<SelectItem>(3);
		this.smsecWebfilteringSelectableOptions.add(new SelectItem(ConfigurationAction.allow, Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_appReputation_off")));
		this.smsecWebfilteringSelectableOptions.add(new SelectItem(ConfigurationAction.warn, Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_appReputation_warn")));
		this.smsecWebfilteringSelectableOptions.add(new SelectItem(ConfigurationAction.block, Utilities.getLocalizedMessage("config_android_editConfiguration_smsec_appReputation_block")));
	}
	
	/**
	 * Default web filter: malicious sites set to warn and every category set to allow. The black
	 * and white lists are left to the save handler, which always sets them.
	 */
	void initWebfilteringPolicyDefault()
	{
		logger.debug("initWebfilteringDefault()");
		
		this.smSecWebfiltering = new SmSecWebfiltering();
		
		this.smSecWebfiltering.setMalicousSitesConfiguration(new SmSecWebfilteringItem(ConfigurationAction.warn));
		this.smSecWebfiltering.setCategoryAlcoholTabacco(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryAnonymizerProxies(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryTasteless(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryViolence(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryGambling(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryHacking(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryIllegalDrugs(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryIntoleranceHate(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryCriminalActivity(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryPhishingAndFraud(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryAdultSexuallyExplicit(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategorySpamUrls(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategorySpyware(new SmSecWebfilteringItem(ConfigurationAction.allow));
		this.smSecWebfiltering.setCategoryWeapons(new SmSecWebfilteringItem(ConfigurationAction.allow));
		
		this.smsecWebfilteringWhitelist = "";
		this.smsecWebfilteringBlacklist = "";
	}
	
	/**
	 * Parses both text areas into URL lists. The lines are split only on CR LF pairs; each line is
	 * trimmed and blank lines are skipped. For example, "a.com\r\n\r\n b.com " gives a.com and
	 * b.com.
	 */
	public void onSaveSMSecWebfilteringPolicy()
	{
		logger.debug("onSaveSMSecWebfilteringPolicy()");
		
		// generate black list map from blacklist text input
		String[] tmpBlacklist = this.smsecWebfilteringBlacklist.split("\r\n");
		// A new list replaces the old entries, so URLs deleted from the text area disappear from
		// the policy.
		this.smSecWebfiltering.setBlackList(new ArrayList<Url>());
		for (String url : tmpBlacklist)
		{
			url = url.trim();
			if (!url.isEmpty())
			{
				this.smSecWebfiltering.getBlackList().add(toUrl(url));
			}
		}
		
		// generate white list map from whitelist textinput
		String[] tmpWhitelist = this.smsecWebfilteringWhitelist.split("\r\n");
		// The same parsing for the white list.
		this.smSecWebfiltering.setWhiteList(new ArrayList<Url>());
		for (String url : tmpWhitelist)
		{
			url = url.trim();
			if (!url.isEmpty())
			{
				this.smSecWebfiltering.getWhiteList().add(toUrl(url));
			}
		}
		
		// map back to profile and configuration
		this.smsecWebfilteringConfigured = true;
		this.smSecConfiguration.setWebfiltering(this.smSecWebfiltering);
		this.appConfigurationContainer.getConfiguration().setSmSecConfiguration(smSecConfiguration);
		
		// As for the scanner: only a section opened from the selection page appends a row.
		if (!this.modifyPayload)
		{
			sections.add(new ProfileSection(
					AndroidProfileConfigType.webfilteringPolicy.toString(), 
					"1", 
					AndroidProfileConfigType.webfilteringPolicy.toString(), 
					Utilities.getLocalizedMessage("config_android_editConfiguration_generalSmsecWebfiltering")));
		}
		
		// The view object is dropped after saving; the next edit sets it again through select or
		// show.
		this.smSecWebfiltering = null;
		
		currentPage = "/content/profiles/android/smsec/showSmSecProfile.xhtml";
	}
	
	public boolean isSmsecScannerConfigured()
	{
		// onSave checks this flag when deciding whether an advanced license is required.
		return smsecScannerConfigured;
	}

	public void setSmsecScannerConfigured(boolean smsecScannerConfigured)
	{
		this.smsecScannerConfigured = smsecScannerConfigured;
	}

	/**
	 * Bound to the app reputation chooser on the scanner page and read by
	 * onSaveSMSecScannerPolicy.
	 */
	public Long getSmsecAppReputationSelected()
	{
		return smsecAppReputationSelected;
	}

	public void setSmsecAppReputationSelected(Long smsecAppReputationSelected)
	{
		this.smsecAppReputationSelected = smsecAppReputationSelected;
	}

	public AppReputation getSmsecAppReputation()
	{
		return smsecAppReputation;
	}

	public void setSmsecAppReputation(AppReputation smsecAppReputation)
	{
		this.smsecAppReputation = smsecAppReputation;
	}

	public List<SelectItem> getSmsecSelectableOnlineScanModes()
	{
		return smsecSelectableOnlineScanModes;
	}

	public void setSmsecSelectableOnlineScanModes(List<SelectItem> smsecSelectableOnlineScanModes)
	{
		this.smsecSelectableOnlineScanModes = smsecSelectableOnlineScanModes;
	}

	public List<SelectItem> getSmsecSelectableScanIntervals()
	{
		return smsecSelectableScanIntervals;
	}

	public void setSmsecSelectableScanIntervals(List<SelectItem> smsecSelectableScanIntervals)
	{
		this.smsecSelectableScanIntervals = smsecSelectableScanIntervals;
	}

	public List<SelectItem> getSmsecSelectableAppReputationModes()
	{
		return smsecSelectableAppReputationModes;
	}

	public void setSmsecSelectableAppReputationModes(List<SelectItem> smsecSelectableAppReputationModes)
	{
		this.smsecSelectableAppReputationModes = smsecSelectableAppReputationModes;
	}

	public boolean isSmsecWebfilteringConfigured()
	{
		return smsecWebfilteringConfigured;
	}

	public void setSmsecWebfilteringConfigured(boolean smsecWebfilteringConfigured)
	{
		this.smsecWebfilteringConfigured = smsecWebfilteringConfigured;
	}

	public List<SelectItem> getSmsecWebfilteringSelectableOptions()
	{
		return smsecWebfilteringSelectableOptions;
	}

	public void setSmsecWebfilteringSelectableOptions(List<SelectItem> smsecWebfilteringSelectableOptions)
	{
		this.smsecWebfilteringSelectableOptions = smsecWebfilteringSelectableOptions;
	}

	/**
	 * Null after a scanner policy save until onSelectSmSecConfig or onShowSmSecConfig sets it
	 * again.
	 */
	public SmSecScanner getSmSecScanner()
	{
		return smSecScanner;
	}

	public void setSmSecScanner(SmSecScanner smSecScanner)
	{
		this.smSecScanner = smSecScanner;
	}

	public SmSecScanner.ScheduledScan getScheduledScan()
	{
		return scheduledScan;
	}

	public void setScheduledScan(SmSecScanner.ScheduledScan scheduledScan)
	{
		this.scheduledScan = scheduledScan;
	}

	public SmSecScanner.LraDetection getLraDetection()
	{
		return lraDetection;
	}

	public void setLraDetection(SmSecScanner.LraDetection lraDetection)
	{
		this.lraDetection = lraDetection;
	}

	public SmSecScanner.PuaDetection getPuaDetection()
	{
		return puaDetection;
	}

	public void setPuaDetection(SmSecScanner.PuaDetection puaDetection)
	{
		this.puaDetection = puaDetection;
	}

	/**
	 * Returns the live list that the handlers add rows to and remove rows from.
	 */
	public List<ProfileSection> getSections()
	{
		return sections;
	}

	public void setSections(List<ProfileSection> sections)
	{
		this.sections = sections;
	}

	/**
	 * Null after a web-filtering save until onSelectSmSecConfig or onShowSmSecConfig sets it
	 * again.
	 */
	public SmSecWebfiltering getSmSecWebfiltering()
	{
		return smSecWebfiltering;
	}

	public void setSmSecWebfiltering(SmSecWebfiltering smSecWebfiltering)
	{
		this.smSecWebfiltering = smSecWebfiltering;
	}

	public String getSmsecWebfilteringWhitelist()
	{
		return smsecWebfilteringWhitelist;
	}

	public void setSmsecWebfilteringWhitelist(String smsecWebfilteringWhitelist)
	{
		this.smsecWebfilteringWhitelist = smsecWebfilteringWhitelist;
	}

	public String getSmsecWebfilteringBlacklist()
	{
		return smsecWebfilteringBlacklist;
	}

	public void setSmsecWebfilteringBlacklist(String smsecWebfilteringBlacklist)
	{
		this.smsecWebfilteringBlacklist = smsecWebfilteringBlacklist;
	}

	/**
	 * In load mode this is the configuration read from the stored container. In create mode it
	 * joins the container on the first policy save.
	 */
	public SmSecConfigurationAndroid getSmSecConfiguration()
	{
		return smSecConfiguration;
	}

	public void setSmSecConfiguration(SmSecConfigurationAndroid smSecConfiguration)
	{
		this.smSecConfiguration = smSecConfiguration;
	}

	public void setAppConfigurationContainer(AppConfigurationContainerAndroid appConfigurationContainer)
	{
		this.appConfigurationContainer = appConfigurationContainer;
	}

	public void setAllowList(List<SmSecScanner.SmSecAllowListEntry> allowList)
	{
		this.allowList = allowList;
	}

	/**
	 * Returns the list assigned by the last default initialization or scanner policy save.
	 */
	public List<SmSecScanner.SmSecAllowListEntry> getAllowList()
	{
		return allowList;
	}

    // Url has only the no-argument constructor the XML binding needs.
    private static Url toUrl(String address) {
        // Each call creates a new Url, so an address entered twice becomes two separate entries.
        Url url = new Url();
        url.setUrl(address);
        return url;
    }
}
