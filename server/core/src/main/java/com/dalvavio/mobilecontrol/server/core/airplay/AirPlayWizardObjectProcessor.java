/*
 * Processes a request-AirPlay transition inside the caller's transaction by triggering the device
 * through the inherited triggerDeviceViaAPNS, for iOS devices only.
 */
package com.dalvavio.mobilecontrol.server.core.airplay;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class})
public class AirPlayWizardObjectProcessor extends ObjectProcessor {

	private static final long serialVersionUID = 4646174275016420886L;

	@Inject
	private Logger logger;
	
	@Override
	@TransactionAttribute(TransactionAttributeType.MANDATORY)
	protected void handleTransitionSpecific(Transition transition) {
		
		logger.debug("handleTransition()");
		
		Device device = transition.getDevice();
		
		// A non-iOS device gets no trigger and no state change here, since the wizard already
		// fails such transitions with -64 when it creates them.
		if (device.getOs().isIosPlatform())
		{
			 triggerDeviceViaAPNS(transition, device);
		} 
	}

}
