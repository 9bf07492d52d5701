/*
 * Implements the admin-user operations behind a REST layer: listing, reading, creating, updating
 * and deleting admin users, managing their string properties, and parsing an admin user from a
 * multipart form. Each public operation first resolves the caller's LoginData from the auth token.
 * The caller's customer id scopes the data and decides access, and the caller's user name is
 * recorded on saves and deletes. Reads and writes go through MdmUserList and MdmUserGateway. The
 * EntityManager is used only for primary-key lookups of Customer and MdmRole. Every failure is
 * logged and turned into a WebApplicationException with an HTTP status (400, 404, 409 or 500),
 * which the REST framework sends back to the client.
 */
package com.dalvavio.mobilecontrol.server.rs.adminuser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserGateway;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserList;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserProperty;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRole;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * A stateless EJB marked NOT_SUPPORTED, so its methods run outside any container transaction. Each
 * save or delete therefore relies on whatever MdmUserGateway does itself.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSAdminUserBean implements Serializable {
    private static final long serialVersionUID = -7146836631984924666L;
    /**
     * Name of the multipart form field that must carry the admin user as JSON;
     * getAdminUserFromMultipartForm looks the part up under this key.
     */
    public static final String MULTIPART_FORM_DATA_ADMINUSER   = "adminuser";

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private MdmUserList mdmUserList;

    @EJB
    private MdmUserGateway mdmUserGateway;

    @Inject
    private LoginBean login;

    @PostConstruct
    private void init() {
        logger.debug("init()");
    }

    @PreDestroy
    private void destroy() {
        logger.debug("destroy()");

        // Releases the gateway when the container discards this bean instance.
        mdmUserGateway.destroy();
    }

    /**
     *
     * @param authToken
     * @return list
     */
    public List<RSAdminUserResult> getList(String authToken) {
        // The customer id and user name used below both come from the cached login data for this
        // token.
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of admin users");

        List<MdmUser> tmpList;
        try {
            // Only users of the caller's own customer are listed. A database error and a
            // concurrency conflict both surface as 409.
            tmpList = mdmUserList.list(loginData.getCustomerId());
        } catch (PersistenceOperationException e) {
            logger.error("a database error occured while retrieving adminUserList", e);
            throw new WebApplicationException(409);
        } catch (ConcurrentModificationException e) {
            logger.error("a concurrency issue occured while retrieving adminUserList", e);
            throw new WebApplicationException(409);
        }

        // Each MdmUser becomes a flat summary that holds the role id, not the role object or any
        // properties.
        List<RSAdminUserResult> result = new ArrayList<>(tmpList.size());
        for (MdmUser mdmUser : tmpList) {
            result.add(new RSAdminUserResult(mdmUser));
        }

        return result;
    }

    /**
     *
     * @param authToken
     * @param id
     * @return detailed admin user result
     */
    public RSAdminUserResultDetail getDetailed(String authToken, Long id) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get admin user with id " + id);

        // loadMdmUser does the lookup and the ownership check, and maps every lookup failure to
        // 404 or 409.
        MdmUser user = loadMdmUser(id, loginData);
        return new RSAdminUserResultDetail(user);
    }

    /**
     *
     * @param authToken
     * @param adminUser
     * @return created admin user result
     */
    public RSAdminUserResultDetail createAdminUser(String authToken, RSAdminUser adminUser) {
        // A null customer id makes createAdminUserWithCustomer create the user under the caller's
        // own customer.
        return createAdminUserWithCustomer(authToken, adminUser, null);
    }

    /**
     *
     * @param authToken
     * @param adminUser
     * @param customerId
     * @return created admin user result
     */
    public RSAdminUserResultDetail createAdminUserWithCustomer(String authToken, RSAdminUser adminUser,
                                                                               Long customerId) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " create new admin user");

        // An explicit customer id is honoured only for MTA callers. For example, a non-MTA caller
        // passing 7 gets a 404 before any validation runs, and passing null falls back to the
        // caller's own customer id.
        Long customerIdToUse = customerId;
        if (customerIdToUse != null) {
            verifyMtaCustomer(loginData.getCustomerId());
        } else {
            customerIdToUse = loginData.getCustomerId();
        }

        // Required fields are checked in a fixed order: first name, last name, login name, email,
        // role id, password. The first one that is null or empty (role id only null) stops the
        // request with 400.
        if (adminUser.getFirstName() == null || adminUser.getFirstName().isEmpty()) {
            logger.error("given admin user has no first name");
            throw new WebApplicationException(400);
        }

        if (adminUser.getLastName() == null || adminUser.getLastName().isEmpty()) {
            logger.error("given admin user has no last name");
            throw new WebApplicationException(400);
        }

        if (adminUser.getLoginName() == null || adminUser.getLoginName().isEmpty()) {
            logger.error("given admin user has no login name");
            throw new WebApplicationException(400);
        }

        if (adminUser.getEmail() == null || adminUser.getEmail().isEmpty()) {
            logger.error("given admin user has no email");
            throw new WebApplicationException(400);
        }

        if (adminUser.getUserRoleId() == null) {
            logger.error("given admin user has no role id");
            throw new WebApplicationException(400);
        }

        if (adminUser.getPassword() == null || adminUser.getPassword().isEmpty()) {
            logger.error("given admin user has no password");
            throw new WebApplicationException(400);
        }

        Customer customer = null;
        try {
            customer = em.find(Customer.class, customerIdToUse);
            if (customer == null) {
                logger.error("could not find customer with id " + customerIdToUse);
                throw new WebApplicationException(404);
            }
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("could not find customer with id " + customerIdToUse + " - database error", e);
            throw new WebApplicationException(500);
        }

        MdmRole mdmRole = null;
        try {
            // The role is loaded by the id the client sent; a missing role gives 404 and a lookup
            // error gives 500, as with the customer.
            mdmRole = em.find(MdmRole.class, adminUser.getUserRoleId());
            if (mdmRole == null) {
                logger.error("could not find user role with id " + adminUser.getUserRoleId());
                throw new WebApplicationException(404);
            }
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("could not find user role with id " + adminUser.getUserRoleId() + " - database error", e);
            throw new WebApplicationException(500);
        }

        MdmUser mdmUser = new MdmUser();
        mdmUser.setCustomer(customer);
        mdmUser.setEmail(adminUser.getEmail());
        mdmUser.setFirstName(adminUser.getFirstName());
        mdmUser.setLastName(adminUser.getLastName());
        mdmUser.setLoginName(adminUser.getLoginName());
        mdmUser.setMdmRole(mdmRole);

        String hash;
        try {
            // Only the hash returned by hashPasswordPBKDF2 is stored on the entity; the plain
            // password from the request is not copied.
            hash = UserPasswordUtils.hashPasswordPBKDF2(adminUser.getPassword());
        } catch (NoSuchAlgorithmException e1) {
            logger.error("could encrypt password", e1);
            throw new WebApplicationException(409);
        }
        mdmUser.setPassword(hash);
        // Both audit names start as the creating caller; later saves through the gateway also
        // receive the caller's name.
        mdmUser.setInsertedBy(loginData.getUserName());
        mdmUser.setUpdatedBy(loginData.getUserName());

        try {
            // A duplicate login name (NonUniqueException), a concurrency conflict and a
            // persistence error all map to 409; only the log message tells them apart.
            mdmUserGateway.save(mdmUser, loginData.getUserName());
        } catch (ConcurrentModificationException e) {
            logger.error("could not save admin user", e);
            throw new WebApplicationException(409);
        } catch (NonUniqueException e) {
            logger.error("could not save admin user, an admin user with this login name already exists", e);
            throw new WebApplicationException(409);
        } catch (PersistenceOperationException e) {
            logger.error("could not persist admin user", e);
            throw new WebApplicationException(409);
        }

        return new RSAdminUserResultDetail(mdmUser);
    }


    /**
     * Sets one property on an admin user the caller may access, then saves the whole user through
     * the gateway, with the same 409 mapping as creation.
     */
    public void setAdminUserProperty(String authToken, Long id,
                                       String propKey,
                                       String propValue) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " set adminuser property");

        MdmUser mdmUser = loadMdmUser(id, loginData);

        // The key and value are passed on unchecked; handling null or an existing key is left to
        // MdmUser.setProperty.
        mdmUser.setProperty(propKey, propValue);

        try {
            mdmUserGateway.save(mdmUser, loginData.getUserName());
        } catch (ConcurrentModificationException e) {
            logger.error("could not save admin user", e);
            throw new WebApplicationException(409);
        } catch (NonUniqueException e) {
            logger.error("could not save admin user, an admin user with this login name already exists", e);
            throw new WebApplicationException(409);
        } catch (PersistenceOperationException e) {
            logger.error("could not persist admin user", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     *
     * @param authToken
     * @param id
     * @return list of admin user properties
     */
    public List<RSAdminUserProperty> getAdminUserPropertiesList(String authToken, Long id) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of adminuser properties");

        MdmUser mdmUser = loadMdmUser(id, loginData);

        // Only the map's values are converted, so the keys are dropped. The list order is the
        // map's iteration order.
        List<RSAdminUserProperty> result = new ArrayList<RSAdminUserProperty>(mdmUser.getMdmUserProperties().size());
        for (Map.Entry<String, MdmUserProperty> obj : mdmUser.getMdmUserProperties().entrySet()) {
            result.add(new RSAdminUserProperty(obj.getValue()));
        }

        return result;
    }

    /**
     *
     * @param authToken
     * @param id
     */
    public void deleteAdminUser(String authToken, Long id) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " delete admin user with id " + id);

        // The same ownership check as for reads runs before the delete, so a caller cannot delete
        // another customer's user unless the caller is MTA.
        MdmUser mdmUser = loadMdmUser(id, loginData);
        mdmUserGateway.delete(mdmUser, loginData.getUserName());

        return;
    }

    /**
     *
     * @param authToken
     * @param id
     * @param adminUser
     */
    public void updateAdminUser(String authToken, Long id, RSAdminUser adminUser) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " update admin user with id " + id);

        MdmUser mdmUser = loadMdmUser(id, loginData);

        // Partial update: a field that is null or empty in the request keeps its stored value. The
        // password is not read here, so this method cannot change it.
        if (adminUser.getEmail() != null && !adminUser.getEmail().isEmpty()) {
            mdmUser.setEmail(adminUser.getEmail());
        }

        if (adminUser.getFirstName() != null && !adminUser.getFirstName().isEmpty()) {
            mdmUser.setFirstName(adminUser.getFirstName());
        }

        if (adminUser.getLastName() != null && !adminUser.getLastName().isEmpty()) {
            mdmUser.setLastName(adminUser.getLastName());
        }

        if (adminUser.getLoginName() != null && !adminUser.getLoginName().isEmpty()) {
            mdmUser.setLoginName(adminUser.getLoginName());
        }

        // The role is replaced only when a role id is given; an unknown id gives 404 and leaves
        // the user unsaved.
        if (adminUser.getUserRoleId() != null) {
            MdmRole mdmRole = null;
            try {
                mdmRole = em.find(MdmRole.class, adminUser.getUserRoleId());
                if (mdmRole == null) {
                    logger.error("could not find user role with id " + adminUser.getUserRoleId());
                    throw new WebApplicationException(404);
                }
            } catch (WebApplicationException e) {
                throw e;
            } catch (Exception e) {
                logger.error("could not find user role with id " + adminUser.getUserRoleId() + " - database error", e);
                throw new WebApplicationException(500);
            }

            mdmUser.setMdmRole(mdmRole);
        }

        try {
            // Login-name changes can collide with an existing user; that NonUniqueException maps
            // to 409 like the other save failures.
            mdmUserGateway.save(mdmUser, loginData.getUserName());
        } catch (ConcurrentModificationException e) {
            logger.error("could not save admin user", e);
            throw new WebApplicationException(409);
        } catch (NonUniqueException e) {
            logger.error("could not save admin user, an admin user with this login name already exists", e);
            throw new WebApplicationException(409);
        } catch (PersistenceOperationException e) {
            logger.error("could not persist admin user", e);
            throw new WebApplicationException(409);
        }
    }

    /**
     * Verifies whether the customer is an MTA customer.
     * @param customerId the customer id
     *
     * @throws WebApplicationException
     */
    protected void verifyMtaCustomer(Long customerId) {
        // The comparison is called on the constant, so a null customer id simply fails the check
        // (404) without a NullPointerException.
        if (!Customer.MTA_CUSTOMER_ID.equals(customerId)) {
            logger.error("Customer operations are accessible for MTA users only (customer id: " + customerId + ")");
            throw new WebApplicationException(404);
        }
    }

    /**
     *
     * @param userId
     * @param loginData
     * @return loadedAdminUser
     */
    protected MdmUser loadMdmUser(Long userId, LoginData loginData) {
        try {
            MdmUser mdmUser = mdmUserGateway.find(userId);

            // Access rule: a caller may reach the user only if the user belongs to the caller's
            // customer or the caller is the MTA customer. For example, a user of customer 5 can be
            // reached by customer 5 or by MTA, while customer 6 gets 404, the same status as a
            // missing user.
            if (!mdmUser.getCustomer().getCustomerId().equals(loginData.getCustomerId()) &&
                !Customer.MTA_CUSTOMER_ID.equals(loginData.getCustomerId())) {
                logger.error("adminuser operations are only accessible for MTA users and owning customers (customer id: "
                              + loginData.getCustomerId() + ")");
                throw new WebApplicationException(404);
            }

            return mdmUser;
        } catch (ObjectNotFoundException | NoResultException e) {
            logger.error(
                    "could not find admin user with id " + userId + ", and customer id " + loginData.getCustomerId(), e);
            throw new WebApplicationException(404);
        } catch (PersistenceOperationException e) {
            logger.error("could not find admin user with id " + userId + ", and customer id "
                    + loginData.getCustomerId() + " - database error", e);
            throw new WebApplicationException(409);
        } catch (ConcurrentModificationException e) {
            logger.error("could not find admin user with id " + userId + ", and customer id "
                    + loginData.getCustomerId() + " - concurrency issue", e);
            throw new WebApplicationException(409);
        } catch (NonUniqueException e) {
            logger.error("could not find admin user with id " + userId + ", and customer id "
                    + loginData.getCustomerId() + " - conflicting multiple results", e);
            throw new WebApplicationException(409);
        }
    }

    public RSAdminUser getAdminUserFromMultipartForm(MultipartFormDataInput input) {
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        List<InputPart> adminUserParts = uploadForm.get(MULTIPART_FORM_DATA_ADMINUSER);

        // A missing form field and a field sent more than once both give 400.
        if (adminUserParts == null) {
            logger.error("could not find " + MULTIPART_FORM_DATA_ADMINUSER + " parameter in multipartform data request");
            throw new WebApplicationException(400);
        }

        if (adminUserParts.size() != 1) {
            logger.error("found " + adminUserParts.size() + " " + MULTIPART_FORM_DATA_ADMINUSER
                         + " parameter, but should be exactly one");
            throw new WebApplicationException(400);
        }

        RSAdminUser adminUser = null;
        InputStream adminUserIn = null;
        try {
            // The part body is read as a raw stream and bound to RSAdminUser with a fresh Jackson
            // ObjectMapper; any read or parse error gives 400.
            adminUserIn = adminUserParts.get(0).getBody(InputStream.class, null);
            ObjectMapper om = new ObjectMapper();
            adminUser = om.readValue(adminUserIn, RSAdminUser.class);
        } catch (Exception e) {
            logger.error("could not read admin user from request", e);
            throw new WebApplicationException(400);
        } finally {
            // The stream is closed whether parsing succeeded or not; closeQuietly also accepts the
            // null left when getBody failed.
            IOUtils.closeQuietly(adminUserIn);
        }

        return adminUser;
    }
}
