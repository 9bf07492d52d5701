/*
 * View-scoped JSF backing bean for the Windows desktop device page, adding profile handling to the
 * shared device model manager. Initialization loads localized state labels and two device
 * properties, then builds the assigned-profile list by comparing each assignment with the revision
 * active on the native client. The assign action fills the shared select dialog with profiles for
 * the device's OS; its confirm method assigns the chosen profile, rebuilds the list and redirects
 * to the policies tab. The details action decrypts the single installed profile with a
 * customer-specific key, splits it into displayable sections and zeroes the key afterwards. Tab
 * index helpers turn a requested tab name into a position that depends on rights and on which
 * optional tabs are shown.
 */
package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.profiles.windesktop.WinDesktopConfigWithState;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.configuration.windesktopconfig.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Backing bean class for the device page.
 * Extend the base class and add the code related to profile handling only.
 *
 */
@Named("windowsDesktopDeviceModelManager")
@ViewScoped
public class WindowsDesktopDeviceModelManager extends AbstractDeviceModelManager {
	
	private static final long serialVersionUID = 6046686572580902281L;


	/**
	 * Lists the assignable profiles for the dialog and is released in destroy after the base class
	 * cleanup.
	 */
	@Inject
	protected WindowsDesktopProfileService windowsDesktopProfileService;
	

	/**
	 * Rows for the policies tab, rebuilt from scratch by refreshAssignedWindowsDesktopPolicies;
	 * each row carries the name, description, version and one of the four localized state labels.
	 */
	protected List<AssignedProfileContainer> assignedWindowsDesktopPolicies;
	

	/**
	 * Set to true before the payload is read, so it stays true even when loading returns early or
	 * fails; only onCancelShowAssignedWindowsDesktopPolicyDetails sets it back to false.
	 */
	protected boolean showAssignedWindowsDesktopPolicyDetails;
	/**
	 * Sections of the decrypted config in this order: password policy, restrictions, each Wi-Fi,
	 * each root certificate, each EAS account.
	 */
	protected List<WinDesktopConfigWithState> tmpWindowsDesktopPolicySectionsWithState;
	protected InstalledProfile tmpAssignedPolicy;

	/**
	 * Filled in initializePlatformSpecificDeviceInformation; the containers copy these strings, so
	 * they must be loaded before the list is built.
	 */
	protected String windowsDesktopProfileStateApplied;
	protected String windowsDesktopProfileStateApplying;
	protected String windowsDesktopProfileStateUpdate;
	protected String windowsDesktopProfileStateRemove;
	protected String computerName;
	protected String edition;

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@PreDestroy
	public void destroy() {
		super.destroy();
		windowsDesktopProfileService.destroy();
	}

	/**
	 * create new Windows Desktop device
	 */
	@Override
	protected Device createNewDevicePlatformSpecific() {
		logger.debug("create new windows desktop device");
		return deviceService.create(OsPlatform.windowsdesktop);
	}

	
	/**
	 * Loads the localized profile states, the device name and edition
	 * and the assigned windows desktop profiles.
	 */
	@Override
	protected void initializePlatformSpecificDeviceInformation() {
		logger.debug("initializePlatformSpecificDeviceInformation()");
		
		// The labels are loaded before the refresh call below; otherwise every container would get
		// a null state.
		windowsDesktopProfileStateApplied = facesContextService.getLocalizedMessage("windowsMobile_profile_state_applied");
		windowsDesktopProfileStateApplying = facesContextService.getLocalizedMessage("windowsMobile_profile_state_applying");
		windowsDesktopProfileStateUpdate = facesContextService.getLocalizedMessage("windowsMobile_profile_state_update");
		windowsDesktopProfileStateRemove = facesContextService.getLocalizedMessage("windowsMobile_profile_state_remove");

		computerName = device.getPropertyValue("User specified device name");
		edition = device.getPropertyValue("OS Edition");

		refreshAssignedWindowsDesktopPolicies();
	}

	/**
	 * A new builder is made on each call, so parameters added by one redirect never carry over to
	 * the next.
	 */
	@Override
	protected  RequestUrlBuilder getPlatformSpecificUrlBuilder() {
		return new RequestUrlBuilder("/content/devices/showDevice/windowsDesktopDevice.xhtml");
	}

	@Override
	protected void calculateActiveTabIndex(String requestTab) {
		// Unknown or null tab names leave activeDeviceTabIndex unchanged; equals on the literal
		// handles null.
		if ("compliance".equals(requestTab)) {
			activeDeviceTabIndex = calculateTheTabindexOfComplianceTab();
		} else if ("task".equals(requestTab)) {
			activeDeviceTabIndex = calculateTheTabindexOfTaskTab();
		} else if ("windowsDesktopPolicies".equals(requestTab)) {
			activeDeviceTabIndex = calculateTheTabindexOfWindowsDesktopPoliciesTab();
		}
	}

