/*
 * Backs the wizard that installs or assigns one profile, or one IoT policy, to chosen devices or
 * device groups. init reads the platform and the profile or policy id from the session, checks the
 * platform's transfer right, loads the profile, and sets which wizard button shows; it then
 * prepares the device groups and the device filter. onFinishElementToInstallWizard branches on the
 * same platform and profile type. It either queues an install through the install-profile wizard
 * and leads to the task view, or assigns directly and returns to the platform's list page. The two
 * selection methods toggle between device and group mode, which decides whether finish uses the
 * selected devices or the selected groups.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles;

import com.dalvavio.mobilecontrol.server.adminui.template.InstallWizard;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.core.installprofile.InstallProfileWizard;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Backing bean for device profile transfer wizard
 *
 *
 */
@Named("profileTransferWizard")
@ViewScoped
public class ProfileTransferWizard extends InstallWizard implements Serializable
{
	/**
	 * Generated
	 */
	private static final long serialVersionUID = -6375029906210155371L;

	/**
	 * Each of the four profile services loads the profile for its platform in init, and all four
	 * are destroyed in destroy.
	 */
	@Inject
	private IosProfileService iosProfileService;

	@Inject
	private WinPhoneProfileService winPhoneProfileService;

	@Inject
	private WindowsDesktopProfileService windowsDesktopProfileService;

	@Inject
	private AndroidProfileService androidProfileService;

	/**
	 * Supplies the user's time zone, which finish uses to compute the execution date.
	 */
	@Inject
	private UserBean userBean;

	/**
	 * Finish sets the request parameter "smc_param_objectId" here before it navigates.
	 */
	@Inject
	private SessionParams params;

	/**
	 * Performs the timed installs for older profile types, which end in the task view, and the
	 * direct single-device assignments for the other Android and iOS types.
	 */
	@Inject
	private InstallProfileWizard installProfileWizard;

	/**
	 * The newer session and device service: the IoT policy pages put their platform and policy id in that session, and
	 * that service, whose entities know every type a device holds, assigns the IoT policies and the Windows profiles.
	 */
	@Inject
	private com.dalvavio.mobilecontrol.server.session.SessionInformation policySession;

	@Inject
	private com.dalvavio.mobilecontrol.server.session.service.device.DeviceService policyDeviceService;

	/**
	 * Holds the loaded profile. It is cast to IosProfile or AndroidProfile according to the
	 * platform, and it is not loaded for IoT policies.
	 */
	ManagedObject profile;

	/**
	 * The IoT policy to assign; the older entities map none, so it stays an id.
	 */
	private Long iotPolicyId;

