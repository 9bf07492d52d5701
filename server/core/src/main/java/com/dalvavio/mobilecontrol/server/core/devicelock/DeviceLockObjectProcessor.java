/*
 * Sends a lock command to the device of a transition by picking, from the device's operating
 * system, one of the trigger methods it inherits from ObjectProcessor: one each for iOS, Android
 * and Windows Phone.
 */
package com.dalvavio.mobilecontrol.server.core.devicelock;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class DeviceLockObjectProcessor extends ObjectProcessor
{

    private static final long serialVersionUID = 7500959510128223737L;

    // Requires a transaction from the caller. Platforms other than these three fall through with
    // no action, and the transition state is not changed here.
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition)
    {
        Device device = transition.getDevice();

        if (device.getOs().isIosPlatform())
        {
            triggerDeviceViaAPNS(transition, device);
        }
        else if (device.getOs().isAndroidPlatform())
        {
            triggerDeviceViaGCM(transition, device);
        }
        else if (device.getOs().isWinPhonePlatform())
        {
            triggerDeviceViaWNS(transition, device);
        }
    }
}
