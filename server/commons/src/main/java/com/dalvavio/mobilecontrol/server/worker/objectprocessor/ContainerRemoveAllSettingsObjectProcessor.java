/*
 * Sends a container remove-all-settings command to Android devices through a GCM push. Devices on
 * any other platform are skipped without touching the transition state.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

/**
 * Processes a container remove all settings transition.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ContainerRemoveAllSettingsObjectProcessor extends AbstractObjectProcessor {

	/**
	 * MANDATORY means the call is rejected unless the caller already holds an active transaction.
	 */
	@Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {
        //get devices information
        Device device = transition.getDevice();
        // Non-Android devices fall through silently, with no failure code set.
        if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        }
    }

}
