/*
 * Starts app installation on devices or device groups by forwarding each request to
 * AppInstallWizard. It adds the current customer id, the logged-in user name and the session's
 * TransitionCreator, all taken from SessionInformation.
 */
package com.dalvavio.mobilecontrol.server.session.service.installapp;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.AppInstallWizard;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Dependent
@Interceptors({ DebugMethodCallInterceptor.class,
		ServiceExceptionInterceptor.class })
public class AppInstallWizardService implements Serializable {


	private static final long serialVersionUID = 4166600093867374773L;

	@Inject
	private AppInstallWizard appInstallWizard;
	
	@Inject
	private SessionInformation sessionInformation;

	
	// The app is identified by managedObjectId, and sendManagedSettingsOnly and scheduledDate are
	// passed through unchanged.
	public void installAppForDevices(List<Long> deviceIds, Long managedObjectId, boolean sendManagedSettingsOnly
			, Date scheduledDate) {
		appInstallWizard.installAppForDevices(deviceIds, managedObjectId, sendManagedSettingsOnly, scheduledDate, sessionInformation.getCurrentCustomerId(), 
				sessionInformation.getLoggedInUserName(), sessionInformation.getTransitionCreator());
	}
	
	// Works like installAppForDevices, except that the id list holds device group ids.
	public void installAppForGroups(List<Long> deviceGroupIds, Long managedObjectId, boolean sendManagedSettingsOnly
			, Date scheduledDate) {
		appInstallWizard.installAppForGroups(deviceGroupIds, managedObjectId, sendManagedSettingsOnly, scheduledDate, sessionInformation.getCurrentCustomerId(), 
				sessionInformation.getLoggedInUserName(), sessionInformation.getTransitionCreator());
	}
	
}
