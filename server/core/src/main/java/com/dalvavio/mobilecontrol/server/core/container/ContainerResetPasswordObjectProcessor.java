/*
 * Triggers the device for a container password-reset transition by sending a GCM wake-up through
 * the inherited ObjectProcessor helper when the device is Android.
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
public class ContainerResetPasswordObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = 2192592017555012532L;

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // Runs only within a caller's transaction. Devices on any other platform are left
        // untouched here: no trigger is sent and the transition state is not changed.
        if (device.getOs().isAndroidPlatform()) {

            // for android devices, trigger the device via gcm
            this.triggerDeviceViaGCM(transition, device);

        }

    }

}
