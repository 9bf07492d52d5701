/*
 * Declares the JAX-RS application for the REST layer. The constructor fills a set with every
 * resource class plus the authorization filter, and the runtime reads that set through getClasses
 * when it starts the application. Because the runtime creates these classes itself, their
 * instances can receive injection, such as the EJB and Inject fields used by the resources and the
 * filter. No pre-built instances are handed over, so the singleton set stays empty.
 */
package com.dalvavio.mobilecontrol.server.rs;

import com.dalvavio.mobilecontrol.server.rs.adminuser.AdminUser;
import com.dalvavio.mobilecontrol.server.rs.adminuserrole.AdminUserRole;
import com.dalvavio.mobilecontrol.server.rs.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.rs.app.AndroidApp;
import com.dalvavio.mobilecontrol.server.rs.app.IosApp;
import com.dalvavio.mobilecontrol.server.rs.app.WindowsPhoneApp;
import com.dalvavio.mobilecontrol.server.rs.appgroup.AndroidAppGroup;
import com.dalvavio.mobilecontrol.server.rs.appgroup.IosAppGroup;
import com.dalvavio.mobilecontrol.server.rs.appgroup.WindowsPhoneAppGroup;
import com.dalvavio.mobilecontrol.server.rs.appreputation.AndroidAppReputation;
import com.dalvavio.mobilecontrol.server.rs.appreputation.IosAppReputation;
import com.dalvavio.mobilecontrol.server.rs.appreputation.WindowsPhoneAppReputation;
import com.dalvavio.mobilecontrol.server.rs.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.rs.customer.Customer;
import com.dalvavio.mobilecontrol.server.rs.device.Device;
import com.dalvavio.mobilecontrol.server.rs.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.rs.duo.Duo;
import com.dalvavio.mobilecontrol.server.rs.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.rs.login.Login;
import com.dalvavio.mobilecontrol.server.rs.meta.Meta;
import com.dalvavio.mobilecontrol.server.rs.monitoring.Monitor;
import com.dalvavio.mobilecontrol.server.rs.nac.NetworkAccessControl;
import com.dalvavio.mobilecontrol.server.rs.os.Os;
import com.dalvavio.mobilecontrol.server.rs.taskbundle.AndroidTaskBundle;
import com.dalvavio.mobilecontrol.server.rs.taskbundle.IosTaskBundle;
import com.dalvavio.mobilecontrol.server.rs.taskbundle.MacOsTaskBundle;
import com.dalvavio.mobilecontrol.server.rs.taskbundle.WindowsDesktopTaskBundle;
import com.dalvavio.mobilecontrol.server.rs.taskbundle.WindowsPhoneTaskBundle;
import com.dalvavio.mobilecontrol.server.rs.transition.Transition;
import com.dalvavio.mobilecontrol.server.rs.usercertificate.UserCertificate;
import com.dalvavio.mobilecontrol.server.rs.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.rs.winphoneprofile.WindowsPhoneProfile;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class RestApplication extends Application {

    /**
     * Nothing ever adds to this set; all components are registered as classes instead.
     */
    private Set<Object> singletons = new HashSet<Object>();
    /**
     * Filled once in the constructor; since it is a HashSet, the order of the add calls does not
     * matter and a repeated add has no effect.
     */
    private Set<Class<?>> classes = new HashSet<Class<?>>();

    /**
     * A new resource or provider class has to be added here to be part of this application,
     * because only what this constructor lists is returned to the runtime.
     */
    public RestApplication() {


        classes.add(AdminUser.class);
        classes.add(AdminUserRole.class);
        classes.add(AndroidProfile.class);
        classes.add(AndroidApp.class);
        classes.add(IosApp.class);
        classes.add(WindowsPhoneApp.class);
        classes.add(ComplianceCriteriaSet.class);
        classes.add(Customer.class);
        classes.add(Device.class);
        classes.add(DeviceGroup.class);
        classes.add(IosProfile.class);
        classes.add(Login.class);
        classes.add(Meta.class);
        classes.add(NetworkAccessControl.class);
        classes.add(AndroidTaskBundle.class);
        classes.add(IosTaskBundle.class);
        classes.add(WindowsPhoneTaskBundle.class);
        classes.add(Transition.class);
        classes.add(UserCertificate.class);
        classes.add(WindowsPhoneProfile.class);
        classes.add(AndroidAppReputation.class);
        classes.add(IosAppReputation.class);
        classes.add(WindowsPhoneAppReputation.class);
        classes.add(AndroidAppGroup.class);
        classes.add(IosAppGroup.class);
        classes.add(WindowsPhoneAppGroup.class);

        // resource filter
        classes.add(AuthorizationFilter.class);
        
        // Registration is unordered, so these entries placed after the filter are treated no
        // differently from those above it, and the filter still runs for them.
        classes.add(Monitor.class);
        classes.add(WindowsDesktopProfile.class);
        classes.add(Duo.class);
        classes.add(Os.class);
        classes.add(MacOsTaskBundle.class);
        classes.add(WindowsDesktopTaskBundle.class);
    }

    @Override
    public Set<Class<?>> getClasses() {
        // Returns the field itself rather than a copy.
        return classes;
    }

    @Override
    public Set<Object> getSingletons() {
        // Returns the set that this class never fills, so every component comes from getClasses.
        return singletons;
    }
}
