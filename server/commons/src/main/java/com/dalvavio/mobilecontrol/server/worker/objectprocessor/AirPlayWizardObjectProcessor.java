/*
 * Handles an AirPlay wizard transition by waking iOS devices through APNS. For any other platform
 * it does nothing and leaves the transition state unchanged.
 */
package com.dalvavio.mobilecontrol.server.worker.objectprocessor;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Object processor class for Air Play Wizard handling
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AirPlayWizardObjectProcessor extends AbstractObjectProcessor
{
    private static final Logger LOGGER = Logger.getLogger(AirPlayWizardObjectProcessor.class);

    /**
     * MANDATORY means the caller must already hold an active transaction, or the container rejects
     * the call.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    protected void handleTransitionSpecific(Transition transition)
    {
        LOGGER.debug("handleTransition()");        
        
        // trigger device
        Device device = transition.getDevice();

        // Non-iOS devices fall through without any state update, unlike processors that fail them
        // with -64.
        if (device.getOs().isIosPlatform())
        {
            this.triggerDeviceViaAPNS(transition, device);
        }
    }

}
