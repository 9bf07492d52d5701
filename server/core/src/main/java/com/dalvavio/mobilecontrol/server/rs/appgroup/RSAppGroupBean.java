/*
 * Does the work behind the app group endpoints: each public operation first resolves the caller's
 * login data from the session token, then loads, checks or converts app groups and maps failures
 * to HTTP statuses through WebApplicationException. Reads go through AppReputationList or
 * AppReputationGateway and become RSAppGroupResult or RSAppGroupDetailedResult objects built with
 * the caller's customer id. Writes validate the request, store the app list as Base64-encoded
 * JSON, enforce a limit on the number of apps and save through the gateway with the user name.
 * Update and delete also require that the caller's customer owns the group, and every operation
 * that loads a single group checks its platform against the endpoint's.
 */
package com.dalvavio.mobilecontrol.server.rs.appgroup;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationGateway;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationList;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToComplianceCriteriaSetException;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToProfileException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;
import com.dalvavio.mobilecontrol.server.tools.WindowsPhoneTools;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

@SuppressWarnings("nls")
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSAppGroupBean {

    /**
     * The %s is filled with getMaxAppsAmount(), giving for example "more than 10000 apps set".
     */
    public static final String APP_LIST_FOR_APP_GROUP_HAS_MORE_THAN_S_APPS_SET_THATS_NOT_ALLOWED = "app list for app group has more than %s apps set, thats not allowed";
    public static final String CONCURRENCY_ERROR_LOADING_APP_GROUP_LIST = "a concurrency issue occured while retrieving appGroupList";
    public static final String ERROR_LOADING_APP_GROUP_LIST = "a database error occured while retrieving appGroupList";
    public static final String COULD_NOT_UPDATE_APP_GROUP = "could not update app group";
    public static final String COULD_NOT_PERSIST_APP_GROUP = "could not persist app group";
    public static final String UNIQUENESS_FAILURE = "could not save app group, an app group with the name and platform already exists for given customer";
    public static final String COULD_NOT_SAVE_APP_GROUP = "could not save app group";
    public static final String MULTIPART_FORM_DATA_APP_GROUP = "appgroup";

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @EJB
    private AppReputationGateway appRepGateway;

    @Inject
    private AppReputationList appRepList;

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
        appRepGateway.destroy();

    }

    /**
     * The list is scoped to the caller's customer and platform. A database or concurrency failure
     * gives HTTP 409.
     */
    public List<RSAppGroupResult> getList(String authToken, OsPlatform osPlatform) {

        final LoginData data = login.retrieveLoginDataFromCache(authToken);
        logger.info(data + " get list of app groups");

        // get data from database
        List<AppReputation> tmpList;
        try {
            tmpList = appRepList.list(data.getCustomerId(), osPlatform);
        } catch (PersistenceOperationException e) {
            logger.error(ERROR_LOADING_APP_GROUP_LIST, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (ConcurrentModificationException e) {
            logger.error(CONCURRENCY_ERROR_LOADING_APP_GROUP_LIST, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        }

        // transform from business objects to rs objects
        final List<RSAppGroupResult> result = new ArrayList<RSAppGroupResult>(tmpList.size());
        for (AppReputation appRepTmp : tmpList) {
            result.add(new RSAppGroupResult(appRepTmp, data.getCustomerId()));
        }
        return result;
    }

    /**
     * Loads the group for the caller's customer and rejects it with 400 if it belongs to another
     * platform. The stored app list is decoded in the RSAppGroupDetailedResult constructor. Unlike
     * update and delete, this method does not check ownership.
     */
    public RSAppGroupDetailedResult getDetailed(String authToken, Long id, OsPlatform platform) {

        final LoginData data = login.retrieveLoginDataFromCache(authToken);
        logger.info(data + " get app group with id " + id);

        final AppReputation appRep = loadAppReputation(id, data.getCustomerId());
        verifyCorrectPlatform(appRep, platform);

        return new RSAppGroupDetailedResult(appRep, data.getCustomerId());
    }

    /**
     * Loading, the platform check and the ownership check all run before the gateway call, so 404,
     * 400 or 401 is returned before any delete is attempted. Every gateway failure becomes 409
     * except a missing object, which becomes 404; this includes a group still assigned to a
     * profile or a compliance criteria set.
     */
    public void deleteAppGroup(String authToken, Long id, OsPlatform platform) {

        final LoginData data = login.retrieveLoginDataFromCache(authToken);
        logger.info(data + " delete app group with id " + id);

        final AppReputation ar = loadAppReputation(id, data.getCustomerId());
        verifyCorrectPlatform(ar, platform);
        verifyOwnedAppReputation(ar, data.getCustomerId());

        try {
            appRepGateway.delete(ar, data.getUserName());
        } catch (ObjectNotFoundException e) {
            logger.error("could not delete app group with id " + id, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_NOT_FOUND);
        } catch (PersistenceOperationException e) {
            logger.error("could not delete app group with id " + id + " - database error", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (ConcurrentModificationException e) {
            logger.error("could not delete app group with id " + id + " - concurrency issue", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (NonUniqueException e) {
            logger.error("could not delete app group with id " + id + " - conflicting multiple results", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (AppReputationIsAssignedToProfileException e) {
            logger.error("could not delete app group with id " + id + " - app group is assigned to one or more profiles", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (AppReputationIsAssignedToComplianceCriteriaSetException e) {
            logger.error("could not delete app group with id " + id + " - app group is assigned to one or more compliance criteria sets", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        }
    }

    /**
     * Order matters here. Validation runs before anything is built, and validateAppListForPlatform
     * fills in Windows Phone identifiers on the request entries before parseAppListJsonToString
     * serializes them. As a result, those derived identifiers are what gets stored.
     */
    public RSAppGroupDetailedResult createAppGroup(String authToken, RSAppGroup appRep, OsPlatform platform) {

        final LoginData data = login.retrieveLoginDataFromCache(authToken);
        logger.info(data + " create new app group");

        validateMembers(appRep);
        validateAppListForPlatform(platform, appRep);

        // Gives 404 if the caller's customer row is missing and 500 on any other lookup error.
        final Customer customer = loadCustomer(data.getCustomerId());
        final String appListAsJson = parseAppListJsonToString(appRep);
        final AppReputation newAppRep = generateAppGroup(appRep, customer, appListAsJson);
        // The platform comes from the endpoint, never from the request body.
        newAppRep.setPlatform(platform);
        // generateAppGroup set the size from the request list. A list of 10001 entries exceeds the
        // 10000 limit and yields 400 before any save.
        if (newAppRep.getSize() > getMaxAppsAmount()) {
            logger.info(String.format(APP_LIST_FOR_APP_GROUP_HAS_MORE_THAN_S_APPS_SET_THATS_NOT_ALLOWED, getMaxAppsAmount()));
            throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
        }
        try {
            // All three save failures map to 409, including a duplicate name for the same platform
            // and customer.
            newAppRep.setInsertedBy(data.getUserName());
            appRepGateway.save(newAppRep, data.getUserName());
        } catch (ConcurrentModificationException e) {
            logger.error(COULD_NOT_SAVE_APP_GROUP, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (NonUniqueException e) {
            logger.error(UNIQUENESS_FAILURE, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (PersistenceOperationException e) {
            logger.error(COULD_NOT_PERSIST_APP_GROUP, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        }

        // Built from the saved entity, so the response decodes the same Base64 app list that was
        // just stored.
        return new RSAppGroupDetailedResult(newAppRep, data.getCustomerId());
    }

    /**
     * Upper bound on the number of app entries in one group, shared by create and update.
     */
    public long getMaxAppsAmount() {
        return 10000L;
    }

    /**
     * Existence, platform and ownership are checked before the request body is validated. A
     * request for another customer's group therefore gets 401 even when its body is invalid.
     */
    public void updateAppGroup(String authToken, Long id, RSAppGroup appRep, OsPlatform platform) {

        final LoginData data = login.retrieveLoginDataFromCache(authToken);
        logger.info(data + " update app group with id " + id);

        final AppReputation appRepLoaded = loadAppReputation(id, data.getCustomerId());
        verifyCorrectPlatform(appRepLoaded, platform);
        verifyOwnedAppReputation(appRepLoaded, data.getCustomerId());
        validateMembers(appRep);
        validateAppListForPlatform(platform, appRep);
        try {
            // The loaded entity's name, encoded list and size are replaced before the size check,
            // so the limit applies to the new list.
            appRepLoaded.setName(appRep.getName());
            appRepLoaded.setAppList(parseAppListJsonToString(appRep));
            appRepLoaded.setSize((long) appRep.getAppList().size());
            // This 400 is not one of the caught exception types, so it leaves the method as is and
            // save is never reached.
            if (appRepLoaded.getSize() > getMaxAppsAmount()) {
                logger.info(String.format(APP_LIST_FOR_APP_GROUP_HAS_MORE_THAN_S_APPS_SET_THATS_NOT_ALLOWED, getMaxAppsAmount()));
                throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
            }
            appRepLoaded.setUpdatedBy(data.getUserName());
            appRepGateway.save(appRepLoaded, data.getUserName());
        } catch (ConcurrentModificationException e) {
            logger.error(COULD_NOT_UPDATE_APP_GROUP, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (NonUniqueException e) {
            logger.error(UNIQUENESS_FAILURE, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (PersistenceOperationException e) {
            logger.error(COULD_NOT_PERSIST_APP_GROUP, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        }
    }

    /**
     * Checks only the name, and a null or empty name gives 400; validateAppListForPlatform checks
     * the app list.
     */
    public void validateMembers(RSAppGroup appRep) {

        if (appRep.getName() == null || appRep.getName().isEmpty()) {
            logger.info("given app group has no name");
            throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * Builds an unsaved entity owned by the customer. Its size is the number of request entries,
     * and its assigned customers list holds only that same customer. The caller sets the platform
     * and insertedBy afterwards.
     */
    public AppReputation generateAppGroup(RSAppGroup appRep, Customer customer, String appListAsJson) {

        final AppReputation newAppRep = new AppReputation();
        newAppRep.setName(appRep.getName());
        newAppRep.setAppList(appListAsJson);
        newAppRep.setSize((long) appRep.getAppList().size());
        newAppRep.setCustomer(customer);

        final List<Customer> assignedCustomers = new ArrayList<Customer>();
        assignedCustomers.add(customer);
        newAppRep.setAssignedCustomers(assignedCustomers);

        return newAppRep;
    }

    /**
     * Wraps the request list in AppReputationListJson, serializes it to JSON and Base64-encodes
     * the UTF-8 bytes. RSAppGroupDetailedResult reverses this by decoding the Base64 and reading
     * the bytes back. Both caught failures map to 400.
     */
    public String parseAppListJsonToString(RSAppGroup appRep) {

        String appListAsJson = null;
        try {
            final AppReputationListJson appReputationListJson = new AppReputationListJson();
            appReputationListJson.setApps(appRep.getAppList());
            appListAsJson = Base64.encodeBase64String(appReputationListJson.toJsonString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            logger.info("given app group could not be parsed, due to unsupported encoding exception", e1);
            throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
        } catch (UnknownException e1) {
            logger.info("given app group has no parsable app list", e1);
            throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
        }
        return appListAsJson;
    }

    /**
     * Rejects a null or empty list with 400, then checks the entries in order and stops at the
     * first bad one. Every entry needs a name. On Windows Phone an entry also needs a file URL,
     * and its identifier is overwritten with one extracted from that URL. Every platform then
     * requires a non-empty identifier. Because identifiers are written onto the request entries,
     * entries before a failing one may already have been changed.
     */
    public void validateAppListForPlatform(OsPlatform platform, RSAppGroup appRep) {

        if (appRep.getAppList() == null || appRep.getAppList().isEmpty()) {
            logger.info("given app group has no apps in list");
            throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
        } else {
            for (AppReputationJson appRepJson : appRep.getAppList()) {
                if (appRepJson.getName() == null || appRepJson.getName().isEmpty()) {
                    logger.info("given app group has no name");
                    throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
                }
                if (OsPlatform.windowsphone.equals(platform) && (appRepJson.getFileUrl() == null || appRepJson.getFileUrl().isEmpty())) {
                    logger.info("given app group has no fileUrl");
                    throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
                }
                if (OsPlatform.windowsphone.equals(platform)) {
                    final String identifier = WindowsPhoneTools.extractWinPhoneIdentifierFromUrl(appRepJson.getFileUrl());
                    appRepJson.setIdentifier(identifier);
                }
                if (appRepJson.getIdentifier() == null || appRepJson.getIdentifier().isEmpty()) {
                    logger.info("given app group has no identifier");
                    throw new WebApplicationException(HttpURLConnection.HTTP_BAD_REQUEST);
                }
            }
        }
    }

    /**
     * Looks the group up by both id and customer id. A missing group gives 404; the other gateway
     * failures give 409.
     */
    public AppReputation loadAppReputation(Long id, Long customerId) {

        AppReputation appRep;
        try {
            appRep = appRepGateway.find(id, customerId);
        } catch (ObjectNotFoundException e) {
            logger.error("could not find app reputation with id " + id + ", and customer id " + customerId, e);
            throw new WebApplicationException(HttpURLConnection.HTTP_NOT_FOUND);
        } catch (PersistenceOperationException e) {
            logger.error("could not find app reputation with id " + id + ", and customer id " + customerId + " - database error", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (ConcurrentModificationException e) {
            logger.error("could not find app reputation with id " + id + ", and customer id " + customerId + " - concurrency issue", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        } catch (NonUniqueException e) {
            logger.error("could not find app reputation with id " + id + ", and customer id " + customerId + " - conflicting multiple results", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_CONFLICT);
        }
        return appRep;
    }

    public Customer loadCustomer(Long customerId) {

        Customer customer = null;
        try {
            customer = em.find(Customer.class, customerId);
            if (customer == null) {
                logger.error("could not find customer with id " + customerId);
                throw new WebApplicationException(HttpURLConnection.HTTP_NOT_FOUND);
            }
        } catch (WebApplicationException e) {
            throw e;
        } catch (Exception e) {
            logger.error("could not find customer with id " + customerId + " - database error", e);
            throw new WebApplicationException(HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        return customer;
    }

    /**
     * Fails with 400 when the endpoint platform is Android, iOS or Windows Phone and the group's
     * platform differs; any other platform value passes. For example, an Android group requested
     * through the iOS endpoint fails. The platform argument must not be null.
     */
    public void verifyCorrectPlatform(AppReputation appRep, OsPlatform platform) {

        boolean failure = false;
        if (platform.equals(OsPlatform.android) && !OsPlatform.android.equals(appRep.getPlatform())) {
            failure = true;
        }
        if (platform.equals(OsPlatform.ios) && !OsPlatform.ios.equals(appRep.getPlatform())) {
            failure = true;
        }
        if (platform.equals(OsPlatform.windowsphone) && !OsPlatform.windowsphone.equals(appRep.getPlatform())) {
            failure = true;
        }
        if (failure) {
            final String error = "app group not exisiting for given platform";
            logger.info(error);
            throw new WebApplicationException(error, HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    /**
     * Compares the caller's customer id with the id of the group's owning customer and answers 401
     * on a mismatch. customerId must not be null.
     */
    public void verifyOwnedAppReputation(AppReputation appRep, Long customerId) {

        if (!customerId.equals(appRep.getCustomer().getCustomerId())) {
            final String error = "app reputation not owned, so it can not be modified";
            logger.info(error);
            throw new WebApplicationException(error, HttpURLConnection.HTTP_UNAUTHORIZED);
        }
    }

}
