/*
 * Links the users of the current session's customer to accounts in the Apple VPP web service, and
 * manages the app licenses those accounts hold. The customer's VPP token is stored encrypted in a
 * customer property. It is decrypted on first use and cached, then passed to a lazily built
 * AppleVPPClient on every web call. AppleVppUser records are kept through the gateways, and
 * invitation mails are built in the customer's configured language. A user is normally set up in
 * this order: create builds the record, saveAndRegister registers it with VPP and stores the
 * invite URL, and sendInvitationToAppleVppUser needs that URL. Most web-facing methods catch the
 * login, general and token-invalid exceptions, fire a HIGH VPP ErrorEvent with a fresh id and
 * rethrow them unchanged.
 */
package com.dalvavio.mobilecontrol.server.core.applevpp;

import com.dalvavio.mobilecontrol.server.appsearch.AppSearchException;
import com.dalvavio.mobilecontrol.server.appsearch.IosAppSearch;
import com.dalvavio.mobilecontrol.server.appsearch.IosResult;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.UserGateway;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerGateway;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent.ErrorCategory;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent.Severity;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.AppleVppMailContent;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.applevpp.AppleVPPClient;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPLicenseWithUser;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPGeneralException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLicenseNotAssignableException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLicenseNotFoundException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLicenseNotUnassignableException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLoginRequiredException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPNotAvailableException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPTokenInvalidException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPUserAlreadyRetiredException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPUserNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.jboss.logging.Logger;

/**
 * Dependent scope gives each injection point its own instance, so the cached client, token, logo
 * and message utilities below belong to that one instance and are not shared.
 */
@Dependent
@AppleVppServiceQualifier
@Interceptors(ServiceExceptionInterceptor.class)
public class AppleVppService implements Serializable {
    private static final long serialVersionUID = -891068436318476562L;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    private Logger logger;

    @Inject
    private Event<ErrorEvent> errorEvents;

    /**
     * Supplies the customer id, current customer, user name and MTA flag that scope every lookup
     * and save in this service.
     */
    @Inject
    private SessionInformation sessionInformation;

    @Inject
    @MailerProducer.MailerQualifier
    private Mailer mailer;

    @Inject
    @MdmSystemConfiguration.MDMConfig
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private IosAppSearch iosAppSearch;

    /**
     * Stores AppleVppUser records; lookups by clientUserIdStr return null when nothing matches,
     * which create and synchronizedList rely on.
     */
    @EJB
    private AppleVppUserGateway appleVppUserGateway;

    @EJB
    private AppleVppUserList appleVppUserList;

    @EJB
    private CustomerGateway customerGateway;

    @EJB
    private UserGateway userGateway;

    /**
     * Does the bulk registration and mailing for registerAndInviteUserList, using the client,
     * token and mail content handed over by this service.
     */
    @EJB
    private AppleVppMultiRegistration appleVppMultiRegistration;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    /**
     * Built on first use by getAppleVppClient; stays null when construction fails, so the next
     * call tries again.
     */
    private AppleVPPClient appleVppClient;
    /**
     * Replaced on every call to appleVppMailContentProducer, so it always reflects the customer's
     * current mail language.
     */
    private MessageUtils msgUtils;
    /**
     * Built once and reused for every mail; stays null if loading failed, and loading is then
     * retried on the next mail content build.
     */
    private MimeBodyPart productLogo;
    // Own attribute for sToken, so the decryption does not need to
    // be performed all the time
    private String sToken;

    /**
     * Nothing is prepared here because the client, token and logo are all created lazily on first
     * use.
     */
    @PostConstruct
    public void init() {
    }

