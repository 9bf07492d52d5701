/*
 * Manages Apple DEP enrollment profiles for the session's customer, and refuses any operation on
 * another customer's profile by throwing SecurityException. The bulk anchor-certificate update
 * runs only in an MTA session working in the MTA account. For each non-MTA customer it decrypts
 * the stored server token, calls authenticate with it, then redefines every profile of that
 * customer with the new certificates and saves the UUID returned for it. A failure for one
 * customer is logged and the loop moves on, and the boolean result reports whether every customer
 * went through.
 */
package com.dalvavio.mobilecontrol.server.session.service.appledep;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.appledep.AppleDepWebserviceInterfaceStateless;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.appledep.json.response.DefineAndAssignProfileResponse;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@Dependent
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class AppleDepProfileService implements Serializable {

    private static final long serialVersionUID = -7992714049109680110L;

    private static final Logger LOGGER = Logger.getLogger(AppleDepProfileService.class);

    @Inject
    private AppleDepProfileDAO appleDepProfileGateway;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MdmSystemConfiguration config;

    @Inject
    private AppleDepWebserviceInterfaceStateless webInterface;

    public List<AppleDepProfile> list() {
        return appleDepProfileGateway.list(sessionInformation.getCurrentCustomerId());
    }

    // The owner check compares the session's customer ID with the profile owner's ID using equals,
    // so both the profile's customer and the session's customer ID must be non-null.
    public long countAssignedDevices(AppleDepProfile profile) {
        if (sessionInformation.getCurrentCustomerId().equals(profile.getCustomer().getCustomerId())) {
            return appleDepProfileGateway.countDevices(profile.getProfileUUID()).longValue();
        } else {
            throw new SecurityException("trying to cound apple dep profile's devices of different customer");
        }
    }

    public void delete(AppleDepProfile profile) {
        if (sessionInformation.getCurrentCustomerId().equals(profile.getCustomer().getCustomerId())) {
            appleDepProfileGateway.delete(profile, sessionInformation.getLoggedInUserName());
        } else {
            throw new SecurityException("trying to delete apple dep profile of different customer");
        }
    }

    public void save(AppleDepProfile profile) {
        if (sessionInformation.getCurrentCustomerId().equals(profile.getCustomer().getCustomerId())) {
            appleDepProfileGateway.save(profile, sessionInformation.getLoggedInUserName());
        } else {
            throw new SecurityException("trying to save apple dep profile of different customer");
        }
    }

    public Set<AppleDepDevice> getAssignedDevices(AppleDepProfile profile) {
        if (sessionInformation.getCurrentCustomerId().equals(profile.getCustomer().getCustomerId())) {
            return appleDepProfileGateway.getAssignedDevices(profile);
        } else {
            throw new SecurityException("trying to save apple dep profile of different customer");
        }
    }

    public boolean updateAnchorCertsOfAllServerProfiles(List<String> anchorCerts) {

        boolean errorOccured = false;

        // The update is allowed only when the session is MTA and working in the MTA account. Any
        // other session gets SecurityException before any customer is touched.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            List<Customer> customers = customerDAO.listAllNonMta();

            for (Customer customer : customers) {
                Long customerId = customer.getCustomerId();
                // The default profile UUID is read once per customer, before any profile is
                // redefined. It is then compared against each profile's old UUID.
                String defaultName = customerDAO.getCustomerPropertyValue(customerId, "apple.dep.defaultProfile");

                try {

                    // A failed token lookup or decryption throws AppleDepProfileServiceException.
                    // The catch below records it for this customer alone.
                    webInterface.authenticate(getServerTokenFromCustomer(customer));

                    for (AppleDepProfile depProfile : appleDepProfileGateway.list(customerId)) {
                        DepProfile json = depProfile.toJson();
                        json.setAnchorCerts(anchorCerts);
                        // Each definition returns a new UUID, and that UUID replaces the stored
                        // one on both the JSON and the entity.
                        DefineAndAssignProfileResponse response = webInterface.defineProfile(json);

                        json.setProfileUUID(response.getProfileUUID());

                        // If this profile was the customer's default, the default property is
                        // repointed to the new UUID. For example, with default "A" and this
                        // profile's UUID "A" redefined as "B", the property becomes "B". The
                        // comparison must run before the entity's UUID is overwritten below, or it
                        // would never match.
                        if (StringUtils.isNotEmpty(defaultName) && defaultName.equals(depProfile.getProfileUUID())) {
                            customerDAO.insertOrUpdateCustomerProperty(customerId, "apple.dep.defaultProfile",
                                    response.getProfileUUID(), sessionInformation.getLoggedInUserName());
                        }

                        depProfile.setProfileUUID(response.getProfileUUID());
                        depProfile.setJson(JSONTools.toJsonStringB64(json));
                        appleDepProfileGateway.save(depProfile, sessionInformation.getLoggedInUserName());

                        LOGGER.info("updated DEP profiles new anchor certificates of " + customer);
                    }

                } catch (Exception e) {
                    // Any exception skips this customer's remaining profiles, but later customers
                    // are still processed.
                    errorOccured = true;
                    LOGGER.error("could not update DEP profiles new anchor certificates of " + customer, e);
                }
            }

        } else {
            throw new SecurityException("trying to update apple dep profiles of all customers as non MTA");
        }

        // The result is true when no customer failed, which includes the case of no non-MTA
        // customers at all.
        return !errorOccured;
    }

    // Returns null when no token is stored or the DAO reports ObjectNotFoundException. Any other
    // failure is wrapped in AppleDepProfileServiceException.
    protected ServerToken getServerTokenFromCustomer(Customer customer) throws AppleDepProfileServiceException {
        /**
         * sensible information is stored here: it will be deleted before the end of the function
         */
        byte[] decryptionKey = null;
        String serverTokenString = null;
        ServerToken serverToken = null;
        try {

            serverTokenString = appleDepProfileGateway.getServerToken(customer.getCustomerId());

            // A null or empty stored value returns null before any key is derived.
            if (serverTokenString == null || serverTokenString.isEmpty()) {
                return serverToken;
            }

            // The key is derived per customer, so one customer's stored token cannot be decrypted
            // with another customer's key.
            decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            // The decrypted bytes are read as UTF-8 text and then parsed as JSON into ServerToken.
            serverTokenString = new String(AES.decodeAndDecrypt(serverTokenString, decryptionKey), StandardCharsets.UTF_8);

            ObjectMapper mapper = new ObjectMapper();

            serverToken = mapper.readValue(serverTokenString, ServerToken.class);
        } catch (ObjectNotFoundException e) {
            LOGGER.error(String.format("%s: %s", "could not get apple dep token", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            return null;
        } catch (Exception e) {
            LOGGER.error("Could not read out server token for customer " + customer, e);
            throw new AppleDepProfileServiceException("Could not read out server token for customer " + customer, e);
        } finally {
            // The key bytes are zeroed whether parsing succeeded or threw. The String holding the
            // token cannot be wiped, so only its reference is dropped.
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
                decryptionKey = null;
            }
            serverTokenString = null;
        }
        return serverToken;
    }

    public List<AppleDepProfile> listByCustomer(Long customerId) {
        // An MTA account may list the profiles of any customer. Every other session may list only
        // its current customer's profiles.
        if (sessionInformation.isMtaAccount() || sessionInformation.getCurrentCustomerId().equals(customerId)) {
            return appleDepProfileGateway.listByCustomer(customerId);
        } else {
            throw new SecurityException("non mta tries to list dep profiles of customerid " + customerId);
        }
    }
}
