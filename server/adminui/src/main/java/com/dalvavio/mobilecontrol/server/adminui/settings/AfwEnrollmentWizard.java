/*
 * A view-scoped JSF bean that runs the dialog for enrolling and unenrolling the current session's
 * customer with afw. On the "old" path the user types a domain, an email and a token and uploads a
 * JSON file. onUploadAfwAccountJson parses the file into afwTmp fields, and onEnrollAfwCustomerOld
 * sends everything to afwService. On the "new" path, requestRedirectUrl sends the browser to a
 * sign-up URL from enrollmentService. When a later request carries an enterpriseToken parameter,
 * refreshAfwSettings completes the sign-up and opens the completion step, and onCompleteEnrollment
 * finishes the enrollment. After each change, reloadCustomer and then refreshAfwSettings rebuild
 * the displayed state from the stored customer properties.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.settings.android_setup.AndroidSetupTabsBean.AndroidSetupTabs;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.commons.afw.AFWOperationFailedException;
import com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment.AFWDomainAlreadyEnrolledException;
import com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment.AFWIncorrectDataException;
import com.dalvavio.mobilecontrol.server.commons.afw.customerenrollment.AndroidForWorkEnrollmentService;
import com.dalvavio.mobilecontrol.server.commons.afw.managedgoogleplayaccount.EnrollmentService;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.FlowEvent;
import org.primefaces.model.UploadedFile;

/**
 * Java beans for namaging the AFW enrollment wizard.
 */
@Named("afwEnrollmentWizard")
@ViewScoped
@SuppressWarnings("squid:S1192")
public class AfwEnrollmentWizard implements Serializable {

    private static final long serialVersionUID = 4031768641583004729L;

    private static final Logger LOGGER = Logger.getLogger(AfwEnrollmentWizard.class);

    /**
     * Values of enrollmentOption that handleAfwEnrollmentFlow compares against; "new" is also the
     * field's default and the value closeWizard restores, so the sign-up path is preselected each
     * time the wizard starts over.
     */
    private static final String WIZARD_ENROLLMENT_OPTION_OLD = "old";

    private static final String WIZARD_ENROLLMENT_OPTION_NEW = "new";

    /**
     * Wizard tab ids. handleAfwEnrollmentFlow compares the FlowEvent's old and new steps against
     * these and returns one of them, so they must equal the tab ids the wizard component uses.
     */
    private static final String WIZARD_TAB_ENROLLMENT_METHOD = "afwEnrollmentMethod";

    private static final String WIZARD_TAB_ENROLLMENT_METHOD_OLD = "afwEnrollmentMethodOld";

    private static final String WIZARD_TAB_ENROLLMENT_SIGNUP_URL_REQUEST = "afwEnrollmentSignUpUrlRequest";

    /**
     * Step shown only after refreshAfwSettings has completed a sign-up from an enterpriseToken
     * request parameter; in that step only the Finish button is shown.
     */
    private static final String WIZARD_TAB_ENROLLMENT_COMPLETION = "afwEnrollementCompletion";

    /**
     * JSON keys looked up in the uploaded file; each value is copied into the matching afwTmp
     * field, and a key that is absent leaves that field null.
     */
    public static final String SERVICE_ACCOUNT_PROPERTY = "client_email";

    public static final String AFW_PROJECT_ID = "project_id";

    public static final String AFW_PRIV_KEY_ID = "private_key_id";

    public static final String AFW_PRIV_KEY = "private_key";

    public static final String AFW_CLIENT_ID = "client_id";

    /**
     * Injected collaborators. afwService serves the token-based "old" enrollment,
     * enrollmentService serves the sign-up URL path, and unenrolling picks between the two by
     * enrollmentTypeMga.
     */
    @Inject
    protected UserBean userBean;

    @Inject
    protected SessionInformation sessionInformation;

    @Inject
    protected AndroidForWorkEnrollmentService afwService;

    @Inject
    protected EnrollmentService enrollmentService;

    @Inject
    protected CustomerService customerService;

    @Inject
    protected FacesContextService facesContextService;

    /**
     * True exactly when the customer property android.afw.enterpriseId is not blank at the last
     * refreshAfwSettings; checkAfwEnrollment and checkAfwConfiguration branch on it.
     */
    protected boolean afwConfigured;

    /**
     * Displayed settings, filled by refreshAfwSettings from customer properties. When no
     * enterprise id is stored, only afwDomain is reset to null and the others keep their previous
     * values.
     */
    protected String afwDomain;

    protected String afwServiceAccount;

    protected String afwEmail;

    protected String afwProjectId;

    protected String afwPrivKeyId;

    protected String afwEnterpriseId;

    protected String afwPrivKey;

    protected String afwClientId;

    /**
     * Opened by onShowAfwEnrollmentWizard or by a completed sign-up, and closed by closeWizard and
     * at the start of every refreshAfwSettings; validateEnrollAfwCustomerOld refuses to enroll
     * while it is false.
     */
    protected boolean afwShowEnrollmentDialog;

    protected boolean afwShowUnenrollmentDialog;

    /**
     * These are the raw bytes of the last non-empty upload that could be read and parsed.
     * Enrollment refuses null or empty data.
     */
    protected byte[] afwTmpUploadedAccountJsonData;

    /**
     * Token the user types for the old path; it is trimmed before it is sent, and blank values are
     * rejected by validateEnrollAfwCustomerOld.
     */
    protected String afwTmpEnrollmentToken;

