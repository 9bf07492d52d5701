package com.dalvavio.mobilecontrol.server.adminui.devices;

import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileServiceQualifier;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppQualifier;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileServiceQualifier;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleServiceQualifier;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileService;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WinPhoneProfileServiceQualifier;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import org.jboss.logging.Logger;

@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable
{
	@Inject
	private Logger logger;

	@Inject
	@DeviceServiceQualifier
	private DeviceService deviceService;

	@Inject
	@IosProfileServiceQualifier
	private IosProfileService iosProfileService;

	@Inject
	@AndroidProfileServiceQualifier
	private AndroidProfileService androidProfileService;

	@Inject
	@WinPhoneProfileServiceQualifier
	private WinPhoneProfileService winPhoneProfileService;

	@Inject
	@TaskBundleServiceQualifier
	private TaskBundleService taskBundleService;

	@Inject
	@AppQualifier
	private AppService applicationService;

	private Device device;
	private boolean editMode;
	private Long selectedProfileToInstall;
	private Long selectedPolicyToApply;
	private List<SelectItem> selectableProfilesToInstall;
	private Long selectedAppToInstall;
	private List<SelectItem> selectableAppsToInstall;
	private List<SelectItem> selectableTaskBundles;
	private Long selectedTaskBundle;
	private boolean showInstallProfileDialog = false;
	private boolean showInstallAppDialog = false;
	private boolean showTransferTaskBundle = false;
	private boolean showAssignPolicyDialog = false;
	private List<ManagedObject> profilesToInstall;
	private List<ManagedObject> appsToInstall;

    private String onInstallProfile(Object type)
	{
		logger.debug("onInstallProfile()");

		// type is null when installing a profile; otherwise a policy type is assigned
		if (type == null && !checkInstallProfile(false))
		{
			return "";
		}		
		
		selectableProfilesToInstall = new ArrayList<>();
		profilesToInstall = null;

		if (isIosDevice())
        {
            IosProfile tmpProfile;
            try
            {
                List<ManagedObject> tmpProfiles = iosProfileService.listByOsId(device.getOs().getOsId());
                if (type != null && type instanceof IosProfileType)
                {
                    showAssignPolicyDialog = true;
                    profilesToInstall = new ArrayList<>();
                    for (ManagedObject managedObject : tmpProfiles)
                    {
                        tmpProfile = (IosProfile) managedObject;
                        if (type.equals(tmpProfile.getIosProfileType()))
                        {
                            profilesToInstall.add(managedObject);
                        }
                    }
                }
                else
                {
                    showInstallProfileDialog = true;
                    profilesToInstall = new ArrayList<>();
                    for (ManagedObject managedObject : tmpProfiles)
                    {
                        tmpProfile = (IosProfile) managedObject;
                        if (!IosProfileType.configuration.equals(tmpProfile.getIosProfileType())
                                && !IosProfileType.importedConfiguration.equals(tmpProfile.getIosProfileType())
                                && !IosProfileType.provisioning.equals(tmpProfile.getIosProfileType()))
                        {
                            continue;
                        }
                        profilesToInstall.add(managedObject);
                    }
                }
                tmpProfiles = null;
            }
            catch (PersistenceOperationException e)
            {
                logger.error("could not load ios profile list - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
            catch (ConcurrentModificationException e)
            {
                logger.error("could not load ios profile list - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
        }
        else if (isAndroidDevice())
        {
            AndroidProfile tmpProfile;
            try
            {
                List<ManagedObject> tmpProfiles = androidProfileService.listByOsId(device.getOs().getOsId());
                if (type != null && type instanceof AndroidProfileType)
                {
                    showAssignPolicyDialog = true;
                    profilesToInstall = new ArrayList<>();
                    for (ManagedObject managedObject : tmpProfiles)
                    {
                        tmpProfile = (AndroidProfile) managedObject;
                        if (type.equals(tmpProfile.getAndroidProfileType()))
                        {
                            profilesToInstall.add(managedObject);
                        }
                    }
                }
                else
                {
                    showInstallProfileDialog = true;
                    profilesToInstall = new ArrayList<>();
                    for (ManagedObject managedObject : tmpProfiles)
                    {
                        tmpProfile = (AndroidProfile) managedObject;
                        if (!AndroidProfileType.DEVICE_CONFIGURATION.equals(tmpProfile.getAndroidProfileType())
                                && !AndroidProfileType.CONTAINER_CONFIGURATION.equals(tmpProfile.getAndroidProfileType()))
                        {
                            continue;
                        }
                        profilesToInstall.add(managedObject);
                    }
                }
                tmpProfiles = null;
            }
            catch (PersistenceOperationException e)
            {
                logger.error("could not load android profile list - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
            catch (ConcurrentModificationException e)
            {
                logger.error("could not load android profile list - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
        }
        else if (isWinPhoneDevice())
        {
            try
            {
                showInstallProfileDialog = true;
                profilesToInstall = winPhoneProfileService.listByOsId(device.getOs().getOsId());
            }
            catch (PersistenceOperationException e)
            {
                logger.error("could not load winphone profile list - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
            catch (ConcurrentModificationException e)
            {
                logger.error("could not load winphone profile list - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                profilesToInstall = new ArrayList<>();
            }
        }

		if (profilesToInstall != null && !profilesToInstall.isEmpty())
		{
			for (ManagedObject managedObject : profilesToInstall)
			{
				StringBuilder sb = new StringBuilder();

				sb.append(managedObject.getName());
				if (managedObject.getVersion() != null
						&& !managedObject.getVersion().isEmpty())
				{
					sb.append(" (" + managedObject.getVersion() + ")");
				}
				selectableProfilesToInstall.add(new SelectItem(managedObject
						.getManagedObjectId(), sb.toString()));
			}
			Collections.sort(selectableProfilesToInstall,
					new SelectItemComparator());
			if (type == null)
			{
				selectedProfileToInstall = Long
						.valueOf(selectableProfilesToInstall.get(0).getValue()
								.toString());
			}
			else
			{
				selectedPolicyToApply = Long.valueOf(selectableProfilesToInstall.get(0).getValue()
						.toString());

			}
		}
		else
		{
			showInstallProfileDialog = false;
			showAssignPolicyDialog = false;
			Utilities.addGlobalMessageToContext(
					"general_no_profile_to_install",
					"general_no_profile_to_install",
					FacesMessage.SEVERITY_WARN);
		}

		return "";
	}

	public String onConfirmInstallProfile()
	{
		logger.debug("onConfirmInstallProfile()");
		boolean tabChangeToTasks = true;
		boolean tabChangeToPolicies = false;

		/** hide dialog first */
		showInstallProfileDialog = false;
		List<Long> ids = new ArrayList<>();
		ids.add(device.getDeviceId());

		ManagedObject selectedManagedObject = null;
		for (ManagedObject managedObject : profilesToInstall)
		{
			if ((selectedProfileToInstall != null && selectedProfileToInstall.equals(managedObject
					.getManagedObjectId())))
			{
				selectedManagedObject = managedObject;
				break;
			}
			else if ((selectedPolicyToApply != null && selectedPolicyToApply.equals(managedObject
					.getManagedObjectId())))
			{
				selectedManagedObject = managedObject;
				break;
			}
		}

		if (selectedManagedObject == null)
		{
			logger.error("could not found selected managed object with id "
					+ selectedProfileToInstall);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		if (isWinPhoneDevice())
		{
			if (!checkInstallProfile(false))
			{
				return "";
			}

            deviceService.assignWinPhoneProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
							ManagedState.managed.equals(device.getManagedState()));
			tabChangeToTasks = false;
		}
		else if (isAndroidDevice())
		{
			AndroidProfile profile = (AndroidProfile) selectedManagedObject;
			if (AndroidProfileType.DEVICE_CONFIGURATION.equals(profile.getAndroidProfileType())
					|| AndroidProfileType.CONTAINER_CONFIGURATION.equals(profile.getAndroidProfileType()))
			{
				if (!checkInstallProfile(false))
				{
					return "";
				}

				try
				{
					deviceService.installProfileForSingleDevice(device.getDeviceId(),
							selectedManagedObject.getManagedObjectId());
					Utilities.addGlobalMessageToContext("general_task_created",
							"general_task_created", FacesMessage.SEVERITY_INFO);
				}
				catch (PersistenceOperationException e)
				{
					logger.error("could not start install profile with id "
							+ selectedProfileToInstall + " for " + device, e);
					Utilities.addGlobalMessageToContext("error_occurred",
							"error_occurred", FacesMessage.SEVERITY_ERROR);
					return "";
				}
			}
			else if (AndroidProfileType.SMSEC_CONFIGURATION.equals(profile.getAndroidProfileType()))
			{
				if (!checkAssignSmSecProfile(false))
				{
					return "";
				}

                deviceService.assignAndroidProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getAndroidProfileType(), ManagedState.managed.equals(device.getManagedState()));

				tabChangeToTasks = false;
				tabChangeToPolicies = true;
			}
			else if (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION.equals((profile
					.getAndroidProfileType())))
			{
				if (!checkAssignDalvavioContainerProfile(false))
				{
					return "";
				}

                deviceService.assignAndroidProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getAndroidProfileType(), ManagedState.managed.equals(device.getManagedState()));

				tabChangeToTasks = false;
				tabChangeToPolicies = true;
			}
			else 
			{
				deviceService.assignAndroidProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getAndroidProfileType(), ManagedState.managed.equals(device.getManagedState()));

				tabChangeToTasks = false;
				tabChangeToPolicies = true;
			}
		}
		else
		{
			IosProfile profile = (IosProfile) selectedManagedObject;
            if (IosProfileType.configuration.equals(profile.getIosProfileType())
                    || IosProfileType.importedConfiguration.equals(profile.getIosProfileType())
                    || IosProfileType.provisioning.equals(profile.getIosProfileType()))
            {
                if (!checkInstallProfile(false))
                {
                    return "";
                }

                try
                {
                    deviceService.installProfileForSingleDevice(device.getDeviceId(),
                            selectedManagedObject.getManagedObjectId());
                    Utilities.addGlobalMessageToContext("general_task_created",
                            "general_task_created", FacesMessage.SEVERITY_INFO);
                }
                catch (PersistenceOperationException e)
                {
                    logger.error("could not start install profile with id "
                            + selectedProfileToInstall + " for " + device, e);
                    Utilities.addGlobalMessageToContext("error_occurred",
                            "error_occurred", FacesMessage.SEVERITY_ERROR);
                    return "";
                }
            }
            else if (IosProfileType.dalvavioContainerConfiguration.equals(profile.getIosProfileType()))
            {
                if (!checkAssignDalvavioContainerProfile(false))
                {
                    return "";
                }

                deviceService.assignIosProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getIosProfileType(), ManagedState.managed.equals(device.getManagedState()));

                tabChangeToTasks = false;
                tabChangeToPolicies = true;
            }
            else
            {
                deviceService.assignIosProfileForDevices(ids, selectedManagedObject.getManagedObjectId(),
                        profile.getIosProfileType(), ManagedState.managed.equals(device.getManagedState()));

                tabChangeToTasks = false;
                tabChangeToPolicies = true;
            }
		}
		

		RequestUrlBuilder rub = new RequestUrlBuilder(
				"/content/devices/showDevice.xhtml");
		if (tabChangeToTasks)
		{
			rub.addParameter("tab", "task");
		}
		if (tabChangeToPolicies && isAndroidDevice())
		{
			rub.addParameter("tab", "androidPolicies");
		}
		if (tabChangeToPolicies && isIosDevice())
		{
			rub.addParameter("tab", "iosPolicies");
		}
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public String onCancelInstallApp()
	{
		logger.debug("onCancelInstallApp()");
		showInstallAppDialog = false;

		return "";
	}

    private static boolean isContainerOnlyApp(ManagedObject mo)
    {
        return BooleanParser.isValueTrue(mo.getPropertyValue("AndroidAppContainerOnlyInstall"));
    }

	public boolean checkInstallApp(boolean methodCallByUi)
	{
		boolean status = SecurityUtilities.hasUserSufficientRights("SOFTWARE_INSTALL");

		if (!status && !methodCallByUi)
		{
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

    public String onInstallApp(boolean containerApp)
	{
		logger.debug("onInstallApp(" + containerApp + ")");

		if (!checkInstallApp(false))
		{
			return "";
		}

		selectableAppsToInstall = new ArrayList<>();
		appsToInstall = null;

		try
		{
			List<ManagedObject> appsToInstallTmp = applicationService.listByOsId(device
					.getOs().getOsId());

			appsToInstall = new ArrayList<>();

			// filter apps, depending on container
			for (ManagedObject mo : appsToInstallTmp)
			{
				if (containerApp && isContainerOnlyApp(mo))
				{
					appsToInstall.add(mo);
				}
				else if (!containerApp && !isContainerOnlyApp(mo))
				{
					appsToInstall.add(mo);
				}
			}
		}
		catch (PersistenceOperationException e)
		{
			logger.error("could not load apps to install list - database error");
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			appsToInstall = new ArrayList<>();
		}
		catch (ConcurrentModificationException e)
		{
			logger.error("could not load apps to install list  - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			profilesToInstall = new ArrayList<>();
		}


		if (appsToInstall != null && !appsToInstall.isEmpty())
		{
			for (ManagedObject managedObject : appsToInstall)
			{
				StringBuilder sb = new StringBuilder();

				sb.append(managedObject.getName());
				if (managedObject.getVersion() != null
						&& !managedObject.getVersion().isEmpty())
				{
					sb.append(" (" + managedObject.getVersion() + ")");
				}
				selectableAppsToInstall.add(new SelectItem(managedObject
						.getManagedObjectId(), sb.toString()));
			}
			Collections.sort(selectableAppsToInstall,
					new SelectItemComparator());
			selectedAppToInstall = Long
					.valueOf(selectableAppsToInstall.get(0).getValue()
							.toString());
			showInstallAppDialog = true;
		}
		else
		{
			showInstallAppDialog = false;
			Utilities.addGlobalMessageToContext("general_no_apps_found",
					"general_no_apps_found", FacesMessage.SEVERITY_WARN);
		}

		return "";
	}

	public String onConfirmInstallApp()
	{
		logger.debug("onConfirmInstallApp()");

		if (!checkInstallApp(false))
		{
			return "";
		}

		/** hide dialog first */
		showInstallAppDialog = false;

		ManagedObject selectedManagedObject = null;
		for (ManagedObject managedObject : appsToInstall)
		{
			if (selectedAppToInstall.equals(managedObject.getManagedObjectId()))
			{
				selectedManagedObject = managedObject;
			}
		}

		if (selectedManagedObject == null)
		{
			logger.error("could not found selected managed object with id "
					+ appsToInstall);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		try
		{
			deviceService.installAppForSingleDevice(device.getDeviceId(),
					selectedManagedObject.getManagedObjectId());
			Utilities.addGlobalMessageToContext("general_task_created",
					"general_task_created", FacesMessage.SEVERITY_INFO);
		}
		catch (PersistenceOperationException e)
		{
			logger.error("could not start install app with id "
					+ appsToInstall + " for " + device, e);
			Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
		}

		RequestUrlBuilder rub = new RequestUrlBuilder(
				"/content/devices/showDevice.xhtml");
		rub.addParameter("tab", "task");
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}

	public boolean checkTransferTaskBundle(boolean methodCallByUi)
	{
		boolean status = SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_TRANSFER")
		     && device.getDeviceId() != null
		     && !isWinPhoneDevice()
		     && !editMode;

		if (!status && !methodCallByUi)
		{
			SecurityUtilities.rejectRequest();
		}

		return status;
	}

	public void onTransferTaskBundle()
	{
		logger.debug("onTransferTaskBundle()");

		if (!checkTransferTaskBundle(true))
		{
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			logger.error("user has insufficient rights, action not allowed.");
			return;
		}

        this.selectableTaskBundles = new ArrayList<>();

        for (TaskBundle bundle : taskBundleService.list(device.getOs().getPlatform()))
        {
            if (this.selectedTaskBundle == null)
            {
                this.selectedTaskBundle = bundle.getManagedObjectId();
            }
            this.selectableTaskBundles.add(new SelectItem(bundle.getManagedObjectId(),
                    bundle.getName() + " (" + bundle.getVersion() + ")"));
        }

        if (this.selectableTaskBundles.isEmpty())
        {
            this.showTransferTaskBundle = false;
            Utilities.addGlobalMessageToContext("general_no_taskbundle_found", "general_no_taskbundle_found", FacesMessage.SEVERITY_WARN);
			return;
        }

        this.showTransferTaskBundle = true;
	}

	public String onConfirmTransferTaskBundle()
	{
		logger.debug("onConfirmTransferTaskBundle()");

		if (!checkTransferTaskBundle(false))
		{
			return "";
		}

		/** hide dialog first */
		showTransferTaskBundle = false;

		try
		{
			deviceService.transferTaskBundleForSingleDevice(device.getDeviceId(), selectedTaskBundle);
			Utilities.addGlobalMessageToContext("general_task_created", "general_task_created", FacesMessage.SEVERITY_INFO);
		}
		catch (UnknownException e)
		{
			logger.error("could not start transfer task bundle with id " + selectedTaskBundle + " for " + device, e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}

		RequestUrlBuilder rub = new RequestUrlBuilder("/content/devices/showDevice.xhtml");
		rub.addParameter("tab", "task");
		rub.addParameter("id", String.valueOf(device.getDeviceId()));
		rub.addParameter("faces-redirect", "true");

		return rub.buildUrl();
	}
}