	/**
	 * The policies tab is taken to be the first tab, so this returns 0 regardless of rights.
	 */
	protected Integer calculateTheTabindexOfWindowsDesktopPoliciesTab() {
		return 0;
	}

	/**
	 * The compliance tab follows the policies tab when the user may see policies, plus the
	 * extended-detail tab and the internal properties tab when shown. For example, with all it is 1 + 1 + 1 + 1 = 4.
	 */
	protected Integer calculateTheTabindexOfComplianceTab() {
		int tabIndexComplianceTab = 1;
		if (deviceSecurityContext.hasShowWindowsDesktopPoliciesRight()) {
			tabIndexComplianceTab++;
		}
		if (userBean.isExtendedDeviceDetailsActive()) {
			tabIndexComplianceTab++;
		}
		// The internal properties tab is counted only when extended details are also active,
		// matching the condition used for the task tab.
		if (deviceSecurityContext.hasInternalPropertiesShowRight()
				&& userBean.isExtendedDeviceDetailsActive()) {
			tabIndexComplianceTab++;	// internal properties
		}
		return tabIndexComplianceTab;
	}

	protected Integer calculateTheTabindexOfTaskTab() {
		// Counts like the compliance index, then adds one each for a non-empty violations list and
		// a non-empty certificates list. For example, with the policies right, extended details
		// off, violations present and no certificates, it is 1 + 1 + 1 = 3.
		Integer tabIndexTasksTab = 1;
		if (deviceSecurityContext.hasShowWindowsDesktopPoliciesRight()) {
			tabIndexTasksTab++;
		}
		if(userBean.isExtendedDeviceDetailsActive()) {
			tabIndexTasksTab++;
		}
		if(deviceSecurityContext.hasInternalPropertiesShowRight()
				&& userBean.isExtendedDeviceDetailsActive()) {
			tabIndexTasksTab++;	// internal properties
		}
		// Null and empty lists both mean the tab is absent.
		if (device.getComplianceViolations() != null && !device.getComplianceViolations().isEmpty()) {
			tabIndexTasksTab++;
		}
		if (device.getInstalledCertificates() != null && !device.getInstalledCertificates().isEmpty()) {
			tabIndexTasksTab++;
		}
		return tabIndexTasksTab;
	}

	/**
	 * With no assigned objects the list is left empty rather than null, so the page can always
	 * iterate it.
	 */
	protected void refreshAssignedWindowsDesktopPolicies() {
		logger.debug("refreshAssignedWindowsDesktopPolicies()");
		assignedWindowsDesktopPolicies = new ArrayList<>();

		if(device.getAssignedObjects() == null) {
			return;
		}
		
		for (AssignedObject assignedObject : device.getAssignedObjects()) {
			// Only Windows desktop profile assignments produce rows; other managed object types
			// are skipped.
			if(!ManagedObjectType.windesktopProfile.equals(assignedObject.getManagedObjectType())) {
				continue;
			}
			AssignedProfileContainer container = new AssignedProfileContainer();

			ManagedObjectRevision active = null;
			// The active revision comes only from the entry keyed by the native client; a missing
			// key means nothing is installed yet.
			if (assignedObject.getActiveAssignedObjects().containsKey("native windows desktop client")) {
				active = assignedObject.getActiveAssignedObjects().get("native windows desktop client").getActive();
			}

			// Four cases: assigned only gives applying, active only gives remove, neither is
			// logged and skipped, and both give applied or update depending on the checksums.
			if(assignedObject.getAssigned() != null && active == null) {
				// new installation
				container.setName(assignedObject.getAssigned().getName());
				container.setDescription(assignedObject.getAssigned().getDescription());
				container.setVersion(assignedObject.getAssigned().getVersion());
				container.setState(windowsDesktopProfileStateApplying);
			} else if(assignedObject.getAssigned() == null && active != null) {
				// windows desktop profile to be removed
				container.setName(active.getName());
				container.setDescription(active.getDescription());
				container.setVersion(active.getVersion());
				container.setState(windowsDesktopProfileStateRemove);
			}
			else if(active == null) {
				// broken assignedObject
				logger.warn("found a broken assigned object entry for " + this.device + " with " + assignedObject);
				continue;
			} else {
				// update or applied
				container.setName(assignedObject.getAssigned().getName());
				container.setDescription(assignedObject.getAssigned().getDescription());
				container.setVersion(assignedObject.getAssigned().getVersion());
				// Equal checksums mean the device runs exactly the assigned revision, so the row
				// is marked installed; any difference means an update is pending.
				if(active.getChecksum().equals(assignedObject.getAssigned().getChecksum())) {
					// applied
					container.setInstalled(true);
					container.setState(windowsDesktopProfileStateApplied);
				}
				else {
					// update
					container.setState(windowsDesktopProfileStateUpdate);
				}
			}
			assignedWindowsDesktopPolicies.add(container);
		}
	}
	