    /**
     * File object from the last upload event, stored even when it is null or empty, in which case
     * no temp data changes.
     */
    protected UploadedFile afwUploadedAccountJson;

    /**
     * Form input that is kept across requests of the view. Every afwTmp field is cleared by
     * closeWizard and by the finally block of onEnrollAfwCustomerOld, whatever the outcome.
     */
    protected String afwTmpDomain;

    /**
     * These four and afwTmpClientId come from the uploaded JSON only, never from typed input, and
     * are passed to enrollCustomer untrimmed.
     */
    protected String afwTmpServiceAccount;

    protected String afwTmpEmail;

    protected String afwTmpProjectId;

    protected String afwTmpPrivKeyId;

    protected String afwTmpPrivKey;

    protected String afwTmpClientId;

    /**
     * True only while afwService.enrollCustomer runs; the finally block resets it even when the
     * call throws.
     */
    protected boolean isAfwEnrolling;

    protected String mgaEnrollmentUrl;

    /**
     * Reread from the enterpriseToken request parameter on every refreshAfwSettings, so it is null
     * on requests without that parameter.
     */
    protected String mgaEnterpriseToken;

    /**
     * Set only when an enterprise id is stored, by comparing android.afw.enrollmentType with the
     * literal "Managed Google Accounts"; it decides which service onUnenrollAfwCustomerConfirmed
     * calls.
     */
    protected boolean enrollmentTypeMga = false;

    /**
     * Set when completeSignUp fails inside refreshAfwSettings, and cleared at the start of each
     * refresh and by onShowAfwEnrollmentWizard.
     */
    protected boolean enrollmentError = false;

    protected boolean hasAfwEnrollingRight;

    protected String enrollmentOption = WIZARD_ENROLLMENT_OPTION_NEW;

    /**
     * Current wizard tab id, starting at the method tab; refreshAfwSettings moves it to the
     * completion tab and closeWizard moves it back.
     */
    protected String wizardStep = WIZARD_TAB_ENROLLMENT_METHOD;

    /**
     * Button flags for the wizard footer. handleAfwEnrollmentFlow, onShowAfwEnrollmentWizard and
     * refreshAfwSettings always set them together so that they match wizardStep.
     */
    protected boolean showWizardBack = false;

    protected boolean showWizardNext = true;

    protected boolean showWizardEnrollOld = false;

    protected boolean showWizardFinish = false;

    protected boolean showWizardRegisterAfwAccount = false;

    /**
     * Customer object which this bean is for.
     */
    protected Customer customer;

    /**
     * Initializes the managed bean. Sbhould be called by the container after this managed bean has been started. If
     * the managed bean could not be initialized it will redirect to the index page. It will load all necessary
     * properties of the managed bean.
     */
    @PostConstruct
    public void init() {
        try {
            // Loads the current session's customer, passing the customerProperties metamodel
            // attribute, because refreshAfwSettings reads nothing but customer properties.
            customer = customerService.get(sessionInformation.getCurrentCustomerId(), Customer_.customerProperties);
        } catch (final ObjectNotFoundException ex) {
            // Missing customer: show a message, navigate to the index page and invalidate the
            // session; customer stays null.
            LOGGER.error(String.format("%s: %s", "could not find customer with id " //$NON-NLS-1$
                    + sessionInformation.getCurrentCustomerId(), ex.getMessage()));
            LOGGER.debug("Stacktrace of caught error", ex); //$NON-NLS-1$
            facesContextService.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR); //$NON-NLS-1$
            facesContextService.navigateToPage("/content/index.xhtml"); //$NON-NLS-1$
            facesContextService.invalidateSession();
        } catch (final PersistenceOperationException e) {
            // Database failure only shows the generic error message, leaving customer null on the
            // current view.
            LOGGER.error("could not find customer with id " + sessionInformation.getCurrentCustomerId() //$NON-NLS-1$
                    + " - database error", e); //$NON-NLS-1$
            facesContextService.displayErrorOccuredMessage();
        }

