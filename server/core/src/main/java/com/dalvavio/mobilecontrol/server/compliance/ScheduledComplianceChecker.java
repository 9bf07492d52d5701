/*
 * Finds devices whose last compliance check is more than six hours old and hands each device ID to
 * ComplianceCheckerBean.checkDeviceCompliance, but only when this node is the cluster master. The
 * stateless bean runs outside any container transaction. It declares a dependency on
 * ClusterNodeController because the master test is its first step.
 */
package com.dalvavio.mobilecontrol.server.compliance;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceList;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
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

/**
 * serverweiter compliance checker, der alle geraete prueft,
 * deren letzter compliance check aelter als MAX_LAST_COMPLIANCE_CHECK_AGE ist.
 */
@Stateless
@DependsOn("ClusterNodeController")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({
    DebugMethodCallInterceptor.class
})
public class ScheduledComplianceChecker implements Serializable {

    private static final long serialVersionUID = -2180840899641291145L;

    // 6 * 60 * 60 * 1000 = 21,600,000 ms. It is computed as an int, which fits, and then widened
    // to long.
    private static final long MAX_LAST_COMPLIANCE_CHECK_AGE = 6 * 60 * 60 * 1000; // 6 stunden

    @Inject
    private Logger logger;

    @Inject
    private ClusterNodeController clusterNodeController;

    @Inject
    private DeviceList deviceList;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    /**
     * fuehrt den compliance check aus.
     *
     * wenn dieser node nicht der masterNode ist, wird der aufruf sofort abgebrochen.
     */
    public void doWork() {
        // Non-master nodes return before any query, so only the master node selects and checks
        // devices.
        if(!clusterNodeController.isMasterNode()) {
            logger.debug("skipping scheduled compliance checker, because this is not the master node");
            return;
        }

        // zuerst die geraete holen, deren letzter compliance check aelter als MAX_LAST_COMPLIANCE_CHECK_AGE millisekunden ist
        long maxLastComplianceCheck = System.currentTimeMillis() - MAX_LAST_COMPLIANCE_CHECK_AGE;

        // Only the device IDs are collected, and devices are handed to the checker by ID after the
        // query finishes.
        List<Long> deviceIds = new ArrayList<Long>();

        try {
            // The cutoff is passed as a decimal string of epoch milliseconds; for example, at a
            // current time of 1,000,000,000,000 it is "999978400000". DeviceList decides how
            // "lower" compares stored values.
            List<Device> tmpDevices = deviceList.listDevicesWithPropertyLowerValue("LastComplianceCheck", String.valueOf(maxLastComplianceCheck));

            for(Device d : tmpDevices) {
                deviceIds.add(d.getDeviceId());
            }

        }
        catch (PersistenceOperationException e) {
            // If the query fails, no device is checked in this run, and the error is logged with
            // the cutoff shown as a date.
            String errorMsg = "could not get list of devices with last compliance check older than " + new Date(maxLastComplianceCheck);
            logger.error(errorMsg, e);
            return;
        }
        catch (ConcurrentModificationException e) {
            // Handled the same way as the persistence failure: the error is logged and the run
            // ends with no device checked.
            String errorMsg = "could not get list of devices with last compliance check older than " + new Date(maxLastComplianceCheck);
            logger.error(errorMsg, e);
            return;
        }

        logger.info("debug found " + deviceIds.size() + " devices with last compliance check older than " + new Date(maxLastComplianceCheck));

        for (Long deviceId : deviceIds) {
            // Devices are checked one after another in query order. This loop has no catch, so an
            // exception thrown out of one check stops the remaining checks.
            complianceCheckerBean.checkDeviceCompliance(deviceId);
        }
    }

}