	/**
	 * Every early return below first queues an error message and redirects to a list page, so the
	 * device setup at the end is skipped.
	 */
	@Override
	@PostConstruct
	public void init()
	{

		logger.debug("init()");

		// Runs the inherited setup before this bean reads the session and fills its own fields.
		super.init();

		// get profile platform from session; an IoT policy's platform moves from the newer session to this one
		com.dalvavio.mobilecontrol.server.commons.os.OsPlatform policyType = this.policySession.getProfileType();
		// For example, androidiot in the newer session is converted to the older enum constant
		// with the same name through valueOf. Both enums must therefore share the constant's name.
		if (com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.androidiot.equals(policyType)
				|| com.dalvavio.mobilecontrol.server.commons.os.OsPlatform.windowsiot.equals(policyType))
		{
			this.sessionInformation.setProfileType(OsPlatform.valueOf(policyType.name()));
			// Clearing the newer session after copying means a later wizard opened from a non-IoT
			// page does not pick up this IoT platform again.
			this.policySession.setProfileType(null);
		}
		this.platform = this.sessionInformation.getProfileType();

		// Declared outside the try block so the catch blocks can log it. It stays null for the IoT
		// branches.
		Long profileId = null;

		// Windows platforms and IoT policies finish without a next step; iOS and Android start with
		// next, which some profile types below switch to finish.
		this.showWizardFinish = (OsPlatform.windowsphone.equals(this.platform) || OsPlatform.windowsdesktop.equals(this.platform)
				|| OsPlatform.androidiot.equals(this.platform) || OsPlatform.windowsiot.equals(this.platform));
		// Next and finish are always shown as opposites; a branch below that switches to finish
		// also hides next.
		this.showWizardNext = !this.showWizardFinish;

		try
		{
			if (OsPlatform.ios.equals(this.platform))
			{

				// Each platform branch checks its own transfer right before loading anything. On
				// failure it logs, queues a global error message and redirects to that platform's
				// list page.
				if (!SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_TRANSFER", true))
				{
					logger.error("user has insufficient rights. could not start profile transfer wizard.");
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

					Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");
					return;
				}

				profileId = this.sessionInformation.getIosProfileId();

				// Lookup failures in any branch are caught below, where the exception type chooses
				// the message.
				this.profile = this.iosProfileService.get(profileId);

				IosProfile tmpProfile = (IosProfile) this.profile;
				// For example, an iOS container configuration finishes directly instead of going
				// to a next step.
				if (IosProfileType.dalvavioContainerConfiguration.equals(tmpProfile.getIosProfileType())) {
					this.showWizardFinish = true;
					this.showWizardNext = false;
				}
			}
			else if (OsPlatform.android.equals(this.platform))
			{
				if (!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_TRANSFER", true))
				{
					logger.error("user has insufficient rights. could not start profile transfer wizard.");
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

					Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
					return;
				}

				profileId = this.sessionInformation.getAndroidProfileId();
				this.profile = this.androidProfileService.get(profileId);

				AndroidProfile tmpProfile = (AndroidProfile) this.profile;
				// SMSEC and Dalvavio container configurations also finish directly.
				if (AndroidProfileType.SMSEC_CONFIGURATION.equals(tmpProfile.getAndroidProfileType()) || AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals(tmpProfile.getAndroidProfileType()))
				{
					this.showWizardFinish = true;
					this.showWizardNext = false;
				}
			}
			else if (OsPlatform.windowsphone.equals(this.platform))
			{
				if (!SecurityUtilities.hasUserSufficientRights("WINDOWS_PHONE_PROFILE_TRANSFER", true))
				{
					logger.error("user has insufficient rights. could not start profile transfer wizard.");
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

					Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");
					return;
				}

				profileId = this.sessionInformation.getWinPhoneProfileId();
				this.profile = this.winPhoneProfileService.get(profileId);
			}
			else if (OsPlatform.windowsdesktop.equals(this.platform))
			{
				if (!SecurityUtilities.hasUserSufficientRights("WINDOWS_DESKTOP_PROFILE_TRANSFER", true))
				{
					logger.error("user has insufficient rights. could not start profile transfer wizard.");
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

					Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");
					return;
				}

				profileId = this.sessionInformation.getWinDesktopProfileId();
				this.profile = this.windowsDesktopProfileService.get(profileId);
			}
			else if (OsPlatform.androidiot.equals(this.platform))
			{
				if (!SecurityUtilities.hasUserSufficientRights("ANDROID_IOT_PROFILE_TRANSFER", true))
				{
					logger.error("user has insufficient rights. could not start policy transfer wizard.");
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

					Utilities.navigateToPage("/content/profiles/android_iot/listPolicies.xhtml");
					return;
				}

				// IoT branches load no profile and keep only the policy id. A non-null id later
				// makes init list operating systems by platform and makes finish assign the
				// policy.
				this.iotPolicyId = this.policySession.getAndroidIotPolicyId();
			}
			else if (OsPlatform.windowsiot.equals(this.platform))
			{
				if (!SecurityUtilities.hasUserSufficientRights("WINDOWS_IOT_PROFILE_TRANSFER", true))
				{
					logger.error("user has insufficient rights. could not start policy transfer wizard.");
					Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

					Utilities.navigateToPage("/content/profiles/windows_iot/listProfiles.xhtml");
					return;
				}

				this.iotPolicyId = this.policySession.getWindowsIotPolicyId();
			}

		}
		catch (ObjectNotFoundException e)
		{
			// The "could not find" message is shown, and the user is sent to the list page chosen
			// by getProfileListPage.
			logger.error("could not find profile with id " + profileId, e);

			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage(this.getProfileListPage());
			return;
		}
		catch (PersistenceOperationException | NonUniqueException e)
		{
			logger.error("could not find profile with id " + profileId + " - database error", e);

			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage(this.getProfileListPage());
			return;
		}
		catch (ConcurrentModificationException e)
		{
			logger.error("could not find profile with id " + profileId + " - concurrency issue", e);

			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage(this.getProfileListPage());
			return;
		}

		this.executionMode = "0";
		// The wizard opens in device selection mode; onGoToGroupsSelection switches it to groups.
		this.setShowDeviceSelection(true);

		// Requires the platform to be one of those handled above, so that profile has been loaded;
		// an IoT policy takes its platform's operating systems.
		List<Os> oss = (this.iotPolicyId != null) ? this.osService.list(this.platform) : this.profile.getOss();

		// A failure to load the groups queues a message but does not stop init, so the device
		// filter below is still set up.
		try
		{
			// get device groups
			this.deviceGroups = this.deviceGroupService.listDeviceGroups();
		}
		catch (PersistenceOperationException e)
		{
			Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
			logger.error("database error", e);
		}
		catch (ConcurrentModificationException e)
		{
			Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
			logger.error("concurrency error", e);
		}

		// The second argument is true for every platform except Windows phone and Windows desktop.
		this.initDeviceFilter(oss, !OsPlatform.windowsphone.equals(platform) && !OsPlatform.windowsdesktop.equals(platform));
	}

	/**
	 * Runs the parent cleanup, then clears the device list and destroys all four profile services.
	 */
	@Override
	@PreDestroy
	public void destroy()
	{

		super.destroy();
		logger.debug("destroy()");
		this.devices = null;

		this.iosProfileService.destroy();
		this.winPhoneProfileService.destroy();
		this.windowsDesktopProfileService.destroy();
		this.androidProfileService.destroy();
	}

	/**
	 * Builds the id list for the current selection mode, dispatches on platform and profile type,
	 * and then chooses the navigation target from the same platform and from v3Profile.
	 */
	@Override
	public String onFinishElementToInstallWizard()
	{
		logger.debug("onFinishElementToInstallWizard()");

		// Computed in the user's time zone. Only the install calls use it; the assign calls ignore
		// it.
		Date execDate = this.getExecDate(this.userBean.getTimeZone());

		boolean v3Profile = false;

		if (this.isShowDeviceSelection())
		{
			// ids holds every selected device, while managedIds holds only the managed ones, which
			// are synced at once for Windows. For example, with three devices selected and two
			// managed, all three are assigned and two are synced.
			List<Long> ids = new ArrayList<>();
			List<Long> managedIds = new ArrayList<>();

			for (Device device : this.selectedDevices)
			{
				ids.add(device.getDeviceId());
				if (ManagedState.managed.equals(device.getManagedState()))
				{
					managedIds.add(device.getDeviceId());
				}
			}

			if (this.platform.equals(OsPlatform.windowsphone))
			{
				this.policyDeviceService.assignWinPhoneProfileForDevices(ids, this.profile.getManagedObjectId(), false);
				this.deviceService.syncDevicesNow(managedIds);
			}
			else if (this.platform.equals(OsPlatform.windowsdesktop))
			{
				this.policyDeviceService.assignWinDesktopProfileForDevices(ids, this.profile.getManagedObjectId(), false);
				this.deviceService.syncDevicesNow(managedIds);
			}
			// IoT policies are assigned at once and their devices triggered; the execution date is not used.
			else if (this.platform.equals(OsPlatform.androidiot))
			{
				this.policyDeviceService.assignAndroidIotPolicyForDevices(ids, this.iotPolicyId, true);
			}
			else if (this.platform.equals(OsPlatform.windowsiot))
			{
				this.policyDeviceService.assignWindowsIotPolicyForDevices(ids, this.iotPolicyId, true);
			}
			else if (this.platform.equals(OsPlatform.android))
			{
				AndroidProfile tmpProfile = (AndroidProfile) this.profile;

				// Device and container configurations are installed through a task that carries
				// the execution date and creator. Every other Android type is assigned at once and
				// marks v3Profile.
				if (AndroidProfileType.DEVICE_CONFIGURATION.equals(tmpProfile.getAndroidProfileType()) || AndroidProfileType.CONTAINER_CONFIGURATION.equals(tmpProfile.getAndroidProfileType()))
				{
					this.installProfileWizard.installProfileForDevices(ids, this.profile.getManagedObjectId(), execDate, this.sessionInformation.getCustomerId(),
							this.sessionInformation.getUserName(), this.sessionInformation.getTransitionCreator());
				}
				else
				{
					v3Profile = true;

					this.installProfileWizard.assignAndroidProfileForDevices(ids, this.profile.getManagedObjectId(), this.sessionInformation.getCustomerId(),
							this.sessionInformation.getUserName(), tmpProfile.getAndroidProfileType(), true);
				}
			}
			else
			{
				// This final branch handles every platform not matched above and treats the
				// profile as an iOS profile.
				IosProfile tmpProfile = (IosProfile) this.profile;

				// Configuration, imported configuration and provisioning profiles are installed
				// through a task; all other iOS types are assigned at once.
				if (IosProfileType.configuration.equals(tmpProfile.getIosProfileType()) || IosProfileType.importedConfiguration.equals(tmpProfile.getIosProfileType())
						|| IosProfileType.provisioning.equals(tmpProfile.getIosProfileType()))
				{
					this.installProfileWizard.installProfileForDevices(ids, this.profile.getManagedObjectId(), execDate, this.sessionInformation.getCustomerId(),
							this.sessionInformation.getUserName(), this.sessionInformation.getTransitionCreator());
				}
				else
				{
					v3Profile = true;

					this.installProfileWizard.assignIosProfileForDevices(ids, this.profile.getManagedObjectId(), this.sessionInformation.getCustomerId(),
							this.sessionInformation.getUserName(), tmpProfile.getIosProfileType(), true);
				}
			}

		}
		else
		{

			// In group mode the ids are device group ids. Windows profiles sync the devices of
			// those groups filtered by the same platform.
			List<Long> ids = new ArrayList<>();

			for (DeviceGroup group : this.selectedDeviceGroups)
			{
				ids.add(group.getDeviceGroupId());
			}

			if (OsPlatform.windowsphone.equals(platform))
			{
				this.policyDeviceService.assignWinPhoneProfileForDeviceGroups(ids, this.profile.getManagedObjectId(), false);
				this.deviceService.syncDevicesNowInDeviceGroupsByPlatform(ids, OsPlatform.windowsphone);
			}
			else if (OsPlatform.windowsdesktop.equals(platform))
			{
				this.policyDeviceService.assignWinDesktopProfileForDeviceGroups(ids, this.profile.getManagedObjectId(), false);
				this.deviceService.syncDevicesNowInDeviceGroupsByPlatform(ids, OsPlatform.windowsdesktop);
			}
			else if (OsPlatform.androidiot.equals(platform))
			{
				this.policyDeviceService.assignAndroidIotPolicyForDeviceGroups(ids, this.iotPolicyId, true);
			}
			else if (OsPlatform.windowsiot.equals(platform))
			{
				this.policyDeviceService.assignWindowsIotPolicyForDeviceGroups(ids, this.iotPolicyId, true);
			}
			else if (OsPlatform.android.equals(platform))
			{
				AndroidProfile tmpProfile = (AndroidProfile) this.profile;

				if (AndroidProfileType.DEVICE_CONFIGURATION.equals(tmpProfile.getAndroidProfileType()) || AndroidProfileType.CONTAINER_CONFIGURATION.equals(tmpProfile.getAndroidProfileType()))
				{
					this.installProfileWizard.installProfileForGroups(ids, this.profile.getManagedObjectId(), execDate, this.sessionInformation.getCustomerId(),
							this.sessionInformation.getUserName(), this.sessionInformation.getTransitionCreator());
				}
				else
				{
					v3Profile = true;

					// Group assignment for the other Android types goes through the device
					// service, whereas single-device assignment goes through the install-profile
					// wizard.
					this.deviceService.assignAndroidProfileForDeviceGroups(ids, this.profile.getManagedObjectId(), tmpProfile.getAndroidProfileType(), true);
				}
			}
			else
			{
				IosProfile tmpProfile = (IosProfile) this.profile;

				if (IosProfileType.configuration.equals(tmpProfile.getIosProfileType()) || IosProfileType.importedConfiguration.equals(tmpProfile.getIosProfileType())
						|| IosProfileType.provisioning.equals(tmpProfile.getIosProfileType()))
				{
					this.installProfileWizard.installProfileForGroups(ids, this.profile.getManagedObjectId(), execDate, this.sessionInformation.getCustomerId(),
							this.sessionInformation.getUserName(), this.sessionInformation.getTransitionCreator());
				}
				else
				{
					v3Profile = true;

					this.deviceService.assignIosProfileForDeviceGroups(ids, this.profile.getManagedObjectId(), tmpProfile.getIosProfileType(), true);
				}
			}

		}

		// Set for every platform before any return below.
		this.params.addRequestParameter("smc_param_objectId", "1");

		// Windows and IoT return to their own list before the v3Profile check, since their branches
		// never set that flag.
		if (OsPlatform.windowsphone.equals(this.platform))
		{
			Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);

			return "/content/profiles/winphone/listProfiles.xhtml?faces-redirect=true";
		}

		if (OsPlatform.windowsdesktop.equals(this.platform))
		{
			Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);

			return "/content/profiles/windesktop/listProfiles.xhtml?faces-redirect=true";
		}

		if (OsPlatform.androidiot.equals(this.platform))
		{
			Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);

			return "/content/profiles/android_iot/listPolicies.xhtml?faces-redirect=true";
		}