        // refreshAfwSettings dereferences customer without a check, so it runs only after a
        // successful load.
        if (customer != null) {
            refreshAfwSettings();
        }

    }

    /**
     * Reopens the dialog with the buttons of the first step. wizardStep is not touched here;
     * closeWizard is what returns it to the method tab.
     */
    public void onShowAfwEnrollmentWizard() {
        LOGGER.debug("onShowAfwEnrollmentWizard()"); //$NON-NLS-1$

        // Users without the enrollment right or without an active Android platform never get the
        // dialog opened.
        if (!checkUpdateAfwTab(false)) {
            return;
        }

        afwShowEnrollmentDialog = true;
        showWizardNext = true;
        showWizardBack = false;
        showWizardEnrollOld = false;
        showWizardFinish = false;
        showWizardRegisterAfwAccount = false;
        enrollmentError = false;
    }

    /**
     * Returns false without marking any field when the permission check fails or the dialog is
     * closed. Otherwise it checks every field before answering, so blank domain and token give two
     * component errors and false, and all problems show at once.
     */
    protected boolean validateEnrollAfwCustomerOld() {
        boolean result = true;

        // check permission and enrollment dialog open
        if (!checkUpdateAfwTab(false) || !afwShowEnrollmentDialog) {
            return false;
        }

        if (StringUtils.isBlank(afwTmpDomain)) {
            // The client id must match the full component path in the form, or the REQUIRED
            // message attaches to nothing visible.
            facesContextService.addErrorToComponent(
                    "systemSetupTabViewForm:systemSetupTabView:afwDomain", "javax.faces.component.UIInput" + ".REQUIRED");
            result = false;
        }

        if (StringUtils.isBlank(afwTmpEmail)) {
            facesContextService.addErrorToComponent(
                    "systemSetupTabViewForm:systemSetupTabView:afwEmail", "javax.faces.component.UIInput" + ".REQUIRED");
            result = false;
        }

        if (StringUtils.isBlank(afwTmpEnrollmentToken)) {
            facesContextService .addErrorToComponent("systemSetupTabViewForm:systemSetupTabView:afwEnrollmentToken",
                    "javax.faces.component.UIInput" + ".REQUIRED"); //$NON-NLS-1$ //$NON-NLS-2$
            result = false;
        }

        return result;
    }

    /**
     * Enrolls afw settings for existing old connection.
     */
    public void onEnrollAfwCustomerOld() {
        // Field validation runs before the file check, so with blank fields and no upload only the
        // field errors appear.
        LOGGER.debug("onEnrollAfwCustomerOldConfirmed()"); //$NON-NLS-1$

        if (!validateEnrollAfwCustomerOld()) {
            return;
        }

        // afwTmpUploadedAccountJsonData is nulled when parsing fails, so a failed upload is caught
        // here as "file not given".
        if (afwTmpUploadedAccountJsonData == null || afwTmpUploadedAccountJsonData.length == 0) {
            facesContextService.addGlobalMessageToContext("file_not_given", FacesMessage.SEVERITY_ERROR); //$NON-NLS-1$
            return;
        }

        isAfwEnrolling = true;

        try {
            // Domain, email and token are trimmed here; validation has already ensured that they
            // are not blank, so trim never meets null.
            afwService.enrollCustomer(sessionInformation.getCurrentCustomerId(), afwTmpDomain.trim(),
                    afwTmpEmail.trim(), afwTmpServiceAccount, afwTmpProjectId, afwTmpPrivKeyId, afwTmpPrivKey,
                    afwTmpClientId, afwTmpEnrollmentToken.trim());
            facesContextService.addGlobalMessageToContext("user_settings_android_afw_enrollment_success",
                    FacesMessage.SEVERITY_INFO);
        } catch (final AFWOperationFailedException e) {
            LOGGER.error("error occured while enrolling afw customer", e); //$NON-NLS-1$
            facesContextService.addGlobalMessageToContext("errordescr_server_general", FacesMessage.SEVERITY_ERROR); //$NON-NLS-1$
        } catch (final AFWDomainAlreadyEnrolledException e) {
            LOGGER.warn("domain already enrolled", e); //$NON-NLS-1$
            facesContextService.addGlobalMessageToContext("user_settings_android_afw_domain_already_enrolled", //$NON-NLS-1$
                    FacesMessage.SEVERITY_WARN);
        } catch (final AFWIncorrectDataException e) {
            LOGGER.warn("Data is incorrect", e);
            facesContextService.addGlobalMessageToContext("user_settings_android_afw_incorrect_data", //$NON-NLS-1$
                    FacesMessage.SEVERITY_WARN);
        } finally {
            // All temp input is discarded even after a failure, so another attempt needs the
            // fields typed and the file uploaded again.
            afwTmpDomain = null;
            afwTmpServiceAccount = null;
            afwTmpUploadedAccountJsonData = null;
            afwTmpEnrollmentToken = null;
            afwTmpEmail = null;
            afwTmpProjectId = null;
            afwTmpPrivKey = null;
            afwTmpPrivKeyId = null;
            afwTmpClientId = null;
            isAfwEnrolling = false;
        }

        // Reload must come first because refreshAfwSettings reads the customer object. The refresh
        // also closes the dialog, unless an enterpriseToken parameter is present.
        reloadCustomer();
        refreshAfwSettings();

    }

    public void onUploadAfwAccountJson(final FileUploadEvent event) {
        LOGGER.debug("onUploadAfwAccountJson()"); //$NON-NLS-1$

        // The event's file is kept even if it is empty; the early return then leaves any data
        // parsed from an earlier upload in place.
        afwUploadedAccountJson = event.getFile();
        if (afwUploadedAccountJson == null || afwUploadedAccountJson.getSize() <= 0) {
            return;
        }

        // move file to our data structure
        InputStream in = null;
        try {
            in = afwUploadedAccountJson.getInputstream();
            // Raw bytes are stored before parsing; if parsing throws, the catch block nulls them
            // again so enrollment cannot use unparsed data.
            afwTmpUploadedAccountJsonData = IOUtils.toByteArray(in);

            ObjectMapper om = new ObjectMapper();

            // Parses a JSON object into a raw Map. Input that is not an object throws, and a
            // non-string value under one of the keys throws ClassCastException on assignment; both
            // land in the catch block below.
            Map<String, String> parsedData = om.readValue(afwTmpUploadedAccountJsonData, Map.class);

            afwTmpServiceAccount = parsedData.get(SERVICE_ACCOUNT_PROPERTY);
            afwTmpProjectId = parsedData.get(AFW_PROJECT_ID);
            afwTmpPrivKeyId = parsedData.get(AFW_PRIV_KEY_ID);
            afwTmpPrivKey = parsedData.get(AFW_PRIV_KEY);
            afwTmpClientId = parsedData.get(AFW_CLIENT_ID);

        } catch (final Exception e) {
            LOGGER.error("could not read uploaded file", e); //$NON-NLS-1$
            // Only the byte array is cleared; afwTmp fields already assigned from this or an
            // earlier upload stay, but onEnrollAfwCustomerOld will refuse without the bytes.
            afwTmpUploadedAccountJsonData = null;
            facesContextService.displayErrorOccuredMessage();
        } finally {
            // closeQuietly also accepts the null stream left when getInputstream itself throws.
            IOUtils.closeQuietly(in);
        }

    }

    /**
     * Only opens the confirmation dialog; the actual removal happens in
     * onUnenrollAfwCustomerConfirmed.
     */
    public void onUnenrollAfwCustomer() {
        LOGGER.debug("onUnenrollAfwCustomer()"); //$NON-NLS-1$

        if (!checkUpdateAfwTab(false)) {
            return;
        }

        afwShowUnenrollmentDialog = true;
    }

    public void onCancelUnenrollAfwCustomer() {
        LOGGER.debug("onUnenrollAfwCustomerCanceled()"); //$NON-NLS-1$

        afwShowUnenrollmentDialog = false;
    }

    public void onUnenrollAfwCustomerConfirmed() {
        LOGGER.debug("onUnenrollAfwCustomerConfirmed()"); //$NON-NLS-1$

        try {
            // The service is chosen by the enrollment type seen at the last refresh: sign-up
            // enrollments go through enrollmentService, token enrollments through afwService.
            if (enrollmentTypeMga) {
                enrollmentService.unenrollAfw(sessionInformation.getCurrentCustomerId());
            } else {
                afwService.unenrollCustomer(sessionInformation.getCurrentCustomerId());
            }
            facesContextService.addGlobalMessageToContext("user_settings_android_afw_unenrollment_success",
                    FacesMessage.SEVERITY_INFO);
        } catch (final AFWOperationFailedException e) {
            LOGGER.error("could not unenroll customer", e); //$NON-NLS-1$
            facesContextService.displayErrorOccuredMessage();
        }

        // The customer is reloaded even after a failure, so the page shows whatever enrollment
        // state is actually stored; the confirmation dialog is closed last because the refresh
        // also resets it.
        reloadCustomer();
        refreshAfwSettings();
        afwShowUnenrollmentDialog = false;
    }

    /**
     * Checks if the AFW tab is accessable and updateable.
     * 
     * @param methodCallByUi
     * 
     * @return if the AFW tab is accessable and updateable.
     */
    public boolean checkUpdateAfwTab(final boolean methodCallByUi) {
        // All three must hold: the ANDROID_FOR_WORK_ENROLLMENT right, an active Android platform,
        // and at least one kind of user (internal, external or cloud). Every call in this class
        // passes false for methodCallByUi.
        return SecurityUtilities.hasUserSufficientRights("ANDROID_FOR_WORK_ENROLLMENT", methodCallByUi)
                && userBean.isPlatformAndroidActive()
                && (userBean.isInternalUserAvailable() || userBean.isExternalUserAvailable() || userBean
                        .isCloudUserAvailable());
    }

    public boolean checkAfwEnrollment() {
        // True when the user may edit and an enrollment exists; checkAfwConfiguration is its
        // counterpart, and both are false without permission.
        return checkUpdateAfwTab(false) && isAfwConfigured();
    }

    public boolean checkAfwConfiguration() {
        return checkUpdateAfwTab(false) && !isAfwConfigured();
    }

    /**
     * Resets input, option, MGA values and step, then closes the dialog. The button flags are left
     * as they are, because onShowAfwEnrollmentWizard sets them again before the next opening.
     */
    public void closeWizard() {
        LOGGER.debug("closeWizard()"); //$NON-NLS-1$

        afwTmpDomain = null;
        afwTmpEnrollmentToken = null;
        afwTmpUploadedAccountJsonData = null;
        afwTmpServiceAccount = null;
        afwTmpEmail = null;
        afwTmpProjectId = null;
        afwTmpPrivKey = null;
        afwTmpPrivKeyId = null;
        afwTmpClientId = null;

        enrollmentOption = WIZARD_ENROLLMENT_OPTION_NEW;
        mgaEnterpriseToken = null;
        mgaEnrollmentUrl = null;
        wizardStep = WIZARD_TAB_ENROLLMENT_METHOD;

        afwShowEnrollmentDialog = false;
    }

    public void onCompleteEnrollment() {
        try {
            // Runs from the completion step. The wizard closes and settings reload only when
            // recreateServiceAccount succeeds; on failure the dialog stays at the completion step
            // with an error message.
            enrollmentService.recreateServiceAccount(sessionInformation.getCurrentCustomerId());
            closeWizard();
            reloadCustomer();
            refreshAfwSettings();
            facesContextService.addGlobalMessageToContext("user_settings_android_afw_enrollment_success",
                    FacesMessage.SEVERITY_INFO);
        } catch (AFWOperationFailedException e) {
            LOGGER.error("could not recreate service account for customer with id "
                    + sessionInformation.getCurrentCustomerId());
            LOGGER.debug(e);
            facesContextService.displayErrorOccuredMessage();
        }
    }

    protected void refreshAfwSettings() {
        // A blank enterprise id counts as not enrolled, whatever other afw properties are stored.
        final String tmpAfwId = customer.getPropertyValue("android.afw.enterpriseId"); //$NON-NLS-1$
        enrollmentError = false;

        if (StringUtils.isBlank(tmpAfwId)) {
            afwConfigured = false;
            afwDomain = null;
        } else {
            afwConfigured = true;
            // Domain and email exist only for token enrollments, so they are loaded only when the
            // type is not the sign-up one. The service account, key id, project id and client id
            // are loaded in both cases.
            enrollmentTypeMga = "Managed Google Accounts".equals(customer
                    .getPropertyValue("android.afw.enrollmentType"));
            if (!enrollmentTypeMga) {
                afwDomain = customer.getPropertyValue("android.afw.domain"); //$NON-NLS-1$
                afwEmail = customer.getPropertyValue("android.afw.email"); //$NON-NLS-1$
            }
            afwServiceAccount = customer.getPropertyValue("android.afw.serviceAccount"); //$NON-NLS-1$
            afwProjectId = customer.getPropertyValue("android.afw.projectId"); //$NON-NLS-1$
            afwPrivKeyId = customer.getPropertyValue("android.afw.privateKeyId"); //$NON-NLS-1$
            afwClientId = customer.getPropertyValue("android.afw.clientId"); //$NON-NLS-1$
            afwEnterpriseId = customer.getPropertyValue("android.afw.enterpriseId"); //$NON-NLS-1$
        }

        // The dialog is closed by default; only a successful sign-up completion below opens it
        // again.
        afwShowEnrollmentDialog = false;

        mgaEnterpriseToken = facesContextService.getRequestParameter("enterpriseToken");

        // Runs on any request whose parameters carry a non-blank enterpriseToken, including the
        // initial load through init, which is where a browser coming back from the sign-up URL
        // lands.
        if (StringUtils.isNotBlank(mgaEnterpriseToken)) {
            try {
                // On success the dialog opens directly at the completion step with only Finish
                // shown, so the user must confirm through onCompleteEnrollment.
                enrollmentService.completeSignUp(sessionInformation.getCurrentCustomerId(), mgaEnterpriseToken);
                afwShowEnrollmentDialog = true;
                wizardStep = WIZARD_TAB_ENROLLMENT_COMPLETION;
                showWizardBack = false;
                showWizardNext = false;
                showWizardEnrollOld = false;
                showWizardFinish = true;
            } catch (AFWOperationFailedException e) {
                LOGGER.error("could not complete sign up for customer with id "
                        + sessionInformation.getCurrentCustomerId());
                LOGGER.debug(e);
                enrollmentError = true;
            }
        }

        afwShowUnenrollmentDialog = false;
    }

    /**
     * Picks the wizard's next tab and the button set, and ignores the requested step except to
     * tell forward from back. The rules are checked in order, and the first match wins.
     */
    public String handleAfwEnrollmentFlow(final FlowEvent event) {
        LOGGER.debug("handleAfwEnrollmentFlow()");

        final String oldStep = event.getOldStep();
        final String newStep = event.getNewStep();

        // Leaving the method tab with option "old" always goes to the old-enrollment tab with Back
        // and Enroll, whatever new step the event asked for.
        if (WIZARD_TAB_ENROLLMENT_METHOD.equals(oldStep) && !WIZARD_TAB_ENROLLMENT_METHOD.equals(newStep)
                && WIZARD_ENROLLMENT_OPTION_OLD.equals(enrollmentOption)) {
            showWizardBack = true;
            showWizardNext = false;
            showWizardEnrollOld = true;
            showWizardFinish = false;
            showWizardRegisterAfwAccount = false;
            return WIZARD_TAB_ENROLLMENT_METHOD_OLD;
        }

        if (WIZARD_TAB_ENROLLMENT_METHOD.equals(oldStep) && !WIZARD_TAB_ENROLLMENT_METHOD.equals(newStep)
                && WIZARD_ENROLLMENT_OPTION_NEW.equals(enrollmentOption)) {
            showWizardBack = true;
            showWizardNext = false;
            showWizardEnrollOld = false;
            showWizardFinish = false;
            showWizardRegisterAfwAccount = true;
            return WIZARD_TAB_ENROLLMENT_SIGNUP_URL_REQUEST;
        }

        // Reached only when the option is null or blank, since "old" and "new" matched above. The
        // user stays on the method tab with an error. A non-blank value other than those two falls
        // through to the final return.
        if (WIZARD_TAB_ENROLLMENT_METHOD.equals(oldStep) && StringUtils.isBlank(enrollmentOption)) {
            facesContextService.addGlobalMessageToContext("general_no_configuration_selected",
                    FacesMessage.SEVERITY_ERROR);
            showWizardBack = false;
            showWizardNext = true;
            showWizardEnrollOld = false;
            showWizardFinish = false;
            showWizardRegisterAfwAccount = false;
            return WIZARD_TAB_ENROLLMENT_METHOD;
        }

        // Going back from the old tab drops the typed fields and their validation errors but keeps
        // uploaded JSON data until closeWizard or an enrollment attempt.
        if (WIZARD_TAB_ENROLLMENT_METHOD_OLD.equals(oldStep) && WIZARD_TAB_ENROLLMENT_METHOD.equals(newStep)) {
            facesContextService.removeErrorFromComponent(
                    "systemSetupTabViewForm:systemSetupTabView:afwDomain");
            facesContextService.removeErrorFromComponent(
                    "systemSetupTabViewForm:systemSetupTabView:afwEmail");
            facesContextService.removeErrorFromComponent(
                    "systemSetupTabViewForm:systemSetupTabView:afwEnrollmentToken");
            afwTmpDomain = null;
            afwTmpEmail = null;
            afwTmpEnrollmentToken = null;
            showWizardBack = false;
            showWizardNext = true;
            showWizardEnrollOld = false;
            showWizardFinish = false;
            showWizardRegisterAfwAccount = false;
            return WIZARD_TAB_ENROLLMENT_METHOD;
        }

        // Any move away from the sign-up request tab, back or forward, returns to the method tab.
        if (WIZARD_TAB_ENROLLMENT_SIGNUP_URL_REQUEST.equals(oldStep)
                && !WIZARD_TAB_ENROLLMENT_SIGNUP_URL_REQUEST.equals(newStep)) {
            showWizardBack = false;
            showWizardNext = true;
            showWizardEnrollOld = false;
            showWizardFinish = false;
            showWizardRegisterAfwAccount = false;
            return WIZARD_TAB_ENROLLMENT_METHOD;
        }

        // Every other transition keeps the wizard on its current tab.
        return oldStep;
    }

    public void requestRedirectUrl() {
        String callbackUrl = "https://" + facesContextService.getFacesContext().getExternalContext().getRequestServerName() + facesContextService.getFacesContext().getExternalContext().getRequestContextPath()
                + facesContextService.getFacesContext().getExternalContext().getRequestServletPath() + "?tab=" + AndroidSetupTabs.AFW.getUrlParam();
        try {
            // The sign-up URL is stored in mgaEnrollmentUrl, and the browser is redirected to it
            // at once. The return to this page is then handled by refreshAfwSettings.
            mgaEnrollmentUrl = enrollmentService.requestSignUpUrl(sessionInformation.getCurrentCustomerId(),
                    callbackUrl);
            facesContextService.getFacesContext().getExternalContext().redirect(mgaEnrollmentUrl);
        } catch (AFWOperationFailedException e) {
            LOGGER.error("could not retrieve sign up url from google for customerid" + sessionInformation.getCurrentCustomerId());
            LOGGER.debug(e);
            facesContextService.displayErrorOccuredMessage();
        } catch (IOException e) {
            facesContextService.displayErrorOccuredMessage();
        }
    }

    /**
     * Unlike init, a missing customer here only shows a message, without navigation or session
     * invalidation. On any failure the previous customer object is kept, so the refresh that
     * follows shows its old properties.
     */
    protected void reloadCustomer() {
        try {
            customer = customerService.get(sessionInformation.getCurrentCustomerId(), Customer_.customerProperties);
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not load customer with id " +  sessionInformation.getCurrentCustomerId() + " - database error",  e);
            facesContextService.displayErrorOccuredMessage();
        } catch (ObjectNotFoundException e) {
            LOGGER.error(String.format("%s: %s", "could not find customer with id " //$NON-NLS-1$
                            + sessionInformation.getCurrentCustomerId(), e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e); //$NON-NLS-1$
            facesContextService.displayCouldNotFindMessage();
        }
    }

    /**
     * @return the sessionInformation
     */
    public SessionInformation getSessionInformation() {
        return sessionInformation;
    }

    /**
     * @param sessionInformation
     *            the sessionInformation to set
     */
    public void setSessionInformation(final SessionInformation sessionInformation) {
        this.sessionInformation = sessionInformation;
    }

    /**
     * @return the afwConfigured
     */
    public boolean isAfwConfigured() {
        // Reflects the last refreshAfwSettings; setting it directly does not change any stored
        // customer property.
        return afwConfigured;
    }

    /**
     * @param afwConfigured
     *            the afwConfigured to set
     */
    public void setAfwConfigured(final boolean afwConfigured) {
        this.afwConfigured = afwConfigured;
    }

    /**
     * @return the afwDomain
     */
    public String getAfwDomain() {
        return afwDomain;
    }

    /**
     * @param afwDomain
     *            the afwDomain to set
     */
    public void setAfwDomain(final String afwDomain) {
        this.afwDomain = afwDomain;
    }

    /**
     * @return the afwServiceAccount
     */
    public String getAfwServiceAccount() {
        return afwServiceAccount;
    }

    /**
     * @param afwServiceAccount
     *            the afwServiceAccount to set
     */
    public void setAfwServiceAccount(final String afwServiceAccount) {
        this.afwServiceAccount = afwServiceAccount;
    }

    /**
     * @return the afwEmail
     */
    public String getAfwEmail() {
        return afwEmail;
    }

    /**
     * @param afwEmail
     *            the afwEmail to set
     */
    public void setAfwEmail(final String afwEmail) {
        this.afwEmail = afwEmail;
    }

    /**
     * @return the afwProjectId
     */
    public String getAfwProjectId() {
        return afwProjectId;
    }

    /**
     * @param afwProjectId
     *            the afwProjectId to set
     */
    public void setAfwProjectId(String afwProjectId) {
        this.afwProjectId = afwProjectId;
    }

    /**
     * @return the afwPrivKeyId
     */
    public String getAfwPrivKeyId() {
        return afwPrivKeyId;
    }

    /**
     * @param afwPrivKeyId
     *            the afwPrivKeyId to set
     */
    public void setAfwPrivKeyId(String afwPrivKeyId) {
        this.afwPrivKeyId = afwPrivKeyId;
    }

    /**
     * @return the afwPrivKey
     */
    public String getAfwPrivKey() {
        return afwPrivKey;
    }

    /**
     * @param afwPrivKey
     *            the afwPrivKey to set
     */
    public void setAfwPrivKey(String afwPrivKey) {
        this.afwPrivKey = afwPrivKey;
    }

    /**
     * @return the afwClientId
     */
    public String getAfwClientId() {
        return afwClientId;
    }

    /**
     * @param afwClientId
     *            the afwClientId to set
     */
    public void setAfwClientId(String afwClientId) {
        this.afwClientId = afwClientId;
    }

    /**
     * @return the afwShowEnrollmentDialog
     */
    public boolean isAfwShowEnrollmentDialog() {
        return afwShowEnrollmentDialog;
    }

    /**
     * @param afwShowEnrollmentDialog
     *            the afwShowEnrollmentDialog to set
     */
    public void setAfwShowEnrollmentDialog(final boolean afwShowEnrollmentDialog) {
        this.afwShowEnrollmentDialog = afwShowEnrollmentDialog;
    }

    /**
     * @return the afwTmpEnrollmentToken
     */
    public String getAfwTmpEnrollmentToken() {
        // Bound to the token input of the old path; the bean trims the value only when it enrolls.
        return afwTmpEnrollmentToken;
    }

    /**
     * @param afwTmpEnrollmentToken
     *            the afwTmpEnrollmentToken to set
     */
    public void setAfwTmpEnrollmentToken(final String afwTmpEnrollmentToken) {
        this.afwTmpEnrollmentToken = afwTmpEnrollmentToken;
    }

    /**
     * @return the afwUploadedAccountJson
     */
    public UploadedFile getAfwUploadedAccountJson() {
        return afwUploadedAccountJson;
    }

    /**
     * @param afwUploadedAccountJson
     *            the afwUploadedAccountJson to set
     */
    public void setAfwUploadedAccountJson(final UploadedFile afwUploadedAccountJson) {
        this.afwUploadedAccountJson = afwUploadedAccountJson;
    }

    /**
     * @return the afwShowUnenrollmentDialog
     */
    public boolean isAfwShowUnenrollmentDialog() {
        return afwShowUnenrollmentDialog;
    }

    /**
     * @param afwShowUnenrollmentDialog
     *            the afwShowUnenrollmentDialog to set
     */
    public void setAfwShowUnenrollmentDialog(final boolean afwShowUnenrollmentDialog) {
        this.afwShowUnenrollmentDialog = afwShowUnenrollmentDialog;
    }

    /**
     * @return the afwTmpUploadedAccountJsonData
     */
    public byte[] getAfwTmpUploadedAccountJsonData() {
        // Returns the stored array itself, so changes made by the caller alter the data that
        // enrollment checks.
        return afwTmpUploadedAccountJsonData;
    }

    /**
     * @param afwTmpUploadedAccountJsonData
     *            the afwTmpUploadedAccountJsonData to set
     */
    public void setAfwTmpUploadedAccountJsonData(final byte[] afwTmpUploadedAccountJsonData) {
        this.afwTmpUploadedAccountJsonData = afwTmpUploadedAccountJsonData;
    }

    /**
     * @return the afwTmpDomain
     */
    public String getAfwTmpDomain() {
        return afwTmpDomain;
    }

    /**
     * @param afwTmpDomain
     *            the afwTmpDomain to set
     */
    public void setAfwTmpDomain(final String afwTmpDomain) {
        this.afwTmpDomain = afwTmpDomain;
    }

    /**
     * @return the afwTmpServiceAccount
     */
    public String getAfwTmpServiceAccount() {
        return afwTmpServiceAccount;
    }

    /**
     * @param afwTmpServiceAccount
     *            the afwTmpServiceAccount to set
     */
    public void setAfwTmpServiceAccount(final String afwTmpServiceAccount) {
        this.afwTmpServiceAccount = afwTmpServiceAccount;
    }

    /**
     * @return the afwTmpEmail
     */
    public String getAfwTmpEmail() {
        return afwTmpEmail;
    }

    /**
     * @param afwTmpEmail
     *            the afwTmpEmail to set
     */
    public void setAfwTmpEmail(final String afwTmpEmail) {
        this.afwTmpEmail = afwTmpEmail;
    }

    /**
     * @return the afwTmpProjectId
     */
    public String getAfwTmpProjectId() {
        return afwTmpProjectId;
    }

    /**
     * @param afwTmpProjectId
     *            the afwTmpProjectId to set
     */
    public void setAfwTmpProjectId(String afwTmpProjectId) {
        this.afwTmpProjectId = afwTmpProjectId;
    }

    /**
     * @return the afwTmpPrivKeyId
     */
    public String getAfwTmpPrivKeyId() {
        return afwTmpPrivKeyId;
    }

    /**
     * @param afwTmpPrivKeyId
     *            the afwTmpPrivKeyId to set
     */
    public void setAfwTmpPrivKeyId(String afwTmpPrivKeyId) {
        this.afwTmpPrivKeyId = afwTmpPrivKeyId;
    }

    /**
     * @return the afwTmpPrivKey
     */
    public String getAfwTmpPrivKey() {
        return afwTmpPrivKey;
    }

    /**
     * @param afwTmpPrivKey
     *            the afwTmpPrivKey to set
     */
    public void setAfwTmpPrivKey(String afwTmpPrivKey) {
        this.afwTmpPrivKey = afwTmpPrivKey;
    }

    /**
     * @return the afwTmpClientId
     */
    public String getAfwTmpClientId() {
        return afwTmpClientId;
    }

    /**
     * @param afwTmpClientId
     *            the afwTmpClientId to set
     */
    public void setAfwTmpClientId(String afwTmpClientId) {
        this.afwTmpClientId = afwTmpClientId;
    }

    /**
     * @return the isAfwEnrolling
     */
    public boolean isAfwEnrolling() {
        // Lets the view know that the enrollCustomer call of onEnrollAfwCustomerOld is running.
        return isAfwEnrolling;
    }

    /**
     * @param isAfwEnrolling
     *            the isAfwEnrolling to set
     */
    public void setAfwEnrolling(final boolean isAfwEnrolling) {
        this.isAfwEnrolling = isAfwEnrolling;
    }

    /**
     * @return the hasAfwEnrollingRight
     */
    public boolean isHasAfwEnrollingRight() {
        return hasAfwEnrollingRight;
    }

    /**
     * @param hasAfwEnrollingRight
     *            the hasAfwEnrollingRight to set
     */
    public void setHasAfwEnrollingRight(final boolean hasAfwEnrollingRight) {
        this.hasAfwEnrollingRight = hasAfwEnrollingRight;
    }

    /**
     * @return the enrollmentOption
     */
    public String getEnrollmentOption() {
        return enrollmentOption;
    }

    /**
     * @param enrollmentOption
     *            the enrollmentOption to set
     */
    public void setEnrollmentOption(final String enrollmentOption) {
        // Bound to the option choice on the method tab; handleAfwEnrollmentFlow reads it when
        // leaving that tab.
        this.enrollmentOption = enrollmentOption;
    }

    /**
     * @return the showWizardBack
     */
    public boolean isShowWizardBack() {
        return showWizardBack;
    }

    /**
     * @param showWizardBack
     *            the showWizardBack to set
     */
    public void setShowWizardBack(final boolean showWizardBack) {
        this.showWizardBack = showWizardBack;
    }

    /**
     * @return the showWizardNext
     */
    public boolean isShowWizardNext() {
        return showWizardNext;
    }

    /**
     * @param showWizardNext
     *            the showWizardNext to set
     */
    public void setShowWizardNext(final boolean showWizardNext) {
        this.showWizardNext = showWizardNext;
    }

    /**
     * @return the showWizardEnrollOld
     */
    public boolean isShowWizardEnrollOld() {
        return showWizardEnrollOld;
    }

    /**
     * @param showWizardEnrollOld
     *            the showWizardEnrollOld to set
     */
    public void setShowWizardEnrollOld(final boolean showWizardEnrollOld) {
        this.showWizardEnrollOld = showWizardEnrollOld;
    }

    /**
     * @return the mgaEnrollmentUrl
     */
    public String getMgaEnrollmentUrl() {
        return mgaEnrollmentUrl;
    }

    /**
     * @param mgaEnrollmentUrl
     *            the mgaEnrollmentUrl to set
     */
    public void setMgaEnrollmentUrl(final String mgaEnrollmentUrl) {
        this.mgaEnrollmentUrl = mgaEnrollmentUrl;
    }

    /**
     * @return the wizardStep
     */
    public String getWizardStep() {
        return wizardStep;
    }

    /**
     * @param wizardStep
     *            the wizardStep to set
     */
    public void setWizardStep(final String wizardStep) {
        // Lets the view set the step; refreshAfwSettings and closeWizard overwrite it on
        // completion and reset.
        this.wizardStep = wizardStep;
    }

    /**
     * @return the mgaEnterpriseToken
     */
    public String getMgaEnterpriseToken() {
        return mgaEnterpriseToken;
    }

    /**
     * @param mgaEnterpriseToken
     *            the mgaEnterpriseToken to set
     */
    public void setMgaEnterpriseToken(final String mgaEnterpriseToken) {
        this.mgaEnterpriseToken = mgaEnterpriseToken;
    }

    /**
     * @return the enrollmentTypeMga
     */
    public boolean isEnrollmentTypeMga() {
        // Decides which service onUnenrollAfwCustomerConfirmed calls, so setting it changes the
        // unenroll path until the next refresh.
        return enrollmentTypeMga;
    }

    /**
     * @param enrollmentTypeMga
     *                  the enrollmentTypeMga to set
     */
    public void setEnrollmentTypeMga(final boolean enrollmentTypeMga) {
        this.enrollmentTypeMga = enrollmentTypeMga;
    }

    /**
     * @return the showWizardFinish
     */
    public boolean isShowWizardFinish() {
        return showWizardFinish;
    }

    /**
     * @param showWizardFinish
     *                 the showWizardFinish to set
     */
    public void setShowWizardFinish(final boolean showWizardFinish) {
        this.showWizardFinish = showWizardFinish;
    }

    /**
     * @return the enrollmentError
     */
    public boolean isEnrollmentError() {
        // Lets the view report a failed sign-up completion; the flag is reset on each refresh.
        return enrollmentError;
    }

    /**
     * @param enrollmentError
     *                  the enrollmentError to set
     */
    public void setEnrollmentError(final boolean enrollmentError) {
        this.enrollmentError = enrollmentError;
    }

    /**
     * @return the showWizardRegisterAfwAccount
     */
    public boolean isShowWizardRegisterAfwAccount() {
        return showWizardRegisterAfwAccount;
    }

    /**
     * @param showWizardRegisterAfwAccount
     *                  the showWizardRegisterAfwAccount to set
     */
    public void setShowWizardRegisterAfwAccount(final boolean showWizardRegisterAfwAccount) {
        this.showWizardRegisterAfwAccount = showWizardRegisterAfwAccount;
    }

    /**
     * @return the afwEnterpriseId
     */
    public String getAfwEnterpriseId() {
        // Holds the enterprise id read at the last refresh in which one was stored.
        return afwEnterpriseId;
    }

    /**
     * @param afwEnterpriseId
     *                  the afwEnterpriseId to set
     */
    public void setAfwEnterpriseId(final String afwEnterpriseId) {
        this.afwEnterpriseId = afwEnterpriseId;
    }

}
