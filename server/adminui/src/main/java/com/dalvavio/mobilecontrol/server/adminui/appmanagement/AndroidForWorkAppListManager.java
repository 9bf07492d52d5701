/*
 * Backing bean for the page that lists approved Android for Work apps, kept alive for one JSF
 * view. On creation, init loads the app list and the current customer, and disables each of the
 * two sync buttons when AFWUtils says its last run was too recent. Navigation actions check a
 * permission first and then return either an empty outcome, which keeps the current view, or a
 * redirect target. Each sync action takes two steps: the first sets a flag that shows a
 * confirmation dialog, then confirm or cancel clears it. Confirm also starts the service call and
 * disables the button for the rest of the view.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWUtils;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.afw.ApprovedAfwAppService;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named( "androidForWorkAppListManager" )
@ViewScoped
public class AndroidForWorkAppListManager implements Serializable {

    private static final long serialVersionUID = -3303557673790751339L;

    private static final Logger LOGGER = Logger.getLogger( AndroidForWorkAppListManager.class );

    @Inject
    private SessionParams params;
    @Inject
    private SessionInformation sessionInformation;
    @Inject
    private ApprovedAfwAppService approvedAfwAppService;
    @Inject
    private CustomerService customerService;

    /**
     * All approved apps shown in the table; replaced by an empty list when loading fails, so the
     * page never receives null from init.
     */
    private List<ApprovedAfwApp> applications;
    /**
     * Written back by the page through its setter and only passed through here; stays null until
     * the page sets it.
     */
    private List<ApprovedAfwApp> filteredApplications;

    private ApprovedAfwApp tmpApp;

    private boolean showSyncAfwAppsConfirmationDialog;
    private boolean showSyncPlaystoreConfirmationDialog;
    /**
     * True means the matching sync button is disabled; set in init from the customer's last sync
     * time and forced to true once a sync is confirmed.
     */
    private boolean disableSyncAfwApps;
    private boolean disableSyncPlaystore;

    @PostConstruct
    public void init() {
        LOGGER.debug( "init()" );

        try {
            // The list is loaded first, but if the customer lookup below fails, the catch still
            // replaces it with an empty list and both disable flags keep their default false.
            applications = approvedAfwAppService.list();

            // Loads the current customer, passing the customerProperties metamodel attribute along
            // with the id.
            Customer c = customerService.get( sessionInformation.getCurrentCustomerId(), Customer_.customerProperties );
            // The AFWUtils checks answer whether enough time has passed since the last run, so the
            // disable flag is their negation: true from the check means an enabled button.
            disableSyncAfwApps = !AFWUtils.isLastApprovedAppSyncLongEnoughAgo( c );
            disableSyncPlaystore = !AFWUtils.isLastUpdatePlayStoreLongEnoughAgo( c );

        }
        catch ( PersistenceOperationException e ) {
            LOGGER.error( "could not load approved afw app list for " + sessionInformation.getLoggedInUserName() + " - database error" );
            Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
            // An empty list lets the table render with no rows after the error message is shown.
            applications = new ArrayList<>();
        }
    }

    /**
     * Pruefung ob software-update erlaubt
     */
    public boolean checkSoftwareUpdate( boolean methodCallByUi ) {
        // methodCallByUi is passed through unchanged, so SecurityUtilities decides what a failed
        // check does.
        return SecurityUtilities.hasUserSufficientRights( "SOFTWARE_UPDATE", methodCallByUi );
    }

    /**
     * pruefung ob detail-seite angezeigt werden darf
     */
    public boolean checkSoftwareShow( boolean methodCallByUi ) {
        return SecurityUtilities.hasUserSufficientRights( "SOFTWARE_SHOW", methodCallByUi );
    }

    public String onInstallApp() {
        LOGGER.debug( "onInstallApp()" );

        // check permissions
        if ( !checkInstallApp( false ) ) {
            return "";
        }

        return "/content/appmanagement/installAfwApp.xhtml?faces-redirect=true";
    }

    public String onUninstallApp() {
        LOGGER.debug( "onUninstallApp()" );

        // check permissions
        if ( !checkUninstallApp( false ) ) {
            return "";
        }

        return "/content/appmanagement/uninstallAfwApp.xhtml?faces-redirect=true";
    }

    public String onShowApplication() {
        LOGGER.debug( "onShowApplication()" );

        // read request parameters
        params.copyRequestParameters( FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap() );

        Long managedObjectId = sessionInformation.getApprovedAfwManagedObjectId();
        Boolean editMode = params.getParamAsBoolean( "smc_param_editMode" );

        // With no managed object id, no right is checked and the redirect is always returned; with
        // an id, editMode false needs SOFTWARE_SHOW and true needs SOFTWARE_UPDATE.
        if ( ( managedObjectId != null ) && !editMode ) {
            if ( !checkSoftwareShow( false ) ) {
                return "";
            }
        }
        else if ( ( managedObjectId != null ) && editMode ) {
            if ( !checkSoftwareUpdate( false ) ) {
                return "";
            }
        }

        return "/content/appmanagement/showApprovedApp.xhtml?faces-redirect=true";
    }

    public boolean checkInstallApp( boolean methodCallByUi ) {
        boolean status = false;
        // Both the SOFTWARE_INSTALL right and a false isMtaWorkingInMtaAccount are required.
        if ( SecurityUtilities.hasUserSufficientRights( "SOFTWARE_INSTALL" ) && !sessionInformation.isMtaWorkingInMtaAccount() ) {
            status = true;
        }

        // Only calls from actions reject the request; UI calls just receive false, for example to
        // hide or disable a control.
        if ( !status && !methodCallByUi ) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Returns true if the currently logged in user has rights to uninstall apps. Rejects the request otherwise.
     *
     * @return true if the user has rights to uninstall apps
     */
    public boolean checkUninstallApp( boolean methodCallByUi ) {
        boolean status = false;
        if ( SecurityUtilities.hasUserSufficientRights( "SOFTWARE_UNINSTALL" ) && !sessionInformation.isMtaWorkingInMtaAccount() ) {
            status = true;
        }

        if ( !status && !methodCallByUi ) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Returns whether the user has the rights to synchronize the list of android for work apps with Google. Always true
     * right now.
     *
     * @return true if the user has rights to sync approved Android for Work apps with Google
     */
    public boolean checkSyncAfwApps( boolean methodCallByUi ) {
        return true;
    }

    /**
     * Returns whether the user has the rights to change the app layout in the Google Play store.
     *
     * @param methodCallByUi whether the call comes from the UI; not evaluated here. Always true right now.
     * @return true if the user has the rights to change the app layout in the Google Play store
     */
    public boolean checkSyncPlaystoreLayout( boolean methodCallByUi ) {
        return true;
    }

    public String onSyncAfwApps() {
        LOGGER.debug( "onChangeMultipleDeviceGroup()" );

        // check permissions
        if ( !checkSyncAfwApps( false ) ) {
            return "";
        }

        // The empty outcome keeps the same view, so this view-scoped flag survives and the page
        // can show the dialog.
        showSyncAfwAppsConfirmationDialog = true;
        return "";
    }

    public String onConfirmSyncAfwAppsDialog() {
        LOGGER.debug( "onConfirmSyncAfwAppsDialog()" );

        // The dialog is closed before the service call, and the button is disabled after it, so
        // the same view cannot start a second sync; a new view recomputes the flag in init.
        showSyncAfwAppsConfirmationDialog = false;
        approvedAfwAppService.synchronizeApprovedApps();
        disableSyncAfwApps = true;
        Utilities.addGlobalMessageToContext( "appl_software_afw_synchronizationStarted", FacesMessage.SEVERITY_INFO );
        return "";
    }

    /**
     * Hides the popup that asks if the user wants to synchronize the list of Android apps for work
     *
     * @return action string
     */
    public String onCancelSyncAfwAppsDialog() {
        LOGGER.debug( "onCancelSyncAfwAppsDialog()" );

        showSyncAfwAppsConfirmationDialog = false;
        return "";
    }

    public String onSyncPlaystoreLayout() {
        LOGGER.debug( "onChangeMultipleDeviceGroup()" );

        // check permissions
        if ( !checkSyncAfwApps( false ) ) {
            return "";
        }

        // Same two-step pattern as the app sync: this flag only opens the dialog, and the update
        // is started by onConfirmSyncPlaystoreDialog.
        showSyncPlaystoreConfirmationDialog = true;
        return "";
    }

    public String onConfirmSyncPlaystoreDialog() {
        LOGGER.debug( "onConfirmSyncPlaystoreDialog()" );

        showSyncPlaystoreConfirmationDialog = false;
        approvedAfwAppService.updatePlaystoreLayout();
        // Stays disabled for this view; init decides again from the customer's last update time
        // when the page is next created.
        disableSyncPlaystore = true;
        Utilities.addGlobalMessageToContext( "appl_software_afw_playstoreLayoutUpdateStarted", FacesMessage.SEVERITY_INFO );
        return "";
    }

    public String onCancelsyncPlaystoreDialog() {
        LOGGER.debug( "onCancelsyncPlaystoreDialog()" );

        // Closing the dialog is the only effect; the update is not started and the disable flag is
        // unchanged.
        showSyncPlaystoreConfirmationDialog = false;
        return "";
    }

    /**
     * Returns the url to the application list
     *
     * @return url string to the application list
     */
    public String onBackToAppList() {
        LOGGER.debug( "onBackToAppList()" );

        // The result is the list page path with faces-redirect=true added as a query parameter by
        // RequestUrlBuilder.
        RequestUrlBuilder rub = new RequestUrlBuilder( "/content/appmanagement/listApplications.xhtml" );
        rub.addParameter( "faces-redirect", "true" );

        return rub.buildUrl();
    }

    public List<ApprovedAfwApp> getApplications() {
        return applications;
    }

    public void setApplications( List<ApprovedAfwApp> applications ) {
        this.applications = applications;
    }

    public List<ApprovedAfwApp> getFilteredApplications() {
        return filteredApplications;
    }

    public void setFilteredApplications( List<ApprovedAfwApp> filteredApplications ) {
        this.filteredApplications = filteredApplications;
    }

    public ApprovedAfwApp getTmpApp() {
        return tmpApp;
    }

    public void setTmpApp( ApprovedAfwApp tmpApp ) {
        this.tmpApp = tmpApp;
    }

    public boolean isShowSyncAfwAppsConfirmationDialog() {
        return showSyncAfwAppsConfirmationDialog;
    }

    public void setShowSyncAfwAppsConfirmationDialog( boolean showSyncAfwAppsConfirmationDialog ) {
        this.showSyncAfwAppsConfirmationDialog = showSyncAfwAppsConfirmationDialog;
    }

    public boolean isShowSyncPlaystoreConfirmationDialog() {
        return showSyncPlaystoreConfirmationDialog;
    }

    public void setShowSyncPlaystoreConfirmationDialog( boolean showSyncPlaystoreConfirmationDialog ) {
        this.showSyncPlaystoreConfirmationDialog = showSyncPlaystoreConfirmationDialog;
    }

    public boolean isDisableSyncAfwApps() {
        return disableSyncAfwApps;
    }

    public void setDisableSyncAfwApps( boolean disableSyncAfwApps ) {
        this.disableSyncAfwApps = disableSyncAfwApps;
    }

    public boolean isDisableSyncPlaystore() {
        return disableSyncPlaystore;
    }

    public void setDisableSyncPlaystore( boolean disableSyncPlaystore ) {
        this.disableSyncPlaystore = disableSyncPlaystore;
    }
}