		if (OsPlatform.windowsiot.equals(this.platform))
		{
			Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);

			return "/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true";
		}

		// When v3Profile is set, the user returns to the platform's list page. Installs lead to
		// the task view instead; for example, an iOS configuration profile goes to taskview.
		if (v3Profile)
		{
			Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);

			if (OsPlatform.android.equals(this.platform))
			{
				return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
			}
			else
			{
				return "/content/profiles/ios/listProfiles.xhtml?faces-redirect=true";
			}
		}
		else
		{
			return "/content/taskview/taskview.xhtml?faces-redirect=true";
		}
	}

	@Override
	public boolean onFilterByLastSeen(Object value, Object filter, Locale locale)
	{
		logger.debug("onFilterByLastSeen()");
		// Filtering by last-seen time is delegated to the shared device filter in Utilities.
		return Utilities.onFilterDeviceByLastSeen(value, filter, locale);
	}

	@Override
	public void onGoToGroupsSelection()
	{
		logger.debug("onGoToGroupsSelection()");
		this.setShowDeviceSelection(false);
	}

	@Override
	public void onGoToDeviceSelection()
	{
		logger.debug("onGoToDeviceSelection()");
		this.setShowDeviceSelection(true);
	}

	/**
	 * Chooses the list page used by init's error paths. Any platform other than Android, Windows
	 * phone or Windows desktop, including null, gives the iOS list.
	 */
	private String getProfileListPage()
	{
		if (OsPlatform.android.equals(this.platform))
		{
			return "/content/profiles/android/listProfiles.xhtml";
		}
		if (OsPlatform.windowsphone.equals(this.platform))
		{
			return "/content/profiles/winphone/listProfiles.xhtml";
		}
		if (OsPlatform.windowsdesktop.equals(this.platform))
		{
			return "/content/profiles/windesktop/listProfiles.xhtml";
		}
		return "/content/profiles/ios/listProfiles.xhtml";
	}

	/**
	 * getPlatform()
	 *
	 * @see com.dalvavio.mobilecontrol.server.adminui.template.InstallWizard#getPlatform()
	 */
	@Override
	public OsPlatform getPlatform()
	{
		// Returns the platform that init read from the session.
		return platform;
	}

	/**
	 * setPlatform()
	 */
	public void setPlatform(OsPlatform platform)
	{
		// Overwrites the platform, which changes the branch that finish takes.
		this.platform = platform;
	}

}