    /**
     * @return the appleVppClient
     */
    private AppleVPPClient getAppleVppClient() {
        // When construction throws, the failure is reported as an event and logged under the same
        // id, and null is returned to the caller.
        if (appleVppClient == null) {
            try {
                appleVppClient = new AppleVPPClient(this.httpConnectionFactory,
                        mdmSystemConfiguration.getCoreAppleVppServiceConfigUrl());
            } catch (AppleVPPGeneralException ave) {
                // The random id is put into both the event and the log line so the two entries can
                // be matched.
                String errid = UUID.randomUUID().toString();
                String msg = "Failed Creating Apple VPP Client. ";
                errorEvents.fire(new ErrorEvent(ave, new Date(), null, null, null, Severity.HIGH, msg,
                        ErrorCategory.VPP, errid));
                logger.error("[id=" + errid + "] " + msg, ave);
            }
        }
        return appleVppClient;
    }

    /**
     * Returns the cached token when there is one. Otherwise it loads the session's customer,
     * derives that customer's AES key, reads the encrypted "apple.vpp.stoken" property and
     * decrypts it with the configured init vector as UTF-8, then caches the result. Any failure
     * (customer not found, property missing, decryption error) is wrapped in an
     * OperationFailedException that keeps the cause. The cache is not cleared, so this instance
     * keeps using the first token it loaded.
     */
    private String getStoken() throws OperationFailedException {
        // An empty cached value counts as not loaded, so an empty decrypted token is fetched and
        // decrypted again on every call.
        if (sToken != null && !sToken.isEmpty()) {
            return sToken;
        }
        byte[] aesKey = null;

        try {
            Customer customer = customerGateway.find(sessionInformation.getCustomerId());
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
            String encryptedToken = customer.getPropertyValue("apple.vpp.stoken");
            sToken = new String(AES.decodeAndDecrypt(encryptedToken, aesKey, mdmSystemConfiguration.getAesInitVector()),
                    "UTF-8");
            return sToken;
        } catch (Exception e) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not load Customer's Stoken";

            throw new OperationFailedException("[id=" + errid + "] " + msg, e);
        } finally {
            // The derived key bytes are overwritten in finally, so they are cleared after both
            // success and failure.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
        }
    }

    /**
     * Reports true only when a non-empty token could be loaded and decrypted; a load failure gives
     * false instead of an exception.
     */
    public boolean hasStoken() {
        try {
            return !getStoken().isEmpty();
        } catch (OperationFailedException e) {
            return false;
        }
    }

    /**
     * True when user management mode is "internal" or the LDAP email field property is set. The
     * customer is loaded twice, once per property. If the mode property is missing, mode.equals
     * throws; the catch then returns false even when an LDAP field is set.
     */
    public boolean hasLdapEmailField() {
        try {
            String ldapField = customerGateway.find(sessionInformation.getCustomerId())
                    .getPropertyValue("ldap.Field.EmailAddress");
            String mode = customerGateway.find(sessionInformation.getCustomerId())
                    .getPropertyValue("general.usermanagement.mode");

            if (mode.equals("internal")) {
                return true;
            }

            if (ldapField != null && !ldapField.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            // nothing to do!
        }

        return false;
    }

    /**
     * False when the client could not be built or the token could not be loaded; otherwise the
     * answer comes from asking the web service whether the cached token is valid.
     */
    public boolean isVppAvailable() {
        try {
            if (getAppleVppClient() == null) {
                return false;
            }
            return getAppleVppClient().isSTokenValid(getStoken());
        } catch (OperationFailedException e) {
            return false;
        }
    }

    /**
     * Checks a caller-supplied token rather than the cached one; without a client it throws
     * instead of returning false.
     */
    public boolean isStokenValid(String vppSToken) throws AppleVPPGeneralException {
        if (getAppleVppClient() != null) {
            return getAppleVppClient().isSTokenValid(vppSToken);
        }
        throw new AppleVPPGeneralException("Error connecting to the Apple VPP Webservice");
    }

    /**
     * Loads the session's customer and builds mail content in the customer's
     * "email.default.language" (default "en"). For example, a value of "de" gives new Locale("de")
     * for the message utilities. A failed customer lookup becomes a PersistenceOperationException.
     */
    private AppleVppMailContent appleVppMailContentProducer() throws PersistenceOperationException {
        Customer customer;
        try {
            customer = customerGateway.find(this.sessionInformation.getCustomerId());
        } catch (Exception e) {
            throw new PersistenceOperationException("could not load customer", e);
        }

        String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
        this.msgUtils = new MessageUtils(new Locale(locale));

        if (this.productLogo == null) {
            /*
             * pre-generate the MimeBodyPart that holds the logo
             */
            try {
                // A MessagingException is only logged, so mails are still sent, with productLogo
                // left null as their inline part.
                this.productLogo = MailerUtils.getProductLogoAsMimeBodyPart(
                        this.commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
            } catch (MessagingException e) {
                // this is no reason to stop all error messages to be sent...
                logger.error("could not load product logo for error mailer. New error mails "
                        + "will not have an image in the mimebody", e);
            }
        }

        return new AppleVppMailContent(this.msgUtils);
    }

    /**
     * Uses the caller's token, not the cached one, and passes false for the flag that
     * synchronizedList fills from includeRetired.
     */
    public List<VPPUser> getUsers(String sToken)
            throws AppleVPPLoginRequiredException, AppleVPPGeneralException, AppleVPPTokenInvalidException {
        try {
            return getAppleVppClient().getUsers(sToken, false);
        } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
            // Shared reporting pattern: a fresh id, HIGH severity and the VPP category go into the
            // event, then the original exception is rethrown so the caller still sees its exact
            // type.
            String errid = UUID.randomUUID().toString();

            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, Severity.HIGH,
                    "There is an error with the Apple VPP service", ErrorCategory.VPP, errid));
            throw e;
        }
    }

    /**
     * Same reporting pattern as getUsers; the lookup key is the clientUserIdStr given to VPP at
     * registration.
     */
    public boolean isUserExistingInVPPAccount(String sToken, String clientUserIdStr)
            throws AppleVPPLoginRequiredException, AppleVPPGeneralException, AppleVPPTokenInvalidException {
        try {
            return getAppleVppClient().isUserExistingInVPPAccount(sToken, clientUserIdStr);
        } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
            String errid = UUID.randomUUID().toString();

            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, Severity.HIGH,
                    "There is an error with the Apple VPP service", ErrorCategory.VPP, errid));
            throw e;
        }
    }

    /**
     * Precondition: the invite URL must already be set, which saveAndRegister does when it
     * registers a new VPP user.
     */
    public void sendInvitationToAppleVppUser(AppleVppUser appleVppUser)
            throws MailerException, OperationFailedException {

        if (appleVppUser.getInviteUrl() == null) {
            throw new OperationFailedException("The AppleVppUser is not registered and stored correctly");
        }
        AppleVppMailContent appleVppMailContent = appleVppMailContentProducer();

        appleVppMailContent.setInvitationUrl(appleVppUser.getInviteUrl());
        // A non-empty "email.originator" property is used as the sender; otherwise the overload
        // without a sender is used.
        String tmpOriginator = customerGateway.find(this.sessionInformation.getCustomerId())
                .getPropertyValue("email.originator");
        if (tmpOriginator != null && !tmpOriginator.isEmpty()) {
            this.mailer.sendHtmlMail(appleVppMailContent.buildEmailSubject(), appleVppMailContent.buildEmailContent(),
                    new String[] { appleVppUser.getUser().getEmail() }, new MimeBodyPart[] { productLogo },
                    tmpOriginator);
        } else {
            this.mailer.sendHtmlMail(appleVppMailContent.buildEmailSubject(), appleVppMailContent.buildEmailContent(),
                    new String[] { appleVppUser.getUser().getEmail() }, new MimeBodyPart[] { productLogo });
        }
        // The invited flag and date are set and saved only after sendHtmlMail returns, so a
        // MailerException leaves the record unchanged.
        appleVppUser.setInvitationDate(new Date());
        appleVppUser.setInvited(true);
        appleVppUserGateway.save(appleVppUser, sessionInformation.getUserName());
    }

    /**
     * @param userList
     *            the users to register and invite
     * @throws OperationFailedException
     * @throws MailerException
     * @throws PersistenceOperationException
     * @throws AppleVPPLoginRequiredException
     * @throws AppleVPPGeneralException
     * @throws AppleVPPTokenInvalidException
     * @throws AppleVPPNotAvailableException
     */
    public void registerAndInviteUserList(List<?> userList) throws OperationFailedException, MailerException,
            AppleVPPTokenInvalidException, AppleVPPGeneralException, AppleVPPLoginRequiredException,
            PersistenceOperationException, AppleVPPNotAvailableException {
        // Availability is checked first so that no registration or mail is attempted while the
        // token is missing or rejected.
        if (!isVppAvailable()) {
            String errorMsg = "VPP not available";
            logger.error(errorMsg);
            throw new AppleVPPNotAvailableException(errorMsg);
        }
        // The originator is passed on as read, possibly null or empty; the element type of
        // userList and all per-user handling are left to AppleVppMultiRegistration.
        String originator = customerGateway.find(sessionInformation.getCustomerId())
                .getPropertyValue("email.originator");
        appleVppMultiRegistration.registerUsersAndSendMail(userList, getAppleVppClient(), getStoken(),
                appleVppMailContentProducer(), originator, sessionInformation.getCurrentCustomer(),
                sessionInformation.getUserName());
    }

    /**
     * Makes two web calls: it looks up the VPP user by clientUserIdStr, then assigns the app's
     * license to it. User-not-found and license exceptions propagate without an error event.
     */
    public void associateLicense(AppleVppUser appleVppUser, String adamId) throws AppleVPPLoginRequiredException,
            AppleVPPUserNotFoundException, AppleVPPGeneralException, OperationFailedException,
            AppleVPPTokenInvalidException, AppleVPPLicenseNotAssignableException, AppleVPPLicenseNotFoundException {
        try {
            VPPUser vppUser = getAppleVppClient().getUser(getStoken(), appleVppUser.getClientUserIdStr());

            getAppleVppClient().associateLicense(getStoken(), vppUser, adamId);
        } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
            String errid = UUID.randomUUID().toString();

            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, Severity.HIGH,
                    "There is an error with the Apple VPP service", ErrorCategory.VPP, errid));
            throw e;
        }
    }

    /**
     * Releases the license with the given id; only the three service-level exceptions fire an
     * error event.
     */
    public void disassociateLicense(String licenseId) throws AppleVPPLoginRequiredException,
            AppleVPPGeneralException, OperationFailedException, AppleVPPTokenInvalidException,
            AppleVPPLicenseNotFoundException, AppleVPPLicenseNotUnassignableException {
        try {
            getAppleVppClient().disassociateLicense(getStoken(), licenseId);
        } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
            String errid = UUID.randomUUID().toString();

            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, Severity.HIGH,
                    "There is an error with the Apple VPP service", ErrorCategory.VPP, errid));
            throw e;
        }
    }

    /**
     * Builds one entry per adamId: the license held by the given user if there is one, otherwise
     * the last available license seen. Each app is searched in the App Store at most once when the
     * search succeeds. Client exceptions here propagate without an error event.
     */
    public Map<String, AppleVppLicense> getLicencesForUser(AppleVppUser appleVppUser, String countryCode)
            throws AppleVPPLoginRequiredException, AppleVPPGeneralException, OperationFailedException,
            AppleVPPTokenInvalidException {

        // The null argument is where getLicensesOfApp passes an adamId, so the result covers the
        // licenses of every app in the account.
        List<VPPLicenseWithUser> userLicenseList = getAppleVppClient().getLicenses(getStoken(), null);
        Map<String, AppleVppLicense> licenseMap = new HashMap<String, AppleVppLicense>();
        // Holds adamIds whose App Store search failed, so those apps are not searched again.
        List<String> blackList = new ArrayList<String>();

        for (VPPLicenseWithUser userLicense : userLicenseList) {
            AppleVppLicense appleVppLicense = null;
            IosResult searchResult = null;

            // check if we already have this AdamId saved as AppleVppLicense
            appleVppLicense = licenseMap.get(userLicense.getAdamId());

            // Once an app has an entry owned by the given user, every later license of that app is
            // skipped.
            if (appleVppLicense != null && appleVppLicense.getAppleVppUser() != null) {
                // We got a duplicate of a license that is already assigned to
                // this user; in any case we don't want to save this one

                // FIXME: the logic seems a bit complicated, is there any
                // information which may be of use for our targets?
            } else {
                // Associated licenses of other users are skipped, as are those of blacklisted
                // apps. This blacklist check sits only inside the Associated branch, so an
                // Available license of a blacklisted app is searched again.
                if (userLicense.getStatus().equals("Associated")) {
                    if (!appleVppUser.getClientUserIdStr().equals(userLicense.getClientUserIdStr())
                            || blackList.contains(userLicense.getAdamId())) {
                        // this application is not for this client, or we
                        // already tried this app and its search failed
                        continue;
                    }
                }

                // The first usable license of an app triggers the search. Later ones reuse the
                // result stored in the existing available entry.
                if (appleVppLicense == null) {
                    try {
                        searchResult = iosAppSearch.getIosResultByAppStoreId(userLicense.getAdamId(), countryCode);
                    } catch (AppSearchException ase) {
                        // put this one on the blacklist, search results are
                        // inconclusive
                        blackList.add(userLicense.getAdamId());
                        logger.info(ase);
                        // FIXME: inform the developers somehow? Otherwise it
                        // will get buried deep in the logfiles
                        continue;
                    }
                } else {
                    searchResult = appleVppLicense.getIosAppSearchResult();
                }

                // Worked trace for app A with L1 Associated to another user, then L2 Available,
                // then L3 Associated to this user. L1 is skipped without a search. L2 searches A,
                // getting result R, and stores (null, L2, R). L3 reuses R and replaces the entry
                // with (user, L3, R).
                if ((userLicense.getClientUserIdStr() != null)
                        && userLicense.getClientUserIdStr().equals(appleVppUser.getClientUserIdStr())) {
                    appleVppLicense = new AppleVppLicense(appleVppUser, userLicense, searchResult);
                } else {
                    // A license that is neither the user's nor Available creates nothing; an
                    // existing entry is then put back under its own key unchanged.
                    if (userLicense.getStatus().equals("Available")) {
                        appleVppLicense = new AppleVppLicense(null, userLicense, searchResult);
                    }
                }

                if (appleVppLicense != null) {
                    licenseMap.put(appleVppLicense.getVppLicenseWithUser().getAdamId(), appleVppLicense);
                }
            }
        }

        return licenseMap;
    }

    /**
     * Lists every license of one app with its local owner attached, looked up by clientUserIdStr
     * within the session customer. The owner is null when no local record matches, and no App
     * Store result is attached.
     */
    public List<AppleVppLicense> getLicensesOfApp(String adamId)
            throws AppleVPPLoginRequiredException, AppleVPPGeneralException, OperationFailedException,
            AppleVPPTokenInvalidException {
        try {
            List<AppleVppLicense> licenseList = new ArrayList<AppleVppLicense>();
            List<VPPLicenseWithUser> userLicenseList = getAppleVppClient().getLicenses(getStoken(), adamId);

            for (VPPLicenseWithUser userLicense : userLicenseList) {
                AppleVppLicense appleVppLicense = new AppleVppLicense(
                        appleVppUserGateway.findByClientUserIdStr(userLicense.getClientUserIdStr(),
                                sessionInformation.getCustomerId()),
                        userLicense, null);

                licenseList.add(appleVppLicense);
            }

            return licenseList;
        } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
            String errid = UUID.randomUUID().toString();

            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, Severity.HIGH,
                    "There is an error with the Apple VPP service", ErrorCategory.VPP, errid));
            throw e;
        }
    }

    /**
     * Refreshes and returns the AppleVppUser with given userId
     *
     * @param userId
     *            the userId to search for
     * @return AppleVppUser
     * @throws AppleVPPGeneralException
     * @throws AppleVPPUserNotFoundException
     * @throws AppleVPPLoginRequiredException
     * @throws OperationFailedException
     * @throws AppleVPPTokenInvalidException
     */
    public AppleVppUser findByUserId(Long userId) throws AppleVPPLoginRequiredException,
            AppleVPPUserNotFoundException, AppleVPPGeneralException, OperationFailedException,
            AppleVPPTokenInvalidException {
        // Fails with the gateway's exception when the user has no record for this customer;
        // otherwise it adds the live VPP status.
        try {
            AppleVppUser appleVppUser = appleVppUserGateway.findByUserIdAndCustomerId(userId,
                    sessionInformation.getCustomerId());

            VPPUser vppUser = getAppleVppClient().getUser(getStoken(), appleVppUser.getClientUserIdStr());

            // The fresh status is only set on the returned object and is not saved here.
            appleVppUser.setAppleVppStatus(vppUser.getStatus());

            return appleVppUser;
        } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
            String errid = UUID.randomUUID().toString();

            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, Severity.HIGH,
                    "There is an error with the Apple VPP service", ErrorCategory.VPP, errid));
            throw e;
        }
    }

    public void saveAndRegister(AppleVppUser appleVppUser) throws AppleVPPLoginRequiredException,
            AppleVPPGeneralException, OperationFailedException, AppleVPPTokenInvalidException {
        try {
            // Registration happens only when VPP does not yet know this clientUserIdStr; an
            // existing account keeps its stored invite URL and status.
            if (!getAppleVppClient().isUserExistingInVPPAccount(getStoken(), appleVppUser.getClientUserIdStr())) {

                VPPUser vppUser = getAppleVppClient().registerUser(getStoken(), appleVppUser.getClientUserIdStr(),
                        appleVppUser.getUser().getEmail());

                appleVppUser.setInviteUrl(vppUser.getInviteUrl());

                appleVppUser.setAppleVppStatus("Registered");
            }

            // The record is saved in both cases, so this also persists changes made by create to
            // an already registered user.
            appleVppUserGateway.save(appleVppUser, sessionInformation.getUserName());
        } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
            String errid = UUID.randomUUID().toString();

            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, Severity.HIGH,
                    "There is an error with the Apple VPP service", ErrorCategory.VPP, errid));
            throw e;
        }
    }

    /**
     * @param userId
     *            the id of the user to create the AppleVppUser for
     * @return AppleVppUser
     * @throws OperationFailedException
     */

    public AppleVppUser create(Long userId) throws OperationFailedException {
        // Returns an unsaved record: the caller must persist it, for example through
        // saveAndRegister. A missing user raises an OperationFailedException naming the id.
        User user = userGateway.findById(userId);

        if (user != null) {
            AppleVppUser appleVppUser = null;

            try {
                // An existing record for this user and customer is reused; only
                // ObjectNotFoundException leads to a new one.
                appleVppUser = appleVppUserGateway.findByUserIdAndCustomerId(userId,
                        sessionInformation.getCustomerId());
            } catch (ObjectNotFoundException e) {
                // we will handle ObjectNotFoundExceptions here and create new
                // AppleVppUsers as necessary
                String newGuid = UUID.randomUUID().toString();

                appleVppUser = new AppleVppUser();

                /*
                 * We must make sure we don't try to overwrite any user with our
                 * clientUserIdStr
                 */
                while (appleVppUserGateway.findByClientUserIdStr(newGuid,
                        sessionInformation.getCustomerId()) != null) {
                    // A fresh random id is drawn until no record of this customer uses it, so a
                    // new clientUserIdStr never takes over another user's VPP account.
                    newGuid = UUID.randomUUID().toString();
                }

                appleVppUser.setUser(user);
                appleVppUser.setClientUserIdStr(newGuid);
            }
            // Both reused and new records are reset to not invited and bound to the session's
            // current customer.
            appleVppUser.setInvited(false);

            appleVppUser.setCustomer(sessionInformation.getCurrentCustomer());

            return appleVppUser;
        }
        throw new OperationFailedException("There is no user for id: " + userId);
    }

    /**
     * @param appleVppUser
     *            the appleVppUser to retire and delete
     * @throws AppleVPPGeneralException
     * @throws AppleVPPLoginRequiredException
     * @throws OperationFailedException
     * @throws AppleVPPUserNotFoundException
     * @throws AppleVPPTokenInvalidException
     * @throws AppleVPPUserAlreadyRetiredException
     */

    public void deleteAndRetire(AppleVppUser appleVppUser) throws AppleVPPLoginRequiredException,
            AppleVPPGeneralException, OperationFailedException, AppleVPPUserNotFoundException,
            AppleVPPTokenInvalidException, AppleVPPUserAlreadyRetiredException {
        try {
            // The user is retired in VPP before the local delete, so when retiring fails
            // (including already-retired or not-found) the local record is kept.
            getAppleVppClient().retireUser(getStoken(), appleVppUser.getClientUserIdStr());

            // The status is set on the object just before deletion, which leaves the caller's
            // instance marked Retired.
            appleVppUser.setAppleVppStatus("Retired");
            appleVppUserGateway.delete(appleVppUser, sessionInformation.getUserName());
        } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
            String errid = UUID.randomUUID().toString();

            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, Severity.HIGH,
                    "There is an error with the Apple VPP service", ErrorCategory.VPP, errid));
            throw e;
        }
    }

    /**
     * Walks the VPP account's users and keeps only those with a local record in the session
     * customer, setting each one's live status in memory. VPP users unknown locally are dropped,
     * and nothing is saved.
     */
    public List<AppleVppUser> synchronizedList(boolean includeRetired)
            throws AppleVPPLoginRequiredException, AppleVPPGeneralException, OperationFailedException,
            AppleVPPTokenInvalidException {
        try {
            List<VPPUser> userList = getAppleVppClient().getUsers(getStoken(), includeRetired);
            List<AppleVppUser> ourVppUserList = new ArrayList<AppleVppUser>();

            for (VPPUser vppUser : userList) {
                AppleVppUser tempVppUser = appleVppUserGateway.findByClientUserIdStr(vppUser.getClientUserIdStr(),
                        sessionInformation.getCustomerId());

                if (tempVppUser != null) {
                    tempVppUser.setAppleVppStatus(vppUser.getStatus());

                    ourVppUserList.add(tempVppUser);
                }
            }

            return ourVppUserList;
        } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
            String errid = UUID.randomUUID().toString();

            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, Severity.HIGH,
                    "There is an error with the Apple VPP service", ErrorCategory.VPP, errid));
            throw e;
        }
    }

    public List<AppleVppUser> list(Long customerId) {
        // Listing another customer's users is allowed only while the session is an MTA working in
        // the MTA account; any other session gets a SecurityException.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            return appleVppUserList.list(customerId);
        }
        throw new SecurityException("non mta cannot query apple vpp users of any customer");
    }

    /**
     * Always scoped to the session's own customer, so it needs no MTA check.
     */
    public List<AppleVppUser> list() {
        return appleVppUserList.list(sessionInformation.getCustomerId());
    }

    /**
     * Invoked by the container before the bean is destroyed; releases the
     * gateways used by this service.
     */
    @PreDestroy
    public void destroy() {
        // Only these three gateways are released here.
        appleVppUserGateway.destroy();
        userGateway.destroy();
        customerGateway.destroy();
    }

}
