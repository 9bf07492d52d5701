/*
 * Connects each customer to Google's Admin Directory and Android Enterprise APIs: it manages
 * users, app licenses, available product sets, managed app configurations, device installs, Play
 * Services state and the managed Play store layout. Each public operation loads the customer with
 * its properties, then builds a fresh client from buildHttpTransport and a credential whose
 * private key is decrypted with a customer-specific key that is zeroed after use. Bulk work is
 * queued into BatchRequest objects with logging callbacks and sent through executeBatch. Approved
 * apps fetched from Google are mirrored into ApprovedAfwApp rows, which later drive product sets,
 * managed configurations and store pages. Calls that need their own transaction or asynchronous
 * execution go through the SessionContext business object, and timestamp properties gate how often
 * refreshes start.
 */
package com.dalvavio.mobilecontrol.server.commons.afw;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.UserName;
import com.google.api.services.admin.directory.model.Users;
import com.google.api.services.androidenterprise.AndroidEnterprise;
import com.google.api.services.androidenterprise.AndroidEnterpriseRequest;
import com.google.api.services.androidenterprise.model.AppRestrictionsSchema;
import com.google.api.services.androidenterprise.model.DeviceState;
import com.google.api.services.androidenterprise.model.Entitlement;
import com.google.api.services.androidenterprise.model.GroupLicense;
import com.google.api.services.androidenterprise.model.GroupLicenseUsersListResponse;
import com.google.api.services.androidenterprise.model.Install;
import com.google.api.services.androidenterprise.model.LocalizedText;
import com.google.api.services.androidenterprise.model.ManagedConfiguration;
import com.google.api.services.androidenterprise.model.Product;
import com.google.api.services.androidenterprise.model.ProductSet;
import com.google.api.services.androidenterprise.model.ProductsListResponse;
import com.google.api.services.androidenterprise.model.StoreCluster;
import com.google.api.services.androidenterprise.model.StoreLayout;
import com.google.api.services.androidenterprise.model.StoreLayoutClustersListResponse;
import com.google.api.services.androidenterprise.model.StoreLayoutPagesListResponse;
import com.google.api.services.androidenterprise.model.StorePage;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.RetryHandler;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.jboss.logging.Logger;

