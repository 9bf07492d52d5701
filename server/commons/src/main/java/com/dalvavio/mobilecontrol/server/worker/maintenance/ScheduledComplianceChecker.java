/*
 * Runs the compliance check again for devices whose last check is more than six hours old, on the
 * master cluster node only. It asks the device DAO for devices whose LastComplianceCheck property
 * is below now minus six hours, copies their ids into a list, and then passes each id to the
 * compliance checker in turn. If the query fails, the run is logged and abandoned before any check
 * starts.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance;

import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.worker.cluster.ClusterNodeController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.DependsOn;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Stateless
@DependsOn("ClusterNodeController")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ScheduledComplianceChecker {
    private static final Logger LOGGER = Logger.getLogger(ScheduledComplianceChecker.class);

    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms; the cast on the first factor makes the whole product
     * long.
     */
    private static final long MAX_LAST_COMPLIANCE_CHECK_AGE = (long) 6 * 60 * 60 * 1000; // 6 hours in ms

    @Inject
    private ClusterNodeController clusterNodeController;
    @Inject
    private DeviceDAO deviceDAO;
    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    public void doWork() {
        if (!clusterNodeController.isMasterNode()) {
            LOGGER.debug("skipping scheduled compliance checker, because this is not the master node");
            return;
        }

        // Cutoff in epoch milliseconds: a run at 12:00 gives a cutoff of 06:00 the same day.
        long maxLastComplianceCheck = System.currentTimeMillis() - MAX_LAST_COMPLIANCE_CHECK_AGE;

        List<Long> deviceIds = new ArrayList<>();
        try {
            // The cutoff is passed as the decimal string of epoch milliseconds; how the property
            // value is compared against it is left to the DAO.
            List<Device> tmpDevices = deviceDAO.listDevicesWithPropertyLowerValue("LastComplianceCheck", String.valueOf(maxLastComplianceCheck));
            for (Device d : tmpDevices) {
                deviceIds.add(d.getDeviceId());
            }
        } catch (PersistenceOperationException e) {
            String errorMsg = "could not get list of devices with last compliance check older than " + new Date(maxLastComplianceCheck);
            LOGGER.error(errorMsg, e);
            // Returning here means no device is checked on a failed query.
            return;
        }

        if (!deviceIds.isEmpty()) {
            LOGGER.info("found " + deviceIds.size() + " devices with last compliance check older than " + new Date(maxLastComplianceCheck));
        } else {
            LOGGER.debug("0 devices with last compliance check older than " + new Date(maxLastComplianceCheck));
        }

        // No try is placed around the call, so an exception from one check ends the loop and the
        // remaining ids go unchecked in this run.
        for (Long deviceId : deviceIds) {
            complianceCheckerBean.checkDeviceCompliance(deviceId);
        }
    }
}
