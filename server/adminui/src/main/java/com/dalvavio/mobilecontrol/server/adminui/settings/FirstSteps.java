/*
 * Runs a first-run setup wizard for the admin UI: it takes an administrator through HTTP proxy,
 * license, SSL certificate and SMTP pages, checks each page and saves it as the wizard moves
 * forward. init reads the current proxy, license, certificate and SMTP state from the system
 * configuration and the session's customer into fields that the view binds to.
 * handleFirstStepsFlow then receives every tab change and returns either the requested tab or the
 * current one to block the move. The license actions call a license server or a trial server,
 * write the returned key-value pairs into the system configuration and update the customer
 * properties and bean fields. Finishing saves the SMTP settings, seeds recommended store-link apps
 * for the MTA customer when it has no managed objects, and turns the wizard off in the server
 * information.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.template.SmtpSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.ServerInformation;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSetService;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.HttpLicenseActivatorException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.license.LicenseList;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppService;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsService;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.MdmUtils;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.TransitionStateTools;
import com.dalvavio.mobilecontrol.server.tools.communication.HttpLicenseActivator;
import com.dalvavio.mobilecontrol.server.tools.communication.InfoResponse;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.FlowEvent;

/**
 * View-scoped bean, so its state lasts for one wizard view. It implements Serializable, as a
 * passivating scope requires, so every field it keeps must stay serializable.
 */
@ViewScoped
@Named("firstSteps")
public class FirstSteps implements Serializable
{
    private static final long serialVersionUID = -7584971354483375955L;

    // Recommended apps
    private static final String RECOMMENDED = "Recommended";
    /**
     * Store label. fillAppData passes it as the version argument, so it ends up in the app's
     * version field rather than a real version number.
     */
    private static final String GOOGLE_PLAY = "Google Play";
    private static final String APP_STORE = "AppStore";
    private static final String DALVAVIO_AUTHENTICATOR = "Dalvavio Authenticator";
    /**
     * One description shared by the Android and iOS authenticator entries that
     * createInitialDataIfNeeded seeds.
     */
    private static final String DALVAVIO_AUTHENTICATOR_DESCRIPTION = "Dalvavio Authenticator is a simple and intuitive "
        + "application that provides multi-factor authentication on your mobile device. It generates both time-based "
        + "and event-based one-time passwords (OTP) according to RFC 6238 and RFC 4226.";
    /**
     * The iOS and Android identifiers of the same app differ. Each platform's identifier is paired
     * with that platform's URL in fillAppData.
     */
    private static final String DALVAVIO_AUTHENTICATOR_IDENTIFIER_IOS = "com.dalvavio.authenticator";
    private static final String DALVAVIO_AUTHENTICATOR_URL_IOS =
                                    "https://itunes.apple.com/us/app/dalvavio-authenticator/id864224575?mt=8&uo=4";
    /**
     * Android identifier for the authenticator link app; it is paired with the Android URL below.
     */
    private static final String DALVAVIO_AUTHENTICATOR_IDENTIFIER_ANDROID = "com.dalvavio.sophtoken";
    private static final String DALVAVIO_AUTHENTICATOR_URL_ANDROID =
                                    "https://play.google.com/store/apps/details?id=com.dalvavio.sophtoken";
    /**
     * Name used for both the Android and the iOS workspace entries.
     */
    private static final String DALVAVIO_SECURE_WORKSPACE = "Dalvavio Secure Workspace";
    /**
     * A single description constant serves both platform entries of the workspace app.
     */
    private static final String DALVAVIO_SECURE_WORKSPACE_AND_DALVAVIO_MOBILE_ENCRYPTION_DESCRIPTION =
                                    "Document container app to securely store and edit your work documents";
    private static final String DALVAVIO_SECURE_WORKSPACE_IDENTIFIER_ANDROID = "com.dalvavio.smenc";
    private static final String DALVAVIO_SECURE_WORKSPACE_URL_ANDROID =
                                    "https://play.google.com/store/apps/details?id=com.dalvavio.smenc";
    private static final String DALVAVIO_SECURE_WORKSPACE_IDENTIFIER_IOS = "com.dalvavio.mobile.encryption";
    private static final String DALVAVIO_SECURE_WORKSPACE_URL_IOS =
                                    "https://itunes.apple.com/us/app/dalvavio-secure-workspace/id513886291?mt=8&uo=6&at=&ct=";
    /**
     * Only an Android entry is seeded from these constants; no iOS identifier or URL exists for
     * this app.
     */
    private static final String DALVAVIO_MOBILE_SECURITY = "Dalvavio Mobile Security";
    private static final String DALVAVIO_MOBILE_SECURITY_DESCRIPTION =
        "Protects against mobile malware and malicious web pages";
    private static final String DALVAVIO_MOBILE_SECURITY_IDENTIFIER_ANDROID = "com.dalvavio.smsec";
    private static final String DALVAVIO_MOBILE_SECURITY_URL_ANDROID = "https://play.google.com/store/apps/details?id=com.dalvavio.smsec";
    /**
     * Name for the secure email entries, seeded once for Android and once for iOS.
     */
    private static final String DALVAVIO_SECURE_EMAIL = "Dalvavio Secure Email";
    private static final String DALVAVIO_SECURE_EMAIL_DESCRIPTION =
        "Dalvavio Secure Email is a containerized and secure email app that lets you fully separate enterprise and private data on your device. " +
            "It handles the corporate emails, contacts and calendar from the company’s Exchange server. " +
            "Corporate data is protected with AES-256 encryption and the export of data is controlled by the company’s Data Loss Prevention (DLP) rules. " +
            "Dalvavio Secure Email allows the implementation of BYOD programs and fulfills advanced data protection needs in selected industries like finance, government or healthcare.";
    private static final String DALVAVIO_SECURE_EMAIL_IDENTIFIER_ANDROID = "com.dalvavio.sse";
    private static final String DALVAVIO_SECURE_EMAIL_URL_ANDROID =
                                    "https://play.google.com/store/apps/details?id=com.dalvavio.sse";
    private static final String DALVAVIO_SECURE_EMAIL_IDENTIFIER_IOS = "com.dalvavio.secure.email";
    private static final String DALVAVIO_SECURE_EMAIL_URL_IOS =
                                    "https://itunes.apple.com/us/app/dalvavio-secure-email/id1045882970?ls=1&mt=8";

    // logic wizard tabs
    private static final String FIRST_STEPS_WIZARD_TAB_WELCOME = "firstStepsWelcomePage";
    /**
     * Tab ids that handleFirstStepsFlow compares with the FlowEvent's old and new step. A
     * transition is recognized only when these strings equal the ids of the wizard's tabs.
     */
    private static final String FIRST_STEPS_WIZARD_TAB_PROXY = "firstStepsHttpProxy";
    private static final String FIRST_STEPS_WIZARD_TAB_LICENSE = "firstStepsLicense";
    private static final String FIRST_STEPS_WIZARD_TAB_SMTP = "firstStepsSmtp";
    private static final String FIRST_STEPS_WIZARD_TAB_SSLCERT = "firstStepsSSLCertificate";
    /**
     * Used as both the name and the description of the device group created on the first
     * transition.
     */
    private static final String VALUE_DEFAULT = "Default";

    @Inject
    private Logger logger;

    @Inject
    private CustomerService customerService;

    /**
     * Read-side system configuration. It also receives the setConfiguration writes for license
     * key-value pairs and the license token, while proxy and certificate writes go through
     * configService.
     */
    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    /**
     * Persists the proxy host, port and active flag and the SSL certificate list when the wizard
     * leaves those pages.
     */
    @Inject
    private MdmSystemConfigurationService configService;

    @Inject
    private ComplianceCriteriaSetService complianceCriteriaSetService;

    @Inject
    private DeviceGroupService deviceGroupService;

    /**
     * Saves the seeded recommended apps and is released in destroy.
     */
    @Inject
    private AppService applicationService;

    @Inject
    private OsService osService;

    /**
     * Supplies the customer id for every load and the user name recorded with every save.
     */
    @Inject
    private SessionInformation sessionInformation;

    /**
     * Its used-license count is shown on the license page and is sent to the license server with
     * each activation.
     */
    @Inject
    private LicenseList licenseList;

    /**
     * Shared by the standard and advanced license actions. Every property it needs is set again
     * right before each sendLicense call, so no value carries over from the previous request.
     */
    @EJB
    private HttpLicenseActivator licenseActivator;

    @Inject
    private ServerInformation serverInfo;

    /**
     * checkState(0) is called after each successful license change, once the customer has been
     * saved.
     */
    @Inject
    private TransitionStateTools transitionStateTools;

    /**
     * Holds the SMTP form state. This bean copies request values into it and triggers its save on
     * the SMTP-to-SSL step and on finish.
     */
    @Inject
    private SmtpSettingsBean smtpSettingsBean;
    
    /**
     * Used only to open the connection for the trial license request.
     */
    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    /**
     * Loaded in init and reloaded before each license action. License properties are set on it and
     * then written by saveCustomer; it stays null if the first load fails.
     */
    private Customer customer;

