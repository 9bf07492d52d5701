/*
 * Forwards profile install and assignment requests from the session layer to the injected
 * install-profile wizard, adding the session's current customer id and logged-in user name to
 * every call. The two install methods also pass an execution date and the session's transition
 * creator. The two assign methods pass a profile type and a device-connect flag instead. No method
 * here checks or changes its arguments.
 */
package com.dalvavio.mobilecontrol.server.session.service.installprofile;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.transitionwizard.InstallProfileWizard;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Dependent scope gives each injection point its own instance, and all four methods run through
 * the two listed interceptors.
 */
@Dependent
@Interceptors({
        DebugMethodCallInterceptor.class,
        ServiceExceptionInterceptor.class
})
public class InstallProfileWizardService implements Serializable {

    private static final long serialVersionUID = -2525102316442722847L;

    @Inject
    private InstallProfileWizard installProfileWizard;
    @Inject
    private SessionInformation sessionInformation;

    // The device ids and execDate go to the wizard unchanged; no null check is made here.
    public void installProfileForDevices(List<Long> devicesForProfileUpdate, Long managedObjectId, Date execDate) {
        installProfileWizard.installProfileForDevices(devicesForProfileUpdate, managedObjectId, execDate, sessionInformation.getCurrentCustomerId(), sessionInformation.getLoggedInUserName(), sessionInformation.getTransitionCreator());
    }

    public void assignAndroidProfileForDevices(List<Long> devicesForProfileAssignment, Long androidProfileId, AndroidProfileType androidProfileType, boolean tryDeviceConnect) {
        installProfileWizard.assignAndroidProfileForDevices(devicesForProfileAssignment, androidProfileId, sessionInformation.getCurrentCustomerId(), sessionInformation.getLoggedInUserName(), androidProfileType, tryDeviceConnect);
    }

	public void assignIosProfileForDevices(List<Long> devicesForProfileAssignment, Long androidProfileId,
			IosProfileType iosProfileType, boolean tryDeviceConnect) {
		installProfileWizard.assignIosProfileForDevices(devicesForProfileAssignment, androidProfileId, sessionInformation.getCurrentCustomerId(), sessionInformation.getLoggedInUserName(), iosProfileType, tryDeviceConnect);
	}

    // Targets device groups instead of single devices; the other arguments match
    // installProfileForDevices.
    public void installProfileForGroups(List<Long> groupsForProfileUpdate, Long managedObjectId, Date execDate) {
        installProfileWizard.installProfileForGroups(groupsForProfileUpdate, managedObjectId, execDate, sessionInformation.getCurrentCustomerId(), sessionInformation.getLoggedInUserName(), sessionInformation.getTransitionCreator());
    }

}
