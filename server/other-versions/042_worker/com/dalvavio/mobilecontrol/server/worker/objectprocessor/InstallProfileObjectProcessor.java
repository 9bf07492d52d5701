/*
 * Installs a managed-object profile. It first checks that the device's platform is supported by
 * the transition's managed object revision, then wakes the device over APNS for iOS or GCM for
 * Android. An unsupported platform gets -3/-13, and any other platform gets -3/-64.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.worker.scheduler.ObjectProcessor;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class InstallProfileObjectProcessor extends ObjectProcessor {

    private static final Logger LOGGER = Logger.getLogger(InstallProfileObjectProcessor.class);

    /**
     * REQUIRES_NEW, unlike the MANDATORY of the other processors, makes the container start a
     * fresh transaction for this call and suspend any transaction the caller holds, so its state
     * changes commit on their own.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // The platform check runs first, so a device whose platform the revision does not support
        // never receives a push.
        if (!ManagedObjectUtils.isOsPlatformSupported(device.getOs().getPlatform(), transition.getManagedObjectRevision())) {
            LOGGER.error("cancel install profile transition because " + device + " does not have the required platform");
            transition.updateTransitionState(-3, -13, "system");
            return;
        }

        if (device.getOs().isIosPlatform()) {
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        } else {
            LOGGER.error("handle " + transition + " for object processor " + this.getClass() + " for " + device + " is unsupported");
            transition.updateTransitionState(-3, -64, "system");
        }
    }
}
