/*
 * Backs the JSF pages that show, create and edit an Android profile whose configuration is an XML
 * SMCProfile kept in an encrypted MdmFile. init decrypts and deserializes that file, wraps each
 * section of a recognized type in a ProfileSectionExtended inside smcProfileContainer, and fills
 * the matching form fields and display labels. Each section type has an init...Default or
 * init...FromProfile method that loads the form fields, and an onSave... listener that builds a
 * fresh section from those fields and adds it to the container or replaces the old one.
 * tmpProfileSectionExtended marks the section being edited: non-null means replace under its UUID,
 * null means add under a new random UUID. onSave then rebuilds the SMCProfile from the container,
 * serializes it to XML, encrypts it with a customer-specific key and persists the profile.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.android.afw;

import com.dalvavio.mobilecontrol.android.profile.AppList;
import com.dalvavio.mobilecontrol.android.profile.AppRuntimePermissions;
import com.dalvavio.mobilecontrol.android.profile.AppRuntimePermissionsList;
import com.dalvavio.mobilecontrol.android.profile.Parameter;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.adminui.comparators.SelectItemComparator;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileBaseBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputationUtils;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.SmcProfileContainer;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Because the bean is view scoped, the container, the section being edited and all form fields
 * carry over between postbacks of one view, so a listener can rely on fields set by an earlier
 * listener in the same view.
 */
@Named(value = "androidForWorkModelManager")
@ViewScoped
public class AndroidForWorkModelManager extends AndroidProfileBaseBean implements Serializable {

    /**
     * The HTTP and HTTPS prefixes are matched case-insensitively in onSaveEas and cut off the EAS
     * server address before it is split into host and path.
     */
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    private static final long serialVersionUID = 2047629693599429684L;

    /**
     * Key of the meta parameter that onSave fills with the profile version; the description key
     * below is filled the same way with the profile description.
     */
    private static final String SMCPROFILE_PARAM_VERSION = "version";
    private static final String SMCPROFILE_PARAM_DESCRIPTION = "description";
    /**
     * Used as the SMCProfile format version, as the version of a newly created profile and as the
     * version of every section this bean builds.
     */
    private static final String FORMAT_VERSION = "1";
    /**
     * MIME type handed to MdmFileUtilities together with the serialized XML when onSave builds the
     * stored file.
     */
    public static final String MIMETYPE_SMCPROFILE = "application/xml";
    /**
     * Substituted in uploadCertificate when the upload reports a null or empty content type.
     */
    private static final String MIMETYPE_FALLBACK = "application/octet-stream";
    /**
     * Sentinel value at index 0 of both certificate select lists; onSaveEas and onSaveScep treat
     * it like no selection, and the isProfile...CertificatesEmpty checks treat a list holding only
     * this entry as empty.
     */
    private static final String NO_CERT = " - - - ";

    /**
     * profile stuff
     */
    protected SMCProfile smcProfile;
    /**
     * Working model of all editable sections, looked up by UUID; every onSave... listener writes
     * into it, and onSave turns its sections back into the SMCProfile.
     */
    protected SmcProfileContainer smcProfileContainer;

    /**
     * Section currently open in a form: init...FromProfile and onShowConfig set it to the stored
     * section, onSelectConfig clears it, and each onSave... listener uses its UUID to replace
     * rather than add, then resets it to null.
     */
    protected ProfileSectionExtended tmpProfileSectionExtended;

    /**
     * Set to "appProtection" or "applicationControl" when one of those forms opens; the code shown
     * only reads it through getSectionType.
     */
    private String sectionType;


    //code stuff
    protected boolean codeConfigured;
    /**
     * Password complexity code from "0" to "4" as offered by selectablePasswordType; "2" (any)
     * makes onSaveCode store only the complexity and reset every other policy field.
     */
    protected String passwordType;
    protected List<SelectItem> selectablePasswordType;
    protected String passwordPolicyMinLength;
    protected List<SelectItem> selectablePasswordPolicyMinLength;
    protected String passwordPolicyMaxInactivity;
    /**
     * Values are seconds, as the labels show: "60" carries the one-minute label and "3600" the
     * one-hour label; "0" is the unset entry "--".
     */
    protected List<SelectItem> selectablePasswordPolicyMaxInactivitiy;
    protected String passwordPolicyExpirationTimeInDay;
    protected String passwordPolicyMinLetters;
    protected List<SelectItem> selectablePasswordPolicyMinLetters;
    protected String passwordPolicyMinLowerCase;
    protected List<SelectItem> selectablePasswordPolicyMinLowerCase;
    protected String passwordPolicyMinNonLetter;
    protected List<SelectItem> selectablePasswordPolicyMinNonLetter;
    protected String passwordPolicyMinNumeric;
    protected List<SelectItem> selectablePasswordPolicyMinNumeric;
    protected String passwordPolicyMinSymbol;
    protected List<SelectItem> selectablePasswordPolicyMinSymbol;
    protected String passwordPolicyMinUpperCase;
    protected List<SelectItem> selectablePasswordPolicyMinUpperCase;
    protected String passwordPolicyMinHistoryLength;
    protected List<SelectItem> selectablePasswordPolicyMinHistoryLength;
    protected String passwordPolicyMaxFailedAttempts;
    protected List<SelectItem> selectablePasswordPolicyMaxFailedAttempts;
    /**
     * Both flags follow passwordType: "4" shows the length and complexity fields, any other code
     * except "2" shows only the length field, and "2" shows neither.
     */
    protected boolean showCodeLength;
    protected boolean showCodeComplex;

    //app protection stuff
    protected boolean appProtectionConfigured;
    /**
     * Id picked in the form; onSaveAppProtection loads appProtectionAppReputation from it, while
     * init and onShowConfig derive it back from the loaded reputation.
     */
    protected Long appProtectionAppReputationSelected;
    protected AppReputation appProtectionAppReputation;
    protected String appProtectionPwdComplexity;
    protected List<SelectItem> selectableAppProtectionPwdComplexity;
    protected String appProtectionMaxGracePeriod;
    protected List<SelectItem> selectableAppProtectionMaxGracePeriod;
    protected boolean appProtectionAllowFingerprint;

    //app control stuff
    protected boolean appControlConfigured;
    /**
     * Same pairing as for app protection: the id chosen in the form, and the reputation object
     * loaded from it or from the profile property.
     */
    protected Long appControlAppReputationSelected;
    protected AppReputation appControlAppReputation;
    protected String appControlApp;

    //scep stuff
    protected String scepAlternativeSubjectType;
    /**
     * Options for the alternative subject type, built by initScepSelectables from the four
     * SCEP_ALTERNATIVE_SUBJECT_NAME constants.
     */
    protected List<SelectItem> selectableScepAlternativeSubjectType;
    /**
     * Mirrors scepAlternativeSubjectType equal to "none"; kept in step by initScepFromProfile,
     * initScepDefault and onSelectScepAlternativeSubjectType.
     */
    protected boolean scepAlternativeSubjectTypeNone;
    /**
     * Holds the name of a root certificate section, which onSaveScep writes as caAlias and uses to
     * find the certificate for the fingerprint.
     */
    protected String scepCaCertificate;
    protected String scepChallenge;
    protected String scepCertificateAlias;
    protected String scepSubject;
    protected String scepKeySize;
    protected String scepUrl;
    protected String scepSubjectAltName;
    protected String scepSubjectAltNtUserName;
    /**
     * The two key usage flags map to one stored code: sign only "1", encrypt only "4", both "5",
     * neither "0".
     */
    protected boolean scepUseForKeyEncryption;
    protected boolean scepUseDigitalSignature;
    private static final String VALUE_KEYUSAGE_SIGN = "1";
    private static final String VALUE_KEYUSAGE_ENCRYPT = "4";
    /**
     * The combined code is the sum of the two single codes: 1 + 4 = 5.
     */
    private static final String VALUE_KEYUSAGE_ENCRYPTANDSIGN = "5";
    private static final String VALUE_KEYTYPE_RSA = "RSA";
    /**
     * Each non-"none" type selects the parameter that carries scepSubjectAltName: rfc822 writes
     * rfc822Name, dns writes dNSName, uri writes uniformResourceIdentifier.
     */
    public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_NONE = "none";
    public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_URI = "uri";
    public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_DNS = "dns";
    public static final String SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822 = "rfc822";

    //certificate stuff
    protected List<SelectItem> profileClientCertificates;
    /**
     * Both lists are rebuilt by initProfileCertificates from the container's certificate and SCEP
     * sections.
     */
    protected List<SelectItem> profileRootCertificates;

    /**
     * Held only while uploadCertificate runs; its finally block sets it back to null.
     */
    private UploadedFile uploadedFile;
    /**
     * Display name taken from the certificate subject DN, also written as the section's "name"
     * parameter, which other sections reference by value.
     */
    protected String certificateName;
    /**
     * Set only by initCertificateFromProfile and cleared by initCertificateDefault.
     * onSaveCertificate uses it together with the new name to find SCEP sections pointing at the
     * previous root certificate.
     */
    protected String oldCertName;
    /**
     * Bound to the password dialog; onConfirmClientCertPassword clears it in its finally block
     * whatever the outcome.
     */
    protected String certificatePassword;
    /**
     * Holds the PKCS#12 password after a successful onConfirmClientCertPassword, which clears
     * certificatePassword, or as read by initCertificateFromProfile. onSaveCertificate writes this
     * copy.
     */
    protected String tmpCertificatePassword;
    /**
     * Base64 text of the uploaded bytes: the DER encoding for a root certificate, the whole
     * PKCS#12 file for a client certificate.
     */
    protected String certificateContent;
    /**
     * Set by a client certificate upload and cleared when the password dialog is confirmed or
     * cancelled.
     */
    protected boolean showClientCertPasswordDialog;
    /**
     * Raw bytes kept between a client certificate upload and onConfirmClientCertPassword, which
     * parses them with the entered password.
     */
    private byte[] uploadedKeyStoreBytes;

    //restrictions stuff
    protected boolean restrictionsConfigured;
    /**
     * countRestrictions finds these fields by reflection: any boolean field whose name starts with
     * "restrictions" is counted unless it starts with "restrictionsConfigured", so renaming or
     * adding such fields changes the shown count.
     */
    protected boolean restrictionsAllowCamera;
    protected boolean restrictionsAllowScreenCapture;
    protected boolean restrictionsAllowOutGoingBeam;
    protected boolean restrictionsAllowConfigVPN;
    protected boolean restrictionsAllowConfigCredentials;
    protected boolean restrictionsAllowAppsControl;
    protected boolean restrictionsAllowCrossProfileCp;
    protected boolean restrictionsAllowFingerprint;
    protected boolean restrictionsAllowTrustAgents;
    protected boolean restrictionsAllowInstallUnknownSources;
    protected boolean restrictionsAllowShareLocation;
    protected boolean restrictionsAllowWebLinkToParent;
    protected boolean restrictionsAllowDebuggingFeatures;
    protected boolean restrictionsAllowModifyAccounts;
    protected boolean restrictionsAllowUninstallApps;
    protected String restrictionsSupportMessageShort;
    protected String restrictionSupportMessageLong;
    protected boolean restrictionsAllowDisableVerifyApps;
    /**
     * These three fields hold the inverse of the stored "set...Disabled" parameters;
     * initRestrictionsFromProfile and onSaveRestrictions both negate.
     */
    protected boolean restrictionsAllowProfileCallerIdDisabled;
    protected boolean restrictionsAllowProfileContactsSearchDisabled;
    protected boolean restrictionsAllowBluetoothContactSharingDisabled;

    //eas stuff
    protected boolean easConfigured;
    /**
     * Sync lookback options "1" to "5", labelled one day, three days, one week, two weeks and one
     * month.
     */
    protected List<SelectItem> selectableEasSyncLookBacks;
    protected String easDisplayName;
    protected String easEmailAddress;
    protected String easUser;
    protected String easServerPassword;
    protected String easDomain;
    protected String easSyncLookback;
    protected String easSenderName;
    /**
     * Host with an optional "/path" part; onSaveEas drops a leading scheme and splits at the first
     * slash into serverAddress and serverPathPrefix.
     */
    protected String easServerAddress;
    /**
     * Name of a client certificate or SCEP alias chosen in the form, or NO_CERT; only a real name
     * is written as clientCertificate.
     */
    protected String easIdentityCertificate;
    protected boolean easUseSsl;
    protected boolean easUseTls;
    protected boolean easAcceptAllCertificates;

    //app runtime permissions stuff
    protected String permissionsDefaultPermissionPolicy;
    private List<SelectItem> selectableDefaultPermissionPolicy;
    private List<SelectItem> selectableDefaultAppPermissionState;
    boolean appRuntimepermissionsConfigured;
    /**
     * List edited in place by the permission dialog listeners and written into the section by
     * onSaveAppRuntimePermissions when it is not empty.
     */
    protected ArrayList<AppRuntimePermissions> appRuntimePermissions;
    private boolean showPermissionDialog;
    /**
     * True while the dialog adds a new entry, false while it edits an existing one;
     * onApplyAppPermission branches on it.
     */
    private boolean addNewAppRuntimePermission;
    /**
     * Entry bound to the permission dialog: a new object when adding, the list's own entry when
     * editing.
     */
    protected AppRuntimePermissions tmpAppRuntimePermissions;

    //work challenge password stuff
    protected boolean afwChallengeConfigured;
    /**
     * Same codes as passwordType plus "5", which, like "2", stores only the complexity.
     */
    protected String afwChallengeType;
    protected String afwChallengePolicyMinLength;
    protected String afwChallengePolicyMaxInactivity;
    protected String afwChallengePolicyExpirationTimeInDay;
    protected String afwChallengePolicyMinLetters;
    protected String afwChallengePolicyMinLowerCase;
    protected String afwChallengePolicyMinNonLetter;
    protected String afwChallengePolicyMinNumeric;
    protected String afwChallengePolicyMinSymbol;
    protected String afwChallengePolicyMinUpperCase;
    protected String afwChallengePolicyMinHistoryLength;
    protected String afwChallengePolicyMaxFailedAttempts;
    protected boolean showAfwChallengeLength;
    protected boolean showAfwChallengeComplex;
    protected List<SelectItem> selectableAfwChallengeType;


    /**
     * Used by onApplyAppPermission to attach the duplicate-identifier error to the permissions
     * component.
     */
    @Inject
    protected FacesContextService facesContextService;

    @Inject
    private SystemProperties systemProperties;

    /**
     * Set once at the end of init from the loaded or newly created profile version.
     */
    private boolean versionEditable;
    /**
     * True in creation mode; passed to initCustomersForMta.
     */
    protected boolean createNewParam;


