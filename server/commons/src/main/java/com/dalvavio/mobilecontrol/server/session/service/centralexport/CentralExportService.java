package com.dalvavio.mobilecontrol.server.session.service.centralexport;

import static com.dalvavio.mobilecontrol.server.commons.customer.Customer.MTA_CUSTOMER_ID;
import static com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.STRICT_POLICY;
import static com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities.clearByteArrays;
import static com.dalvavio.mobilecontrol.server.commons.tools.JSONTools.fromJson;
import static com.dalvavio.mobilecontrol.server.commons.tools.JSONTools.toJsonAsByteArray;
import static com.dalvavio.mobilecontrol.server.commons.tools.aes.AES.decodeAndDecryptWithAssociatedText;
import static com.dalvavio.mobilecontrol.server.commons.tools.aes.AES.encryptAndEncode;
import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableList;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAndroidIotPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAndroidProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAppGroupJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAppJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportComplianceCriteriaSetJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportComplianceViolationActionJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportContainerJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportDeviceGroupJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportIosProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportMacOsPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportManagedObjectJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportPropertyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportSspGroupConfigurationJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportSspTextTemplateJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportTaskbundleJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportWindesktopProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportWindowsIotPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportWindowsPhoneProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState;
import com.dalvavio.mobilecontrol.server.commons.centralexport.NameCheckDTO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameCustomerIdDTO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroupDAO;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.HasNameAndOs;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectPropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.ExportMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.ImportMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfigurationDAO;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplateDAO;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplateType;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.commons.usergroup.BasicUserGroupService;
import com.dalvavio.mobilecontrol.server.commons.usergroup.UserGroupService;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jboss.logging.Logger;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class CentralExportService implements Serializable {

    private static final long serialVersionUID = 5126897954563921390L;

    private static final Logger LOGGER = Logger.getLogger(CentralExportService.class);

    public static final String MSG_MENU_DEVICE_GROUPS = "menu_inv_deviceGroups";

    public static final String MSG_MENU_PROFILES = "menu_profiles";

    public static final String MSG_MENU_TASKBUNDLES = "menu_taskbundles";

    public static final String MSG_MENU_APPS = "menu_applications";

    public static final String MSG_MENU_COMPLIANCE = "menu_compliance";

    public static final String MSG_MENU_APPGROUPS = "menu_appGroups";

    public static final String MSG_MENU_ANDROID = "menu_profiles_android";

    public static final String MSG_MENU_ANDROID_IOT = "menu_profiles_android_iot";

    public static final String MSG_MENU_IOS = "menu_profiles_ios";

    public static final String MSG_MENU_MACOS = "menu_profiles_macos";

    public static final String MSG_MENU_WINPHONE = "menu_profiles_windowsphone";

    public static final String MSG_MENU_WINDESKTOP = "menu_profiles_windowsdesktop";

    public static final String MSG_MENU_WIN_IOT = "menu_profiles_windows_iot";

    /**
     * Prefix for a tree node type.
     */
    public static final String NODE_TYPE = "node_type";

    // The conflicted suffix marks a node as importable. Only types containing NODE_ERROR are
    // removed by buildImportJsonFromTree.
    public static final String NODE_CONFLICTED = "_conflicted";

    // Types are tested with contains(NODE_ERROR), so any type that includes this suffix blocks
    // import or export.
    public static final String NODE_ERROR = "_error";

    /**
     * Associated tree node has a name which is duplicated by another object of the customer.
     */
    public static final String NODE_TYPE_DUPLICATED_ERROR = NODE_TYPE + "_duplicated" + NODE_ERROR;

    public static final String NODE_TYPE_ROOT_DEVICE_GROUP = NODE_TYPE + "_root_device_group";

    public static final String NODE_TYPE_DEVICE_GROUP = NODE_TYPE + "_device_group";

    /**
     * Associated tree node is in error state. Import is not possible.
     */
    public static final String NODE_TYPE_DEVICE_GROUP_ERROR = NODE_TYPE + "_device_group" + NODE_ERROR;

    /**
     * Associated tree node is in conflicted state. Import is not necessary, but possible.
     */
    public static final String NODE_TYPE_DEVICE_GROUP_CONFLICTED = NODE_TYPE + "_device_group" + NODE_CONFLICTED;

    public static final String NODE_TYPE_ROOT_PROFILE = NODE_TYPE + "_root_profile";

    public static final String NODE_TYPE_OS_PROFILE = NODE_TYPE + "_os_profile";

    public static final String NODE_TYPE_PROFILE = NODE_TYPE + "_profile";

    /**
     * Associated tree node is in conflicted state. Import is not necessary, but possible.
     */
    public static final String NODE_TYPE_PROFILE_CONFLICTED = NODE_TYPE + "_profile" + NODE_CONFLICTED;

    /**
     * Associated tree node is in error state. Import is not possible.
     */
    public static final String NODE_TYPE_PROFILE_ERROR = NODE_TYPE + "_profile" + NODE_ERROR;

    /**
     * Associated tree node is in error state. Import is not possible.
     */
    public static final String NODE_TYPE_PROFILE_APPGROUPIDS_NOT_CONVERTED_ERROR =
            NODE_TYPE + "_profile_appgroupids_not_converted" + NODE_ERROR;

    /**
     * Associated tree node is in error state. Export is not possible.
     */
    public static final String NODE_TYPE_PROFILE_UNASSIGNED_APP_GROUPS_ERROR =
            NODE_TYPE + "_profile_unassigned_appgroups" + NODE_ERROR;

    public static final String NODE_TYPE_IMPORT_PROFILE = NODE_TYPE + "_import_profile";

    public static final String NODE_TYPE_ROOT_TASKBUNDLE = NODE_TYPE + "_root_taskbundle";

    public static final String NODE_TYPE_OS_TASKBUNDLE = NODE_TYPE + "_os_taskbundle";

    public static final String NODE_TYPE_TASKBUNDLE = NODE_TYPE + "_taskbundle";

    public static final String NODE_TYPE_TASKBUNDLE_CONFLICTED = NODE_TYPE + "_taskbundle" + NODE_CONFLICTED;

    public static final String NODE_TYPE_TASKBUNDLE_ERROR = NODE_TYPE + "_taskbundle" + NODE_ERROR;

    public static final String NODE_TYPE_TASKBUNDLE_UNASSIGNED_PROFILES_ERROR =
            NODE_TYPE + "_taskbundle_unassigned_profiles" + NODE_ERROR;

    public static final String NODE_TYPE_ROOT_APP = NODE_TYPE + "_root_app";

    public static final String NODE_TYPE_OS_APP = NODE_TYPE + "_os_app";

    public static final String NODE_TYPE_APP = NODE_TYPE + "_app";

    public static final String NODE_TYPE_APP_LINK = NODE_TYPE + "_app_link";

    public static final String NODE_TYPE_APP_FILE = NODE_TYPE + "_app_file";

    public static final String NODE_TYPE_APP_LINK_CONFLICTED = NODE_TYPE + "_app_link" + NODE_CONFLICTED;

    public static final String NODE_TYPE_APP_FILE_CONFLICTED = NODE_TYPE + "_app_file" + NODE_CONFLICTED;

    public static final String NODE_TYPE_APP_ERROR = NODE_TYPE + "_app" + NODE_ERROR;

    public static final String NODE_TYPE_ROOT_COMPLIANCE = NODE_TYPE + "_root_compliance";

    public static final String NODE_TYPE_COMPLIANCE = NODE_TYPE + "_compliance";

    public static final String NODE_TYPE_COMPLIANCE_CONFLICTED = NODE_TYPE + "_compliance" + NODE_CONFLICTED;

    public static final String NODE_TYPE_COMPLIANCE_ERROR = NODE_TYPE + "_compliance" + NODE_ERROR;

    public static final String NODE_TYPE_ROOT_APP_GROUP = NODE_TYPE + "_root_app_group";

    public static final String NODE_TYPE_OS_APP_GROUP = NODE_TYPE + "_os_app_group";

    public static final String NODE_TYPE_APP_GROUP = NODE_TYPE + "_app_group";

    public static final String NODE_TYPE_APP_GROUP_CONFLICTED = NODE_TYPE + "_app_group" + NODE_CONFLICTED;

    public static final String NODE_TYPE_APP_GROUP_ERROR = NODE_TYPE + "_app_group" + NODE_ERROR;

    public static final String NODE_TYPE_SETUP = NODE_TYPE + "_setup";

    /**
     * General System Settings
     */
    public static final String NODE_TYPE_SETUP_GENERAL = NODE_TYPE + "_setup_general";

    public static final String NODE_TYPE_SETUP_GENERAL_SMC_APP = NODE_TYPE + "_setup_general_smc_app";

    public static final String NODE_TYPE_SETUP_GENERAL_EMAIL_CONFIG = NODE_TYPE + "_setup_general_email_config";

    public static final String NODE_TYPE_SETUP_GENERAL_TEC_CONTACT = NODE_TYPE + "_setup_general_tec_contact";

    /**
     * Self Service Portal
     */
    public static final String NODE_TYPE_SETUP_SSP = NODE_TYPE + "_setup_ssp";

    public static final String NODE_TYPE_SETUP_SSP_TEXT_TEMPLATES = NODE_TYPE + "_setup_ssp_text_templates";

    public static final String NODE_TYPE_SETUP_SSP_TEXT_TEMPLATE = NODE_TYPE + "_setup_ssp_text_template";

    /**
     * Associated tree node is in conflicted state. Import is not necessary, but possible.
     */
    public static final String NODE_TYPE_SETUP_SSP_TEXT_TEMPLATE_CONFLICTED = NODE_TYPE + "_setup_ssp_text_template" + NODE_CONFLICTED;

    public static final String NODE_TYPE_SETUP_SSP_CONFIGURATIONS = NODE_TYPE + "_setup_ssp_configurations";

    public static final String NODE_TYPE_SETUP_SSP_CONFIGURATION = NODE_TYPE + "_setup_ssp_configuration";

    /**
     * Associated tree node is in conflicted state. Import is not necessary, but possible.
     */
    public static final String NODE_TYPE_SETUP_SSP_CONFIGURATION_CONFLICTED = NODE_TYPE + "_setup_ssp_configuration" + NODE_CONFLICTED;

    /**
     * Associated tree node is in error state. Import is not possible.
     */
    public static final String NODE_TYPE_SETUP_SSP_CONFIGURATION_ERROR = NODE_TYPE + "_setup_ssp_configuration" + NODE_ERROR;

    /**
     * Apple configuration
     */
    public static final String NODE_TYPE_SETUP_APPLE = NODE_TYPE + "_setup_apple";

    public static final String NODE_TYPE_SETUP_APPLE_CLIENT_CONF = NODE_TYPE + "_setup_apple_client_conf";

    public static final String NODE_TYPE_SETUP_APPLE_APNS = NODE_TYPE + "_setup_apple_apns";

    public static final String NODE_TYPE_SETUP_APPLE_APNS_CONFLICTED = NODE_TYPE + "_setup_apple_apns" + NODE_CONFLICTED;

    /**
     * Android configuration
     */
    public static final String NODE_TYPE_SETUP_ANDROID = NODE_TYPE + "_setup_android";

    public static final String NODE_TYPE_SETUP_ANDROID_CLIENT_CONF = NODE_TYPE + "_setup_android_client_conf";

    public static final String NODE_TYPE_SETUP_ANDROID_AIRPLAY = NODE_TYPE + "_setup_android_airplay";

    public static final String NODE_TYPE_SETUP_ANDROID_KNOX_LICENSE = NODE_TYPE + "_setup_android_knox_license";

    /**
     * Microsoft configuration
     */
    public static final String NODE_TYPE_SETUP_MICROSOFT = NODE_TYPE + "_setup_microsoft";

    public static final String NODE_TYPE_SETUP_MICROSOFT_CLIENT_CONF = NODE_TYPE + "_setup_microsoft_client_conf";

    public static final String NODE_TYPE_SETUP_MICROSOFT_AZURE = NODE_TYPE + "_setup_microsoft_azure";

    /**
     * SMC configuration
     */
    public static final String NODE_TYPE_SETUP_DALVAVIO = NODE_TYPE + "_setup_dalvavio";

    public static final String NODE_TYPE_SETUP_DALVAVIO_CUSTOM_PROPERTIES = NODE_TYPE + "_setup_dalvavio_custom_properties";

    /**
     * Name standing for the default user group.
     */
    public static final String DEFAULT_USER_GROUP = "*";

    // Node types whose data is a message key rather than a model object, so their label must be
    // looked up before it is shown.
    public static final List<String> NEEDS_TRANSLATION =
            unmodifiableList(asList(NODE_TYPE_ROOT_DEVICE_GROUP, NODE_TYPE_ROOT_PROFILE, NODE_TYPE_OS_PROFILE, NODE_TYPE_ROOT_TASKBUNDLE,
                    NODE_TYPE_OS_TASKBUNDLE, NODE_TYPE_ROOT_APP, NODE_TYPE_OS_APP, NODE_TYPE_ROOT_COMPLIANCE,
                    NODE_TYPE_ROOT_APP_GROUP, NODE_TYPE_OS_APP_GROUP, NODE_TYPE_SETUP, NODE_TYPE_SETUP_GENERAL,
                    NODE_TYPE_SETUP_GENERAL_SMC_APP, NODE_TYPE_SETUP_ANDROID_CLIENT_CONF, NODE_TYPE_SETUP_APPLE_CLIENT_CONF,
                    NODE_TYPE_SETUP_MICROSOFT_CLIENT_CONF, NODE_TYPE_SETUP_GENERAL_EMAIL_CONFIG, NODE_TYPE_SETUP_GENERAL_TEC_CONTACT,
                    NODE_TYPE_SETUP_DALVAVIO_CUSTOM_PROPERTIES, NODE_TYPE_SETUP_SSP, NODE_TYPE_SETUP_SSP_TEXT_TEMPLATES,
                    NODE_TYPE_SETUP_SSP_CONFIGURATIONS, NODE_TYPE_SETUP_DALVAVIO, NODE_TYPE_SETUP_APPLE_APNS, NODE_TYPE_SETUP_APPLE_APNS_CONFLICTED,
                    NODE_TYPE_SETUP_ANDROID_AIRPLAY, NODE_TYPE_SETUP_ANDROID_KNOX_LICENSE, NODE_TYPE_SETUP_MICROSOFT_AZURE, NODE_TYPE_SETUP_APPLE,
                    NODE_TYPE_SETUP_ANDROID, NODE_TYPE_SETUP_MICROSOFT));

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private DeviceGroupDAO deviceGroupDAO;

    @Inject
    private AndroidProfileDAO androidProfileDAO;

    @Inject
    private AndroidIotPolicyDAO androidIotPolicyDAO;

    @Inject
    private IosProfileDAO iosProfileDAO;

    @Inject
    private MacOsPolicyDAO macOsPolicyDAO;

    @Inject
    private WindowsDesktopProfileDAO windowsDesktopProfileDAO;

    @Inject
    private WindowsPhoneProfileDAO windowsPhoneProfileDAO;

    @Inject
    private WindowsIotPolicyDAO windowsIotPolicyDAO;

    @Inject
    private TaskBundleDAO taskBundleDAO;

    @Inject
    private AppDAO appDAO;

    @Inject
    private ComplianceCriteriaSetDAO complianceCriteriaSetDAO;

    @Inject
    private AppReputationDAO appReputationDAO;

    @Inject
    private SspTextTemplateDAO sspTextTemplateDAO;

    @Inject
    private SspGroupConfigurationDAO sspGroupConfigurationDAO;

    @Inject
    private CentralExportDAO centralExportDAO;

    @Inject
    private CentralImportDAO centralImportDAO;

    @Inject
    private Messaging messaging;

    @Inject
    @BasicUserGroupService
    private UserGroupService userGroupService;

    /**
     * Contains the tree built for the central import. And the state if the import of the tree was successful.
     */
    public static class ImportTreeDTO {

        private TreeNode rootNodeForImport;

        private CentralImportProgressState errorState;

        public ImportTreeDTO(TreeNode rootNodeForImport, CentralImportProgressState errorState) {
            this.rootNodeForImport = rootNodeForImport;
            this.errorState = errorState;
        }

        public TreeNode getRootNodeForImport() {
            return rootNodeForImport;
        }

        public boolean isImportSuccess() {
            // A null error state means the tree was built without a resolution failure.
            return errorState == null;
        }

        public CentralImportProgressState getErrorState() {
            return errorState;
        }
    }

    /**
     * Build customer specific export tree model.
     *
     * @return root node of the tree.
     */
    public TreeNode getExportTreeModel() {
        final Long currentCustomerId = sessionInformation.getCurrentCustomerId();
        // The MTA customer's name is fetched once and used as the suffix for MTA objects whose
        // names clash.
        final String mtaCustomerName = customerDAO.getById(Customer.MTA_CUSTOMER_ID).getName();

        final TreeNode rootTn = new DefaultTreeNode(null, null);

        addDeviceGroupsForExport(currentCustomerId, rootTn);

        final TreeNode profilesTn = new DefaultTreeNode(NODE_TYPE_ROOT_PROFILE, MSG_MENU_PROFILES, rootTn);

        addProfileSubTreeForExport(currentCustomerId, profilesTn, mtaCustomerName, androidProfileDAO, MSG_MENU_ANDROID,
                ManagedObjectType.androidProfile);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, mtaCustomerName, androidIotPolicyDAO, MSG_MENU_ANDROID_IOT,
                ManagedObjectType.androidIotPolicy);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, mtaCustomerName, iosProfileDAO, MSG_MENU_IOS, ManagedObjectType.iosProfile);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, mtaCustomerName, macOsPolicyDAO, MSG_MENU_MACOS,
                ManagedObjectType.macosPolicy);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, mtaCustomerName, windowsPhoneProfileDAO, MSG_MENU_WINPHONE,
                ManagedObjectType.winphoneProfile);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, mtaCustomerName, windowsDesktopProfileDAO, MSG_MENU_WINDESKTOP,
                ManagedObjectType.windesktopProfile);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, mtaCustomerName, windowsIotPolicyDAO, MSG_MENU_WIN_IOT,
                ManagedObjectType.windowsIotPolicy);

        final TreeNode taskbundlesTn = new DefaultTreeNode(NODE_TYPE_ROOT_TASKBUNDLE, MSG_MENU_TASKBUNDLES, rootTn);

        addTaskbundleSubTreeForExport(currentCustomerId, taskbundlesTn, mtaCustomerName, MSG_MENU_ANDROID, OsPlatform.android);
        addTaskbundleSubTreeForExport(currentCustomerId, taskbundlesTn, mtaCustomerName, MSG_MENU_IOS, OsPlatform.ios);
        addTaskbundleSubTreeForExport(currentCustomerId, taskbundlesTn, mtaCustomerName, MSG_MENU_MACOS, OsPlatform.macos);
        addTaskbundleSubTreeForExport(currentCustomerId, taskbundlesTn, mtaCustomerName, MSG_MENU_WINDESKTOP, OsPlatform.windowsdesktop);

        final TreeNode appTn = new DefaultTreeNode(NODE_TYPE_ROOT_APP, MSG_MENU_APPS, rootTn);

        addAppSubTreeForExport(currentCustomerId, appTn, mtaCustomerName, MSG_MENU_ANDROID, asList(AppType.androidFile, AppType.androidLink));
        addAppSubTreeForExport(currentCustomerId, appTn, mtaCustomerName, MSG_MENU_IOS, asList(AppType.iosFile, AppType.iosLink));
        addAppSubTreeForExport(currentCustomerId, appTn, mtaCustomerName, MSG_MENU_MACOS,
                asList(AppType.macosLink, AppType.macosPkgFile));
        addAppSubTreeForExport(currentCustomerId, appTn, mtaCustomerName, MSG_MENU_WINPHONE, asList(AppType.winphoneLink));
        addAppSubTreeForExport(currentCustomerId, appTn, mtaCustomerName, MSG_MENU_WINDESKTOP,
                asList(AppType.windesktopAppStoreLink, AppType.windesktopWin32Link));

        addComplianceTreeItemsForExport(currentCustomerId, rootTn);

        final TreeNode appGroupTn = new DefaultTreeNode(NODE_TYPE_ROOT_APP_GROUP, MSG_MENU_APPGROUPS, rootTn);

        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, mtaCustomerName, MSG_MENU_ANDROID, OsPlatform.android);
        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, mtaCustomerName, MSG_MENU_IOS, OsPlatform.ios);
        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, mtaCustomerName, MSG_MENU_MACOS, OsPlatform.macos);
        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, mtaCustomerName, MSG_MENU_WINPHONE, OsPlatform.windowsphone);
        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, mtaCustomerName, MSG_MENU_WINDESKTOP, OsPlatform.windowsdesktop);

        // A null model selects export mode, so the SSP objects are read from the database and the
        // APNS node stays unconflicted.
        appendSystemSettingsToTree(rootTn, sessionInformation.getCurrentCustomer(), null);

        return rootTn;
    }

    /**
     * Append tree nodes containing the system settings to the root model tree of the central import/export tree model.
     * A conflicting APNS setting is marked as NODE_CONFLICTED, to indicate that target and imported settings differ.
     *
     * @param rootTn         Root model node.
     * @param customer          currently selected customer
     * @param centralExportJSON Parsed export JSON model of the central import, if this method is called for import. If
     *                          <code>null</code>, it is called for the central export tree model.
     * @return {@link CentralImportProgressState#FAILED_TO_RESOLVE_USER_GROUPS} if the user group names of the imported ssp group
     * configurations could not be resolved. <code>null</code> for all other cases.
     */
    private CentralImportProgressState appendSystemSettingsToTree(TreeNode rootTn, Customer customer, CentralExportJSON centralExportJSON) {
        CentralImportProgressState errorState = null;

        // Setup children are added in a fixed order: general, SSP, Apple, Android, Microsoft,
        // Dalvavio. sendExportMessage finds the SSP node by its position among these.
        final TreeNode setupTn = new DefaultTreeNode(NODE_TYPE_SETUP, "menu_user_settings", rootTn);
        final TreeNode setupGeneralTn = new DefaultTreeNode(NODE_TYPE_SETUP_GENERAL, "menu_user_settings_general", setupTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_GENERAL_SMC_APP, "user_settings_general_tab_generalClientConfig", setupGeneralTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_GENERAL_EMAIL_CONFIG, "user_settings_general_tab_emailhref", setupGeneralTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_GENERAL_TEC_CONTACT, "user_settings_general_tab_ITcontact", setupGeneralTn);

        final TreeNode setupSspTn = new DefaultTreeNode(NODE_TYPE_SETUP_SSP, "menu_user_settings_ssp", setupTn);
        final TreeNode sspTextTemplatesTn = new DefaultTreeNode(NODE_TYPE_SETUP_SSP_TEXT_TEMPLATES, "central_import_tree_node_ssp_text_templates",
                setupSspTn);
        final TreeNode sspGroupsConfigsTn = new DefaultTreeNode(NODE_TYPE_SETUP_SSP_CONFIGURATIONS, "central_import_tree_node_ssp_configurations",
                setupSspTn);

        // Only the SSP objects can report an error state. The other setup nodes are fixed labels
        // that hold no data.
        errorState = addSspObjects(customer, centralExportJSON, setupTn, setupSspTn, sspTextTemplatesTn, sspGroupsConfigsTn);

        final TreeNode setupAppleTn = new DefaultTreeNode(NODE_TYPE_SETUP_APPLE, "menu_user_settings_iosSetup", setupTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_APPLE_CLIENT_CONF, "user_settings_general_tab_iosClientConfig", setupAppleTn);
        addApnsTreeNode(customer, centralExportJSON, setupTn, setupAppleTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_ANDROID_AIRPLAY, "user_settings_systemSetup_tab_airplay", setupAppleTn);

        final TreeNode setupAndroidTn = new DefaultTreeNode(NODE_TYPE_SETUP_ANDROID, "menu_user_settings_androidSetup", setupTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_ANDROID_CLIENT_CONF, "user_settings_general_tab_androidClientConfig", setupAndroidTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_ANDROID_KNOX_LICENSE, "user_settings_systemSetup_tab_knox", setupAndroidTn);

        final TreeNode setupMicrosoftTn = new DefaultTreeNode(NODE_TYPE_SETUP_MICROSOFT, "menu_user_settings_micosoftSetup", setupTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_MICROSOFT_CLIENT_CONF, "user_settings_general_tab_windowsMobileClientConfig", setupMicrosoftTn);

        final TreeNode setupSystemSettingTn = new DefaultTreeNode(NODE_TYPE_SETUP_DALVAVIO, "menu_user_settings_dalvavioSetup", setupTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_DALVAVIO_CUSTOM_PROPERTIES, "user_settings_general_tab_customerProperties", setupSystemSettingTn);
        new DefaultTreeNode(NODE_TYPE_SETUP_MICROSOFT_AZURE, "user_settings_systemSetup_tab_azure", setupSystemSettingTn);

        return errorState;
    }

    /**
     * Add SSP group configurations and text templates to the SSP node provided. If the tree is built for central import, the imported
     * centralExportJSON has to be given. For central export centralExportJSON has to be null and the objects are fetched from DB.
     *
     * @param customer          currently selected customer
     * @param centralExportJSON full information about the central export which was sent via messages
     * @param setupTn           general setup node which is expanded for import
     * @param setupSspTn        SSP setup node which is expanded for import
     * @param sspTextTemplatesTn Tree node of SSP text templates
     * @param sspGroupsConfigsTn Tree node of SSP configurations
     * @return {@link CentralImportProgressState} if user groups could not be resolved.
     */
    private CentralImportProgressState addSspObjects(Customer customer, CentralExportJSON centralExportJSON, TreeNode setupTn, TreeNode setupSspTn,
                                                     TreeNode sspTextTemplatesTn, TreeNode sspGroupsConfigsTn) {
        CentralImportProgressState errorState = null;
        if (centralExportJSON != null) {
            addSspTextTemplatesForImport(customer, centralExportJSON, sspTextTemplatesTn);
            // In import mode the SSP nodes come from the file, and only the group configurations
            // can produce an error state.
            errorState = addSspGroupConfigsForImport(centralExportJSON, setupTn, setupSspTn, sspGroupsConfigsTn, customer.getCustomerId());
        } else {
            // In export mode the SSP nodes are read from the database, and they never produce an
            // error state.
            for (ObjectIdNameDTO template : sspTextTemplateDAO.listIdAndNameByCustomerId(customer.getCustomerId())) {
                new DefaultTreeNode(NODE_TYPE_SETUP_SSP_TEXT_TEMPLATE,
                        new CentralExportSspTextTemplateTreeModel(template.getObjectId(), template.getObjectName()), sspTextTemplatesTn);
            }
            for (ObjectIdNameDTO config : sspGroupConfigurationDAO.listIdAndNameByCustomerId(customer.getCustomerId())) {
                new DefaultTreeNode(NODE_TYPE_SETUP_SSP_CONFIGURATION,
                        new CentralExportSspGroupConfigTreeModel(config.getObjectId(), config.getObjectName()), sspGroupsConfigsTn);
            }
        }
        return errorState;
    }

    /**
     * Add APNS tree node and set its type to {@linkplain CentralExportService#NODE_TYPE_SETUP_APPLE_APNS_CONFLICTED} if an APNS keystore is
     * imported whose push topic differs from the current customer's push topic. Otherwise, or if the keystores could not be compared, it stays
     * {@link CentralExportService#NODE_TYPE_SETUP_APPLE_APNS}.
     *
     * @param customer          currently selected customer
     * @param centralExportJSON full central import file, if the the tree is built for central import
     * @param setupTn           general setup tree node, which has to be expanded if the APNS tree node was detected as
     *                           {@linkplain CentralExportService#NODE_TYPE_SETUP_APPLE_APNS_CONFLICTED} for the import
     * @param setupSystemSettingTn The parent tree node of the APNS tree node
     */
    private void addApnsTreeNode(Customer customer, CentralExportJSON centralExportJSON, TreeNode setupTn, TreeNode setupSystemSettingTn) {
        String apnsNodeType = CentralExportService.NODE_TYPE_SETUP_APPLE_APNS;
        // The push topic is compared only for an import that carries an APNS keystore. For export,
        // and for imports without one, the node always gets the plain type.
        if (centralExportJSON != null && centralExportJSON.getSystemSettings().getApnsKeystore() != null) {
            // This starts as an empty array so the finally block always has an array to clear,
            // even when key generation throws.
            byte[] customerKey = new byte[0];
            final Customer customerWithProps =
                    customerDAO.getById(customer.getId(), Customer_.customerProperties);
            final byte[] importedKeystoreBytes = Base64.getDecoder().decode(centralExportJSON.getSystemSettings().getApnsKeystore());
            final char[] importKeystorePassword = centralExportJSON.getSystemSettings().getApnsPassword().toCharArray();
            try {
                customerKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());
                // check for push topic difference
                final APNSKeystoreTools importedApns = new APNSKeystoreTools(importedKeystoreBytes, importKeystorePassword);
                final String currentCustomerPushTopic = APNSKeystoreTools.getPushTopic(customerWithProps, customerKey);
                // A keystore that cannot be read or compared is only logged. The node then stays
                // NODE_TYPE_SETUP_APPLE_APNS and the import is not blocked.
                if (!importedApns.getPushTopic().equals(currentCustomerPushTopic)) {
                    setupTn.setExpanded(true);
                    setupSystemSettingTn.setExpanded(true);
                    apnsNodeType = CentralExportService.NODE_TYPE_SETUP_APPLE_APNS_CONFLICTED;
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            } finally {
                // The customer-specific key is cleared in every case, including after a comparison
                // failure.
                CommonUtilities.clearByteArrays(customerKey);
            }
        }
        new DefaultTreeNode(apnsNodeType, "user_settings_systemSetup_tab_apns", setupSystemSettingTn);
    }

    /**
     * Append SSP group configurations imported by {@code centralExportJSON} onto the SSP group configurations tree node {@code sspGroupsConfigsTn} (
     * child of {@code setupSspTn} child of {@code setupTn}). A node is added as {@link CentralExportService#NODE_TYPE_SETUP_SSP_CONFIGURATION} if it
     * has no assigned user groups or all of them could be resolved, {@link CentralExportService#NODE_TYPE_SETUP_SSP_CONFIGURATION_CONFLICTED} if only
     * some of them could be resolved, and {@link CentralExportService#NODE_TYPE_SETUP_SSP_CONFIGURATION_ERROR} if none of them could be resolved or
     * resolving failed.
     *
     * @param centralExportJSON
     *      full information about the central export which was sent via messages
     * @param setupTn
     *      general setup node which is expanded
     * @param setupSspTn
     *      SSP setup node which is expanded
     * @param sspGroupsConfigsTn
     *      node of the SSP group configurations
     * @param customerId
     *      id of the customer for which the group names are resolved
     * @return
     *      {@link CentralImportProgressState} if user groups could not be resolved.
     */
    CentralImportProgressState addSspGroupConfigsForImport(CentralExportJSON centralExportJSON, TreeNode setupTn, TreeNode setupSspTn,
                                                           TreeNode sspGroupsConfigsTn, Long customerId) {
        setupTn.setExpanded(true);
        setupSspTn.setExpanded(true);
        sspGroupsConfigsTn.setExpanded(true);

        // Each group name is resolved only once, even when several configurations use it. With no
        // configurations, an empty array is passed.
        final List<String> groupNames =
                centralExportJSON.getSspGroupConfigurations().stream().flatMap(gc -> gc.getSspGroups().stream()).distinct().collect(toList());
        try {
            // The names are resolved against the given customer's user groups.
            final Map<String, String> resolvedGroupNames = userGroupService.resolveIdsByName(groupNames.toArray(new String[0]), customerId);
            centralExportJSON.setResolvedGroupNames(resolvedGroupNames);
            // A name counts as resolved only when the returned map holds a non-null id for it.
            // Missing keys and null values both count as unresolved.
            final Predicate<String> groupNamePred = name -> resolvedGroupNames.get(name) != null;

            for (CentralExportSspGroupConfigurationJSON config : centralExportJSON.getSspGroupConfigurations()) {
                // A configuration with no groups needs no resolving and is always added as a
                // normal node.
                if (CollectionUtils.isEmpty(config.getSspGroups())) {
                    new DefaultTreeNode(NODE_TYPE_SETUP_SSP_CONFIGURATION, config, sspGroupsConfigsTn);
                } else {
                    final boolean allGroupsMatch = config.getSspGroups().stream().allMatch(groupNamePred);
                    final boolean anyGroupsMatch = config.getSspGroups().stream().anyMatch(groupNamePred);

                    // For example, groups {A, B} with only A resolved give a conflicted node, and
                    // with neither resolved they give an error node.
                    if (allGroupsMatch) {
                        new DefaultTreeNode(NODE_TYPE_SETUP_SSP_CONFIGURATION, config, sspGroupsConfigsTn);
                    } else if (anyGroupsMatch) {
                        new DefaultTreeNode(NODE_TYPE_SETUP_SSP_CONFIGURATION_CONFLICTED, config, sspGroupsConfigsTn);
                    } else {
                        new DefaultTreeNode(NODE_TYPE_SETUP_SSP_CONFIGURATION_ERROR, config, sspGroupsConfigsTn);
                    }
                }
            }
        } catch (ExternalServiceIOException | ExternalServicePreconditionException e) {
            for (CentralExportSspGroupConfigurationJSON config : centralExportJSON.getSspGroupConfigurations()) {
                new DefaultTreeNode(NODE_TYPE_SETUP_SSP_CONFIGURATION_ERROR, config, sspGroupsConfigsTn);
            }
            return CentralImportProgressState.FAILED_TO_RESOLVE_USER_GROUPS;
        }
        return null;
    }

    /**
     * Add SSP text template nodes to the provided SSP text template root node based on the passed centralExportJSON for import.
     * Templates whose name already exists for the same template type are marked as conflicted.
     *
     * @param customer          currently selected customer
     * @param centralExportJSON full information about the central export which was sent via messages
     * @param sspTextTemplatesTn node of the SSP text templates
     */
    void addSspTextTemplatesForImport(Customer customer, CentralExportJSON centralExportJSON, TreeNode sspTextTemplatesTn) {

        final List<String> namesForPostInstall =
                centralExportJSON.getSspTextTemplates().stream()
                        .filter(tt -> SspTextTemplateType.POST_INSTALL_TEXT.equals(tt.getSspTextTemplateType()))
                        .map(CentralExportSspTextTemplateJSON::getName)
                        .collect(toList());
        final List<String> namesForTermsOfUse =
                centralExportJSON.getSspTextTemplates().stream()
                        .filter(tt -> SspTextTemplateType.TERMS_OF_USE.equals(tt.getSspTextTemplateType()))
                        .map(CentralExportSspTextTemplateJSON::getName)
                        .collect(toList());

        // Only two name queries are made, one per template type, rather than one query per
        // template.
        final List<String> nameCheckResultPostInstall = sspTextTemplateDAO
                .listNameByCustomerIdAndInNamesAndType(customer.getCustomerId(), namesForPostInstall, SspTextTemplateType.POST_INSTALL_TEXT);
        final List<String> nameCheckResultTermsOfUse = sspTextTemplateDAO
                .listNameByCustomerIdAndInNamesAndType(customer.getCustomerId(), namesForTermsOfUse, SspTextTemplateType.TERMS_OF_USE);

        for (CentralExportSspTextTemplateJSON textTemplate : centralExportJSON.getSspTextTemplates()) {
            String nodeType = NODE_TYPE_SETUP_SSP_TEXT_TEMPLATE;
            // Conflicts are checked per template type, using case-insensitive name matching. A
            // name that exists only under the other type is not a conflict, and templates of any
            // other type always keep the normal node type.
            if (SspTextTemplateType.POST_INSTALL_TEXT.equals(textTemplate.getSspTextTemplateType())) {
                final Optional<String> conflicted = nameCheckResultPostInstall.stream()
                        .filter(name -> name.equalsIgnoreCase(textTemplate.getName()))
                        .findFirst();
                if (conflicted.isPresent()) {
                    sspTextTemplatesTn.setExpanded(true);
                    nodeType = NODE_TYPE_SETUP_SSP_TEXT_TEMPLATE_CONFLICTED;
                }
            } else if (SspTextTemplateType.TERMS_OF_USE.equals(textTemplate.getSspTextTemplateType())) {
                final Optional<String> conflicted = nameCheckResultTermsOfUse.stream()
                        .filter(name -> name.equalsIgnoreCase(textTemplate.getName()))
                        .findFirst();
                if (conflicted.isPresent()) {
                    sspTextTemplatesTn.setExpanded(true);
                    nodeType = NODE_TYPE_SETUP_SSP_TEXT_TEMPLATE_CONFLICTED;
                }
            }
            new DefaultTreeNode(nodeType, textTemplate, sspTextTemplatesTn);
        }
    }

    /**
     * Add a central export sub tree of the profiles of the given type assigned to the customer. Profiles with duplicated names, duplicated
     * profile identifiers or references to app groups not assigned to the customer are marked with an error type.
     *
     * @param customerId        DB id of the currently logged in customer
     * @param parent            the tree node under which the subtree has to be registered
     * @param mtaCustomerName   the name of the mta customer
     * @param dao               DAO of the profile type
     * @param osLevelNodeName   the name of the OS level node (android/iOS/...)
     * @param managedObjectType the profile type
     */
    void addProfileSubTreeForExport(Long customerId, TreeNode parent, String mtaCustomerName, AbstractProfileDAO<?> dao, String osLevelNodeName,
                                    ManagedObjectType managedObjectType) {

        List<ObjectIdNameCustomerIdDTO> customerProfiles = dao.listIdNameCustomerIdByAssignedCustomer(customerId);
        final List<Long> profileIdsToCheckForAssignment = customerProfiles.stream()
                .map(ObjectIdNameDTO::getObjectId)
                .collect(toList());
        final List<ObjectIdNameDTO> profileIdAndAppGroupNameHavingRefToAppGroupNotAssignedToThisCustomer =
                dao.listProfileIdAndAppGroupNameByManagedObjectPropertyJoinAppReputationWhereAppReputationIsMtaObjectAndNotAssigned(customerId,
                        profileIdsToCheckForAssignment);
        final List<Long> profileIdHavingRefToAppGroupNotAssignedToThisCustomer = profileIdAndAppGroupNameHavingRefToAppGroupNotAssignedToThisCustomer
                .stream()
                .map(ObjectIdNameDTO::getObjectId)
                .collect(toList());

        // Only iOS profiles and macOS policies have profile identifiers. For all other types this
        // list stays empty, so the identifier branch is never taken.
        List<ObjectIdNameDTO> profileIdAndIdentifier = Collections.emptyList();
        if (ManagedObjectType.iosProfile.equals(managedObjectType)) {
            profileIdAndIdentifier = ((IosProfileDAO) dao).listIdProfileIdentifierByAssignedCustomer(customerId);
        } else if (ManagedObjectType.macosPolicy.equals(managedObjectType)) {
            profileIdAndIdentifier = ((MacOsPolicyDAO) dao).listIdProfileIdentifierByAssignedCustomer(customerId);
        }

        // The OS node is added only when there are profiles, but the assignment and identifier
        // queries above run in every case.
        if (!CollectionUtils.isEmpty(customerProfiles)) {
            final TreeNode profilesOsTn = new DefaultTreeNode(NODE_TYPE_OS_PROFILE, osLevelNodeName, parent);

            addSuffixForDuplicate(customerProfiles, mtaCustomerName);

            for (ObjectIdNameCustomerIdDTO profileDTO : customerProfiles) {
                // A profile with no matching rule keeps the normal profile type and is exportable.
                String nodeType = NODE_TYPE_PROFILE;
                final Long currentProfileId = profileDTO.getObjectId();
                // Without an identifier, an empty string is passed to the tree model.
                String currentIdentifier = "";
                String appGroupNamesNotAssigned = "";

                final Optional<String> currentIdentifierOpt =
                        profileIdAndIdentifier.stream()
                                .filter(idIdent -> idIdent.getObjectId().equals(profileDTO.getObjectId()))
                                .map(ObjectIdNameDTO::getObjectName)
                                .findFirst();
                // The checks are exclusive, and the first one that matches wins. A duplicated name
                // overrides everything else, then a duplicated identifier, then unassigned app
                // groups.
                if (hasDuplicatedNames(profileDTO, customerProfiles)) {
                    parent.setExpanded(true);
                    profilesOsTn.setExpanded(true);
                    nodeType = NODE_TYPE_DUPLICATED_ERROR;
                } else if (currentIdentifierOpt.isPresent()) {
                    currentIdentifier = currentIdentifierOpt.get();
                    final Optional<String> hasDuplicateIdentifier =
                            profileIdAndIdentifier.stream()
                                    .filter(idIdent -> !idIdent.getObjectId().equals(currentProfileId))
                                    .filter(idIdent -> idIdent.getObjectName().equals(currentIdentifierOpt.get()))
                                    .map(ObjectIdNameDTO::getObjectName)
                                    .findFirst();
                    if (hasDuplicateIdentifier.isPresent()) {
                        parent.setExpanded(true);
                        profilesOsTn.setExpanded(true);
                        nodeType = NODE_TYPE_PROFILE_ERROR;
                    }
                }
                if (NODE_TYPE_PROFILE.equals(nodeType) && profileIdHavingRefToAppGroupNotAssignedToThisCustomer.contains(currentProfileId)) {
                    parent.setExpanded(true);
                    profilesOsTn.setExpanded(true);
                    nodeType = NODE_TYPE_PROFILE_UNASSIGNED_APP_GROUPS_ERROR;
                    // The names are joined with HTML line breaks, so each one is passed through
                    // STRICT_POLICY first to stop a name from adding its own markup. Repeated
                    // names are listed only once.
                    appGroupNamesNotAssigned =
                            profileIdAndAppGroupNameHavingRefToAppGroupNotAssignedToThisCustomer.stream()
                                    .filter(notAssigned -> notAssigned.getObjectId().equals(currentProfileId))
                                    .map(ObjectIdNameDTO::getObjectName)
                                    .map(STRICT_POLICY::sanitize)
                                    .map(appGroupName -> "- " + appGroupName)
                                    .distinct()
                                    .collect(joining("<br>"));
                }
                new DefaultTreeNode(nodeType, new CentralExportProfileTreeModel(profileDTO.getObjectId(), profileDTO.getObjectName(),
                        managedObjectType, currentIdentifier, appGroupNamesNotAssigned), profilesOsTn);
            }
        }
    }

    /**
     * Add a central export sub tree of the passed apps to the passed tree structure.
     *
     * @param customerId      DB id of the currently logged in customer
     * @param appTn           Parent tree node to which the subtree has to be registered to
     * @param mtaCustomerName the name of the mta customer
     * @param osLevelNodeName the node name of the OS level subtree. E.g. 'Android' apps only or apps for 'iOs'
     * @param appTypes        the app types which the passed list contains
     */
    void addAppSubTreeForExport(Long customerId, TreeNode appTn, String mtaCustomerName, String osLevelNodeName, List<AppType> appTypes) {

        final List<ObjectIdNameCustomerIdDTO> apps = appDAO.listIdNameCustomerIdByAssignedCustomerAndAppTypes(customerId, appTypes);
        if (!CollectionUtils.isEmpty(apps)) {
            final TreeNode appsOsTn = new DefaultTreeNode(NODE_TYPE_OS_APP, osLevelNodeName, appTn);

            addSuffixForDuplicate(apps, mtaCustomerName);

            for (ObjectIdNameCustomerIdDTO dto : apps) {
                String type = NODE_TYPE_APP;
                if (hasDuplicatedNames(dto, apps)) {
                    appTn.setExpanded(true);
                    appsOsTn.setExpanded(true);
                    type = NODE_TYPE_DUPLICATED_ERROR;
                }
                // An app that clashes only with MTA objects keeps the normal type, because those
                // clashes are resolved by the suffix.
                new DefaultTreeNode(type, new CentralExportAppTreeModel(dto.getObjectId(), dto.getObjectName()), appsOsTn);
            }
        }
    }

    /**
     * Add a tree structure of device groups for central export to the given tree model {@code rootTn}.
     *
     * @param currentCustomerId the customer whose device groups are exported.
     * @param rootTn Root tree node to which this device groups export subtree is appended.
     */
    void addDeviceGroupsForExport(Long currentCustomerId, TreeNode rootTn) {
        List<ObjectIdNameDTO> deviceGroupIdNames = deviceGroupDAO.listIdNameByCustomerId(currentCustomerId);
        List<Long> deviceGroupIdsWithAutoEnrollmentEnabled = deviceGroupDAO
                .listDeviceGroupIdsByCustomerIdAndAutoEnrollmentEnabled(currentCustomerId, true);
        // The device group root node is always created, because the root's children are read by
        // position when the export message is built.
        TreeNode deviceGroupTn = new DefaultTreeNode(NODE_TYPE_ROOT_DEVICE_GROUP, MSG_MENU_DEVICE_GROUPS, rootTn);
        if (!deviceGroupIdNames.isEmpty()) {
            for (ObjectIdNameDTO idAndName : deviceGroupIdNames) {
                String type = NODE_TYPE_DEVICE_GROUP;
                // A device group with auto-enrollment enabled is marked as an error type, which
                // makes it non-exportable. Only the device group root is expanded to reveal it.
                if (deviceGroupIdsWithAutoEnrollmentEnabled.contains(idAndName.getObjectId())) {
                    deviceGroupTn.setExpanded(true);
                    type = NODE_TYPE_DEVICE_GROUP_ERROR;
                }
                // The device group node data must implement HasId<Long>, because
                // collectIdsFromNode casts it when the export message is built.
                new DefaultTreeNode(type, new CentralExportComplianceTreeModel(idAndName.getObjectId(), idAndName.getObjectName()), deviceGroupTn);
            }
        }
    }

    /**
     * Add a tree structure of task bundles for central export to the given tree node {@code parent}.
     *
     * @param customerId        DB id of the currently logged in customer
     * @param parent            Parent tree node to which the subtree has to be registered to.
     * @param mtaCustomerName   the name of the mta customer
     * @param osLevelNodeName   the name of the OS level node (android/iOS/...)
     * @param os                the {@link OsPlatform} the task bundle run on.
     */
    void addTaskbundleSubTreeForExport(Long customerId, TreeNode parent, String mtaCustomerName, String osLevelNodeName, OsPlatform os) {
        final List<ObjectIdNameCustomerIdDTO> taskBundleIdNameCustomerId =
                taskBundleDAO.listIdNameCustomerIdByAssignedCustomerAndOsPlatform(customerId, os);
        List<Long> taskBundleIds = taskBundleIdNameCustomerId.stream()
                .map(ObjectIdNameDTO::getObjectId)
                .collect(toList());
        final List<ObjectIdNameDTO> taskBundleIdsAndProfileNameHavingRefToProfileAndProfileNotAssignedToThisCustomer =
                taskBundleDAO.listTaskBundleIdAndProfileNameByTaskBundleTaskWhereTaskBundleIsMtaObjectAndNotReferencedProfileAssigned(customerId,
                        os,
                        taskBundleIds);
        final List<Long> taskBundleIdsHavingRefToProfileAndProfileNotAssignedToThisCustomer =
                taskBundleIdsAndProfileNameHavingRefToProfileAndProfileNotAssignedToThisCustomer
                        .stream()
                        .map(ObjectIdNameDTO::getObjectId)
                        .collect(toList());

        if (!CollectionUtils.isEmpty(taskBundleIdNameCustomerId)) {
            final TreeNode appGroupOsTn = new DefaultTreeNode(NODE_TYPE_OS_TASKBUNDLE, osLevelNodeName, parent);
            // The suffix is added before the loop so the node models receive the renamed MTA
            // names.
            addSuffixForDuplicate(taskBundleIdNameCustomerId, mtaCustomerName);
            for (ObjectIdNameCustomerIdDTO idAndName : taskBundleIdNameCustomerId) {
                // The ids on the DTOs are not changed by the suffix step, so matching against the
                // query results by id still works afterwards.
                final Long taskBundleIdId = idAndName.getObjectId();
                String profileNamesNotAssigned = "";
                String type = NODE_TYPE_TASKBUNDLE;
                if (hasDuplicatedNames(idAndName, taskBundleIdNameCustomerId)) {
                    parent.setExpanded(true);
                    appGroupOsTn.setExpanded(true);
                    type = NODE_TYPE_DUPLICATED_ERROR;
                } else if (taskBundleIdsHavingRefToProfileAndProfileNotAssignedToThisCustomer.contains(taskBundleIdId)) {
                    parent.setExpanded(true);
                    appGroupOsTn.setExpanded(true);
                    type = NODE_TYPE_TASKBUNDLE_UNASSIGNED_PROFILES_ERROR;
                    // Like the app group names for profiles, the profile names are sanitized
                    // before being joined with HTML line breaks, and duplicates are dropped.
                    profileNamesNotAssigned =
                            taskBundleIdsAndProfileNameHavingRefToProfileAndProfileNotAssignedToThisCustomer.stream()
                                    .filter(array -> array.getObjectId().equals(taskBundleIdId))
                                    .map(ObjectIdNameDTO::getObjectName)
                                    .map(STRICT_POLICY::sanitize)
                                    .map(profileName -> "- " + profileName)
                                    .distinct()
                                    .collect(joining("<br>"));
                }
                new DefaultTreeNode(type, new CentralExportTaskbundleTreeModel(idAndName.getObjectId(), idAndName.getObjectName(), profileNamesNotAssigned),
                        appGroupOsTn);
            }
        }
    }

    /**
     * Add a tree structure of app groups for central export to the given tree node {@code parent}.
     *
     * @param customerId        DB id of the currently logged in customer
     * @param parent            Parent tree node to which the subtree has to be registered to.
     * @param mtaCustomerName   the name of the mta customer
     * @param osLevelNodeName   the name of the OS level node (android/iOS/...)
     * @param os                the {@link OsPlatform} this app group is assigned to.
     */
    private void addAppGroupSubTreeForExport(Long customerId, TreeNode parent, String mtaCustomerName, String osLevelNodeName, OsPlatform os) {
        final List<ObjectIdNameCustomerIdDTO> appGroups = appReputationDAO.listIdNameCustomerIdByAssignedCustomerAndOsPlatform(customerId, os)
                .stream().map(row -> new ObjectIdNameCustomerIdDTO((Long) row[0], (String) row[1], (Long) row[2])).collect(toList());
        if (!CollectionUtils.isEmpty(appGroups)) {
            final TreeNode appGroupOsTn = new DefaultTreeNode(NODE_TYPE_OS_APP_GROUP, osLevelNodeName, parent);
            addSuffixForDuplicate(appGroups, mtaCustomerName);
            for (ObjectIdNameCustomerIdDTO idAndName : appGroups) {
                String type = NODE_TYPE_APP_GROUP;
                if (hasDuplicatedNames(idAndName, appGroups)) {
                    parent.setExpanded(true);
                    appGroupOsTn.setExpanded(true);
                    type = NODE_TYPE_DUPLICATED_ERROR;
                }
                new DefaultTreeNode(type, new CentralExportAppGroupTreeModel(idAndName.getObjectId(), idAndName.getObjectName()), appGroupOsTn);
            }
        }
    }

    /**
     * Append the MTA customer name as suffix to the name of every MTA object whose name (case insensitive) is also used by another object
     * of the list.
     *
     * @param objectIdsNamesCustomerIds list of ids, names and customer ids of the objects to check
     * @param mtaCustomerName   the name of the mta customer
     */
    void addSuffixForDuplicate(List<ObjectIdNameCustomerIdDTO> objectIdsNamesCustomerIds, String mtaCustomerName) {

        for (ObjectIdNameCustomerIdDTO dto : objectIdsNamesCustomerIds) {
            // The check is case-insensitive, and the object is never compared with itself. For
            // example, a customer "VPN" next to an MTA "vpn" gives the MTA entry the suffix, while
            // the customer entry keeps its name.
            final boolean mtaHasNameConflict =
                    objectIdsNamesCustomerIds.stream()
                            .anyMatch(iN -> !iN.getObjectId().equals(dto.getObjectId()) && iN.getObjectName().equalsIgnoreCase(dto.getObjectName()));
            // Only MTA-owned entries are renamed. The DTOs are changed in place, so the names
            // shown in the tree after this call already carry the suffix.
            if (mtaHasNameConflict && Customer.MTA_CUSTOMER_ID.equals(dto.getCustomerId())) {
                dto.appendSuperAdminSuffix(mtaCustomerName);
            }
        }
    }

    /**
     * Check if the {@link ObjectIdNameCustomerIdDTO} has a name which is duplicated, i.e. another object with a different id has the same name
     * in a case insensitive comparison and neither of both objects belongs to the MTA customer.
     *
     * @param currentIdAndName current name and Id, which is checked for duplicates.
     * @param objectIdsNamesCustomerIds list of ids and name's given for the current customer
     * @return {@code true} if {@code currentIdAndName} has a duplicated name, {@code false} otherwise.
     */
    boolean hasDuplicatedNames(ObjectIdNameCustomerIdDTO currentIdAndName, List<ObjectIdNameCustomerIdDTO> objectIdsNamesCustomerIds) {
        // Each call scans the whole list, so checking every entry of a list with n entries costs
        // n² comparisons.
        for (ObjectIdNameCustomerIdDTO dto : objectIdsNamesCustomerIds) {
            final Long currentObjectId = currentIdAndName.getObjectId();
            final Long otherObjectId = dto.getObjectId();
            final String currentName = currentIdAndName.getObjectName();
            final String otherObjectName = dto.getObjectName();
            final Long currentCustomerId = currentIdAndName.getCustomerId();
            final Long otherCustomerId = dto.getCustomerId();

            // A clash counts only when neither object belongs to the MTA customer. MTA clashes are
            // instead resolved by the suffix from addSuffixForDuplicate, so the order of the two
            // calls does not change this result.
            if (!currentObjectId.equals(otherObjectId) &&
                    currentName.equalsIgnoreCase(otherObjectName) &&
                    !(MTA_CUSTOMER_ID.equals(currentCustomerId)) &&
                    !(MTA_CUSTOMER_ID.equals(otherCustomerId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return previously exported central json for the current customer or empty if no export was executed before.
     *
     * @return previously stored central export for the customer
     */
    public Optional<CentralExport> getExportForCurrentCustomer() {
        final List<CentralExport> exports = centralExportDAO.listByCustomerId(sessionInformation.getCurrentCustomerId());
        if (CollectionUtils.isEmpty(exports)) {
            return Optional.empty();
        } else {
            // Only the first entry is returned. Which entry comes first depends on the DAO's
            // ordering.
            return Optional.ofNullable(exports.get(0));
        }
    }

    /**
     * Return previously imported central json for the current customer or empty if no import was executed before.
     *
     * @return previously stored central import for the customer
     */
    public Optional<CentralImport> getImportForCurrentCustomer() {
        final List<CentralImport> exports = centralImportDAO.listByCustomerId(sessionInformation.getCurrentCustomerId());
        if (CollectionUtils.isEmpty(exports)) {
            return Optional.empty();
        } else {
            return Optional.ofNullable(exports.get(0));
        }
    }

    /**
     * Send a messaging message with the {@code root} tree model of an central export, which encrypts and exports its selction.
     * {@code encryptKey} is cleared after sending, also on failure.
     *
     * @param root       the root tree of the exportable items
     * @param encryptKey the key for encrypting the export
     * @param salt       the salt for the key derivation with PBKDF2 used for encrypting the export
     * @throws MessagingException thrown if the messaging of the {@code root} fails.
     */
    public void sendExportMessage(TreeNode root, byte[] encryptKey, byte[] salt) throws MessagingException {
        final Long customerId = sessionInformation.getCurrentCustomerId();

        // The root's children are read by position below, so their order is fixed by the tree that
        // was built.
        final List<TreeNode> rootNodes = root.getChildren();

        final ExportMessage message = new ExportMessage();
        message.setCustomerId(customerId);
        message.setEncryptKey(encryptKey);
        message.setSalt(salt);

        // The top-level branches are read by position, so the root's children must be in this
        // order: device groups (0), profiles (1), task bundles (2), apps (3), compliance (4), app
        // groups (5), setup (6).
        final TreeNode deviceGroupTn = rootNodes.get(0);
        message.setDeviceGroupIds(collectIdsFromNode(deviceGroupTn));

        final TreeNode profilesTn = rootNodes.get(1);
        message.setAndoidProfileIds(collectProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.androidProfile));
        message.setAndroidIotPolicyIds(collectProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.androidIotPolicy));
        message.setIosProfileIds(collectProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.iosProfile));
        message.setMacosPolicyIds(collectProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.macosPolicy));
        message.setWinphoneProfileIds(collectProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.winphoneProfile));
        message.setWindesktopProfileIds(collectProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.windesktopProfile));
        message.setWindowsIotPolicyIds(collectProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.windowsIotPolicy));

        final TreeNode taskbundleTn = rootNodes.get(2);
        message.setTaskbundleIds(collectIdsFromBranch(taskbundleTn));

        final TreeNode appTn = rootNodes.get(3);
        message.setAppIds(collectIdsFromBranch(appTn));

        final TreeNode complianceTn = rootNodes.get(4);
        message.setComplianceCriteriaSetIds(collectIdsFromNode(complianceTn));

        final TreeNode appGroupsTn = rootNodes.get(5);
        message.setAppGrouIds(collectIdsFromBranch(appGroupsTn));

        final TreeNode setupTn = rootNodes.get(6);
        // Setup children are read by position. The SSP node is the second child because
        // appendSystemSettingsToTree adds the general node first. Its first child holds the text
        // templates and its second holds the group configurations.
        final TreeNode sspTn = setupTn.getChildren().get(1);

        final TreeNode textTemplatesTn = sspTn.getChildren().get(0);
        message.setSspTextTemplateIds(collectIdsFromNode(textTemplatesTn));
        final TreeNode sspConfigsTn = sspTn.getChildren().get(1);
        message.setSspGroupConfigIds(collectIdsFromNode(sspConfigsTn));

        try {
            messaging.sendExportMessage(message);
        } catch (MessagingException e) {
            LOGGER.error("Could not send message", e);
            throw e;
        } finally {
            // The key is cleared whether sending succeeds or fails, so the caller must not use the
            // array after this call. The salt is not cleared.
            clearByteArrays(encryptKey);
        }
    }

    /**
     * Collect all item IDs from a tree node
     *
     * @param treeNode to collect the ids from. Each child has to be a central export model object with Id.
     * @return list of item IDs
     */
    private List<Long> collectIdsFromNode(TreeNode treeNode) {
        // Each child's data must implement HasId<Long>, or the cast throws ClassCastException.
        // Children of every node type are collected here, whatever their state.
        return treeNode.getChildren().stream()
                .map(TreeNode::getData)
                .map(data -> ((HasId<Long>) data).getId())
                .collect(toList());
    }

    /**
     * Collect all item IDs from a tree node, which contains sub tree nodes as children.
     *
     * @param treeNode to collect the ids from.
     * @return list of item IDs
     */
    private List<Long> collectIdsFromBranch(TreeNode treeNode) {
        // The nodes are two levels deep: OS nodes first, then object nodes. The data of every
        // object node must implement HasId<Long>.
        return treeNode.getChildren().stream()
                .flatMap(tn -> tn.getChildren().stream())
                .map(TreeNode::getData)
                .map(data -> ((HasId<Long>) data).getId())
                .collect(toList());
    }

    /**
     * Collect item IDs of that type from the profile sub tree.
     *
     * @param profilesTn        containing all profile ids.
     * @param managedObjectType the type of profiles whose ids has to be collected.
     * @return list of profile IDs
     */
    private List<Long> collectProfileIdsByManagedObjectType(TreeNode profilesTn, ManagedObjectType managedObjectType) {
        // Matching is done by managed object type across all OS nodes, so the OS grouping and its
        // order do not matter. Every object node under the profiles root must hold a
        // CentralExportProfileTreeModel.
        return profilesTn.getChildren().stream()
                .flatMap(tn -> tn.getChildren().stream())
                .map(TreeNode::getData)
                .filter(data -> managedObjectType == ((CentralExportProfileTreeModel) data).getManagedObjectType())
                .map(data -> ((CentralExportProfileTreeModel) data).getId())
                .collect(toList());
    }

    /**
     * Get the JSON model from the downloaded migration file and decrpyt it with the passed password. If the password is false, a {@link
     * DecryptionException} is thrown. The {@link CentralExportContainerJSON#getSalt()} is used to derive the key for decrypting the {@link
     * CentralExportContainerJSON#getEncrypted()} via PBKDF2.
     *
     * @param rawMigrationFile central export file containing the meta data and the encrypted data.
     * @param password         used for decrypting the rawMigrationFile.
     * @return Parsed JSON model the central export file.
     * @throws DecryptionException if the encrypted string could not be decrypted with the password.
     */
    public CentralExportJSON getJsonModelFromMigrationFile(byte[] rawMigrationFile, char[] password) throws DecryptionException {
        final CentralExportContainerJSON container = fromJson(rawMigrationFile, CentralExportContainerJSON.class);
        // The major.minor version is checked before decryption and is also passed below as
        // associated text. A file from another version therefore reports the version message
        // instead of a generic decryption failure.
        if (!mdmSystemConfiguration.getSmcVersionMajorMinor().equals(container.getVersion())) {
            throw new ImportVersionNotConsistentException("central_import_version_not_consistent");
        }
        // The key is derived from the password and the file's salt. Any change to the iteration
        // count derives a different key, and decryption then fails with DecryptionException.
        final byte[] key = UserPasswordUtils.calculatePBKDF2Hash(password, container.getSalt(), 100000);
        final byte[] decrypted =
                decodeAndDecryptWithAssociatedText(container.getEncrypted(), key, mdmSystemConfiguration.getSmcVersionMajorMinor());
        CentralExportJSON export = fromJson(decrypted, CentralExportJSON.class);

        // The customer is loaded with its properties because getPropertyValue reads them.
        final Customer customer = sessionInformation.getCurrentCustomerWithProperties();
        // Every feature code listed in the file must be enabled for the current customer, or the
        // import is refused. An empty list always passes.
        for (String featureCode : export.getFeatureCodes()) {
            final String propertyValue = customer.getPropertyValue(featureCode);
            if (!BooleanParser.isValueTrue(propertyValue)) {
                throw new ImportLicenseNotConsistentException("central_import_license_not_consistent");
            }
        }

        // Each limit allows exactly maxAmount objects and rejects maxAmount + 1. The profile limit
        // applies to the sum of the seven listed profile lists, not to each list separately.
        final int maxAmount = mdmSystemConfiguration.getCoreCentralImportMaxObjects();
        if (export.getDeviceGroups().size() > maxAmount) {
            throw new TooManyImportedObjectsException("central_import_too_many_device_groups", maxAmount);
        }
        int amountOfProfiles = export.getAndroidProfiles().size() + export.getIosProfiles().size() + export.getMacOsPolicies().size() +
                export.getWindesktopProfiles().size() + export.getWinphoneProfiles().size() +
                export.getAndroidIotPolicies().size() + export.getWindowsIotPolicies().size();
        if (amountOfProfiles > maxAmount) {
            throw new TooManyImportedObjectsException("central_import_too_many_profiles", maxAmount);
        }
        if (export.getTaskBundles().size() > maxAmount) {
            throw new TooManyImportedObjectsException("central_import_too_many_task_bundles", maxAmount);
        }
        if (export.getApps().size() > maxAmount) {
            throw new TooManyImportedObjectsException("central_import_too_many_apps", maxAmount);
        }
        if (export.getComplianceCriterias().size() > maxAmount) {
            throw new TooManyImportedObjectsException("central_import_too_many_compliance_policies", maxAmount);
        }
        if (export.getAppGroups().size() > maxAmount) {
            throw new TooManyImportedObjectsException("central_import_too_many_app_groups", maxAmount);
        }

        return export;
    }

    /**
     * Build a tree for the {@code sessionInformation} current customer from the parsed {@code jsonModel} and check which tree items are duplicated by
     * name or failed to resolve to userGroups. The items will be expanded if there is an error, so the duplicate can be seen in UI directly.
     *
     * @param jsonModel decrypted and parsed central export file of the current customer.
     * @return Tree built for the current customer of the central export file and the error state if not all user groups could be resolved during the
     *      building of a tree (e.g. for assigning an import of ssp group configurations to user groups).
     */
    public ImportTreeDTO buildTreeFromJson(CentralExportJSON jsonModel) {
        final Long customerId = sessionInformation.getCurrentCustomerId();

        final TreeNode rootTn = new DefaultTreeNode(null, null);

        // Unlike the export tree, the device group and compliance roots are always added here,
        // even when their lists are empty.
        final TreeNode deviceGroupsTn = new DefaultTreeNode(NODE_TYPE_ROOT_DEVICE_GROUP, MSG_MENU_DEVICE_GROUPS, rootTn);
        addDeviceGroupsTreeItemsForImport(jsonModel, deviceGroupsTn);

        final TreeNode profilesTn = new DefaultTreeNode(NODE_TYPE_ROOT_PROFILE, MSG_MENU_PROFILES, rootTn);
        addProfileSubTreeForImport(profilesTn, androidProfileDAO, MSG_MENU_ANDROID, jsonModel.getAndroidProfiles());
        addProfileSubTreeForImport(profilesTn, androidIotPolicyDAO, MSG_MENU_ANDROID_IOT, jsonModel.getAndroidIotPolicies());
        addProfileSubTreeForImport(profilesTn, iosProfileDAO, MSG_MENU_IOS, jsonModel.getIosProfiles());
        addProfileSubTreeForImport(profilesTn, macOsPolicyDAO, MSG_MENU_MACOS, jsonModel.getMacOsPolicies());
        addProfileSubTreeForImport(profilesTn, windowsPhoneProfileDAO, MSG_MENU_WINPHONE, jsonModel.getWinphoneProfiles());
        addProfileSubTreeForImport(profilesTn, windowsDesktopProfileDAO, MSG_MENU_WINDESKTOP, jsonModel.getWindesktopProfiles());
        addProfileSubTreeForImport(profilesTn, windowsIotPolicyDAO, MSG_MENU_WIN_IOT, jsonModel.getWindowsIotPolicies());

        final TreeNode taskBundleTn = new DefaultTreeNode(NODE_TYPE_ROOT_TASKBUNDLE, MSG_MENU_TASKBUNDLES, rootTn);
        // This lambda captures customerId, so the name check always runs against the customer in
        // the session when the tree was built.
        final BiFunction<List<String>, OsPlatform, List<NameCheckDTO>> checkFnctTaskBundles =
                (appGroupNames, osPlatform) -> taskBundleDAO.listNameAndCustomerIdByAssignedCustomerAndNamesAndPlatform(customerId, appGroupNames,
                        osPlatform);

        // The lists are copied into ArrayList<HasNameAndOs> because a list of a JSON subtype
        // cannot be passed where List<HasNameAndOs> is expected. The same copy is filtered again
        // for each OS platform.
        final List<HasNameAndOs> taskBundles = new ArrayList<>(jsonModel.getTaskBundles());
        addSubTreeForImport(taskBundles, taskBundleTn, MSG_MENU_ANDROID, NODE_TYPE_OS_TASKBUNDLE, NODE_TYPE_TASKBUNDLE, OsPlatform.android,
                checkFnctTaskBundles);
        addSubTreeForImport(taskBundles, taskBundleTn, MSG_MENU_IOS, NODE_TYPE_OS_TASKBUNDLE, NODE_TYPE_TASKBUNDLE, OsPlatform.ios,
                checkFnctTaskBundles);
        addSubTreeForImport(taskBundles, taskBundleTn, MSG_MENU_MACOS, NODE_TYPE_OS_TASKBUNDLE, NODE_TYPE_TASKBUNDLE, OsPlatform.macos,
                checkFnctTaskBundles);
        addSubTreeForImport(taskBundles, taskBundleTn, MSG_MENU_WINDESKTOP, NODE_TYPE_OS_TASKBUNDLE, NODE_TYPE_TASKBUNDLE, OsPlatform.windowsdesktop,
                checkFnctTaskBundles);

        final TreeNode appTn = new DefaultTreeNode(NODE_TYPE_ROOT_APP, MSG_MENU_APPS, rootTn);

        addAppSubTreeForImport(jsonModel, appTn, MSG_MENU_ANDROID, asList(AppType.androidFile, AppType.androidLink));
        addAppSubTreeForImport(jsonModel, appTn, MSG_MENU_IOS, asList(AppType.iosFile, AppType.iosLink));
        addAppSubTreeForImport(jsonModel, appTn, MSG_MENU_MACOS, asList(AppType.macosLink, AppType.macosPkgFile));
        addAppSubTreeForImport(jsonModel, appTn, MSG_MENU_WINPHONE, asList(AppType.winphoneLink));
        addAppSubTreeForImport(jsonModel, appTn, MSG_MENU_WINDESKTOP, asList(AppType.windesktopAppStoreLink, AppType.windesktopWin32Link));

        final TreeNode complianceTn = new DefaultTreeNode(NODE_TYPE_ROOT_COMPLIANCE, MSG_MENU_COMPLIANCE, rootTn);
        addComplianceTreeItemsForImport(jsonModel, complianceTn);

        final TreeNode appGroupTn = new DefaultTreeNode(NODE_TYPE_ROOT_APP_GROUP, MSG_MENU_APPGROUPS, rootTn);
        final BiFunction<List<String>, OsPlatform, List<NameCheckDTO>> checkFnctAppGroups =
                (appGroupNames, osPlatform) -> appReputationDAO.listNameAndCustomerIdByAssignedCustomerAndNamesAndPlatform(customerId, appGroupNames,
                        osPlatform).stream().map(row -> new NameCheckDTO((String) row[0], (Long) row[1])).collect(toList());
        final List<HasNameAndOs> appGroups = new ArrayList<>(jsonModel.getAppGroups());
        addSubTreeForImport(appGroups, appGroupTn, MSG_MENU_ANDROID, NODE_TYPE_OS_APP_GROUP, NODE_TYPE_APP_GROUP, OsPlatform.android,
                checkFnctAppGroups);
        addSubTreeForImport(appGroups, appGroupTn, MSG_MENU_IOS, NODE_TYPE_OS_APP_GROUP, NODE_TYPE_APP_GROUP, OsPlatform.ios, checkFnctAppGroups);
        addSubTreeForImport(appGroups, appGroupTn, MSG_MENU_MACOS, NODE_TYPE_OS_APP_GROUP, NODE_TYPE_APP_GROUP, OsPlatform.macos, checkFnctAppGroups);
        addSubTreeForImport(appGroups, appGroupTn, MSG_MENU_WINPHONE, NODE_TYPE_OS_APP_GROUP, NODE_TYPE_APP_GROUP, OsPlatform.windowsphone,
                checkFnctAppGroups);
        addSubTreeForImport(appGroups, appGroupTn, MSG_MENU_WINDESKTOP, NODE_TYPE_OS_APP_GROUP, NODE_TYPE_APP_GROUP, OsPlatform.windowsdesktop,
                checkFnctAppGroups);

        // The error state comes only from resolving the SSP group configurations, and the tree is
        // returned even when it is set.
        CentralImportProgressState errorState = appendSystemSettingsToTree(rootTn, sessionInformation.getCurrentCustomer(), jsonModel);
        return new ImportTreeDTO(rootTn, errorState);
    }

    /**
     * Add app subtree for import to the passed appTn node from the app import json model.
     * Apps whose name is already present in the database are marked as {@link #NODE_TYPE_APP_ERROR} if the existing app belongs to the
     * MTA customer, otherwise as {@link #NODE_TYPE_APP_LINK_CONFLICTED} or {@link #NODE_TYPE_APP_FILE_CONFLICTED}.
     *
     * @param jsonModel   the import json model to get the apps from.
     * @param appTn       parent node for the subtree.
     * @param osLabel     the name of the OS level node (android/iOS/...)
     * @param appTypes    matching app types for this OS node.
     */
    void addAppSubTreeForImport(CentralExportJSON jsonModel, TreeNode appTn, String osLabel, List<AppType> appTypes) {
        List<CentralExportAppJSON> appsByType =
                jsonModel.getApps().stream()
                        .filter(a -> appTypes.contains(a.getAppType()))
                        .collect(toList());
        if (!appsByType.isEmpty()) {
            final List<String> appNames = appsByType.stream().map(CentralExportManagedObjectJSON::getName).collect(toList());
            final List<NameCheckDTO> nameCheckResult = appDAO
                    .listNameCustomerIdByAppNamesAndAppTypes(sessionInformation.getCurrentCustomerId(), appNames, appTypes);
            final TreeNode appsOsTn = new DefaultTreeNode(NODE_TYPE_OS_APP, osLabel, appTn);
            // sorted() uses natural ordering, so the app JSON type must implement Comparable. The
            // same applies to the other sorted import lists below.
            for (CentralExportAppJSON appJson : appsByType.stream().sorted().collect(toList())) {
                addAppTreeNodeForImport(appTn, nameCheckResult, appsOsTn, appJson);
            }
        }
    }

    /**
     * Add app (node) to the apps subtree for import.
     *
     * @param appTn  apps general tree node
     * @param nameCheckResult list of possible duplicates
     * @param appsOsTn app tree node which (this app node is a child of)
     * @param appJson object with import data of the current app
     */
    void addAppTreeNodeForImport(TreeNode appTn, List<NameCheckDTO> nameCheckResult, TreeNode appsOsTn, CentralExportAppJSON appJson) {
        String type = NODE_TYPE_APP_LINK;
        boolean isLink = true;
        // File apps always expand their branches, even without a name clash. App types in neither
        // set are treated as links.
        if (AppType.APP_FILE_TYPES.contains(appJson.getAppType())) {
            type = NODE_TYPE_APP_FILE;
            // The branches expand as soon as a file app is found, regardless of the name check
            // below.
            appTn.setExpanded(true);
            appsOsTn.setExpanded(true);
            isLink = false;
        } else if (AppType.APP_LINK_TYPES.contains(appJson.getAppType())) {
            isLink = true;
        }
        Optional<NameCheckDTO> resultByName = nameCheckResult.stream()
                .filter(cr -> cr.getName().equalsIgnoreCase(appJson.getName()))
                .findFirst();
        boolean isDuplicate = resultByName.isPresent();
        if (isDuplicate) {
            final NameCheckDTO duplicateResult = resultByName.get();
            // A name clash with an MTA-owned app makes the node an error, which excludes it from
            // the import. A clash with a customer-owned app gives the link or file conflicted
            // variant.
            final boolean isMtaObject = MTA_CUSTOMER_ID.equals(duplicateResult.getCustomerId());
            appTn.setExpanded(true);
            if (isMtaObject) {
                type = NODE_TYPE_APP_ERROR;
            } else if (isLink) {
                type = NODE_TYPE_APP_LINK_CONFLICTED;
            } else {
                type = NODE_TYPE_APP_FILE_CONFLICTED;
            }
            appTn.setExpanded(true);
            appsOsTn.setExpanded(true);
        }
        new DefaultTreeNode(type, appJson, appsOsTn);
    }

    /**
     * Add all device groups subtree items for import to the passed deviceGroupsTn node from the device group import json model.
     * Device groups whose name is already present in the database are marked as {@link #NODE_TYPE_DEVICE_GROUP_CONFLICTED}.
     *
     * @param jsonModel       the import json model which has the device group export data.
     * @param deviceGroupsTn device group node which is the parent of all nodes of this subtree.
     */
    void addDeviceGroupsTreeItemsForImport(CentralExportJSON jsonModel, TreeNode deviceGroupsTn) {
        final List<String> deviceGroupNames = jsonModel.getDeviceGroups().stream().map(CentralExportDeviceGroupJSON::getName).collect(toList());
        final List<String> nameCheckResult = deviceGroupDAO
                .listNameByCustomerAndDeviceGroupNames(sessionInformation.getCurrentCustomerId(), deviceGroupNames);
        for (CentralExportDeviceGroupJSON deviceGroupJson : jsonModel.getDeviceGroups().stream().sorted().collect(toList())) {
            String type = NODE_TYPE_DEVICE_GROUP;
            // Names are compared case-insensitively, so an existing "Sales" makes an imported
            // "sales" conflicted. A conflicted device group is still imported.
            Optional<String> resultByName = nameCheckResult.stream().filter(name -> name.equalsIgnoreCase(deviceGroupJson.getName())).findFirst();
            boolean isDuplicate = resultByName.isPresent();
            if (isDuplicate) {
                type = NODE_TYPE_DEVICE_GROUP_CONFLICTED;
                deviceGroupsTn.setExpanded(true);
            }
            new DefaultTreeNode(type, deviceGroupJson, deviceGroupsTn);
        }
    }

    /**
     * Add all compliance subtree items for import to the passed complianceTn node from the compliance import json model.
     * Compliance policies with a task bundle transfer action still referring to a numeric id are set to {@link #NODE_TYPE_COMPLIANCE_ERROR},
     * otherwise policies whose name is already present in the database are set to {@link #NODE_TYPE_COMPLIANCE_CONFLICTED}.
     *
     * @param jsonModel      the import json model which has the compliance export data.
     * @param complianceTn compliance node which is the parent of all nodes of this subtree.
     */
    void addComplianceTreeItemsForImport(CentralExportJSON jsonModel, TreeNode complianceTn) {
        final List<String> compliancePolicyNames = jsonModel.getComplianceCriterias().stream().map(CentralExportComplianceCriteriaSetJSON::getName)
                .collect(toList());
        final List<String> nameCheckResult = complianceCriteriaSetDAO
                .listNameByCustomerAndComplianceCriteriaNames(sessionInformation.getCurrentCustomerId(), compliancePolicyNames);
        for (CentralExportComplianceCriteriaSetJSON complianceJson : jsonModel.getComplianceCriterias().stream().sorted().collect(toList())) {
            String type = NODE_TYPE_COMPLIANCE;
            Optional<String> resultByName =
                    nameCheckResult.stream()
                            .filter(name -> name.equalsIgnoreCase(complianceJson.getName()))
                            .findFirst();
            // A transfer_taskbundle action whose value parses as a number (for example "42" or
            // "1.5e3") still refers to an id. It marks the whole policy as an error, and this
            // takes precedence over a name clash.
            Optional<CentralExportComplianceViolationActionJSON> unresolvedAction = complianceJson.getComplianceCriterias().stream()
                    .flatMap(cc -> cc.getComplianceViolationActions().stream())
                    .filter(cva -> ComplianceCriteriaAction.transfer_taskbundle.equals(cva.getActionKey()))
                    .filter(cva -> NumberUtils.isCreatable(cva.getValue()))
                    .findAny();
            boolean isDuplicate = resultByName.isPresent();
            if (unresolvedAction.isPresent()) {
                type = NODE_TYPE_COMPLIANCE_ERROR;
                complianceTn.setExpanded(true);
            } else if (isDuplicate) {
                type = NODE_TYPE_COMPLIANCE_CONFLICTED;
                complianceTn.setExpanded(true);
            }
            new DefaultTreeNode(type, complianceJson, complianceTn);
        }
    }

    /**
     * Add all compliance subtree items for central export into the passed complianceTn node
     *
     * @param customerId        DB id of the currently logged in customer
     * @param rootTn the tree node to which this compliance subtree has to be appended to.
     */
    void addComplianceTreeItemsForExport(Long customerId, TreeNode rootTn) {
        final List<ObjectIdNameDTO> complianceSets = complianceCriteriaSetDAO.listIdNameByCustomerId(customerId);
        // The compliance root node is always created, because the root's children are read by
        // position when the export message is built.
        TreeNode complianceTn = new DefaultTreeNode(NODE_TYPE_ROOT_COMPLIANCE, MSG_MENU_COMPLIANCE, rootTn);
        if (!complianceSets.isEmpty()) {
            for (ObjectIdNameDTO complianceSetDTO : complianceSets) {
                new DefaultTreeNode(NODE_TYPE_COMPLIANCE,
                        new CentralExportComplianceTreeModel(complianceSetDTO.getObjectId(), complianceSetDTO.getObjectName()), complianceTn);
            }
        }
    }

    /**
     * Add all profiles subtree items for import to the passed profilesTn node from the profile import json model.
     * The OS level node of the subtree is only added if there are profiles to import for this OS type.
     * Profiles with unconverted app group ids are set to {@link #NODE_TYPE_PROFILE_APPGROUPIDS_NOT_CONVERTED_ERROR}. Otherwise profiles whose
     * name is already present in the database are set to {@link #NODE_TYPE_PROFILE_ERROR} for MTA objects or
     * {@link #NODE_TYPE_PROFILE_CONFLICTED}.
     *
     * @param profilesTn parent profiles tree node which is the parent of all nodes of this tree.
     * @param dao        used to check for duplicates
     * @param osLabel    OS label which is applied as label of OS level node.
     * @param profiles   list of profiles which are in DB JSON model.
     */
    void addProfileSubTreeForImport(TreeNode profilesTn, AbstractProfileDAO<?> dao, String osLabel,
                                    List<? extends CentralExportManagedObjectJSON> profiles) {
        if (!profiles.isEmpty()) {
            // This matches a value made only of numeric ids, each followed by a semicolon, after a
            // leading semicolon. For example, ";3;17;" matches, while ";3;abc;" and "3;17" do not.
            final Pattern iosNetworkUsageIdPattern = Pattern.compile(";(\\d+;)+");
            final List<String> profileNames = profiles.stream().map(CentralExportManagedObjectJSON::getName).collect(toList());
            final List<NameCheckDTO> nameCheckResult =
                    dao.listNameAndCustomerIdByAssignedCustomerAndProfileNames(sessionInformation.getCurrentCustomerId(), profileNames)
                            .stream().map(row -> new NameCheckDTO((String) row[0], (Long) row[1])).collect(toList());
            final TreeNode profilesOsTn = new DefaultTreeNode(NODE_TYPE_OS_PROFILE, osLabel, profilesTn);
            // The OS node is added only when there are profiles, and the profiles are shown in
            // their natural order.
            for (CentralExportManagedObjectJSON profileJson : profiles.stream().sorted().collect(toList())) {
                String type = NODE_TYPE_PROFILE;
                // A name clash with an MTA-owned profile is an error and is not imported. A clash
                // with a customer-owned profile is conflicted and is still imported.
                Optional<NameCheckDTO> resultByName =
                        nameCheckResult.stream().filter(cr -> cr.getName().equalsIgnoreCase(profileJson.getName())).findFirst();
                boolean isDuplicate = resultByName.isPresent();
                // A single-id app group property that still holds only digits, such as "15", has
                // not been converted to a name. NumberUtils.isDigits is false for an empty value,
                // so an empty property does not trigger the error.
                Optional<String> appGroupId = profileJson.getManagedObjectProperties().stream()
                        .filter(prop -> ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES_SINGLE_ID_ONLY.contains(prop.getKey()))
                        .map(CentralExportPropertyJSON::getValue)
                        .filter(NumberUtils::isDigits)
                        .findFirst();
                Optional<String> appGroupIdsNetworkUsage = profileJson.getManagedObjectProperties().stream()
                        .filter(prop -> "AppReputationIdIosNetworkUsageRules".equals(prop.getKey()))
                        .map(CentralExportPropertyJSON::getValue)
                        .filter(value -> iosNetworkUsageIdPattern.matcher(value).matches())
                        .findFirst();

                // Unconverted app group ids take precedence over name clashes. Such a profile is
                // never marked conflicted, only as an error.
                if (appGroupId.isPresent() || appGroupIdsNetworkUsage.isPresent()) {
                    type = NODE_TYPE_PROFILE_APPGROUPIDS_NOT_CONVERTED_ERROR;
                    profilesOsTn.setExpanded(true);
                } else {
                    if (isDuplicate) {
                        final NameCheckDTO duplicateResult = resultByName.get();
                        final boolean isMtaObject = MTA_CUSTOMER_ID.equals(duplicateResult.getCustomerId());
                        profilesTn.setExpanded(true);
                        if (isMtaObject) {
                            type = NODE_TYPE_PROFILE_ERROR;
                        } else {
                            type = NODE_TYPE_PROFILE_CONFLICTED;
                        }
                        profilesOsTn.setExpanded(true);
                    }
                }

                new DefaultTreeNode(type, profileJson, profilesOsTn);
            }
        }
    }

    /**
     * Add all subtree items of the passed task bundles or app groups for import to the passed parentTn node.
     * The OS level node of the subtree is only added if there are objects to import for this OS type.
     * Objects whose name is already present in the database get the node type suffixed with {@link #NODE_ERROR} for MTA objects or
     * {@link #NODE_CONFLICTED} otherwise.
     *
     * @param objects          a list of task bundles or app groups.
     * @param parentTn         parent tree node which is the parent of all nodes of this tree.
     * @param osSubtreeName    OS label which is applied as label of OS level node.
     * @param osSubtreeType    node type of the OS level node.
     * @param nodeType         PREFIX for certain type of duplicate
     * @param osPlatform       OS platform for which the passed objects have to be imported.
     * @param checkResultProvider      function to get the list of duplicated {@link NameCheckDTO}
     */
    void addSubTreeForImport(List<HasNameAndOs> objects, TreeNode parentTn,
                             String osSubtreeName, String osSubtreeType, String nodeType, OsPlatform osPlatform,
                             BiFunction<List<String>, OsPlatform, List<NameCheckDTO>> checkResultProvider) {
        // The same shared list is passed for every platform, and each call picks out only the
        // objects of its own platform.
        final List<HasNameAndOs> exportObjects = objects.stream()
                .filter(ag -> osPlatform.equals(ag.getOsPlatform()))
                .collect(toList());
        // The OS node is created, and the name check is called, only when objects exist for this
        // platform.
        if (!exportObjects.isEmpty()) {
            final List<String> objectNames = exportObjects.stream().map(HasNameAndOs::getName).collect(toList());
            final List<NameCheckDTO> checkResult = checkResultProvider.apply(objectNames, osPlatform);
            final TreeNode appGroupsOsTn =
                    new DefaultTreeNode(osSubtreeType, osSubtreeName, parentTn);
            // Sorting uses the objects' natural order, so the HasNameAndOs implementations must
            // implement Comparable.
            for (HasNameAndOs appGroupJson : exportObjects.stream().sorted().collect(toList())) {
                Optional<NameCheckDTO> resultByName = checkResult.stream()
                        .filter(cr -> cr.getName().equalsIgnoreCase(appGroupJson.getName()))
                        .findFirst();
                boolean isDuplicate = resultByName.isPresent();
                // The node type is built by appending a suffix. For example, NODE_TYPE_TASKBUNDLE
                // + NODE_ERROR gives "node_type_taskbundle_error", which equals
                // NODE_TYPE_TASKBUNDLE_ERROR. This works only because the constants are composed
                // the same way.
                StringBuilder type = new StringBuilder(nodeType);
                if (isDuplicate) {
                    final NameCheckDTO duplicateResult = resultByName.get();
                    final boolean isMtaObject = MTA_CUSTOMER_ID.equals(duplicateResult.getCustomerId());
                    parentTn.setExpanded(true);
                    // If the existing object belongs to the MTA customer, the node becomes an
                    // error and is not imported. If the customer owns it, the node is conflicted
                    // and is still importable.
                    if (isMtaObject) {
                        type = type.append(NODE_ERROR);
                    } else {
                        type = type.append(NODE_CONFLICTED);
                    }
                    appGroupsOsTn.setExpanded(true);
                }
                new DefaultTreeNode(type.toString(), appGroupJson, appGroupsOsTn);
            }
        }
    }

    /**
     * Store the selection of the {@code root} tree model of a central import encrypted for the current customer and send an import message
     * for it.
     *
     * @param root       the root tree of the imported items
     * @param jsonModelFromPreviousImport the json model from the import file, whose system settings and resolved group names are taken over
     * @throws EncryptionException thrown if the import json model could not be encrypted with the customer specific key.
     * @throws MessagingException thrown if the messaging of the {@code root} fails.
     */
    public void sendImportMessage(TreeNode root, CentralExportJSON jsonModelFromPreviousImport) throws EncryptionException, MessagingException {
        byte[] key = null;
        try {
            final Long customerId = sessionInformation.getCurrentCustomerId();
            // The key is cleared in the finally block on every path, including encryption and
            // messaging failures.
            key = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);

            final CentralExportJSON jsonModel = new CentralExportJSON();
            jsonModel.setSystemSettings(jsonModelFromPreviousImport.getSystemSettings());
            jsonModel.setResolvedGroupNames(jsonModelFromPreviousImport.getResolvedGroupNames());
            // The tree only carries object nodes, and the setup nodes hold message keys rather
            // than data. System settings and resolved group names are therefore copied from the
            // earlier import model, not rebuilt from the tree.
            buildImportJsonFromTree(root.getChildren(), jsonModel);
            final byte[] modelAsString = toJsonAsByteArray(jsonModel);

            String encrypted = encryptAndEncode(modelAsString, key);

            final CentralImport centralImport = new CentralImport();
            centralImport.setExportData(encrypted);
            centralImport.setStartedAt(new Date());
            centralImport.setProgressState(CentralImportProgressState.MESSAGE_SENT);

            // The import is stored before the message is sent. If sending fails, the catch below
            // deletes it again, so no record is left behind in MESSAGE_SENT state.
            centralImportDAO.persistOrMerge(centralImport, sessionInformation.getLoggedInUserName(), customerId);

            final ImportMessage message = new ImportMessage();
            message.setCustomerId(customerId);
            message.setLoggedInUserName(sessionInformation.getLoggedInUserName());

            messaging.sendImportMessage(message);
        } catch (EncryptionException e) {
            LOGGER.error("could not encrypt import model", e);
            throw e;
        } catch (MessagingException e) {
            LOGGER.error("Could not send message", e);
            // Removing the stored import here keeps a record that was never announced from staying
            // in the database.
            centralImportDAO.deleteByCustomerId(sessionInformation.getCurrentCustomerId());
            throw e;
        } finally {
            CommonUtilities.clearByteArrays(key);
        }
    }

    /**
     * Builds the "Core internal" import JSON, which is basically a central export JSON with only selected export profiles, appGroups and so on.
     * The methods is called recursively to traverse into the branches.
     *
     * @param children list of tree nodes which is processed by the current recursion call.
     * @param json the object where the node data of {@code children} without error state is added to.
     */
    void buildImportJsonFromTree(List<TreeNode> children, CentralExportJSON json) {
        for (TreeNode node : children) {
            // only add export data of nodes without error states
            if (!node.getType().contains(NODE_ERROR) && node.getData() instanceof HasName) {
                final HasName nodeData = (HasName) node.getData();
                if (nodeData instanceof CentralExportDeviceGroupJSON) {
                    json.getDeviceGroups().add((CentralExportDeviceGroupJSON) nodeData);
                } else if (nodeData instanceof CentralExportAndroidProfileJSON) {
                    json.getAndroidProfiles().add((CentralExportAndroidProfileJSON) nodeData);
                } else if (nodeData instanceof CentralExportAndroidIotPolicyJSON) {
                    json.getAndroidIotPolicies().add((CentralExportAndroidIotPolicyJSON) nodeData);
                } else if (nodeData instanceof CentralExportIosProfileJSON) {
                    json.getIosProfiles().add((CentralExportIosProfileJSON) nodeData);
                } else if (nodeData instanceof CentralExportMacOsPolicyJSON) {
                    json.getMacOsPolicies().add((CentralExportMacOsPolicyJSON) nodeData);
                } else if (nodeData instanceof CentralExportWindowsPhoneProfileJSON) {
                    json.getWinphoneProfiles().add((CentralExportWindowsPhoneProfileJSON) nodeData);
                } else if (nodeData instanceof CentralExportWindowsIotPolicyJSON) {
                    json.getWindowsIotPolicies().add((CentralExportWindowsIotPolicyJSON) nodeData);
                } else if (nodeData instanceof CentralExportWindesktopProfileJSON) {
                    json.getWindesktopProfiles().add((CentralExportWindesktopProfileJSON) nodeData);
                } else if (nodeData instanceof CentralExportTaskbundleJSON) {
                    json.getTaskBundles().add((CentralExportTaskbundleJSON) nodeData);
                } else if (nodeData instanceof CentralExportAppJSON) {
                    json.getApps().add((CentralExportAppJSON) nodeData);
                } else if (nodeData instanceof CentralExportComplianceCriteriaSetJSON) {
                    json.getComplianceCriterias().add((CentralExportComplianceCriteriaSetJSON) nodeData);
                } else if (nodeData instanceof CentralExportAppGroupJSON) {
                    json.getAppGroups().add((CentralExportAppGroupJSON) nodeData);
                } else if (nodeData instanceof CentralExportSspTextTemplateJSON) {
                    json.getSspTextTemplates().add((CentralExportSspTextTemplateJSON) nodeData);
                } else if (nodeData instanceof CentralExportSspGroupConfigurationJSON) {
                    json.getSspGroupConfigurations().add((CentralExportSspGroupConfigurationJSON) nodeData);
                }
            }
            // Children are visited even when their parent was skipped or is only a label node. A
            // skipped error node therefore does not hide valid objects below it.
            buildImportJsonFromTree(node.getChildren(), json);
        }
    }

    /**
     * Remove previously imported central import data for the current customer from the database.
     */
    public void cleanUpImports() {
        final Optional<CentralImport> centralImport = getImportForCurrentCustomer();
        if (centralImport.isPresent()) {
            // The stored import is looked up for the current customer and deleted only if one
            // exists, so calling this with nothing stored does nothing.
            centralImportDAO.delete(centralImport.get(), sessionInformation.getLoggedInCustomerName());
        }
    }

    /**
     * Search the passed trees for nodes of type {@code NODE_ERROR} and return the type if a subnode has that type.
     *
     * @param treeNodes tree to search for an error nodeType.
     * @return First found nodeType containing "_error" or {@code null} if none was found.
     */
    public String treeContainsNodeWithProfileErrorType(List<TreeNode> treeNodes) {
        String errorType = null;
        for (TreeNode node : treeNodes) {
            // The check is a substring test on "_error", so it covers every error type, not only
            // profile types. An error on a node at this level is returned directly, even if a
            // deeper error was already found in an earlier sibling's subtree.
            if (node.getType().contains(NODE_ERROR)) {
                return node.getType();
            }
            // Once an error has been found, the remaining siblings' subtrees are no longer
            // searched. Only the siblings' own types are still checked.
            if (errorType == null) {
                errorType = treeContainsNodeWithProfileErrorType(node.getChildren());
            }
        }
        // Null means no node in the given lists or their subtrees has an error type.
        return errorType;
    }
}
