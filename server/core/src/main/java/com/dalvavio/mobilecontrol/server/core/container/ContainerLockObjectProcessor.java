/*
 * Triggers the device for a container-lock transition by sending a GCM wake-up through the
 * inherited ObjectProcessor helper when the device is Android.
 */
package com.dalvavio.mobilecontrol.server.core.container;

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
@Interceptors({ DebugMethodCallInterceptor.class })
public class ContainerLockObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = 4074709615049088222L;

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // Must run inside a caller's transaction. Non-Android devices get neither a trigger nor a
        // state change here; the lock wizard sets such transitions to completely failed when it
        // creates them.
        if (device.getOs().isAndroidPlatform()) {

            // for android devices, trigger the device via gcm
            this.triggerDeviceViaGCM(transition, device);

        }

    }

}
