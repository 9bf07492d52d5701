/*
 * Builds and lists iOS profiles on behalf of the session's customer, passing storage work to
 * IosProfileGateway. The injected setters fill fields held by the base service, and the gateway
 * setter also keeps a typed reference for calls the base type lacks. create returns a profile that
 * is not yet stored.
 */
package com.dalvavio.mobilecontrol.server.managedobject.iosprofile;

import javax.enterprise.inject.Default;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractProfileService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.PreDestroy;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Service providing iOS profile operations
 *
 */
@Dependent
@Default
@IosProfileServiceQualifier
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class IosProfileService extends AbstractProfileService<IosProfile> implements Serializable {

    private static final long serialVersionUID = 7039207189687919961L;

    private IosProfileGateway iosProfileGateway;

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    @Inject
    public void setProfileGateway(IosProfileGateway profileGateway) {
        // Stored twice: the base field serves the shared profile operations, and iosProfileGateway
        // gives access to iOS-only methods such as listByType.
        this.profileGateway = profileGateway;
        iosProfileGateway = profileGateway;
    }

    @Inject
    public void setProfileList(IosProfileList profileList) {
        this.profileList = profileList;
    }

    @Override
    @PreDestroy
    public void destroy() {
        // Runs at @PreDestroy and only delegates to the base cleanup.
        super.destroy();
    }

    // Built for the current session customer, which also becomes its only assigned customer; it
    // has no id and is not persisted here, so a later gateway save treats it as new.
    public IosProfile create(IosProfileType iosProfileType) {
        IosProfile profile = new IosProfile();
        profile.setCustomer(sessionInformation.getCurrentCustomer());
        List<Customer> assignedCustomers = new ArrayList<>();
        assignedCustomers.add(sessionInformation.getCurrentCustomer());
        profile.setAssignedCustomers(assignedCustomers);

        profile.setIosProfileType(iosProfileType);

        // Starts with an empty, modifiable OS list so OSs can be added before saving.
        profile.setOss(new ArrayList<>());

        // Same identifier pattern as duplicate in the gateway, so the per-customer identifier
        // check applies on first save.
        String identifier = "com.dalvavio.mobilecontrol." + UUID.randomUUID().toString();
        profile.setIosProfileIdentifier(identifier);

        return profile;
    }

    public List<IosProfile> listByType(List<IosProfileType> types) throws PersistenceOperationException, ConcurrentModificationException {
        // The customer comes from the session, not from the caller.
        return iosProfileGateway.listByType(sessionInformation.getCustomerId(), types);
    }

    public List<Long> getListOfIDevicesForManagedObject(IosProfile profile) {
        // Uses the profile's own customer rather than the session customer, together with its
        // identifier.
        return iosProfileGateway.getListOfIDevicesForManagedObject(profile.getIosProfileIdentifier(), profile.getCustomer().getCustomerId());
    }

    public InstalledProfile getInstalledProfileByIdentifier(IosProfile profile) {
        // Looked up by the same identifier and owning-customer pair as the method above.
        return iosProfileGateway.getInstalledProfileByIdentifier(profile.getIosProfileIdentifier(), profile.getCustomer().getCustomerId());
    }
}
