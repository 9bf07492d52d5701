/*
 * Validates an install-profile transition against its device and, if it passes, hands it to the
 * platform's trigger helper. A profile type that does not match the device's platform fails with
 * code -13. An OS version that ManagedObjectUtils rejects fails with -64. Each failure returns
 * without triggering.
 */
package com.dalvavio.mobilecontrol.server.core.installprofile;

import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.scheduler.ObjectProcessor;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.interceptor.Interceptors;

@Stateless
@TransactionAttribute(javax.ejb.TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class InstallProfileObjectProcessor extends ObjectProcessor {

	private static final long serialVersionUID = 6660739950713120860L;
	
	@Override
	@TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
	public void handleTransitionSpecific(final Transition t) {
		final Device d = t.getDevice();
		// Only iOS, Android and Windows phone devices are checked here; a Windows desktop device
		// passes this test whatever the object type.
		if ((d.getOs().isIosPlatform() && t.getManagedObjectRevision().getManagedObjectType() != ManagedObjectType.iosProfile) ||
			(d.getOs().isAndroidPlatform() && t.getManagedObjectRevision().getManagedObjectType() != ManagedObjectType.androidProfile) ||
			(d.getOs().isWinPhonePlatform() && t.getManagedObjectRevision().getManagedObjectType() != ManagedObjectType.winphoneProfile)) {
			logger.error("cancel install profile transition because " + d + " has not the required platform");			
			t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -13, "system");
			return;
		} 
		if (!ManagedObjectUtils.isOsSupported(d.getOs(), t.getManagedObjectRevision())) {
			logger.info("cancel install profile transition because " + d + " has not the required os version");	
			t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
			return;
		}
		if (d.getOs().isIosPlatform()) {			
			triggerDeviceViaAPNS(t, d);				
		} else if (d.getOs().isAndroidPlatform()) {
			triggerDeviceViaGCM(t, d);
		} else {
			logger.error("handle " + t +  " for object processor " + getClass() + " for " + d + " is unsupported");	
			t.updateTransitionState(TransitionState.STATE_COMPLETELY_FAILED, -64, "system");
		}		
	}
	
}
