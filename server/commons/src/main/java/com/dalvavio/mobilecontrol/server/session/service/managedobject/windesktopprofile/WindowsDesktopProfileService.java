/*
 * Ties the generic profile service base class to Windows desktop profiles. CDI injects the session
 * information and the Windows desktop profile DAO through two setters, and each setter stores its
 * value in a field of the base class. Calls on the bean pass through the debug and exception
 * interceptors named on the class.
 */
package com.dalvavio.mobilecontrol.server.session.service.managedobject.windesktopprofile;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.AbstractProfileService;

import java.io.Serializable;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Access to the WindowsDesktopProfile objects of the session's current customer.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class WindowsDesktopProfileService extends AbstractProfileService<WindowsDesktopProfile> implements Serializable {

    // Fixed version, so serialized instances of this Serializable bean keep one identifier.
    private static final long serialVersionUID = 1L;

    // This is an initializer method, so the container calls it after construction and before the
    // bean is used, which fills the session field the base class reads.
    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    // The parameter type decides which DAO is injected. Storing it in the base class's generic DAO
    // field makes the inherited operations work on Windows desktop profiles.
    @Inject
    public void setProfileGateway(WindowsDesktopProfileDAO profileGateway) {
        this.profileDAO = profileGateway;
    }
}