    /**
     * Starts false and is set false again only by onFinishFirstStepsWizardSettings or the setter.
     * Two getters expose it under different names.
     */
    private boolean showWizard = false;

    // Wizard properties
    private boolean showWizardBack = false;
    /**
     * Flags bound to the wizard's Back, Next and Finish buttons. Each transition and license
     * action sets them for the page about to be shown.
     */
    private boolean showWizardNext = true;
    private boolean showWizardFinish = false;

    // http proxy properties
    private String httpProxyHost;
    /**
     * Null means no port is configured. It is stored as -1 in the configuration, and init maps
     * negative values back to null.
     */
    private Integer httpProxyPort;
    private boolean httpProxyActive;

    // license properties
    private String standardLicenseKey;
    private Date standardLicenseValidUntil;
    /**
     * Kept as a String and parsed to an int in init to decide whether a standard license is
     * active.
     */
    private String standardNumberOfLicenses;
    /**
     * The key last accepted by the license server, or "TRIAL" after a trial activation or when
     * init reads that token.
     */
    private String standardActiveLicenseKey;
    private boolean standardLicenseActive;
    /**
     * Bound to the trial dialog. It is escaped with escapeJson before being placed in the trial
     * request body.
     */
    private String standardLicenseTrialEmail;
    private boolean showTrialLicenseDialog;
    /**
     * Stays 0 unless init finds both license configuration values.
     */
    private Integer standardUsedLicenses = 0;

    private String licensedUrl; // server name of the licensed server
    private boolean licenseTrial = false; // whether the active license is a trial license
    
    // advanced license properties
    private String advancedLicenseKey;
    /**
     * Set from the standard license date in init and in the trial flow. onAddAdvancedLicense
     * writes the server's date only to a customer property, not to this field.
     */
    private Date advancedLicenseValidUntil;
    private String advancedNumberOfLicenses;
    private String advancedActiveLicenseKey;
    private boolean advancedLicenseActive;

    /**
     * Certificates keyed by fingerprint, so the same certificate cannot appear twice. Uploads,
     * discoveries and removals change only this map until the SSL-to-SMTP transition saves its
     * values.
     */
    private Map<String, CertInfo> sslCertificates;
    /**
     * Set when the SSL page is left with no certificates. It is reset on the other SSL transitions
     * and when a certificate is added.
     */
    private boolean sslCertsEmpty;
    /**
     * Set when the SSL page is left with more than four certificates. It is reset on the
     * transitions into or out of the SSL page.
     */
    private boolean sslCertsMax;

