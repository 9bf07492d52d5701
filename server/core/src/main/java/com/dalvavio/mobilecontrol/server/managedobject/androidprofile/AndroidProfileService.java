/*
 * Builds new Android profiles for the customer of the current session and passes lookups for
 * devices and installed profiles to the Android gateway. The injected logger, session information,
 * gateway and profile list are stored in fields of the generic profile base class, which supplies
 * the shared profile operations. The gateway is also kept in a typed field so Android-only gateway
 * methods can be called.
 */
package com.dalvavio.mobilecontrol.server.managedobject.androidprofile;

import javax.enterprise.inject.Default;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.AbstractProfileService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Service Bean for the 'android' profile domain object
 */
@Dependent
@Default
@AndroidProfileServiceQualifier
@Interceptors({DebugMethodCallInterceptor.class,
        ServiceExceptionInterceptor.class})
public class AndroidProfileService
        extends AbstractProfileService<AndroidProfile>
        implements Serializable {
    private static final long serialVersionUID = 7039207189687919961L;

    // standard injected instance fields:

    // -> none <-

    // Custom injected instance fields:
    private AndroidProfileGateway androidProfileGateway;

    // Constructor:
    public AndroidProfileService() {
        super();
    }

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Inject
    public void setSessionInformation(SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    @EJB
    public void setProfileGateway(AndroidProfileGateway profileGateway) {
        this.profileGateway = profileGateway;
        // Stores the same bean twice: as profileGateway for the base class and as
        // androidProfileGateway for the gateway-specific calls below.
        this.androidProfileGateway = profileGateway;
    }

    @EJB
    public void setProfileList(AndroidProfileList profileList) {
        this.profileList = profileList;
    }

    @PreDestroy
    @Override
    public void destroy() {
        super.destroy();
    }

    public AndroidProfile create(AndroidProfileType androidProfileType) {
        // The profile is only built in memory; it has no id, so the gateway's save would insert
        // it.
        AndroidProfile profile = new AndroidProfile();
        // the new profile is private to the current customer
        profile.setCustomer(this.sessionInformation.getCurrentCustomer());
        List<Customer> assignedCustomers = new ArrayList<>();
        // The session's customer is both owner and sole assigned customer; the profile also gets
        // an empty OS list and a fresh random identifier.
        assignedCustomers.add(this.sessionInformation.getCurrentCustomer());
        profile.setAssignedCustomers(assignedCustomers);
        profile.setOss(new ArrayList<>());

        String identifier = UUID.randomUUID().toString();
        profile.setAndroidProfileIdentifier(identifier);
        profile.setAndroidProfileType(androidProfileType);
        return profile;
    }

    public List<Long> getListOfIDevicesForManagedObject(AndroidProfile profile) {
        // Both lookups use the profile's identifier and its owner's customer id, so the profile
        // must have a customer set; one from create has the session's customer.
        return androidProfileGateway.getListOfIDevicesForManagedObject(profile.getAndroidProfileIdentifier(), profile.getCustomer().getCustomerId());
    }

    public InstalledProfile getInstalledProfileByIdentifier(AndroidProfile profile) {
        return androidProfileGateway.getInstalledProfileByIdentifier(profile.getAndroidProfileIdentifier(), profile.getCustomer().getCustomerId());
    }
}
