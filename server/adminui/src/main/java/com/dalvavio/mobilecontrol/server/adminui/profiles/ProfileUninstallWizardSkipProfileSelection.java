/*
 * Drives a view-scoped profile uninstall wizard where the installed profile comes from the
 * session, so the user never picks one. init checks the platform and the uninstall rights, loads
 * that profile, and presets the filter to managed full-MDM devices of the platform that have the
 * profile installed. It then loads the matching devices and the device groups for the profile's
 * identifier. onFlowProcess skips the elementToUninstall step in both directions and hands any
 * other step change to the parent.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.device.ManagementType;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileGateway;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.event.FlowEvent;

@Named("profileUninstallWizardSkipProfileSelection")
@ViewScoped
public class ProfileUninstallWizardSkipProfileSelection extends ProfileUninstallWizardUI
{
    private static final Logger LOGGER = Logger.getLogger(ProfileUninstallWizardSkipProfileSelection.class);
    private static final long serialVersionUID = -8378148245460358386L;

    @Inject
    private IosProfileGateway iosProfileDAO;

    @PostConstruct
    @Override
    public void init()
    {
        LOGGER.debug("init()");

        skipLoading = true;

        // used values from parent class
        platform = sessionInformation.getProfileType();
        uninstallProfileWizard = true;

        // Only iOS and Android go on; any other platform, including a null one from the session,
        // gets a general error and nothing else is set up.
        if (!(OsPlatform.ios.equals(platform) || OsPlatform.android.equals(platform)))
        {
            Utilities.addGlobalMessageToContext("general_error", FacesMessage.SEVERITY_ERROR);
        }
        else
        {
            // When the rights check fails, init returns without loading a profile, devices or
            // groups.
            if (checkUninstallRights())
            {

                super.init();

                Long installedProfileId = this.sessionInformation.getInstalledProfileId();
                // The profile's name and identifier are read below for the name filter and the
                // group lookup.
                this.setSelectedInstalledProfile(iosProfileDAO.getInstalledProfileById(installedProfileId));

                // initialFilterSettings
                this.initialFilterSettings.setManagedState(ManagedState.managed);
                this.initialFilterSettings.setOsPlatform(this.platform);
                this.initialFilterSettings.setProfileInstalled(true);
                this.filterProfileInstalled = true;
                this.initialFilterSettings.setInstalledProfileName(this.selectedInstalledProfile.getName());
                this.filterProfileName = this.selectedInstalledProfile.getName();
                this.supportedManagementTypes =
                        Arrays.asList(new ManagementType[] { ManagementType.FULL_MDM });

                // Collects every OS id known for the platform, with duplicates dropped; for
                // example OS entries with ids 5, 5 and 7 give [5, 7].
                List<Long> osIds = osService.list(platform).stream().map(os -> os.getOsId()).distinct()
                        .collect(Collectors.toList());

                // Only the OS list for the platform checked above is filled; the other one is left
                // as it is.
                if (OsPlatform.ios.equals(this.platform))
                {
                    this.initialFilterSettings.setOssIos(osIds);
                }
                else
                {
                    this.initialFilterSettings.setOssAndroid(osIds);
                }

                try
                {
                    this.devices = deviceService.listFilteredDevices(this.initialFilterSettings);
                    // The older filter settings carry no management type, so the list is narrowed once loaded.
                    keepManagementType();
                    this.deviceGroups = this.deviceGroupService
                            .listDeviceGroupsByInstallProfileIdentifier(selectedInstalledProfile.getIdentifier());
                }
                catch (PersistenceOperationException e1)
                {
                    LOGGER.error("could not load deviceList for " + sessionInformation.getUserName()
                            + " - database error", e1);
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    // On a database failure the device list becomes empty so the page can still
                    // render, and the device groups are not loaded.
                    devices = new ArrayList<>();
                }
            }
        }
    }

    /**
     * Overrides initInstalledProfiles() of the superclass, because the installed profile is taken from the session
     */
    @Override
    protected void initInstalledProfiles()
    {
        // nothing to do
    }

    /**
     * PrimeFaces asks for elementToUninstall when moving forward from device selection and when
     * moving back from the last step, and this method sends both requests past that step.
     */
    @Override
    public String onFlowProcess(FlowEvent event)
    {
        String oldStep = event.getOldStep();
        String newStep = event.getNewStep();
        if (oldStep.equals("deviceOrGroupSelection") && (newStep.equals("elementToUninstall")))
        {
            if (!checkSelectionValid())
            {
                // Returning the old step keeps the user on device selection until the selection is
                // valid.
                return oldStep;
            }
            // The last step shows only Back and Finish; the branch below restores Next for device
            // selection.
            showWizardBack = true;
            showWizardNext = false;
            showWizardFinish = true;
            return "lastSelection";
        }

        else if (oldStep.equals("lastSelection") && newStep.equals("elementToUninstall"))
        {
            showWizardBack = false;
            showWizardNext = true;
            showWizardFinish = false;
            return "deviceOrGroupSelection";
        }

        return super.onFlowProcess(event);
    }

}
