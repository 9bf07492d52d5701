/*
 * Runs a view-scoped JSF wizard that sends install or update commands for one approved managed
 * Android app to chosen devices or device groups. init loads the app whose id the session holds,
 * limits the device filter to profile-owned Android devices and loads the device groups. Lookup
 * failures only post a global message and leave the app null. The page switches between device and
 * group selection, and finishing passes the selected ids, the execution date and session data to
 * the injected install wizard, then redirects to the task view.
 */
package com.dalvavio.mobilecontrol.server.adminui.appmanagement;

import com.dalvavio.mobilecontrol.server.adminui.template.InstallWizard;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.AppInstallWizard;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.afw.ApprovedAfwAppService;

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

/**
 * Controller für den Wizard zur Übermittlung von Befehlen an ein Gerät, die mit "Android at Work" verteilten
 * Android-Produktiv-Apps zu installieren oder zu updaten
 */
@Named( "afwAppTransferWizard" )
@ViewScoped
public class AndroidForWorkAppTransferWizard extends InstallWizard implements Serializable
{
    private static final Logger LOGGER = Logger.getLogger( AndroidForWorkAppTransferWizard.class );
    private static final long serialVersionUID = 2350828536014683797L;

    @Inject
    private ApprovedAfwAppService afwAppService;

    @Inject
    private UserBean userBean;

    @Inject
    private SessionParams params;

    @Inject
    private AppInstallWizard appInstallWizard;

    @Inject
    private SessionInformation sessionInfo;

    /**
     * Set once in init and null when the lookup failed, which makes onFinishElementToInstallWizard
     * stop early.
     */
    private ApprovedAfwApp app;

    @Override
    @PostConstruct
    public void init()
    {
        LOGGER.debug( "init()" );
        super.init();

        Long appId = sessionInfo.getApprovedAfwManagedObjectId();

        try
        {
            app = afwAppService.get( appId );
            // Platform and device filter are set only when the app was found, because both sit
            // inside the try block after the lookup.
            platform = OsPlatform.android;
            initDeviceFilter( platform, ManagementType.AFW_PROFILE_OWNED );

        }
        catch ( ObjectNotFoundException e )
        {
            LOGGER.error( "could not find app with id " + appId );
            Utilities.addGlobalMessageToContext( "could_not_find", FacesMessage.SEVERITY_ERROR );
        }
        catch ( PersistenceOperationException e )
        {
            LOGGER.trace( e );
            LOGGER.error( "could not find app with id " + appId + " - database error" );
            Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
        }

        // The string flags start as "0"; sendManagedSettingsOnly is later turned into a boolean by
        // BooleanParser.isValueTrue when finishing.
        sendManagedSettingsOnly = "0";
        executionMode = "0";

        // Device selection is the default mode, and this flag alone decides on finish whether
        // devices or groups are used.
        setShowDeviceSelection( true );
        try
        {
            // A failed group load is only reported, so deviceGroups keeps whatever the superclass
            // left in it.
            deviceGroups = deviceGroupService.listDeviceGroups();
        }
        catch ( PersistenceOperationException e )
        {
            Utilities.addGlobalMessageToContext( "devicegroup_could_not_load_list", FacesMessage.SEVERITY_ERROR );
            LOGGER.error( "database error", e );
        }

    }

    @Override
    public void onGoToGroupsSelection()
    {
        LOGGER.debug( "onGoToGroupsSelection()" );
        // Only the list for the current mode is read on finish, so groups picked earlier are
        // ignored after switching back to devices, and the reverse.
        setShowDeviceSelection( false );
    }

    @Override
    public void onGoToDeviceSelection()
    {
        LOGGER.debug( "onGoToDeviceSelection()" );
        setShowDeviceSelection( true );
    }

    @Override
    public String onFinishElementToInstallWizard()
    {
        LOGGER.debug( "onFinishElementToInstallWizard()" );

        // A null return is a JSF outcome that keeps the user on the current view and shows the
        // error message.
        if ( app == null )
        {
            Utilities.addGlobalMessageToContext( "could_not_find", FacesMessage.SEVERITY_ERROR );
            return null;
        }

        // The execution date is built by the inherited getExecDate in the logged-in user's time
        // zone.
        Date execDate = getExecDate( userBean.getTimeZone() );

        if ( isShowDeviceSelection() )
        {
            List<Long> ids = new ArrayList<>();

            // An empty selection yields an empty id list, which is passed on unchanged.
            for ( Device device : selectedDevices )
            {
                ids.add( device.getDeviceId() );
            }

            appInstallWizard.installAppForDevices( ids, app.getManagedObjectId(), BooleanParser.isValueTrue(
                sendManagedSettingsOnly ), execDate, sessionInfo.getCurrentCustomerId(),
                sessionInfo.getLoggedInUserName(), sessionInfo.getTransitionCreator() );
        }
        else
        {
            List<Long> ids = new ArrayList<>();

            for ( DeviceGroup group : selectedDeviceGroups )
            {
                ids.add( group.getDeviceGroupId() );
            }

            appInstallWizard.installAppForGroups( ids, app.getManagedObjectId(), BooleanParser.isValueTrue(
                sendManagedSettingsOnly ), execDate, sessionInfo.getCurrentCustomerId(),
                sessionInfo.getLoggedInUserName(), sessionInfo.getTransitionCreator() );
        }
        // The parameter is added before the redirect so the task view can read it from the session
        // parameters.
        params.addRequestParameter( "smc_param_objectId", "1" );

        // The faces-redirect flag makes JSF send a browser redirect instead of a forward.
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }

    @Override
    public boolean onFilterByLastSeen( Object value, Object filter, Locale locale )
    {
        LOGGER.debug( "onFilterByLastSeen()" );
        // Delegates to the shared last-seen filter so this table filters the same way as the other
        // device lists.
        return Utilities.onFilterDeviceByLastSeen( value, filter, locale );
    }

    @Override
    public OsPlatform getPlatform()
    {
        return platform;
    }

    public void setPlatform( OsPlatform platform )
    {
        // Overwrites the Android platform that init set.
        this.platform = platform;
    }
}
