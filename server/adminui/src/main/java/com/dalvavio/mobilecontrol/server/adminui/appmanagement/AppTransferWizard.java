/*
 * Backs the view-scoped wizard that installs one app, identified by the session's application id,
 * on selected devices or device groups. The init method loads the app, checks whether its iOS
 * managed settings can be rebuilt from its properties, takes the platform from the app's first OS
 * and builds the device filter, then loads the device groups. Lookup failures only add a global
 * message and a log entry, and init carries on. The method onFinishElementToInstallWizard later
 * passes the app's managed object id, the managed-settings-only flag and the execution date to
 * AppInstallWizard for the active selection page, then redirects to the task view.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.dalvavio.mobilecontrol.server.adminui.template.InstallWizard;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.appinstall.AppInstallWizard;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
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
 * This class represents the bean, that backs the app transfer wizard.
 * 
 */
@Named("appTransferWizard")
@ViewScoped
public class AppTransferWizard extends InstallWizard implements Serializable
{
	private static final long serialVersionUID = 1894528827069250945L;

	@Inject
	private AppService applicationService;
	
	@Inject
	private UserBean userBean;
	
	@Inject
	private SessionParams params;
	
	@Inject
	private AppInstallWizard appInstallWizard;
	
	@Inject
	private SessionInformation sessionInfo;
	
	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;
	
	/**
	 * Assigned only by a successful lookup in init. The checkManagedSettingsAvailable and
	 * onFinishElementToInstallWizard methods read it and depend on that lookup having succeeded.
	 */
	private App app;
	
	@PostConstruct
	@Override
	public void init()
	{
		logger.debug("init()");
		super.init();
		Long appId = sessionInfo.getApplicationId();
		try
		{
			app = applicationService.get(appId);
			checkManagedSettingsAvailable();

			// The app must list at least one OS, because oss.get(0) supplies the platform. An
			// empty list would throw IndexOutOfBoundsException, which none of the catches below
			// handle.
			List<Os> oss = app.getOss();
			platform = oss.get(0).getPlatform();
			initDeviceFilter(oss, true);
		}
		catch(ObjectNotFoundException e)
		{
			logger.error("could not find app with id " + appId);
			Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
		}
		catch(PersistenceOperationException | NonUniqueException e)
		{
			logger.error("could not find app with id " + appId + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
		catch(ConcurrentModificationException e)
		{
			logger.error("could not find app with id " + appId + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}
		// These form defaults are set even when the app lookup failed.
		sendManagedSettingsOnly = "0";
		executionMode = "0";
		setShowDeviceSelection(true);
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
	}

	/**
	 * Besides the inherited cleanup, this also calls destroy on the injected AppService.
	 */
	@PreDestroy
	@Override
	public void destroy()
	{
		super.destroy();
		applicationService.destroy();
	}
	
	/**
	 * Rebuilds the app's iOS managed configuration from its two properties, using a
	 * customer-specific key and the system AES init vector. It sets managedSettingsAvailable to
	 * true when a configuration results and to false when the helper returns null. On
	 * UnknownException the flag keeps its previous value and only a log entry is written. The
	 * finally block overwrites the key with zeros on every path, so its bytes do not remain in
	 * memory after use.
	 */
	void checkManagedSettingsAvailable()
	{
		byte[] decryptionKey = null;
		try
		{
			decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(
					app.getCustomer().getCustomerId());

			IOSManagedAppConfiguration tmpManagedAppConfig
						= ManagedObjectUtils.createManagedAppConfigFromProperties(
							app.getPropertyValue("iOSManagedAppConfiguration"),
							app.getPropertyValue("iOSManagedAppVpnUUID"),
							decryptionKey, mdmSystemConfiguration.getAesInitVector());
			if(tmpManagedAppConfig == null)
				managedSettingsAvailable = false;
			else
				managedSettingsAvailable = true;
		}
		catch(UnknownException ex)
		{
			logger.error("could not load IOSManagedAppConfiguration from software package: "
				      + app.getName(), ex);
		}
		finally
		{
			if(decryptionKey != null)
			{
				Arrays.fill(decryptionKey, (byte)0);
				decryptionKey = null;
			}
		}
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

		// Reads the same flag the two selection events set, so only the selection on the visible
		// page is submitted.
		if(isShowDeviceSelection())
		{
			List<Long> ids = new ArrayList<>();
			for(Device device : selectedDevices)
				ids.add(device.getDeviceId());

			// sendManagedSettingsOnly is a string form value, parsed by BooleanParser into the
			// boolean the install call expects; init starts it at "0".
			appInstallWizard.installAppForDevices(ids, app.getManagedObjectId(),
					BooleanParser.isValueTrue(sendManagedSettingsOnly), execDate, sessionInfo.getCustomerId(),
					sessionInfo.getUserName(), sessionInfo.getTransitionCreator());
		}
		else
		{
			List<Long> ids = new ArrayList<>();
			for(DeviceGroup group : selectedDeviceGroups)
				ids.add(group.getDeviceGroupId());

			appInstallWizard.installAppForGroups(ids, app.getManagedObjectId(),
					BooleanParser.isValueTrue(sendManagedSettingsOnly), execDate, sessionInfo.getCustomerId(),
					sessionInfo.getUserName(), sessionInfo.getTransitionCreator());
		}

		// The request parameter is set before the redirect outcome that opens the task view is
		// returned.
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
	 * Method to hand over the platform to another facelet.
	 * 
	 * @return The current platform.
	 */
	@Override
	public OsPlatform getPlatform()
	{
		return platform;
	}
	
	/**
	 * Replaces the platform that init derived from the app's first OS, and getPlatform returns the
	 * new value afterwards.
	 */
	public void setPlatform(OsPlatform platform)
	{
		this.platform = platform;
	}
}
