/*
 * Plugs the session and an AndroidIotPolicyDAO into AbstractProfileService, so the inherited list,
 * get, save, delete and duplicate work on policies. It adds create to build new unsaved ones. Both
 * injected setters must have run before any inherited method is used, because the base reads both
 * fields.
 */
package com.dalvavio.mobilecontrol.server.session.service.managedobject.androidiotpolicy;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.AbstractProfileService;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.io.Serializable;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Access to the AndroidIotPolicy objects of the session's current customer.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AndroidIotPolicyService extends AbstractProfileService<AndroidIotPolicy> implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        // Fills the protected field of the base class, which has no injection point of its own.
        this.sessionInformation = sessionInformation;
    }

    @Inject
    public void setProfileGateway(AndroidIotPolicyDAO profileGateway) {
        // The DAO is stored under the base type, so inherited methods use it through the generic
        // AbstractManagedObjectDAO interface.
        this.profileDAO = profileGateway;
    }

    // Builds an unsaved policy owned by the session's current customer, which is also its only
    // assigned customer. A random UUID gives it its own identifier.
    public AndroidIotPolicy create() {
        // The customer is read once, so the owner and the member of the assigned set are the same
        // object.
        Customer customer = sessionInformation.getCurrentCustomer();
        AndroidIotPolicy policy = new AndroidIotPolicy();
        policy.setCustomer(customer);
        Set<Customer> assignedCustomers = new HashSet<>();
        assignedCustomers.add(customer);
        policy.setAssignedCustomers(assignedCustomers);
        // UUID.randomUUID().toString() yields the 36-character hyphenated form, and it is set at
        // creation rather than when the policy is saved.
        policy.setAndroidIotPolicyIdentifier(UUID.randomUUID().toString());
        return policy;
    }
}
