/*
 * Guards DEP profile operations with a check that each profile belongs to the customer of the
 * current session, delegates storage to AppleDepProfileGateway, and throws SecurityException on a
 * mismatch. It also lets a session in the MTA account push a new list of anchor certificates into
 * every DEP profile of every non-MTA customer. Each profile is redefined at the DEP web service,
 * which returns a new profile UUID. That UUID replaces the old one in the profile, in its stored
 * JSON and, where the profile was the customer's default, in the default-profile property.
 */
package com.dalvavio.mobilecontrol.server.appledep;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.ServerToken;
import com.dalvavio.mobilecontrol.server.appledep.json.response.DefineAndAssignProfileResponse;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerList;
import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.customer.CustomerPropertyPK;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * The class default is no transaction. Only updateAnchorCertsOfAllServerProfiles opens its own,
 * and the gateway sets its own transaction rules for saves and deletes.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({
        DebugMethodCallInterceptor.class,
        ServiceExceptionInterceptor.class,
})
public class AppleDepProfileService implements Serializable {

    private static final long serialVersionUID = -7992714049109680110L;

    @Inject private Logger logger;
    @PersistenceContext private EntityManager em;
    @EJB private AppleDepProfileGateway appleDepProfileGateway;
    @EJB private CustomerList customerList;
    @Inject private SessionInformation sessionInformation;
    @Inject private MdmSystemConfiguration config;
    @Inject private AppleDepWebserviceInterfaceStateless webInterface;

    @SuppressWarnings("unused")
    public AppleDepProfileService() {
    }

    public List<AppleDepProfile> list() {

        // The customer id comes from the session, so this list never includes profiles of other
        // customers.
        return appleDepProfileGateway.listByCustomer(sessionInformation.getCustomerId());
    }

    public long countAssignedDevices(final AppleDepProfile profile) {
        // the profile must belong to the session's customer
        if (belongsToSessionCustomer(profile)
                && belongsToSessionCustomer(appleDepProfileGateway.findByUUID(profile.getProfileUUID()))) {
            return appleDepProfileGateway.countDevices(profile.getProfileUUID()).longValue();
        }
        else {
            throw new SecurityException("trying to cound apple dep profile's devices of different customer");
        }
    }

    public void delete(final AppleDepProfile profile) {
        // the profile must belong to the session's customer
        if (belongsToSessionCustomer(profile)) {
            // The check also compares the stored row with the same id, so a detached profile
            // relabeled with the session's customer is rejected when the database copy belongs to
            // someone else.
            appleDepProfileGateway.delete(profile, sessionInformation.getUserName());
        }
        else {
            throw new SecurityException("trying to delete apple dep profile of different customer");
        }
    }

    public void save(final AppleDepProfile profile) {
        // the profile must belong to the session's customer
        if (belongsToSessionCustomer(profile)) {
            // A new profile (null id) passes when its own customer matches the session. The
            // gateway then persists it in its own transaction.
            appleDepProfileGateway.save(profile, sessionInformation.getUserName());
        }
        else {
            throw new SecurityException("trying to save apple dep profile of different customer");
        }
    }

    public List<AppleDepDevice> getAssignedDevices(final AppleDepProfile profile) {

        // the profile must belong to the session's customer
        if (belongsToSessionCustomer(profile)) {
            return appleDepProfileGateway.getAssignedDevices(profile);
        }
        else {
            throw new SecurityException("trying to save apple dep profile of different customer");
        }
    }

    // Example with session customer 7: a profile that says customer 7 with id 12, whose stored row
    // has customer 9, gives false; the same profile with a null id gives true; a null profile
    // gives true. The passed profile must have a customer, or a NullPointerException is thrown.
    private boolean belongsToSessionCustomer(final AppleDepProfile profile) {
        if (profile == null) {
            return true;
        }
        final Long customerId = sessionInformation.getCustomerId();
        if (!customerId.equals(profile.getCustomer().getCustomerId())) {
            return false;
        }
        if (profile.getProfileId() == null) {
            return true;
        }
        // The stored copy decides ownership for existing ids. An id with no stored row gives true,
        // because no other customer owns it.
        final AppleDepProfile stored = em.find(AppleDepProfile.class, profile.getProfileId());
        return stored == null
                || (stored.getCustomer() != null && customerId.equals(stored.getCustomer().getCustomerId()));
    }

