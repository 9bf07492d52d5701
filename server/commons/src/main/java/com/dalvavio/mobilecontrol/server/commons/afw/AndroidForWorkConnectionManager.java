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
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.UserName;
import com.google.api.services.admin.directory.model.Users;
import com.google.api.services.androidenterprise.AndroidEnterprise;
import com.google.api.services.androidenterprise.AndroidEnterpriseRequest;
import com.google.api.services.androidenterprise.model.AppRestrictionsSchema;
import com.google.api.services.androidenterprise.model.AuthenticationToken;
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
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.RetryHandler;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.BeanManagerUtils;
import com.dalvavio.mobilecontrol.server.clientapi.ProfilePersonalizer;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.user.AfwGoogleIdContainer;
import com.dalvavio.mobilecontrol.server.commons.user.UserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.UserUtils;
import com.dalvavio.mobilecontrol.server.commons.user.User_;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.ejb.Asynchronous;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Stateless bean talking to the Google Directory and Android Enterprise APIs per customer. Methods
 * run outside a transaction unless annotated otherwise.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class })
public class AndroidForWorkConnectionManager extends AbstractAndroidForWorkConnectionManager {

    // Delay passed to the retry handler between the first push of a new user's product set and its
    // single retry.
    public static final int RETRY_DELAY_EXECUTE_REQUEST = 50;

    // Number of retries for a new user's product set push when Google reports the product as not
    // approved.
    public static final int RETRY_AMOUNT_EXECUTE_REQUEST = 1;

    // Only sendManagedAppSettings flushes its batch at this size. The other batches in this class
    // are sent whole, whatever their size.
    public static final int MAX_BATCH_REQUEST_COUNT = 1000;

    // Language keys for the default store pages, resolved through AFWUtils.getLocalizedText in
    // createInitialPages.
    public static final String AFW_STORE_LAYOUT_PAGES_ENTERPRISE = "afw_store_layout_pages_enterprise"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_BUSINESS = "afw_store_layout_pages_business"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_TRAVEL = "afw_store_layout_pages_travel"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_PRODUCTIVITY = "afw_store_layout_pages_productivity"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_COMMUNICATION = "afw_store_layout_pages_communication"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_FINANCIAL = "afw_store_layout_pages_financial"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_MEDIA_AND_VIDEO = "afw_store_layout_pages_mediaAndVideo"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_SOCIAL = "afw_store_layout_pages_social"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_EDUCATION = "afw_store_layout_pages_education"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_UTILITIES = "afw_store_layout_pages_utilities"; //$NON-NLS-1$

    public static final String AFW_STORE_LAYOUT_PAGES_OTHER = "afw_store_layout_pages_other"; //$NON-NLS-1$

    private static final Logger LOGGER = Logger.getLogger(AndroidForWorkConnectionManager.class);

    // The only scope requested for the Directory credential. The collection is unmodifiable.
    public static final Collection<String> SCOPES = Collections
            .unmodifiableCollection(Arrays.asList("https://www.googleapis.com/auth/admin.directory.user")); //$NON-NLS-1$

    // Prefix that prependAppIdentifierPrefix adds to turn an app identifier into a product id.
    private static final String PRODUCT_ID_PREFIX = "app:";

    @Inject
    protected MdmSystemConfiguration config;

    @Inject
    protected CustomerDAO customerDAO;

    @Inject
    protected UserDAO userDAO;

    @Inject
    protected ApprovedAfwAppDAO approvedAfwAppDAO;

    @Inject
    protected RetryHandler retryHandler;

    // Used to get this bean's own business object. Calls made through that proxy get the
    // container's transaction attributes and @Asynchronous handling, which a plain call on this
    // would bypass.
    @Resource
    private SessionContext sc;

    @Inject
    @OnPremEvent
    @CentralEvent
    protected Event<EventData> eventDataEvents;

    // Returns the first Directory user in the customer's domain with this email, or null when
    // there is none. One result is requested because only the first is used.
    public User queryAfwUserByEmail(Long customerId, String email) throws IOException {
        LOGGER.debug("queryAfwUserByEmail()"); //$NON-NLS-1$

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        Directory directory = buildDirectory(customer);

        com.google.api.services.admin.directory.Directory.Users.List listRequest = directory.users().list();
        listRequest.setMaxResults(1);
        listRequest.setQuery("email=" + email);
        listRequest.setDomain(customer.getPropertyValue("android.afw.domain"));

        Users usersResponse = executeRequest(listRequest, customer);

        List<User> users = usersResponse.getUsers();
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }

    // Returns null when Google answers 404, and lets every other error propagate.
    public User queryAfwUserByGoogleId(Long customerId, String googleId) throws IOException {
        LOGGER.debug("queryAfwUserByGoogleId()"); //$NON-NLS-1$

        User user = null;
        try {
            Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
            Directory directory = buildDirectory(customer);
            user = executeRequest(directory.users().get(googleId), customer);
        } catch (GoogleJsonResponseException googleJsonException) {
            if (HttpStatusCodes.STATUS_CODE_NOT_FOUND != googleJsonException.getStatusCode()) {
                throw googleJsonException;
            }
        }
        return user;
    }