	public void onAssignWindowsDesktopPolicy() {
		logger.debug("onAssignWindowsDesktopPolicy()");
		try {

			// Any failure while listing or converting lands in the catch below, which shows a
			// generic error and opens no dialog.
			List<ManagedObject> tmpPoliciesToAssign = windowsDesktopProfileService.listByOsId(device.getOs().getOsId());
				
			dialogSelectableItems = new ArrayList<>(tmpPoliciesToAssign.size());
			
			for (ManagedObject mo : tmpPoliciesToAssign) {
				dialogSelectableItems.add(createSelectItemFromManagedObject(mo));
			}
												
			// With no candidates the user gets a warning and the dialog stays closed.
			if(dialogSelectableItems.isEmpty()) {
				facesContextService.addGlobalMessageToContext("general_no_profile_to_install", FacesMessage.SEVERITY_WARN);
				return;
			}
			
			// Sorting happens before the first entry is taken as the default selection.
			Collections.sort(dialogSelectableItems, new SelectItemComparator());
			
			// setup generic dialog
			dialogMessage = facesContextService.getLocalizedMessage("inv_devices_install_policy_confirm");
			// The generic dialog calls these methods by name, so they must match the public
			// methods of this bean.
			dialogConfirmMethod = "onAssignWindowsDesktopPolicyConfirmed";
			dialogCloseMethod = "onCloseDialog";
			// The item value is a profile id as a string; the confirm method parses it back with
			// Long.valueOf.
			dialogSelectedItem = dialogSelectableItems.get(0).getValue().toString();
			showSelectObjectDialog = true;
		} catch (Exception e) {
			// show an error message
			facesContextService.displayErrorOccuredMessage();
			logger.error("could not load windows desktop policies");				
		}		
	}
	
	public String onAssignWindowsDesktopPolicyConfirmed() {
		logger.debug("onAssignWindowsDesktopPolicyConfirmed()");
		// The right is checked again on confirm because this method can be invoked from the page
		// independently of the opening action.
		if(!deviceSecurityContext.hasAssignWindowsDesktopPolicyRight()) {
			logger.warn("user does not have permission to assign a windows desktop policy");
			deviceSecurityContext.rejectRequest();              
			return "";
		}
		
		try {
			
			List<Long> ids = new ArrayList<>();
			// The service works on a list of device ids, so this single device is wrapped in one.
			ids.add(device.getDeviceId());
			
			// install the new profile
			Long selectedId = Long.valueOf(dialogSelectedItem);
			// The last argument is true only when the device's managed state is managed.
			deviceService.assignWinDesktopProfileForDevices(ids, selectedId, ManagedState.managed.equals(device.getManagedState()));
			
			refreshAssignedWindowsDesktopPolicies();
		} catch(Exception e) {
			logger.error("could not assign policy with " + dialogSelectedItem + " for " + device, e);
			// display a global error message
			facesContextService.displayErrorOccuredMessage();
			return "";
		} finally {
			// The dialog is closed on success and on failure; on failure the empty outcome means
			// no redirect.
			onCloseDialog();
		}
		
		// redirect to policies-tab
		RequestUrlBuilder rub = getPlatformSpecificUrlBuilder();
		rub.addParameter("tab", "windowsDesktopPolicies");
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");
		return rub.buildUrl();
	}
	
