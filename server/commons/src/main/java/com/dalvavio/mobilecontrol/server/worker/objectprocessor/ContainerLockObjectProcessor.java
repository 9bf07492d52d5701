/*
 * Sends a container lock command to Android devices through a GCM push. Devices on other platforms
 * are ignored, and their transition state is not changed.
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
 * Processes a container lock transition.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ContainerLockObjectProcessor extends AbstractObjectProcessor {

    /**
     * MANDATORY means the caller must already hold an active transaction, or the container rejects
     * the call.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        //get devices information
        Device device = transition.getDevice();
		// Only Android is triggered; other platforms get no failure state.
		if (device.getOs().isAndroidPlatform()) {
			triggerDeviceViaGCM(transition, device);
		}
	}

}
