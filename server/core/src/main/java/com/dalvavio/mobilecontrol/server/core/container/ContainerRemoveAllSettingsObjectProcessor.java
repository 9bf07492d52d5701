/*
 * Triggers the device for a "remove all container settings" transition by sending a GCM wake-up
 * through the inherited ObjectProcessor helper when the device is Android.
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
public class ContainerRemoveAllSettingsObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = -6947919924779423709L;

    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        // Must run inside a caller's transaction. A non-Android device gets no trigger and no
        // state change here; its transition was already set to completely failed by the wizard
        // that created it.
        if (device.getOs().isAndroidPlatform()) {

            // for android devices, trigger the device via gcm
            this.triggerDeviceViaGCM(transition, device);

        }

    }

}