    // Returns true only if every non-MTA customer was processed without an exception; with no such
    // customers it stays true. The default-profile properties found below are managed in this
    // transaction and are written when it commits.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean updateAnchorCertsOfAllServerProfiles(final List<String> anchorCerts) {
        boolean rtn = false;
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            rtn =  true; // initially set to true
            for (Customer customer:customerList.listAllNonMta()) {
                CustomerPropertyPK cpPk = new CustomerPropertyPK();
                cpPk.setCustomerId(customer.getCustomerId());
                cpPk.setPropertyKey("apple.dep.defaultProfile");
                // Loaded before the try block. It may be null, and then no profile of this
                // customer counts as its default.
                CustomerProperty defaultProfileProperty = em.find(CustomerProperty.class, cpPk);
                try {
                    // The shared web service object is authenticated again for each customer, so
                    // the following profile definitions use that customer's token.
                    webInterface.authenticate(getServerTokenFromCustomer(customer));
                    for (AppleDepProfile depProfile:appleDepProfileGateway.list(customer.getCustomerId())) {
                        DepProfile json = depProfile.toJson();
                        json.setAnchorCerts(anchorCerts);
                        DefineAndAssignProfileResponse response = webInterface.defineProfile(json);
                        // The new UUID is also put into the JSON, so the stored JSON matches the
                        // profile's new identity.
                        json.setProfileUUID(response.getProfileUUID());
                        // This compares the default property with the profile's old UUID, so it
                        // must run before that UUID is overwritten two lines below.
                        if (defaultProfileProperty!= null && defaultProfileProperty.getValue().equals(depProfile.getProfileUUID())) {
                            defaultProfileProperty.setValue(response.getProfileUUID());
                            defaultProfileProperty.setUpdatedBy(sessionInformation.getUserName());
                        }
                        depProfile.setProfileUUID(response.getProfileUUID());
                        depProfile.setJson(JSONTools.toJsonStringB64(json));
                        // Each save commits on its own through the gateway, so profiles already
                        // redefined stay updated if a later profile of the same customer fails.
                        appleDepProfileGateway.save(depProfile, sessionInformation.getUserName());
                        logger.info("updated DEP profiles new anchor certificates of " + customer);
                    }
                } catch (Exception e) {
                    rtn = false;
                    logger.error("could not update DEP profiles new anchor certificates of " + customer, e);
                }
            }
        }
        else {
            throw new SecurityException("trying to update apple dep profiles of all customers as non MTA");
        }
        return rtn;
    }

    protected ServerToken getServerTokenFromCustomer(Customer customer) throws Exception {
        byte[] decryptionKey = null;
        ServerToken serverToken = null;
        String serverTokenString = null;

        try {
            // Reads the encrypted token through a named query instead of the customer gateway.
            // getSingleResult throws NoResultException when no row exists, and that case is turned
            // into a null result below.
            TypedQuery<String> cpTq = em.createNamedQuery("CustomerProperty.selectValueByCustomerAndKey", String.class);
            cpTq.setParameter("param1", customer.getCustomerId());
            cpTq.setParameter("param2", "apple.dep.serverToken");
            serverTokenString = cpTq.getSingleResult();

            // not yet set up
            if (serverTokenString == null || serverTokenString.isEmpty()) {
                return serverToken;
            }

            // Same per-customer key derivation and init vector as the synchronization service, so
            // tokens stored by either path decrypt the same way.
            decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

            serverTokenString = new String(AES.decodeAndDecrypt(serverTokenString, decryptionKey, config.getAesInitVector()), "UTF-8");

            ObjectMapper mapper = new ObjectMapper();
            serverToken = mapper.readValue(serverTokenString, ServerToken.class);

        } catch (NoResultException e) {
            // A missing token row is not an error: it is logged at debug level only, and null is
            // returned.
            logger.debug(e);
            serverToken = null;
        } catch (Exception e) {
            logger.error("Could not read out server token for customer " + customer, e);
            throw e;
        } finally {
            // The finally block zeroes the key bytes after success, failure or the early null
            // return.
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0x00);
                decryptionKey = null;
            }

            serverTokenString = null;
        }

        return serverToken;
    }

}
