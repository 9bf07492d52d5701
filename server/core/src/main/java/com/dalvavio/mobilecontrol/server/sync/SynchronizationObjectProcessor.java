/*
 * Handles one synchronization transition per call inside the caller's transaction; because of
 * MANDATORY, the EJB container rejects a call made without an active transaction. A device that is
 * not managed has its transition marked completely failed. Any other device gets a push trigger
 * over the channel that matches its operating system platform, using trigger methods inherited
 * from the processor base class.
 */
package com.dalvavio.mobilecontrol.server.sync;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * This class handles synchronization {@link Transition}s
 * and triggers device synchronizations via WNS, APNS or GCM.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class SynchronizationObjectProcessor extends ObjectProcessor {
    private static final long serialVersionUID = -1638771611621289898L;

    @Inject
    private Logger logger;

    /**
     * Triggers a sync with a device via APNS, GCM or WNS
     *
     * @param transition
     *            transition to trigger
     */
    @Override
    @TransactionAttribute (TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        Device device = transition.getDevice();
        // Checked before any platform dispatch so an unmanaged device is never contacted; the
        // transition ends with code -55 and actor "system", and the method returns.
        if(device.getManagedState() != ManagedState.managed) {
            logger.info("cancel device synchronization because " + device + " is not managed");
            transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -55, "system");
            return;
        }

        // Platforms are tested in the order iOS, Android, Windows phone, Windows desktop, and both
        // Windows branches use the same WNS trigger. A platform matching none of them sends
        // nothing, and this method does not change the transition's state.
        if (device.getOs().isIosPlatform()) {
            triggerDeviceViaAPNS(transition, device);
        } else if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        } else if(device.getOs().isWinPhonePlatform()) {
            triggerDeviceViaWNS(transition, device);
        } else if(device.getOs().isWinDesktopPlatform()) {
            triggerDeviceViaWNS(transition, device);
        }
    }

}
