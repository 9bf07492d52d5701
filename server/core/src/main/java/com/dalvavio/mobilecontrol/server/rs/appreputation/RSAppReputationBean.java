package com.dalvavio.mobilecontrol.server.rs.appreputation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationGateway;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationList;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerGateway;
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

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * 
 * Common logic for app reputation ressources
 *
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Deprecated
public class RSAppReputationBean implements Serializable {
    private static final long serialVersionUID = 4735901770193657666L;

    /**
     * The single %s is filled with getMaxAppsAmount(), so the message reads "... more than 10000
     * apps set ...".
     */
    public static final String APP_LIST_FOR_APP_REPUTATION_HAS_MORE_THAN_S_APPS_SET_THATS_NOT_ALLOWED = "app list for app reputation has more than %s apps set, thats not allowed";

    public static final String CONCURRENCY_ERROR_LOADING_APP_REPUTATION_LIST = "a concurrency issue occured while retrieving appReputationList";

    public static final String ERROR_LOADING_APP_REPUTATION_LIST = "a database error occured while retrieving appReputationList";

    public static final String COULD_NOT_UPDATE_APP_REPUTATION = "could not update app reputation";

    public static final String COULD_NOT_PERSIST_APP_REPUTATION = "could not persist app reputation";

    public static final String UNIQUENESS_FAILURE = "could not save app reputation, an app reputation with the name and platform already exists for given customer";

    public static final String COULD_NOT_SAVE_APP_REPUTATION = "could not save app reputation";

    /** multipartform data name for app reputation */
    public static final String MULTIPART_FORM_DATA_APP_REPUTATION = "appreputation";

    /** logger */
    @Inject
    private Logger logger;

    /** gateway for app reputation access */
    @EJB
    private AppReputationGateway appRepGateway;

    /** business object for getting app reputation lists */
    @Inject
    private AppReputationList appRepList;

    /** gateway for customer access */
    @EJB
    private CustomerGateway customerGateway;

    /** login bean */
    @Inject
    private LoginBean login;

    /**
     * method intialization, is called after constructor
     */
    @PostConstruct
    private void init() {
        this.logger.debug("init()");
    }

    /**
     * method is called before object destruction
     */
    @PreDestroy
    private void destroy() {
        this.logger.debug("destroy()");
        // Releases both gateways when the container discards this bean.
        this.appRepGateway.destroy();
        this.customerGateway.destroy();
    }

