/*
 * Builds and looks up iOS configuration profiles for the current session's customer, on top of the
 * shared profile service. The injected DAO is stored twice: once as the generic DAO the base class
 * works with, and once typed for the iOS-specific queries. Lookups by identifier first turn the
 * e-mail placeholder into '%'. They then query with the profile owner's customer id rather than
 * the session's.
 */
package com.dalvavio.mobilecontrol.server.session.service.managedobject.iosprofile;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.AbstractProfileService;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * This class provides methods for accessing iOS profiles.
 */
@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class IosProfileService extends AbstractProfileService<IosProfile> implements Serializable {
    private static final long serialVersionUID = 7039207189687919961L;
    // Typed reference to the same DAO held in the inherited profileDAO; setProfileGateway sets
    // both together.
    private IosProfileDAO iosProfileDAO;

    // Used only by the uninstall check at the end of the class.
    @Inject
    private DeviceDAO deviceDAO;

    // Assigns a field inherited from the base class, so base-class operations see the same
    // session.
    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    // Both fields must refer to one instance. Base-class operations go through profileDAO and the
    // iOS queries here go through iosProfileDAO. The raw cast lets the typed DAO fill the generic
    // base field.
    @Inject
    public void setProfileGateway(IosProfileDAO profileGateway) {
        this.profileDAO = (AbstractManagedObjectDAO) profileGateway;
        this.iosProfileDAO = profileGateway;
    }

    // Returns an unsaved profile owned by the session's customer, who is also its only assigned
    // customer.
    public IosProfile create(IosProfileType iosProfileType) {
        Customer currentCustomer = sessionInformation.getCurrentCustomer();
        IosProfile iosProfile = new IosProfile();
        iosProfile.setCustomer(currentCustomer);
        Set<Customer> assignedCustomers = new HashSet<>();
        assignedCustomers.add(currentCustomer);
        iosProfile.setAssignedCustomers(assignedCustomers);
        iosProfile.setIosProfileType(iosProfileType);
        // A random UUID keeps each new identifier distinct: the fixed prefix followed by the
        // 36-character UUID text.
        String identifier = "com.dalvavio.mobilecontrol." + UUID.randomUUID().toString();
        iosProfile.setIosProfileIdentifier(identifier);
        return iosProfile;
    }

    // Adds the session's customer id so only profiles assigned to that customer are found; the
    // flags and fetch list pass through unchanged.
    @Override
    public IosProfile getByManagedObjectIdAndCustomerIdInAssignedCustomers(Long profileId,
                                                                           boolean withTaskBundlesRefAssignedCustomers,
                                                                           boolean withMdmFileRefFileSegments,
                                                                           Object... collectionsToFetch) {
        return iosProfileDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(
                profileId,
                sessionInformation.getCurrentCustomerId(),
                withTaskBundlesRefAssignedCustomers,
                withMdmFileRefFileSegments,
                collectionsToFetch
        );
    }

    public List<IosProfile> listByType(List<IosProfileType> types) throws PersistenceOperationException {
        return iosProfileDAO.listByType(sessionInformation.getCurrentCustomerId(), types);
    }

    // Scoped by the profile's own customer, not the session's, using the identifier with its
    // placeholder replaced.
    public List<Long> getListOfIDevicesForManagedObject(IosProfile managedObject) {
        String iosProfileIdentifier = getIdentifierWithReplacedPlaceholder(managedObject);
        return iosProfileDAO.listDeviceIdsByIdentifierAndCustomerId(iosProfileIdentifier, managedObject.getCustomer().getCustomerId());
    }

    public InstalledProfile getInstalledProfileByIdentifier(IosProfile parentObject) {
        String iosProfileIdentifier = getIdentifierWithReplacedPlaceholder(parentObject);
        return iosProfileDAO.getInstalledProfileByIdentifier(iosProfileIdentifier, parentObject.getCustomer().getCustomerId());
    }

    public List<InstalledProfile> getInstalledProfilesByIdentifier(IosProfile parentObject) {
        String iosProfileIdentifier = getIdentifierWithReplacedPlaceholder(parentObject);
        return iosProfileDAO.getInstalledProfilesByIdentifier(iosProfileIdentifier, parentObject.getCustomer().getCustomerId());
    }

    // replaceAll takes a regex, but '%' and '_' carry no special meaning there, so the match is
    // literal. Every occurrence is replaced, e.g. 'x.%_EMAILADDRESS_%.y' becomes 'x.%.y'. A null
    // identifier throws NullPointerException.
    protected String getIdentifierWithReplacedPlaceholder(IosProfile managedObject) {
        String iosProfileIdentifier = managedObject.getIosProfileIdentifier();
        iosProfileIdentifier = iosProfileIdentifier.replaceAll("%_EMAILADDRESS_%", "%");
        return iosProfileIdentifier;
    }

    public boolean checkProfileForUninstallExists() {
        return deviceDAO.checkProfileForUninstallExists(sessionInformation.getCurrentCustomerId(), OsPlatform.ios);
    }
}
