/*
 * observes compliance events and, when the checker result lists task bundle ids to execute, asks
 * the TaskBundleWizard to create one transition per id for the event's device, starting now and
 * marked as created by the system. It runs whether or not the compliance status changed, but the
 * device must be managed; otherwise all ids are dropped with a single info log. Each id is handled
 * on its own, so an UnknownException for one id is logged and the loop moves on to the rest.
 */
package com.dalvavio.mobilecontrol.server.compliance.complianceevent;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCheckerResult;
import com.dalvavio.mobilecontrol.server.core.taskbundle.TaskBundleWizard;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionCreator;

import java.util.Date;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * starts task bundles associated to compliance rule
 * <p>
 * creates a new transition for each task bundle id the compliance check result asks to execute,
 * as long as the device is managed.
 */
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class ComplianceTaskBundleHandler implements ComplianceEventHandler {

    private static final long serialVersionUID = -6440596556946136314L;

    @Inject
    private Logger logger;

    @Inject
    private TaskBundleWizard wizard;

    @Override
    public void handleComplianceChangeEvent(@Observes ComplianceEvent event) {

        Device device = event.getDevice();
        ComplianceCheckerResult result = event.getResult();

        List<Long> taskBundleIds = result.getTaskbundleIdToExecute();

        // a null or empty list ends handling silently before the managed check, so an unmanaged
        // device is logged only when there was work to drop.
        if (taskBundleIds != null && !taskBundleIds.isEmpty()) {

            if (device.getManagedState() != ManagedState.managed) {
                logger.info("could not start compliance task bundle(s) for " + device + ", because is not managed");
                return;
            }

            logger.debug("compliance status for " + device + " needs to start task bundle(s)");

            for (Long id : taskBundleIds) {
                try {
                    // duplicate ids are not filtered, so each copy creates its own transition, and
                    // each call gets a fresh Date.
                    Transition t = wizard.createTaskBundleTransitionForDevice(device.getDeviceId(), id, new Date(), device.getDeviceGroup().getCustomer().getCustomerId(), "system", TransitionCreator.system);
                    logger.debug("compliance task bundle transition " + t + " created");
                } catch (UnknownException e) {
                    logger.error("could not start compliance task bundle with id " + id + " for " + device, e);
                }
            }
        }
    }
}