    /**
     * Runs once per view instance and picks the mode from request parameters: create mode when
     * smc_param_createNew is true, otherwise show or edit mode for the profile id held in the
     * session. Every failure path adds a global error message, navigates to the profile list and
     * returns before the remaining setup.
     */
    @PostConstruct
    public void init() {

        LOGGER.debug("init()");

        // An id is needed only outside create mode; in create mode it is never read.
        Long profileId = sessionInformation.getAndroidProfileId();

        // Filled below with the customers of the profile's task bundles and later passed to
        // addAssignedCustomers by onSave.
        automaticallyAssignedCustomerIds = new ArrayList<Long>();

        super.initAppReputation();

        if (!params.getParamAsBoolean("smc_param_createNew")) {

            // Without a profile id and without the create flag, the requested mode cannot be
            // determined, so access is refused.
            if (profileId == null) {
                LOGGER.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            } else {
                // open in edit/show mode
                editMode = params.getParamAsBoolean("smc_param_editMode");
                // Edit mode needs ANDROID_PROFILE_UPDATE and show mode needs ANDROID_PROFILE_SHOW;
                // each check leads to the same rejection path.
                if (editMode && !SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_UPDATE", true)) {
                    LOGGER.error("user has insufficient rights. could not start profile edit mode.");
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                }
                if (!editMode && !SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_SHOW", true)) {
                    LOGGER.error("user has insufficient rights. could not start profile show mode.");
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                }
                try {
                    // ObjectNotFoundException, database errors and concurrency errors are each
                    // mapped to their own message below.
                    profile = androidProfileService.get(profileId);
                    List<TaskBundle> taskBundles = profile.getTaskBundles();
                    // Collects every customer assigned to every task bundle; a customer in several
                    // bundles is added once per bundle, since the list is not deduplicated.
                    for (TaskBundle tb : taskBundles) {
                        for (Customer cus : tb.getAssignedCustomers()) {
                            automaticallyAssignedCustomerIds.add(cus.getCustomerId());
                        }
                    }

                } catch (ObjectNotFoundException e1) {
                    LOGGER.error("could not find android profile with id " + profileId, e1);
                    Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                } catch (PersistenceOperationException | NonUniqueException e1) {
                    LOGGER.error("could not load android profile with id " + profileId + " - database error", e1);
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                } catch (ConcurrentModificationException e1) {
                    LOGGER.error("could not load android profile with id " + profileId + " - concurrency issue", e1);
                    Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                }
                // The profile type is taken from the stored profile here; in create mode it comes
                // from a request parameter instead.
                androidProfileType = profile.getAndroidProfileType();

                MdmFileInputStream in = null;
                // Initialised to an empty array so that the finally block can always zero it, even
                // when key generation throws.
                byte[] decryptionKey = new byte[0];
                try {
                    // read the smcprofile
                    decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
                    in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
                    // The stream uses the key generated for the profile's own customer together
                    // with the shared AES init vector, and the whole decrypted file is read into
                    // memory.
                    byte[] data = IOUtils.toByteArray(in);

                    Serializer serializer = new Persister();
                    // The Simple XML Persister maps the XML back onto SMCProfile; any parse error
                    // reaches the catch below and aborts loading.
                    SMCProfile loadedProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(data));

                    // now, create container objects from the data we just received
                    smcProfileContainer = new SmcProfileContainer(loadedProfile);

                    ProfileSectionExtended pse;
                    // Each recognized section type gets its form fields filled, a localized
                    // section name and a details line, and is added to the container; sections of
                    // other types are not added here.
                    for (ProfileSection section : loadedProfile.getProfileSections()) {
                        pse = new ProfileSectionExtended(section);
                        // Details example: complexity "1", minimumLength "6" and
                        // deviceWipeThreshold "5" give the type label, the PIN label, then the
                        // length label with 6, then the failed-attempts label with 5; the failed
                        // attempts are left out when the length is missing or the value is "0".
                        if (pse.getType().equals("passwordPolicy")) {
                            initCodeFromProfile(pse);
                            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAfwCode"));
                            pse.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_code_type")
                                    + " " + getPasswordDetailType(passwordType)
                                    + (passwordPolicyMinLength != null ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + passwordPolicyMinLength : "")
                                    + (passwordPolicyMinLength != null && passwordPolicyMaxFailedAttempts != null && !"0".equals(passwordPolicyMaxFailedAttempts)
                                    ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts") + " " + passwordPolicyMaxFailedAttempts
                                    : ""));

                            smcProfileContainer.addProfileSectionExtended(pse);
                            codeConfigured = true;
                        } else if (pse.getType().equals("afw")) {
                            // Defaults come first because initRestrictionsFromProfile only
                            // overwrites fields whose parameter is present, so absent parameters
                            // end up false instead of keeping older values.
                            initRestrictionsDefault();
                            initRestrictionsFromProfile(pse);
                            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                            // The count is the number of restriction booleans that are false after
                            // loading.
                            pse.setDetails(countRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
                            smcProfileContainer.addProfileSectionExtended(pse);
                            restrictionsConfigured = true;
                        } else if (pse.getType().equals("afw_runtime_permissions")) {
                            // Resets the list to empty and the policy to "0" before the stored
                            // values are read, so a section without a permissions list shows an
                            // empty list.
                            initAppRuntimePermissionsDefault();
                            initAppRuntimePermissionsFromProfile(pse);
                            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAfwAppPermissions"));
                            pse.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_defaultPermissionPolicyForDetails")+ " " + getDefaultPermissionTypeForDetails());
                            smcProfileContainer.addProfileSectionExtended(pse);
                            appRuntimepermissionsConfigured = true;
                        } else if (pse.getType().equals("appProtection")) {
                            // No defaults are applied first, so fields without a stored parameter
                            // keep their current values.
                            initAppProtectionFromProfile(pse);
                            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppProtection"));
                            // appProtectionAppReputation is null here when the profile lacks the
                            // reputation property or the section has no app list; the section is
                            // then listed without a name and with 0 apps.
                            pse.setDescription(appProtectionAppReputation != null ? appProtectionAppReputation.getName() : null);
                            pse.setDetails((appProtectionAppReputation != null ? String.valueOf(appProtectionAppReputation.getSize()) : "0") + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                            smcProfileContainer.addProfileSectionExtended(pse);
                            appProtectionConfigured = true;
                        } else if (pse.getType().equals("applicationControl")) {
                            // The description and app count come from the reputation loaded
                            // through the profile property, with 0 apps when none was loaded.
                            initAppControlFromProfile(pse);
                            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppControl"));
                            pse.setDescription(appControlAppReputation != null ? appControlAppReputation.getName() : null);
                            pse.setDetails((appControlAppReputation != null ? String.valueOf(appControlAppReputation.getSize()) : "0") + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));
                            smcProfileContainer.addProfileSectionExtended(pse);
                            appControlConfigured = true;
                        } else if (pse.getType().equals("exchangeAccount")) {
                            // The details line joins server address and email address, with ",
                            // SSL" appended when useSsl is true.
                            initEasFromProfile(pse);
                            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
                            pse.setDescription(easDisplayName);
                            String ssl = "";
                            if (easUseSsl) {
                                ssl = ", SSL";
                            }
                            pse.setDetails(easServerAddress + ", " + easEmailAddress + ssl);
                            smcProfileContainer.addProfileSectionExtended(pse);
                            easConfigured = true;
                        } else if (pse.getType().equals("certificate") && pse.getParameterValue("type").equals("certificate")) {
                            // initCertificateFromProfile points tmpProfileSectionExtended at pse,
                            // so the labels set through it below land on the same section that is
                            // added.
                            initCertificateFromProfile(pse);
                            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_rootCertificate"));
                            tmpProfileSectionExtended.setDetails(certificateName);
                            smcProfileContainer.addProfileSectionExtended(pse);
                        } else if (pse.getType().equals("certificate") && pse.getParameterValue("type").equals("pkcs12")) {
                            // Client certificates are stored as "certificate" sections whose
                            // "type" parameter is "pkcs12".
                            initCertificateFromProfile(pse);
                            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_clientCertificate"));
                            tmpProfileSectionExtended.setDetails(certificateName);
                            smcProfileContainer.addProfileSectionExtended(pse);
                        } else if (pse.getType().equals("scep")) {
                            // Selectables are built before the stored values are read, so the
                            // alternative subject options exist when the form is shown.
                            initScepSelectables();
                            initScepFromProfile(pse);
                            pse.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
                            pse.setDescription(scepCertificateAlias);
                            pse.setDetails(scepUrl);
                            smcProfileContainer.addProfileSectionExtended(pse);
                        } else if (pse.getType().equals("afw_work_challenge")) {
                            // Details use the same pattern as the password policy, built from the
                            // afwChallenge fields.
                            initAfwChallengeFromProfile(pse);
                            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAfwChallenge"));
                            pse.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_code_type")
                                    + " " + getPasswordDetailType(afwChallengeType)
                                    + (afwChallengePolicyMinLength != null ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + afwChallengePolicyMinLength : "")
                                    + (afwChallengePolicyMinLength != null && afwChallengePolicyMaxFailedAttempts != null && !"0".equals(afwChallengePolicyMaxFailedAttempts)
                                    ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts") + " " + afwChallengePolicyMaxFailedAttempts
                                    : ""));

                            smcProfileContainer.addProfileSectionExtended(pse);
                            afwChallengeConfigured = true;
                        }
                    }
                } catch (Exception e) {
                    // Any failure in key generation, decryption, parsing or labelling ends here
                    // and sends the user back to the list.
                    LOGGER.error("could not load profile from file \"" + profile.getMdmFile().getFileName() + "\"", e);
                    Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                    return;
                } finally {
                    // The decryption key bytes are overwritten with zeros on every path, and the
                    // stream is closed afterwards.
                    Arrays.fill(decryptionKey, (byte) 0);
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            LOGGER.warn("could not close input stream ", e);
                        }
                    }
                }
            }

        } else {
            // open in creation mode

            createNewParam = true;

            // Creating needs ANDROID_PROFILE_CREATE; the check happens before anything is created.
            if (!SecurityUtilities.hasUserSufficientRights("ANDROID_PROFILE_CREATE", true)) {
                LOGGER.error("user has insufficient rights. could not start profile creation mode.");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/profiles/android/listProfiles.xhtml");
                return;
            }
            // Enum.valueOf throws IllegalArgumentException for a name that is not an
            // AndroidProfileType constant.
            androidProfileType = AndroidProfileType.valueOf(params.getAsStringParam("smc_param_androidProfileType"));
            // A new profile always opens in edit mode.
            editMode = true;
            profile = androidProfileService.create(androidProfileType);
            profile.setVersion(FORMAT_VERSION);
            profile.setDescription(Utilities.getLocalizedMessage("config_android_editConfiguration_afw"));
            // The SMCProfile starts with an empty name and the new profile's identifier; onSave
            // later sets the real name and meta parameters.
            smcProfile = new SMCProfile("", profile.getAndroidProfileIdentifier());
            smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
            smcProfile.setIsContainerProfile(AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfileType));
            smcProfileContainer = new SmcProfileContainer(smcProfile);

            // A new profile starts with one restrictions section that has no parameters yet; its
            // settings live in the restriction fields until onSaveRestrictions writes them.
            String sectionName = "afw";
            String name = "SMC Restriction";
            ProfileSectionExtended pse = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, UUID.randomUUID().toString(), name));
            pse.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
            // On a fresh bean every restriction boolean is false, so the details show the total
            // number of restriction booleans, 19 for the fields of this class.
            pse.setDetails(countRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
            smcProfileContainer.addProfileSectionExtended(pse);
            restrictionsConfigured = true;
            // Cleared once the container holds the profile; onSave takes the SMCProfile back from
            // the container.
            smcProfile = null;
        }
        // Runs in both modes, after the profile is loaded or created, with the create flag.
        super.initCustomersForMta(createNewParam);

        // Overview page shown after a successful init.
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";

        // The version field is editable only when StringUtils.isIntegerValue rejects the current
        // version string.
        versionEditable = !StringUtils.isIntegerValue(profile.getVersion());
    }


    /**
     * listener for saving a new afw profile
     *
     * @return
     */
    public String onSave() {
        // Saving runs checkSave, optionally rebuilds assigned customers, refreshes certificate
        // purposes, bumps the version of an existing profile, rebuilds the SMCProfile from the
        // container, encrypts the XML into a new MdmFile and then calls saveProfile. Returning ""
        // keeps the user on the current page.
        LOGGER.debug("onSave()");

        if (!checkSave(false)) {
            return("");
        }
        // In an MTA account the assigned customers are rebuilt: first the current customer, then
        // those added by addAssignedCustomers from the automatically assigned ids and the selected
        // customers.
        if(sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.debug("adding assigned customers to object");
            profile.getAssignedCustomers().clear();
            profile.getAssignedCustomers().add(sessionInformation.getCurrentCustomer());
            addAssignedCustomers(automaticallyAssignedCustomerIds, profile, customers);
        }

        // Done before serializing, so the saved certificate sections carry purposes that match the
        // current references.
        refreshCertificatePurposes();
        // A profile that already has a managed object id gets the next version; a new profile
        // keeps the version set in init.
        if (profile.getManagedObjectId() != null) {
            profile.setVersion(ManagedObjectUtils.getNextManagedObjectVersion(profile));
        }
        smcProfile = smcProfileContainer.getSmcProfile();
        smcProfile.getMeta().addParameter(SMCPROFILE_PARAM_VERSION, profile.getVersion());
        smcProfile.getMeta().addParameter(SMCPROFILE_PARAM_DESCRIPTION, profile.getDescription());
        smcProfile.setFormatVersion(FORMAT_VERSION);
        // Example: a profile named "Work" at version "3" gives the SMCProfile name "Work (3)".
        smcProfile.setName(profile.getName() + " (" + profile.getVersion() + ")");

        // The section list is cleared and refilled from the container, so the stored file holds
        // exactly the container's sections in the container's order.
        smcProfile.getProfileSections().clear();

        byte[] encryptionKey = null;
        try {
            if (profile.getManagedObjectId() == null) {
                // a new profile takes over the profile's identifier; later versions keep it
                smcProfile.setIdentifier(profile.getAndroidProfileIdentifier());
            }
            // Only the plain ProfileSection of each wrapper is stored; names, descriptions and
            // details set for display are kept in the wrapper.
            for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections()) {
                smcProfile.addProfileSection(pse.getSection());
            }

            // store as XML
            Serializer serializer = new Persister();
            // The XML is built fully in memory and then passed as a stream to the file builder.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            serializer.write(smcProfile, out);

            ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());

            // The key is generated for the session's customer id, then zeroed in the finally
            // block.
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(sessionInformation.getCustomerId());
            // The stored file is named after the profile with the ".smcprofile" extension.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, profile.getName() + ".smcprofile", MIMETYPE_SMCPROFILE, encryptionKey, mdmSystemConfiguration.getAesInitVector());
            profile.setMdmFile(mdmFile);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
                encryptionKey = null;
            }
        }
        // Reached only when the file was built; persisting and navigation are left to saveProfile.
        return saveProfile();
    }

    /**
     * persists the profile and navigates to the profile list on success
     *
     * @return
     */
    protected String saveProfile() {
        // Persists through the profile service; each failure adds a message and returns "" to stay
        // on the page, and success redirects to the list.
        try {
            androidProfileService.save(profile, sessionInformation.getUserName());
        } catch (NonUniqueException e) {
            // A name and version pair that already exists is reported with its own message.
            Utilities.addGlobalMessageToContext("config_android_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException cme) {
            // On a concurrency conflict the profile field is replaced with the stored copy, while
            // the edited sections in the container stay as they are; could_not_save is added
            // whether or not the reload succeeds.
            LOGGER.warn("could not save android profile \"" + profile + "\"", cme);
            try {
                profile = androidProfileService.get(profile.getManagedObjectId());
            } catch (ObjectNotFoundException e1) {
                LOGGER.error("could not find android profile with id " + profile.getManagedObjectId());
                Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
            } catch (PersistenceOperationException | NonUniqueException e1) {
                LOGGER.error("could not load android profile with id " + profile.getManagedObjectId() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            } catch (ConcurrentModificationException e1) {
                LOGGER.error("could not load android profile with id " + profile.getManagedObjectId() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
            }
            Utilities.addGlobalMessageToContext("could_not_save", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not save android profile with id " + profile.getManagedObjectId() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (NoSuchAlgorithmException e) {
            // A random error id ties the log line to the fired ErrorEvent for this case.
            String errid = UUID.randomUUID().toString();
            LOGGER.error("[id=" + errid + "] could not save android profile with id " + profile.getManagedObjectId() + " - required checksum algorithm does not exist");
            errorEvents.fire(new ErrorEvent(e, new Date(), sessionInformation.getCustomerName(), sessionInformation.getUserName(), null, ErrorEvent.Severity.HIGH, "could not save android profile with id " + profile.getManagedObjectId() + " - required checksum algorithm does not exist", ErrorEvent.ErrorCategory.OTHER, errid));
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
        // faces-redirect makes the browser issue a new request for the list page.
        return "/content/profiles/android/listProfiles.xhtml?faces-redirect=true";
    }

    /**
     * certificate purposes must then be refreshed for the following profile sections
     * <ul>
     * <li>WLAN: CaCertificate + ClientCertification
     * <li>VPN: User and CA Certificate
     * <li>Eas: Certificate
     * </ul>
     */
    public void refreshCertificatePurposes() {
        // For each certificate section, the four purpose flags are first set to "false", then set
        // to "true" for the system purpose when it is a root certificate and for email, VPN or
        // Wi-Fi when a section of that type names the certificate. Example: root certificate "CA1"
        // used as caCertificate by a Wi-Fi section ends with System and Wifi true, VPN and Email
        // false.
        for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections()) {
            if (AndroidProfileConfigType.pkcs12.toString().equals(pse.getType()) || AndroidProfileConfigType.certificate.toString().equals(pse.getType())) {
                String certName = pse.getSection().getParameterValue("name");
                pse.addParameter("certificatePurposeSystem", "false");
                pse.addParameter("certificatePurposeVpn", "false");
                pse.addParameter("certificatePurposeWifi", "false");
                pse.addParameter("certificatePurposeEmail", "false");

                // Every root certificate carries the system purpose, whatever references it.
                if (pse.getParameterValue("type").equals("certificate")){
                    pse.addParameter("certificatePurposeSystem", "true");
                }
                // Scans every section again, so the cost grows with the square of the section
                // count.
                for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
                    String type = section.getType();
                    // Certificate sections are skipped, since only payload sections can reference
                    // a certificate by name.
                    if (!AndroidProfileConfigType.pkcs12.toString().equals(type) && !AndroidProfileConfigType.certificate.toString().equals(type)) {
                        if (AndroidProfileConfigType.exchangeAccount.toString().equals(type)) {
                            if (certName.equals(section.getParameterValue("clientCertificate"))) {
                                pse.addParameter("certificatePurposeEmail", "true");
                            }
                        } else if (AndroidProfileConfigType.vpn.toString().equals(type)) {
                            if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("userCertificate"))) {
                                pse.addParameter("certificatePurposeVpn", "true");
                            }
                        } else if (AndroidProfileConfigType.wifi.toString().equals(type)) {
                            if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("clientCertification"))) {
                                pse.addParameter("certificatePurposeWifi", "true");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Duplicates the stored profile through the service and navigates to the profile list whether
     * the copy succeeded or failed; only a failed checkDuplicateProfile keeps the user on the
     * page.
     */
    public String onDuplicateProfile() {
        LOGGER.debug("onDuplicateProfile()");

        if (!checkDuplicateProfile(false)) {
            return("");
        }

        try {
            AndroidProfile copied = androidProfileService.duplicate(profile);
            Utilities.addGlobalMessageToContext("profile_duplicated", new String[]{copied.getName()}, FacesMessage.SEVERITY_INFO);
        } catch (NonUniqueException e) {
            LOGGER.error("could not duplicate " + profile + ": " + e.getMessage());
            Utilities.addGlobalMessageToContext("config_android_profile_name_version_alreadyExists", FacesMessage.SEVERITY_ERROR);
        } catch (Exception e) {
            LOGGER.error("could not duplicate " + profile + ": " + e.getMessage());
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);

        }
        return "/content/profiles/android/listProfiles.xhtml";

    }

    /**
     * listener for adding a new config section
     */
    public void onAddNewConfig() {
        // Clears the previous choice and rebuilds the certificate lists before the chooser opens,
        // so that any form opened from it sees the current certificates.
        LOGGER.debug("onAddNewConfig()");
        configOption = null;
        editMode = true;
        initProfileCertificates();
        currentPage = "/content/profiles/android/afw/configs/generalConfig.xhtml";
    }

    /**
     * initialize all certs
     */
    protected void initProfileCertificates() {
        // Rebuilds both select lists from the container: root certificates go into the root list,
        // PKCS#12 certificates and SCEP aliases into the client list.
        LOGGER.debug("initProfileCertificates()");
        profileClientCertificates = new ArrayList<>();
        profileRootCertificates = new ArrayList<>();
        for (ProfileSectionExtended pse : smcProfileContainer.getExtendedProfileSections()) {
            // A certificate section whose "type" parameter is anything other than "certificate" is
            // listed as a client certificate.
            if (pse.getType().equals("certificate")) {
                String certName = pse.getParameterValue("name");
                if (pse.getParameterValue("type").equals("certificate")) {
                    profileRootCertificates.add(new SelectItem(certName, certName));
                } else {
                    profileClientCertificates.add(new SelectItem(certName, certName));
                }
            }else if (pse.getType().equals("scep")) {
                String alias = pse.getParameterValue("alias");
                profileClientCertificates.add(new SelectItem(alias, alias));
            }
        }
        // Sorted before the NO_CERT entry is inserted, so "none" is always first whatever its
        // label sorts to.
        Collections.sort(profileClientCertificates, new SelectItemComparator());
        Collections.sort(profileRootCertificates, new SelectItemComparator());
        profileClientCertificates.add(0, new SelectItem(NO_CERT, Utilities.getLocalizedMessage("general_none")));
        profileRootCertificates.add(0, new SelectItem(NO_CERT, Utilities.getLocalizedMessage("general_none")));
    }

    /**
     * listener for select config
     */
    public void onSelectConfig() {
        // Opens the form for the chosen section type with fresh defaults;
        // tmpProfileSectionExtended is cleared so the later save adds a new section, and
        // modifyPayload is false so cancelling returns to the chooser.
        LOGGER.debug("onSelectConfig()");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(configOption)) {
            // Enum.valueOf throws IllegalArgumentException for an option that is not an
            // AndroidProfileConfigType constant.
            configType = AndroidProfileConfigType.valueOf(configOption);
            tmpProfileSectionExtended = null;
            modifyPayload = false;
            editMode = true;
            // Types without a case open no page and leave currentPage unchanged.
            switch (configType) {
                case passwordPolicy:
                    initCodeSelectables();
                    initCodeDefault();
                    currentPage = "/content/profiles/android/afw/configs/code.xhtml";
                    break;

                case afw:
                    initRestrictionsDefault();
                    currentPage = "/content/profiles/android/afw/configs/restrictions.xhtml";
                    break;

                case afw_runtime_permissions:
                    initAppRuntimePermissionsSelectables();
                    initAppRuntimePermissionsDefault();
                    currentPage = "/content/profiles/android/afw/configs/permissions.xhtml";
                    break;

                case appProtection:
                    initAppProtectionSelectables();
                    initAppProtectionDefault();
                    currentPage = "/content/profiles/android/afw/configs/appProtection.xhtml";
                    break;

                case applicationControl:
                    initAppControlDefault();
                    currentPage = "/content/profiles/android/afw/configs/appControl.xhtml";
                    break;

                case exchangeAccount:
                    initEasSelectables();
                    initEasDefault();
                    currentPage = "/content/profiles/android/afw/configs/eas.xhtml";
                    break;

                case certificate:
                    initCertificateDefault();
                    currentPage = "/content/profiles/android/afw/configs/rootCert.xhtml";
                    break;

                case pkcs12:
                    initCertificateDefault();
                    currentPage = "/content/profiles/android/afw/configs/clientCert.xhtml";
                    break;

                case scep:
                    // This case does not rebuild the certificate lists; it relies on those built
                    // by onAddNewConfig before the chooser opened.
                    initScepDefault();
                    initScepSelectables();
                    currentPage = "/content/profiles/android/afw/configs/scep.xhtml";
                    break;

                case afw_work_challenge:
                    initCodeSelectables();
                    initAfwChallengeDefault();
                    currentPage = "/content/profiles/android/afw/configs/challenge.xhtml";
                    break;

                default:
                    break;
            }
        } else {
            Utilities.addGlobalMessageToContext("general_no_configuration_selected", FacesMessage.SEVERITY_WARN);
        }
    }

    /**
     * listener for cancel select config
     */
    public void onCancelSelectConfig() {
        // Goes back to the profile overview without touching the container.
        LOGGER.debug("onCancelSelectConfig(");
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }


    /**
     * listener for edit selected config (we also catch here edit of certificates)
     */
    public void onShowConfig() {
        // Opens the stored section named by the request's smc_param_objectId. For the password
        // policy, restrictions, runtime permissions and work challenge cases no fields are
        // reloaded, so the form shows the values left by init or by the last save of that type.
        LOGGER.debug("onShowConfig()");
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        modifyPayload = true;
        String uuid = params.getAsStringParam("smc_param_objectId");
        editMode = params.getParamAsBoolean("smc_param_editMode");


        // The section found here stays in tmpProfileSectionExtended, so the next save of this type
        // replaces it under the same UUID.
        tmpProfileSectionExtended = smcProfileContainer.getProfileSectionExtended(uuid);
        // Client certificates are stored as "certificate" sections, so the "type" parameter
        // decides between the root and client certificate pages.
        AndroidProfileConfigType ct = AndroidProfileConfigType.valueOf(tmpProfileSectionExtended.getType());
        if (ct.equals(AndroidProfileConfigType.certificate) && tmpProfileSectionExtended.getParameterValue("type").equals("pkcs12")) {
            ct = AndroidProfileConfigType.pkcs12;
        }
        // The certificate lists are rebuilt for every type, so forms that pick a certificate see
        // the current sections.
        initProfileCertificates();
        switch (ct) {
            case passwordPolicy:
                initCodeSelectables();
                currentPage = "/content/profiles/android/afw/configs/code.xhtml";
                break;
            case afw:
                currentPage = "/content/profiles/android/afw/configs/restrictions.xhtml";
                break;
            case afw_runtime_permissions:
                initAppRuntimePermissionsSelectables();
                currentPage = "/content/profiles/android/afw/configs/permissions.xhtml";
                break;
            case appProtection:
                initAppProtectionSelectables();
                currentPage = "/content/profiles/android/afw/configs/appProtection.xhtml";
                sectionType = "appProtection";
                initAppProtectionFromProfile(tmpProfileSectionExtended);
                break;
            case applicationControl:
                currentPage = "/content/profiles/android/afw/configs/appControl.xhtml";
                sectionType = "applicationControl";
                initAppControlFromProfile(tmpProfileSectionExtended);
                break;
            case exchangeAccount:
                initEasSelectables();
                initEasFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/afw/configs/eas.xhtml";
                break;
            case certificate:
                initCertificateFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/afw/configs/rootCert.xhtml";
                break;
            case pkcs12:
                initCertificateFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/afw/configs/clientCert.xhtml";
                break;
            case scep:
                initScepFromProfile(tmpProfileSectionExtended);
                currentPage = "/content/profiles/android/afw/configs/scep.xhtml";
                break;
            case afw_work_challenge:
                initCodeSelectables();
                currentPage = "/content/profiles/android/afw/configs/challenge.xhtml";
                break;
            // This type opens the same page as the password policy.
            case passwordPolicyKnox:
                initCodeSelectables();
                currentPage = "/content/profiles/android/afw/configs/code.xhtml";
                break;
            default:
                break;
        }
    }

    /**
     * listener for delete config
     */
    public void onDeleteConfig() {
        // Removes the section named by smc_param_objectId after resetting the matching configured
        // flag. For app protection and app control, it also removes the profile property and
        // clears the reputation fields. A certificate that another section still references is
        // kept, and an error is shown instead.
        LOGGER.debug("onDeleteConfig()");
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        String uuid = params.getAsStringParam("smc_param_objectId");
        String type = smcProfileContainer.getProfileSectionExtended(uuid).getType();
        if (type.equals(AndroidProfileConfigType.passwordPolicy.toString())) {
            codeConfigured = false;
        } else if (type.equals(AndroidProfileConfigType.afw_work_challenge.toString())) {
            afwChallengeConfigured = false;
        } else if (type.equals(AndroidProfileConfigType.afw.toString())) {
            restrictionsConfigured = false;
        } else if (type.equals(AndroidProfileConfigType.afw_runtime_permissions.toString())) {
            appRuntimepermissionsConfigured = false;
        } else if (type.equals(AndroidProfileConfigType.appProtection.toString())) {
            // Dropping the property keeps a later save from carrying the id of a list that no
            // section uses.
            appProtectionConfigured = false;
            profile.removeProperty("AppReputationIdForAppProtection");
            appProtectionAppReputation = null;
            appProtectionAppReputationSelected = null;
        } else if (type.equals(AndroidProfileConfigType.applicationControl.toString())) {
            appControlConfigured = false;
            profile.removeProperty("AppReputationIdForAppControl");
            appControlAppReputation = null;
            appControlAppReputationSelected = null;
        } else if (type.equals(AndroidProfileConfigType.pkcs12.toString())) {
            ProfileSectionExtended pse = smcProfileContainer.getProfileSectionExtended(uuid);
            // A referenced certificate stops the method before the removal at the end.
            if (isCertReferencedInPayload(pse)) {
                Utilities.addGlobalMessageToContext("config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload", FacesMessage.SEVERITY_ERROR);
                return;
            }
        } else if (type.equals(AndroidProfileConfigType.certificate.toString())) {
            ProfileSectionExtended pse = smcProfileContainer.getProfileSectionExtended(uuid);
            if (isCertReferencedInPayload(pse)) {
                Utilities.addGlobalMessageToContext("config_general_dalvavioContainer_dalvavioContainerGeneral_certificate_certificateInPayload", FacesMessage.SEVERITY_ERROR);
                return;
            }
        } else if (type.equals(AndroidProfileConfigType.exchangeAccount.toString())) {
            easConfigured = false;
        }
        // Reached for every type except a referenced certificate, including types that have no
        // flag to reset.
        smcProfileContainer.removeProfileSectionExtended(uuid);
    }

    /**
     * listener for cancel config
     */
    public void onCancelConfig() {
        // modifyPayload is true when the form was opened from an existing section, so cancel goes
        // back to the overview; a form opened from the chooser goes back to the chooser.
        LOGGER.debug("onCancelConfig()");
        if (modifyPayload) {
            currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
        } else {
            currentPage = "/content/profiles/android/afw/configs/generalConfig.xhtml";
        }
    }

    /**
     * checks if the given certificate section is referenced in a payload & returns true if this is the case
     *
     * @param pse
     * @return
     */
    protected boolean isCertReferencedInPayload(ProfileSectionExtended pse) {
        // Returns true on the first payload section that names the certificate: EAS through
        // clientCertificate, VPN through caCertificate or userCertificate, Wi-Fi through
        // caCertificate or clientCertification, and SCEP as described below.
        String certName = pse.getSection().getParameterValue("name");
        for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
            String type = section.getType();
            if (!AndroidProfileConfigType.pkcs12.toString().equals(type) && !AndroidProfileConfigType.certificate.toString().equals(type)) {
                if (AndroidProfileConfigType.exchangeAccount.toString().equals(type)) {
                    if (certName.equals(section.getParameterValue("clientCertificate"))) {
                        return true;
                    }
                } else if (AndroidProfileConfigType.scep.toString().equals(type)) {
                    // A SCEP section counts only when both caAlias and name equal the certificate
                    // name; onSaveScep writes name alongside caAlias when it finds the matching
                    // root certificate section.
                    if (certName.equals(section.getParameterValue("caAlias"))){
                        if (certName.equals(section.getParameterValue("name"))){
                            return true;
                        }
                    }
                } else if (AndroidProfileConfigType.vpn.toString().equals(type)) {
                    if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("userCertificate"))) {
                        return true;
                    }
                } else if (AndroidProfileConfigType.wifi.toString().equals(type)) {
                    if (certName.equals(section.getParameterValue("caCertificate")) || certName.equals(section.getParameterValue("clientCertification"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /***************************************************************************************************************************************************************************************************
     * *** CODE STUFF ***
     */

    protected void initCodeSelectables() {
        // Builds every option list for the password and work challenge forms. Labels are
        // localized, and values are the strings stored in the section parameters.
        LOGGER.debug("initCodeSelectables()");
        // List order is any, alphabetic, PIN, alphanumeric, complex, which differs from the
        // numeric codes 2, 3, 1, 0, 4; getPasswordDetailType maps the codes back.
        selectablePasswordType = new ArrayList<SelectItem>();
        selectablePasswordType.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAny")));
        selectablePasswordType.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphabetic")));
        selectablePasswordType.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typePin")));
        selectablePasswordType.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphanumeric")));
        selectablePasswordType.add(new SelectItem("4", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeComplex")));

        // The work challenge list adds code "5" to the five password types.
        selectableAfwChallengeType = new ArrayList<SelectItem>();
        selectableAfwChallengeType.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAny")));
        selectableAfwChallengeType.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphabetic")));
        selectableAfwChallengeType.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typePin")));
        selectableAfwChallengeType.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphanumeric")));
        selectableAfwChallengeType.add(new SelectItem("4", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeComplex")));
        selectableAfwChallengeType.add(new SelectItem("5", Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeBiometricWeak")));

        // Minimum length offers 4 to 16, thirteen entries, with no unset entry.
        selectablePasswordPolicyMinLength = new ArrayList<SelectItem>();
        for (int i = 4; i <= 16; i++) {
            selectablePasswordPolicyMinLength.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }

        selectablePasswordPolicyMaxInactivitiy = new ArrayList<SelectItem>();
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("0", "--"));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("15", Utilities.getLocalizedMessage("general_interval_15seconds")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("30", Utilities.getLocalizedMessage("general_interval_30seconds")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("60", Utilities.getLocalizedMessage("general_interval_1minute")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("120", Utilities.getLocalizedMessage("general_interval_2minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("180", Utilities.getLocalizedMessage("general_interval_3minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("240", Utilities.getLocalizedMessage("general_interval_4minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("300", Utilities.getLocalizedMessage("general_interval_5minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("600", Utilities.getLocalizedMessage("general_interval_10minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("900", Utilities.getLocalizedMessage("general_interval_15minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("1800", Utilities.getLocalizedMessage("general_interval_30minutes")));
        selectablePasswordPolicyMaxInactivitiy.add(new SelectItem("3600", Utilities.getLocalizedMessage("general_interval_1hour")));

        // Failed attempts offer "0" (shown as "--") and then 4 to 10.
        selectablePasswordPolicyMaxFailedAttempts = new ArrayList<SelectItem>();
        selectablePasswordPolicyMaxFailedAttempts.add(new SelectItem("0", "--"));
        for (int i = 4; i <= 10; i++) {
            selectablePasswordPolicyMaxFailedAttempts.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }
        selectablePasswordPolicyMinLetters = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinHistoryLength = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinHistoryLength.add(new SelectItem("0", "--"));
        // Minimum letters offers 1 to 10 with no unset entry, while history length offers "0" as
        // "--" and then 1 to 10.
        for (int i = 1; i <= 10; i++) {
            selectablePasswordPolicyMinLetters.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
            selectablePasswordPolicyMinHistoryLength.add(new SelectItem(String.valueOf(i), String.valueOf(i)));
        }
        selectablePasswordPolicyMinLowerCase = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinLowerCase.add(new SelectItem("0", "--"));

        selectablePasswordPolicyMinUpperCase = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinUpperCase.add(new SelectItem("0", "--"));

        selectablePasswordPolicyMinNonLetter = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinNonLetter.add(new SelectItem("0", "--"));

        selectablePasswordPolicyMinNumeric = new ArrayList<SelectItem>();
        selectablePasswordPolicyMinSymbol = new ArrayList<SelectItem>();
        // Each number's SelectItem object is shared by five lists; the numeric and symbol lists
        // have no "--" entry, the others start with one.
        for (int i = 1; i <= 5; i++) {
            String val = String.valueOf(i);
            SelectItem item = new SelectItem(val, val);
            selectablePasswordPolicyMinLowerCase.add(item);
            selectablePasswordPolicyMinUpperCase.add(item);
            selectablePasswordPolicyMinNonLetter.add(item);
            selectablePasswordPolicyMinNumeric.add(item);
            selectablePasswordPolicyMinSymbol.add(item);
        }
    }

    /**
     * Copies each stored password parameter into its field only when present. The show flags are
     * only switched on here: "4" sets both, any code other than "2" sets the length flag, and "2"
     * leaves them as they were.
     */
    protected void initCodeFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initCodeFromProfile()");
        tmpProfileSectionExtended = pse;
        if (pse.getParameter("complexity") != null) {
            passwordType = pse.getParameterValue("complexity");
            if ("4".equals(passwordType)) {
                showCodeLength = true;
                showCodeComplex = true;
            } else if (!"2".equals(passwordType)) {
                showCodeLength = true;
            }
        }
        if (pse.getParameter("expirationTimeout") != null) {
            passwordPolicyExpirationTimeInDay = pse.getParameterValue("expirationTimeout");
        }
        if (pse.getParameter("historyLength") != null) {
            passwordPolicyMinHistoryLength = pse.getParameterValue("historyLength");
        }
        if (pse.getParameter("maximumTimeToLock") != null) {
            passwordPolicyMaxInactivity = pse.getParameterValue("maximumTimeToLock");
        }
        if (pse.getParameter("minimumLength") != null) {
            passwordPolicyMinLength = pse.getParameterValue("minimumLength");
        }
        if (pse.getParameter("minimumLetters") != null) {
            passwordPolicyMinLetters = pse.getParameterValue("minimumLetters");
        }
        if (pse.getParameter("minimumLowerCase") != null) {
            passwordPolicyMinLowerCase = pse.getParameterValue("minimumLowerCase");
        }
        if (pse.getParameter("minimumNonLetter") != null) {
            passwordPolicyMinNonLetter = pse.getParameterValue("minimumNonLetter");
        }
        if (pse.getParameter("minimumNumeric") != null) {
            passwordPolicyMinNumeric = pse.getParameterValue("minimumNumeric");
        }
        if (pse.getParameter("minimumSymbols") != null) {
            passwordPolicyMinSymbol = pse.getParameterValue("minimumSymbols");
        }
        if (pse.getParameter("minimumUpperCase") != null) {
            passwordPolicyMinUpperCase = pse.getParameterValue("minimumUpperCase");
        }
        if (pse.getParameter("deviceWipeThreshold") != null) {
            passwordPolicyMaxFailedAttempts = pse.getParameterValue("deviceWipeThreshold");
        }
    }

    /**
     * Sets the form to type "2" (any) with every policy field null, which also makes the details
     * line show only the type.
     */
    protected void initCodeDefault() {
        LOGGER.debug("initCodeDefault()");
        passwordType = "2";
        showCodeLength = false;
        showCodeComplex = false;

        passwordPolicyMinLength = null;
        passwordPolicyMaxInactivity = null;
        passwordPolicyExpirationTimeInDay = null;
        passwordPolicyMinLetters = null;
        passwordPolicyMinLowerCase = null;
        passwordPolicyMinNonLetter = null;
        passwordPolicyMinNumeric = null;
        passwordPolicyMinSymbol = null;
        passwordPolicyMinUpperCase = null;
        passwordPolicyMinHistoryLength = null;
        passwordPolicyMaxFailedAttempts = null;
    }

    /**
     * add or update working profile in containerProfileSectionExtendeds
     */
    public void onSaveCode() {
        // Builds a new section from the fields, so parameters from an earlier version of the
        // section are dropped. The UUID of the edited section is kept, or a random one is used for
        // a new section.
        LOGGER.debug("onSaveCode()");
        String sectionName = "passwordPolicy";
        String name = "SMC Password Policy";
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, UUID.randomUUID().toString(), name)) ;
        }
        // The complexity is always written, and the other parameters only for codes other than "2"
        // and only when their field is not null.
        tmpProfileSectionExtended.addParameter("complexity", passwordType);
        if (!"2".equals(passwordType)) {
            if (passwordPolicyExpirationTimeInDay != null){
                tmpProfileSectionExtended.addParameter("expirationTimeout", passwordPolicyExpirationTimeInDay);
            }
            if (passwordPolicyMinHistoryLength != null){
                tmpProfileSectionExtended.addParameter("historyLength", passwordPolicyMinHistoryLength);
            }
            if (passwordPolicyMaxInactivity != null){
                tmpProfileSectionExtended.addParameter("maximumTimeToLock", passwordPolicyMaxInactivity);
            }
            if (passwordPolicyMinLength != null){
                tmpProfileSectionExtended.addParameter("minimumLength", passwordPolicyMinLength);
            }
            if (passwordPolicyMinLetters != null){
                tmpProfileSectionExtended.addParameter("minimumLetters", passwordPolicyMinLetters);
            }
            if (passwordPolicyMinLowerCase != null){
                tmpProfileSectionExtended.addParameter("minimumLowerCase", passwordPolicyMinLowerCase);
            }
            if (passwordPolicyMinNonLetter != null){
                tmpProfileSectionExtended.addParameter("minimumNonLetter", passwordPolicyMinNonLetter);
            }
            if (passwordPolicyMinNumeric != null){
                tmpProfileSectionExtended.addParameter("minimumNumeric", passwordPolicyMinNumeric);
            }
            if (passwordPolicyMinSymbol != null){
                tmpProfileSectionExtended.addParameter("minimumSymbols", passwordPolicyMinSymbol);
            }
            if (passwordPolicyMinUpperCase != null){
                tmpProfileSectionExtended.addParameter("minimumUpperCase", passwordPolicyMinUpperCase);
            }
            if (passwordPolicyMaxFailedAttempts != null){
                tmpProfileSectionExtended.addParameter("deviceWipeThreshold", passwordPolicyMaxFailedAttempts);
            }
        }else{
            // For type "2" the fields are reset, so the form and details no longer show values
            // that were not stored.
            initCodeDefault();
        }
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAfwCode"));
        // Example: type "0", minimum length "8" and failed attempts "0" give the type label, the
        // alphanumeric label and the length label with 8; the failed attempts are left out because
        // their value is "0".
        tmpProfileSectionExtended.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_code_type")
                + " " + getPasswordDetailType(passwordType)
                + (passwordPolicyMinLength != null ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + passwordPolicyMinLength : "")
                + (passwordPolicyMinLength != null && passwordPolicyMaxFailedAttempts != null && !"0".equals(passwordPolicyMaxFailedAttempts)
                ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts") + " " + passwordPolicyMaxFailedAttempts
                : ""));

        // Replaces the section with the same UUID, or adds it when there is none.
        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        codeConfigured = true;
        // Cleared so that the next form opened from the chooser creates a new section.
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }

    /**
     * Recomputes both show flags from passwordType. Returning null keeps JSF on the current view.
     */
    public String onChangeCodeType() {
        LOGGER.debug("onChangeCodeType()");
        showCodeLength = false;
        showCodeComplex = false;
        if ("4".equals(passwordType)) {
            showCodeLength = true;
            showCodeComplex = true;
        } else if (!"2".equals(passwordType)) {
            showCodeLength = true;
        }
        return null;
    }

    /***************************************************************************************************************************************************************************************************
     * *** WORK CHALLENGE STUFF ***
     */

    protected void initAfwChallengeFromProfile(ProfileSectionExtended pse) {
        // Same loading rules as initCodeFromProfile, except that "5" is treated like "2" and
        // switches on no show flag.
        LOGGER.debug("initAfwChallengeFromProfile()");
        tmpProfileSectionExtended = pse;
        if (pse.getParameter("complexity") != null) {
            afwChallengeType = pse.getParameterValue("complexity");
            if ("4".equals(afwChallengeType)) {
                showAfwChallengeLength = true;
                showAfwChallengeComplex = true;
            } else if (!"2".equals(afwChallengeType) && !"5".equals(afwChallengeType)) {
                showAfwChallengeLength = true;
            }
        }
        if (pse.getParameter("expirationTimeout") != null) {
            afwChallengePolicyExpirationTimeInDay = pse.getParameterValue("expirationTimeout");
        }
        if (pse.getParameter("historyLength") != null) {
            afwChallengePolicyMinHistoryLength = pse.getParameterValue("historyLength");
        }
        if (pse.getParameter("maximumTimeToLock") != null) {
            afwChallengePolicyMaxInactivity = pse.getParameterValue("maximumTimeToLock");
        }
        if (pse.getParameter("minimumLength") != null) {
            afwChallengePolicyMinLength = pse.getParameterValue("minimumLength");
        }
        if (pse.getParameter("minimumLetters") != null) {
            afwChallengePolicyMinLetters = pse.getParameterValue("minimumLetters");
        }
        if (pse.getParameter("minimumLowerCase") != null) {
            afwChallengePolicyMinLowerCase = pse.getParameterValue("minimumLowerCase");
        }
        if (pse.getParameter("minimumNonLetter") != null) {
            afwChallengePolicyMinNonLetter = pse.getParameterValue("minimumNonLetter");
        }
        if (pse.getParameter("minimumNumeric") != null) {
            afwChallengePolicyMinNumeric = pse.getParameterValue("minimumNumeric");
        }
        if (pse.getParameter("minimumSymbols") != null) {
            afwChallengePolicyMinSymbol = pse.getParameterValue("minimumSymbols");
        }
        if (pse.getParameter("minimumUpperCase") != null) {
            afwChallengePolicyMinUpperCase = pse.getParameterValue("minimumUpperCase");
        }
        if (pse.getParameter("deviceWipeThreshold") != null) {
            afwChallengePolicyMaxFailedAttempts = pse.getParameterValue("deviceWipeThreshold");
        }
    }

    /**
     * Sets the form to type "2" with every policy field null and both show flags off.
     */
    protected void initAfwChallengeDefault() {
        LOGGER.debug("initAfwChallengeDefault()");
        afwChallengeType = "2";
        showAfwChallengeLength = false;
        showAfwChallengeComplex = false;

        afwChallengePolicyMinLength = null;
        afwChallengePolicyMaxInactivity = null;
        afwChallengePolicyExpirationTimeInDay = null;
        afwChallengePolicyMinLetters = null;
        afwChallengePolicyMinLowerCase = null;
        afwChallengePolicyMinNonLetter = null;
        afwChallengePolicyMinNumeric = null;
        afwChallengePolicyMinSymbol = null;
        afwChallengePolicyMinUpperCase = null;
        afwChallengePolicyMinHistoryLength = null;
        afwChallengePolicyMaxFailedAttempts = null;
    }

    /**
     * add or update working profile in containerProfileSectionExtendeds
     */
    public void onSaveAfwChallenge() {
        // Builds the work challenge section from the fields the same way onSaveCode does, keeping
        // the edited section's UUID or using a new random one.
        LOGGER.debug("onSaveAfwChallenge()");
        String sectionName = "afw_work_challenge";
        String name = "SMC Work profile password policies";

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, UUID.randomUUID().toString(), name)) ;
        }
        tmpProfileSectionExtended.addParameter("complexity", afwChallengeType);
        // Kept because initAfwChallengeDefault in the else branch resets afwChallengeType to "2";
        // the copy restores it and is used for the details line.
        String challengeType = afwChallengeType;
        // Types "2" and "5" store only the complexity, and their policy fields are reset in the
        // else branch; the type stays.
        if (!"2".equals(afwChallengeType) && !"5".equals(afwChallengeType)) {
            if (afwChallengePolicyExpirationTimeInDay != null){
                tmpProfileSectionExtended.addParameter("expirationTimeout", afwChallengePolicyExpirationTimeInDay);
            }
            if (afwChallengePolicyMinHistoryLength != null){
                tmpProfileSectionExtended.addParameter("historyLength", afwChallengePolicyMinHistoryLength);
            }
            if (afwChallengePolicyMaxInactivity != null){
                tmpProfileSectionExtended.addParameter("maximumTimeToLock", afwChallengePolicyMaxInactivity);
            }
            if (afwChallengePolicyMinLength != null){
                tmpProfileSectionExtended.addParameter("minimumLength", afwChallengePolicyMinLength);
            }
            if (afwChallengePolicyMinLetters != null){
                tmpProfileSectionExtended.addParameter("minimumLetters", afwChallengePolicyMinLetters);
            }
            if (afwChallengePolicyMinLowerCase != null){
                tmpProfileSectionExtended.addParameter("minimumLowerCase", afwChallengePolicyMinLowerCase);
            }
            if (afwChallengePolicyMinNonLetter != null){
                tmpProfileSectionExtended.addParameter("minimumNonLetter", afwChallengePolicyMinNonLetter);
            }
            if (afwChallengePolicyMinNumeric != null){
                tmpProfileSectionExtended.addParameter("minimumNumeric", afwChallengePolicyMinNumeric);
            }
            if (afwChallengePolicyMinSymbol != null){
                tmpProfileSectionExtended.addParameter("minimumSymbols", afwChallengePolicyMinSymbol);
            }
            if (afwChallengePolicyMinUpperCase != null){
                tmpProfileSectionExtended.addParameter("minimumUpperCase", afwChallengePolicyMinUpperCase);
            }
            if (afwChallengePolicyMaxFailedAttempts != null){
                tmpProfileSectionExtended.addParameter("deviceWipeThreshold", afwChallengePolicyMaxFailedAttempts);
            }
        }else{
            initAfwChallengeDefault();
            afwChallengeType = challengeType;
        }
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAfwChallenge"));
        // For types "2" and "5" the policy fields are already null here, so the details show only
        // the type label.
        tmpProfileSectionExtended.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_code_type")
                + " " + getPasswordDetailType(challengeType)
                + (afwChallengePolicyMinLength != null ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_minimumPasscodeLength") + " " + afwChallengePolicyMinLength : "")
                + (afwChallengePolicyMinLength != null && afwChallengePolicyMaxFailedAttempts != null && !"0".equals(afwChallengePolicyMaxFailedAttempts)
                ? ", " + Utilities.getLocalizedMessage("config_android_editConfiguration_code_passwordPolicyMaxFailedAttempts") + " " + afwChallengePolicyMaxFailedAttempts
                : ""));

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        afwChallengeConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }

    /**
     * Same flag logic as onChangeCodeType with "5" added to the codes that show no fields.
     * Returning null keeps the current view.
     */
    public String onChangeAfwChallengeType() {
        LOGGER.debug("onChangeAfwChallengeType()");
        showAfwChallengeLength = false;
        showAfwChallengeComplex = false;
        if ("4".equals(afwChallengeType)) {
            showAfwChallengeLength = true;
            showAfwChallengeComplex = true;
        } else if (!"2".equals(afwChallengeType) && !"5".equals(afwChallengeType)) {
            showAfwChallengeLength = true;
        }
        return null;
    }


    /**
     * returns value of password type for details
     *
     * @return
     */
    protected String getPasswordDetailType(String type) {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric code.
        int passwordTypeInt = Integer.parseInt(type);
        String passwordTypeDetail = "";
        // Codes 0 to 5 map to localized labels, for example "5" to the weak biometric label; any
        // other number gives an empty string.
        switch (passwordTypeInt) {
            case 0:
                passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphanumeric");
                break;
            case 1:
                passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typePin");
                break;
            case 2:
                passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAny");
                break;
            case 3:
                passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeAlphabetic");
                break;
            case 4:
                passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeComplex");
                break;
            case 5:
                passwordTypeDetail = Utilities.getLocalizedMessage("config_android_editConfiguration_code_typeBiometricWeak");
                break;
            default:
                break;
        }
        return passwordTypeDetail;
    }


    /***************************************************************************************************************************************************************************************************
     * *** RESTRICTIONS STUFF
     */
    protected void initRestrictionsFromProfile(ProfileSectionExtended pse) {
        // Reads each stored restriction only when present. Boolean.parseBoolean yields true only
        // for "true" in any case, so a malformed value loads as false.
        LOGGER.debug("initRestrictionsFromProfile()");
        if (pse.getParameter("allowCamera") != null){
            restrictionsAllowCamera = Boolean.parseBoolean(pse.getParameterValue("allowCamera"));
        }
        if (pse.getParameter("allowScreenCapture") != null){
            restrictionsAllowScreenCapture = Boolean.parseBoolean(pse.getParameterValue("allowScreenCapture"));
        }
        if (pse.getParameter("allowOutGoingBeam") != null){
            restrictionsAllowOutGoingBeam = Boolean.parseBoolean(pse.getParameterValue("allowOutGoingBeam"));
        }
        if (pse.getParameter("allowConfigVPN") != null) {
            restrictionsAllowConfigVPN = Boolean.parseBoolean(pse.getParameterValue("allowConfigVPN"));
        }
        if (pse.getParameter("allowConfigCredentials") != null) {
            restrictionsAllowConfigCredentials = Boolean.parseBoolean(pse.getParameterValue("allowConfigCredentials"));
        }

        if (pse.getParameter("allowAppsControl") != null) {
            restrictionsAllowAppsControl = Boolean.parseBoolean(pse.getParameterValue("allowAppsControl"));
        }

        if (pse.getParameter("allowCrossProfileCp") != null) {
            restrictionsAllowCrossProfileCp = Boolean.parseBoolean(pse.getParameterValue("allowCrossProfileCp"));
        }

        if (pse.getParameter("allowFingerprint") != null) {
            restrictionsAllowFingerprint = Boolean.parseBoolean(pse.getParameterValue("allowFingerprint"));
        }
        if (pse.getParameter("allowTrustAgents") != null){
            restrictionsAllowTrustAgents = Boolean.parseBoolean(pse.getParameterValue("allowTrustAgents"));
        }

        if (pse.getParameter("allowInstallUnknownSources") != null){
            restrictionsAllowInstallUnknownSources = Boolean.parseBoolean(pse.getParameterValue("allowInstallUnknownSources"));
        }
        if (pse.getParameter("allowShareLocation") != null){
            restrictionsAllowShareLocation = Boolean.parseBoolean(pse.getParameterValue("allowShareLocation"));
        }
        if (pse.getParameter("allowWebLinkToParent") != null) {
            restrictionsAllowWebLinkToParent = Boolean.parseBoolean(pse.getParameterValue("allowWebLinkToParent"));
        }
        if (pse.getParameter("allowDebuggingFeatures") != null){
            restrictionsAllowDebuggingFeatures = Boolean.parseBoolean(pse.getParameterValue("allowDebuggingFeatures"));
        }
        if (pse.getParameter("allowModifyAccounts") != null){
            restrictionsAllowModifyAccounts = Boolean.parseBoolean(pse.getParameterValue("allowModifyAccounts"));
        }
        if (pse.getParameter("allowUninstallApps") != null){
            restrictionsAllowUninstallApps = Boolean.parseBoolean(pse.getParameterValue("allowUninstallApps"));
        }
        if (pse.getParameter("supportMessageShort") != null){
            restrictionsSupportMessageShort = pse.getParameterValue("supportMessageShort");
        }
        if (pse.getParameter("supportMessageLong") != null){
            restrictionSupportMessageLong = pse.getParameterValue("supportMessageLong");
        }
        if (pse.getParameter("allowDisableVerifyApps") != null){
            restrictionsAllowDisableVerifyApps = Boolean.parseBoolean(pse.getParameterValue("allowDisableVerifyApps"));
        }
        // Example: a stored "true" (disabled) loads as false in the form field.
        if (pse.getParameter("setCrossProfileCallerIdDisabled") != null){
            //stored value is inverted: true means disabled
            restrictionsAllowProfileCallerIdDisabled = !Boolean.parseBoolean(pse.getParameterValue("setCrossProfileCallerIdDisabled"));
        }
        if (pse.getParameter("setCrossProfileContactsSearchDisabled") != null){
            //stored value is inverted: true means disabled
            restrictionsAllowProfileContactsSearchDisabled = !Boolean.parseBoolean(pse.getParameterValue("setCrossProfileContactsSearchDisabled"));
        }
        if (pse.getParameter("setBluetoothContactSharingDisabled") != null){
            //stored value is inverted: true means disabled
            restrictionsAllowBluetoothContactSharingDisabled = !Boolean.parseBoolean(pse.getParameterValue("setBluetoothContactSharingDisabled"));
        }
    }

    /**
     * init restrictions with defaults
     */
    protected void initRestrictionsDefault() {
        // Puts every restriction boolean to false and both support messages to empty strings
        // rather than null, so onSaveRestrictions writes empty strings for them.
        LOGGER.debug("initRestrictionsDefault()");
        restrictionsAllowCamera = false;
        restrictionsAllowCamera = false;
        restrictionsAllowScreenCapture = false;
        restrictionsAllowOutGoingBeam = false;
        restrictionsAllowConfigVPN = false;
        restrictionsAllowConfigCredentials = false;
        restrictionsAllowAppsControl = false;
        restrictionsAllowCrossProfileCp = false;
        restrictionsAllowFingerprint = false;
        restrictionsAllowTrustAgents = false;
        restrictionsAllowInstallUnknownSources = false;
        restrictionsAllowShareLocation = false;
        restrictionsAllowWebLinkToParent = false;
        restrictionsAllowDebuggingFeatures = false;
        restrictionsAllowModifyAccounts = false;
        restrictionsAllowUninstallApps = false;
        restrictionsAllowDisableVerifyApps = false;
        restrictionsAllowProfileCallerIdDisabled = false;
        restrictionsAllowProfileContactsSearchDisabled = false;
        restrictionsAllowBluetoothContactSharingDisabled = false;
        restrictionsSupportMessageShort = "";
        restrictionSupportMessageLong = "";
    }

    /**
     * add or update working profile in containerProfileSectionExtendeds
     */
    public void onSaveRestrictions() {
        // Writes every restriction parameter on each save, whatever its value, into a new section
        // that keeps the edited UUID or gets a random one.
        LOGGER.debug("onSaveRestrictions()");
        String sectionName = "afw";
        String name = "SMC Restriction";
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, UUID.randomUUID().toString(), name )) ;
        }

        tmpProfileSectionExtended.addParameter("allowCamera", String.valueOf(restrictionsAllowCamera));
        tmpProfileSectionExtended.addParameter("allowScreenCapture", String.valueOf(restrictionsAllowScreenCapture));
        tmpProfileSectionExtended.addParameter("allowOutGoingBeam", String.valueOf(restrictionsAllowOutGoingBeam));
        tmpProfileSectionExtended.addParameter("allowConfigVPN", String.valueOf(restrictionsAllowConfigVPN));

        tmpProfileSectionExtended.addParameter("allowConfigCredentials", String.valueOf(restrictionsAllowConfigCredentials));
        tmpProfileSectionExtended.addParameter("allowAppsControl", String.valueOf(restrictionsAllowAppsControl));
        tmpProfileSectionExtended.addParameter("allowCrossProfileCp", String.valueOf(restrictionsAllowCrossProfileCp));
        tmpProfileSectionExtended.addParameter("allowFingerprint", String.valueOf(restrictionsAllowFingerprint));
        tmpProfileSectionExtended.addParameter("allowTrustAgents", String.valueOf(restrictionsAllowTrustAgents));

        tmpProfileSectionExtended.addParameter("allowInstallUnknownSources", String.valueOf(restrictionsAllowInstallUnknownSources));
        tmpProfileSectionExtended.addParameter("allowShareLocation", String.valueOf(restrictionsAllowShareLocation));
        tmpProfileSectionExtended.addParameter("allowWebLinkToParent", String.valueOf(restrictionsAllowWebLinkToParent));
        tmpProfileSectionExtended.addParameter("allowDebuggingFeatures", String.valueOf(restrictionsAllowDebuggingFeatures));
        tmpProfileSectionExtended.addParameter("allowModifyAccounts", String.valueOf(restrictionsAllowModifyAccounts));
        tmpProfileSectionExtended.addParameter("allowUninstallApps", String.valueOf(restrictionsAllowUninstallApps));

        tmpProfileSectionExtended.addParameter("supportMessageShort", restrictionsSupportMessageShort);
        tmpProfileSectionExtended.addParameter("supportMessageLong", restrictionSupportMessageLong);
        tmpProfileSectionExtended.addParameter("allowDisableVerifyApps", String.valueOf(restrictionsAllowDisableVerifyApps));

        // The form value is negated again on write: a field set to true is stored as "false".
        tmpProfileSectionExtended.addParameter("setCrossProfileCallerIdDisabled", String.valueOf(!restrictionsAllowProfileCallerIdDisabled));
        tmpProfileSectionExtended.addParameter("setCrossProfileContactsSearchDisabled", String.valueOf(!restrictionsAllowProfileContactsSearchDisabled));
        tmpProfileSectionExtended.addParameter("setBluetoothContactSharingDisabled", String.valueOf(!restrictionsAllowBluetoothContactSharingDisabled));


        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));
        // Counted from the current fields, which at this point hold exactly what was just written.
        tmpProfileSectionExtended.setDetails(countRestrictions() + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_generalRestrictions"));

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        restrictionsConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }

    /**
     * counts the boolean restriction fields that are currently false
     *
     * @return
     */
    protected int countRestrictions() {
        // Counts, by reflection on the runtime class, the boolean fields whose name starts with
        // "restrictions" and whose value is false. Example: with only restrictionsAllowCamera true
        // among the 19 counted fields of this class, the result is 18.
        int count = 0;
        // getDeclaredFields returns only fields declared by the runtime class itself, not those of
        // its superclasses.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            // restrictionsConfigured shares the name prefix and is excluded by name.
            if (field.getName().startsWith("restrictions") && !field.getName().startsWith("restrictionsConfigured")) {
                // The type check leaves out the String support message fields that share the
                // prefix.
                if ("boolean".equals(field.getType().getSimpleName())) {
                    try {
                        // field.getBoolean reads the current value from this instance.
                        if (!field.getBoolean(this)) {
                            count++;
                        }
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        // A failure on one field is logged and reported, and counting goes on with
                        // the remaining fields.
                        LOGGER.error("could not count restrictions", e);
                        Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                    }
                }
            }
        }
        return count;
    }

    /***************************************************************************************************************************************************************************************************
     * *** APPPROTECTION STUFF ***
     */

    protected void initAppProtectionSelectables() {
        // Password complexity codes "0" to "5" carry labels for none, 4- and 6-digit PINs and 6-,
        // 8- and 10-character passwords; the grace period offers 1, 2, 5, 10 and 15.
        LOGGER.debug("initAppProtectionSelectables()");
        selectableAppProtectionPwdComplexity = new ArrayList<SelectItem>();
        selectableAppProtectionPwdComplexity.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexityNone")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity4DigitPin")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6DigitPin")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity6CharPassword")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("4", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity8CharPassword")));
        selectableAppProtectionPwdComplexity.add(new SelectItem("5", Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_pwdComplexity10CharPassword")));

        selectableAppProtectionMaxGracePeriod = new ArrayList<SelectItem>();
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("1", "1"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("2", "2"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("5", "5"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("10", "10"));
        selectableAppProtectionMaxGracePeriod.add(new SelectItem("15", "15"));
    }

    /**
     * Loads the grace period, complexity and fingerprint flag when present. The chosen reputation
     * list is loaded from the profile property only when the section also has an appList with app
     * descriptions, so otherwise the reputation fields keep their current values.
     */
    protected void initAppProtectionFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initAppProtectionFromProfile()");
        tmpProfileSectionExtended = pse;
        // Fields without a stored parameter keep their current values, since no defaults are
        // applied first.
        if (tmpProfileSectionExtended.getParameter("gracePeriod") != null) {
            appProtectionMaxGracePeriod = tmpProfileSectionExtended.getParameterValue("gracePeriod");
        }
        if (tmpProfileSectionExtended.getParameter("pwdComplexity") != null) {
            appProtectionPwdComplexity = tmpProfileSectionExtended.getParameterValue("pwdComplexity");
        }
        if (tmpProfileSectionExtended.getParameter("appList") != null && ((AppList) tmpProfileSectionExtended.getParameter("appList")).getAppDescriptions() != null) {
            // the selected app reputation list is stored as a profile property; it is only loaded
            // when the section also carries an app list
            if (profile.getPropertyValue("AppReputationIdForAppProtection") != null) {
                appProtectionAppReputation = loadAppReputation("AppReputationIdForAppProtection");
                if (appProtectionAppReputation != null) {
                    appProtectionAppReputationSelected = appProtectionAppReputation.getAppReputationId();
                }
            }
        }
        // The stored key is spelled "allowFingerPrint"; reading and writing both use this
        // spelling.
        if (tmpProfileSectionExtended.getParameter("allowFingerPrint") != null) {
            appProtectionAllowFingerprint = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("allowFingerPrint"));
        }
    }

    /**
     * A new app protection section starts with grace period "5", no complexity, no chosen list and
     * fingerprint allowed.
     */
    protected void initAppProtectionDefault() {
        LOGGER.debug("initAppProtectionDefault()");
        appProtectionMaxGracePeriod = "5";
        appProtectionPwdComplexity = null;
        appProtectionAppReputation = null;
        appProtectionAppReputationSelected = null;
        appProtectionAllowFingerprint = true;
        sectionType = "appProtection";
    }

    /**
     * add or update working profile in containerProfileSectionExtendeds
     */
    public void onSaveAppProtection() {
        // Loads the chosen reputation list and its app list. Without apps the user gets an error,
        // and neither the section nor the profile property changes. Otherwise the section is
        // rebuilt with ap_mode "1", the optional grace period and complexity, the fingerprint flag
        // and the apps as appList, and the list id is stored as a profile property.
        LOGGER.debug("onSaveAppProtection()");

        // Reloaded from the selected id on each save, so the stored description and app count
        // reflect the list at save time.
        appProtectionAppReputation = loadAppReputation(appProtectionAppReputationSelected);
        AppReputationListJson appRepListJson = loadAppReputationListJson(appProtectionAppReputation);

        // A null result or an empty app list both count as blank.
        if (isAppReputationListJsonBlank(appRepListJson)) {
            Utilities.addGlobalMessageToContext("general_app_group_required", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("appProtection", FORMAT_VERSION, tmpProfileSectionExtended.getUuid(), "App Protection Configuration"));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("appProtection", FORMAT_VERSION, UUID.randomUUID().toString(), "App Protection Configuration")) ;
        }
        // ap_mode is always written as "1".
        tmpProfileSectionExtended.addParameter("ap_mode", "1");
        if (appProtectionMaxGracePeriod != null) {
            tmpProfileSectionExtended.addParameter("gracePeriod", appProtectionMaxGracePeriod);
        }
        if (appProtectionPwdComplexity != null) {
            tmpProfileSectionExtended.addParameter("pwdComplexity", appProtectionPwdComplexity);
        }
        tmpProfileSectionExtended.addParameter("allowFingerPrint", String.valueOf(appProtectionAllowFingerprint));
        // onDeleteConfig removes this property again when the section is deleted, and init reads
        // it back when the profile is loaded.
        profile.setProperty("AppReputationIdForAppProtection", appProtectionAppReputation.getAppReputationId().toString());

        // the reputation list id is kept as a profile property; the apps are also written
        // into the section as an app list
        AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson, tmpProfileSectionExtended, "appList");

        String details;
        // Example: a list with 12 apps gives details starting with "12".
        details = String.valueOf(appRepListJson.getApps().size());

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppProtection"));
        tmpProfileSectionExtended.setDescription(appProtectionAppReputation.getName());
        tmpProfileSectionExtended.setDetails(details + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        appProtectionConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }

    /***************************************************************************************************************************************************************************************************
     * *** APPCONTROL STUFF ***
     */

    protected void initAppControlFromProfile(ProfileSectionExtended pse) {
        // Loads the chosen reputation list from the profile property only when the section has a
        // blockList with app descriptions; otherwise the reputation fields keep their values.
        LOGGER.debug("initAppControlFromProfile()");
        tmpProfileSectionExtended = pse;
        if (tmpProfileSectionExtended.getParameter("blockList") != null && ((AppList) tmpProfileSectionExtended.getParameter("blockList")).getAppDescriptions() != null) {
            // the selected app reputation list is stored as a profile property; it is only loaded
            // when the section also carries a block list
            if (profile.getPropertyValue("AppReputationIdForAppControl") != null) {
                appControlAppReputation = loadAppReputation("AppReputationIdForAppControl");
                if (appControlAppReputation != null) {
                    appControlAppReputationSelected = appControlAppReputation.getAppReputationId();
                }
            }
        }
    }

    /**
     * Clears the chosen list so that a new app control form starts without a selection.
     */
    protected void initAppControlDefault() {
        LOGGER.debug("initAppControlDefault()");
        appControlAppReputation = null;
        appControlAppReputationSelected = null;
        sectionType = "applicationControl";
    }

    /**
     * add or update working profile in containerProfileSectionExtendeds
     */
    public void onSaveAppControl() {
        // Same flow as onSaveAppProtection, with the apps written as blockList and the id stored
        // under AppReputationIdForAppControl; a blank list leaves the section unchanged.
        LOGGER.debug("onSaveAppControl()");

        // The selected id is loaded fresh on each save.
        appControlAppReputation = loadAppReputation(appControlAppReputationSelected);
        AppReputationListJson appRepListJson = loadAppReputationListJson(appControlAppReputation);

        if (isAppReputationListJsonBlank(appRepListJson)) {
            Utilities.addGlobalMessageToContext("general_app_group_required", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("applicationControl", FORMAT_VERSION, tmpProfileSectionExtended.getUuid(), "App Control Configuration"));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("applicationControl", FORMAT_VERSION, UUID.randomUUID().toString(), "App Control Configuration")) ;
        }

        // Removed again by onDeleteConfig and read back by init through initAppControlFromProfile.
        profile.setProperty("AppReputationIdForAppControl", appControlAppReputation.getAppReputationId().toString());
        // the reputation list id is kept as a profile property; the apps are also written
        // into the section as a block list
        AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson, tmpProfileSectionExtended, "blockList");

        String details;
        details = String.valueOf(appRepListJson.getApps().size());

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAppControl"));
        tmpProfileSectionExtended.setDescription(appControlAppReputation.getName());
        tmpProfileSectionExtended.setDetails(details + " " + Utilities.getLocalizedMessage("config_android_editConfiguration_appProtection_protectedApps"));

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        appControlConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }

    /***************************************************************************************************************************************************************************************************
     * *** EAS STUFF ***
     */

    protected void initEasSelectables() {
        // Lookback values "1" to "5" run from one day to one month according to their labels.
        LOGGER.debug("initEasSelectables()");
        selectableEasSyncLookBacks = new ArrayList<SelectItem>();
        selectableEasSyncLookBacks.add(new SelectItem("1", Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_eas_periodSyncEmails_settings_oneDay")));
        selectableEasSyncLookBacks.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_threeDays")));
        selectableEasSyncLookBacks.add(new SelectItem("3", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_oneWeek")));
        selectableEasSyncLookBacks.add(new SelectItem("4", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_twoWeeks")));
        selectableEasSyncLookBacks.add(new SelectItem("5", Utilities.getLocalizedMessage("config_android_editConfiguration_eas_periodSyncEmails_settings_oneMonths")));
    }

    /**
     * Copies the stored account parameters into the fields. The server address is rebuilt as host,
     * then "/", then the path prefix when a prefix is stored: host "mail" with prefix "ews" gives
     * "mail/ews".
     */
    protected void initEasFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initEasFromProfile()");
        tmpProfileSectionExtended = pse;
        String tmpEasServerHost = null;
        if (tmpProfileSectionExtended.getParameter("displayName") != null) {
            easDisplayName = tmpProfileSectionExtended.getParameterValue("displayName");
        }
        if (tmpProfileSectionExtended.getParameter("emailAddress") != null) {
            easEmailAddress = tmpProfileSectionExtended.getParameterValue("emailAddress");
        }
        if (tmpProfileSectionExtended.getParameter("easUser") != null) {
            easUser = tmpProfileSectionExtended.getParameterValue("easUser");
        }
        if (tmpProfileSectionExtended.getParameter("easDomain") != null) {
            easDomain = tmpProfileSectionExtended.getParameterValue("easDomain");
        }
        if (tmpProfileSectionExtended.getParameter("syncLookback") != null) {
            easSyncLookback = tmpProfileSectionExtended.getParameterValue("syncLookback");
        }
        if (tmpProfileSectionExtended.getParameter("senderName") != null) {
            easSenderName = tmpProfileSectionExtended.getParameterValue("senderName");
        }

        // The path prefix is read whether or not the parameter exists, so its absence gives the
        // host-only branch below.
        String tmpEasServerPathPrefix = tmpProfileSectionExtended.getParameterValue("serverPathPrefix");
        if (tmpProfileSectionExtended.getParameter("serverAddress") != null) {
            tmpEasServerHost = tmpProfileSectionExtended.getParameterValue("serverAddress");
        }

        // The certificate, SSL, TLS and accept-all fields are always overwritten; for an absent
        // parameter they become null or false.
        easIdentityCertificate = tmpProfileSectionExtended.getParameterValue("clientCertificate");
        easUseSsl = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useSsl"));
        easUseTls = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("useTls"));
        easAcceptAllCertificates = Boolean.parseBoolean(tmpProfileSectionExtended.getParameterValue("acceptAllCertificates"));

        if(tmpEasServerPathPrefix != null) {
            easServerAddress = tmpEasServerHost +"/"+tmpEasServerPathPrefix;
        } else {
            easServerAddress = tmpEasServerHost;
        }
    }

    /**
     * Starts a new account with SSL on, TLS and accept-all off, and the literal strings shown in
     * the email, user and sender fields.
     */
    protected void initEasDefault() {
        LOGGER.debug("initEasDefault()");
        easDisplayName = null;
        easEmailAddress = "%_EMAILADDRESS_%";
        easUser = "%_USERNAME_%";
        easServerPassword = null;
        easDomain = null;
        easSyncLookback = null;
        easSenderName = "%_EMAILADDRESS_%";
        easServerAddress = null;
        easIdentityCertificate = null;
        easUseSsl = true;
        easUseTls = false;
        easAcceptAllCertificates = false;
    }

    /**
     * add or update working profile in containerProfileSectionExtendeds
     */
    public void onSaveEas() {
        // Writes the account into a new section named after the display name, keeping the edited
        // UUID or using a random one. It expects a non-null server address, since the scheme check
        // calls toLowerCase on it.
        LOGGER.debug("onSaveEas()");
        String sectionName = "exchangeAccount";
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, tmpProfileSectionExtended.getUuid(), easDisplayName));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, UUID.randomUUID().toString(), easDisplayName)) ;
        }

        String tmpEasServerPathPrefix = null;
        // The stripped address is written back to easServerAddress, so the form and the details
        // line show it without a scheme.
        if(easServerAddress.toLowerCase().startsWith(HTTP_PREFIX)){
            easServerAddress = easServerAddress.substring(HTTP_PREFIX.length());
        }else if(easServerAddress.toLowerCase().startsWith(HTTPS_PREFIX)){
            easServerAddress = easServerAddress.substring(HTTPS_PREFIX.length());
        }

        String[] split = easServerAddress.split("/", 2);
        String tmpEasServerHost = split[0];
        if (split.length > 1) {
            tmpEasServerPathPrefix = split[1] ;
        }

        tmpProfileSectionExtended.addParameter("displayName", easDisplayName);
        tmpProfileSectionExtended.addParameter("emailAddress", easEmailAddress);
        tmpProfileSectionExtended.addParameter("easUser", easUser);
        tmpProfileSectionExtended.addParameter("easDomain", easDomain);
        tmpProfileSectionExtended.addParameter("syncLookback", easSyncLookback);
        tmpProfileSectionExtended.addParameter("senderName", easSenderName);
        tmpProfileSectionExtended.addParameter("serverAddress", tmpEasServerHost);
        // The path prefix is written only when not blank; "host/" therefore stores only the host.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(tmpEasServerPathPrefix)) {
            tmpProfileSectionExtended.addParameter("serverPathPrefix", tmpEasServerPathPrefix);
        }

        tmpProfileSectionExtended.addParameter("useSsl", String.valueOf(easUseSsl));
        tmpProfileSectionExtended.addParameter("useTls", String.valueOf(easUseTls));
        tmpProfileSectionExtended.addParameter("acceptAllCertificates", String.valueOf(easAcceptAllCertificates));
        // Choosing "none" or leaving the field blank stores no clientCertificate, which also frees
        // the certificate from isCertReferencedInPayload.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(easIdentityCertificate)
                && !easIdentityCertificate.equals(NO_CERT)){
            tmpProfileSectionExtended.addParameter("clientCertificate", easIdentityCertificate);
        }
        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalEas"));
        tmpProfileSectionExtended.setDescription(easDisplayName);
        String ssl = "";
        if (easUseSsl) {
            ssl = ", SSL";
        }
        // Example: server "host/ews", email "a@b" and SSL on give the details "host/ews, a@b,
        // SSL".
        tmpProfileSectionExtended.setDetails(easServerAddress + ", " + easEmailAddress + ssl);

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        easConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }

    /***************************************************************************************************************************************************************************************************
     * *** CERTIFICATE STUFF ***
     */

    protected void initCertificateDefault() {
        // Clears every certificate form field, including oldCertName, so a new certificate has no
        // earlier name to rename from.
        LOGGER.debug("initCertificateDefault()");
        uploadedFile = null;
        certificateName = null;
        certificatePassword = null;
        tmpCertificatePassword = null;
        certificateContent = null;
        oldCertName = null;
    }

    /**
     * Loads name, Base64 content and, for client certificates, the password. The name is also kept
     * as oldCertName so onSaveCertificate can move SCEP references from the old name to the new
     * one.
     */
    protected void initCertificateFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initCertificateFromProfile()");
        tmpProfileSectionExtended = pse;
        if (tmpProfileSectionExtended.getParameter("name") != null) {
            certificateName = tmpProfileSectionExtended.getParameterValue("name");
            oldCertName =  tmpProfileSectionExtended.getParameterValue("name");
        }
        if (tmpProfileSectionExtended.getParameter("value") != null) {
            certificateContent = tmpProfileSectionExtended.getParameterValue("value");
        }
        // The password is copied into tmpCertificatePassword, so saving without a new upload keeps
        // the stored password.
        if (tmpProfileSectionExtended.getParameter("password") != null){
            certificatePassword = tmpProfileSectionExtended.getParameterValue("password");
            tmpCertificatePassword = certificatePassword;
        }
    }

    /**
     * uploads certificates
     */
    protected void uploadCertificate(boolean isRootCert, FileUploadEvent event) {
        // A root certificate upload is parsed at once, while a client certificate upload only
        // keeps the bytes and opens the password dialog. A null or empty file stops before any
        // field changes.
        LOGGER.debug("onUploadCertificate()");
        try {
            uploadedFile = event.getFile();
            if (uploadedFile == null) {
                return;
            }

            // An empty upload is reported and leaves the current certificate fields untouched.
            if (uploadedFile.getSize() == 0) {
                Utilities.addGlobalMessageToContext("file_size_0", FacesMessage.SEVERITY_ERROR);
                return;
            }

            String filename = uploadedFile.getFileName();
            // Characters other than ASCII letters, digits and dots become underscores: "my
            // cert(1).p12" becomes "my_cert_1_.p12".
            filename = filename.replaceAll("[^a-zA-Z0-9.]", "_");
            String contentType = uploadedFile.getContentType();
            // The fallback type applies to both a null and an empty content type.
            if (contentType == null || contentType.isEmpty()) {
                contentType = MIMETYPE_FALLBACK;
            }

            InputStream in = null;
            // The inner finally always drops the uploaded file and closes the stream, whether
            // parsing succeeded or not.
            try {
                in = new BufferedInputStream(uploadedFile.getInputstream());
                if (isRootCert) {
                    try {
                        // The X.509 factory reads one certificate from the stream, and getEncoded
                        // re-encodes it as DER for storage.
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf
                                .generateCertificate(in);
                        uploadedKeyStoreBytes = cert.getEncoded();

                        // Subject DNs of 60 characters or more are cut to their first 60
                        // characters plus "...": a 75-character DN becomes 63 characters, and one
                        // of exactly 60 also gets the suffix.
                        if (cert.getSubjectDN().toString().length() >= 60){
                            certificateName = cert.getSubjectDN().toString().substring(0, 60) + "...";
                        }else{
                            certificateName = cert.getSubjectDN().toString();
                        }
                        // The stored content is the Base64 of the re-encoded DER, not of the
                        // uploaded file bytes.
                        certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);

                    } catch (Exception e) {
                        LOGGER.warn("could not read x.509 certificate", e);
                        Utilities.addGlobalMessageToContext("x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                        certificateName = null;
                        certificateContent = null;
                        return;
                    }
                } else {
                    // The PKCS#12 bytes cannot be read without the password, so they are kept and
                    // the dialog is opened.
                    uploadedKeyStoreBytes = IOUtils.toByteArray(in);
                    showClientCertPasswordDialog = true;
                }


            } finally {
                uploadedFile = null;
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        LOGGER.warn("could not close input stream ", e);
                    }
                }
            }
        } catch (Exception e) {
            // Errors outside the parsing step, such as opening the stream, are reported with a
            // general message.
            LOGGER.error("could not upload certificate", e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * confirms the client certificate password & initializes certificate
     */
    public void onConfirmClientCertPassword() {
        // Opens the kept PKCS#12 bytes with the entered password, or with an empty password when
        // none was given, and takes the name from the first alias's certificate. On success
        // tmpCertificatePassword keeps the password used, while certificatePassword is always
        // cleared and the dialog closed.
        LOGGER.debug("onConfirmClientCertPassword()");
        boolean passwordGiven = true;
        if (certificatePassword == null || certificatePassword.isEmpty()) {
            passwordGiven = false;
        }
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(uploadedKeyStoreBytes);
            // A wrong password or damaged data makes load throw, which leads to the error message
            // and clears the name and content.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            if(passwordGiven) {
                ks.load(in, certificatePassword.toCharArray());
                tmpCertificatePassword = certificatePassword;
            }else{
                ks.load(in, "".toCharArray());
                tmpCertificatePassword = "";
            }

            Enumeration<String> aliases = ks.aliases();
            // Only the first alias is used; a keystore with no aliases throws
            // NoSuchElementException and takes the error path.
            Certificate cert = ks.getCertificate(aliases.nextElement());
            X509Certificate x509cert = (X509Certificate) cert;
            if (x509cert.getSubjectDN().toString().length() >= 60){
                certificateName = x509cert.getSubjectDN().toString().substring(0, 60) + "...";
            }else{
                certificateName = x509cert.getSubjectDN().toString();
            }

            // The content is the Base64 of the whole PKCS#12 file, so the key and the
            // password-protected data are stored as uploaded.
            certificateContent = Base64.encodeBase64String(uploadedKeyStoreBytes);
        } catch (Exception e) {
            LOGGER.warn("could not read pkcs12 certificate", e);
            Utilities.addGlobalMessageToContext("pkcs12_keystore_not_readable", FacesMessage.SEVERITY_ERROR);
            certificateName = null;
            certificateContent = null;
            certificatePassword = null;
            return;
        } finally {
            // Runs after the catch too, so the typed password never stays in the form field.
            certificatePassword = null;
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LOGGER.warn("could not close input stream ", e);
                }
            }
            showClientCertPasswordDialog = false;
        }
    }

    /**
     * listener for cancel client cert password
     */
    public void onCancelClientCertPassword() {
        // Discards the name and content shown for the pending upload and closes the dialog.
        LOGGER.debug("onCancelClientCertPassword()");
        certificateName = null;
        certificateContent = null;
        certificatePassword = null;
        showClientCertPasswordDialog = false;
    }

    /**
     * checks if profile client certificates is empty
     *
     * @return
     */
    public boolean isProfileClientCertificatesEmpty() {
        // After initProfileCertificates the list always starts with the NO_CERT entry, so a list
        // holding only that entry counts as empty.
        return profileClientCertificates.isEmpty() || (profileClientCertificates.size() == 1 && profileClientCertificates.get(0).getValue().toString().equals(NO_CERT));
    }

    /**
     * checks if profile root certificates is empty
     *
     * @return
     */
    public boolean isProfileRootCertificatesEmpty() {
        // Same check as for client certificates, applied to root certificates.
        return profileRootCertificates.isEmpty() || (profileRootCertificates.size() == 1 && profileRootCertificates.get(0).getValue().toString().equals(NO_CERT));
    }


    /**
     * add or update working profile in containerProfileSectionExtendeds
     */
    public void onSaveCertificate(boolean isRootCert) {
        // Saves a root or client certificate section. It refuses a missing name and a name already
        // used by another certificate section with a different UUID. For a root certificate it
        // first moves SCEP references from the old or new name to the new name with a fresh
        // fingerprint.
        LOGGER.debug("onSaveCertificate()");

        // The section is built before the checks so that its UUID can be compared with the other
        // sections'.
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("certificate", FORMAT_VERSION, tmpProfileSectionExtended.getUuid(), certificateName));
        }else{
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("certificate", FORMAT_VERSION, UUID.randomUUID().toString(), certificateName)) ;
        }

        // A null name means no certificate was parsed; the form is reset and nothing is stored.
        if (certificateName == null) {
            LOGGER.info("certificate could not be/was not uploaded");
            Utilities.addGlobalMessageToContext("config_android_profile_certificate_upload_error", FacesMessage.SEVERITY_ERROR);
            tmpProfileSectionExtended = null;
            initCertificateDefault();
            return;
        } else {
            // Names are the key by which other sections reference a certificate, so two
            // certificate sections may not share one; the section being edited is matched by UUID
            // and allowed.
            for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
                if (checkSectionTypeIsCertificateOrPkcs12(section.getType())) {
                    if (section.getParameterValue("name").equals(certificateName)) {
                        if (!section.getUuid().equals(tmpProfileSectionExtended.getUuid())) {
                            LOGGER.info("certificate already exists in profile");
                            Utilities.addGlobalMessageToContext("general_certificate_already_exists_in_profile", FacesMessage.SEVERITY_ERROR);
                            tmpProfileSectionExtended = null;
                            initCertificateDefault();
                            return;
                        }
                    }
                }
            }
        }
        // Root certificates are stored with "type" set to "certificate", client certificates with
        // "pkcs12" and their password; the section type itself is "certificate" in both cases.
        if (isRootCert) {
            tmpProfileSectionExtended.addParameter("type", "certificate");
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_rootCertificate"));
            try {
                // SCEP sections whose caAlias equals the new or the old name get the new name in
                // both name and caAlias, and a fingerprint computed from the new content.
                for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
                    String scepCertCaAlias = section.getParameterValue("caAlias");
                    if (section.getType().equals("scep") && checkScepCertCaAlias(scepCertCaAlias)) {
                        section.addParameter("name", certificateName);
                        section.addParameter("caAlias", certificateName);
                        // A content that cannot be parsed makes calculateHash throw, and the
                        // method returns with an error before the certificate section is written.
                        section.addParameter("caFingerprint", calculateHash(certificateContent));
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("could not read x.509 certificate", e);
                Utilities.addGlobalMessageToContext("x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
                return;
            }
        } else {
            tmpProfileSectionExtended.addParameter("type", "pkcs12");
            // tmpCertificatePassword holds the password from the confirm dialog or, when the
            // certificate was not replaced, the one read from the profile.
            tmpProfileSectionExtended.addParameter("password", tmpCertificatePassword);
            tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("general_clientCertificate"));
        }
        tmpProfileSectionExtended.addParameter("name", certificateName);
        // The content goes in as a Parameter tagged "b64", matching the Base64 text it holds.
        tmpProfileSectionExtended.addParameter(new Parameter("value", certificateContent, false, "b64"));

        tmpProfileSectionExtended.setDetails(certificateName);

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }

    /**
     * Type names counted as certificate sections by the duplicate-name check.
     */
    protected boolean checkSectionTypeIsCertificateOrPkcs12(String type){
        return type.equals("certificate")
                || type.equals("pkcs12");
    }

    /**
     * Matches a SCEP caAlias against the new name or the name the certificate had when the form
     * opened. Example: renaming "OldCA" to "NewCA" matches caAlias "OldCA" through oldCertName;
     * for a new certificate oldCertName is null and only the new name can match.
     */
    protected boolean checkScepCertCaAlias(String scepCertCaAlias){
        return (scepCertCaAlias != null
                && (scepCertCaAlias.equals(certificateName)
                || scepCertCaAlias.equals(oldCertName)));
    }

    /**
     * Upload listener for the root certificate form.
     */
    public void onUploadRootCertificate(final FileUploadEvent event) {
        LOGGER.debug("onUploadRootCertificate()");
        uploadCertificate(true,event);
    }

    /**
     * Upload listener for the client certificate form; parsing waits for the password dialog.
     */
    public void onUploadClientCertificate(final FileUploadEvent event) {
        LOGGER.debug("onUploadClientCertificate()");
        uploadCertificate(false,event);
    }

    /***************************************************************************************************************************************************************************************************
     * *** SCEP STUFF ***
     */

    protected void initScepSelectables() {
        // Options in the order none, RFC 822 name, DNS name and URI, with the constant values
        // stored in scepAlternativeSubjectType.
        selectableScepAlternativeSubjectType = new ArrayList<SelectItem>();
        selectableScepAlternativeSubjectType.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_NONE, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_none")));
        selectableScepAlternativeSubjectType.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_rfc822Name")));
        selectableScepAlternativeSubjectType.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_DNS, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_dnsName")));
        selectableScepAlternativeSubjectType.add(new SelectItem(SCEP_ALTERNATIVE_SUBJECT_NAME_URI, Utilities.getLocalizedMessage("config_appleiphone_editConfiguration_scep_alternativeSubjectName_settings_uniformResourceIdentifier")));
    }

    /**
     * Copies stored SCEP parameters into the fields when present and derives the alternative
     * subject type and key usage flags from them.
     */
    protected void initScepFromProfile(ProfileSectionExtended pse) {
        LOGGER.debug("initScepFromProfile()");
        tmpProfileSectionExtended = pse;
        if (pse.getParameter("caAlias") != null){
            scepCaCertificate = pse.getParameterValue("caAlias");
        }
        if (pse.getParameter("subject") != null){
            scepSubject  = pse.getParameterValue("subject");
        }
        if (pse.getParameter("url") != null){
            scepUrl = pse.getParameterValue("url");
        }
        if (pse.getParameter("challenge") != null){
            scepChallenge = pse.getParameterValue("challenge");
        }

        if (pse.getParameter("alias") != null){
            scepCertificateAlias = pse.getParameterValue("alias");
        }
        if (pse.getParameter("keySize") != null){
            scepKeySize = pse.getParameterValue("keySize");
        }

        // Starts at none; each alternative-name parameter found overrides it, so when several are
        // stored the last check, uri, wins.
        scepAlternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_NONE;
        if (pse.getParameter("rfc822Name") != null){
            scepSubjectAltName = pse.getParameterValue("rfc822Name");
            scepAlternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822;
        }
        if (pse.getParameter("dNSName") != null){
            scepSubjectAltName = pse.getParameterValue("dNSName");
            scepAlternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_DNS;
        }
        if (pse.getParameter("uniformResourceIdentifier") != null){
            scepSubjectAltName = pse.getParameterValue("uniformResourceIdentifier");
            scepAlternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_URI;
        }
        if (pse.getParameter("ntPrincipalName") != null){
            scepSubjectAltNtUserName = pse.getParameterValue("ntPrincipalName");
        }
        // The none flag is derived after all three checks, so it matches the final type.
        scepAlternativeSubjectTypeNone = false;
        if (scepAlternativeSubjectType.equals(SCEP_ALTERNATIVE_SUBJECT_NAME_NONE)){
            scepAlternativeSubjectTypeNone = true;
        }

        // Key usage "1" means sign only, "4" encrypt only, "5" both, and any other value neither;
        // without the parameter both flags keep their current values.
        if (pse.getParameter("keyUsage") != null){
            if (VALUE_KEYUSAGE_SIGN.equals(pse.getParameterValue("keyUsage"))) {
                scepUseForKeyEncryption  =false;
                scepUseDigitalSignature = true;
            }else if (VALUE_KEYUSAGE_ENCRYPT.equals(pse.getParameterValue("keyUsage"))){
                scepUseForKeyEncryption = true;
                scepUseDigitalSignature = false;
            }else if (VALUE_KEYUSAGE_ENCRYPTANDSIGN.equals(pse.getParameterValue("keyUsage"))){
                scepUseForKeyEncryption = true;
                scepUseDigitalSignature = true;
            }else{
                scepUseForKeyEncryption = false;
                scepUseDigitalSignature = false;
            }
        }
    }

    /**
     * A new SCEP form starts with no alternative name, no CA, no key usage and the literal URL,
     * challenge and subject strings shown.
     */
    protected void initScepDefault() {
        LOGGER.debug("initScepDefault()");
        scepAlternativeSubjectTypeNone = true;
        scepAlternativeSubjectType = SCEP_ALTERNATIVE_SUBJECT_NAME_NONE;
        scepCertificateAlias = null;
        scepKeySize = null;
        scepSubjectAltName = null;
        scepCaCertificate = null;
        scepUseDigitalSignature = false;
        scepUseForKeyEncryption = false;
        scepUrl = "%_SCEPPROXYURL_%";
        scepChallenge = "%_CACHALLENGE_%";
        // The default subject contains "CN=", so it passes the subject check in onSaveScep.
        scepSubject = "CN=%_DEVPROP(serial_number)_%";
    }


    /**
     * listener for select scep alternative subject
     *
     * @param event
     */
    public void onSelectScepAlternativeSubjectType(ValueChangeEvent event) {
        // Choosing "none" also clears the alternative name and NT user name, so onSaveScep writes
        // neither.
        LOGGER.info("onSelectScepAlternativeSubjectType");
        String newValue = (String) event.getNewValue();
        scepAlternativeSubjectTypeNone = false;
        if (newValue.equals(SCEP_ALTERNATIVE_SUBJECT_NAME_NONE)){
            scepAlternativeSubjectTypeNone = true;
            scepSubjectAltName = null;
            scepSubjectAltNtUserName = null;
        }
    }

    
    /**
     * add or update working profile in containerProfileSectionExtendeds
     */
    public void onSaveScep(){
        // Validates the subject and the chosen CA, then writes a SCEP section with RSA key type,
        // the CA alias, the fingerprint and name of the matching root certificate, the optional
        // fields and a key usage code.
        LOGGER.debug("onSaveScep()");
        // The check is case-sensitive, and a null subject skips it.
        if (scepSubject != null && !scepSubject.contains("CN=")){
            Utilities.addGlobalMessageToContext("config_appleiphone_editConfiguration_scep_scepSubjectMustContainCN", FacesMessage.SEVERITY_ERROR);
            return;
        }
        // A blank CA or the "none" entry marks the CA select field as required and stops the save.
        if (org.apache.commons.lang3.StringUtils.isBlank(scepCaCertificate)
                || scepCaCertificate.equals(NO_CERT)){


            Utilities.addErrorToComponent("androidProfileForm:androidProfileCaCertSelect", "javax.faces.component.UIInput.REQUIRED", "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
            return;
        }

        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("scep", FORMAT_VERSION, tmpProfileSectionExtended.getUuid(), scepCertificateAlias));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection("scep", FORMAT_VERSION, UUID.randomUUID().toString(), scepCertificateAlias)) ;
        }

        // The key type is always RSA.
        tmpProfileSectionExtended.addParameter("keyType", VALUE_KEYTYPE_RSA);
        tmpProfileSectionExtended.addParameter("caAlias",  scepCaCertificate);
        try {
            // Only the first root certificate section whose name equals the chosen CA is used;
            // when none matches, neither caFingerprint nor name is written.
            for (ProfileSectionExtended section : smcProfileContainer.getExtendedProfileSections()) {
                if (section.getType().equals("certificate")) {
                    String certName = section.getParameterValue("name");
                    if (scepCaCertificate.equals(certName)) {
                        String certValue = section.getParameterValue("value");
                        tmpProfileSectionExtended.addParameter("caFingerprint", calculateHash(certValue));
                        tmpProfileSectionExtended.addParameter("name", certName);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("could not read x.509 certificate", e);
            Utilities.addGlobalMessageToContext("x509_cert_not_readable", FacesMessage.SEVERITY_ERROR);
            return;
        }
        tmpProfileSectionExtended.addParameter("subject", scepSubject);

        if (scepUrl != null){
            tmpProfileSectionExtended.addParameter("url", scepUrl);
        }
        if (scepChallenge != null){
            tmpProfileSectionExtended.addParameter("challenge", scepChallenge);
        }
        if (scepCertificateAlias != null){
            tmpProfileSectionExtended.addParameter("alias", scepCertificateAlias);
        }

        if (scepKeySize != null){
            tmpProfileSectionExtended.addParameter("keySize", scepKeySize);
        }

        // "none" writes no alternative name, but a non-null NT user name is still written.
        if (scepAlternativeSubjectType != null) {
            if (SCEP_ALTERNATIVE_SUBJECT_NAME_RFC822.equals(scepAlternativeSubjectType)){
                tmpProfileSectionExtended.addParameter("rfc822Name", scepSubjectAltName);
            }else if (SCEP_ALTERNATIVE_SUBJECT_NAME_DNS.equals(scepAlternativeSubjectType)){
                tmpProfileSectionExtended.addParameter("dNSName", scepSubjectAltName);
            }else if (SCEP_ALTERNATIVE_SUBJECT_NAME_URI.equals(scepAlternativeSubjectType)){
                tmpProfileSectionExtended.addParameter("uniformResourceIdentifier", scepSubjectAltName);
            }
            if (scepSubjectAltNtUserName != null){
                tmpProfileSectionExtended.addParameter("ntPrincipalName", scepSubjectAltNtUserName);
            }
        }

        // Example: both flags true store "5", encryption only "4", signature only "1", neither
        // "0".
        if (scepUseForKeyEncryption && scepUseDigitalSignature) {
            tmpProfileSectionExtended.addParameter("keyUsage", VALUE_KEYUSAGE_ENCRYPTANDSIGN);
        }else if (scepUseForKeyEncryption){
            tmpProfileSectionExtended.addParameter("keyUsage", VALUE_KEYUSAGE_ENCRYPT);
        }else if (scepUseDigitalSignature){
            tmpProfileSectionExtended.addParameter("keyUsage", VALUE_KEYUSAGE_SIGN);
        }else{
            tmpProfileSectionExtended.addParameter("keyUsage", "0");
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_appleiphone_configurationGeneral_scep"));
        tmpProfileSectionExtended.setDescription(scepCertificateAlias);
        tmpProfileSectionExtended.setDetails(scepUrl);

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);

        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }

    /**
     * Returns the SHA-256 fingerprint of a Base64-encoded X.509 certificate as lowercase hex,
     * computed over its DER re-encoding. Any failure, including a missing value, is rethrown as
     * CertificateException.
     */
    protected String calculateHash(String certValue) throws CertificateException {
        // commons-codec decodes Base64 leniently, so the certificate parser is where bad content
        // is rejected.
        byte[] decodedValue = Base64.decodeBase64(certValue);
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(decodedValue);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            // The digest is taken over the DER re-encoding of the parsed certificate, so a PEM or
            // DER upload of the same certificate gives the same fingerprint.
            byte[] result = mDigest.digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < result.length; i++) {
                // Adding 0x100 forces three hex digits, and the leading "1" is cut off: byte 0x0a
                // gives 266, "10a", "0a", and byte -1 gives 511, "1ff", "ff". The 32 digest bytes
                // produce 64 hex characters.
                sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new CertificateException("could not calculate certificate hash", e);
        } finally {
            // The stream is closed quietly on every path.
            IOUtils.closeQuietly(in);
        }
    }

    /***************************************************************************************************************************************************************************************************
     * *** App Runtime Permissions STUFF ***
     */
    protected void initAppRuntimePermissionsFromProfile(ProfileSectionExtended pse) {
        // Reads the default policy and, when present as an AppRuntimePermissionsList, the per-app
        // permission list; a parameter of any other class is ignored.
        LOGGER.debug("initAppRuntimePermissionsFromProfile()");
        if (pse.getParameter("defaultPermissionPolicy") != null){
            permissionsDefaultPermissionPolicy = pse.getParameterValue("defaultPermissionPolicy");
        }

        // Without the list parameter the list keeps the empty value set by
        // initAppRuntimePermissionsDefault, which init calls first.
        if(pse.getParameter("afw_runtime_permissions_list") != null) {
            Parameter parameter = pse.getParameter("afw_runtime_permissions_list");
            if(parameter instanceof AppRuntimePermissionsList) {
                appRuntimePermissions = (( AppRuntimePermissionsList ) parameter).getAppRuntimePermissions();
            }
        }
    }

    /**
     * Empty list and default policy "0", the prompt policy according to
     * getDefaultPermissionTypeForDetails.
     */
    protected void initAppRuntimePermissionsDefault() {
        LOGGER.debug("initAppRuntimePermissionsDefault()");
        appRuntimePermissions = new ArrayList<>();
        permissionsDefaultPermissionPolicy = "0";
    }


    /**
     * add or update working profile in containerProfileSectionExtendeds
     */
    public void onSaveAppRuntimePermissions() {
        // Writes the default policy and, only when entries exist, the per-app list parameter into
        // a new section with the edited UUID or a random one.
        LOGGER.debug("onSaveAppRuntimePermissions()");
        String sectionName = "afw_runtime_permissions";
        String name = "SMC Restriction";
        if (tmpProfileSectionExtended != null) {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, tmpProfileSectionExtended.getUuid(), name));
        } else {
            tmpProfileSectionExtended = new ProfileSectionExtended(new ProfileSection(sectionName, FORMAT_VERSION, UUID.randomUUID().toString(), name )) ;
        }

        tmpProfileSectionExtended.addParameter("defaultPermissionPolicy", String.valueOf(permissionsDefaultPermissionPolicy));

        if (appRuntimePermissions != null && !appRuntimePermissions.isEmpty()) {
            // The list parameter's value is the entry count as text: 3 apps give "3".
            AppRuntimePermissionsList appList = new AppRuntimePermissionsList("afw_runtime_permissions_list", String.valueOf(appRuntimePermissions.size()));
            appList.setAppRuntimePermissions(appRuntimePermissions);
            tmpProfileSectionExtended.addParameter(appList);
        }

        tmpProfileSectionExtended.setSectionName(Utilities.getLocalizedMessage("config_android_editConfiguration_generalAfwAppPermissions"));
        tmpProfileSectionExtended.setDetails(Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_defaultPermissionPolicyForDetails")+ " " + getDefaultPermissionTypeForDetails());

        smcProfileContainer.addOrReplaceProfileSectionExtended(tmpProfileSectionExtended);
        appRuntimepermissionsConfigured = true;
        tmpProfileSectionExtended = null;
        currentPage = "/content/profiles/android/afw/showAndroidForWorkProfile.xhtml";
    }

    /**
     * returns the localized default permission policy for details
     *
     * @return
     */
    protected String getDefaultPermissionTypeForDetails() {
        // Maps the policy to a localized label: "0" prompt, "1" auto accept, "2" auto deny, any
        // other value an empty string.
        String defaultPermissionType = "";
       if ("0".equals(permissionsDefaultPermissionPolicy)){
            defaultPermissionType = Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_prompt");
        } else if ("1".equals(permissionsDefaultPermissionPolicy)){
            defaultPermissionType = Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_autoAccept");
        } else if ("2".equals(permissionsDefaultPermissionPolicy)){
            defaultPermissionType = Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_autoDeny");
        }
        return defaultPermissionType;
    }

    /**
     * Policy options "0" to "2" and per-app state options "0" to "2", with labels for
     * user-selectable, granted and denied.
     */
    protected void initAppRuntimePermissionsSelectables() {
        selectableDefaultPermissionPolicy = new ArrayList<SelectItem>(3);
        selectableDefaultPermissionPolicy.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_prompt")));
        selectableDefaultPermissionPolicy.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_autoAccept")));
        selectableDefaultPermissionPolicy.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_afw_restrictions_autoDeny")));

        selectableDefaultAppPermissionState = new ArrayList<SelectItem>(3);
        selectableDefaultAppPermissionState.add(new SelectItem("0", Utilities.getLocalizedMessage("config_android_editConfiguration_afw_appPermissions_runtimePermissions_state_selectable")));
        selectableDefaultAppPermissionState.add(new SelectItem("1", Utilities.getLocalizedMessage("config_android_editConfiguration_afw_appPermissions_runtimePermissions_state_granted")));
        selectableDefaultAppPermissionState.add(new SelectItem("2", Utilities.getLocalizedMessage("config_android_editConfiguration_afw_appPermissions_runtimePermissions_state_denied")));
    }

    /**
     * Applies the dialog entry. Adding is refused when an entry with exactly the same identifier
     * exists; editing looks up the entry by identifier ignoring case and copies the dialog values
     * onto it. The dialog closes and the entry is dropped only when nothing was refused.
     */
    public void onApplyAppPermission() {
        LOGGER.debug("onApplyAppPermission()");

        // Only additions are checked for duplicates; an edit keeps its identifier.
        boolean duplicate = addNewAppRuntimePermission && appRuntimePermissionAlreadyInList();
        if (duplicate) {
            facesContextService.addErrorToComponent("androidProfileForm:permissionsId", "app_identifier_already_exists");
        } else {
            // onEditAppPermission hands the list's own entry to the dialog, so dialog edits
            // already reach the list through that shared object.
            if (!addNewAppRuntimePermission) {
                AppRuntimePermissions modifiedPermissions = null;
                for (AppRuntimePermissions permissions : appRuntimePermissions) {
                    if (tmpAppRuntimePermissions.getIdentifier().equalsIgnoreCase(permissions.getIdentifier())) {
                        modifiedPermissions = permissions;
                        break;
                    }
                }
                if (modifiedPermissions != null) {
                    modifiedPermissions.setName(tmpAppRuntimePermissions.getName());
                    modifiedPermissions.setPermissionCalendar(tmpAppRuntimePermissions.getPermissionCalendar());
                    modifiedPermissions.setPermissionCamera(tmpAppRuntimePermissions.getPermissionCamera());
                    modifiedPermissions.setPermissionContacts(tmpAppRuntimePermissions.getPermissionContacts());
                    modifiedPermissions.setPermissionLocation(tmpAppRuntimePermissions.getPermissionLocation());
                    modifiedPermissions.setPermissionMicrophone(tmpAppRuntimePermissions.getPermissionMicrophone());
                    modifiedPermissions.setPermissionPhone(tmpAppRuntimePermissions.getPermissionPhone());
                    modifiedPermissions.setPermissionSensor(tmpAppRuntimePermissions.getPermissionSensor());
                    modifiedPermissions.setPermissionSMS(tmpAppRuntimePermissions.getPermissionSMS());
                    modifiedPermissions.setPermissionSMS(tmpAppRuntimePermissions.getPermissionSMS());
                    modifiedPermissions.setPermissionStorage(tmpAppRuntimePermissions.getPermissionStorage());
                }
            } else {
                // A new entry gets an empty name and the dialog's identifier, and then the
                // dialog's permission values.
                AppRuntimePermissions newPermission = new AppRuntimePermissions("", tmpAppRuntimePermissions.getIdentifier());
                newPermission.setPermissionCalendar(tmpAppRuntimePermissions.getPermissionCalendar());
                newPermission.setPermissionCamera(tmpAppRuntimePermissions.getPermissionCamera());
                newPermission.setPermissionContacts(tmpAppRuntimePermissions.getPermissionContacts());
                newPermission.setPermissionLocation(tmpAppRuntimePermissions.getPermissionLocation());
                newPermission.setPermissionMicrophone(tmpAppRuntimePermissions.getPermissionMicrophone());
                newPermission.setPermissionPhone(tmpAppRuntimePermissions.getPermissionPhone());
                newPermission.setPermissionSensor(tmpAppRuntimePermissions.getPermissionSensor());
                newPermission.setPermissionSMS(tmpAppRuntimePermissions.getPermissionSMS());
                newPermission.setPermissionSMS(tmpAppRuntimePermissions.getPermissionSMS());
                newPermission.setPermissionStorage(tmpAppRuntimePermissions.getPermissionStorage());
                appRuntimePermissions.add(newPermission);
            }

            // On a duplicate this is skipped, so the dialog stays open with its values for
            // correction.
            this.showPermissionDialog = false;
            tmpAppRuntimePermissions = null;
        }
    }

    /**
     * Exact, case-sensitive comparison of identifiers.
     */
    protected boolean appRuntimePermissionAlreadyInList() {
        for(AppRuntimePermissions permissions : appRuntimePermissions) {
            if(tmpAppRuntimePermissions.getIdentifier().equals(permissions.getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the dialog; for an edit, changes already made through the shared entry stay in the
     * list.
     */
    public void onCancelAppPermission() {
        LOGGER.debug("onCancelAppPermission()");
        this.showPermissionDialog = false;
        tmpAppRuntimePermissions = null;
    }

    /**
     * Opens the dialog for the first entry with exactly this identifier; with no match the dialog
     * opens with the previous entry.
     */
    public void onEditAppPermission(String identifier) {
        LOGGER.debug("onEditAppPermission()");
        this.showPermissionDialog = true;
        addNewAppRuntimePermission = false;

        for(AppRuntimePermissions permissions : appRuntimePermissions) {
            if(identifier.equals(permissions.getIdentifier())) {
                tmpAppRuntimePermissions = permissions;
                return;
            }
        }
    }

    /**
     * Opens the dialog with an empty entry in add mode.
     */
    public void onAddAppPermission() {
        LOGGER.debug("onAddAppPermission()");
        this.showPermissionDialog = true;
        addNewAppRuntimePermission = true;
        tmpAppRuntimePermissions = new AppRuntimePermissions();
    }


    /**
     * Removes the first entry with exactly this identifier; with no match remove(null) finds
     * nothing when the list holds no null entry.
     */
    public void onRemoveAppPermission(String identifier) {
        LOGGER.debug("onRemoveAppPermission()");
        AppRuntimePermissions permissionToRemove = null;
        for(AppRuntimePermissions permissions : appRuntimePermissions) {
            if(identifier.equals(permissions.getIdentifier())) {
                permissionToRemove = permissions;
                break;
            }
        }
        appRuntimePermissions.remove(permissionToRemove);
    }

    /**
     * Only the restrictions section, which every new profile starts with, is reported as not
     * deletable.
     */
    public boolean checkDeleteConfig(String type) {
        return !"afw".equals(type);
    }

    /**
     * A null list or one without apps counts as blank.
     */
    protected boolean isAppReputationListJsonBlank(AppReputationListJson appRepListJson) {
        return appRepListJson == null || appRepListJson.getApps().isEmpty();
    }

    public String getSectionType() {
        return sectionType;
    }

    public void setSectionType(String sectionType) {
        this.sectionType = sectionType;
    }

    public String getPasswordType() {
        return passwordType;
    }

    public void setPasswordType(String passwordType) {
        this.passwordType = passwordType;
    }

    public String getPasswordPolicyMinLength() {
        return passwordPolicyMinLength;
    }

    public void setPasswordPolicyMinLength(String passwordPolicyMinLength) {
        this.passwordPolicyMinLength = passwordPolicyMinLength;
    }

    public String getPasswordPolicyMaxInactivity() {
        return passwordPolicyMaxInactivity;
    }

    public void setPasswordPolicyMaxInactivity(String passwordPolicyMaxInactivity) {
        this.passwordPolicyMaxInactivity = passwordPolicyMaxInactivity;
    }

    public String getPasswordPolicyExpirationTimeInDay() {
        return passwordPolicyExpirationTimeInDay;
    }

    public void setPasswordPolicyExpirationTimeInDay(String passwordPolicyExpirationTimeInDay) {
        this.passwordPolicyExpirationTimeInDay = passwordPolicyExpirationTimeInDay;
    }

    public String getPasswordPolicyMinLetters() {
        return passwordPolicyMinLetters;
    }

    public void setPasswordPolicyMinLetters(String passwordPolicyMinLetters) {
        this.passwordPolicyMinLetters = passwordPolicyMinLetters;
    }

    public String getPasswordPolicyMinLowerCase() {
        return passwordPolicyMinLowerCase;
    }

    public void setPasswordPolicyMinLowerCase(String passwordPolicyMinLowerCase) {
        this.passwordPolicyMinLowerCase = passwordPolicyMinLowerCase;
    }

    public String getPasswordPolicyMinNonLetter() {
        return passwordPolicyMinNonLetter;
    }

    public void setPasswordPolicyMinNonLetter(String passwordPolicyMinNonLetter) {
        this.passwordPolicyMinNonLetter = passwordPolicyMinNonLetter;
    }

    public String getPasswordPolicyMinNumeric() {
        return passwordPolicyMinNumeric;
    }

    public void setPasswordPolicyMinNumeric(String passwordPolicyMinNumeric) {
        this.passwordPolicyMinNumeric = passwordPolicyMinNumeric;
    }

    public String getPasswordPolicyMinSymbol() {
        return passwordPolicyMinSymbol;
    }

    public void setPasswordPolicyMinSymbol(String passwordPolicyMinSymbol) {
        this.passwordPolicyMinSymbol = passwordPolicyMinSymbol;
    }

    public String getPasswordPolicyMinUpperCase() {
        return passwordPolicyMinUpperCase;
    }

    public void setPasswordPolicyMinUpperCase(String passwordPolicyMinUpperCase) {
        this.passwordPolicyMinUpperCase = passwordPolicyMinUpperCase;
    }

    public String getPasswordPolicyMinHistoryLength() {
        return passwordPolicyMinHistoryLength;
    }

    public void setPasswordPolicyMinHistoryLength(String passwordPolicyMinHistoryLength) {
        this.passwordPolicyMinHistoryLength = passwordPolicyMinHistoryLength;
    }

    public String getPasswordPolicyMaxFailedAttempts() {
        return passwordPolicyMaxFailedAttempts;
    }

    public void setPasswordPolicyMaxFailedAttempts(String passwordPolicyMaxFailedAttempts) {
        this.passwordPolicyMaxFailedAttempts = passwordPolicyMaxFailedAttempts;
    }

    public Long getAppProtectionAppReputationSelected() {
        return appProtectionAppReputationSelected;
    }

    public void setAppProtectionAppReputationSelected(Long appProtectionAppReputationSelected) {
        this.appProtectionAppReputationSelected = appProtectionAppReputationSelected;
    }

    public AppReputation getAppProtectionAppReputation() {
        return appProtectionAppReputation;
    }

    public void setAppProtectionAppReputation(AppReputation appProtectionAppReputation) {
        this.appProtectionAppReputation = appProtectionAppReputation;
    }

    public String getAppProtectionPwdComplexity() {
        return appProtectionPwdComplexity;
    }

    public void setAppProtectionPwdComplexity(String appProtectionPwdComplexity) {
        this.appProtectionPwdComplexity = appProtectionPwdComplexity;
    }

    public String getAppProtectionMaxGracePeriod() {
        return appProtectionMaxGracePeriod;
    }

    public void setAppProtectionMaxGracePeriod(String appProtectionMaxGracePeriod) {
        this.appProtectionMaxGracePeriod = appProtectionMaxGracePeriod;
    }

    public Long getAppControlAppReputationSelected() {
        return appControlAppReputationSelected;
    }

    public void setAppControlAppReputationSelected(Long appControlAppReputationSelected) {
        this.appControlAppReputationSelected = appControlAppReputationSelected;
    }

    public AppReputation getAppControlAppReputation() {
        return appControlAppReputation;
    }

    public void setAppControlAppReputation(AppReputation appControlAppReputation) {
        this.appControlAppReputation = appControlAppReputation;
    }

    public String getAppControlApp() {
        return appControlApp;
    }

    public void setAppControlApp(String appControlApp) {
        this.appControlApp = appControlApp;
    }

    public String getScepAlternativeSubjectType() {
        return scepAlternativeSubjectType;
    }

    /**
     * The page sets this directly; onSelectScepAlternativeSubjectType keeps the matching none flag
     * in step.
     */
    public void setScepAlternativeSubjectType(String scepAlternativeSubjectType) {
        this.scepAlternativeSubjectType = scepAlternativeSubjectType;
    }

    public boolean isScepAlternativeSubjectTypeNone() {
        return scepAlternativeSubjectTypeNone;
    }

    public void setScepAlternativeSubjectTypeNone(boolean scepAlternativeSubjectTypeNone) {
        this.scepAlternativeSubjectTypeNone = scepAlternativeSubjectTypeNone;
    }

    public String getScepCaCertificate() {
        return scepCaCertificate;
    }

    public void setScepCaCertificate(String scepCaCertificate) {
        this.scepCaCertificate = scepCaCertificate;
    }

    public String getScepChallenge() {
        return scepChallenge;
    }

    public void setScepChallenge(String scepChallenge) {
        this.scepChallenge = scepChallenge;
    }

    public String getScepCertificateAlias() {
        return scepCertificateAlias;
    }

    public void setScepCertificateAlias(String scepCertificateAlias) {
        this.scepCertificateAlias = scepCertificateAlias;
    }

    public String getScepSubject() {
        return scepSubject;
    }

    public void setScepSubject(String scepSubject) {
        this.scepSubject = scepSubject;
    }

    public String getScepKeySize() {
        return scepKeySize;
    }

    public void setScepKeySize(String scepKeySize) {
        this.scepKeySize = scepKeySize;
    }

    public String getScepUrl() {
        return scepUrl;
    }

    public void setScepUrl(String scepUrl) {
        this.scepUrl = scepUrl;
    }

    public String getScepSubjectAltName() {
        return scepSubjectAltName;
    }

    public void setScepSubjectAltName(String scepSubjectAltName) {
        this.scepSubjectAltName = scepSubjectAltName;
    }

    public String getScepSubjectAltNtUserName() {
        return scepSubjectAltNtUserName;
    }

    public void setScepSubjectAltNtUserName(String scepSubjectAltNtUserName) {
        this.scepSubjectAltNtUserName = scepSubjectAltNtUserName;
    }

    public boolean isScepUseForKeyEncryption() {
        return scepUseForKeyEncryption;
    }

    public void setScepUseForKeyEncryption(boolean scepUseForKeyEncryption) {
        this.scepUseForKeyEncryption = scepUseForKeyEncryption;
    }

    public boolean isScepUseDigitalSignature() {
        return scepUseDigitalSignature;
    }

    public void setScepUseDigitalSignature(boolean scepUseDigitalSignature) {
        this.scepUseDigitalSignature = scepUseDigitalSignature;
    }

    public List<SelectItem> getProfileClientCertificates() {
        return profileClientCertificates;
    }

    public void setProfileClientCertificates(List<SelectItem> profileClientCertificates) {
        this.profileClientCertificates = profileClientCertificates;
    }

    public List<SelectItem> getProfileRootCertificates() {
        return profileRootCertificates;
    }

    public void setProfileRootCertificates(List<SelectItem> profileRootCertificates) {
        this.profileRootCertificates = profileRootCertificates;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    /**
     * Bound to the password dialog; onConfirmClientCertPassword reads it and then clears it.
     */
    public void setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    public String getCertificateContent() {
        return certificateContent;
    }

    public void setCertificateContent(String certificateContent) {
        this.certificateContent = certificateContent;
    }

    public boolean isCodeConfigured() {
        return codeConfigured;
    }

    public List<SelectItem> getSelectablePasswordType() {
        return selectablePasswordType;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinLength() {
        return selectablePasswordPolicyMinLength;
    }

    public List<SelectItem> getSelectablePasswordPolicyMaxInactivitiy() {
        return selectablePasswordPolicyMaxInactivitiy;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinLetters() {
        return selectablePasswordPolicyMinLetters;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinLowerCase() {
        return selectablePasswordPolicyMinLowerCase;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinNonLetter() {
        return selectablePasswordPolicyMinNonLetter;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinNumeric() {
        return selectablePasswordPolicyMinNumeric;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinSymbol() {
        return selectablePasswordPolicyMinSymbol;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinUpperCase() {
        return selectablePasswordPolicyMinUpperCase;
    }

    public List<SelectItem> getSelectablePasswordPolicyMinHistoryLength() {
        return selectablePasswordPolicyMinHistoryLength;
    }

    public List<SelectItem> getSelectablePasswordPolicyMaxFailedAttempts() {
        return selectablePasswordPolicyMaxFailedAttempts;
    }

    public boolean isShowCodeLength() {
        return showCodeLength;
    }

    public boolean isShowCodeComplex() {
        return showCodeComplex;
    }

    public boolean isAppProtectionConfigured() {
        return appProtectionConfigured;
    }

    public List<SelectItem> getSelectableAppProtectionPwdComplexity() {
        return selectableAppProtectionPwdComplexity;
    }

    public List<SelectItem> getSelectableAppProtectionMaxGracePeriod() {
        return selectableAppProtectionMaxGracePeriod;
    }

    public boolean isAppControlConfigured() {
        return appControlConfigured;
    }

    public List<SelectItem> getSelectableScepAlternativeSubjectType() {
        return selectableScepAlternativeSubjectType;
    }

    public boolean isShowClientCertPasswordDialog() {
        return showClientCertPasswordDialog;
    }

    /**
     * Returns the working container itself; the overview page reads the sections and their labels
     * from it.
     */
    public SmcProfileContainer getSmcProfileContainer() {
        return smcProfileContainer;
    }

    public boolean isRestrictionsAllowCamera() {
        return restrictionsAllowCamera;
    }

    public void setRestrictionsAllowCamera(boolean restrictionsAllowCamera) {
        this.restrictionsAllowCamera = restrictionsAllowCamera;
    }

    public boolean isRestrictionsConfigured() {
        return restrictionsConfigured;
    }

    public boolean isRestrictionsAllowScreenCapture() {
        return restrictionsAllowScreenCapture;
    }

    public void setRestrictionsAllowScreenCapture(boolean restrictionsAllowScreenCapture) {
        this.restrictionsAllowScreenCapture = restrictionsAllowScreenCapture;
    }

    public boolean isRestrictionsAllowOutGoingBeam() {
        return restrictionsAllowOutGoingBeam;
    }

    public void setRestrictionsAllowOutGoingBeam(boolean restrictionsAllowOutGoingBeam) {
        this.restrictionsAllowOutGoingBeam = restrictionsAllowOutGoingBeam;
    }

    public boolean isRestrictionsAllowConfigVPN() {
        return restrictionsAllowConfigVPN;
    }

    public void setRestrictionsAllowConfigVPN(boolean restrictionsAllowConfigVPN) {
        this.restrictionsAllowConfigVPN = restrictionsAllowConfigVPN;
    }

    public boolean isRestrictionsAllowConfigCredentials() {
        return restrictionsAllowConfigCredentials;
    }

    public void setRestrictionsAllowConfigCredentials(boolean restrictionsAllowConfigCredentials) {
        this.restrictionsAllowConfigCredentials = restrictionsAllowConfigCredentials;
    }

    public boolean isRestrictionsAllowAppsControl() {
        return restrictionsAllowAppsControl;
    }

    public void setRestrictionsAllowAppsControl(boolean restrictionsAllowAppsControl) {
        this.restrictionsAllowAppsControl = restrictionsAllowAppsControl;
    }

    public boolean isRestrictionsAllowCrossProfileCp() {
        return restrictionsAllowCrossProfileCp;
    }

    public void setRestrictionsAllowCrossProfileCp(boolean restrictionsAllowCrossProfileCp) {
        this.restrictionsAllowCrossProfileCp = restrictionsAllowCrossProfileCp;
    }

    public boolean isRestrictionsAllowFingerprint() {
        return restrictionsAllowFingerprint;
    }

    public void setRestrictionsAllowFingerprint(boolean restrictionsAllowFingerprint) {
        this.restrictionsAllowFingerprint = restrictionsAllowFingerprint;
    }

    public boolean isRestrictionsAllowTrustAgents() {
        return restrictionsAllowTrustAgents;
    }

    public void setRestrictionsAllowTrustAgents(boolean restrictionsAllowTrustAgents) {
        this.restrictionsAllowTrustAgents = restrictionsAllowTrustAgents;
    }

    public boolean isRestrictionsAllowInstallUnknownSources() {
        return restrictionsAllowInstallUnknownSources;
    }

    public void setRestrictionsAllowInstallUnknownSources(boolean restrictionsAllowInstallUnknownSources) {
        this.restrictionsAllowInstallUnknownSources = restrictionsAllowInstallUnknownSources;
    }

    public boolean isRestrictionsAllowShareLocation() {
        return restrictionsAllowShareLocation;
    }

    public void setRestrictionsAllowShareLocation(boolean restrictionsAllowShareLocation) {
        this.restrictionsAllowShareLocation = restrictionsAllowShareLocation;
    }

    public boolean isRestrictionsAllowWebLinkToParent() {
        return restrictionsAllowWebLinkToParent;
    }

    public void setRestrictionsAllowWebLinkToParent(boolean restrictionsAllowWebLinkToParent) {
        this.restrictionsAllowWebLinkToParent = restrictionsAllowWebLinkToParent;
    }

    public boolean isRestrictionsAllowDebuggingFeatures() {
        return restrictionsAllowDebuggingFeatures;
    }

    public void setRestrictionsAllowDebuggingFeatures(boolean restrictionsAllowDebuggingFeatures) {
        this.restrictionsAllowDebuggingFeatures = restrictionsAllowDebuggingFeatures;
    }

    public boolean isRestrictionsAllowModifyAccounts() {
        return restrictionsAllowModifyAccounts;
    }

    public void setRestrictionsAllowModifyAccounts(boolean restrictionsAllowModifyAccounts) {
        this.restrictionsAllowModifyAccounts = restrictionsAllowModifyAccounts;
    }

    public boolean isRestrictionsAllowUninstallApps() {
        return restrictionsAllowUninstallApps;
    }

    public void setRestrictionsAllowUninstallApps(boolean restrictionsAllowUninstallApps) {
        this.restrictionsAllowUninstallApps = restrictionsAllowUninstallApps;
    }

    public String getRestrictionsSupportMessageShort() {
        return restrictionsSupportMessageShort;
    }

    public void setRestrictionsSupportMessageShort(String restrictionsSupportMessageShort) {
        this.restrictionsSupportMessageShort = restrictionsSupportMessageShort;
    }

    public String getRestrictionSupportMessageLong() {
        return restrictionSupportMessageLong;
    }

    public void setRestrictionSupportMessageLong(String restrictionSupportMessageLong) {
        this.restrictionSupportMessageLong = restrictionSupportMessageLong;
    }

    /**
     * Exposed for the page; init, onSaveRestrictions and onDeleteConfig also set this flag.
     */
    public void setRestrictionsConfigured(boolean restrictionsConfigured) {
        this.restrictionsConfigured = restrictionsConfigured;
    }

    public List<SelectItem> getSelectableDefaultPermissionPolicy() {
        return selectableDefaultPermissionPolicy;
    }

    public String getEasDisplayName() {
        return easDisplayName;
    }

    public void setEasDisplayName(String easDisplayName) {
        this.easDisplayName = easDisplayName;
    }

    public String getEasEmailAddress() {
        return easEmailAddress;
    }

    public void setEasEmailAddress(String easEmailAddress) {
        this.easEmailAddress = easEmailAddress;
    }

    public String getEasUser() {
        return easUser;
    }

    public void setEasUser(String easUser) {
        this.easUser = easUser;
    }

    public String getEasServerPassword() {
        return easServerPassword;
    }

    public void setEasServerPassword(String easServerPassword) {
        this.easServerPassword = easServerPassword;
    }

    public String getEasDomain() {
        return easDomain;
    }

    public void setEasDomain(String easDomain) {
        this.easDomain = easDomain;
    }

    public String getEasSyncLookback() {
        return easSyncLookback;
    }

    public void setEasSyncLookback(String easSyncLookback) {
        this.easSyncLookback = easSyncLookback;
    }

    public String getEasSenderName() {
        return easSenderName;
    }

    public void setEasSenderName(String easSenderName) {
        this.easSenderName = easSenderName;
    }

    public String getEasServerAddress() {
        return easServerAddress;
    }

    /**
     * The value may include a scheme and a path; onSaveEas strips the scheme and splits off the
     * path.
     */
    public void setEasServerAddress(String easServerAddress) {
        this.easServerAddress = easServerAddress;
    }

    public String getEasIdentityCertificate() {
        return easIdentityCertificate;
    }

    public void setEasIdentityCertificate(String easIdentityCertificate) {
        this.easIdentityCertificate = easIdentityCertificate;
    }

    public boolean isEasUseSsl() {
        return easUseSsl;
    }

    public void setEasUseSsl(boolean easUseSsl) {
        this.easUseSsl = easUseSsl;
    }

    public boolean isEasUseTls() {
        return easUseTls;
    }

    public void setEasUseTls(boolean easUseTls) {
        this.easUseTls = easUseTls;
    }

    public boolean isEasAcceptAllCertificates() {
        return easAcceptAllCertificates;
    }

    public void setEasAcceptAllCertificates(boolean easAcceptAllCertificates) {
        this.easAcceptAllCertificates = easAcceptAllCertificates;
    }

    public List<SelectItem> getSelectableEasSyncLookBacks() {
        return selectableEasSyncLookBacks;
    }

    public void setSelectableEasSyncLookBacks(List<SelectItem> selectableEasSyncLookBacks) {
        this.selectableEasSyncLookBacks = selectableEasSyncLookBacks;
    }

    public boolean isAppRuntimepermissionsConfigured() {
        return appRuntimepermissionsConfigured;
    }

    public void setAppRuntimepermissionsConfigured(boolean appRuntimepermissionsConfigured) {
        this.appRuntimepermissionsConfigured = appRuntimepermissionsConfigured;
    }

    public boolean isShowPermissionDialog() {
        return showPermissionDialog;
    }

    public void setShowPermissionDialog(boolean showPermissionDialog) {
        this.showPermissionDialog = showPermissionDialog;
    }

    public AppRuntimePermissions getTmpAppRuntimePermissions() {
        return tmpAppRuntimePermissions;
    }

    public void setTmpAppRuntimePermissions(AppRuntimePermissions tmpAppRuntimePermissions) {
        this.tmpAppRuntimePermissions = tmpAppRuntimePermissions;
    }

    public String getPermissionsDefaultPermissionPolicy() {
        return permissionsDefaultPermissionPolicy;
    }

    public void setPermissionsDefaultPermissionPolicy(String permissionsDefaultPermissionPolicy) {
        this.permissionsDefaultPermissionPolicy = permissionsDefaultPermissionPolicy;
    }

    /**
     * Returns the working list itself, so the page edits the same entries that
     * onSaveAppRuntimePermissions writes.
     */
    public List<AppRuntimePermissions> getAppRuntimePermissions() {
        return appRuntimePermissions;
    }

    /**
     * The parameter is an ArrayList to match the field type.
     */
    public void setAppRuntimePermissions(ArrayList<AppRuntimePermissions> appRuntimePermissions) {
        this.appRuntimePermissions = appRuntimePermissions;
    }

    public boolean isAddNewAppRuntimePermission() {
        return addNewAppRuntimePermission;
    }

    public void setAddNewAppRuntimePermission(boolean addNewAppRuntimePermission) {
        this.addNewAppRuntimePermission = addNewAppRuntimePermission;
    }

    public List<SelectItem> getSelectableDefaultAppPermissionState() {
        return selectableDefaultAppPermissionState;
    }

    public void setSelectableDefaultAppPermissionState(List<SelectItem> selectableDefaultAppPermissionState) {
        this.selectableDefaultAppPermissionState = selectableDefaultAppPermissionState;
    }

    public boolean isRestrictionsAllowDisableVerifyApps() {
        return restrictionsAllowDisableVerifyApps;
    }

    public void setRestrictionsAllowDisableVerifyApps(boolean restrictionsAllowDisableVerifyApps) {
        this.restrictionsAllowDisableVerifyApps = restrictionsAllowDisableVerifyApps;
    }

    /**
     * Computed once in init; a change of the version later in the view does not update it.
     */
    public boolean isVersionEditable() {
        return versionEditable;
    }

    public boolean isCreateNewParam() { return createNewParam; }

    public void setCreateNewParam(boolean createNewParam) { this.createNewParam = createNewParam; }

    public boolean isAppProtectionAllowFingerprint() {
        return appProtectionAllowFingerprint;
    }

    public void setAppProtectionAllowFingerprint(boolean appProtectionAllowFingerprint) {
        this.appProtectionAllowFingerprint = appProtectionAllowFingerprint;
    }

    public boolean isRestrictionsAllowProfileCallerIdDisabled() {
        return restrictionsAllowProfileCallerIdDisabled;
    }

    public void setRestrictionsAllowProfileCallerIdDisabled(boolean restrictionsAllowProfileCallerIdDisabled) {
        this.restrictionsAllowProfileCallerIdDisabled = restrictionsAllowProfileCallerIdDisabled;
    }

    public boolean isRestrictionsAllowProfileContactsSearchDisabled() {
        return restrictionsAllowProfileContactsSearchDisabled;
    }

    public void setRestrictionsAllowProfileContactsSearchDisabled(boolean restrictionsAllowProfileContactsSearchDisabled) {
        this.restrictionsAllowProfileContactsSearchDisabled = restrictionsAllowProfileContactsSearchDisabled;
    }

    public boolean isRestrictionsAllowBluetoothContactSharingDisabled() {
        return restrictionsAllowBluetoothContactSharingDisabled;
    }

    public void setRestrictionsAllowBluetoothContactSharingDisabled(boolean restrictionsAllowBluetoothContactSharingDisabled) {
        this.restrictionsAllowBluetoothContactSharingDisabled = restrictionsAllowBluetoothContactSharingDisabled;
    }

    public boolean isAfwChallengeConfigured() {
        return afwChallengeConfigured;
    }

    public void setAfwChallengeConfigured(boolean afwChallengeConfigured) {
        this.afwChallengeConfigured = afwChallengeConfigured;
    }

    public String getAfwChallengeType() {
        return afwChallengeType;
    }

    public void setAfwChallengeType(String afwChallengeType) {
        this.afwChallengeType = afwChallengeType;
    }

    public String getAfwChallengePolicyMinLength() {
        return afwChallengePolicyMinLength;
    }

    public void setAfwChallengePolicyMinLength(String afwChallengePolicyMinLength) {
        this.afwChallengePolicyMinLength = afwChallengePolicyMinLength;
    }

    public String getAfwChallengePolicyMaxInactivity() {
        return afwChallengePolicyMaxInactivity;
    }

    public void setAfwChallengePolicyMaxInactivity(String afwChallengePolicyMaxInactivity) {
        this.afwChallengePolicyMaxInactivity = afwChallengePolicyMaxInactivity;
    }

    public String getAfwChallengePolicyExpirationTimeInDay() {
        return afwChallengePolicyExpirationTimeInDay;
    }

    public void setAfwChallengePolicyExpirationTimeInDay(String afwChallengePolicyExpirationTimeInDay) {
        this.afwChallengePolicyExpirationTimeInDay = afwChallengePolicyExpirationTimeInDay;
    }

    public String getAfwChallengePolicyMinLetters() {
        return afwChallengePolicyMinLetters;
    }

    public void setAfwChallengePolicyMinLetters(String afwChallengePolicyMinLetters) {
        this.afwChallengePolicyMinLetters = afwChallengePolicyMinLetters;
    }

    public String getAfwChallengePolicyMinLowerCase() {
        return afwChallengePolicyMinLowerCase;
    }

    public void setAfwChallengePolicyMinLowerCase(String afwChallengePolicyMinLowerCase) {
        this.afwChallengePolicyMinLowerCase = afwChallengePolicyMinLowerCase;
    }

    public String getAfwChallengePolicyMinNonLetter() {
        return afwChallengePolicyMinNonLetter;
    }

    public void setAfwChallengePolicyMinNonLetter(String afwChallengePolicyMinNonLetter) {
        this.afwChallengePolicyMinNonLetter = afwChallengePolicyMinNonLetter;
    }

    public String getAfwChallengePolicyMinNumeric() {
        return afwChallengePolicyMinNumeric;
    }

    public void setAfwChallengePolicyMinNumeric(String afwChallengePolicyMinNumeric) {
        this.afwChallengePolicyMinNumeric = afwChallengePolicyMinNumeric;
    }

    public String getAfwChallengePolicyMinSymbol() {
        return afwChallengePolicyMinSymbol;
    }

    public void setAfwChallengePolicyMinSymbol(String afwChallengePolicyMinSymbol) {
        this.afwChallengePolicyMinSymbol = afwChallengePolicyMinSymbol;
    }

    public String getAfwChallengePolicyMinUpperCase() {
        return afwChallengePolicyMinUpperCase;
    }

    public void setAfwChallengePolicyMinUpperCase(String afwChallengePolicyMinUpperCase) {
        this.afwChallengePolicyMinUpperCase = afwChallengePolicyMinUpperCase;
    }

    public String getAfwChallengePolicyMinHistoryLength() {
        return afwChallengePolicyMinHistoryLength;
    }

    public void setAfwChallengePolicyMinHistoryLength(String afwChallengePolicyMinHistoryLength) {
        this.afwChallengePolicyMinHistoryLength = afwChallengePolicyMinHistoryLength;
    }

    public String getAfwChallengePolicyMaxFailedAttempts() {
        return afwChallengePolicyMaxFailedAttempts;
    }

    public void setAfwChallengePolicyMaxFailedAttempts(String afwChallengePolicyMaxFailedAttempts) {
        this.afwChallengePolicyMaxFailedAttempts = afwChallengePolicyMaxFailedAttempts;
    }

    public boolean isShowAfwChallengeLength() {
        return showAfwChallengeLength;
    }

    public void setShowAfwChallengeLength(boolean showAfwChallengeLength) {
        this.showAfwChallengeLength = showAfwChallengeLength;
    }

    public boolean isShowAfwChallengeComplex() {
        return showAfwChallengeComplex;
    }

    public void setShowAfwChallengeComplex(boolean showAfwChallengeComplex) {
        this.showAfwChallengeComplex = showAfwChallengeComplex;
    }

    public List<SelectItem> getSelectableAfwChallengeType() {
        return selectableAfwChallengeType;
    }

    public void setSelectableAfwChallengeType(List<SelectItem> selectableAfwChallengeType) {
        this.selectableAfwChallengeType = selectableAfwChallengeType;
    }

    public boolean isEasConfigured(){
        return easConfigured;
    }

}
