/*
 * Forwards profile installation and Android or iOS profile assignment requests to
 * InstallProfileWizard, adding the current customer id and logged-in user name from
 * SessionInformation. The install calls also pass the session's TransitionCreator and an execution
 * date. The assign calls instead pass a profile type and a flag for removing already linked
 * profiles.
 */
package com.dalvavio.mobilecontrol.server.session.service.installprofile;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionCreator;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.InstallProfileWizard;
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
public class InstallProfileWizardService implements Serializable {
	
	private static final long serialVersionUID = -2525102316442722847L;

	@Inject
	private InstallProfileWizard installProfileWizard;
	
	@Inject
	private SessionInformation sessionInformation;

	
	// The customer id, user name and transition creator sent to the wizard are read from the
	// session information.
	public void installProfileForDevices(List<Long> devicesForProfileUpdate, Long managedObjectId, Date execDate, 
			Long currentCustomerId, String loggedInUserName, TransitionCreator transitionCreator) {
		installProfileWizard.installProfileForDevices(devicesForProfileUpdate, managedObjectId, execDate,  sessionInformation.getCurrentCustomerId(), 
				sessionInformation.getLoggedInUserName(), sessionInformation.getTransitionCreator());
	}

	// profileType and removeAlreadyLinkedProfiles reach the wizard after the session values, in a
	// different argument order from the install calls.
	public void assignAndroidProfileForDevices(List<Long> ids, Long managedObjectId, AndroidProfileType profileType, boolean removeAlreadyLinkedProfiles) {
		installProfileWizard.assignAndroidProfileForDevices(ids, managedObjectId, sessionInformation.getCurrentCustomerId(), 
				sessionInformation.getLoggedInUserName(), profileType, removeAlreadyLinkedProfiles);
		
	}

	// iOS counterpart of assignAndroidProfileForDevices, taking an IosProfileType instead.
	public void assignIosProfileForDevices(List<Long> ids, Long managedObjectId, IosProfileType profileType, boolean removeAlreadyLinkedProfiles) {
		installProfileWizard.assignIosProfileForDevices(ids, managedObjectId, sessionInformation.getCurrentCustomerId(), sessionInformation.getLoggedInUserName(), profileType, removeAlreadyLinkedProfiles);
		
	}

	// Group variant of profile installation: ids are device group ids, and execDate is passed
	// through as given.
	public void installProfileForGroups(List<Long> ids, Long managedObjectId, Date execDate) {
		installProfileWizard.installProfileForGroups(ids, managedObjectId, execDate, sessionInformation.getCurrentCustomerId(), sessionInformation.getLoggedInUserName(), sessionInformation.getTransitionCreator());
		
	}

	
}