/**
 * Stateless bean whose methods run without a transaction unless they declare their own attribute;
 * both interceptors wrap every business method call made through the container.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AndroidForWorkConnectionManager {

    // Delay value handed to the retry handler in createAfwUser when the product set push for a new
    // user is retried.
    public static final int RETRY_DELAY_EXECUTE_REQUEST = 50;

    // Retry count handed to the retry handler in createAfwUser; the units and exact semantics
    // belong to RetryHandler.
    public static final int RETRY_AMOUNT_EXECUTE_REQUEST = 1;

    // Batch size limit used by sendManagedAppSettings: when a batch reaches this many queued
    // requests it is sent and a new one is started, so 2500 updates go out as batches of 1000,
    // 1000 and 500.
    public static final int MAX_BATCH_REQUEST_COUNT = 1000;

    // Message keys for the store page names; createInitialPages passes each one to
    // AFWUtils.getLocalizedText together with the matching "android.afw.pageid." property key.
    public static final String AFW_STORE_LAYOUT_PAGES_ENTERPRISE = "afw_store_layout_pages_enterprise";

    public static final String AFW_STORE_LAYOUT_PAGES_BUSINESS = "afw_store_layout_pages_business";

    public static final String AFW_STORE_LAYOUT_PAGES_TRAVEL = "afw_store_layout_pages_travel";

    public static final String AFW_STORE_LAYOUT_PAGES_PRODUCTIVITY = "afw_store_layout_pages_productivity";

    public static final String AFW_STORE_LAYOUT_PAGES_COMMUNICATION = "afw_store_layout_pages_communication";

    public static final String AFW_STORE_LAYOUT_PAGES_FINANCIAL = "afw_store_layout_pages_financial";

    public static final String AFW_STORE_LAYOUT_PAGES_MEDIA_AND_VIDEO = "afw_store_layout_pages_mediaAndVideo";

    public static final String AFW_STORE_LAYOUT_PAGES_SOCIAL = "afw_store_layout_pages_social";

    public static final String AFW_STORE_LAYOUT_PAGES_EDUCATION = "afw_store_layout_pages_education";

    public static final String AFW_STORE_LAYOUT_PAGES_UTILITIES = "afw_store_layout_pages_utilities";

    public static final String AFW_STORE_LAYOUT_PAGES_OTHER = "afw_store_layout_pages_other";

    private static final Logger LOGGER = Logger.getLogger(AndroidForWorkConnectionManager.class);

    // One JSON factory shared by every client builder, both credential builders, the parsing of
    // stored managed configurations and the pretty-printing in the batch callbacks.
    public static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();

    // Scope for the Directory credential built in readAdminSdkCredential.
    public static final Collection<String> SCOPES = Collections.unmodifiableCollection(
            Arrays.asList("https://www.googleapis.com/auth/admin.directory.user"));

    // Scope for the Android Enterprise credential built in readEmmSdkCredential.
    public static final Collection<String> EMM_SCOPES =
            Collections.unmodifiableCollection(Arrays.asList("https://www.googleapis.com/auth/androidenterprise"));

    public static final String APPLICATION_NAME = "Dalvavio Mobile Control";

    // Prefix that Android Enterprise product ids carry; prependAppIdentifierPrefix adds it when a
    // bare package name is given.
    private static final String PRODUCT_ID_PREFIX = "app:";

    @Inject
    protected MdmSystemConfiguration config;

    @Inject
    protected CustomerDAO customerDAO;

    @Inject
    protected ApprovedAfwAppDAO approvedAfwAppDAO;

    @Inject
    protected RetryHandler retryHandler;

    // Used to get the container proxy of this bean, so that calls to its own methods get their
    // transaction and asynchronous attributes applied.
    @Resource
    private SessionContext sc;

    /**
     * Query Google directory service for an afw user with the given email.
     *
     * @param customerId Id of the MC customer
     * @param email      Email of the AfW user
     * @return The first user found for the given email, or null if there is none
     * @throws IOException if the request to the google AFW service failed.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public User queryAfwUserByEmail(Long customerId, String email) throws IOException {
        LOGGER.debug("queryAfwUserByEmail()");

        // The customer is loaded with Customer_.customerProperties, because the domain and all
        // credential data are read from its properties.
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        Directory directory = buildDirectory(customer);
        Directory.Users.List listRequest = directory.users().list();
        // Only one result is asked for, so if several users match the query only the first one is
        // returned.
        listRequest.setMaxResults(1);
        listRequest.setQuery("email=" + email);
        // The search is limited to the domain stored in the customer's "android.afw.domain"
        // property.
        listRequest.setDomain(customer.getPropertyValue("android.afw.domain"));

        Users usersResponse = executeRequest(listRequest);
        List<User> users = usersResponse.getUsers();
        // The Directory response holds no user list when nothing matches, so both null and empty
        // lead to the null return.
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }

        return null;
    }

    /**
     * Query Google directory service for an afw user for given google id.
     *
     * @param customerId Id of the MC customer
     * @param googleId   The google id of the user who should be queried
     * @return The user with the given Google id.
     * @throws IOException if request fails
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public User queryAfwUserByGoogleId(Long customerId, String googleId) throws IOException {
        LOGGER.debug("queryAfwUserByGoogleId()");

        User user = null;

        try {
            Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
            Directory directory = buildDirectory(customer);
            user = executeRequest(directory.users().get(googleId));
        } catch (GoogleJsonResponseException googleJsonException) {
            // A 404 from Google means no user has this id; it is swallowed and the method returns
            // null, while any other HTTP error is rethrown to the caller.
            if (HttpStatusCodes.STATUS_CODE_NOT_FOUND != googleJsonException.getStatusCode()) {
                throw googleJsonException;
            } // else user is just not existing
        }

        return user;
    }

    /**
     * Creates a new user on Google AfW with the given data.
     *
     * @param customerId Id of the MC customer
     * @param firstname  Firstname of the new AfW user
     * @param lastname   Lastname of the new AfW user
     * @param email      Email of the new AfW user
     * @param password   Plain text password
     * @return The given User is saved on the Google AFW service
     * @throws IOException if the request to the google AFW service failed.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public User createAfwUser(Long customerId, String firstname, String lastname, String email, byte[] password)
            throws IOException {

        LOGGER.trace("createAfwUser()");

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        Directory directory = buildDirectory(customer);

        User user = new User();
        UserName name = new UserName();
        name.setFamilyName(lastname);
        name.setGivenName(firstname);
        user.setName(name);
        user.setPrimaryEmail(email);
        // The "crypt" hash function tells Directory that the password field holds a crypt(3) hash
        // rather than plain text; Crypt.crypt on the byte array uses a random salt, so two calls
        // with the same password give different hashes.
        user.setHashFunction("crypt");
        user.setPassword(Crypt.crypt(password));

        // The inserted user comes back from Google with its generated id, which the product set
        // push below needs.
        User result = executeRequest(directory.users().insert(user));

        // After the log line, the product set push runs through the retry handler, configured with
        // one retry and the delay constant; exceptions that isGoogleProductApprovalError does not
        // match are passed as cancel conditions, and before a retry
        // synchronizeApprovedAfwAppsSelfInvocation refreshes the approved apps from Google.
        LOGGER.info("new afw user \"" + result.getPrimaryEmail() + "\" " + "successfully created for customer with id " +
                customerId);

        // now we have to push the productSet to the created user and set the managed app configurations
        retryHandler.retry()
                .times(RETRY_AMOUNT_EXECUTE_REQUEST)
                .delay(RETRY_DELAY_EXECUTE_REQUEST)
                .cancelRetryOnException(isGoogleProductApprovalError().negate())
                .preRetryAction(() -> synchronizeApprovedAfwAppsSelfInvocation(customerId))
                .execute(() -> pushProductSetForNewAfwUser(customer, result));

        // The new user is returned even when pushing the product set or the managed configurations
        // failed, since pushProductSetForNewAfwUser logs those failures instead of throwing them,
        // except for Google JSON errors.
        return result;
    }

    /**
     * Pushes the Product Set and the managed config for the given new user.
     *
     * @param customer The customer of the new user
     * @param result   The newly created afw user
     */
    protected void pushProductSetForNewAfwUser(Customer customer, User result) throws GoogleJsonResponseException {
        // Declared outside the try so the finally block can zero the key whichever branch ends the
        // method.
        byte[] decryptionKey = null;
        try {
            List<ApprovedAfwApp> approvedAppIds = loadCustomersApprovedAfwAppsWithProperties(customer);
            // With no approved apps in the database nothing is sent and no key is generated.
            if (!approvedAppIds.isEmpty()) {
                decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
                AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
                String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
                ProductSet productSet = new ProductSet();
                // The product id list starts empty and is filled in the loop, so the set holds
                // exactly the product ids of the customer's approved apps.
                productSet.setProductId(new ArrayList<>());

                BatchRequest sendAppSettingsBatch = getBatch(androidEnterprise);

                for (ApprovedAfwApp app : approvedAppIds) {
                    productSet.getProductId().add(app.getProductId());

                    // A blank property means the app has no stored managed configuration; its
                    // product id still goes into the set, but no configuration request is queued.
                    String b64Data = app.getPropertyValue("AndroidForWorkAppRestrictionsConfig");
                    if (StringUtils.isNotBlank(b64Data)) {
                        byte[] managedConfig = AES.decodeAndDecrypt(b64Data, decryptionKey);
                        // The decrypted bytes are read as UTF-8 JSON into a ManagedConfiguration
                        // for this user and product.
                        ManagedConfiguration configuration =
                                JSON_FACTORY.createJsonParser(
                                        org.apache.commons.codec.binary.StringUtils.newStringUtf8(managedConfig))
                                        .parse(ManagedConfiguration.class);

                        AndroidEnterpriseRequest<ManagedConfiguration> request =
                                androidEnterprise.managedconfigurationsforuser()
                                        .update(enterpriseId, result.getId(), app.getProductId(), configuration);

                        // Configuration updates are only queued here; they are sent after the
                        // product set call below, in one batch.
                        queueRequestToBatch(request, sendAppSettingsBatch,
                                new UpdateManagedConfigurationCallback(customer.getCustomerId(), result.getId(),
                                        app.getProductId()));
                    }
                }

                // The product set is applied with a direct call, so a Google error such as a
                // product that is not approved surfaces as GoogleJsonResponseException before the
                // configuration batch is sent.
                executeRequest(androidEnterprise.users().setAvailableProductSet(enterpriseId, result.getId(),
                        productSet));
                LOGGER.debug("available product set successfully set for new created user");

                executeBatch(sendAppSettingsBatch);
                LOGGER.debug("managed app settings succesfully set for new created user");
            }
        } catch (GoogleJsonResponseException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("could not set product set for new created google user with id \"" + result.getId() +
                    "\" and customer with id " + customer.getCustomerId(), e);
        } finally {
            // The customer-specific key is overwritten with zeros so it does not stay in memory
            // after use.
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
    }

    /**
     * Checks if the given exception is caused because product ist not approved yet.
     *
     * @return The predicate which tests the exception for Google product approval error
     */
    public static Predicate<Exception> isGoogleProductApprovalError() {
        // Matches only a 403 whose error details hold an item with reason "productNotApproved";
        // for example a 403 with reason "forbidden", or a 404, does not match, and neither does
        // any exception that is not a GoogleJsonResponseException.
        return e -> e instanceof GoogleJsonResponseException &&
                ((GoogleJsonResponseException) e).getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN &&
                ((GoogleJsonResponseException) e).getDetails().getErrors().stream()
                        .anyMatch(ei -> {
                            String reasonKey = "reason";
                            String reasonVal = "productNotApproved";
                            Object selectedValue = ei.get(reasonKey);
                            return selectedValue != null && selectedValue.equals(reasonVal);
                        });
    }

    /**
     * Returns all needed informations for license management of an AFW APP for given AFW app.
     *
     * @param customerId    The MC customer id.
     * @param appIdentifier The google product id of the AFW app
     * @return AFWusers and their license status for given app
     * @throws IOException if communication fails
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public AFWAppLicenseInformation getAfwAppLicenseInformation(Long customerId, String appIdentifier)
            throws IOException {

        LOGGER.trace("getAfwAppLicenseInformation()");

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        // Keyed by Google user id so that the group license user list can be matched against
        // directory users in one lookup each.
        Map<String, AFWAppAssignedUser> directoryUsers = new HashMap<>();
        GroupLicense groupLicense = null;
        try {
            // Every directory user of the customer's domain is added first; the license list below
            // only marks entries of this map, so users holding a license who are not in the
            // directory are left out.
            for (User user : getAllGoogleUsersForCustomer(customer)) {
                AFWAppAssignedUser afwAppAssignedUser = new AFWAppAssignedUser(user.getName().getGivenName(),
                        user.getName().getFamilyName(), user.getPrimaryEmail(),
                        user.getId());
                directoryUsers.put(user.getId(), afwAppAssignedUser);
            }

            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);

            // get group license users
            GroupLicenseUsersListResponse response = executeRequest(androidEnterprise.grouplicenseusers().list(enterpriseId,
                    appIdentifier));

            // The response holds no user list when nobody has a license for the app.
            if (response.getUser() != null) {
                for (com.google.api.services.androidenterprise.model.User user : response.getUser()) {
                    if (directoryUsers.containsKey(user.getId())) {
                        directoryUsers.get(user.getId()).setAssigned(true);
                    }
                }
            }

            // The group license itself is read after the assignments and returned with them.
            groupLicense = executeRequest(androidEnterprise.grouplicenses().get(enterpriseId, appIdentifier));

        } catch (Exception e) {
            throw new IOException("could not get list of afw app assigned users", e);
        }

        // The users come out in HashMap order, which follows no fixed sort order.
        return new AFWAppLicenseInformation(groupLicense, new ArrayList<>(directoryUsers.values()));
    }

    /**
     * Returns all afw users.
     *
     * @param customer The customer, from which the users should be loaded.
     * @return An ArrayList of all afw users for the customer
     * @throws IOException If querying the Android Enterprise SDK fails
     */
    protected List<User> getAllGoogleUsersForCustomer(Customer customer) throws IOException {
        LOGGER.trace("getAllGoogleUsersForCustomer()");

        List<User> result = new ArrayList<>();
        String domain = customer.getPropertyValue("android.afw.domain");
        // A null token asks for the first page.
        String nextPage = null;

        try {
            Directory directory = buildDirectory(customer);

            do {

                Directory.Users.List listRequest = directory.users().list();
                listRequest.setDomain(domain);
                listRequest.setPageToken(nextPage);
                Users users = executeRequest(listRequest);

                if (users.getUsers() != null) {
                    result.addAll(users.getUsers());
                }

                // Paging stops at the first blank token, so a domain with three pages of users
                // takes exactly three list requests.
                nextPage = users.getNextPageToken();
            } while (StringUtils.isNotBlank(nextPage));
        } catch (Exception e) {
            throw new IOException("could not get all google users for " + customer, e);
        }

        LOGGER.debug("found " + result.size() + " google users for " + customer);

        return result;
    }

    /**
     * Assign new users depending on assigned app users manual selection. A user can be assigned (if currently not assigned) or undeployed (if
     * currently assigned).
     *
     * @param customerId          ID of the customer for whom should be deployed the app.
     * @param appIdentifier       App package name of the app that should be assigned/undeployed
     * @param userIdsToUnassaign  List of google user id, which should be unassigned
     * @param userIdsToAssign     List of google userId, which should be assigned
     * @throws IOException while communication errors between server and Google
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void changeAppLicenseAssignment(Long customerId, String appIdentifier, List<String> userIdsToUnassaign, List<String> userIdsToAssign)
            throws IOException {

        LOGGER.trace("changeAppAssignment()");

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        try {
            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);

            // Removals are sent as one batch before the assignments; both lists must be non-null
            // because isEmpty is called on them, and an empty list sends nothing.
            if (!userIdsToUnassaign.isEmpty()) {
                BatchRequest batch = getBatch(androidEnterprise);

                for (String userId : userIdsToUnassaign) {
                    // Each removal is queued with its own callback, which only logs, so a failure
                    // for one user does not stop the others in the batch.
                    queueRequestToBatch(
                            androidEnterprise.entitlements().delete(enterpriseId, userId, appIdentifier),
                            batch,
                            new RemoveEntitlementsCallback(userId, appIdentifier, customerId));
                }

                executeBatch(batch);
            }

            if (!userIdsToAssign.isEmpty()) {
                BatchRequest batch = getBatch(androidEnterprise);

                for (String userId : userIdsToAssign) {
                    Entitlement content = new Entitlement();
                    // Every new entitlement is given the reason "groupLicense" for the given
                    // product.
                    content.setReason("groupLicense");
                    content.setProductId(appIdentifier);

                    queueRequestToBatch(
                            androidEnterprise.entitlements().update(enterpriseId, userId, appIdentifier, content),
                            batch,
                            new UpdateEntitlementsCallback(userId, appIdentifier, customerId));
                }
                executeBatch(batch);
            }
        } catch (Exception e) {
            throw new IOException("could not change app license assignment", e);
        }
    }

    /**
     * Updates the Google Play Service status for the given device to enabled/disabled.
     *
     * @param customer The customer
     * @param userId   The google userId
     * @param deviceId The google deviceId
     * @param status   The new status of Google Play Services (only possible values are: disabled or enabled
     * @throws IOException if communication failed.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void setPlayServiceStatus(Customer customer, String userId, String deviceId, boolean status) throws IOException {
        // Runs in the caller's transaction, or a new one if none exists.
        LOGGER.debug("setPlayServiceStatus()");

        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        // May throw IO Exception on error
        AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
        DeviceState deviceState = new DeviceState();
        // true maps to the account state "enabled", false to "disabled".
        deviceState.setAccountState(status ? "enabled" : "disabled");
        executeRequest(androidEnterprise.devices().setState(enterpriseId, userId, deviceId, deviceState));
    }

    // Starts a sync only when AFWUtils reports that the last one is long enough ago; otherwise
    // nothing happens.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void refreshApprovedAfwApps(Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        if (AFWUtils.isLastApprovedAppSyncLongEnoughAgo(customer)) {
            // The timestamp is written through the proxy in its own committed transaction before
            // the asynchronous sync starts, and the sync is also started through the proxy so that
            // the asynchronous attribute applies; a plain this-call would run it synchronously in
            // the current transaction.
            AndroidForWorkConnectionManager me =
                    sc.getBusinessObject(AndroidForWorkConnectionManager.class);
            // the property is set in its own new transaction, because this method still runs in a transaction
            me.setCustomerProperty(customerId,
                    "android.afw.lastApprovedAppSynchronization",
                    String.valueOf(System.currentTimeMillis()));
            me.refreshApprovedAfwAppsAsynchronous(customerId);
        }
    }

    // Runs on a container thread in its own transaction, so the caller returns before the sync
    // with Google finishes.
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void refreshApprovedAfwAppsAsynchronous(Long customerId) {
        synchronizeApprovedAfwApps(customerId);
    }

    /**
     * Calls the synchronization through the business object, so that the transaction attributes of the called methods
     * are applied.
     */
    protected void synchronizeApprovedAfwAppsSelfInvocation(Long customerId) {
        // Used as the pre-retry action in createAfwUser: going through the proxy gives both calls
        // their own new transactions, so the refreshed ApprovedAfwApp rows are committed before
        // the push is tried again and reloads them.
        AndroidForWorkConnectionManager me =
                sc.getBusinessObject(AndroidForWorkConnectionManager.class);
        me.setCustomerProperty(customerId,
                "android.afw.lastApprovedAppSynchronization", String.valueOf(System.currentTimeMillis()));
        me.synchronizeApprovedAfwApps(customerId);
    }

    /**
     * Synchronizes the approved apps from googles play store into the DB.
     *
     * @param customerId The customer id for which the function should be executed
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void synchronizeApprovedAfwApps(Long customerId) {
        // The steps run in a fixed order: fetch approved products from Google, apply them as
        // product set to every user, load the database entries, add or update entries and request
        // their restriction schemas, then delete entries whose product is no longer approved.
        LOGGER.debug("synchronizeApprovedAfwApps()");

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        try {
            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
            // get all approved products and copy the details to the ApprovedApps
            List<Product> approvedProducts = getAllApprovedProducts(enterpriseId, androidEnterprise);
            LOGGER.debug(customer + " has " + approvedProducts.size() + " approved products");

            setAvailableProductSet(customer, enterpriseId, androidEnterprise, approvedProducts);

            List<ApprovedAfwApp> approvedAfwApps = loadCustomersApprovedAfwAppsWithProperties(customer);

            storeOrUpdateApprovedAppEntries(customer, enterpriseId, androidEnterprise, approvedProducts, approvedAfwApps);

            removeUnusedApprovedAfwApps(approvedProducts, approvedAfwApps);

            // On success the sync timestamp property is set to an empty string; after an
            // IOException it keeps the value set before the sync started.
            customer.setProperty("android.afw.lastApprovedAppSynchronization", "");

            LOGGER.info("finished refresh Approved AFW Apps for " + customer);
        } catch (IOException ioe) {
            LOGGER.error("could not refresh approved AfW Apps for " + customer, ioe);
        }
    }

    // Removes database entries whose product id is missing from the approved product list.
    protected void removeUnusedApprovedAfwApps(List<Product> approvedProducts, List<ApprovedAfwApp> approvedAfwApps) {
        LOGGER.trace("removeUnusedApprovedAfwApps()");

        List<ApprovedAfwApp> appsToRemove = new ArrayList<>();

        for (ApprovedAfwApp app : approvedAfwApps) {
            // Matching is by product id only; each entry scans the whole product list.
            boolean found = approvedProducts.stream().anyMatch(product -> app.getProductId().equals(product.getProductId()));

            if (!found) {
                appsToRemove.add(app);
            }
        }
        LOGGER.debug("remove " + appsToRemove.size() + " unused approved afw apps");

        for (ApprovedAfwApp app : appsToRemove) {
            LOGGER.info("remove unused ApprovedAfwApp entry with product id \"" + app.getProductId() + "\" for customer with id " +
                    app.getCustomer().getCustomerId());
            // An entry that is still referenced by task bundles is kept and only a warning is
            // logged.
            if (app.getTaskBundles().isEmpty()) {
                approvedAfwAppDAO.delete(app, "system");
            } else {
                LOGGER.warn(
                        "could not remove unused ApprovedAfwApp entry with product id \"" + app.getProductId() + "\" because " +
                                "it is used as a taskbundle task");
            }
        }

        LOGGER.debug("unused ApprovedAfwApp entries removed");
    }

    protected void storeOrUpdateApprovedAppEntries(Customer customer, String enterpriseId, AndroidEnterprise androidEnterprise,
                                                   List<Product> approvedProducts,
                                                   List<ApprovedAfwApp> approvedAfwApps) throws IOException {

        LOGGER.trace("storeOrUpdateApprovedAppEntries()");

        // Declared outside the try so the finally block can zero the key.
        byte[] encKey = null;
        try {
            BatchRequest getAppRestrictionSchemaBatch = getBatch(androidEnterprise);

            // One key is generated for the whole run and shared by every queued schema callback;
            // the callbacks use it while executeBatch runs, which is why the key is only zeroed in
            // the finally block after the batch.
            encKey = config.generateCustomerSpecificKey(customer.getCustomerId());

            for (Product product : approvedProducts) {
                // if it is new: make new data entry, if already there: update them
                ApprovedAfwApp app = null;
                // Looks for an existing entry with the same product id; the first match gets the
                // product's current URLs, pricing, title, distribution channel and audit fields.
                for (ApprovedAfwApp currentApp : approvedAfwApps) {
                    if (!currentApp.getProductId().equals(product.getProductId())) {
                        continue;
                    }

                    // update the values
                    currentApp.setDetailsUrl(product.getDetailsUrl());
                    currentApp.setWorkDetailsUrl(product.getWorkDetailsUrl());
                    currentApp.setProductPricing(product.getProductPricing());
                    currentApp.setName(product.getTitle());
                    currentApp.setUpdatedBy("system");
                    currentApp.setUpdateDate(new Date());
                    currentApp.setManagedObjectType(ManagedObjectType.afwapprovedapp);
                    currentApp.setDistributionChannel(product.getDistributionChannel());
                    app = currentApp;
                    break;
                }

                // No matching entry exists, so a new one is built and saved before its schema
                // request is queued.
                if (app == null) {
                    app = storeNewApprovedApp(customer, product);
                }

                // Every approved product, new or existing, gets a restriction schema request, so
                // stored schemas are replaced on each sync.
                AndroidEnterprise.Products.GetAppRestrictionsSchema request =
                        androidEnterprise.products().getAppRestrictionsSchema(enterpriseId, app.getProductId());
                queueRequestToBatch(request, getAppRestrictionSchemaBatch, new GetAppRestrictionSchemaCallback(app, encKey));
            }

            // The callbacks store the encrypted schema on the entries during this call; an empty
            // batch sends nothing.
            executeBatch(getAppRestrictionSchemaBatch);
        } finally {
            if (encKey != null) {
                Arrays.fill(encKey, (byte) 0);
            }
        }

        LOGGER.debug("ApprovedAfwApp entries stored or updated");
    }

    protected ApprovedAfwApp storeNewApprovedApp(Customer customer, Product product) {
        LOGGER.trace("storeNewApprovedApp()");

        ApprovedAfwApp app = new ApprovedAfwApp();
        // New entries start with an empty category and on the "other" page, so until they are
        // changed they land in the "other" store cluster.
        app.setCategory("");
        app.setPage("android.afw.pageid.other");
        app.setDetailsUrl(product.getDetailsUrl());
        app.setWorkDetailsUrl(product.getWorkDetailsUrl());
        app.setProductPricing(product.getProductPricing());
        app.setName(product.getTitle());
        app.setCustomer(customer);
        app.setProductId(product.getProductId());
        // The description takes the product's details URL, and the version is a fixed label
        // instead of a real app version.
        app.setDescription(product.getDetailsUrl());
        app.setVersion("Play Store");
        app.setAssignedCustomers(new HashSet<>(Arrays.asList(customer)));
        app.setManagedObjectType(ManagedObjectType.afwapprovedapp);
        app.setDistributionChannel(product.getDistributionChannel());
        app.setRevision(0L);
        app.setInsertedBy("system");
        app.setInsertDate(new Date());

        // The checksum is computed after all fields are set; if the algorithm is missing the error
        // is logged and the entry is saved without one.
        try {
            app.setChecksum(ManagedObjectUtils.calculateObjectChecksum(app));
        } catch (NoSuchAlgorithmException e) {
            LOGGER.fatal("could not calculate afw approved app checksum", e);
        }

        // Saved at once so the entry exists before its schema callback sets a property on it.
        approvedAfwAppDAO.save(app, "system");
        LOGGER.info("store new approved afw app " + app.getProductId() + " for customer with id " + customer.getCustomerId());
        return app;
    }

    /**
     * Requests from the android enterprise client a list of all approved product.
     *
     * @param enterpriseId The enterprise id.
     */
    protected List<Product> getAllApprovedProducts(String enterpriseId, AndroidEnterprise androidEnterprise) throws IOException {
        LOGGER.trace("getAllApprovedProducts()");

        List<Product> products = new ArrayList<>();
        String nextPage = null;

        do {
            // Asks only for approved products and passes the previous page's token to get the next
            // page.
            AndroidEnterprise.Products.List request = androidEnterprise.products().list(enterpriseId);
            request.setApproved(true);
            request.setToken(nextPage);
            ProductsListResponse productsListResponse = executeRequest(request);

            // A null response or a response without products ends paging even if it would carry a
            // token.
            if (productsListResponse != null && productsListResponse.getProduct() != null) {
                products.addAll(productsListResponse.getProduct());
                nextPage = productsListResponse.getTokenPagination() != null ? productsListResponse.getTokenPagination().getNextPageToken() :
                        null;
            } else {
                nextPage = null;
            }
        } while (StringUtils.isNotBlank(nextPage));

        return products;
    }

    /**
     * Install the given app on the given device immediately.
     *
     * @param customerId    The customer
     * @param afwUserId     The google user id
     * @param afwDeviceId   The google device id
     * @param appIdentifier The app identifier (package name, optionally with "app:" prefix)
     * @throws IOException if communication failed.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void installApp(Long customerId, String afwUserId, String afwDeviceId, String appIdentifier) throws IOException {
        LOGGER.trace("installApp");

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
        // Accepts "com.example.app" as well as "app:com.example.app"; both reach Google as
        // "app:com.example.app".
        String productId = prependAppIdentifierPrefix(appIdentifier);
        // The install is sent with an empty body; user, device and product come from the request
        // path.
        Install install = new Install();
        executeRequest(androidEnterprise.installs().update(enterpriseId, afwUserId, afwDeviceId, productId, install));
    }

    /**
     * Uninstalls the given app from the given device.
     *
     * @param customerId    The customer
     * @param afwUserId     The google user id
     * @param afwDeviceId   The google device id
     * @param appIdentifier The app identifier (package name, optionally with "app:" prefix)
     * @throws IOException if communication failed.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void uninstallApp(Long customerId, String afwUserId, String afwDeviceId, String appIdentifier) throws IOException {
        LOGGER.trace("uninstallApp");

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
        // Uses the same prefix handling as installApp.
        String productId = prependAppIdentifierPrefix(appIdentifier);
        executeRequest(androidEnterprise.installs().delete(enterpriseId, afwUserId, afwDeviceId, productId));
    }

    protected String prependAppIdentifierPrefix(String appIdentifier) {
        // Adds the prefix only when it is missing, so calling this twice on a value gives the same
        // result.
        if (appIdentifier.startsWith(PRODUCT_ID_PREFIX)) {
            return appIdentifier;
        } else {
            return PRODUCT_ID_PREFIX + appIdentifier;
        }
    }

    /**
     * Sets the approved products as available product set for every managed google user of the customer.
     *
     * @param customer         The customer, for which the product set should be set.
     * @param enterpriseId     The enterprise id
     * @param approvedProducts The managed approved products
     * @throws IOException if the communication failed
     */
    protected void setAvailableProductSet(Customer customer, String enterpriseId, AndroidEnterprise androidEnterprise,
                                          List<Product> approvedProducts)
            throws IOException {

        LOGGER.trace("setAvailableProductSet()");

        // One product set holding every approved product id is built once and sent to every user.
        ProductSet productSet = new ProductSet();
        productSet.setProductId(new ArrayList<>());
        approvedProducts.forEach(product -> productSet.getProductId().add(product.getProductId()));

        List<User> users = getAllGoogleUsersForCustomer(customer);

        BatchRequest batchRequest = getBatch(androidEnterprise);

        // Each user gets one queued request; a user whose request cannot be queued is logged and
        // skipped by batchSetProductSetRequest, while the other users are still sent.
        users.forEach(user -> batchSetProductSetRequest(customer.getCustomerId(), enterpriseId, androidEnterprise,
                productSet, batchRequest, user));

        executeBatch(batchRequest);

        LOGGER.debug("available productset has been applied to all users");
    }

    // Catches queuing failures per user so that one bad request does not abort building the batch
    // for the rest.
    protected void batchSetProductSetRequest(Long customerId, String enterpriseId, AndroidEnterprise androidEnterprise, ProductSet productSet,
                                             BatchRequest batchRequest, User user) {
        try {
            AndroidEnterprise.Users.SetAvailableProductSet request =
                    androidEnterprise.users().setAvailableProductSet(enterpriseId, user.getId(), productSet);
            queueRequestToBatch(request, batchRequest, new SetProductSetCallback(user.getId(), customerId));
        } catch (IOException e) {
            LOGGER.error("could not batch set productset for user with google id \"" + user.getId() +
                    "\" and customer with id " + customerId);
            LOGGER.debug(e);
        }
    }

    /**
     * Starts the asynchronous store layout update, if the last update is long enough ago.
     *
     * @param customerId The customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateStoreLayout(Long customerId) {
        // Uses the same pattern as refreshApprovedAfwApps: the timestamp is committed in its own
        // transaction through the proxy, then the layout update starts asynchronously through the
        // proxy.
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        if (AFWUtils.isLastUpdatePlayStoreLongEnoughAgo(customer)) {
            AndroidForWorkConnectionManager me = sc.getBusinessObject(AndroidForWorkConnectionManager.class);
            me.setCustomerProperty(customerId, "android.afw.lastPlaystoreUpdate", String.valueOf(System.currentTimeMillis()));
            me.updateStoreLayoutAsynchronous(customerId);
        }
    }

    /**
     * For more details see called updateStoreLayout
     *
     * @param customerId The customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Asynchronous
    public void updateStoreLayoutAsynchronous(Long customerId) {
        // Runs in order: push managed configurations for apps that have one, sort apps into page
        // buckets, get or create the page ids, set quick links and the homepage, then insert fresh
        // clusters into each page.
        LOGGER.trace("updateStoreLayout()");

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        try {
            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
            String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

            List<ApprovedAfwApp> approvedApps = loadCustomersApprovedAfwAppsWithProperties(customer);

            // Only apps whose stored restriction configuration is not blank take part in the
            // configuration push.
            List<ApprovedAfwApp> approvedAppsWithConfig = approvedApps.stream().filter(app -> StringUtils.isNotBlank(
                    app.getPropertyValue("AndroidForWorkAppRestrictionsConfig"))).collect(Collectors.toList());

            LOGGER.debug("customer with id " + customerId + " has " + approvedAppsWithConfig.size() + " approved apps with managed configuration");

            if (!approvedAppsWithConfig.isEmpty()) {
                sendManagedAppSettings(customer, androidEnterprise, enterpriseId, approvedAppsWithConfig);
            }

            Map<String, List<ApprovedAfwApp>> pageLists = createPageLists(approvedApps);

            // Getting the page ids also deletes the clusters on existing pages, so the inserts
            // below do not add to old clusters.
            Map<String, String> pageToPageIds = getStorePageIds(customer, androidEnterprise, enterpriseId);

            createPageQuickLinksAndStartPage(customerId, androidEnterprise, enterpriseId, pageToPageIds, pageLists);

            BatchRequest clusterBatch = getBatch(androidEnterprise);

            for (Map.Entry<String, List<ApprovedAfwApp>> entry : pageLists.entrySet()) {
                // Each bucket key is a page property key, so its page id comes from the map
                // returned by getStorePageIds.
                createCluster(customerId, androidEnterprise, enterpriseId, clusterBatch, pageToPageIds.get(entry.getKey()), entry.getValue());
            }

            executeBatch(clusterBatch);
            LOGGER.debug("play store clusters created");

            // On success the layout timestamp property is set to an empty string; after an
            // exception it keeps the value written before the update started.
            customer.setProperty("android.afw.lastPlaystoreUpdate", "");

            LOGGER.info("play store layout successfully update for " + customer);
        } catch (Exception e) {
            LOGGER.error("could not update playstore layout for customer with id " + customerId, e);
        }
    }

    protected Map<String, String> getStorePageIds(Customer customer, AndroidEnterprise androidEnterprise, String enterpriseId) throws IOException {
        // Collects all customer properties whose key starts with "android.afw.pageid.", mapping
        // the property key to the stored page id.
        Map<String, String> pageToPageIds =
                customer.getCustomerProperties().entrySet().stream().filter(entry -> entry.getKey().startsWith(
                        "android.afw.pageid.")).collect(
                        Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getValue()));

        // No stored page ids means the store has not been set up; createInitialPages deletes any
        // pages on Google and creates a new set, storing their ids as properties.
        if (pageToPageIds.isEmpty()) {
            pageToPageIds = createInitialPages(customer, androidEnterprise, enterpriseId);
        } else {
            removeOldClusters(customer.getCustomerId(), androidEnterprise, enterpriseId, pageToPageIds);
        }
        return pageToPageIds;
    }

    protected List<ApprovedAfwApp> loadCustomersApprovedAfwApps(Customer customer) {
        LOGGER.trace("loadCustomersApprovedAfwApps()");

        List<ApprovedAfwApp> approvedApps = approvedAfwAppDAO.listByCustomer(customer.getCustomerId());
        LOGGER.debug("customer with id " + customer.getCustomerId() + " has " + approvedApps.size() + " approved apps in DB");
        return approvedApps;
    }

    // This variant loads the entries with their properties, which callers need to read the stored
    // restriction configuration.
    protected List<ApprovedAfwApp> loadCustomersApprovedAfwAppsWithProperties(Customer customer) {
        LOGGER.trace("loadCustomersApprovedAfwAppsWithProperties()");

        List<ApprovedAfwApp> approvedApps = approvedAfwAppDAO.listByCustomerWithProperties(customer.getCustomerId());
        LOGGER.debug("customer with id " + customer.getCustomerId() + " has " + approvedApps.size() + " approved apps in DB");
        return approvedApps;
    }

    protected void createPageQuickLinksAndStartPage(Long customerId, AndroidEnterprise androidEnterprise, String enterpriseId,
                                                    Map<String, String> pageToPageIds,
                                                    Map<String, List<ApprovedAfwApp>> pageLists) throws IOException {
        // Collects the page ids of buckets holding at least one app.
        List<String> nonEmptyPageIds = new ArrayList<>();

        for (Map.Entry<String, List<ApprovedAfwApp>> entry : pageLists.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                nonEmptyPageIds.add(pageToPageIds.get(entry.getKey()));
            }
        }

        // When every bucket is empty the "other" page is used, so the list is never empty and the
        // homepage lookup below always has an entry.
        if (nonEmptyPageIds.isEmpty()) {
            nonEmptyPageIds.add(pageToPageIds.get("android.afw.pageid.other"));
        }
        LOGGER.debug("found " + nonEmptyPageIds.size() + " non empty pages");

        BatchRequest quickLinkBatchRequest = getBatch(androidEnterprise);

        // Each non-empty page gets links to all the other non-empty pages: with pages A, B and C,
        // A links to B and C, B to A and C.
        for (String nonEmptyPage : nonEmptyPageIds) {
            createQuickLink(customerId, androidEnterprise, enterpriseId, quickLinkBatchRequest, nonEmptyPage, nonEmptyPageIds);
        }

        executeBatch(quickLinkBatchRequest);
        LOGGER.debug("quick links created");

        // The first collected page becomes the homepage; which one that is depends on the
        // iteration order of the bucket map.
        String startPage = nonEmptyPageIds.get(0);
        executeRequest(androidEnterprise.enterprises().setStoreLayout(enterpriseId, new StoreLayout().setHomepageId(startPage)));
        LOGGER.debug("start page set to " + startPage);
    }

    protected Map<String, List<ApprovedAfwApp>> createPageLists(List<ApprovedAfwApp> approvedApps) {
        // Eleven fixed buckets keyed by the same property keys that createInitialPages stores page
        // ids under.
        Map<String, List<ApprovedAfwApp>> pageLists = new HashMap<>();
        pageLists.put("android.afw.pageid.enterprise", new ArrayList<>());
        pageLists.put("android.afw.pageid.business", new ArrayList<>());
        pageLists.put("android.afw.pageid.travel", new ArrayList<>());
        pageLists.put("android.afw.pageid.productivity", new ArrayList<>());
        pageLists.put("android.afw.pageid.communication", new ArrayList<>());
        pageLists.put("android.afw.pageid.financial", new ArrayList<>());
        pageLists.put("android.afw.pageid.media", new ArrayList<>());
        pageLists.put("android.afw.pageid.social", new ArrayList<>());
        pageLists.put("android.afw.pageid.education", new ArrayList<>());
        pageLists.put("android.afw.pageid.utilities", new ArrayList<>());
        pageLists.put("android.afw.pageid.other", new ArrayList<>());
        for (ApprovedAfwApp approvedApp : approvedApps) {
            // Apps whose page key is not one of the eleven buckets are put on the "other" page.
            if (pageLists.containsKey(approvedApp.getPage())) {
                pageLists.get(approvedApp.getPage()).add(approvedApp);
            } else {
                pageLists.get("android.afw.pageid.other").add(approvedApp);
            }
        }

        return pageLists;
    }

    protected void sendManagedAppSettings(Customer customer, AndroidEnterprise androidEnterprise, String enterpriseId,
                                          List<ApprovedAfwApp> approvedAppsWithConfig) throws IOException {
        byte[] key = null;
        try {
            // The key is generated once and zeroed in the finally block, whichever way the method
            // ends.
            key = config.generateCustomerSpecificKey(customer.getCustomerId());
            List<User> users = getAllGoogleUsersForCustomer(customer);
            BatchRequest sendAppSettingsBatch = getBatch(androidEnterprise);

            for (ApprovedAfwApp app : approvedAppsWithConfig) {
                // Each app's stored configuration is decoded once and then sent to every user.
                ManagedConfiguration configuration = AFWUtils.getAppRestrictionsConfiguration(app, key);

                // One update request is queued per app and user; three apps and 500 users give
                // 1500 requests.
                for (User user : users) {

                    AndroidEnterpriseRequest<ManagedConfiguration> request =
                            androidEnterprise.managedconfigurationsforuser().update(enterpriseId, user.getId(), app.getProductId(),
                                    configuration);

                    queueRequestToBatch(request, sendAppSettingsBatch,
                            new UpdateManagedConfigurationCallback(customer.getCustomerId(), user.getId(), app.getProductId()));

                    // The batch is sent and replaced when it reaches the limit, so with 1500
                    // requests a batch of 1000 goes here and the remaining 500 are sent after the
                    // loops.
                    if (sendAppSettingsBatch.size() >= MAX_BATCH_REQUEST_COUNT) {
                        executeBatch(sendAppSettingsBatch);
                        sendAppSettingsBatch = getBatch(androidEnterprise);
                    }
                }
            }

            executeBatch(sendAppSettingsBatch);
        } catch (Exception e) {
            throw new IOException("could not send managed app settings for " + customer, e);
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    protected void removeOldClusters(Long customerId, AndroidEnterprise androidEnterprise, String enterpriseId,
                                     Map<String, String> pageToPageIds) throws IOException {
        LOGGER.trace("removeOldClusters()");

        // The cluster lists are fetched with direct calls per page, while the deletions are
        // collected into one batch.
        BatchRequest removeClusterBatch = getBatch(androidEnterprise);
        for (String pageId : pageToPageIds.values()) {
            StoreLayoutClustersListResponse resp = executeRequest(androidEnterprise.storelayoutclusters().list(enterpriseId, pageId));

            // A page without clusters returns no list and is skipped.
            if (resp.getCluster() != null) {
                for (StoreCluster cluster : resp.getCluster()) {
                    queueRequestToBatch(androidEnterprise.storelayoutclusters().delete(enterpriseId, pageId, cluster.getId()),
                            removeClusterBatch, new DeleteStoreClusterCallback(cluster.getId(), customerId));
                }
            }
        }

        executeBatch(removeClusterBatch);
        LOGGER.debug("old clusters removed");
    }

    protected void createQuickLink(Long customerId, AndroidEnterprise androidEnterprise, String enterpriseId,
                                   BatchRequest quickLinkBatch, String pageId, List<String> nonEmptyPageIds)
            throws IOException {
        StorePage page = new StorePage();
        // A page's links hold every other non-empty page id but never the page itself.
        page.setLink(nonEmptyPageIds.stream().filter(id -> !id.equals(pageId)).collect(Collectors.toList()));
        queueRequestToBatch(androidEnterprise.storelayoutpages().patch(enterpriseId, pageId, page), quickLinkBatch,
                new UpdateQuickLinkCallback(pageId, customerId));
    }

    protected void createCluster(Long customerId, AndroidEnterprise androidEnterprise, String enterpriseId,
                                 BatchRequest clusterBatch, String pageId, List<ApprovedAfwApp> apps) throws IOException {
        // Groups the page's product ids by app category; apps with the same category, the empty
        // category included, end up in the same cluster.
        Map<String, List<String>> clusters = new HashMap<>();
        for (ApprovedAfwApp app : apps) {
            if (!clusters.containsKey(app.getCategory())) {
                clusters.put(app.getCategory(), new ArrayList<>());
            }
            clusters.get(app.getCategory()).add(app.getProductId());
        }

        for (Map.Entry<String, List<String>> clusterEntry : clusters.entrySet()) {
            List<LocalizedText> names = new ArrayList<>();
            // The cluster name is the category text, repeated unchanged for six locales.
            names.add(new LocalizedText().setLocale("en").setText(clusterEntry.getKey()));
            names.add(new LocalizedText().setLocale("de").setText(clusterEntry.getKey()));
            names.add(new LocalizedText().setLocale("fr").setText(clusterEntry.getKey()));
            names.add(new LocalizedText().setLocale("zh").setText(clusterEntry.getKey()));
            names.add(new LocalizedText().setLocale("ja").setText(clusterEntry.getKey()));
            names.add(new LocalizedText().setLocale("es").setText(clusterEntry.getKey()));

            StoreCluster cluster = new StoreCluster();
            cluster.setOrderInPage(pageId);
            cluster.setName(names);
            cluster.setProductId(clusterEntry.getValue());
            // One insert is queued per category; all clusters for every page are sent later in a
            // single batch.
            queueRequestToBatch(androidEnterprise.storelayoutclusters().insert(enterpriseId, pageId, cluster), clusterBatch,
                    new InsertStoreClusterCallback(pageId, customerId, clusterEntry.getKey()));
        }
    }

    protected Map<String, String> createInitialPages(Customer customer, AndroidEnterprise androidEnterprise, String enterpriseId)
            throws IOException {
        LOGGER.trace("createInitialPages()");
        // Existing pages are listed so they can be removed before the new set is created.
        StoreLayoutPagesListResponse oldPages = executeRequest(androidEnterprise.storelayoutpages().list(enterpriseId));

        if (oldPages.getPage() != null) {
            LOGGER.info("remove old playstore pages");
            // The homepage reference is cleared first, then each old page is deleted with its own
            // direct call.
            executeRequest(androidEnterprise.enterprises().setStoreLayout(enterpriseId, new StoreLayout().setHomepageId(null)));
            for (StorePage oldPage : oldPages.getPage()) {
                LOGGER.debug("remove old page with id " + oldPage.getId());
                executeRequest(androidEnterprise.storelayoutpages().delete(enterpriseId, oldPage.getId()));
            }
        }

        Map<String, String> result = new HashMap<>();

        // Eleven pages are created, one per bucket of createPageLists; each id goes into the
        // result map and into a customer property, so the next getStorePageIds finds them.
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.other",
                AFW_STORE_LAYOUT_PAGES_OTHER, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.business",
                AFW_STORE_LAYOUT_PAGES_BUSINESS, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.enterprise",
                AFW_STORE_LAYOUT_PAGES_ENTERPRISE, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.education",
                AFW_STORE_LAYOUT_PAGES_EDUCATION, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.travel",
                AFW_STORE_LAYOUT_PAGES_TRAVEL, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.social",
                AFW_STORE_LAYOUT_PAGES_SOCIAL, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.media",
                AFW_STORE_LAYOUT_PAGES_MEDIA_AND_VIDEO, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.communication",
                AFW_STORE_LAYOUT_PAGES_COMMUNICATION, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.productivity",
                AFW_STORE_LAYOUT_PAGES_PRODUCTIVITY, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.utilities",
                AFW_STORE_LAYOUT_PAGES_UTILITIES, result);
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.financial",
                AFW_STORE_LAYOUT_PAGES_FINANCIAL, result);

        LOGGER.info("initial store layout pages for " + customer + " created");
        return result;
    }

    protected void createAndSaveStoreLayoutPage(Customer customer, AndroidEnterprise androidEnterprise, String enterpriseId,
                                                String customerPropertyKey, String messageKey, Map<String, String> result)
            throws IOException {
        LOGGER.debug("createAndSaveStoreLayoutPage()");
        // The page name comes from the localized texts for the given message key.
        List<LocalizedText> textList = AFWUtils.getLocalizedText(messageKey);
        StorePage page = new StorePage().setName(textList);
        // The inserted page returned by Google carries the generated id that is stored.
        String pageId = executeRequest(androidEnterprise.storelayoutpages().insert(enterpriseId, page)).getId();
        result.put(customerPropertyKey, pageId);
        customer.setProperty(customerPropertyKey, pageId);
    }

    /**
     * Builds the Directory client with the admin SDK credential of the given customer.
     *
     * @param customer The customer to build a directory for.
     * @return The created Directory object
     * @throws IOException if communication failed.
     */
    protected Directory buildDirectory(Customer customer) throws IOException {

        LOGGER.trace("buildDirectory()");

        // A new transport and credential are built on every call; nothing is cached between
        // operations.
        HttpTransport httpTransport = buildHttpTransport();
        Credential credential = readAdminSdkCredential(httpTransport, customer);

        Directory.Builder directoryBuilder = new Directory.Builder(httpTransport, JSON_FACTORY, credential);
        directoryBuilder.setApplicationName(APPLICATION_NAME);
        return directoryBuilder.build();
    }

    /**
     * Builds the AndroidEnterprise client with the EMM credential of the given customer.
     *
     * @param customer The customer to build a client for.
     * @return The created AndroidEnterprise object
     * @throws IOException if communication failed.
     */
    protected AndroidEnterprise buildAndroidEnterprise(Customer customer) throws IOException {

        LOGGER.trace("buildAndroidEnterprise()");

        // The same transport setup as buildDirectory, but with the Android Enterprise credential.
        HttpTransport httpTransport = buildHttpTransport();
        Credential credential = readEmmSdkCredential(httpTransport, customer);

        AndroidEnterprise.Builder builder = new AndroidEnterprise.Builder(httpTransport, JSON_FACTORY, credential);
        builder.setApplicationName(APPLICATION_NAME);
        return builder.build();
    }

    protected Credential readEmmSdkCredential(HttpTransport httpTransport,
                                              Customer customer) throws IOException {
        byte[] decryptionKey = null;
        try {
            // The service account id and the encrypted private key come from the customer's
            // properties.
            String accocountId = customer.getPropertyValue("android.afw.serviceAccount");

            decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            String encryptedPivateKeyData = customer.getPropertyValue("android.afw.privateKey");
            // The stored key is decoded and decrypted with the customer-specific key, then read as
            // a PKCS#8 RSA private key.
            byte[] privateKeyData = AES.decodeAndDecrypt(encryptedPivateKeyData, decryptionKey);
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyData));

            return new GoogleCredential.Builder()
                    .setJsonFactory(JSON_FACTORY)
                    .setServiceAccountScopes(EMM_SCOPES)
                    .setTransport(httpTransport)
                    .setServiceAccountId(accocountId)
                    .setServiceAccountUser(null)
                    .setServiceAccountPrivateKey(privateKey)
                    .build();
        } catch (Exception e) {
            throw new IOException("could not read customer afw credentials", e);
        } finally {
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
    }

    protected Credential readAdminSdkCredential(HttpTransport httpTransport,
                                                Customer customer) throws IOException {
        byte[] decryptionKey = null;

        try {
            String accocountId = customer.getPropertyValue("android.afw.serviceAccount");
            // The directory calls impersonate the user stored in "android.afw.email", which is the
            // only difference from readEmmSdkCredential besides the scopes.
            String accountUser = customer.getPropertyValue("android.afw.email");

            decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            String encryptedPivateKeyData = customer.getPropertyValue("android.afw.privateKey");
            byte[] privateKeyData = AES.decodeAndDecrypt(encryptedPivateKeyData, decryptionKey);
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyData));

            return new GoogleCredential.Builder()
                    .setJsonFactory(JSON_FACTORY)
                    .setServiceAccountScopes(SCOPES)
                    .setTransport(httpTransport)
                    .setServiceAccountId(accocountId)
                    .setServiceAccountUser(accountUser)
                    .setServiceAccountPrivateKey(privateKey)
                    .build();
        } catch (Exception e) {
            throw new IOException("could not read customer afw credentials", e);
        } finally {
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
    }

    /**
     * Builds the HttpTransport to access Google services. Trust certificates will be assigned as Dalvavio Mobile Control trust store.
     *
     * @throws IOException on cert errors
     */
    protected HttpTransport buildHttpTransport() throws IOException {
        LOGGER.trace("buildHttpTransport()");
        ApacheHttpTransport.Builder transportBuilder = new ApacheHttpTransport.Builder();

        try {
            // Server certificates are checked against the configured trust store; any failure
            // there is turned into an IOException.
            transportBuilder.trustCertificates(config.getCoreSSLTrustStoreKeyStore());
        } catch (Exception e) {
            throw new IOException("could not use configured trust store for ssl connections for Goolge AFW services.", e);
        }

        String proxyHost = config.getCoreHttpProxyHost();

        // A proxy is set only when a non-blank host is configured; its port is then taken from the
        // configuration too.
        if (StringUtils.isNotBlank(proxyHost)) {
            HttpHost proxy = new HttpHost(proxyHost, config.getCoreHttpProxyPort());
            transportBuilder.setProxy(proxy);
        }

        return transportBuilder.build();
    }

    // Every synchronous Google call in this class passes through here, so overriding this method
    // changes all of them at once.
    protected <T> T executeRequest(AbstractGoogleJsonClientRequest<T> request) throws IOException {
        return request.execute();
    }

    protected void queueRequestToBatch(AndroidEnterpriseRequest<?> request, BatchRequest batch, JsonBatchCallback callback)
            throws IOException {
        // Every batch queuing passes through here; the callback is invoked while the batch
        // executes.
        request.queue(batch, callback);
    }

    protected void executeBatch(BatchRequest batch) throws IOException {
        // Empty batches are skipped, so a batch with no queued requests sends nothing.
        if (batch.size() > 0) {
            batch.execute();
        }
    }

    // Each call returns a new batch bound to the given client.
    protected BatchRequest getBatch(AndroidEnterprise androidEnterprise) {
        return androidEnterprise.batch();
    }

    /**
     * Sets the customer property in a new transaction.
     *
     * @param customerId The customer id
     * @param propKey    The prop key
     * @param propValue  The prop value
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void setCustomerProperty(Long customerId, String propKey, String propValue) {
        // REQUIRES_NEW only takes effect when called through the proxy, which is how the refresh
        // and update methods call it, so the timestamp is committed independently of the caller.
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        customer.setProperty(propKey, propValue);
    }

    // Logs the outcome of one entitlement deletion; failures are only logged, so the rest of the
    // batch still runs.
    protected static class RemoveEntitlementsCallback extends JsonBatchCallback<Void> {

        private String userId;

        private String appId;

        private Long customerId;

        protected RemoveEntitlementsCallback(String userId, String appId, Long customerId) {
            this.userId = userId;
            this.appId = appId;
            this.customerId = customerId;
        }

        @Override
        public void onSuccess(Void result, HttpHeaders headers) throws IOException {
            LOGGER.debug("successfully removed license for user \"" + userId + "\" (customerId: " + customerId + ") and " +
                    "app \"" + appId + "\"");
        }

        @Override
        public void onFailure(GoogleJsonError error, HttpHeaders headers) throws IOException {
            LOGGER.error("could not remove license for user \"" + userId + "\" (customerId: " + customerId + ") and app \"" +
                    appId + "\"");
        }
    }

    // Logs the outcome of one entitlement update, including Google's error message on failure.
    protected static class UpdateEntitlementsCallback extends JsonBatchCallback<Entitlement> {

        private String userId;

        private String appId;

        private Long customerId;

        protected UpdateEntitlementsCallback(String userId, String appId, Long customerId) {
            this.userId = userId;
            this.appId = appId;
            this.customerId = customerId;
        }

        @Override
        @SuppressWarnings("Duplicates")
        public void onSuccess(Entitlement result, HttpHeaders headers) throws IOException {
            LOGGER.debug("successfully updated license for user \"" + userId + "\" (customerId: " + customerId + ") and " +
                    "app \"" + appId + "\"");
        }

        @Override
        public void onFailure(GoogleJsonError error, HttpHeaders headers) throws IOException {
            LOGGER.error("could not update license for user \"" + userId + "\" (customerId: " + customerId + ") and app \"" +
                    appId + "\", " + error.getMessage());
        }
    }

    // Logs the outcome of one product set update for a user; a failure is logged without Google's
    // error details.
    protected static class SetProductSetCallback extends JsonBatchCallback<ProductSet> {

        private String userId;

        private Long customerId;

        public SetProductSetCallback(String userId, Long customerId) {
            this.userId = userId;
            this.customerId = customerId;
        }

        @Override
        public void onSuccess(ProductSet result, HttpHeaders headers) throws IOException {
            LOGGER.debug("successfully set product set for user with google id \"" + userId + "\" and " +
                    "customer with id " + customerId);
        }

        @Override
        public void onFailure(GoogleJsonError error, HttpHeaders headers) throws IOException {
            LOGGER.error("could not set product set for user with google id \"" + userId + "\" and customer with id " + customerId);
        }
    }

    // Logs the outcome of one cluster deletion queued by removeOldClusters.
    protected static class DeleteStoreClusterCallback extends JsonBatchCallback<Void> {

        private String clusterId;

        private Long customerId;

        public DeleteStoreClusterCallback(String clusterId, Long customerId) {
            this.clusterId = clusterId;
            this.customerId = customerId;
        }

        @Override
        public void onSuccess(Void result, HttpHeaders headers) throws IOException {
            LOGGER.debug("successfully removed store cluster with id " + clusterId);
        }

        @Override
        public void onFailure(GoogleJsonError error, HttpHeaders headers) throws IOException {
            LOGGER.error("could not remove store cluster with id " + clusterId + " for customer with id " + customerId);
        }
    }

    // Logs the outcome of one cluster insert queued by createCluster.
    protected static class InsertStoreClusterCallback extends JsonBatchCallback<StoreCluster> {

        private String clusterName;

        private String pageId;

        private Long customerId;

        public InsertStoreClusterCallback(String pageId, Long customerId, String clusterName) {
            this.pageId = pageId;
            this.customerId = customerId;
            this.clusterName = clusterName;
        }

        @Override
        public void onSuccess(StoreCluster result, HttpHeaders headers) throws IOException {
            LOGGER.debug("successfully inserted store cluster with name \"" + clusterName + "\"" + "on page with id " + pageId + " for " +
                    "customer with id " + customerId);
        }

        @Override
        public void onFailure(GoogleJsonError error, HttpHeaders headers) throws IOException {
            LOGGER.error("could not insert store cluster with name \"" + clusterName + "\"" + "on page with id " + pageId + " for customer " +
                    "with id " + customerId);
        }
    }

    // Logs the outcome of one quick link patch queued by createQuickLink.
    protected static class UpdateQuickLinkCallback extends JsonBatchCallback<StorePage> {

        private String pageId;

        private Long customerId;

        public UpdateQuickLinkCallback(String pageId, Long customerId) {
            this.pageId = pageId;
            this.customerId = customerId;
        }

        @Override
        public void onSuccess(StorePage result, HttpHeaders headers) throws IOException {
            LOGGER.debug("successfully inserted quick links on page with id " + pageId + " for customer with id " + customerId);
        }

        @Override
        public void onFailure(GoogleJsonError error, HttpHeaders headers) throws IOException {
            LOGGER.error("could not insert quick links on page with id " + pageId + " for customer with id " + customerId);
        }
    }

    // Stores a fetched restriction schema on its entry; the key array is shared with the caller,
    // which zeroes it after executeBatch, so it is only valid while the batch runs.
    protected static class GetAppRestrictionSchemaCallback extends JsonBatchCallback<AppRestrictionsSchema> {

        private ApprovedAfwApp app;

        private byte[] encKey;

        public GetAppRestrictionSchemaCallback(ApprovedAfwApp app, byte[] encKey) {
            this.app = app;
            this.encKey = encKey;
        }

        @Override
        public void onSuccess(AppRestrictionsSchema schema, HttpHeaders headers) throws IOException {
            // The schema is pretty-printed as JSON, encoded as UTF-8, then encrypted and encoded
            // before being set as a property on the entry.
            String jsonString = JSON_FACTORY.toPrettyString(schema);
            String result;
            try {
                result = AES.encryptAndEncode(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(jsonString), encKey);
                app.setProperty("AndroidForWorkAppRestrictionsSchema", result);
                LOGGER.debug("successfully set app restriction schema for app " + app.getProductId());
            } catch (EncryptionException e) {
                // An encryption failure is thrown as IOException from inside the batch callback,
                // naming the product id.
                throw new IOException("could not encrypt app restriction schema for app with id \"" + app.getProductId() + "\"", e);
            }
        }

        @Override
        public void onFailure(GoogleJsonError error, HttpHeaders headers) throws IOException {
            // A missing schema is only logged; the entry keeps whatever schema property it had.
            LOGGER.error("could not get app restriction schema for app \"" + app.getProductId() + "\"");
        }
    }

    // Logs the outcome of one managed configuration update for a user and product.
    protected static class UpdateManagedConfigurationCallback extends JsonBatchCallback<ManagedConfiguration> {

        /**
         * Stored as a primitive, so the Long passed to the constructor is unboxed there.
         */
        private long customerId;

        private String userId;

        private String productId;

        public UpdateManagedConfigurationCallback(Long customerId, String userId, String productId) {
            this.customerId = customerId;
            this.productId = productId;
            this.userId = userId;
        }

        @Override
        public void onSuccess(ManagedConfiguration schema, HttpHeaders headers) throws IOException {
            LOGGER.debug("successfully updated managed app configuration for user with id \"" + userId + "\" and customer with " +
                    "id " + customerId + " and " + "app \"" + productId + "\"");
        }

        @Override
        public void onFailure(GoogleJsonError error, HttpHeaders headers) throws IOException {
            // On failure the full Google error is pretty-printed into the log entry.
            LOGGER.error("failed to update managed app configuration for user with id \"" + userId + "\" and customer with " +
                    "id " + customerId + " and " + "app \"" + productId + "\" googleJsonError: " + JSON_FACTORY.toPrettyString(error));
        }
    }

}
