package com.dalvavio.mobilecontrol.server.session.service.managedobject.macospolicy;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyDAO;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.AbstractProfileService;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.io.Serializable;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Access to the MacOsPolicy objects of the session's current customer.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class MacOsPolicyService extends AbstractProfileService<MacOsPolicy> implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    @Inject
    public void setProfileGateway(MacOsPolicyDAO profileGateway) {
        this.profileDAO = profileGateway;
    }

    // Builds an unsaved policy of the given type owned by the session's current customer, which is
    // also its only assigned customer. A random UUID gives it its own identifier.
    public MacOsPolicy create(MacOsPolicyType macOsPolicyType) {
        Customer customer = sessionInformation.getCurrentCustomer();
        MacOsPolicy policy = new MacOsPolicy();
        policy.setCustomer(customer);
        Set<Customer> assignedCustomers = new HashSet<>();
        assignedCustomers.add(customer);
        policy.setAssignedCustomers(assignedCustomers);
        policy.setMacOsPolicyType(macOsPolicyType);
        policy.setMacOsPolicyIdentifier("com.dalvavio.mobilecontrol." + UUID.randomUUID().toString());
        return policy;
    }

    /** The current customer's policies whose type is one of the given types. */
    public List<MacOsPolicy> listByType(List<MacOsPolicyType> types) throws PersistenceOperationException {
        return list().stream().filter(policy -> types.contains(policy.getMacOsPolicyType()))
                .collect(Collectors.toList());
    }
}
