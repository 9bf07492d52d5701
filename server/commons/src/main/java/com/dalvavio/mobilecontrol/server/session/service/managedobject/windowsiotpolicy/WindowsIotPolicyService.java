/*
 * Ties the generic profile service base class to Windows IoT policies, with setter-injected
 * session information and DAO stored in base class fields. It adds a factory for new policies.
 * create reads the current customer from the injected session information, so it relies on the
 * setter having run first.
 */
package com.dalvavio.mobilecontrol.server.session.service.managedobject.windowsiotpolicy;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.AbstractProfileService;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;

import java.io.Serializable;
import java.util.HashSet;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Access to the WindowsIotPolicy objects of the session's current customer.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class WindowsIotPolicyService extends AbstractProfileService<WindowsIotPolicy> implements Serializable {

    // Fixed version, so serialized instances of this Serializable bean keep one identifier.
    private static final long serialVersionUID = 1L;

    // Called by the container after construction, so the session field is set before create or any
    // inherited method runs.
    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    // The DAO type chosen here makes the base class's generic DAO field work on IoT policies.
    @Inject
    public void setProfileGateway(WindowsIotPolicyDAO profileGateway) {
        this.profileDAO = profileGateway;
    }

    // Builds an unsaved policy owned by the session's current customer, which is also its only
    // assigned customer (as the Android IoT policy service does).
    public WindowsIotPolicy create() {
        // The customer is read once, so the owner and the single assigned customer are the same
        // instance.
        Customer customer = sessionInformation.getCurrentCustomer();
        WindowsIotPolicy policy = new WindowsIotPolicy();
        policy.setCustomer(customer);
        // A fresh HashSet is set before the add, so the customer goes into a mutable set whatever
        // the constructor left in the field.
        policy.setAssignedCustomers(new HashSet<>());
        policy.getAssignedCustomers().add(customer);
        // Nothing is stored here. The caller must save the returned policy.
        return policy;
    }
}
