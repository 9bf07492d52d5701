/*
 * Runs a view-scoped wizard that uninstalls one chosen installed profile from selected devices or
 * device groups of the session's profile platform. init reads the platform from the session and
 * checks the user's rights for it. It then loads the OS list and device groups and seeds the
 * device filter. The showDeviceSelection flag, switched by the two navigation handlers, decides
 * whether device ids or group ids are used. Both listing installed profiles and the final
 * submission read it. onFinishElementToInstallWizard passes the collected ids,
 * selectedInstalledProfile, the execution date and the session identity to ProfileUninstallWizard,
 * then redirects to the task view.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles;

import com.dalvavio.mobilecontrol.server.adminui.template.InstallWizard;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.core.profileuninstall.ProfileUninstallWizard;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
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

@ViewScoped
@Named("profileUninstallWizardUI")
public class ProfileUninstallWizardUI extends InstallWizard implements Serializable {

    private static final long serialVersionUID = 147533361479843667L;

    @Inject
    private UserBean userBean;

    @Inject
    private SessionParams params;

    @Inject
    protected OsService osService;

    @Inject
    private ProfileUninstallWizard profileUninstallWizard;

    @Inject
    private SessionInformation sessionInfo;

    @Override
    @PostConstruct
    public void init() {
        logger.debug("init()");
        super.init();
        // Set before the rights check, so the flag holds even when init returns early.
        uninstallProfileWizard = true;
        // Must be read before checkUninstallRights, which branches on this value, and before the
        // OS list load that filters by it.
        platform = sessionInfo.getProfileType();

        // A rejected check has added an error message and redirected to that platform's profile
        // list. The OS list, device groups and device filter are then left unset for this view.
        if (!checkUninstallRights()) {
            return;
        }

        executionMode = "0";
        // Device selection is the starting path; initInstalledProfiles and
        // onFinishElementToInstallWizard both branch on this flag.
        setShowDeviceSelection(true);

        List<Os> osList;

        // load os list
        try {
            // Only operating systems of the session's platform are listed, so the device filter
            // offers just that platform.
            osList = osService.list(platform);
        } catch (PersistenceOperationException e) {
            logger.error("could not load osList for " + sessionInfo.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            // An empty list, not null, lets initDeviceFilter run unchanged after a load failure.
            osList = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load osList for " + sessionInfo.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            osList = new ArrayList<>();
        }

        // load device groups
        try {
            // Unlike the OS list, no fallback is assigned on failure, so deviceGroups keeps
            // whatever value it held before.
            deviceGroups = deviceGroupService.listDeviceGroups();
        } catch (PersistenceOperationException e) {
            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("database error", e);
        } catch (ConcurrentModificationException e) {
            Utilities.addGlobalMessageToContext("devicegroup_could_not_load_list", "devicegroup_could_not_load_list",
                    FacesMessage.SEVERITY_ERROR);
            logger.error("concurrency error", e);
        }

        // initialize device filter with the os list
        initDeviceFilter(osList, true);
    }

    /**
     * Checks the user's right to uninstall profiles of the session's platform. A rejected branch
     * adds an error message and redirects to that platform's profile list. Windows phone and
     * Windows desktop are always rejected, whatever the user's rights.
     *
     * @return true if the wizard may start
     */
    protected boolean checkUninstallRights() {
        // Any platform not matched below, null included, reaches the final return true without a
        // rights check, since equals on a constant never throws on null.
        if (OsPlatform.ios.equals(platform)) {
            // check user rights
            if (!SecurityUtilities.hasUserSufficientRights("IPHONE_PROFILE_UNINSTALL", true)) {
                logger.error("user has insufficient rights. could not start profile uninstall UI wizard.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/ios/listProfiles.xhtml");

                return false;
            }
        } else if (OsPlatform.android.equals(platform)) {
            if (!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UNINSTALL", true)) {
                logger.error("user has insufficient rights. could not start profile uninstall UI wizard.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");

                return false;
            }
        } else if (OsPlatform.windowsphone.equals(platform)) {
            logger.error("unsupported platform windowsphone.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/winphone/listProfiles.xhtml");

            return false;
        } else if (OsPlatform.windowsdesktop.equals(platform)) {
            logger.error("unsupported platform windowsdesktop.");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/profiles/windesktop/listProfiles.xhtml");

            return false;
        }
        return true;
    }

    @Override
    @PreDestroy
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onGoToGroupsSelection() {
        logger.debug("onGoToGroupsSelection()");
        setShowDeviceSelection(false);
    }

    @Override
    public void onGoToDeviceSelection() {
        logger.debug("onGoToDeviceSelection()");
        setShowDeviceSelection(true);
    }

    @Override
    public String onFinishElementToInstallWizard() {
        logger.debug("onFinishElementToInstallWizard()");

        // prepare data for wizard accept
        Date execDate = getExecDate(userBean.getTimeZone());

        // The same flag that chose the list of installed profiles now chooses whether device ids
        // or device group ids are submitted. Switching pages between the two steps changes which
        // selection is sent.
        if (isShowDeviceSelection()) {
            List<Long> ids = new ArrayList<>();
            for (Device device : selectedDevices) {
                ids.add(device.getDeviceId());
            }

            // The customer id, user name and transition creator come from the session, so the
            // uninstall is recorded against the current user and customer.
            profileUninstallWizard.uninstallProfileForDevices(ids, selectedInstalledProfile, execDate,
                    sessionInfo.getCustomerId(), sessionInfo.getUserName(), sessionInfo.getTransitionCreator());
        } else {
            List<Long> ids = new ArrayList<>();
            for (DeviceGroup group : selectedDeviceGroups) {
                ids.add(group.getDeviceGroupId());
            }

            profileUninstallWizard.uninstallProfileForGroups(ids, selectedInstalledProfile, execDate,
                    sessionInfo.getCustomerId(), sessionInfo.getUserName(), sessionInfo.getTransitionCreator());
        }

        // goto task overview
        params.addRequestParameter("smc_param_objectId", "1");

        // faces-redirect=true makes JSF send a client redirect, so the task view loads with a
        // fresh request.
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }

    @Override
    public boolean onFilterByLastSeen(Object value, Object filter, Locale locale) {
        logger.debug("onFilterByLastSeen()");
        return Utilities.onFilterDeviceByLastSeen(value, filter, locale);
    }

    @Override
    protected void initInstalledProfiles() {
        // Only the group branch passes the platform to the service; the device branch sends device
        // ids alone.
        if (isShowDeviceSelection()) {
            // init installed profiles by device selection
            List<Long> ids = new ArrayList<>(selectedDevices.size());
            for (Device device : selectedDevices) {
                ids.add(device.getDeviceId());
            }

            // On failure an error message is shown and installedProfiles keeps its earlier
            // value, as in the group branch below.
            try {
                installedProfiles = deviceService.listInstalledProfilesByDevices(ids);
            } catch (Exception e) {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("init installed profiles failed", e);
            }
        } else {
            // init installed profiles by device group selection
            List<Long> ids = new ArrayList<>(selectedDeviceGroups.size());
            for (DeviceGroup group : selectedDeviceGroups) {
                ids.add(group.getDeviceGroupId());
            }

            try {
                installedProfiles = deviceService.listInstalledProfilesByDeviceGroups(ids, platform);
            } catch (Exception e) {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not load installed profiles for selected groups", e);
            }
        }
    }

    @Override
    public OsPlatform getPlatform() {
        return platform;
    }
}
