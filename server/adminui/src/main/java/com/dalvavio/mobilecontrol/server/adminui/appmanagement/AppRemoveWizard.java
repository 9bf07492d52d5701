/*
 * Backs the view-scoped wizard that removes an installed app from devices or device groups of the
 * session's platform. The init method loads that platform's OS list into the device filter and
 * loads the device group list. The user then switches between device and group selection, and
 * initInstalledApps loads the removable apps for the current selection. Finally
 * onFinishElementToInstallWizard passes the chosen app, the ids and the execution date to
 * AppUninstallWizard and redirects to the task view. The showDeviceSelection flag decides, in both
 * later steps, whether selectedDevices or selectedDeviceGroups is read.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.dalvavio.mobilecontrol.server.adminui.template.InstallWizard;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.core.appuninstall.AppUninstallWizard;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;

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
 * This class represents the bean that backs the app remove wizard.
 * 
 */
@Named("appRemoveWizard")
@ViewScoped
public class AppRemoveWizard extends InstallWizard implements Serializable
{
	private static final long serialVersionUID = 1745417628863550823L;
	
	@Inject
	private UserBean userBean;
	
	@Inject
	private SessionParams params;
	
	@Inject
	private OsService osService;
	
	@Inject
	private AppUninstallWizard appUninstallWizard;
	
	@Inject
	private SessionInformation sessionInfo;
	
	/**
	 * Runs after injection, and super.init() is called first so inherited state exists before this
	 * wizard sets its uninstall flag, platform and defaults. The platform is taken from the
	 * session once here and reused by every later step.
	 */
	@PostConstruct
	@Override
	public void init()
	{
		logger.debug("init()");
		super.init();
		uninstallAppWizard = true;
		platform = sessionInfo.getPlatform();
		executionMode = "0";
		setShowDeviceSelection(true);
		// If either lookup fails, an empty OS list is used, so initDeviceFilter below still runs
		// and the page renders with an error message.
		List<Os> osList;
		try
		{
			osList = osService.list(platform);
		}
		catch(PersistenceOperationException e)
		{
			logger.error("could not load os list for " + sessionInfo.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			osList = new ArrayList<>();
		}
		catch(ConcurrentModificationException e)
		{
			logger.error("could not load os list for " + sessionInfo.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			osList = new ArrayList<>();
		}
		// On failure deviceGroups keeps whatever value it already had, and only a global message
		// and a log entry are produced.
		try
		{
			deviceGroups = deviceGroupService.listDeviceGroups();
		}
		catch(PersistenceOperationException e)
		{
			Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list",
					"devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
			logger.error("database error", e);
		}
		catch(ConcurrentModificationException e)
		{
			Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list",
					"devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR);
			logger.error("concurrency error", e);
		}

		initDeviceFilter(osList, true);
	}

	@PreDestroy
	@Override
	public void destroy()
	{
		super.destroy();
	}

	/**
	 * Event to tell the managed bean that the selection page has changed from device to groups.
	 */
	@Override
	public void onGoToGroupsSelection()
	{
		logger.debug("onGoToGroupsSelection()");
		setShowDeviceSelection(false);
	}

	/**
	 * Event to tell the managed bean that the selection page has changed from groups to device.
	 */
	@Override
	public void onGoToDeviceSelection()
	{
		logger.debug("onGoToDeviceSelection()");
		setShowDeviceSelection(true);
	}

	@Override
	public String onFinishElementToInstallWizard()
	{
		logger.debug("onFinishElementToInstallWizard()");

		final Date execDate = getExecDate(userBean.getTimeZone());

		// Reads the same flag the two selection events set, so only the list on the visible
		// selection page is submitted and selections on the other page are ignored.
		if(isShowDeviceSelection())
		{
			List<Long> ids = new ArrayList<>();
			for(Device device : selectedDevices)
				ids.add(device.getDeviceId());

			appUninstallWizard.uninstallAppForDevices(ids, selectedInstalledApp, execDate, sessionInfo.getCustomerId(),
					sessionInfo.getUserName(), sessionInfo.getTransitionCreator());
		}
		else
		{
			List<Long> ids = new ArrayList<>();
			for(DeviceGroup group : selectedDeviceGroups)
				ids.add(group.getDeviceGroupId());

			// Unlike the device call, the group call also receives the session platform.
			appUninstallWizard.uninstallAppForGroups(ids, selectedInstalledApp, execDate, sessionInfo.getCustomerId(),
					sessionInfo.getUserName(), sessionInfo.getTransitionCreator(), platform);
		}

		// The request parameter is set before the redirect outcome is returned.
		params.addRequestParameter("smc_param_objectId", "1");

		return "/content/taskview/taskview.xhtml?faces-redirect=true";
	}

	@Override
	public boolean onFilterByLastSeen(Object value, Object filter, Locale locale)
	{
		logger.debug("onFilterByLastSeen()");

		return Utilities.onFilterDeviceByLastSeen(value, filter, locale);
	}

	/**
	 * Chooses the service call by selection mode and platform and stores its result in
	 * installedApps. For example, android with selected devices 5 and 7 calls
	 * listOfRemovableAndroidAppsByDevices with ids [5, 7]. A platform other than android or ios
	 * assigns nothing, so installedApps keeps its previous value.
	 */
	@Override
	protected void initInstalledApps()
	{
		if(isShowDeviceSelection())
		{
			List<Long> ids = new ArrayList<>(selectedDevices.size());
			for(Device device : selectedDevices)
				ids.add(device.getDeviceId());

			try
			{
				if(OsPlatform.android.equals(platform))
				{
					installedApps = deviceService.listOfRemovableAndroidAppsByDevices(ids);
				}
				else if(OsPlatform.ios.equals(platform))
				{
					installedApps = deviceService.listOfRemovableIosAppsByDevices(ids);
				}
			}
			catch(OperationFailedException e)
			{
				// The device branch clears the list and shows a global error message. The group
				// branch below catches any exception.
				installedApps = new ArrayList<>();
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				logger.error("init installed apps failed", e);
			}
		}
		else
		{
			List<Long> ids = new ArrayList<>(selectedDeviceGroups.size());
			for(DeviceGroup group : selectedDeviceGroups)
				ids.add(group.getDeviceGroupId());

			try
			{
				if(OsPlatform.android.equals(platform))
				{
					installedApps = deviceService.listOfRemovableAndroidAppsByDeviceGroups(ids);
				}
				else if(OsPlatform.ios.equals(platform))
				{
					installedApps = deviceService.listOfRemovableIosAppsByDeviceGroups(ids);
				}
			}
			catch(Exception e)
			{
				// In this branch installedApps is not reset on failure, so the previously loaded
				// list stays in place alongside the error message.
				Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
				logger.error("could not load installed apps for selected groups", e);
			}
		}
	}

	/**
	 * Method to hand over the platform to another facelet.
	 * 
	 * @return The current platform.
	 */
	@Override
	public OsPlatform getPlatform()
	{
		return platform;
	}
}
