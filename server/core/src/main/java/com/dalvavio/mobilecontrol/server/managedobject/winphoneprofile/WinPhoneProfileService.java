/*
 * Serves as the Windows Phone variant of the profile service. The container supplies the logger,
 * session information, gateway and profile list through the setter methods. After that, create
 * builds unsaved profiles for the session's current customer, and customer-reference lookups are
 * handed to the Windows Phone gateway.
 */
package com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile;

import javax.enterprise.inject.Default;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractProfileService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@Dependent
@Default
@WinPhoneProfileServiceQualifier
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class WinPhoneProfileService extends AbstractProfileService<WindowsPhoneProfile> implements Serializable {

    private static final long serialVersionUID = 7039207189687919961L;

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    @Inject
    public void setProfileGateway(WindowsPhoneProfileGateway profileGateway) {
        this.profileGateway = profileGateway;
    }

    @Inject
    public void setProfileList(WindowsPhoneProfileList profileList) {
        this.profileList = profileList;
    }

    // Marked @PreDestroy, so the container runs the superclass cleanup when it discards this
    // dependent bean.
    @Override
    @PreDestroy
    public void destroy() {
        super.destroy();
    }

    // Builds a transient profile that nothing persists until it is saved through the gateway. The
    // current customer becomes both the owner and the only assigned customer. The OS list starts
    // empty rather than null, so callers can add to it at once.
    public WindowsPhoneProfile create() {
        final WindowsPhoneProfile profile = new WindowsPhoneProfile();
        profile.setCustomer(sessionInformation.getCurrentCustomer());
        final List<Customer> assignedCustomers = new ArrayList<>();
        assignedCustomers.add(sessionInformation.getCurrentCustomer());
        profile.setAssignedCustomers(assignedCustomers);
        profile.setOss(new ArrayList<>());
        return profile;
    }

    public List<Customer> getListOfSSPCustomerReferences(WindowsPhoneProfile profile) {
        // The cast holds when the gateway came from setProfileGateway. An unsaved profile gets an
        // empty list from the gateway without any query.
        return ((WindowsPhoneProfileGateway)profileGateway).getListOfSSPCustomerReferences(profile);
    }

}
