/*
 * Performs the platform-specific work when a container unlock transition is processed: Android
 * devices get a push trigger through the inherited GCM helper, and devices on any other platform
 * are left untouched.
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

/**
 * ObjectProcessor for container unlock. This class encapsulates all specific methods for container unlock.
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class ContainerUnlockObjectProcessor extends ObjectProcessor {

    private static final long serialVersionUID = -7804068378298282401L;

    // MANDATORY makes the container reject a call made without an active transaction, so this
    // handler always joins the caller's transaction.
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void handleTransitionSpecific(Transition transition) {

        Device device = transition.getDevice();

        if (device.getOs().isAndroidPlatform()) {
            triggerDeviceViaGCM(transition, device);
        }
    }
}
