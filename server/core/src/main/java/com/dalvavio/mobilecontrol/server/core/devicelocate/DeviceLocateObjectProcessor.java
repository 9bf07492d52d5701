/*
 * Pushes a locate request to the device of a transition it is handed, choosing the channel by the
 * device's operating system. handleTransitionSpecific runs inside the caller's transaction. For
 * iOS it sends a silent command notification and records the outcome on the transition. Android
 * and Windows Phone devices go through trigger methods inherited from ObjectProcessor. Devices on
 * any other platform are left untouched, so their transition state does not change here.
 */
package com.dalvavio.mobilecontrol.server.core.devicelocate;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceLocateObjectProcessor extends ObjectProcessor
{
    private static final long serialVersionUID = 7500959510128223737L;

    @Inject
    private APNSConnectionManagerForApp apnsConnectionManagerForApp;

    // MANDATORY overrides the class-wide NOT_SUPPORTED, so the caller must already hold a
    // transaction or the container rejects the call, and the state updates below join that
    // transaction. The checks run in the order iOS, Android, Windows Phone, and the first match
    // wins.
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition)
    {
        Device device = transition.getDevice();

        if (device.getOs().isIosPlatform())
        {
            triggerIOSAppForLocate(transition, device);
        }
        else if (device.getOs().isAndroidPlatform())
        {
            triggerDeviceViaGCM(transition, device);
        }
        else if (device.getOs().isWinPhonePlatform())
        {
            triggerDeviceViaAppMPNS(transition, device);
        }
    }

    // Sends a silent command push named Synchronize and turns the result into a transition state.
    // Success marks the transition notified with code 0. Each named failure marks it completely
    // failed with its own code from -60 to -63, and any other result falls through to -27. All of
    // these updates are attributed to system.
    private void triggerIOSAppForLocate(Transition transition, Device device)
    {
        APNSConnectionManagerForApp.AppApnsResult result = apnsConnectionManagerForApp.sendSilentCommandPushNotification(device, "Synchronize", null, null);

        switch (result)
        {
            case successful:
                transition.updateTransitionState(TransitionState.STATE_NOTIFIED,
                                                 0, "system");
                break;
            case noDeviceAppApnsToken:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                                 -60, "system");
                break;
            case noDeviceUdid:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                                 -61, "system");
                break;
            case noAppApnsData:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED,
                                                 -62, "system");
                break;
            case connectionFailed:
                transition
                        .updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -63,
                                               "system");
                break;
            default:
                transition.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -27,
                                                 "system");
                break;
        }
    }

}