    @PostConstruct
    public void init()
    {
        logger.debug("init()");

        // If loading fails, a global message is added and init carries on with customer still
        // null.
        try
        {
            customer = customerService.get(sessionInformation.getCustomerId());
        }
        catch (final PersistenceOperationException e)
        {
            logger.error("could not load customer with id " + sessionInformation.getCustomerId()
                + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
        catch (final ObjectNotFoundException e)
        {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
        }

        // load http proxy setting
        httpProxyActive = mdmSystemConfig.getCoreHttpProxyActive();
        httpProxyHost = mdmSystemConfig.getCoreHttpProxyHost();
        httpProxyPort = mdmSystemConfig.getCoreHttpProxyPort();
        // The proxy step writes -1 when the port is left empty. Turning any negative value back
        // into null lets the field show empty and lets proxy validation treat the port as absent.
        if (httpProxyPort != null && httpProxyPort.intValue() < 0)
        {
            httpProxyPort = null;
        }

        // load standard license
        final String tmpParam2 = mdmSystemConfig.getTransitionState(new String(new byte[]{0x6c,0x69,0x63,0x5f,0x32}));
        final String tmpParam4 = mdmSystemConfig.getTransitionState(new String(new byte[]{0x6c,0x69,0x63,0x5f,0x34}));

        if (tmpParam2 != null && tmpParam4 != null && !tmpParam2.isEmpty() && !tmpParam4.isEmpty())
        {
            standardNumberOfLicenses = MdmUtils.getAboutNumber(tmpParam2, tmpParam4);
            standardLicenseValidUntil = MdmUtils.getAboutValidDate(tmpParam2, tmpParam4);
            // Counted only when a license is present; otherwise the field keeps its initial 0.
            standardUsedLicenses = licenseList.countUsedLicenses();

            // Until an advanced activation happens, the advanced count and date mirror the
            // standard ones.
            advancedNumberOfLicenses = standardNumberOfLicenses;
            advancedLicenseValidUntil = standardLicenseValidUntil;
        }
        licensedUrl = mdmSystemConfig.getCoreServerFqdn();
        standardActiveLicenseKey = mdmSystemConfig.getCoreLicenseToken();
        // Active only when a count was derived and parses above zero. For example "25" gives true,
        // while "0" or no count gives false.
        standardLicenseActive = standardNumberOfLicenses != null && Integer.parseInt(standardNumberOfLicenses) > 0;

        // the license keys hold "TRIAL" for trial installations
        advancedActiveLicenseKey = CustomerUtils.getPropertyValueOrDefault(customer, "serverLicense.advanced" +
                ".licenseActiveKey", "");
        advancedLicenseActive = customer.getAdvancedLicense();
        // Only the exact token "TRIAL" marks the installation as a trial.
        if("TRIAL".equals(standardActiveLicenseKey))
        {
            licenseTrial = true;
        }

        // load SSL certificates
        sslCertsEmpty = false;
        // A fresh map on every init, so certificates come only from the stored configuration.
        sslCertificates = new HashMap<>();
        final List<String> certs = mdmSystemConfig.getCoreServerSSLCertificates();
        if (certs != null)
        {
            for (final String cert : certs)
            {
                try
                {
                    // Each stored certificate string is parsed and keyed by its fingerprint, so
                    // two identical stored entries collapse into one map entry.
                    final CertInfo ci = CertInfo.readCertificate(cert);
                    sslCertificates.put(ci.getFingerprint(), ci);
                }
                catch (final Exception e)
                {
                    logger.error("could not read ssl certificate", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    // error case: clear all read certificates
                    sslCertificates.clear();
                }
            }
        }

        // load SMTP settings
        reloadCustomer();
        smtpSettingsBean.setCustomer(customer);
        smtpSettingsBean.refreshSmtp();
    }

    /**
     * Drops the customer reference and calls destroy on the service beans and the license
     * activator this view used.
     */
    @PreDestroy
    public void destroy()
    {
        logger.debug("destroy()");
        customer = null;
        customerService.destroy();
        complianceCriteriaSetService.destroy();
        deviceGroupService.destroy();
        applicationService.destroy();
        licenseActivator.destroy();
    }

    /**
     * Called by the wizard on every tab change; it returns the id of the tab to display. Returning
     * oldStep keeps the user on the current page with the queued messages. Each handled pair of
     * old and new step saves or prepares the data for its page. Any other pair is accepted
     * unchanged by the final return.
     */
    public String handleFirstStepsFlow(final FlowEvent event)
    {
        logger.debug("firstStepsFlowListener()");

        final String oldStep = event.getOldStep();
        final String newStep = event.getNewStep();

        // --- welcome to proxy ---------------------------------------------------------------------------------------
        if (oldStep.equals(FIRST_STEPS_WIZARD_TAB_WELCOME) && newStep.equals(FIRST_STEPS_WIZARD_TAB_PROXY))
        {
            logger.debug("handleExternalLdapFlow() - step: welcome page to proxy");

            // Back becomes visible once the user has left the welcome page.
            showWizardBack = true;

            // create initial data
            Customer customer = null;
            try
            {
                customer = customerService.get(sessionInformation.getCustomerId());
            }
            catch (final PersistenceOperationException e)
            {
                logger.error("could not load customer with id " + sessionInformation.getCustomerId()
                    + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                // A database error here ends the HTTP session.
                FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            }

            if (customer != null)
            {
                // If the customer already has compliance sets, this stays null, and a new default
                // device group then gets null as both its corporate and employee set.
                ComplianceCriteriaSet complianceCriteriaSet = null;
                DeviceGroup deviceGroup = null;

                final List<ComplianceCriteriaSet> complianceCriteriaSets = customer.getComplianceCriteriaSets();
                // The default compliance set is created only when the customer has none, so
                // returning to this page does not create duplicates.
                if (complianceCriteriaSets == null || complianceCriteriaSets.isEmpty())
                {
                    try
                    {
                        complianceCriteriaSet = complianceCriteriaSetService.createDefault(customer);
                        complianceCriteriaSetService.save(complianceCriteriaSet, sessionInformation.getUserName());
                    }
                    catch (final Exception e)
                    {
                        logger.error("could not create compliance criteria set", e);
                        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                                            FacesMessage.SEVERITY_ERROR);
                    }
                }

                final List<DeviceGroup> deviceGroups = customer.getDeviceGroups();
                // A device group is created only when the customer has none.
                if (deviceGroups == null || deviceGroups.isEmpty())
                {
                    try
                    {
                        deviceGroup = deviceGroupService.create();
                        deviceGroup.setCustomer(customer);
                        deviceGroup.setName(VALUE_DEFAULT);
                        deviceGroup.setDescription(VALUE_DEFAULT);
                        // The corporate and employee criteria both point at the same newly created
                        // set.
                        deviceGroup.setCorporateComplianceCriteriaSet(complianceCriteriaSet);
                        deviceGroup.setEmployeeComplianceCriteriaSet(complianceCriteriaSet);
                        deviceGroupService.save(deviceGroup, sessionInformation.getUserName());
                    }
                    catch (final Exception e)
                    {
                        logger.error("could not create devicegroup", e);
                        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                                            FacesMessage.SEVERITY_ERROR);
                    }
                }
            }

            return newStep;
        }
        // --- proxy to standard license ------------------------------------------------------------------------------
        else if (oldStep.equals(FIRST_STEPS_WIZARD_TAB_PROXY) && newStep.equals(FIRST_STEPS_WIZARD_TAB_LICENSE))
        {
            logger.debug("handleExternalLdapFlow() - step: proxy to license");

            boolean error = false;

            // The host is required when the proxy is marked active or a port is given. For
            // example, inactive with port 3128 and no host reports a host error.
            if ((httpProxyActive || httpProxyPort != null) && (httpProxyHost == null || httpProxyHost.isEmpty()))
            {
                Utilities.addErrorToComponent("firstStepsWizardForm:firstStepsHttpProxyHost",
                                              "javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
                                              FacesMessage.SEVERITY_ERROR);
                error = true;
            }

            // The port is required when the proxy is active or a host is given. For example, host
            // "proxy.local" with an empty port reports a port error and the user stays on the
            // page.
            if ((httpProxyActive || (httpProxyHost != null && !httpProxyHost.isEmpty())) && httpProxyPort == null)
            {
                Utilities.addErrorToComponent("firstStepsWizardForm:firstStepsHttpProxyPort",
                                              "javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
                                              FacesMessage.SEVERITY_ERROR);
                error = true;
            }

            // Both checks run first, so a host error and a port error can be shown together before
            // the step is refused.
            if (error)
            {
                return oldStep;
            }

            try
            {
                // The host is saved even when empty, which clears any earlier proxy host.
                configService.setHttpProxyHost(httpProxyHost);
                if (httpProxyPort == null)
                {
                    // case: empty value is set in config but null here -> set value -1 in config
                    configService.setHttpProxyPort(-1);
                    httpProxyPort = null;
                }
                else
                {
                    configService.setHttpProxyPort(httpProxyPort);
                }

                // Validation already rejects an active proxy without a host, so an empty host
                // reaches here only with active off; false is written to the config either way.
                if (httpProxyHost == null || httpProxyHost.isEmpty())
                {
                    configService.setHttpProxyActive(false);
                    httpProxyActive = false;
                }
                else
                {
                    configService.setHttpProxyActive(httpProxyActive);
                }

                // On the license page, Next is shown only if a standard license is already active.
                // A successful license action turns it on.
                showWizardNext = standardLicenseActive;

                Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                                                    FacesMessage.SEVERITY_INFO);
                return newStep;
            }
            catch (final Exception e)
            {
                logger.error("could not save http proxy settings", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }
        }
        // --- standard license to ssl certificate --------------------------------------------------------------------
        else if (oldStep.equals(FIRST_STEPS_WIZARD_TAB_LICENSE) && newStep.equals(FIRST_STEPS_WIZARD_TAB_SSLCERT))
        {
            logger.debug("handleExternalLdapFlow() - step: license to ssl");

            // Clears the certificate warnings so they do not appear on arrival. This branch has no
            // return of its own and ends at the final return.
            sslCertsEmpty = false;
            sslCertsMax = false;

            showWizardNext = true;
        }
        // --- ssl to smtp --------------------------------------------------------------------------------------------
        else if (oldStep.equals(FIRST_STEPS_WIZARD_TAB_SSLCERT) && newStep.equals(FIRST_STEPS_WIZARD_TAB_SMTP))
        {
            logger.debug("handleExternalLdapFlow() - step: ssl to smtp");

            // At least one certificate is required before the SMTP page can be reached.
            if (sslCertificates == null || sslCertificates.isEmpty())
            {
                sslCertsEmpty = true;
                return oldStep;
            }

            // More than four certificates blocks the move. For example, five entries set
            // sslCertsMax and keep the SSL page; four are accepted. The limit matches
            // getMaxNumberOfSslCertificates.
            if (sslCertificates.size() > 4)
            {
                sslCertsMax = true;
                return oldStep;
            }

            try
            {
                // The map's values are written here and nowhere else in this bean, so certificate
                // edits are saved only on this transition.
                configService.setCoreServerSslcertificatesAndHashes(sslCertificates.values());

                sslCertsEmpty = false;
                sslCertsMax = false;

                Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                                                    FacesMessage.SEVERITY_INFO);
            }
            catch (final PersistenceOperationException poe)
            {
                logger.error("could not save ssl certificate settings", poe);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                                    FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }
            catch (final NonUniqueException e)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("settings already exist", e);
                return oldStep;
            }
            catch (final ConcurrentModificationException e)
            {
                logger.error("could not save ssl certificate settings - concurrency issue", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return oldStep;
            }

            // SMTP is the last page, so Next is swapped for Finish.
            showWizardNext = false;
            showWizardFinish = true;
            return newStep;
        }
        // --- smtp to ssl --------------------------------------------------------------------------------------------
        else if (oldStep.equals(FIRST_STEPS_WIZARD_TAB_SMTP) && newStep.equals(FIRST_STEPS_WIZARD_TAB_SSLCERT))
        {
            logger.debug("handleExternalLdapFlow() - step: smtp to ssl");

            // Going back from SMTP copies the submitted values straight from the request
            // parameters, using the form's client ids, into the SMTP bean.
            final HttpServletRequest request =
                    (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();

            final String host = request.getParameter("firstStepsWizardForm:systemSettingsSmtpHost");
            smtpSettingsBean.setSmtpHost(host);

            final String connType =
                    request.getParameter("firstStepsWizardForm:systemSettingsSmtpSelectConnectionType_input");
            // The connection type selection's submitted value is parsed as the SMTP port. When the
            // parameter is absent, the bean's port is left unchanged.
            if (connType != null)
            {
                smtpSettingsBean.setSmtpPort(Integer.valueOf(connType));
            }

            final String user = request.getParameter("firstStepsWizardForm:systemSettingsSmtpUser");
            smtpSettingsBean.setSmtpUser(user);

            final String password = request.getParameter("firstStepsWizardForm:systemSettingsSmtpPassword");
            smtpSettingsBean.setSmtpPassword(password);

            final String originator =
                    request.getParameter("firstStepsWizardForm:systemSettingsSmtpEmailOriginator");
            smtpSettingsBean.setSmtpEmailOriginator(originator);

            final String originatorName =
                    request.getParameter("firstStepsWizardForm:systemSettingsSmtpPersonalName");
            smtpSettingsBean.setSmtpPersonalName(originatorName);

            final String sendErrorMails =
                    request.getParameter("firstStepsWizardForm:systemSettingsSmtpEmailErrorMailsChlBox_input");
            // The checkbox counts as checked only when its submitted value ends with "on". A
            // missing parameter means unchecked.
            final boolean errorMails = sendErrorMails == null ? false : sendErrorMails.endsWith("on");
            smtpSettingsBean.setSmtpErrorMailsActive(errorMails);

            // Recipients are not read from the request; they are the ones already held in the SMTP
            // bean. When host, originator or recipients are missing, the values stay only in the
            // bean.
            if (host == null || host.isEmpty() || originator == null || originator.isEmpty()
                || smtpSettingsBean.getSmtpEmailRecipients() == null ||
                smtpSettingsBean.getSmtpEmailRecipients().isEmpty())
            {
                // At least one of the fields required by the GUI is missing, so the settings are not saved.
            }
            else
            {
                smtpSettingsBean.onSaveSmtpSettings();
            }
            
            // Certificate warnings are reset and Next replaces Finish. The move is accepted by the
            // final return.
            sslCertsEmpty = false;
            sslCertsMax = false;

            showWizardNext = true;
            showWizardFinish = false;
        }
        // --- ssl to license -----------------------------------------------------------------------------------------
        else if (oldStep.equals(FIRST_STEPS_WIZARD_TAB_SSLCERT) && newStep.equals(FIRST_STEPS_WIZARD_TAB_LICENSE))
        {
            logger.debug("handleExternalLdapFlow() - step: ssl to license");

            // Coming back from SSL always shows Next on the license page, whatever the license
            // state.
            showWizardNext = true;
            showWizardFinish = false;

            return newStep;
        }
        // --- license to proxy ---------------------------------------------------------------------------------------
        else if (oldStep.equals(FIRST_STEPS_WIZARD_TAB_LICENSE) && newStep.equals(FIRST_STEPS_WIZARD_TAB_PROXY))
        {
            logger.debug("handleExternalLdapFlow() - step: license to proxy");
            showWizardNext = true;

            return newStep;
        }
        // --- proxy to welcome page ----------------------------------------------------------------------------------
        else if (oldStep.equals(FIRST_STEPS_WIZARD_TAB_PROXY) && newStep.equals(FIRST_STEPS_WIZARD_TAB_WELCOME))
        {
            logger.debug("handleExternalLdapFlow() - step: proxy to welcome page");
            // Back is hidden again on the welcome page.
            showWizardBack = false;

            return newStep;
        }

        // Reached by unhandled step pairs and by the two branches without their own return; the
        // requested tab is always accepted.
        return newStep;
    }

    /**
     * Finish action. It requires recipients, then saves SMTP, then seeds initial data, and hides
     * the wizard only if all of these succeed. Any failure leaves the wizard open.
     */
    public void onFinishFirstStepsWizardSettings()
    {
        logger.debug("onFinishFirstStepsWizardSettings()");
        
        // Same recipient rule as the SMTP page. The required-field error is attached to the
        // recipients component of the SMTP template.
        if (smtpSettingsBean.getSmtpEmailRecipients() == null || smtpSettingsBean.getSmtpEmailRecipients().isEmpty())
        {
            // The GUI forces the user to add at least one recipient email address, raise an error, because
            // they haven't been filled out.
            Utilities.addErrorToComponent("smtpSettingsTemplate:systemSettingsSmtpEmailRecipients",
                                          "javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED",
                                          FacesMessage.SEVERITY_ERROR);           
        }
        else
        {
            // If the SMTP bean reports a failed save, nothing else happens and the wizard stays
            // visible.
            final boolean saveSuccess = smtpSettingsBean.onSaveSmtpSettings();
            if (!saveSuccess)
            {
                return;
            }
            try
            {
                // Each of the four declared exceptions from seeding adds error_occurred and
                // returns before the wizard is hidden.
                createInitialDataIfNeeded();
            }
            catch (PersistenceOperationException e1)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                                            FacesMessage.SEVERITY_ERROR);
                return;
            }
            catch (ConcurrentModificationException e1)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                                            FacesMessage.SEVERITY_ERROR);
                return;
            }
            catch (NoSuchAlgorithmException e)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                                            FacesMessage.SEVERITY_ERROR);
                return;
            }
            catch (NonUniqueException e)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                                            FacesMessage.SEVERITY_ERROR);
                return;
            }
            // The hidden state is set on this bean and also passed to the server information.
            showWizard = false;
            serverInfo.setShowFirstStepsWizard(showWizard);

            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                                                FacesMessage.SEVERITY_INFO);
        }
    }

    /**
     * Seeds recommended store-link apps on the MTA customer, but only when it has no managed
     * objects at all. Once anything exists, repeated finishes create nothing. It creates four
     * Android link apps, which are unmanaged, and three iOS link apps, which are managed. Each app
     * is saved under the session user.
     */
    private void createInitialDataIfNeeded() throws ConcurrentModificationException, PersistenceOperationException,
        NoSuchAlgorithmException, NonUniqueException
    {
        Customer mtaCustomer = customerService.get(Customer.MTA_CUSTOMER_ID);
        // The check uses the MTA customer's managed objects, not those of the session's customer.
        if (mtaCustomer.getManagedObjects().size() == 0)
        {
            logger.debug("no managed objects found, seems to be the very first start, creating initial data.");

            logger.debug("creating initial Android apps");
            // Android entries are created with managed set to false.
            App appAuthenticator = createAppForMta(mtaCustomer, AppType.androidLink, OsPlatform.android, RECOMMENDED, false);
            fillAppData(appAuthenticator, DALVAVIO_AUTHENTICATOR, DALVAVIO_AUTHENTICATOR_DESCRIPTION, GOOGLE_PLAY,
                        DALVAVIO_AUTHENTICATOR_IDENTIFIER_ANDROID, DALVAVIO_AUTHENTICATOR_URL_ANDROID);
            applicationService.save(appAuthenticator, sessionInformation.getUserName());

            App appMobileSecurity = createAppForMta(mtaCustomer, AppType.androidLink, OsPlatform.android, RECOMMENDED, false);
            fillAppData(appMobileSecurity, DALVAVIO_MOBILE_SECURITY, DALVAVIO_MOBILE_SECURITY_DESCRIPTION, GOOGLE_PLAY,
                        DALVAVIO_MOBILE_SECURITY_IDENTIFIER_ANDROID, DALVAVIO_MOBILE_SECURITY_URL_ANDROID);
            applicationService.save(appMobileSecurity, sessionInformation.getUserName());

            App appSecureWorkspace = createAppForMta(mtaCustomer, AppType.androidLink, OsPlatform.android, RECOMMENDED, false);
            fillAppData(appSecureWorkspace, DALVAVIO_SECURE_WORKSPACE,
                        DALVAVIO_SECURE_WORKSPACE_AND_DALVAVIO_MOBILE_ENCRYPTION_DESCRIPTION, GOOGLE_PLAY,
                        DALVAVIO_SECURE_WORKSPACE_IDENTIFIER_ANDROID, DALVAVIO_SECURE_WORKSPACE_URL_ANDROID);
            applicationService.save(appSecureWorkspace, sessionInformation.getUserName());
            
            App appSecureEmail = createAppForMta(mtaCustomer, AppType.androidLink, OsPlatform.android, RECOMMENDED, false);
            fillAppData(appSecureEmail, DALVAVIO_SECURE_EMAIL, DALVAVIO_SECURE_EMAIL_DESCRIPTION, GOOGLE_PLAY,
                        DALVAVIO_SECURE_EMAIL_IDENTIFIER_ANDROID, DALVAVIO_SECURE_EMAIL_URL_ANDROID);
            applicationService.save(appSecureEmail, sessionInformation.getUserName());

            logger.debug("creation of initial Android apps finished");
            logger.debug("creating initial iOS apps");

            // iOS entries are created with managed set to true.
            App iOSAppAuthenticator = createAppForMta(mtaCustomer, AppType.iosLink, OsPlatform.ios, RECOMMENDED, true);
            fillAppData(iOSAppAuthenticator, DALVAVIO_AUTHENTICATOR, DALVAVIO_AUTHENTICATOR_DESCRIPTION, APP_STORE,
                        DALVAVIO_AUTHENTICATOR_IDENTIFIER_IOS, DALVAVIO_AUTHENTICATOR_URL_IOS);
            applicationService.save(iOSAppAuthenticator, sessionInformation.getUserName());

            App iOSAppSecureWorkspace = createAppForMta(mtaCustomer, AppType.iosLink, OsPlatform.ios, RECOMMENDED, true);
            fillAppData(iOSAppSecureWorkspace, DALVAVIO_SECURE_WORKSPACE,
                        DALVAVIO_SECURE_WORKSPACE_AND_DALVAVIO_MOBILE_ENCRYPTION_DESCRIPTION, APP_STORE,
                        DALVAVIO_SECURE_WORKSPACE_IDENTIFIER_IOS, DALVAVIO_SECURE_WORKSPACE_URL_IOS);
            applicationService.save(iOSAppSecureWorkspace, sessionInformation.getUserName());
            
            App iOSAppSecureEmail = createAppForMta(mtaCustomer, AppType.iosLink, OsPlatform.ios, RECOMMENDED, true);
            fillAppData(iOSAppSecureEmail, DALVAVIO_SECURE_EMAIL, DALVAVIO_SECURE_EMAIL_DESCRIPTION, APP_STORE,
                        DALVAVIO_SECURE_EMAIL_IDENTIFIER_IOS, DALVAVIO_SECURE_EMAIL_URL_IOS);
            applicationService.save(iOSAppSecureEmail, sessionInformation.getUserName());

            logger.debug("creation of initial iOS apps finished");
            logger.debug("creation of initial data finished.");
        }
        else
        {
            logger.debug("managed objects found, not creating initial data.");
        }
    }

    /**
     * Builds an unsaved app owned by and assigned only to the MTA customer. It starts with an
     * empty list of recommended device groups and all OS entries listed for the platform. For
     * Android, the container-only install property is set to the parsed form of false.
     */
    private App createAppForMta(Customer mtaCustomer, AppType appType, OsPlatform platform, String category,
            Boolean managed)
    {
        List<Customer> assignedCustomers = new ArrayList<>();
        assignedCustomers.add(mtaCustomer);
        App app = new App();
        app.setCustomer(mtaCustomer);
        app.setAppType(appType);
        app.setCategory(category);
        app.setManaged(managed);
        // loadOss can throw, which aborts the whole seeding run.
        app.setOss(loadOss(platform));
        app.setAssignedRecommendedDeviceGroups(new ArrayList<>());
        app.setAssignedCustomers(assignedCustomers);
        if (OsPlatform.android.equals(platform))
        {
            app.setProperty("AndroidAppContainerOnlyInstall", BooleanParser.parseStringNumber(false));
        }

        return app;
    }

    /**
     * Sets the display and store fields. For each call here, the version argument is a store label
     * constant.
     */
    private void fillAppData(App app, String name, String description, String version,
            String identifier, String fileUrl)
    {
        app.setName(name);
        app.setDescription(description);
        app.setVersion(version);
        app.setIdentifier(identifier);
        app.setFileUrl(fileUrl);
    }

    /**
     * Logs the failure with the session user name and rethrows unchanged. Because this method has
     * no throws clause, both exceptions are unchecked and reach onFinishFirstStepsWizardSettings
     * through createInitialDataIfNeeded.
     */
    private List<Os> loadOss(OsPlatform appPlatform)
    {
        List<Os> oss = null;

        try
        {
            oss = osService.list(appPlatform);
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not load os list for " + sessionInformation.getUserName() + " - database error");
            throw e;
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not load os list for " + sessionInformation.getUserName() + " - concurrency issue");
            throw e;
        }

        return oss;
    }

    /**
     * Activates an advanced license. It checks the key, reloads the customer, sends the key with
     * the customer's id, name, customer-specific server URL and used-license count, then maps a
     * rejected status to a localized message. On acceptance it writes the advanced properties to
     * the customer, saves it and runs the state check.
     */
    public void onAddAdvancedLicense()
    {
    	logger.debug("onAddFirstStepsAdvancedLicense()");

    	// An empty or null key is reported and no request is made.
    	if( advancedLicenseKey == null || advancedLicenseKey.length() == 0 ){
    		Utilities.addGlobalMessageToContext("license_module_key_not_given",
    				"license_module_key_not_given",
    				FacesMessage.SEVERITY_ERROR);
    		return;
    	}
    	else{
    		// The whole key must match six groups of five word characters joined by hyphens. For
    		// example "ABCDE-12345-FGHIJ-KLMNO-PQRST-UVWXY" is accepted, while five groups or a
    		// group of four characters is rejected.
    		if( !advancedLicenseKey.matches("(\\w{5})(-\\w{5}){5}") ){
    			Utilities.addGlobalMessageToContext("license_module_key_format_mismatch",
    					"license_module_key_format_mismatch",
    					FacesMessage.SEVERITY_ERROR);
    			return;
    		}

    		// The properties set below go onto a freshly loaded customer before saveCustomer
    		// writes it.
    		reloadCustomer();

    		try {

    			final Long tmpUsedLicenses = new Long(licenseList.countUsedLicenses());

    			licenseActivator.setCustomerId(customer.getCustomerId());
    			licenseActivator.setCustomerName(customer.getName());
    			// The server URL comes from getCustomerizedUrl, given the global server FQDN, the
    			// customer's own core.ServerFqdn property and the global FQDN again. The standard
    			// path sends the global FQDN directly.
    			licenseActivator.setServerUrl(MdmUtils.getCustomerizedUrl(mdmSystemConfig.getCoreServerFqdn(), customer.getPropertyValue("core.ServerFqdn"), mdmSystemConfig.getCoreServerFqdn()));
    			licenseActivator.setModule("smsec");
    			licenseActivator.setLicenseKey(advancedLicenseKey);
    			licenseActivator.setUsedLicenses(tmpUsedLicenses);
    			licenseActivator.setAdvanced(true);

    			// A false result means the request was not sent. Connection failures come as
    			// HttpLicenseActivatorException instead.
    			if( licenseActivator.sendLicense() ){

    				final InfoResponse licenseInfo = licenseActivator.getResponseXml();

    				// Status 0 means accepted; any other status is treated as a rejection.
    				if( licenseInfo.getStatus().intValue() != 0 ){

    					final String errorReason = licenseInfo.getErrorReason();
    					logger.warn("could not verify advanced license: status "+
    							licenseInfo.getStatus() +
    							" errorReason: "+
    							errorReason );

    					// Only these reason strings get a specific message. Any other reason is
    					// only logged at warn level, and the method still returns without changes.
    					if( errorReason.equals("READ DATA ERROR") ){
    						Utilities.addGlobalMessageToContext("license_module_error_read_data_error",
    								"license_module_error_read_data_error",
    								FacesMessage.SEVERITY_ERROR);
    					}
    					else if(  errorReason.equals("INVALID TOKEN") ){
    						Utilities.addGlobalMessageToContext("license_module_error_invalid_token",
    								"license_module_error_invalid_token",
    								FacesMessage.SEVERITY_ERROR);
    					}
    					else if(  errorReason.equals("TOKENENTRY NOT VALID") ){
    						Utilities.addGlobalMessageToContext("license_module_error_tokenentry_not_valid",
    								"license_module_error_tokenentry_not_valid",
    								FacesMessage.SEVERITY_ERROR);
    					}
    					else if(  errorReason.equals("TOKENENTRY EXPIRED") ){
    						Utilities.addGlobalMessageToContext("license_module_error_tokenentry_expired",
    								"license_module_error_tokenentry_expired",
    								FacesMessage.SEVERITY_ERROR);
    					}
    					else if(  errorReason.equals("MAXIMUM REGISTERS REACHED") ){
    						Utilities.addGlobalMessageToContext("license_module_error_maximum_registers_reached",
    								"license_module_error_maximum_registers_reached",
    								FacesMessage.SEVERITY_ERROR);
    					}
    					else if(  errorReason.equals("INTERNAL ERROR") ){
    						Utilities.addGlobalMessageToContext("license_module_error_internal_error",
    								"license_module_error_internal_error",
    								FacesMessage.SEVERITY_ERROR);
    					}
    					else if(  errorReason.equals("MODULE INVALID") ){
    						Utilities.addGlobalMessageToContext("license_module_error_module_invalid",
    								"license_module_error_module_invalid",
    								FacesMessage.SEVERITY_ERROR);
    					}

    					return;

    				}
    				else
    				{

    					logger.info("received advanced license info from license server");

    					// set advanced license properties
    					advancedNumberOfLicenses = standardNumberOfLicenses;
    					advancedActiveLicenseKey = advancedLicenseKey;
    					// The stored count is "0" when the response carries no licenses, otherwise
    					// the standard count as text. For example, standard "25" with licenses
    					// present stores "25".
    					if (licenseInfo.getLicenses() == null)
    					{
    					    customer.setProperty("serverLicense.advanced.numberOfLicenses", "0");
    					}
    					else
    					{
    					    customer.setProperty("serverLicense.advanced.numberOfLicenses", String.valueOf(standardNumberOfLicenses));    					    
    					}
    					// The response's validity date is stored only on the customer. The
    					// advancedLicenseValidUntil field keeps its earlier value.
    					customer.setProperty("serverLicense.advanced.licenseValidUntil", licenseInfo.getValidUntil());
    					customer.setProperty("serverLicense.advanced.licenseActiveKey", advancedActiveLicenseKey);
    					customer.setAdvancedLicense(true);
    					advancedLicenseActive = true;

    					// Clearing the input and showing Next lets the user continue past the
    					// license page.
    					advancedLicenseKey = "";
    					showWizardNext = true;

    					saveCustomer();
    					transitionStateTools.checkState(0);
    					return;
    				}

    			}else{

    				Utilities.addGlobalMessageToContext("license_module_key_not_send",
    						"license_module_key_not_send",
    						FacesMessage.SEVERITY_ERROR);
    				return;

    			}

    		}catch( HttpLicenseActivatorException e ){
    			logger.error("onAddAdvancedLicense() - Exception occurred: ", e);
    			Utilities.addGlobalMessageToContext("license_module_error_could_not_connect",
    					"license_module_error_could_not_connect",
    					FacesMessage.SEVERITY_ERROR);
    			return;
    		}

    	}

    }
    /**
     * Activates a standard license. It uses customer id 0, the global FQDN and the non-advanced
     * flag. On acceptance the response's license data is Base64-decoded as UTF-8, split into lines
     * and turned into exactly eleven key-value pairs, which are all written to the system
     * configuration. The count, validity date and license token are then updated from them.
     */
    public void onAddStandardLicense()
    {
        logger.debug("onAddFirstStepsStandardLicense()");
        // try to save standard license key
        if( standardLicenseKey == null || standardLicenseKey.length() == 0 ){
            Utilities.addGlobalMessageToContext("license_module_key_not_given",
                    "license_module_key_not_given",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }
        else{
            if( !standardLicenseKey.matches("(\\w{5})(-\\w{5}){5}") ){
                Utilities.addGlobalMessageToContext("license_module_key_format_mismatch",
                        "license_module_key_format_mismatch",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

            reloadCustomer();

            // call license backend
            try{

                final Long tmpUsedLicenses = new Long(licenseList.countUsedLicenses());

                // The standard activation always sends customer id 0, unlike the advanced one,
                // which sends the session customer's id.
                licenseActivator.setCustomerId(0L);
                licenseActivator.setCustomerName(customer.getName());
                licenseActivator.setServerUrl(mdmSystemConfig.getCoreServerFqdn());
                licenseActivator.setModule("smc");
                licenseActivator.setLicenseKey(standardLicenseKey);
                licenseActivator.setUsedLicenses(tmpUsedLicenses);
                licenseActivator.setAdvanced(false);

                if( licenseActivator.sendLicense() ){

                    final InfoResponse infoResponse = licenseActivator.getResponseXml();

                    if( infoResponse.getStatus().intValue() != 0 ){

                        final String errorReason = infoResponse.getErrorReason();
                        logger.warn("could not verify standard license: status "+
                                infoResponse.getStatus() +
                                " errorReason: "+
                                errorReason );

                        if( errorReason.equals("READ DATA ERROR") ){
                            Utilities.addGlobalMessageToContext("license_module_error_read_data_error",
                                    "license_module_error_read_data_error",
                                    FacesMessage.SEVERITY_ERROR);
                        }
                        else if(  errorReason.equals("INVALID TOKEN") ){
                            Utilities.addGlobalMessageToContext("license_module_error_invalid_token",
                                    "license_module_error_invalid_token",
                                    FacesMessage.SEVERITY_ERROR);
                        }
                        else if(  errorReason.equals("TOKENENTRY NOT VALID") ){
                            Utilities.addGlobalMessageToContext("license_module_error_tokenentry_not_valid",
                                    "license_module_error_tokenentry_not_valid",
                                    FacesMessage.SEVERITY_ERROR);
                        }
                        else if(  errorReason.equals("TOKENENTRY EXPIRED") ){
                            Utilities.addGlobalMessageToContext("license_module_error_tokenentry_expired",
                                    "license_module_error_tokenentry_expired",
                                    FacesMessage.SEVERITY_ERROR);
                        }
                        else if(  errorReason.equals("MAXIMUM REGISTERS REACHED") ){
                            Utilities.addGlobalMessageToContext("license_module_error_maximum_registers_reached",
                                    "license_module_error_maximum_registers_reached",
                                    FacesMessage.SEVERITY_ERROR);
                        }
                        else if(  errorReason.equals("INTERNAL ERROR") ){
                            Utilities.addGlobalMessageToContext("license_module_error_internal_error",
                                    "license_module_error_internal_error",
                                    FacesMessage.SEVERITY_ERROR);
                        }else if(  errorReason.equals("MODULE INVALID") ){
                            Utilities.addGlobalMessageToContext("license_module_error_module_invalid",
                                    "license_module_error_module_invalid",
                                    FacesMessage.SEVERITY_ERROR);
                        }

                        return;

                    }else{

                        logger.info("received standard license info from license server");

                        String infoString = null;
                        try
                        {
                            // The license data arrives Base64-encoded and is decoded as UTF-8
                            // text.
                            infoString = new String(Base64.decodeBase64(infoResponse.getLicensesql()), "UTF-8");
                        }
                        catch(UnsupportedEncodingException e)
                        {
                           logger.error("could not create licenseSql, UTF-8 encoding unavailable", e);
                           Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                           return;
                        }

                        // Empty decoded data skips parsing and leaves the license fields
                        // unchanged, but the customer is still saved and the state check still
                        // runs.
                        if(!infoString.isEmpty())
                        {
                            try
                            {
                                String[] lines = infoString.split("\n");
                                Map<String, String> map = licenseActivator.getKeyValueMap(lines);

                                // The size is checked before any entry is written, so data without
                                // exactly eleven pairs writes nothing and is reported as
                                // error_occurred.
                                if ( map.size() != 11 )
                                {
                                    throw new Exception("license size incorrect");
                                }

                                String tmp_2 = null;
                                String tmp_4 = null;

                                // Every pair is written to the configuration. The two keys built
                                // from byte arrays are also captured for deriving the count and
                                // date.
                                for(Map.Entry<String, String> entry : map.entrySet()) {

                                    if(entry.getKey().equals(new String(new byte[]{0x6c,0x69,0x63,0x5f,0x32})))
                                        tmp_2 = entry.getValue();

                                    if(entry.getKey().equals(new String(new byte[]{0x6c,0x69,0x63,0x5f,0x34})))
                                        tmp_4 = entry.getValue();

                                    mdmSystemConfig.setConfiguration(entry.getKey(), entry.getValue(),
                                            sessionInformation.getUserName());
                                }

                                // If either captured key was absent, its value stays null and is
                                // passed as null to the derivation.
                                standardLicenseValidUntil = MdmUtils.getAboutValidDate(tmp_2,tmp_4);
                                standardNumberOfLicenses = MdmUtils.getAboutNumber(tmp_2, tmp_4);

                                standardLicenseActive = true;
                                standardActiveLicenseKey = standardLicenseKey;

                                // The accepted key is recorded as the license token, and the input
                                // field is cleared afterwards.
                                mdmSystemConfig.setConfiguration("config.core.LicenseToken",
                                                                 standardActiveLicenseKey,
                                                                 sessionInformation.getUserName());

                                standardLicenseKey = "";

                                showWizardNext = true;
                            }
                            catch(Exception e)
                            {
                                logger.error("could not parse license", e);
                                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                                                    FacesMessage.SEVERITY_ERROR);
                                return;
                            }
                        }

                        saveCustomer();
                        transitionStateTools.checkState(0);
                        return;
                    }

                }else{

                    Utilities.addGlobalMessageToContext("license_module_key_not_send",
                            "license_module_key_not_send",
                            FacesMessage.SEVERITY_ERROR);
                    return;

                }

            }catch( HttpLicenseActivatorException e ){
                logger.error("onAddStandardLicense() - Exception occurred: ", e);
                Utilities.addGlobalMessageToContext("license_module_error_could_not_connect",
                        "license_module_error_could_not_connect",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }

        }
    }
    
    /**
     * Requests a trial license. It POSTs a JSON body with the server FQDN, the MAC address and the
     * escaped trial email to the evaluation server URL, then reads the plain-text reply as
     * key-value lines. Eleven pairs must be present, as in the standard path but without Base64.
     * On success both the standard and the advanced license are marked active with key "TRIAL",
     * and the advanced fields and customer properties copy the standard count and date.
     */
    public void onConfirmRequestTrialLicense()
    {
        logger.debug("onConfirmRequestTrialLicense()");

        reloadCustomer();

        final String targetURL = mdmSystemConfig.getCoreSmcModuleEvalServerUrl();

        // Only the email is escaped. For example, an email typed as a"b@host becomes a\"b@host
        // inside the JSON string; the FQDN and MAC are inserted as they are.
        final String params = "{\"url\":\""+ mdmSystemConfig.getCoreServerFqdn() +"\", \"mac\":\""+ MdmUtils.getMacAddress() +"\", \"mail\":\""+
                escapeJson(standardLicenseTrialEmail)+"\"}";

        HttpURLConnection connection = null;
        BufferedReader reader = null;
        StringBuilder response = null;

        try {

            connection = httpConnectionFactory.openHttpConnection(targetURL, false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/json");
            // Content-Length is the UTF-8 byte count of the body.
            connection.setRequestProperty("Content-Length", String.valueOf(StringUtils.getBytesUtf8(params).length) );
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

            wr.writeBytes(params);
            wr.flush();
            wr.close();

            InputStream is = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            response = new StringBuilder();
            String read;

            // Each line is appended with a trailing newline, so the split below recovers the same
            // lines. The final empty piece is dropped because String.split removes trailing empty
            // strings.
            while((read = reader.readLine()) != null)
            {
                response.append(read);
                response.append('\n');
            }

            try {
                final String responseString = response.toString();

                String[] lines = responseString.split("\n");
                Map<String, String> map = licenseActivator.getKeyValueMap(lines);

                // As in the standard path, the eleven-pair check runs before any configuration
                // write.
                if ( map.size() != 11 )
                {
                    throw new Exception("license size incorrect");
                }

                String tmp_2 = null;
                String tmp_4 = null;

                for(Map.Entry<String, String> entry : map.entrySet()) {

                    if(entry.getKey().equals(new String(new byte[]{0x6c,0x69,0x63,0x5f,0x32})))
                        tmp_2 = entry.getValue();

                    if(entry.getKey().equals(new String(new byte[]{0x6c,0x69,0x63,0x5f,0x34})))
                        tmp_4 = entry.getValue();

                    mdmSystemConfig.setConfiguration(entry.getKey(), entry.getValue(),
                            sessionInformation.getUserName());
                }

                standardLicenseValidUntil = MdmUtils.getAboutValidDate(tmp_2,tmp_4);
                standardNumberOfLicenses = MdmUtils.getAboutNumber(tmp_2, tmp_4);

                // A trial sets both license keys to "TRIAL", so a later init recognizes the trial
                // through the stored token.
                advancedActiveLicenseKey = "TRIAL";

                standardLicenseActive = true;
                standardActiveLicenseKey = "TRIAL";

                advancedLicenseActive   = true;
                licenseTrial = true;

                mdmSystemConfig.setConfiguration("config.core.LicenseToken",
                        standardActiveLicenseKey,
                        sessionInformation.getUserName());
                // The customer's advanced properties mirror the standard count and key. The
                // validity date is stored as epoch milliseconds in text form.
                customer.setProperty("serverLicense.advanced.numberOfLicenses", standardNumberOfLicenses);
                customer.setProperty("serverLicense.advanced.licenseActiveKey", advancedActiveLicenseKey);    
                customer.setProperty("serverLicense.advanced.licenseValidUntil", String.valueOf(standardLicenseValidUntil.getTime()));
                customer.setAdvancedLicense(advancedLicenseActive);
            
                // set advanced license properties
                advancedNumberOfLicenses = standardNumberOfLicenses;
                advancedLicenseValidUntil = standardLicenseValidUntil;
                
                showWizardNext = true;

                saveCustomer();
                transitionStateTools.checkState(0);
            }
            catch(Exception e)
            {
                logger.error("could not parse license", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                                                    FacesMessage.SEVERITY_ERROR);
                return;
            }

        } catch (Exception e) {
            logger.error("could not connect to trial server", e);
            Utilities.addGlobalMessageToContext("license_module_error_could_not_connect",
                    "license_module_error_could_not_connect",
                    FacesMessage.SEVERITY_ERROR);
            return;
        } finally {
            // The disconnect and the reader close each have their own try, so a failure in one
            // does not skip the other.
            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception e)
                {
                    logger.warn("could not close connection", e);
                }
            }
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                    logger.warn("could not close reader", e);
                }
            }
        }
        
    }

    // escapes backslashes and quotes so the value can be embedded in a JSON string literal
    private static String escapeJson(final String value)
    {
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again. For example a\b"c becomes a\\b\"c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Saves the session's customer. On a concurrent modification it reloads the customer and
     * always reports could_not_save. If the customer no longer exists, MTA accounts fall back to
     * the MTA customer; other accounts are sent to the index page and their session is
     * invalidated. Other failures are logged and reported as could_not_save.
     */
    private void saveCustomer()
    {
        try
        {
            // A successful save adds general_modifications_saved; each failure path below adds
            // could_not_save instead.
            customerService.save(customer);
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved",
                                                FacesMessage.SEVERITY_INFO);
        }
        catch (final ConcurrentModificationException cme)
        {
            logger.warn("could not save customer \"" + customer + "\"", cme);
            try
            {
                // Replacing the field with the stored version drops the property changes that
                // failed to save.
                customer = customerService.get(sessionInformation.getCustomerId());
            }
            catch (final ObjectNotFoundException ex)
            {
                logger.error("could not find customer with id " + sessionInformation.getCustomerId(), ex);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                if (sessionInformation.isMtaAccount())
                {
                    // For MTA accounts the session switches to the MTA customer and stays alive;
                    // other accounts lose their session.
                    sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                }
                else
                {
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                }
            }
            catch (final PersistenceOperationException e)
            {
                logger.error("could not find customer with id " + sessionInformation.getCustomerId()
                    + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            }
            // Added after every reload outcome, so a concurrent modification always reports
            // could_not_save.
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        }
        catch (final Exception e)
        {
            logger.error("could not save customer \"" + customer + "\"", e);
            Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Replaces the field with the stored customer. On either failure it adds a message and leaves
     * the previous reference, possibly null, in place.
     */
    private void reloadCustomer()
    {
        try
        {
            customer = customerService.get(sessionInformation.getCustomerId());
        }
        catch (final PersistenceOperationException e)
        {
            logger.error("could not load customer with id " + sessionInformation.getCustomerId()
                + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
        catch (final ObjectNotFoundException e)
        {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Cuts both the current time and the validity time to midnight in the default time zone, then
     * calls the license expired only when its day is strictly earlier. For example, a license
     * valid until today at 09:00, checked at 17:00, gives two equal dates and is not expired; one
     * valid until yesterday is.
     */
    private boolean isLicenseExpired(final Long licenseValidityTime)
    {
        final Calendar tmpSystemTime = Calendar.getInstance();
        tmpSystemTime.setTimeInMillis(System.currentTimeMillis());
        tmpSystemTime.set(Calendar.HOUR, 0);
        // HOUR_OF_DAY is cleared as well as HOUR, so the result is midnight whatever the AM/PM
        // field holds.
        tmpSystemTime.set(Calendar.HOUR_OF_DAY, 0);
        tmpSystemTime.set(Calendar.MINUTE, 0);
        tmpSystemTime.set(Calendar.SECOND, 0);
        tmpSystemTime.set(Calendar.MILLISECOND, 0);

        final Calendar tmpLicenseTime = Calendar.getInstance();
        tmpLicenseTime.setTimeInMillis(licenseValidityTime);
        tmpLicenseTime.set(Calendar.HOUR, 0);
        tmpLicenseTime.set(Calendar.HOUR_OF_DAY, 0);
        tmpLicenseTime.set(Calendar.MINUTE, 0);
        tmpLicenseTime.set(Calendar.SECOND, 0);
        tmpLicenseTime.set(Calendar.MILLISECOND, 0);

        return tmpLicenseTime.before(tmpSystemTime);
    }

    /**
     * A missing advanced validity date counts as expired.
     */
    public boolean isAdvancedLicenseExpired()
    {
        if (advancedLicenseValidUntil != null)
        {
            return isLicenseExpired(advancedLicenseValidUntil.getTime());
        }
        return true;
    }

    /**
     * A missing standard validity date counts as expired.
     */
    public boolean isStandardLicenseExpired()
    {
        if (standardLicenseValidUntil != null)
        {
            return isLicenseExpired(standardLicenseValidUntil.getTime());
        }
        return true;
    }

    /**
     * JSF validator for the SMTP host field. The character class admits letters, digits,
     * underscore, dot, hyphen and a literal asterisk, and an empty value passes. For example
     * "mail-01.corp.local" passes, while "host:587" or "smtp host" raises the localized host
     * error.
     */
    public void isSmtpHostValid(final FacesContext ctx, final UIComponent component, final Object value)
        throws ValidatorException
    {
        final String host = value.toString();
        if (!host.matches("[\\w*\\d*\\.\\-]*"))
        {
            throw new ValidatorException(new FacesMessage(Utilities
                .getLocalizedMessage("user_settings_smtp_hostError")));
        }
    }

    /**
     * Fetches the certificate chain on port 443 of localhost and of the configured server FQDN,
     * through the configured proxy, and keeps the first certificate of each chain keyed by
     * fingerprint. The same certificate served by both hosts is therefore stored once. A failure
     * on one host does not stop the other.
     */
    public void onDiscoverSSLCertificates()
    {
        logger.debug("onDiscoverSSLCertificates()");

        final Map<String, CertInfo> discovered = new HashMap<>();
        final List<String> hostNames = new ArrayList<>();
        hostNames.add("localhost");
        hostNames.add(mdmSystemConfig.getCoreServerFqdn());

        for (final String hostName : hostNames)
        {
            try
            {
                final List<X509Certificate> tmp =
                    CertTools.queryCertificates(hostName, 443, mdmSystemConfig.getCoreHttpProxy());
                if (tmp != null && !tmp.isEmpty())
                {
                    final CertInfo ci = CertInfo.fromCertificate(tmp.get(0));
                    discovered.put(ci.getFingerprint(), ci);
                }
            }
            catch (final SocketTimeoutException | ConnectException | UnknownHostException e)
            {
                Utilities.addGlobalMessageToContext("user_settings_sslcerts_autoDiscover_failed",
                                                    "user_settings_sslcerts_autoDiscover_failed",
                                                    FacesMessage.SEVERITY_ERROR);
                logger.error("could not connect to discover SSL certificates of host \"" + hostName
                    + "\", reason: " + e.getMessage());
            }
            catch (final SSLHandshakeException e)
            {
                // Handshake failures are only logged and add no message.
                logger.warn("ssl handshake exception on host \"" + hostName + "\"");
            }
            catch (final Exception e)
            {
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                logger.error("could not discover SSL certificates of host \"" + hostName + "\"", e);
            }
        }

        if (sslCertificates == null)
        {
            sslCertificates = new HashMap<>();
        }
        // The empty warning is cleared only when something was found. The four-certificate limit
        // is not checked here but when the SSL page is left.
        if (!discovered.isEmpty())
        {
            sslCertsEmpty = false;
        }
        // Merged into the existing map. A discovered certificate replaces an entry with the same
        // fingerprint, unlike an upload, which rejects duplicates.
        sslCertificates.putAll(discovered);
    }

    public void onUploadSSLCertificate(final FileUploadEvent event)
    {
        logger.debug("onUploadSSLCertificate()");

        if (sslCertificates == null)
        {
            sslCertificates = new HashMap<>();
        }

        // A missing file is only logged. A zero-size file gets a user message.
        if (event.getFile() == null)
        {
            logger.error("onUploadSSLCertificate() - uploadedFile is null");
            return;
        }
        if (event.getFile().getSize() == 0)
        {
            Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }

        InputStream in = null;
        try
        {
            in = event.getFile().getInputstream();
            // The buffer is sized from the reported file size, so the copy loop expects the stream
            // to deliver no more bytes than that. More would raise an index exception and end in
            // the general catch as error_occurred.
            final byte[] uploadedBytes = new byte[(int) event.getFile().getSize()];

            logger.debug("uploaded ssl certificate size is " + event.getFile().getSize());

            int read = 0;
            int pos = 0;
            final byte[] buf = new byte[1024];
            while ((read = in.read(buf)) != -1)
            {
                System.arraycopy(buf, 0, uploadedBytes, pos, read);
                pos += read;
            }

            // try to read X509 certificate from uploaded attachment
            CertInfo info = null;
            try
            {
                // The bytes are first parsed as text. If that fails, they are Base64-encoded and
                // given to the same reader, and the upload is rejected only when both attempts
                // fail.
                info = CertInfo.readCertificate(new String(uploadedBytes));
            }
            catch (final Exception e)
            {
                try
                {
                    // try base 64 encoded one
                    info = CertInfo.readCertificate(Base64.encodeBase64String(uploadedBytes));
                }
                catch (final Exception ex)
                {
                    logger.warn("could not read x.509 certificate", ex);
                    Utilities.addGlobalMessageToContext("x509_cert_not_readable", "x509_cert_not_readable",
                                                        FacesMessage.SEVERITY_ERROR);
                    return;
                }
            }

            // Uploading a certificate whose fingerprint is already in the map is refused with a
            // message.
            if (sslCertificates.containsKey(info.getFingerprint()))
            {
                Utilities.addGlobalMessageToContext("certificate_alreadyExists", "certificate_alreadyExists",
                                                    FacesMessage.SEVERITY_ERROR);
                return;
            }

            // The certificate is added only in memory, hence the "please save" message. It is
            // saved when the user moves from the SSL page to SMTP.
            sslCertificates.put(info.getFingerprint(), info);

            sslCertsEmpty = false;

            Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
                                                FacesMessage.SEVERITY_INFO);
        }
        catch (final Exception e)
        {
            logger.error("onUploadSSLCertificate() - Exception occurred:", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (final Exception e)
                {
                    logger.warn("could not close input stream ", e);
                }
            }
        }
    }

    /**
     * A null fingerprint is ignored. An unknown fingerprint changes nothing but still shows the
     * "please save" message, and the removal is saved only on the SSL-to-SMTP transition.
     */
    public void onRemoveSSLCertificate(final String fingerprint)
    {
        logger.debug("onRemoveSSLCertificate()");
        if (fingerprint == null)
        {
            return;
        }

        sslCertificates.remove(fingerprint);
        Utilities.addGlobalMessageToContext("new_value_set_please_save", "new_value_set_please_save",
                                            FacesMessage.SEVERITY_INFO);
    }

    /**
     * Returns the same flag as isShowWizard under another property name.
     */
    public boolean isShowFirstStepsWizard()
    {
        return showWizard;
    }

    public boolean isShowWizard()
    {
        return showWizard;
    }

    public void setShowWizard(final boolean showWizard)
    {
        this.showWizard = showWizard;
    }

    public boolean isShowWizardBack()
    {
        return showWizardBack;
    }

    public void setShowWizardBack(final boolean showWizardBack)
    {
        this.showWizardBack = showWizardBack;
    }

    public boolean isShowWizardNext()
    {
        return showWizardNext;
    }

    public void setShowWizardNext(final boolean showWizardNext)
    {
        this.showWizardNext = showWizardNext;
    }

    public boolean isShowWizardFinish()
    {
        return showWizardFinish;
    }

    public void setShowWizardFinish(final boolean showWizardFinish)
    {
        this.showWizardFinish = showWizardFinish;
    }

    public String getHttpProxyHost()
    {
        return httpProxyHost;
    }

    public void setHttpProxyHost(final String httpProxyHost)
    {
        this.httpProxyHost = httpProxyHost;
    }

    public Integer getHttpProxyPort()
    {
        return httpProxyPort;
    }

    public void setHttpProxyPort(final Integer httpProxyPort)
    {
        this.httpProxyPort = httpProxyPort;
    }

    public boolean isHttpProxyActive()
    {
        return httpProxyActive;
    }

    public void setHttpProxyActive(final boolean httpProxyActive)
    {
        this.httpProxyActive = httpProxyActive;
    }

    public String getStandardLicenseKey()
    {
        return standardLicenseKey;
    }

    public void setStandardLicenseKey(final String standardLicenseKey)
    {
        this.standardLicenseKey = standardLicenseKey;
    }

    public Date getStandardLicenseValidUntil()
    {
        return standardLicenseValidUntil;
    }

    public void setStandardLicenseValidUntil(final Date standardLicenseValidUntil)
    {
        this.standardLicenseValidUntil = standardLicenseValidUntil;
    }

    public String getStandardNumberOfLicenses()
    {
        return standardNumberOfLicenses;
    }

    public void setStandardNumberOfLicenses(final String standardNumberOfLicenses)
    {
        this.standardNumberOfLicenses = standardNumberOfLicenses;
    }

    public String getStandardActiveLicenseKey()
    {
        return standardActiveLicenseKey;
    }

    public void setStandardActiveLicenseKey(final String standardActiveLicenseKey)
    {
        this.standardActiveLicenseKey = standardActiveLicenseKey;
    }

    public boolean isStandardLicenseActive()
    {
        return standardLicenseActive;
    }

    public void setStandardLicenseActive(final boolean standardLicenseActive)
    {
        this.standardLicenseActive = standardLicenseActive;
    }

    public String getStandardLicenseTrialEmail()
    {
        return standardLicenseTrialEmail;
    }

    public void setStandardLicenseTrialEmail(final String standardLicenseTrialEmail)
    {
        this.standardLicenseTrialEmail = standardLicenseTrialEmail;
    }

    public boolean isShowTrialLicenseDialog()
    {
        return showTrialLicenseDialog;
    }

    public void setShowTrialLicenseDialog(final boolean showTrialLicenseDialog)
    {
        this.showTrialLicenseDialog = showTrialLicenseDialog;
    }

    public Integer getStandardUsedLicenses()
    {
        return standardUsedLicenses;
    }

    public void setStandardUsedLicenses(final Integer standardUsedLicenses)
    {
        this.standardUsedLicenses = standardUsedLicenses;
    }

    public String getLicensedUrl()
    {
        return licensedUrl;
    }

    public void setLicensedUrl(final String licensedUrl)
    {
        this.licensedUrl = licensedUrl;
    }

    public boolean isLicenseTrial()
    {
        return licenseTrial;
    }

    public void setLicenseTrial(final boolean licenseTrial)
    {
        this.licenseTrial = licenseTrial;
    }

    public String getAdvancedLicenseKey()
    {
        return advancedLicenseKey;
    }

    public void setAdvancedLicenseKey(final String advancedLicenseKey)
    {
        this.advancedLicenseKey = advancedLicenseKey;
    }

    public Date getAdvancedLicenseValidUntil()
    {
        return advancedLicenseValidUntil;
    }

    public void setAdvancedLicenseValidUntil(final Date advancedLicenseValidUntil)
    {
        this.advancedLicenseValidUntil = advancedLicenseValidUntil;
    }

    public String getAdvancedNumberOfLicenses()
    {
        return advancedNumberOfLicenses;
    }

    public void setAdvancedNumberOfLicenses(final String advancedNumberOfLicenses)
    {
        this.advancedNumberOfLicenses = advancedNumberOfLicenses;
    }

    public String getAdvancedActiveLicenseKey()
    {
        return advancedActiveLicenseKey;
    }

    public void setAdvancedActiveLicenseKey(final String advancedActiveLicenseKey)
    {
        this.advancedActiveLicenseKey = advancedActiveLicenseKey;
    }

    public boolean isAdvancedLicenseActive()
    {
        return advancedLicenseActive;
    }

    public void setAdvancedLicenseActive(final boolean advancedLicenseActive)
    {
        this.advancedLicenseActive = advancedLicenseActive;
    }

    /**
     * Returns the map's live values view, or null when no map exists. Edits made through the view
     * change the map itself.
     */
    public Collection<CertInfo> getSslCertificates()
    {
        if (sslCertificates == null)
        {
            return null;
        }
        return sslCertificates.values();
    }

    /**
     * Discards its argument. The map changes only through init, certificate discovery, upload and
     * removal.
     */
    public void setSslCertificates(final Collection<CertInfo> sslCertificates)
    {
    }

    public boolean isSslCertsEmpty()
    {
        return sslCertsEmpty;
    }

    public void setSslCertsEmpty(final boolean sslCertsEmpty)
    {
        this.sslCertsEmpty = sslCertsEmpty;
    }

    public boolean isSslCertsMax()
    {
        return sslCertsMax;
    }

    public void setSslCertsMax(final boolean sslCertsMax)
    {
        this.sslCertsMax = sslCertsMax;
    }

    /**
     * The same limit of four that the SSL-to-SMTP transition enforces with its greater-than-four
     * check.
     */
    public int getMaxNumberOfSslCertificates()
    {
        return 4;
    }
}
