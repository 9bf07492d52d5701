/*
 * Dispatches a device wipe transition to the inherited trigger helper that matches the device's
 * operating system; Windows phone and Windows desktop both go through triggerDeviceViaWNS.
 */
package com.dalvavio.mobilecontrol.server.core.devicewipe;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.interceptor.Interceptors;

/**
 * Object processor for device wipe transitions.
 */
@Stateless
@TransactionAttribute(javax.ejb.TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class DeviceWipeObjectProcessor extends ObjectProcessor {

	private static final long serialVersionUID = 8095959026027577026L;
	
	@Override
	@TransactionAttribute(javax.ejb.TransactionAttributeType.MANDATORY)
	public void handleTransitionSpecific(final Transition t) {
		final Device d = t.getDevice();
		// A device that matches none of the four platform checks falls through with no trigger
		// call, and its transition state is left unchanged.
		if (d.getOs().isIosPlatform()) {			
			triggerDeviceViaAPNS(t, d);					
		} else if (d.getOs().isAndroidPlatform()) {			
			triggerDeviceViaGCM(t, d);			
		} else if (d.getOs().isWinPhonePlatform()) {
			triggerDeviceViaWNS(t, d);
		} else if (d.getOs().isWinDesktopPlatform()) {
			triggerDeviceViaWNS(t, d);
		}
	}

}
