/*
 * Builds and looks up Android profiles for the customer held in the injected session information,
 * handing the queries to an Android profile DAO and a device DAO. The generic profile base class
 * supplies the list, save, delete and duplicate calls, and it reads the sessionInformation and
 * profileDAO fields that the two injected setters fill. The same DAO instance is stored twice,
 * once under its generic base type and once under its concrete type, so the Android-specific
 * queries here and the inherited generic ones go to one object. Methods that take a profile build
 * their query from that profile's own identifier and owning customer, not from the session
 * customer.
 */
package com.dalvavio.mobilecontrol.server.session.service.managedobject.androidprofile;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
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
 * Dependent scope gives each injection point its own instance, and every business method call
 * passes through the two listed interceptors.
 */
@Dependent
@Interceptors({
        DebugMethodCallInterceptor.class,
        ServiceExceptionInterceptor.class
})
public class AndroidProfileService extends AbstractProfileService<AndroidProfile> implements Serializable {

    private static final long serialVersionUID = 7039207189687919961L;

    @Inject
    private DeviceDAO deviceDAO;
    // Set only by setProfileGateway and stays null until that injection has happened.
    private AndroidProfileDAO androidProfileDAO;

    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    @Inject
    public void setProfileGateway(AndroidProfileDAO profileDAO) {
        this.profileDAO = profileDAO;
        // Keeping the concrete type lets calls such as listByType reach Android-only DAO methods
        // without casting profileDAO.
        this.androidProfileDAO = profileDAO;
    }

    // Returns a new profile owned by the session customer and assigned to that customer alone;
    // nothing here persists it.
    public AndroidProfile create(AndroidProfileType androidProfileType) {
        Customer customer = this.sessionInformation.getCurrentCustomer();
        AndroidProfile androidProfile = new AndroidProfile();
        androidProfile.setCustomer(customer);

		Set<Customer> assignedCustomers = new HashSet<Customer>();
		assignedCustomers.add(customer);
		androidProfile.setAssignedCustomers(assignedCustomers);

		// A random UUID gives each created profile its own identifier, and the later device and
		// installed-profile lookups are keyed on it.
		String idString = UUID.randomUUID().toString();
		androidProfile.setAndroidProfileIdentifier(idString);

		androidProfile.setAndroidProfileType(androidProfileType);

		return androidProfile;
	}

	public AndroidProfile getWithCustomerObjectsMdmfileTaskbundle(Long managedObjectId) throws ObjectNotFoundException,
            PersistenceOperationException, NonUniqueException {
		return this.androidProfileDAO.getByManagedObjectIdAndCustomerIdInAssignedCustomers(managedObjectId,
		        this.sessionInformation.getCurrentCustomerId(), true, true, ManagedObject_.managedObjectProperties,
		        ManagedObject_.assignedObjects, ManagedObject_.assignedCustomers);
	}

	public List<Long> getListOfIDevicesForManagedObject(AndroidProfile androidProfile) {
		return this.androidProfileDAO.listDeviceIdsByIdentifierAndCustomerId(
				androidProfile.getAndroidProfileIdentifier(),
				androidProfile.getCustomer().getCustomerId());
	}

	public InstalledProfile getInstalledProfileByIdentifier(AndroidProfile androidProfile) {
		return this.androidProfileDAO.getInstalledProfileByIdentifier(
				androidProfile.getAndroidProfileIdentifier(),
				androidProfile.getCustomer().getCustomerId());
	}

	public List<AndroidProfile> listByType(List<AndroidProfileType> types) throws PersistenceOperationException {
		return this.androidProfileDAO.listByType(this.sessionInformation.getCurrentCustomerId(), types);
	}

	public boolean checkProfileForUninstallExists() {
		return deviceDAO.checkProfileForUninstallExists(this.sessionInformation.getCurrentCustomerId(), OsPlatform.android);
	}
}
