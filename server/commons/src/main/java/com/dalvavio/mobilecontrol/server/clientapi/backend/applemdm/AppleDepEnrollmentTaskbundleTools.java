package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.util.Date;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.jboss.logging.Logger;

/**
 * Starts the task bundle an Apple DEP enrollment profile names for a device once the device is
 * managed.
 */
@Stateless
public class AppleDepEnrollmentTaskbundleTools {

    private static final Logger LOGGER = Logger.getLogger(AppleDepEnrollmentTaskbundleTools.class);

    @Inject
    private TaskBundleWizard taskBundleWizard;

    /**
     * For a DEP enrolled device with the property "AppleDepEnrollmentInstallTaskBundleId", creates
     * the task bundle transition (scheduled now, created by the system). The property is removed
     * in any case, so the task bundle is started at most once; a failure is only logged.
     */
    public void checkAndCreateDepEnrollmentTaskbundleTransition(Device device) {
        String taskBundleId = device.getPropertyValue("AppleDepEnrollmentInstallTaskBundleId");
        if (!BooleanParser.isValueTrue(device.getPropertyValue("AppleDepEnrollment")) || taskBundleId == null) {
            return;
        }
        try {
            taskBundleWizard.createTaskBundleTransitionForDevice(device.getDeviceId(), Long.valueOf(taskBundleId), new Date(),
                    device.getDeviceGroup().getCustomer().getCustomerId(), "System", TransitionCreator.system);
        } catch (Exception e) {
            LOGGER.error("could not create task bundle with id " + taskBundleId + " for dep device " + device, e);
        } finally {
            device.removeProperty("AppleDepEnrollmentInstallTaskBundleId");
        }
    }
}
