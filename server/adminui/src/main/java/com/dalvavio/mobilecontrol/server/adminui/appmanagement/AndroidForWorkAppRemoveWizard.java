/*
 * Wizard that removes an app from Android devices or device groups, built on the InstallWizard
 * base class and using the selection fields and services it inherits. init switches the base into
 * uninstall mode for Android, loads the device groups and sets the device filter to AFW
 * profile-owned devices. The showDeviceSelection flag chooses between device and group selection.
 * Both the removable-app lookup and the final uninstall branch on it, so the app choices and the
 * uninstall target come from the same selection. Finishing hands the ids, the chosen app, the
 * execution date and session data to AppUninstallWizard, then redirects to the task view.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.dalvavio.mobilecontrol.server.adminui.template.InstallWizard;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.core.appuninstall.AppUninstallWizard;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@ViewScoped
@Named( "afwAppRemoveWizard" )
public class AndroidForWorkAppRemoveWizard extends InstallWizard implements Serializable {

    private static final Logger LOGGER = Logger.getLogger( AndroidForWorkAppRemoveWizard.class );

    private static final long serialVersionUID = 7562784597785876149L;

    @Inject
    private UserBean userBean;
    @Inject
    private SessionParams params;
    @Inject
    private AppUninstallWizard appUninstallWizard;
    @Inject
    private SessionInformation sessionInfo;

    @Override
    @PostConstruct
    public void init() {
        LOGGER.debug( "init()" );

        // super.init runs first so the assignments below override whatever defaults the base sets.
        super.init();
        uninstallAppWizard = true;
        platform = OsPlatform.android;
        executionMode = "0";
        setShowDeviceSelection( true );

        try {
            // If loading fails, deviceGroups keeps its previous value, an error message is added,
            // and init still goes on to set up the device filter.
            deviceGroups = deviceGroupService.listDeviceGroups();
        }
        catch ( PersistenceOperationException e ) {
            Utilities.addGlobalMessageToContext( "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR );
            LOGGER.error( "database error", e );
        }

        // Passes the Android platform and the AFW profile-owned management type to the base device
        // filter.
        initDeviceFilter( platform, ManagementType.AFW_PROFILE_OWNED );
    }

    @Override
    public void onGoToGroupsSelection() {

        LOGGER.debug( "onGoToGroupsSelection()" );
        // Only flips the selection mode; the current device and group selections are left as they
        // are.
        setShowDeviceSelection( false );
    }

    @Override
    public void onGoToDeviceSelection() {

        LOGGER.debug( "onGoToDeviceSelection()" );
        setShowDeviceSelection( true );
    }

    /**
     * Legt die Deinstallation der gewaehlten App fuer die gewaehlten Geraete oder Gruppen an
     * und wechselt zur Taskansicht.
     *
     * @return url der Taskansicht
     */
    @Override
    public String onFinishElementToInstallWizard() {

        LOGGER.debug( "onFinishElementToInstallWizard()" );
        // The execution date is built with the logged-in user's time zone, so the chosen time is
        // read in that zone.
        Date execDate = getExecDate( userBean.getTimeZone() );

        // The same flag as in initInstalledApps picks devices or groups, so the uninstall targets
        // the selection the app list was built from.
        if ( isShowDeviceSelection() ) {
            // device list selection
            List<Long> ids = new ArrayList<>();
            for ( Device device : selectedDevices ) {
                ids.add( device.getDeviceId() );
            }

            // Device ids, the chosen app, the date, customer id, user name and transition creator
            // are all passed through to AppUninstallWizard.
            appUninstallWizard.uninstallAppForDevices( ids, this.selectedInstalledApp, execDate, sessionInfo.getCurrentCustomerId(),
                    sessionInfo.getLoggedInUserName(), sessionInformation.getTransitionCreator() );
        }
        else {
            // device group selection
            List<Long> ids = new ArrayList<>();
            for ( DeviceGroup group : selectedDeviceGroups ) {
                ids.add( group.getDeviceGroupId() );
            }
            // The group variant also receives the platform, which init fixes to Android.
            appUninstallWizard.uninstallAppForGroups( ids, this.selectedInstalledApp, execDate,
                    sessionInfo.getCurrentCustomerId(), sessionInfo.getLoggedInUserName(), sessionInformation.getTransitionCreator(), platform );
        }

        // Stores smc_param_objectId with value 1 in the session params before the redirect outcome
        // is returned.
        params.addRequestParameter( "smc_param_objectId", "1" );
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }

    /**
     * Filtert Geraete nach dem Zeitpunkt, zu dem sie zuletzt gesehen wurden.
     */
    @Override
    public boolean onFilterByLastSeen( Object value, Object filter, Locale locale ) {
        LOGGER.debug( "onFilterByLastSeen()" );

        return Utilities.onFilterDeviceByLastSeen( value, filter, locale );
    }

    @Override
    protected void initInstalledApps() {
        // Builds the list of removable apps from whichever selection is active, by collecting the
        // device or group ids and asking deviceService.
        if ( isShowDeviceSelection() ) {

            List<Long> ids = new ArrayList<>( selectedDevices.size() );
            for ( Device device : selectedDevices ) {
                ids.add( device.getDeviceId() );
            }

            try {
                // init always sets the platform to Android, so the Android lookup is the branch
                // taken; for any other platform installedApps is left unchanged.
                if ( OsPlatform.android.equals( platform ) ) {
                    installedApps = deviceService.listOfRemovableAndroidAppsByDevices( ids );
                }
                else if ( OsPlatform.ios.equals( platform ) ) {
                    installedApps = deviceService.listOfRemovableIosAppsByDevices( ids );
                }
            }
            catch ( OperationFailedException e ) {
                // On failure the device branch clears the app list, so the page offers no apps
                // instead of the previous results.
                installedApps = new ArrayList<>();
                Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
                LOGGER.error( "init installed apps failed", e );
            }

        }
        else {

            List<Long> ids = new ArrayList<>( selectedDeviceGroups.size() );

            for ( DeviceGroup group : selectedDeviceGroups ) {
                ids.add( group.getDeviceGroupId() );
            }
            try {
                if ( OsPlatform.android.equals( platform ) ) {
                    installedApps = deviceService.listOfRemovableAndroidAppsByDeviceGroups( ids );
                }
                else if ( OsPlatform.ios.equals( platform ) ) {
                    installedApps = deviceService.listOfRemovableIosAppsByDeviceGroups( ids );
                }
            }
            catch ( Exception ofe ) {
                Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
                LOGGER.error( "could not load installed apps for selected groups", ofe );
            }

        }
    }

    @Override
    public OsPlatform getPlatform() {
        return platform;
    }

}