	public void onShowAssignedWindowsDesktopPolicyDetails() {
		logger.debug("onShowAssignedWindowsDesktopPolicyDetails()");
		if(!deviceSecurityContext.hasShowWindowsDesktopPoliciesRight()) {
			// show an error message
			facesContextService.displayErrorOccuredMessage();
			logger.error("user does not have permission to assign a windows desktop policy");
			return;
		}
		
		showAssignedWindowsDesktopPolicyDetails = true;
		// Declared outside the try so the finally block can wipe it.
		byte[] aesKey = null;
		try {
			List<InstalledProfile> installedProfiles = device.getInstalledProfiles();
			// Exactly one installed profile is required; with none or several the method returns
			// and the previous sections list stays as it was.
			if(installedProfiles == null || installedProfiles.size() != 1) {
				logger.error("no assigned policies for device:" + device.getDeviceId());
				return;
			}
			
			tmpAssignedPolicy = installedProfiles.get(0);		

			// decrypt policy 
			aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
			byte[] decryptedPayload = AES.decodeAndDecrypt(tmpAssignedPolicy.getPayload(), aesKey, mdmSystemConfig.getAesInitVector());
			
			WindowsDesktopConfig tmpWinDesktopConfig = WindowsDesktopConfig.fromXml(new String(decryptedPayload, "UTF-8"));

			PasswordPolicy tmpPwdPolicy = null;
			Restrictions tmpRestrictions = null;
			List<Wifi> tmpWifiPolicy = null;
			List<RootCertificate> tmpCaCerts = null;
			List<EasAccount> tmpEasAccs = null;

			// search for the corresponding policy element and add it to the available policies for display
			tmpWindowsDesktopPolicySectionsWithState = new ArrayList<>();
			if (tmpWinDesktopConfig.getPasswordPolicy() != null) {
				tmpPwdPolicy = tmpWinDesktopConfig.getPasswordPolicy();
				tmpWindowsDesktopPolicySectionsWithState.add(new WinDesktopConfigWithState(tmpPwdPolicy));
			}

			if (tmpWinDesktopConfig.getRestrictions() != null) {
				tmpRestrictions = tmpWinDesktopConfig.getRestrictions();
				tmpWindowsDesktopPolicySectionsWithState.add(new WinDesktopConfigWithState(tmpRestrictions));
			}

			// A null list adds nothing; each Wi-Fi entry becomes its own section, as do
			// certificates and EAS accounts below.
			if (tmpWinDesktopConfig.getWifis() != null) {
				tmpWifiPolicy = tmpWinDesktopConfig.getWifis();
				for(Wifi wifi : tmpWifiPolicy) {
					tmpWindowsDesktopPolicySectionsWithState.add(new WinDesktopConfigWithState(wifi));
				}
			}

			if (tmpWinDesktopConfig.getRootCertificates() != null) {
				tmpCaCerts = tmpWinDesktopConfig.getRootCertificates();
				for(RootCertificate caCert : tmpCaCerts) {
					tmpWindowsDesktopPolicySectionsWithState.add(new WinDesktopConfigWithState(caCert));
				}
			}

			if (tmpWinDesktopConfig.getEasAccounts() != null) {
				tmpEasAccs = tmpWinDesktopConfig.getEasAccounts();
				for(EasAccount eas : tmpEasAccs) {
					tmpWindowsDesktopPolicySectionsWithState.add(new WinDesktopConfigWithState(eas));
				}
			}
		} catch (Exception e) {
			// On failure the sections list may already hold the sections added before the
			// exception.
			facesContextService.displayErrorOccuredMessage();
			logger.error("could not parse WindowsDesktopConfig from assigned policy \"" + tmpAssignedPolicy + "\" for device \"" + this.device + "\".", e);
			return;
		} finally {
			// Runs on success, failure and early return; the key is still null if the method
			// returned before it was generated.
			if (aesKey != null){
				Arrays.fill(aesKey, (byte) 0);
			}
		}
	}

	public void onCancelShowAssignedWindowsDesktopPolicyDetails() {
		logger.debug("onCancelShowAssignedWindowsDesktopPolicyDetails()");
		// Only hides the dialog; the loaded sections and tmpAssignedPolicy are kept until the next
		// load.
		showAssignedWindowsDesktopPolicyDetails = false;
	}

	/**
	 * windows desktop does not show any phone number.
	 * if the property is empty nothing will be displayed.
	 */
	@Override
	protected void refreshPhoneNumberToShow() {
		phoneNumberToShow = "";
	}
	
	// **************************************************
	// Getters and Setters
	// **************************************************
	
	public boolean isShowAssignedWindowsDesktopPolicyDetails() {
		return showAssignedWindowsDesktopPolicyDetails;
	}

	public InstalledProfile getTmpAssignedPolicy() {
		return tmpAssignedPolicy;
	}

	/**
	 * Returns the live list, which is null until the details have been loaded once.
	 */
	public List<WinDesktopConfigWithState> getTmpWindowsDesktopPolicySectionsWithState() {
		return tmpWindowsDesktopPolicySectionsWithState;
	}
	
	public String getComputerName() {
		return computerName;
	}

	public String getEdition() {
		return edition;
	}

	/**
	 * Null until initialization has run the first refresh.
	 */
	public List<AssignedProfileContainer> getAssignedWindowsDesktopPolicies() {
		return assignedWindowsDesktopPolicies;
	}
}
