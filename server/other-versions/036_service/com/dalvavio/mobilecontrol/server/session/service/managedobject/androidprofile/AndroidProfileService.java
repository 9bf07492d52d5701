/*
 * Supplies Android-specific profile handling on top of AbstractProfileService. Injected setters
 * fill the inherited session and profile DAO fields. create builds an unsaved profile owned by,
 * and assigned to, the current customer, and the other methods pass profile identifiers or the
 * session customer id to the Android DAO. The same DAO instance is held twice: as the generic
 * profileDAO used by the inherited list, save, delete and duplicate methods, and as a typed field
 * for Android-only queries. Both setters must run before any method is used.
 */
package com.dalvavio.mobilecontrol.server.session.service.managedobject.androidprofile;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject_;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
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

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AndroidProfileService extends AbstractProfileService<AndroidProfile> implements Serializable {
	private static final long serialVersionUID = 7039207189687919961L;
    // Typed alias of the inherited profileDAO, assigned only together with it in
    // setProfileGateway.
    private AndroidProfileDAO androidProfileDAO;

    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    @Inject
    public void setProfileGateway(AndroidProfileDAO profileGateway) {
    	// Both fields are assigned because inherited methods read profileDAO, while the
    	// Android-only queries below need the AndroidProfileDAO type.
    	this.profileDAO = profileGateway;
    	androidProfileDAO = profileGateway;
    }

    /**
     * Creates a new instance of an AndroidProfile for the current customer
     *
     * @return new AndroidProfile instance
     */
    public AndroidProfile create(final AndroidProfileType androidProfileType){
        // The session customer becomes both the owner and the sole initial assigned customer,
        // matching the assigned-customer scoping that the getters use.
        final Customer currentCustomer = sessionInformation.getCurrentCustomer();
        final AndroidProfile AndroidProfile = new AndroidProfile();
        AndroidProfile.setCustomer(currentCustomer);
        final Set<Customer> assignedCustomers = new HashSet<>();
        assignedCustomers.add(currentCustomer);
        AndroidProfile.setAssignedCustomers(assignedCustomers);
        // A random UUID string gives each new profile its identifier; the device and
        // installed-profile lookups below search by this value.
        final String identifier = UUID.randomUUID().toString();
        AndroidProfile.setAndroidProfileIdentifier(identifier);
        AndroidProfile.setAndroidProfileType(androidProfileType);
        // Nothing is persisted here; the caller saves the profile separately through the inherited
        // save.
        return AndroidProfile;
    }


	public AndroidProfile getWithCustomerObjectsMdmfileTaskbundle(Long id) throws ObjectNotFoundException, PersistenceOperationException, NonUniqueException {
		// Both nested-fetch flags are true, and the properties, assigned-objects and
		// assigned-customers collections are preloaded, scoped to the session customer.
		return androidProfileDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(id, sessionInformation.getCurrentCustomerId(), true, true, ManagedObject_.managedObjectProperties, ManagedObject_.assignedObjects, ManagedObject_.assignedCustomers);
	}


    public List<Long> getListOfIDevicesForManagedObject(AndroidProfile mo){
        // Uses the profile's own customer id rather than the session's, so the profile's customer
        // must already be set, as create does.
        return androidProfileDAO.listDeviceIdsByIdentifierAndCustomerId(mo.getAndroidProfileIdentifier(), mo.getCustomer().getCustomerId());
    }

    public InstalledProfile getInstalledProfileByIdentifier(AndroidProfile mo) {
	    // Same lookup key as the device query: the profile identifier plus the owning customer id.
	    return androidProfileDAO.getInstalledProfileByIdentifier(mo.getAndroidProfileIdentifier(), mo.getCustomer().getCustomerId());
    }
    public List<AndroidProfile> listByType(List<AndroidProfileType> androidProfileTypes) throws PersistenceOperationException{
        // Restricted to the session customer; the type list is passed through unchanged.
        return androidProfileDAO.listByType(sessionInformation.getCurrentCustomerId(),
                androidProfileTypes);
    }
}
