/*
 * Backs a view-scoped page that lists the apps for the session's platform and drives their delete,
 * install, uninstall and VPP import actions. init reads the platform once, raises at most one of
 * the three platform flags and loads applications; delete and import later replace that list.
 * Deletion takes two requests: onDeleteApp loads the app into tmpApp and raises one of three
 * dialog flags, and onConfirmDeleteApp later deletes whatever tmpApp holds. The VPP import gathers
 * the store ids of listed iosLink apps, fetches the service's assets and saves a new iosLink app
 * for each asset whose id is not among them. checkDeleteApp, checkInstallApp and checkUninstallApp
 * share one pattern: when methodCallByUi is false, a denied check also calls
 * SecurityUtilities.rejectRequest.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.dalvavio.mobilecontrol.server.adminui.converters.ApplicationTypeToDescConverter;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.AssetJson;
import com.dalvavio.mobilecontrol.server.appsearch.AppSearchException;
import com.dalvavio.mobilecontrol.server.appsearch.AppSearchResult;
import com.dalvavio.mobilecontrol.server.appsearch.IosAppSearch;
import com.dalvavio.mobilecontrol.server.appsearch.IosResult;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.event.Event;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named(value = "appListManager")
@ViewScoped
public class AppListManager implements Serializable
{
	private static final long serialVersionUID = 2668771243281294377L;
	@Inject
	private Logger logger;
	@Inject
	private SessionParams params;
	@Inject
	private SessionInformation sessionInformation;
	@Inject
	private AppService applicationService;
	@Inject
	private AppleVppService appleVppService;
	@Inject
	private IosAppSearch iosAppSearch;
	@Inject
	private DeviceGroupService deviceGroupService;
	@Inject
	private CustomerService customerService;
	@Inject
	private OsService osService;
	@Inject
	private Event<ErrorEvent> errorEvents;

	/**
	 * Rows shown on the page. Any load failure sets an empty list, so later code can still iterate
	 * it. destroy sets it to null.
	 */
	private List<App> applications;
	/**
	 * Only stored and returned through its accessors; no other code in this bean reads or writes
	 * it.
	 */
	private List<App> filteredApplications;

	/**
	 * Set by init from the session platform. The Windows Phone flag also blocks the install and
	 * uninstall checks.
	 */
	private boolean showAndroid;
	private boolean showIos;
	private boolean showWinPhone;

	/**
	 * Set by onDeleteApp and read by onConfirmDeleteApp. It is cleared only after a successful
	 * delete, so a failed delete keeps it for another confirm.
	 */
	private App tmpApp;

	/**
	 * onDeleteApp raises one of these three flags. onConfirmNotDeletableDialog lowers all three.
	 */
	private boolean showDeleteDialog = false;
	private boolean showNotDeletableAssignedObjectsDialog = false;
	private boolean showNotDeletablePartOfTaskBundleDialog = false;
	/**
	 * Read from appleVppService in init. It is forced to false when the import fails with error
	 * number 9601 or 9622.
	 */
	private boolean hasStoken;
	private boolean showImportVppAppsDialog;

	/**
	 * Runs once per view after injection. The flags are set before the null check, so a null
	 * platform leaves all three false, queues an error and navigates to the index page. In that
	 * case the list is never loaded and applications stays null.
	 */
	@PostConstruct
	public void init()
	{
		logger.debug("init()");

		OsPlatform platform = sessionInformation.getPlatform();

		if (OsPlatform.android.equals(platform))
		{
			showAndroid = true;
		}
		else if (OsPlatform.ios.equals(platform))
		{
			showIos = true;
		}
		else if (OsPlatform.windowsphone.equals(platform))
		{
			showWinPhone = true;
		}

		if (platform == null)
		{
			logger.error("could not determine which mode is requested, rejecting access.");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
			Utilities.navigateToPage("/content/index.xhtml");
			return;
		}



		// Queried before the list load, so this flag is set even when the load below fails.
		hasStoken = appleVppService.hasStoken();

		try
		{
			// A database or concurrency failure falls back to an empty list plus a global error
			// message, so the page still renders.
			applications = applicationService.listByPlatform(platform);
		}
		catch (PersistenceOperationException e)
		{
			logger.error("could not load app list for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);

			applications = new ArrayList<App>();
		}
		catch (ConcurrentModificationException e)
		{
			logger.error("could not load app list for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);

			applications = new ArrayList<App>();
		}
	}

	/**
	 * Drops the list and calls destroy on the app, VPP, device group and customer services.
	 */
	@PreDestroy
	public void destroy()
	{
		logger.debug("destroy()");

		applications = null;

		applicationService.destroy();
		appleVppService.destroy();
		deviceGroupService.destroy();
		customerService.destroy();
	}

	/**
	 * These three checks pass methodCallByUi straight to SecurityUtilities.hasUserSufficientRights
	 * with a fixed right name. What happens on denial is decided there.
	 */
	public boolean checkSoftwareCreate(boolean methodCallByUi)
	{
		return SecurityUtilities.hasUserSufficientRights("SOFTWARE_CREATE", methodCallByUi);
	}

	public boolean checkSoftwareShow(boolean methodCallByUi)
	{
		return SecurityUtilities.hasUserSufficientRights("SOFTWARE_SHOW", methodCallByUi);
	}

	public boolean checkSoftwareUpdate(boolean methodCallByUi)
	{
		return SecurityUtilities.hasUserSufficientRights("SOFTWARE_UPDATE", methodCallByUi);
	}

	/**
	 * Copies the request parameters into the session params, then picks which right to check. An
	 * app id with edit mode needs SOFTWARE_UPDATE, an id without it needs SOFTWARE_SHOW, and no id
	 * with smc_param_createNew needs SOFTWARE_CREATE. Each check passes false, so a denial is
	 * rejected, and the empty outcome keeps JSF on the page.
	 */
	public String onShowApplication()
	{
		logger.debug("onShowApplication()");

		Map<String, String> paramMap = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();

		params.copyRequestParameters(paramMap);

		Long appId = sessionInformation.getApplicationId();
		Boolean editMode = params.getParamAsBoolean("smc_param_editMode");

		if (appId !=null && editMode)
		{
			if (!checkSoftwareUpdate(false))
				return "";
		}
		else if (appId !=null && !editMode)
		{
			if (!checkSoftwareShow(false))
				return "";

		}
		else if (params.getParamAsBoolean("smc_param_createNew"))
		{
			if (!checkSoftwareCreate(false))
				return "";
		}

		// validate the requested app type
		try
		{
			// valueOf serves only as validation. An unknown name throws IllegalArgumentException
			// and a null name throws NullPointerException; both lead to the warning and an empty
			// outcome. For example, "iosLink" passes and redirects.
			AppType.valueOf(params.getAsStringParam("smc_param_appType"));
			return "/content/appmanagement/showAppContainer.xhtml?faces-redirect=true";
		}
		catch (IllegalArgumentException | NullPointerException e)
		{
			logger.warn("found unknown app type \""+ params.getAsStringParam("smc_param_appType") +"\"");
		}

		return "";
	}

	/**
	 * Unlike the other checks, the right is tested without methodCallByUi, and the app's
	 * customerId must also equal the session customer. Long.equals compares values, so a null
	 * customerId denies.
	 */
	public boolean checkDeleteApp(boolean methodCallByUi, Long customerId)
	{
		boolean status = false;

		if (SecurityUtilities.hasUserSufficientRights("SOFTWARE_DELETE")
				&& sessionInformation.getCustomerId().equals(customerId))
			status = true;

		if (!status && !methodCallByUi)
			SecurityUtilities.rejectRequest();

		return status;
	}

	/**
	 * First step of deletion: checks rights against the given customer, loads the app and chooses
	 * a dialog. It never deletes. Every path returns an empty outcome, so the page re-renders and
	 * shows the raised dialog. The null id test runs only after the rights check.
	 */
	public String onDeleteApp(Long id, Long customerId)
	{
		logger.debug("onDeleteApp()");

		if (!checkDeleteApp(false, customerId))
			return "";

		if (id == null) return "";

		try
		{
			tmpApp = applicationService.get(id);
		}
		catch (ObjectNotFoundException e)
		{
			logger.error("could not find app with id " + id);
			Utilities.addGlobalMessageToContext("could_not_find",
				"could_not_find", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		catch (PersistenceOperationException | NonUniqueException e)
		{
			logger.error("could not find app with id " + id + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}
		catch (ConcurrentModificationException e)
		{
			logger.error("could not find app with id " + id + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);
			return "";
		}

		// Assigned objects take precedence over task bundles; only an app with neither gets the
		// confirmation dialog. For example, an app with one assigned object and two task bundles
		// shows only the assigned-objects dialog.
		if (tmpApp.getAssignedObjects() != null && !tmpApp.getAssignedObjects().isEmpty())
		{
			showNotDeletableAssignedObjectsDialog = true;
		}
		else if (tmpApp.getTaskBundles() != null && !tmpApp.getTaskBundles().isEmpty())
		{
			showNotDeletablePartOfTaskBundleDialog = true;
		}
		else
		{
			showDeleteDialog = true;
		}

		return "";
	}

	public String onConfirmNotDeletableDialog()
	{
		logger.debug("onConfirmNotDeletableDialog()");

		showDeleteDialog = false;
		showNotDeletableAssignedObjectsDialog = false;
		showNotDeletablePartOfTaskBundleDialog = false;

		return "";
	}

	/**
	 * Second step of deletion. The dialog is closed before the rights check, so a rejected request
	 * still hides it. Each delete failure queues an error and returns with tmpApp kept. Otherwise
	 * the list is reloaded for the session platform and the page redirects with a deleted message.
	 */
	public String onConfirmDeleteApp(Long customerId)
	{
		logger.debug("onConfirmDeleteApp()");

		showDeleteDialog = false;

		if (!checkDeleteApp(false, customerId))
			return "";

		// If tmpApp is null the delete is skipped, but the reload and deleted message below still
		// run.
		if (tmpApp != null)
		{
			try
			{
				// The service can report the same two blocking conditions that onDeleteApp
				// checked, this time as exceptions.
				applicationService.delete(tmpApp);
			}
			catch (ConcurrentModificationException e)
			{
				logger.error("could not delete app with id " + tmpApp.getIdentifier() + " - concurrency issue");
				Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
				return "";
			}
			catch (PersistenceOperationException | NonUniqueException e)
			{
				logger.error("could not delete app with id " + tmpApp.getIdentifier() + " - database error");
				Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
				return "";
			}
			catch (ManagedObjectHasAssignedObjectsException e)
			{
				logger.error("could not delete app with id " + tmpApp.getIdentifier() + " - it has assigned objects");
				Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
				return "";
			}
			catch (ManagedObjectPartOfTaskBundleException e)
			{
				logger.error("could not delete app with id " + tmpApp.getIdentifier() + " - it is part of taskbundle");
				Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);
				return "";
			}
		}

		tmpApp = null;

		try
		{
			applications = applicationService.listByPlatform(sessionInformation.getPlatform());
		}
		catch (PersistenceOperationException e)
		{
			logger.error("could not load app list for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);

			applications = new ArrayList<>();
		}
		catch (ConcurrentModificationException e)
		{
			logger.error("could not load app list for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);

			applications = new ArrayList<>();
		}

		// Queued even when the reload failed, so an error and the deleted message can appear
		// together.
		Utilities.addGlobalMessageToContext("general_object_deleted",
				"general_object_deleted", FacesMessage.SEVERITY_INFO);

		return "/content/appmanagement/listApplications.xhtml?faces-redirect=true";
	}

	/**
	 * Lowers only the confirmation flag. The not-deletable flags are lowered by
	 * onConfirmNotDeletableDialog.
	 */
	public void onCancelDeleteDialog()
	{
		showDeleteDialog = false;
	}

	/**
	 * Granted only with SOFTWARE_INSTALL, when isMtaWorkingInMtaAccount is false and the Windows
	 * Phone flag from init is off. checkUninstallApp applies the same two extra conditions with
	 * SOFTWARE_UNINSTALL.
	 */
	public boolean checkInstallApp(boolean methodCallByUi)
	{
		boolean status = false;

		if (SecurityUtilities.hasUserSufficientRights("SOFTWARE_INSTALL")
				&& !sessionInformation.isMtaWorkingInMtaAccount()
				&& !isShowWinPhone())
			status = true;

		if (!status && !methodCallByUi)
			SecurityUtilities.rejectRequest();

		return status;
	}

	/**
	 * Checks with methodCallByUi false, so a denied call is rejected; otherwise it redirects to
	 * the install page.
	 */
	public String onInstallApp()
	{
		logger.debug("onInstallApp()");

		if (!checkInstallApp(false))
			return "";

		return "/content/appmanagement/installApp.xhtml?faces-redirect=true";
	}

	public boolean checkUninstallApp(boolean methodCallByUi)
	{
		boolean status = false;

		if (SecurityUtilities.hasUserSufficientRights("SOFTWARE_UNINSTALL")
				&& !sessionInformation.isMtaWorkingInMtaAccount() && !isShowWinPhone())
			status = true;

		if (!status && !methodCallByUi)
			SecurityUtilities.rejectRequest();

		return status;
	}

	/**
	 * Same pattern as onInstallApp, for the uninstall page.
	 */
	public String onUninstallApp()
	{
		logger.debug("onUninstallApp()");

		if (!checkUninstallApp(false))
			return "";

		return "/content/appmanagement/uninstallApp.xhtml?faces-redirect=true";
	}

	/**
	 * Same effect as onCancelDeleteDialog.
	 */
	public void onCancelDialogAction()
	{
		showDeleteDialog = false;
	}

	/**
	 * Only opens the dialog; the import itself runs in onConfirmImportVppApps.
	 */
	public void onImportVppApps()
	{
		logger.debug("onImportVppApps()");

		showImportVppAppsDialog  = true;
	}

	/**
	 * Collects the store ids already listed, fetches the VPP assets and creates one iosLink app
	 * for each asset not yet present, then reloads the list. A failure before the loop queues a
	 * message and returns without reloading. Failures for single assets do not stop the loop.
	 */
	public void onConfirmImportVppApps()
	{
		logger.debug("onConfirmImportVppApps()");

		showImportVppAppsDialog  = false;

		// list all ids of existing apps
		List<String> existingAdamIds = new ArrayList<>(applications.size());

		for (App app : applications)
		{
			if (AppType.iosLink.equals(app.getAppType()))
			{
				String adamId = appleVppService.getAdamIdOrEmptyFromAppLink(app.getFileUrl());

				if (adamId != null && !adamId.isEmpty())
					existingAdamIds.add(adamId);
			}
		}

		List<AssetJson> assets = null;

		try
		{
			// An unavailable service raises the same exception as a connection failure, so both
			// get the connection-error message.
			if (!appleVppService.isVppAvailable())
			{
				throw  new AppleVPPWebserviceInterfaceException();
			}

			assets = appleVppService.getAssets();
		}
		catch (AppleVPPWebserviceInterfaceException e)
		{
			logger.error("There is an error accessing the apple vpp web service", e);
			Utilities.addGlobalMessageToContext("apple_vpp_error_connection_error",
				"apple_vpp_error_connection_error", FacesMessage.SEVERITY_ERROR);

			return;
		}
		catch (AppleVPPException e)
		{
			// Error numbers 9601 and 9622 both clear hasStoken and differ only in the message key.
			// Any other number gets the generic error. Every branch returns before the list
			// reload.
			if (e.getErrorCode().getErrorNumber() == 9601)
			{
				logger.error("The Apple VPP service requires a valid s-token", e);
				hasStoken = false;
				Utilities.addGlobalMessageToContext("apple_vpp_error_login_required",
					"apple_vpp_error_login_required",
					FacesMessage.SEVERITY_ERROR);

				return;
			}
			else if (e.getErrorCode().getErrorNumber() == 9622)
			{
				logger.error("The Apple VPP service requires a valid s-token", e);
				hasStoken = false;
				Utilities.addGlobalMessageToContext("apple_vpp_error_token_invalid",
					"apple_vpp_error_token_invalid",
					FacesMessage.SEVERITY_ERROR);

				return;
			}
			else
			{
				logger.error("There is an error accessing the apple vpp web service", e);
				Utilities.addGlobalMessageToContext("error_occurred",
					"error_occurred", FacesMessage.SEVERITY_ERROR);

				return;
			}
		}

		// A null or empty asset list skips creation but still reloads the list and reports the
		// changes as saved.
		if (assets == null || assets.isEmpty())
		{
			// nothing to do
		}
		else
		{
			// The country is read once from the customer property apple.vpp.stoken.country and
			// passed with each id to the store lookup.
			Customer customer = customerService.get(sessionInformation.getCustomerId());
			String country = customer.getPropertyValue("apple.vpp.stoken.country");

			for (AssetJson asset : assets)
			{
				String adamId = asset.getAdamIdStr();

				// filter already existing apps
				if (existingAdamIds.contains(adamId))
					continue;

				IosResult result;
				App app;
				AppSearchResult appSearchResult;

				// Device groups and iOS OS entries are fetched again for each asset that passes
				// the filter. Each new app is recommended to every listed device group and bound
				// to every listed iOS OS.
				List <DeviceGroup> deviceGroups = deviceGroupService.listDeviceGroups();
				List<Os> oss = osService.list(OsPlatform.ios);

				app= applicationService.create(AppType.iosLink);

				try
				{
					// If this lookup throws, nothing below in the try runs, so save is not reached
					// for that asset.
					result =  iosAppSearch.getIosResultByAppStoreId(adamId, country);

					// wrap the iOS search result to read name, store link and genre
					appSearchResult = new AppSearchResult(result);

					app.setName(appSearchResult.getName());
					app.setDescription("");
					app.setVersion("AppStore");
					// The identifier is the bundle id from the lookup, not the store id, and the
					// save error logs below print this value.
					app.setIdentifier(result.getBundleId());
					app.setFileUrl(appSearchResult.getStoreLink());
					app.setManaged(false);
					app.setCategory(appSearchResult.getGenre());

					app.setAssignedRecommendedDeviceGroups(deviceGroups);
					app.setOss(oss);

					applicationService.save(app, sessionInformation.getUserName());
				}
				catch (AppSearchException e)
				{
					logger.error("could not get app for id " + adamId);
					continue;
				}
				catch (ConcurrentModificationException e)
				{
					logger.error("could not save app with id " + app.getIdentifier() + " - Concurrency issue", e);
					Utilities.addGlobalMessageToContext("error_occurred",
						"error_occurred", FacesMessage.SEVERITY_ERROR);
				}
				catch (PersistenceOperationException e)
				{
					logger.error("could not save app with id " + app.getIdentifier() + " - database error", e);
					Utilities.addGlobalMessageToContext("error_occurred",
						"error_occurred", FacesMessage.SEVERITY_ERROR);
				}
				catch (NoSuchAlgorithmException e)
				{
					// The same random id goes into the log line and the fired ErrorEvent, so the
					// two can be matched.
					String errid = UUID.randomUUID().toString();
					logger.error("[id=" + errid + "] could not save app with id " + app.getIdentifier() + " - required checksum algorithm does not exist", e);

					errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(),
							sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH,
							"could not save app with id " + app.getIdentifier() + " - required checksum algorithm does not exist",
							ErrorEvent.ErrorCategory.OTHER, errid));

					Utilities.addGlobalMessageToContext("error_occurred",
						"error_occurred", FacesMessage.SEVERITY_ERROR);
				}
				catch (NonUniqueException e)
				{
					logger.error("could not save app with id " + app.getIdentifier() + " - entity already exists", e);
					Utilities.addGlobalMessageToContext("app_already_exists_name_version_platform",
						"app_already_exists_name_version_platform",
						FacesMessage.SEVERITY_ERROR);
				}
			} // end of for loop
		}

		try
		{
			// Runs after the loop even when single saves failed, so the list shows whatever was
			// saved.
			applications = applicationService.listByPlatform(sessionInformation.getPlatform());
		}
		catch (PersistenceOperationException e)
		{
			logger.error("could not load app list for " + sessionInformation.getUserName() + " - database error");
			Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);

			applications = new ArrayList<>();
		}
		catch (ConcurrentModificationException e)
		{
			logger.error("could not load app list for " + sessionInformation.getUserName() + " - concurrency issue");
			Utilities.addGlobalMessageToContext("error_occurred",
				"error_occurred", FacesMessage.SEVERITY_ERROR);

			applications = new ArrayList<>();
		}

		// Queued even when some assets failed or the reload failed.
		Utilities.addGlobalMessageToContext("general_modifications_saved",
						"general_modifications_saved", FacesMessage.SEVERITY_INFO);
	}

	public void onCancelImportVppApps()
	{
		logger.debug("onCancelImportVppApps()");

		showImportVppAppsDialog  = false;
	}

	/**
	 * Builds a new converter on each call and passes null for the faces context and component, so
	 * getAsString must work without them. It returns the converter's text for the app's type.
	 */
	public String appTypeFilter(App app)
	{
		ApplicationTypeToDescConverter converter = new ApplicationTypeToDescConverter();
		return converter.getAsString(null, null, app.getAppType());
	}

	// Getter / Setter

	public List<App> getApplications()
	{
		return applications;
	}

	public void setApplications(List<App> applications)
	{
		this.applications = applications;
	}

	public List<App> getFilteredApplications() {
		return filteredApplications;
	}

	public void setFilteredApplications(List<App> filteredApplications) {
		this.filteredApplications = filteredApplications;
	}

	public App getTmpApp()
	{
		return tmpApp;
	}

	public void setTmpApp(App tmpApp)
	{
		this.tmpApp = tmpApp;
	}

	public boolean isShowDeleteDialog()
	{
		return showDeleteDialog;
	}

	public void setShowDeleteDialog(boolean showDeleteDialog)
	{
		this.showDeleteDialog = showDeleteDialog;
	}

	public boolean isShowAndroid()
	{
		return showAndroid;
	}

	public void setShowAndroid(boolean showAndroid)
	{
		this.showAndroid = showAndroid;
	}

	public boolean isShowIos()
	{
		return showIos;
	}

	public void setShowIos(boolean showIos)
	{
		this.showIos = showIos;
	}

	public boolean isShowWinPhone() {
		return showWinPhone;
	}

	public void setShowWinPhone(boolean showWinPhone) {
		this.showWinPhone = showWinPhone;
	}

	public boolean isShowNotDeletableAssignedObjectsDialog()
	{
		return showNotDeletableAssignedObjectsDialog;
	}

	public void setShowNotDeletableAssignedObjectsDialog(boolean showNotDeletableAssignedObjectsDialog)
	{
		this.showNotDeletableAssignedObjectsDialog = showNotDeletableAssignedObjectsDialog;
	}

	public boolean isShowNotDeletablePartOfTaskBundleDialog()
	{
		return showNotDeletablePartOfTaskBundleDialog;
	}

	public void setShowNotDeletablePartOfTaskBundleDialog(boolean showNotDeletablePartOfTaskBundleDialog)
	{
		this.showNotDeletablePartOfTaskBundleDialog = showNotDeletablePartOfTaskBundleDialog;
	}

	public boolean isHasStoken()
	{
		return hasStoken;
	}

	public void setHasStoken(boolean hasStoken)
	{
		this.hasStoken = hasStoken;
	}

	public boolean isShowImportVppAppsDialog()
	{
		return showImportVppAppsDialog;
	}

	public void setShowImportVppAppsDialog(boolean showImportVppAppsDialog)
	{
		this.showImportVppAppsDialog = showImportVppAppsDialog;
	}

	/**
	 * Get the maximum file size of all apps for Android in MB.
	 * @return  the maximum file size in MB
	 */
	public double getAppFileSizeMbAndroid()
	{
		// Looked up for the session customer on each call rather than cached in the bean.
		Long customerId = sessionInformation.getCustomerId();
		return customerService.getAppFileSizeMbAndroid(customerId);
	}

	/**
	 * Get the maximum file size of all apps for iOS in MB.
	 * @return  the maximum file size in MB
	 */
	public double getAppFileSizeMbIos()
	{
		// Same lookup as the Android variant, using the customer's iOS limit.
		Long customerId = sessionInformation.getCustomerId();
		return customerService.getAppFileSizeMbIos(customerId);
	}
}