    // REQUIRES_NEW: the Directory user is created and its product set pushed in a transaction of
    // its own. The password is hashed locally with crypt, and hashFunction tells the Directory API
    // which format it is.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public User createAfwUser(Long customerId, String firstName, String lastName, String email, byte[] password,
            String userName, String userEmailAddress) throws IOException {
        LOGGER.trace("createAfwUser()");

        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        Directory directory = buildDirectory(customer);

        User googleAfwUser = new User();
        googleAfwUser.setName(new UserName().setFamilyName(lastName).setGivenName(firstName));
        googleAfwUser.setPrimaryEmail(email);
        googleAfwUser.setHashFunction("crypt");
        googleAfwUser.setPassword(Crypt.crypt(password));

        User result = executeRequest(directory.users().insert(googleAfwUser), customer);

        LOGGER.info(
                "new afw user \"" + result.getPrimaryEmail() + "\" successfully created for customer with id " + customerId);

        // Add product set to new afw user
        retryHandler.retry().times(RETRY_AMOUNT_EXECUTE_REQUEST).delay(RETRY_DELAY_EXECUTE_REQUEST)
                .cancelRetryOnException(isGoogleProductApprovalError().negate())
                .preRetryAction(() -> synchronizeApprovedAfwAppsSelfInvocation(customerId))
                .execute(() -> pushProductSetForNewAfwUser(customer, result.getId(), userName, userEmailAddress));

        return result;

    }

    /**
     * Create an EMM managed google user for the given user in google and store the id in user properties. If user is
     * already EMM managed, no action takes place.
     *
     * @param userId,
     *            the id of the user in the customer database
     * @param customerId,
     *            the id of the customer who owns the user
     * @throws IOException,
     *             in case of google io exception
     * @throws AFWOperationFailedException,
     *             in case customer is not configured to manage AFW google accounts
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    public void createEmmManagedUserIfNecessary(Long userId, Long customerId) throws IOException, AFWOperationFailedException {
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        if (!CustomerUtils.isAfwManagedGoogleAccountsConfigured(customer)) {
            throw new AFWOperationFailedException("given customer is not afw managed google account configured");
        }

        com.dalvavio.mobilecontrol.server.commons.user.User user = userDAO.getByIdWithOwnerCheck(userId, customerId,
                User_.userProperties);
        if (!UserUtils.isAfwEmmManagedAccount(user)) {
            // A random identifier is stored with the returned Google id. deleteEmmManagedUser
            // removes both properties together.
            String accountId = UUID.randomUUID().toString();
            String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

            AndroidEnterprise enterprise = buildAndroidEnterprise(customer);

            com.google.api.services.androidenterprise.model.User googleAfwUser = new com.google.api.services.androidenterprise.model.User();
            googleAfwUser.setAccountIdentifier(accountId);
            googleAfwUser.setAccountType("userAccount");
            googleAfwUser.setManagementType("emmManaged");

            AndroidEnterprise.Users.Insert insert = enterprise.users().insert(enterpriseId, googleAfwUser);
            com.google.api.services.androidenterprise.model.User result = executeRequest(insert, customer);

            user.setProperty("google_user_id", result.getId());
            user.setProperty("google_user_account_identifier", accountId);
            userDAO.persistOrMerge(user, "system");

            // Add product set to new afw user
            retryHandler.retry().times(RETRY_AMOUNT_EXECUTE_REQUEST).delay(RETRY_DELAY_EXECUTE_REQUEST)
                    .cancelRetryOnException(isGoogleProductApprovalError().negate())
                    .preRetryAction(() -> synchronizeApprovedAfwAppsSelfInvocation(customerId))
                    .execute(() -> pushProductSetForNewAfwUser(customer, result.getId(), user.getDisplayName(), user
                            .getEmail()));
        }
    }

    /**
     * Delete an EMM managed google user for the given user in google.
     *
     * @param userId,
     *            the id of the user in the customer database
     * @param customerId,
     *            the id of the customer who owns the user
     * @throws IOException,
     *             in case of google io exception
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteEmmManagedUser(Long userId, Long customerId, String modifier) throws IOException {
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        if (!CustomerUtils.isAfwManagedGoogleAccountsConfigured(customer)) {
            // not for us
            return;
        }

        com.dalvavio.mobilecontrol.server.commons.user.User user = userDAO.getByIdWithOwnerCheck(userId, customerId,
                User_.userProperties);
        if (!UserUtils.isAfwEmmManagedAccount(user)) {
            // not for us
            return;
        }

        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
        String googleUserId = user.getPropertyValue("google_user_id");

        AndroidEnterprise enterprise = buildAndroidEnterprise(customer);

        AndroidEnterprise.Users.Delete deleteRequest = enterprise.users().delete(enterpriseId, googleUserId);
        try {
            executeRequest(deleteRequest, customer);
        } catch (GoogleJsonResponseException e) {
            if (HttpStatusCodes.STATUS_CODE_NOT_FOUND != e.getStatusCode()) {
                throw e;
            } else {
                LOGGER.warn("could not delete EMM managed AFW user, response code is " + e.getStatusCode()
                        + ", maybe user is already deleted on Google side");
            }
        }

        user.deleteProperty("google_user_id");
        user.deleteProperty("google_user_account_identifier");

        userDAO.persistOrMerge(user, modifier);
    }

    /**
     * Number of devices Google lists for the EMM managed google account of the user.
     */
    public int retrieveAlreadyEnrolledDevicesOfCurrentUser(com.dalvavio.mobilecontrol.server.commons.user.User user) throws IOException {
        Customer customer = customerDAO.getById(user.getCustomer().getCustomerId(), Customer_.customerProperties);
        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
        AndroidEnterprise enterprise = buildAndroidEnterprise(customer);
        com.google.api.services.androidenterprise.model.DevicesListResponse result = executeRequest(
                enterprise.devices().list(enterpriseId, user.getPropertyValue("google_user_id")), customer);
        return result.getDevice() == null ? 0 : result.getDevice().size();
    }

    /**
     * Generates a new auth token for a user with EMM managed google account.
     *
     * @param userId
     * @param customerId
     * @return auth token
     * @throws IOException
     */
    public String generateEmmManagedUserAccountAuthenticationToken(Long userId, Long customerId) throws IOException {
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        if (!CustomerUtils.isAfwManagedGoogleAccountsConfigured(customer)) {
            throw new IllegalArgumentException("given customer is not afw managed google account configured");
        }

        com.dalvavio.mobilecontrol.server.commons.user.User user = userDAO.getByIdWithOwnerCheck(userId, customerId,
                User_.userProperties);
        if (!UserUtils.isAfwEmmManagedAccount(user)) {
            throw new IllegalArgumentException("given user is not an EMM managed AFW user");
        }

        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
        AndroidEnterprise enterprise = buildAndroidEnterprise(customer);

        AndroidEnterprise.Users.GenerateAuthenticationToken tokenRequest = enterprise.users()
                .generateAuthenticationToken(enterpriseId, user.getPropertyValue("google_user_id"));

        AuthenticationToken result = executeRequest(tokenRequest, customer);

        return result.getToken();
    }

    // Gives a new Google user every approved app stored for the customer, plus each app's managed
    // configuration personalized with the given name and email. The product set is set first and
    // the configuration batch runs afterwards. With no approved apps, nothing is sent and no key
    // is generated.
    protected void pushProductSetForNewAfwUser(Customer customer, String googleUserId, final String userName,
            final String userEmailAddress)
            throws GoogleJsonResponseException {

        byte[] decryptionKey = null;
        try {
            List<ApprovedAfwApp> approvedAppIds = loadCustomersApprovedAfwAppsWithProperties(customer);

            if (!approvedAppIds.isEmpty()) {
                decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());

                AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
                String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");
                ProductSet productSet = new ProductSet();
                productSet.setProductId(new ArrayList<String>());

                BatchRequest sendAppSettingsBatch = getBatch(androidEnterprise);
                for (ApprovedAfwApp app : approvedAppIds) {
                    productSet.getProductId().add(app.getProductId());

                    final String b64Data = app.getPropertyValue("AndroidForWorkAppRestrictionsConfig");
                    if (StringUtils.isNotBlank(b64Data)) {

                        // The stored configuration is decrypted with the customer key.
                        // Placeholders are replaced in the raw JSON text before parsing, so the
                        // substituted values become part of the JSON.
                        byte[] managedConfig = AES.decodeAndDecrypt(b64Data, decryptionKey);
                        StringBuilder sb = new StringBuilder(new String(managedConfig, StandardCharsets.UTF_8));
                        ProfilePersonalizer.replaceUserPropsPlaceholder(sb, userName, userEmailAddress);
                        final ManagedConfiguration configuration = JSON_FACTORY.createJsonParser(sb.toString()).parse(
                                ManagedConfiguration.class);

                        AndroidEnterpriseRequest<ManagedConfiguration> request = androidEnterprise
                                .managedconfigurationsforuser().update(enterpriseId, googleUserId,
                                        app.getProductId(), configuration);

                        queueRequestToBatch(request, sendAppSettingsBatch, new UpdateManagedConfigurationCallback(customer
                                .getCustomerId(), googleUserId, app.getProductId()));
                    }
                }

                executeRequest(androidEnterprise.users().setAvailableProductSet(enterpriseId, googleUserId, productSet),
                        customer);
                LOGGER.debug("available product set successfully set for new created user");

                executeBatch(sendAppSettingsBatch, customer);
                LOGGER.debug("managed app settings succesfully set for new created user");
            }

        } catch (GoogleJsonResponseException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error(
                    "could not set product set for new created google user with id \"" + googleUserId
                            + "\" and customer with id " + customer.getCustomerId(),
                    e);
        } finally {
            // The customer key is zeroed however the method ends. It stays null when there were no
            // approved apps.
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0x0);
            }
        }
    }

    // True only for a GoogleJsonResponseException with status 403 whose error details include an
    // item with reason "productNotApproved". Any other exception gives false, which cancels the
    // retry.
    public static Predicate<Exception> isGoogleProductApprovalError() {
        return e -> (e instanceof GoogleJsonResponseException
                && ((GoogleJsonResponseException) e).getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN
                && ((GoogleJsonResponseException) e).getDetails().getErrors().stream()
                        .anyMatch(ei -> {
                            final String reasonKey = "reason";
                            final String reasonVal = "productNotApproved";
                            Object selectedValue = ei.get(reasonKey);
                            return selectedValue != null && selectedValue.equals(reasonVal);
                        }));
    }

    // Starts from every user this customer knows and marks those Google reports as holding a
    // license for the app. Licensed users missing from the map are ignored. Every failure is
    // wrapped in an IOException.
    public AFWAppLicenseInformation getAfwAppLicenseInformation(Long customerId, String appIdentifier) throws IOException {
        LOGGER.trace("getAfwAppLicenseInformation()");
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        GroupLicense groupLicense = null;
        Map<String, AFWAppAssignedUser> afwAppAssignedUserMap;
        try {
            // fill the user map
            afwAppAssignedUserMap = createAfwAppAssignedUserMap(customer);

            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);

            // mark the entitled users
            GroupLicenseUsersListResponse response = executeRequest(androidEnterprise.grouplicenseusers().list(enterpriseId,
                    appIdentifier), customer);
            if (response.getUser() != null) {
                for (com.google.api.services.androidenterprise.model.User user : response.getUser()) {
                    if (afwAppAssignedUserMap.containsKey(user.getId())) {
                        afwAppAssignedUserMap.get(user.getId()).setAssigned(true);
                    }
                }
            }

            // get the group license info
            groupLicense = executeRequest(androidEnterprise.grouplicenses().get(enterpriseId, appIdentifier),
                    customer);
        } catch (Exception e) {
            throw new IOException("could not get list of afw app assigned users", e);
        }

        return new AFWAppLicenseInformation(groupLicense, new ArrayList<>(afwAppAssignedUserMap.values()));
    }

    /**
     * build a Map with googleAfwIds and AfwAppAssignedUser
     *
     * @param customer
     *            , the customer for who to list users
     * @return Map with googleAfwIds and AfwAppAssignedUser
     * @throws IOException
     */
    protected Map<String, AFWAppAssignedUser> createAfwAppAssignedUserMap(Customer customer) throws IOException {
        Map<String, AFWAppAssignedUser> result = new HashMap<>();

        if (CustomerUtils.isAfwManagedGoogleAccountsConfigured(customer)) {
            for (com.dalvavio.mobilecontrol.server.commons.user.User user : userDAO.getAllUsersByPropertyKey(customer
                    .getCustomerId(), "google_user_id")) {
                result.put(user.getPropertyValue("google_user_id"), new AFWAppAssignedUser(user
                        .getFirstName(), user.getLastName(), user.getEmail(), user
                        .getPropertyValue("google_user_id")));
            }
        } else {
            for (final User user : getAllGoogleUsersForCustomer(customer)) {
                result.put(user.getId(), new AFWAppAssignedUser(user.getName().getGivenName(), user.getName()
                        .getFamilyName(), user.getPrimaryEmail(), user.getId()));
            }
        }

        return result;
    }

    /**
     * returns a list of all google users for the given customer by using the google.com/admin SDK
     *
     * @param customer
     *            , the customer to list users for
     * @return list of all google users for given customer
     * @throws IOException
     *             if list all google Users API returns an error
     */
    protected List<User> getAllGoogleUsersForCustomer(Customer customer) throws IOException {
        LOGGER.trace("getAllGoogleUsersForCustomer()");

        List<User> result = new ArrayList<>();
        String domain = customer.getPropertyValue("android.afw.domain");
        String nextPage = null;
        try {
            Directory directory = buildDirectory(customer);
            do {
                com.google.api.services.admin.directory.Directory.Users.List listRequest = directory.users().list();
                listRequest.setDomain(domain);
                listRequest.setPageToken(nextPage);

                Users users = executeRequest(listRequest, customer);
                if (users.getUsers() != null) {
                    result.addAll(users.getUsers());
                }
                nextPage = users.getNextPageToken();
            } while (StringUtils.isNotBlank(nextPage));
        } catch (Exception e) {
            throw new IOException("could not get all google users for " + customer, e);
        }
        LOGGER.debug("found " + result.size() + " google users for " + customer);

        return result;
    }

    // Licenses are removed before new ones are assigned, so licenses freed here can be reused
    // within the same call. Both lists must be non-null. Individual failures reach the batch
    // callbacks and are only logged, so the method returns normally when single entitlements fail.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void changeAppLicenseAssignment(Long customerId, String appIdentifier, List<String> userIdsToUnassaign,
            List<String> userIdsToAssign) throws IOException {
        LOGGER.trace("changeAppAssignment()");
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        try {
            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);

            // first FREE licenses if neccessary
            if (!userIdsToUnassaign.isEmpty()) {
                BatchRequest batch = getBatch(androidEnterprise);

                for (String userId : userIdsToUnassaign) {
                    queueRequestToBatch(
                            androidEnterprise.entitlements().delete(enterpriseId, userId, appIdentifier), batch,
                            new RemoveEntitlementsCallback(userId, appIdentifier, customerId));
                }
                executeBatch(batch, customer);
            }

            // now assign new licenses
            if (!userIdsToAssign.isEmpty()) {
                BatchRequest batch = getBatch(androidEnterprise);

                for (String userId : userIdsToAssign) {
                    Entitlement content = new Entitlement();
                    // Entitlements are granted against the app's group license.
                    content.setReason("groupLicense");
                    content.setProductId(appIdentifier);
                    queueRequestToBatch(
                            androidEnterprise.entitlements().update(enterpriseId, userId, appIdentifier, content),
                            batch,
                            new UpdateEntitlementsCallback(userId, appIdentifier, customerId));
                }
                executeBatch(batch, customer);
            }
        } catch (Exception e) {
            throw new IOException("could not change app license assignment", e);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void setPlayServiceStatus(Customer customer, String userId, String deviceId, boolean status) throws IOException {
        LOGGER.debug("setPlayServiceStatus()");

        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);

        DeviceState deviceState = new DeviceState();
        deviceState.setAccountState(status ? "enabled" : "disabled");

        executeRequest(androidEnterprise.devices().setState(
                enterpriseId,
                userId,
                deviceId,
                deviceState
                ), customer);
    }

    /**
     * checks whether approved apps need to be refreshed and, if so, triggers an asynchronous refresh
     * 
     * @param customerId
     *            , of customer to refresh approved afw apps
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void refreshApprovedAfwApps(Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        if (AFWUtils.isLastApprovedAppSyncLongEnoughAgo(customer)) {
            AndroidForWorkConnectionManager me = sc.getBusinessObject(AndroidForWorkConnectionManager.class);
            me.setCustomerProperty(customerId, "android.afw.lastApprovedAppSynchronization", String
                    .valueOf(System.currentTimeMillis()));
            me.refreshApprovedAfwAppsAsynchronous(customerId);
        }
    }

    /**
     * asynchronous call to refresh all approved Afw Apps from google. After synchronizing all available AfW apps,
     * assigns all available app ids for new created google users.
     *
     * @param customerId,
     *            the customer for who assign the available product sets
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void refreshApprovedAfwAppsAsynchronous(final Long customerId) {
        synchronizeApprovedAfwApps(customerId);
    }

    // Used as the retry's pre-action when a new user's product set is rejected as not approved.
    // The timestamp and the sync go through the business object, so each runs in its own
    // REQUIRES_NEW transaction. That transaction commits before the retried push reloads the
    // approved apps.
    protected void synchronizeApprovedAfwAppsSelfInvocation(Long customerId) {
        AndroidForWorkConnectionManager me = sc.getBusinessObject(AndroidForWorkConnectionManager.class);
        me.setCustomerProperty(customerId, "android.afw.lastApprovedAppSynchronization", String.valueOf(System
                .currentTimeMillis()));
        me.synchronizeApprovedAfwApps(customerId);
    }

    // The approved products from Google are the source of truth. The product set is pushed to
    // every user before the database is touched, then entries are stored or updated, and finally
    // entries no longer approved are removed. An IOException is logged and swallowed, so callers,
    // including the retry pre-action, cannot see a failed sync.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void synchronizeApprovedAfwApps(final Long customerId) {
        LOGGER.debug("synchronizeApprovedAfwApps()");
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        try {
            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);

            /*
             * ==================================================================== Get all approved product ids. This
             * is our source of truth.
             */
            List<Product> approvedProducts = getAllApprovedProducts(enterpriseId, androidEnterprise, customer);
            // ====================================================================
            // product set for all users
            LOGGER.debug(customer + " has " + approvedProducts.size() + " approved products");
            setAvailableProductSet(customer, enterpriseId, androidEnterprise, approvedProducts);

            /*
             * ==================================================================== Save all approved products in
             * approved apps table of DB
             */
            List<ApprovedAfwApp> approvedAfwApps = loadCustomersApprovedAfwAppsWithProperties(customer);
            // add or update ApprovedAfwApp entries
            storeOrUpdateApprovedAppEntries(customer, enterpriseId, androidEnterprise, approvedProducts, approvedAfwApps);
            // check if something needs to be removed
            removeUnusedApprovedAfwApps(approvedProducts, approvedAfwApps);

            // ====================================================================

            customer.setProperty("android.afw.lastApprovedAppSynchronization", "");

            LOGGER.info("finished refresh Approved AFW Apps for " + customer);

        } catch (IOException ioe) {
            LOGGER.error("could not refresh approved AfW Apps for " + customer, ioe);
        }
    }

    // Approved apps that Google no longer lists are deleted. Apps still used by task bundles are
    // kept and only logged.
    protected void removeUnusedApprovedAfwApps(List<Product> approvedProducts, List<ApprovedAfwApp> approvedAfwApps) {
        LOGGER.trace("removeUnusedApprovedAfwApps()");

        List<ApprovedAfwApp> appsToRemove = new ArrayList<>();
        for (ApprovedAfwApp app : approvedAfwApps) {
            boolean found = approvedProducts.stream().anyMatch(product -> app.getProductId().equals(product.getProductId()));
            if (!found) {
                appsToRemove.add(app);
            }
        }
        LOGGER.debug("remove " + appsToRemove.size() + " unused approved afw apps");

        for (ApprovedAfwApp app : appsToRemove) {
            LOGGER.info("remove unused ApprovedAfwApp entry with product id \"" + app.getProductId()
                    + "\" for customer with id " + app.getCustomer().getCustomerId());
            if (app.getTaskBundles().isEmpty()) {
                approvedAfwAppDAO.delete(app, "system");
            } else {
                LOGGER.warn("could not remove unused ApprovedAfwApp entry with product id \"" + app.getProductId()
                        + "\" because it is used as a taskbundle task");
            }
        }
        LOGGER.debug("unused ApprovedAfwApp entries removed");
    }

    /**
     * replaces or creates for all approved apps in approvedProducts a entry in ApprovedAfwApps table of the database.
     * Entries missing in approvedAfwApps will be added.
     *
     * @param customer
     *            , the customer who is allowed to use the approved apps
     * @param enterpriseId
     *            , the id of the corporation
     * @param androidEnterprise
     *            , the android enterprise api object
     * @param approvedProducts
     *            , all products approved for the customer
     * @param approvedAfwApps
     *            , all apps stored in DB for the customer
     * @throws IOException
     *             if an exception occurs while executing the batch request
     */
    protected void storeOrUpdateApprovedAppEntries(Customer customer, String enterpriseId,
            AndroidEnterprise androidEnterprise, List<Product> approvedProducts, List<ApprovedAfwApp> approvedAfwApps)
                    throws IOException {
        LOGGER.trace("storeOrUpdateApprovedAppEntries()");

        byte[] encKey = null;
        try {
            BatchRequest getAppRestrictionSchemaBatch = getBatch(androidEnterprise);
            encKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            for (Product product : approvedProducts) {
                ApprovedAfwApp app = null;
                for (ApprovedAfwApp currentApp : approvedAfwApps) {
                    if (currentApp.getProductId().equals(product.getProductId())) {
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
                }
                if (app == null) {
                    app = storeNewApprovedApp(customer, product);
                }

                // queue batch request to load app restrictions
                AndroidEnterprise.Products.GetAppRestrictionsSchema request = androidEnterprise
                        .products().getAppRestrictionsSchema(enterpriseId, app.getProductId());

                queueRequestToBatch(request, getAppRestrictionSchemaBatch,
                        new GetAppRestrictionSchemaCallback(app, encKey, customer.getCustomerId()));

            }
            // The batch must run inside the try, before the finally zeroes encKey, because every
            // queued GetAppRestrictionSchemaCallback encrypts with that same array.
            executeBatch(getAppRestrictionSchemaBatch, customer);
        } finally {
            if (encKey != null) {
                Arrays.fill(encKey, (byte) 0x0);
            }
        }
        LOGGER.debug("ApprovedAfwApp entries stored or updated");
    }

    /**
     * creates new ApprovedAfwApp entry and stores it into the DB for the given customer product combination
     *
     * @param customer
     *            , the customer who is allowed to use the approved app
     * @param product
     *            , the product to persist an ApprovedAfwApp entry for
     * @return the new created ApprovedAfwApp entry
     */
    protected ApprovedAfwApp storeNewApprovedApp(Customer customer, Product product) {
        LOGGER.trace("storeNewApprovedApp()");

        ApprovedAfwApp app = new ApprovedAfwApp();
        app.setCategory("");
        app.setPage("android.afw.pageid.other");
        app.setDetailsUrl(product.getDetailsUrl());
        app.setWorkDetailsUrl(product.getWorkDetailsUrl());
        app.setProductPricing(product.getProductPricing());
        app.setName(product.getTitle());
        app.setCustomer(customer);
        app.setProductId(product.getProductId());
        app.setDescription(product.getDetailsUrl());
        app.setVersion("Play Store");
        app.setAssignedCustomers(new HashSet<Customer>(Arrays.asList(customer)));
        app.setManagedObjectType(ManagedObjectType.afwapprovedapp);
        app.setDistributionChannel(product.getDistributionChannel());
        app.setRevision(0L);
        app.setInsertedBy("system");
        app.setInsertDate(new Date());
        try {
            app.setChecksum(ManagedObjectUtils.calculateObjectChecksum(app));
        } catch (NoSuchAlgorithmException e) {
            LOGGER.fatal("could not calculate afw approved app checksum", e);
        }
        approvedAfwAppDAO.save(app, "system");

        LOGGER.info("store new approved afw app " + app.getProductId() + " for customer with id " + customer
                .getCustomerId());

        return app;
    }

    /**
     * returns a list of all products approved on the play store for the given corporation
     *
     * @param enterpriseId,
     *            the id of the corporation
     * @param androidEnterprise,
     *            the android enterprise api object
     * @param customer,
     *            de customer to load the approved apps for
     * @return list of all products approved for the given corporation
     * @throws IOException
     *             if request fails
     */
    protected List<Product> getAllApprovedProducts(String enterpriseId, AndroidEnterprise androidEnterprise,
            Customer customer) throws IOException {
        LOGGER.trace("getAllApprovedProducts()");
        List<Product> products = new ArrayList<>();
        String nextPage = null;
        do {
            AndroidEnterprise.Products.List request = androidEnterprise.products().list(enterpriseId);
            request.setApproved(true);
            request.setToken(nextPage);

            ProductsListResponse productsListResponse = executeRequest(request, customer);
            if (productsListResponse != null && productsListResponse.getProduct() != null) {
                products.addAll(productsListResponse.getProduct());
                nextPage = productsListResponse.getTokenPagination() != null ? productsListResponse.getTokenPagination()
                        .getNextPageToken() : null;
            } else {
                nextPage = null;
            }
        } while (StringUtils.isNotBlank(nextPage));

        return products;
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void installApp(Long customerId, String afwUserId, String afwDeviceId, String appIdentifier) throws IOException {
        LOGGER.trace("installApp");
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        // Accepts identifiers with or without the product id prefix.
        String productId = prependAppIdentifierPrefix(appIdentifier);
        executeRequest(androidEnterprise.installs().update(enterpriseId, afwUserId, afwDeviceId,
                productId, new Install()), customer);
    }

    // A 404 is tolerated only when an error item matches all four of domain "global", reason
    // "notFound", location "installId" and location type "parameter". Any other 404, or any other
    // status, is rethrown.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void uninstallApp(Long customerId, String afwUserId, String afwDeviceId, String appIdentifier) throws IOException {
        LOGGER.trace("uninstallApp");
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
        String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

        String productId = prependAppIdentifierPrefix(appIdentifier);

        try {
            executeRequest(androidEnterprise.installs().delete(enterpriseId, afwUserId, afwDeviceId, productId), customer);
        } catch (GoogleJsonResponseException e) {
            // a "not found" error for the install id means the app is already uninstalled
            boolean doNotThrowException = false;
            final GoogleJsonError error = e.getDetails();
            if (error != null && HttpStatusCodes.STATUS_CODE_NOT_FOUND == error.getCode()) {
                final List<GoogleJsonError.ErrorInfo> errors = error.getErrors();
                if (CollectionUtils.isNotEmpty(errors)) {
                    final Predicate<GoogleJsonError.ErrorInfo> isGlobalDomain =
                            ei -> "global".equals(ei.getDomain());

                    final Predicate<GoogleJsonError.ErrorInfo> isReasonNotFound =
                            ei -> "notFound".equals(ei.getReason());

                    final Predicate<GoogleJsonError.ErrorInfo> isLocationInstallId =
                            ei -> "installId".equals(ei.getLocation());

                    final Predicate<GoogleJsonError.ErrorInfo> isLocationTypeParameter =
                            ei -> "parameter".equals(ei.getLocationType());

                    final Optional<GoogleJsonError.ErrorInfo> noInstallError =
                            errors.stream().filter(isGlobalDomain.and(isReasonNotFound).and(isLocationInstallId).and(isLocationTypeParameter)).findFirst();

                    doNotThrowException = noInstallError.isPresent();
                }
            }
            if (!doNotThrowException) {
                throw e;
            }

            LOGGER.info("afw app with identifier \"" + appIdentifier
                    + "\" was already notified for deinstallation, deinstallation transition is successful");
        }
    }

    /**
     * transforms the given app identifier to a PlayStore product id.
     *
     * @param appIdentifier
     *            the app identifier
     * @return the PlayStore product id
     */
    protected String prependAppIdentifierPrefix(String appIdentifier) {
        if (appIdentifier.startsWith(PRODUCT_ID_PREFIX)) {
            return appIdentifier;
        } else {
            return PRODUCT_ID_PREFIX + appIdentifier;
        }
    }

    /**
     * assigns each product in approved products to each google user of the given customer
     *
     * @param customer,
     *            the customer to assign the productset for
     * @param enterpriseId,
     *            the id of the corporation
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param approvedProducts,
     *            all products approved for the given customer
     * @throws IOException
     */
    protected void setAvailableProductSet(Customer customer, String enterpriseId, AndroidEnterprise androidEnterprise,
            List<Product> approvedProducts) throws IOException {
        LOGGER.trace("setAvailableProductSet()");

        ProductSet productSet = new ProductSet();
        productSet.setProductId(new ArrayList<String>());
        approvedProducts.forEach(product -> {
            productSet.getProductId().add(product.getProductId());
        });

        List<AfwGoogleIdContainer> googleIds = userDAO.listAllGoogleUserIds(customer.getCustomerId());

        BatchRequest batchRequest = getBatch(androidEnterprise);

        googleIds.forEach(googleId -> {
            batchSetProductSetRequest(customer.getCustomerId(), enterpriseId, androidEnterprise,
                    productSet, batchRequest, googleId.getGoogleUserId());
        });

        executeBatch(batchRequest, customer);
        LOGGER.debug("available productset has been applied to all users");
    }

    /**
     * add a product set assign call to the current batch request. In case of an error while queueing, the error is
     * logged and no exception will be thrown.
     *
     * @param customerId,
     *            the customerId for callback
     * @param enterpriseId,
     *            the id of the corporation
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param productSet,
     *            the productSet to assign
     * @param batchRequest,
     *            the current batch request
     * @param googleUserId,
     *            the id of the google user to assign the product set
     */
    protected void batchSetProductSetRequest(Long customerId, String enterpriseId,
            AndroidEnterprise androidEnterprise, ProductSet productSet, BatchRequest batchRequest, String googleUserId) {
        try {
            AndroidEnterprise.Users.SetAvailableProductSet request = androidEnterprise.users()
                    .setAvailableProductSet(enterpriseId, googleUserId, productSet);
            queueRequestToBatch(request, batchRequest, new SetProductSetCallback(googleUserId, customerId));
        } catch (IOException e) {
            LOGGER.error("could not batch set productset for user with google id \"" + googleUserId
                    + "\" and customer with id " + customerId);
            LOGGER.debug(e);
        }
    }

    /**
     * checks whether enough time is since last play store update. In case, builds a new asynchronous call to update the
     * store layout for the given customer and sets the current time for the property last play store update.
     *
     * @param customerId, the customer for who update the play store layout
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateStoreLayout(Long customerId) {
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        if (AFWUtils.isLastUpdatePlayStoreLongEnoughAgo(customer)) {
            AndroidForWorkConnectionManager me = sc.getBusinessObject(AndroidForWorkConnectionManager.class);
            me.setCustomerProperty(customerId, "android.afw.lastPlaystoreUpdate", String.valueOf(System
                    .currentTimeMillis()));
            me.updateStoreLayoutAsynchronous(customerId);
        }
    }

    /**
     * asynchronous call to reset the play store layout for the given customer
     *
     * @param customerId,
     *            the customer to reset play store layout for
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Asynchronous
    public void updateStoreLayoutAsynchronous(final Long customerId) {
        LOGGER.trace("updateStoreLayout()");
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        try {
            AndroidEnterprise androidEnterprise = buildAndroidEnterprise(customer);
            String enterpriseId = customer.getPropertyValue("android.afw.enterpriseId");

            /*
             * ==================================================================== load ApprovedAfwApps entries from
             * DB
             */
            List<ApprovedAfwApp> approvedApps = loadCustomersApprovedAfwAppsWithProperties(customer);
            // ====================================================================

            /*
             * ==================================================================== send managed app settings (app
             * configurations)
             */
            List<ApprovedAfwApp> approvedAppsWithConfig = approvedApps.stream().filter(
                    app -> StringUtils.isNotBlank(app.getPropertyValue("AndroidForWorkAppRestrictionsConfig")))
                    .collect(Collectors.toList());
            LOGGER.debug("customer with id " + customerId + " has " + approvedAppsWithConfig.size()
                    + " approved apps with managed configuration");
            if (!approvedAppsWithConfig.isEmpty()) {
                sendManagedAppSettings(customer, androidEnterprise, enterpriseId, approvedAppsWithConfig);
            }
            // ====================================================================

            /*
             * ==================================================================== create or reset enterprise store
             * layout
             */

            // fill the page lists
            Map<String, List<ApprovedAfwApp>> pageLists = createPageLists(approvedApps);

            // ensure default pages
            Map<String, String> pageToPageIds = getStorePageIds(customer, androidEnterprise, enterpriseId);

            // create quick links
            createPageQuickLinksAndStartPage(customerId, androidEnterprise, enterpriseId,
                    pageToPageIds, pageLists, customer);

            // create clusters
            BatchRequest clusterBatch = getBatch(androidEnterprise);
            // The page keys from createPageLists must match the keys createInitialPages stores.
            // For a key with no stored page id, the cluster would be created with a null page id.
            for (Map.Entry<String, List<ApprovedAfwApp>> entry : pageLists.entrySet()) {
                createCluster(customerId, androidEnterprise, enterpriseId, clusterBatch,
                        pageToPageIds.get(entry.getKey()), entry.getValue());
            }

            executeBatch(clusterBatch, customer);
            // ====================================================================
            LOGGER.debug("play store clusters created");

            // Reached only on success. After a failure the timestamp set in updateStoreLayout
            // stays in place.
            customer.setProperty("android.afw.lastPlaystoreUpdate", "");
            LOGGER.info("play store layout successfully update for " + customer);
        } catch (Exception e) {
            LOGGER.error("could not update playstore layout for customer with id " + customerId, e);
        }
    }

    /**
     * loads all store page ids from google or creates them and returns a map with the customer propertyKey as key and
     * the google playstore pageid as value
     *
     * @param customer,
     *            the customer to get pageids for
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param enterpriseId,
     *            the id of the corporation
     * @return a map with the customer propertyKey as key and the google playstore pageid as value
     * @throws IOException
     *             if an error occurs while creating or removing pages
     */
    protected Map<String, String> getStorePageIds(Customer customer, AndroidEnterprise androidEnterprise, String enterpriseId)
            throws IOException {
        // list existing page ids
        Map<String, String> pageToPageIds = customer.getCustomerProperties().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("android.afw.pageid."))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getValue()));

        if (pageToPageIds.isEmpty()) {
            // create default pages
            pageToPageIds = createInitialPages(customer, androidEnterprise, enterpriseId);
        } else {
            // remove old store clusters
            removeOldClusters(customer.getCustomerId(), androidEnterprise, enterpriseId, pageToPageIds, customer);
        }

        return pageToPageIds;
    }

    /**
     * loads all approved Afw Apps from database for the given customer
     *
     * @param customer,
     *            the customer to load afw apps for
     * @return approved apps from database for given customer
     */
    protected List<ApprovedAfwApp> loadCustomersApprovedAfwApps(Customer customer) {
        LOGGER.trace("loadCustomersApprovedAfwApps()");
        List<ApprovedAfwApp> approvedApps = approvedAfwAppDAO.listByCustomer(customer.getCustomerId());
        LOGGER.debug("customer with id " + customer.getCustomerId() + " has " + approvedApps.size() + " approved apps in DB");
        return approvedApps;
    }

    /**
     * loads all approved Afw Apps from database for the given customer. And ensures that all Properties are loaded.
     *
     * @param customer,
     *            the customer to load afw apps for
     * @return approved apps from database for given customer
     */
    protected List<ApprovedAfwApp> loadCustomersApprovedAfwAppsWithProperties(Customer customer) {
        LOGGER.trace("loadCustomersApprovedAfwAppsWithProperties()");
        List<ApprovedAfwApp> approvedApps = approvedAfwAppDAO.listByCustomerWithProperties(customer.getCustomerId());
        LOGGER.debug("customer with id " + customer.getCustomerId() + " has " + approvedApps.size() + " approved apps in DB");
        return approvedApps;
    }

    /**
     * Creates the quick link for each page in google Playstore what has at least one app. additionally sets the first
     * quick link as startPage for the Enterprise
     *
     * @param customerId,
     *            the customerId for callback
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param enterpriseId,
     *            the id of the corporation
     * @param pageToPageIds,
     *            a map from the custom pageIds to the google playstore pageId for the given enterprise
     * @param pageLists,
     *            a map with the custom pageId and a list of all apps contained on that page
     * @param customer,
     *            the customer to execute the requests for
     * @throws IOException
     *             If the remote call fails
     */
    protected void createPageQuickLinksAndStartPage(Long customerId, AndroidEnterprise androidEnterprise,
            String enterpriseId,
            Map<String, String> pageToPageIds, Map<String, List<ApprovedAfwApp>> pageLists, Customer customer)
            throws IOException {

        //Checking for empty pages
        List<String> nonEmptyPageIds = new ArrayList<>();
        //Getting lists of apps on page if they are non-empty
        for (Map.Entry<String, List<ApprovedAfwApp>> entry : pageLists.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                nonEmptyPageIds.add(pageToPageIds.get(entry.getKey()));
            }
        }

        //Handling case that no app exists in any category to ensure that the store isn't empty
        if (nonEmptyPageIds.isEmpty()) {
            nonEmptyPageIds.add(pageToPageIds.get("android.afw.pageid.other"));
        }

        LOGGER.debug("found " + nonEmptyPageIds.size() + " non empty pages");
        // for each non empty store page create a quickLink to all other non empty store pages
        BatchRequest quickLinkBatchRequest = getBatch(androidEnterprise);
        // Each page gets links to every other non-empty page. With three non-empty pages that
        // makes three patch requests carrying two links each.
        for (String pageId : nonEmptyPageIds) {
            createQuickLink(customerId, androidEnterprise, enterpriseId, quickLinkBatchRequest, pageId, nonEmptyPageIds);
        }
        executeBatch(quickLinkBatchRequest, customer);
        LOGGER.debug("quick links created");

        // set first page as start page
        String startPage = nonEmptyPageIds.get(0);
        executeRequest(androidEnterprise.enterprises()
                .setStoreLayout(enterpriseId, new StoreLayout().setHomepageId(startPage)), customer);
        LOGGER.debug("start page set to " + startPage);
    }

    /**
     * creates a map with the custom page id as key and a list of all apps on the related page. The list is already
     * filled with all apps from approvedApps list.
     *
     * @param approvedApps,
     *            list of all apps to place on the pages
     * @return a map with the custom pageId and a list of all apps contained on that page.
     */
    protected Map<String, List<ApprovedAfwApp>> createPageLists(List<ApprovedAfwApp> approvedApps) {
        Map<String, List<ApprovedAfwApp>> pageLists = new HashMap<>();
        pageLists.put("android.afw.pageid.enterprise", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.business", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.travel", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.productivity", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.communication", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.financial", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.media", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.social", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.education", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.utilities", new ArrayList<ApprovedAfwApp>());
        pageLists.put("android.afw.pageid.other", new ArrayList<ApprovedAfwApp>());

        // filter all store pages by page id
        for (ApprovedAfwApp approvedApp : approvedApps) {
            if (pageLists.containsKey(approvedApp.getPage())) {
                pageLists.get(approvedApp.getPage()).add(approvedApp);
            } else {
                pageLists.get("android.afw.pageid.other").add(approvedApp);
            }
        }
        return pageLists;
    }

    /**
     * sends the managed app properties personalized for each afw user of the given customer for each app in the
     * approvedAppsWithConfig list.
     *
     * @param customer,
     *            the customer to send managed app properties for
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param enterpriseId,
     *            the id of the corporation
     * @param approvedAppsWithConfig,
     *            a list of all apps with available managed app properties
     * @throws IOException
     *             If the remote call fails
     */
    protected void sendManagedAppSettings(Customer customer, AndroidEnterprise androidEnterprise, String enterpriseId,
            List<ApprovedAfwApp> approvedAppsWithConfig) throws IOException {
        byte[] key = null;
        try {
            key = config.generateCustomerSpecificKey(customer.getCustomerId());

            List<AfwGoogleIdContainer> googleIds = userDAO.listAllGoogleUserIds(customer.getCustomerId());

            BatchRequest sendAppSettingsBatch = getBatch(androidEnterprise);

            for (ApprovedAfwApp app : approvedAppsWithConfig) {

                for (AfwGoogleIdContainer googleId : googleIds) {
                    // Decrypted again for every user, because the personalization rewrites the
                    // text of this copy.
                    final byte[] managedConfig = AES.decodeAndDecrypt(app
                            .getPropertyValue("AndroidForWorkAppRestrictionsConfig"), key);
                    final StringBuilder sb = new StringBuilder(new String(managedConfig, StandardCharsets.UTF_8));
                    ProfilePersonalizer.replaceUserPropsPlaceholder(sb,
                            googleId.getDisplayName(),
                            googleId.getEmail());

                    final ManagedConfiguration configuration = JSON_FACTORY.createJsonParser(sb.toString()).parse(
                            ManagedConfiguration.class);

                    final AndroidEnterpriseRequest<ManagedConfiguration> request = androidEnterprise
                            .managedconfigurationsforuser().update(enterpriseId, googleId.getGoogleUserId(),
                                    app.getProductId(), configuration);

                    queueRequestToBatch(request, sendAppSettingsBatch, new UpdateManagedConfigurationCallback(customer
                            .getCustomerId(), googleId.getGoogleUserId(), app.getProductId()));
                    // execute batch if more than allowed requests
                    // are in queue
                    if (sendAppSettingsBatch.size() >= AndroidForWorkConnectionManager.MAX_BATCH_REQUEST_COUNT) {
                        executeBatch(sendAppSettingsBatch, customer);
                        sendAppSettingsBatch = getBatch(androidEnterprise);
                    }
                }
            }
            executeBatch(sendAppSettingsBatch, customer);
        } catch (Exception e) {
            throw new IOException("could not send managed app settings for " + customer, e);
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0x0);
            }
        }
    }

    /**
     * removes all clusters from the given pages
     *
     * @param customerId,
     *            customer id for call back
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param enterpriseId,
     *            the id of the corporation
     * @param pageToPageIds,
     *            the map with the store pages
     * @param customer,
     *            the customer to reset clusters for
     * @throws IOException
     *             if an exception occurs while listing clusters
     */
    protected void removeOldClusters(Long customerId, AndroidEnterprise androidEnterprise, String enterpriseId,
            Map<String, String> pageToPageIds, Customer customer) throws IOException {
        LOGGER.trace("removeOldClusters()");
        // remove old store clusters
        BatchRequest removeClusterBatch = getBatch(androidEnterprise);
        for (String pageId : pageToPageIds.values()) {
            StoreLayoutClustersListResponse resp = executeRequest(androidEnterprise.storelayoutclusters()
                    .list(enterpriseId, pageId), customer);
            if (resp.getCluster() != null) {
                for (StoreCluster cluster : resp.getCluster()) {
                    queueRequestToBatch(
                            androidEnterprise.storelayoutclusters().delete(enterpriseId, pageId,
                                    cluster.getId()),
                            removeClusterBatch, new DeleteStoreClusterCallback(cluster.getId(), customerId));
                }
            }
        }
        executeBatch(removeClusterBatch, customer);
        LOGGER.debug("old clusters removed");
    }

    /**
     * creates an quick link for the given page to all non empty store pages
     *
     * @param customerId,
     *            customer id for callback
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param enterpriseId,
     *            the id of the corporation
     * @param quickLinkBatch,
     *            the current queued up batch
     * @param pageId,
     *            the google Play store pageId
     * @param nonEmptyPageIds,
     *            the page id for all non empty pages
     * @throws IOException
     *             if an exception occurs while creating the quick link
     */
    protected void createQuickLink(Long customerId, AndroidEnterprise androidEnterprise, String enterpriseId,
            BatchRequest quickLinkBatch, String pageId, List<String> nonEmptyPageIds) throws IOException {
        StorePage page = new StorePage();
        page.setLink(nonEmptyPageIds.stream().filter(id -> !id.equals(pageId)).collect(Collectors.toList()));
        queueRequestToBatch(androidEnterprise.storelayoutpages().patch(enterpriseId, pageId, page), quickLinkBatch,
                new UpdateQuickLinkCallback(pageId, customerId));
    }

    /**
     * creates for each category a cluster with the given apps on the given page.
     *
     * @param customerId,
     *            customer id for callback
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param enterpriseId,
     *            the id of the corporation
     * @param clusterBatch,
     *            the current batch
     * @param pageId,
     *            the google playstore page id
     * @param apps,
     *            all apps to create a cluster for
     * @throws IOException
     *             if an exception occurs while creating the clusters
     */
    protected void createCluster(Long customerId, AndroidEnterprise androidEnterprise, String enterpriseId,
            BatchRequest clusterBatch, String pageId, List<ApprovedAfwApp> apps) throws IOException {
        // separate apps by category
        Map<String, List<String>> clusters = new HashMap<>();
        for (ApprovedAfwApp app : apps) {
            if (!clusters.containsKey(app.getCategory())) {
                clusters.put(app.getCategory(), new ArrayList<String>());
            }
            clusters.get(app.getCategory()).add(app.getProductId());
        }

        for (Map.Entry<String, List<String>> clusterEntry : clusters.entrySet()) {
            List<LocalizedText> names = new ArrayList<>();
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

            queueRequestToBatch(androidEnterprise.storelayoutclusters().insert(enterpriseId, pageId, cluster),
                    clusterBatch, new InsertStoreClusterCallback(pageId, customerId, clusterEntry.getKey()));
        }
    }

    /**
     * removes all existing pages and creates the default pages.
     *
     * @param customer,
     *            the customer to create initial Pages for
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param enterpriseId,
     *            the id of the corporation
     * @return a map with the custom pageId, identifiable by the properties entry intex, as key and the related
     *         Enterprise page id as value.
     * @throws IOException
     *             if an exception occurs while creating pages
     */
    protected Map<String, String> createInitialPages(Customer customer, AndroidEnterprise androidEnterprise,
            String enterpriseId) throws IOException {
        LOGGER.trace("createInitialPages()");

        // get old pages
        StoreLayoutPagesListResponse oldPages = executeRequest(androidEnterprise.storelayoutpages().list(enterpriseId),
                customer);

        // remove all pages
        if (oldPages.getPage() != null) {
            LOGGER.info("remove old playstore pages");

            // set homepage to null, because homepage cant be removed
            executeRequest(
                    androidEnterprise.enterprises().setStoreLayout(enterpriseId, new StoreLayout().setHomepageId(null)),
                    customer);

            for (StorePage oldPage : oldPages.getPage()) {

                LOGGER.debug("remove old page with id " + oldPage.getId());
                executeRequest(androidEnterprise.storelayoutpages().delete(enterpriseId, oldPage.getId()), customer);

            }

        }

        // create default pages
        Map<String, String> result = new HashMap<>();
        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId, "android.afw.pageid.other",
                AFW_STORE_LAYOUT_PAGES_OTHER, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.business",
                AFW_STORE_LAYOUT_PAGES_BUSINESS, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.enterprise", AFW_STORE_LAYOUT_PAGES_ENTERPRISE, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.education",
                AFW_STORE_LAYOUT_PAGES_EDUCATION, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.travel",
                AFW_STORE_LAYOUT_PAGES_TRAVEL, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.social",
                AFW_STORE_LAYOUT_PAGES_SOCIAL, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.media", AFW_STORE_LAYOUT_PAGES_MEDIA_AND_VIDEO, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.communication",
                AFW_STORE_LAYOUT_PAGES_COMMUNICATION, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.productivity",
                AFW_STORE_LAYOUT_PAGES_PRODUCTIVITY, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.utilities",
                AFW_STORE_LAYOUT_PAGES_UTILITIES, result);

        createAndSaveStoreLayoutPage(customer, androidEnterprise, enterpriseId,
                "android.afw.pageid.financial",
                AFW_STORE_LAYOUT_PAGES_FINANCIAL, result);

        LOGGER.info("initial store layout pages for " + customer + " created");

        return result;
    }

    /**
     * creates a new page based on the language key and saves the returned page id into the result map and into the
     * customer properties
     *
     * @param customer,
     *            the customer to save the page id for
     * @param androidEnterprise,
     *            the androidEnterprise api object
     * @param enterpriseId,
     *            the id of the corporation
     * @param userPropertyKey,
     *            the customer property key to save the page id into
     * @param languageKey,
     *            the language key
     * @param result,
     *            the result map for page id creation
     * @throws IOException
     *             if an exception occurs while creating the page
     */
    protected void createAndSaveStoreLayoutPage(Customer customer, AndroidEnterprise androidEnterprise, String enterpriseId,
            String userPropertyKey, String languageKey, Map<String, String> result) throws IOException {
        LOGGER.debug("createAndSaveStoreLayoutPage()");

        // The page name comes from the language key, localized through AFWUtils.
        List<LocalizedText> textList = AFWUtils.getLocalizedText(languageKey);
        StorePage page = new StorePage().setName(textList);
        String pageId = executeRequest(androidEnterprise.storelayoutpages().insert(enterpriseId, page), customer).getId();
        result.put(userPropertyKey, pageId);
        customer.setProperty(userPropertyKey, pageId);
    }

    // A new transport and credential are built on every call, so a change to the customer's stored
    // credentials takes effect on the next request.
    protected Directory buildDirectory(Customer customer) throws IOException {
        LOGGER.trace("buildDirectory()");

        HttpTransport httpTransport = buildHttpTransport();
        Credential credential = readAdminSdkCredential(httpTransport, customer);
        Directory.Builder directoryBuilder = new Directory.Builder(httpTransport, JSON_FACTORY, credential);
        directoryBuilder.setApplicationName("Acme Device Manager"); //$NON-NLS-1$

        return directoryBuilder.build();
    }

    // Builds a service account credential acting as the customer's configured email, limited to
    // SCOPES. The private key is stored AES-encrypted and decrypts to a PKCS#8 RSA key. The
    // customer key is zeroed in every case, and any failure becomes an IOException.
    protected Credential readAdminSdkCredential(final HttpTransport httpTransport, final Customer customer)
            throws IOException {

        byte[] decryptionKey = null;
        try {
            final String accocountId = customer.getPropertyValue("android.afw.serviceAccount");
            final String accountUser = customer.getPropertyValue("android.afw.email");

            decryptionKey = config.generateCustomerSpecificKey(customer.getCustomerId());
            final String encryptedPivateKeyData = customer.getPropertyValue("android.afw.privateKey");
            byte[] privateKeyData = AES.decodeAndDecrypt(encryptedPivateKeyData, decryptionKey);

            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(privateKeyData));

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
                Arrays.fill(decryptionKey, (byte) 0x00);

            }
        }
    }

    // REQUIRES_NEW commits the value independently of the caller, but only when called through the
    // business object. A direct call runs in the caller's transaction.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void setCustomerProperty(Long customerId, String propKey, String propValue) {
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);
        customer.setProperty(propKey, propValue);
    }

    /**
     * Common error handling for requests that failed with google json error, e.g. no google enterprise account exists
     * for requested customer
     *
     * @param error,
     *            the google json error information
     * @param customerId,
     *            for which the request failed
     */
    @Override
    public void handleGoogleJsonError(GoogleJsonError error, Long customerId) {
        LOGGER.debug("handleGoogleJsonError()");
        if (HttpStatusCodes.STATUS_CODE_FORBIDDEN == error.getCode()) {
            final List<GoogleJsonError.ErrorInfo> errors = error.getErrors();
            if (CollectionUtils.isEmpty(errors)) {
                // no errors defined
                return;
            }

            final Predicate<GoogleJsonError.ErrorInfo> isAndroidEnterpriseDomain =
                    ei -> "androidenterprise".equals(ei.getDomain());

            final Predicate<GoogleJsonError.ErrorInfo> isReasonForbidden =
                    ei -> "forbiddenNotEnrolled".equals(ei.getReason());

            final Optional<GoogleJsonError.ErrorInfo> enterpriseNotEnrolledError =
                    errors.stream().filter(isAndroidEnterpriseDomain.and(isReasonForbidden)).findFirst();

            if (enterpriseNotEnrolledError.isPresent()) {
                LOGGER.error("customer with id + " + customerId + " is no longer AFW enrolled");
                final AndroidForWorkConnectionManager me = sc.getBusinessObject(AndroidForWorkConnectionManager.class);
                // Goes through the business object so the flag commits in its own transaction even
                // if the caller's transaction rolls back.
                me.setCustomerProperty(customerId, "android.afw.forbiddenNotEnrolled", "1");

                final EventData eventData = EventGenerator.generateCustomerAfwEnterpriseNotEnrolledEvent(customerDAO
                        .getById(customerId));
                eventDataEvents.fire(eventData);
            }
        }
    }

    /**
     * redirects batch errors to user friendly google json error handling
     *
     * @param error,
     *            the google json error information
     * @param customerId,
     *            for which the request failed
     */
    public static void handleBatchCallbackGoogleJsonError(GoogleJsonError error, Long customerId) {
        LOGGER.debug("handleBatchCallbackGoogleJsonError()");
        BeanManagerUtils.lookUpBean(AndroidForWorkConnectionManager.class).handleGoogleJsonError(error, customerId);
    }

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
        public void onSuccess(Void t, HttpHeaders responseHeaders) throws IOException {
            LOGGER.debug("successfully removed license for user \"" + userId + "\" (customerId: " + customerId
                    + ") and app \""
                    + appId + "\"");
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                throws IOException {
            LOGGER.error("could not remove license for user \"" + userId + "\" (customerId: " + customerId
                    + ") and app \""
                    + appId + "\"");
            handleBatchCallbackGoogleJsonError(e, customerId);
        }
    }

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
        public void onSuccess(Entitlement t, HttpHeaders responseHeaders) throws IOException {
            LOGGER.debug("successfully updated license for user \"" + userId + "\" (customerId: " + customerId
                    + ") and app \""
                    + appId + "\"");
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                throws IOException {
            LOGGER.error("could not update license for user \"" + userId + "\" (customerId: " + customerId
                    + ") and app \""
                    + appId + "\", " + e.getMessage());
            handleBatchCallbackGoogleJsonError(e, customerId);
        }
    }

    protected static class SetProductSetCallback extends JsonBatchCallback<ProductSet> {

        private String userId;

        private Long customerId;

        public SetProductSetCallback(String userId, Long customerId) {
            this.userId = userId;
            this.customerId = customerId;
        }

        @Override
        public void onSuccess(ProductSet t, HttpHeaders responseHeaders) throws IOException {
            LOGGER.debug("successfully set product set for user with google id \"" + userId
                    + "\" and customer with id " + customerId);
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                throws IOException {
            LOGGER.error("could not set product set for user with google id \"" + userId
                    + "\" and customer with id " + customerId);
            handleBatchCallbackGoogleJsonError(e, customerId);
        }
    }

    protected static class DeleteStoreClusterCallback extends JsonBatchCallback<Void> {

        private String clusterId;

        private Long customerId;

        public DeleteStoreClusterCallback(String clusterId, Long customerId) {
            this.clusterId = clusterId;
            this.customerId = customerId;
        }

        @Override
        public void onSuccess(Void t, HttpHeaders responseHeaders) throws IOException {
            LOGGER.debug("successfully removed store cluster with id " + clusterId);
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                throws IOException {
            LOGGER.error("could not remove store cluster with id " + clusterId + " for customer with id " + customerId);
            handleBatchCallbackGoogleJsonError(e, customerId);
        }
    }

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
        public void onSuccess(StoreCluster t, HttpHeaders responseHeaders) throws IOException {
            LOGGER.debug("successfully inserted store cluster with name \"" + clusterName + "\"on page with id " + pageId
                    + " for customer with id " + customerId);
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                throws IOException {
            LOGGER.error("could not insert store cluster with name \"" + clusterName + "\"on page with id " + pageId
                    + " for customer with id " + customerId);
            handleBatchCallbackGoogleJsonError(e, customerId);
        }
    }

    protected static class UpdateQuickLinkCallback extends JsonBatchCallback<StorePage> {

        private String pageId;

        private Long customerId;

        public UpdateQuickLinkCallback(String pageId, Long customerId) {
            this.pageId = pageId;
            this.customerId = customerId;
        }

        @Override
        public void onSuccess(StorePage t, HttpHeaders responseHeaders) throws IOException {
            LOGGER.debug("successfully inserted quick links on page with id " + pageId + " for customer with id " + customerId);
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                throws IOException {
            LOGGER.error("could not insert quick links on page with id " + pageId + " for customer with id " + customerId);
            handleBatchCallbackGoogleJsonError(e, customerId);
        }
    }

    // Holds the caller's key array itself, not a copy. storeOrUpdateApprovedAppEntries zeroes that
    // array in its finally block, so this callback must run inside executeBatch, before the key is
    // cleared. A callback run after that point would encrypt with an all-zero array.
    protected static class GetAppRestrictionSchemaCallback extends JsonBatchCallback<AppRestrictionsSchema> {

        private ApprovedAfwApp app;

        private byte[] encKey;

        private Long customerId;

        public GetAppRestrictionSchemaCallback(ApprovedAfwApp app, byte[] encKey, Long customerId) {
            this.app = app;
            this.encKey = encKey;
            this.customerId = customerId;
        }

        @Override
        public void onSuccess(AppRestrictionsSchema schema, HttpHeaders responseHeaders) throws IOException {
            final String jsonString = JSON_FACTORY.toPrettyString(schema);
            try {
                String result = AES.encryptAndEncode(
                        org.apache.commons.codec.binary.StringUtils.getBytesUtf8(jsonString), encKey);
                app.setProperty("AndroidForWorkAppRestrictionsSchema", result);
                LOGGER.debug("successfully set app restriction schema for app " + app.getProductId());
            } catch (EncryptionException e) {
                throw new IOException("could not encrypt app restriction schema for app with id \"" + app.getProductId()
                        + "\"", e);
            }
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
                throws IOException {
            LOGGER.error("could not get app restriction schema for app \"" + app.getProductId() + "\"");
            handleBatchCallbackGoogleJsonError(e, customerId);
        }
    }

    protected static class UpdateManagedConfigurationCallback extends JsonBatchCallback<ManagedConfiguration> {
        /**
         * A primitive long, so passing a null customerId to the constructor throws
         * NullPointerException on unboxing.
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
        public void onSuccess(ManagedConfiguration schema, HttpHeaders responseHeaders) throws IOException {
            LOGGER.debug("successfully updated managed app configuration for user with id \"" + userId
                    + "\" and customer with id " + customerId + " and app \"" + productId + "\"");
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
            LOGGER.error("failed to update managed app configuration for user with id \"" + userId
                    + "\" and customer with id "
                    + customerId + " and app \"" + productId + "\" googleJsonError: "
                    + JSON_FACTORY.toPrettyString(e));
            handleBatchCallbackGoogleJsonError(e, customerId);
        }
    }

    @Override
    protected MdmSystemConfiguration getMdmSystemConfiguration() {
        return config;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