    /**
     * loads list of app reputations regarding customer/ tenant
     * 
     * @param authToken
     *            auth token
     * @param osPlatform
     *            os platform
     * @return list of app reputations or empty list
     */
    public List<RSAppReputationResult> getList(final String authToken, final OsPlatform osPlatform) {
        // Loading failures are reported to the client. A persistence or concurrency error is
        // logged and gives 409, so it is not mistaken for a customer with no app reputations.
        final LoginData loginData = this.login.retrieveLoginDataFromCache(authToken);
        this.logger.info(loginData + " get list of app reputations");

        final List<AppReputation> tmpList;
        try {
            tmpList = this.appRepList.list(loginData.getCustomerId(), osPlatform);
        } catch (final PersistenceOperationException e) {
            this.logger.error(ERROR_LOADING_APP_REPUTATION_LIST, e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final ConcurrentModificationException e) {
            this.logger.error(CONCURRENCY_ERROR_LOADING_APP_REPUTATION_LIST, e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        }

        final List<RSAppReputationResult> result = new ArrayList<RSAppReputationResult>(tmpList.size());
        for (final AppReputation appRepTmp : tmpList) {
            // Each entry's editable flag is computed against the caller's customer id, so entries
            // owned by other customers come back read-only.
            result.add(new RSAppReputationResult(appRepTmp, loginData.getCustomerId()));
        }

        return result;
    }

    /**
     * loads detailed information {@link AppReputation} about single reputation
     * 
     * @param authToken
     *            auth token
     * @param id
     *            of app reputation
     * @param platform
     *            os platform
     * @return detailed information about app reputation (app reputation list
     *         decoded)
     */
    public RSAppReputationDetailedResult getDetailed(final String authToken, final Long id, final OsPlatform platform) {
        final LoginData loginData = this.login.retrieveLoginDataFromCache(authToken);
        this.logger.info(loginData + " get app reputation with id " + id);

        // load app rep
        final AppReputation appRep = loadAppReputation(id, loginData.getCustomerId());
        // verify platform for app rep
        verifyCorrectPlatform(appRep, platform);

        // There is no ownership check here, unlike delete and update. The editable flag in the
        // result tells the client whether it owns the entry.
        return new RSAppReputationDetailedResult(appRep, loginData.getCustomerId());
    }

    /**
     * deletes given app reputation by id
     * 
     * @param authToken
     *            auth token
     * @param id
     *            of app reputation
     * @param platform
     *            os platform
     */
    public void deleteAppReputation(final String authToken, final Long id, final OsPlatform platform) {
        final LoginData loginData = this.login.retrieveLoginDataFromCache(authToken);
        this.logger.info(loginData + " delete app reputation with id " + id);

        // load app reputation by id and check for correct platform
        final AppReputation appReputation = loadAppReputation(id, loginData.getCustomerId());
        // verify platform for app rep
        verifyCorrectPlatform(appReputation, platform);
        // Delete and update both require the caller's customer to own the entry. Otherwise 401 is
        // thrown before the gateway is called.
        verifyOwnedAppReputation(appReputation, loginData.getCustomerId());

        try {
            // Only a missing object gives 404. Database, concurrency, non-unique and
            // still-assigned errors (to a profile or a compliance criteria set) all give 409.
            this.appRepGateway.delete(appReputation, loginData.getUserName());
        } catch (final ObjectNotFoundException e) {
            this.logger.error("could not delete app reputation with id " + id, e);
            throw new WebApplicationException(Response.Status.NOT_FOUND.getStatusCode());
        } catch (final PersistenceOperationException e) {
            this.logger.error("could not delete app reputation with id " + id + " - database error", e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final ConcurrentModificationException e) {
            this.logger.error("could not delete app reputation with id " + id + " - concurrency issue", e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final NonUniqueException e) {
            this.logger.error("could not delete app reputation with id " + id + " - conflicting multiple results", e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final AppReputationIsAssignedToProfileException e) {
            this.logger.error("could not delete app reputation with id " + id
                    + " - app reputation is assigned to one or more profiles", e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final AppReputationIsAssignedToComplianceCriteriaSetException e) {
            this.logger.error("could not delete app reputation with id " + id
                    + " - app reputation is assigned to one or more compliance criteria sets", e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        }
    }

    /**
     * parses multi part form data for input stream from app rep, generates app
     * reputation and stores given app rep in db
     * 
     * @param authToken
     *            auth token
     * @param input
     *            multipart form data with inputstream of app rep
     * @param platform
     *            os platform
     * @return created app rep or throws error
     */
    public RSAppReputationDetailedResult createAppReputation(final String authToken,
            final MultipartFormDataInput input, final OsPlatform platform) {
        final LoginData loginData = this.login.retrieveLoginDataFromCache(authToken);
        this.logger.info(loginData + " create new app reputation");

        // read file data from form data from app rep
        final Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        // get returns null when the form has no part named "appreputation". That case gives 400,
        // and so does any count other than one, e.g. two parts with that name.
        final List<InputPart> appReputationInputParts = uploadForm.get(MULTIPART_FORM_DATA_APP_REPUTATION);

        // app rep could not be found
        if (appReputationInputParts == null) {
            this.logger.info("could not find app reputation parameter in multipartform data request");
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }

        // more than one app reputation parameter found, that's not allowed
        if (appReputationInputParts.size() != 1) {
            this.logger.info("found " + appReputationInputParts.size()
                    + " app reputation parameter, but should be exactly one");
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }

        // mapping form data InputPart into RS object for bean parsing
        RSAppReputation appRep = null;
        InputStream appRepIn = null;
        try {
            // Any failure while reading or mapping the part, not only a JSON syntax error, becomes
            // 400.
            appRepIn = appReputationInputParts.get(0).getBody(InputStream.class, null);

            final ObjectMapper om = new ObjectMapper();
            appRep = om.readValue(appRepIn, RSAppReputation.class);
        } catch (final Exception e) {
            this.logger.info("could not read app reputation from request", e);
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        } finally {
            // Runs on success and on failure. If getBody threw, appRepIn is still null, which
            // closeQuietly ignores.
            IOUtils.closeQuietly(appRepIn);
        }

        // validate input for name
        validateMembers(appRep);
        // validate given app list for current platform
        validateAppListForPlatform(platform, appRep);

        // load customer from login
        final Customer customer = loadCustomer(loginData.getCustomerId());
        // Order matters here. The validation above has already rejected a null or empty app list,
        // which this line and generateAppReputation dereference. On windowsphone it has also
        // written the derived identifiers into the entries, so they are part of the encoded list.
        final String appListAsJson = parseAppListJsonToString(appRep);
        final AppReputation newAppRep = generateAppReputation(appRep, customer, appListAsJson);

        // set current platform for app reputation
        newAppRep.setPlatform(platform);
        // generateAppReputation does not set the platform, so it is set just above from the
        // resource. Size is the app count compared with a limit of 10000: 10000 apps pass and
        // 10001 give 400.
        if (newAppRep.getSize() > getMaxAppsAmount()) {
            this.logger.info(String.format(APP_LIST_FOR_APP_REPUTATION_HAS_MORE_THAN_S_APPS_SET_THATS_NOT_ALLOWED,
                    getMaxAppsAmount()));
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }

        try {
            // insertedBy is only stamped on create; updatedBy is only stamped in
            // updateAppReputation.
            newAppRep.setInsertedBy(loginData.getUserName());

            // Database and concurrency errors on save give 409, the same code as a clash of name
            // and platform within the customer (NonUniqueException).
            this.appRepGateway.save(newAppRep, loginData.getUserName());
        } catch (final ConcurrentModificationException e) {
            this.logger.error(COULD_NOT_SAVE_APP_REPUTATION, e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final NonUniqueException e) {
            this.logger.error(UNIQUENESS_FAILURE, e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final PersistenceOperationException e) {
            this.logger.error(COULD_NOT_PERSIST_APP_REPUTATION, e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        }

        return new RSAppReputationDetailedResult(newAppRep, loginData.getCustomerId());
    }

    /**
     * gets max amount of apps for app reputation
     * 
     * @return max amount
     */
    public long getMaxAppsAmount() {
        // Upper bound on apps per app reputation, enforced on create and update. The comparison is
        // strictly greater than, so the limit itself is allowed.
        return 10000L;
    }

    /**
     * update given app reputation in db
     * 
     * @param authToken
     *            auth token
     * @param id
     *            of app reputation
     * @param appRep
     *            updated app reputation
     * @param platform
     *            os platform
     */
    public void updateAppReputation(final String authToken, final Long id, final RSAppReputation appRep,
            final OsPlatform platform) {
        final LoginData loginData = this.login.retrieveLoginDataFromCache(authToken);
        this.logger.info(loginData + " update app reputation with id " + id);

        // load app rep by id and check for correct platform
        final AppReputation appRepLoaded = loadAppReputation(id, loginData.getCustomerId());
        // check for correct platform
        verifyCorrectPlatform(appRepLoaded, platform);
        // check for correct owned app reputation
        verifyOwnedAppReputation(appRepLoaded, loginData.getCustomerId());

        // Same validation order as create, so the app list is known to be non-null and non-empty
        // before getApps().size() is read below.
        validateMembers(appRep);
        // validate given app list for current platform
        validateAppListForPlatform(platform, appRep);

        try {

            // update app reputation with given attributes
            appRepLoaded.setName(appRep.getName());
            appRepLoaded.setAppList(parseAppListJsonToString(appRep));
            appRepLoaded.setSize(Long.valueOf(appRep.getAppList().getApps().size()));

            // The WebApplicationException thrown here is not one of the caught types, so it leaves
            // the method as 400 and save is never reached.
            if (appRepLoaded.getSize() > getMaxAppsAmount()) {
                this.logger.info(String.format(APP_LIST_FOR_APP_REPUTATION_HAS_MORE_THAN_S_APPS_SET_THATS_NOT_ALLOWED,
                        getMaxAppsAmount()));
                throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
            }

            appRepLoaded.setUpdatedBy(loginData.getUserName());

            this.appRepGateway.save(appRepLoaded, loginData.getUserName());
        } catch (final ConcurrentModificationException e) {
            this.logger.error(COULD_NOT_UPDATE_APP_REPUTATION, e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final NonUniqueException e) {
            this.logger.error(UNIQUENESS_FAILURE, e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final PersistenceOperationException e) {
            this.logger.error(COULD_NOT_PERSIST_APP_REPUTATION, e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        }
    }

    /**
     * validates given member from app reputation rs object: name
     * 
     * @param appRep
     *            to validate
     */
    public void validateMembers(final RSAppReputation appRep) {
        // A null or empty name gives 400; a name made only of spaces passes.
        if (appRep.getName() == null || appRep.getName().isEmpty()) {
            this.logger.info("given app reputation has no name");
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }
    }

    /**
     * generates app reputation from given json and customer
     * 
     * @param appRep
     *            json
     * @param customer
     *            to set as owner
     * @param appListAsJson
     *            string of app list
     * @return app reputation or throws if something errored
     */
    public AppReputation generateAppReputation(final RSAppReputation appRep, final Customer customer,
            final String appListAsJson) {
        // Builds an unsaved entity; platform and insertedBy are left for the caller to set. Size
        // is the number of entries in the app list, e.g. 3 apps give 3.
        final AppReputation newAppRep = new AppReputation();
        newAppRep.setName(appRep.getName());
        newAppRep.setAppList(appListAsJson);
        newAppRep.setSize(Long.valueOf(appRep.getAppList().getApps().size()));
        // The customer is both the owner, as checked by verifyOwnedAppReputation and the editable
        // flag, and the only assigned customer.
        newAppRep.setCustomer(customer);

        final List<Customer> assignedCustomers = new ArrayList<>();
        assignedCustomers.add(customer);
        newAppRep.setAssignedCustomers(assignedCustomers);

        return newAppRep;
    }

    /**
     * reads app list json from app reputation and parses it into string base64
     * encoded
     * 
     * @param appRep
     *            from which json should be generated
     * @return string of json base64 encoded
     */
    public String parseAppListJsonToString(final RSAppReputation appRep) {
        String appListAsJson = null;
        try {
            // generating json string representation of app list from app rep
            appListAsJson = Base64.encodeBase64String(appRep.getAppList().toJsonString().getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this branch is not expected
            // to run.
            this.logger.info("given app reputation could not be parsed, due to unsupported encoding exception", e);
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        } catch (final UnknownException e) {
            this.logger.info("given app reputation has no parsable app list", e);
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }
        return appListAsJson;
    }

    /**
     * for given platform the app list within app reputation will be validated if
     * they have all minimum requirements set; for windows phone the identifier
     * is extracted from the file url and set on the app entry
     * 
     * @param platform
     *            current platform for validation
     * @param appRep
     *            in app reputation list with app entitites
     */
    public void validateAppListForPlatform(final OsPlatform platform, final RSAppReputation appRep) {
        // check amount to be at least one or more than one
        if ((appRep.getAppList() == null) || (appRep.getAppList().getApps() == null)
                || appRep.getAppList().getApps().isEmpty()) {
            this.logger.info("given app reputation has no apps in list");
            throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
        }

        // Entries are checked in order, and the first invalid one ends the request with 400.
        // Nothing is reported about later entries.
        for (final AppReputationJson appRepJson : appRep.getAppList().getApps()) {
            // check name
            if ((appRepJson.getName() == null) || appRepJson.getName().isEmpty()) {
                this.logger.info("given app reputation has no name");
                throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
            }

            // check fileUrl on windows phone
            if (OsPlatform.windowsphone.equals(platform)
                    && ((appRepJson.getFileUrl() == null) || appRepJson.getFileUrl().isEmpty())) {
                this.logger.info("given app reputation has no fileUrl");
                throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
            }

            // On windowsphone the identifier is always taken from fileUrl, replacing any
            // identifier the client sent. The fileUrl check above must come first so extraction
            // never sees a null or empty URL.
            if (OsPlatform.windowsphone.equals(platform)) {
                final String identifier = WindowsPhoneTools.extractWinPhoneIdentifierFromUrl(appRepJson.getFileUrl());
                appRepJson.setIdentifier(identifier);
            }

            // check identifier
            if ((appRepJson.getIdentifier() == null) || appRepJson.getIdentifier().isEmpty()) {
                // Applies to every platform. On windowsphone it fails when the identifier derived
                // from fileUrl is null or empty.
                this.logger.info("given app reputation has no identifier");
                throw new WebApplicationException(Response.Status.BAD_REQUEST.getStatusCode());
            }
        }
    }

    /**
     * load app rep for customer with id
     * 
     * @param id
     *            of app reputation
     * @param customerId
     *            tenant id
     * @return app reputation loaded from db for customer
     */
    public AppReputation loadAppReputation(final Long id, final Long customerId) {
        // load app reputation, translate possible exceptions from db access into
        // web application errors
        try {
            // The lookup uses both the id and the caller's customer id. Not found gives 404;
            // database, concurrency and non-unique errors give 409.
            return this.appRepGateway.find(id, customerId);
        } catch (final ObjectNotFoundException e) {
            this.logger.error("could not find app reputation with id " + id + ", and customer id " + customerId, e);
            throw new WebApplicationException(Response.Status.NOT_FOUND.getStatusCode());
        } catch (final PersistenceOperationException e) {
            this.logger.error("could not find app reputation with id " + id + ", and customer id " + customerId
                    + " - database error", e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final ConcurrentModificationException e) {
            this.logger.error("could not find app reputation with id " + id + ", and customer id " + customerId
                    + " - concurrency issue", e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        } catch (final NonUniqueException e) {
            this.logger.error("could not find app reputation with id " + id + ", and customer id " + customerId
                    + " - conflicting multiple results", e);
            throw new WebApplicationException(Response.Status.CONFLICT.getStatusCode());
        }
    }

    /**
     * load single customer from DB with given id
     * 
     * @param customerId
     *            tenant id
     * @return customer from id or throws (not loaded case)
     */
    public Customer loadCustomer(final Long customerId) {
        Customer customer = null;
        try {
            // Unlike loadAppReputation, a database error here gives 500, not 409.
            customer = this.customerGateway.find(customerId);
        } catch (final ObjectNotFoundException e) {
            this.logger.error("could not find customer with id " + customerId, e);
            throw new WebApplicationException(Response.Status.NOT_FOUND.getStatusCode());
        } catch (final PersistenceOperationException e) {
            this.logger.error("could not find customer with id " + customerId + " - database error", e);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
        return customer;
    }

    /**
     * verifies correct platform for app reputation
     * 
     * @param appRep
     *            to check
     * @param platform
     *            to verify with app reputation
     */
    public void verifyCorrectPlatform(final AppReputation appRep, final OsPlatform platform) {
        boolean failure = false;
        // platform must not be null. Only android, ios and windowsphone are compared, so any other
        // platform value passes unchecked. An entry whose own platform is null fails for all
        // three.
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
            final String error = "app reputation not exisiting for given platform";
            this.logger.info(error);

            throw new WebApplicationException(error, Response.Status.BAD_REQUEST.getStatusCode());
        }
    }

    /**
     * verifies that an app reputation is owned by given customer, so app
     * reputation can be modified afterwards..
     * 
     * @param appRep
     *            to check
     * @param customerId
     *            to verify with app reputation
     */
    public void verifyOwnedAppReputation(final AppReputation appRep, final Long customerId) {
        // customerId must not be null, and the entry must have a customer. A mismatch gives 401
        // with the error text as message.
        if (!customerId.equals(appRep.getCustomer().getCustomerId())) {
            final String error = "app reputation not owned, so it can not be modified";
            this.logger.info(error);

            throw new WebApplicationException(error, Response.Status.UNAUTHORIZED.getStatusCode());
        }
    }
}
