/*
 * Builds the PrimeFaces trees for the central export and import screens and turns a user's tree
 * into messages. For export, getExportTreeModel lists the current customer's profiles and app
 * groups under one node per OS, and sendExportMessage reads the IDs back out of a tree of that
 * shape and sends them with the caller's key and salt. For import, getJsonModelFromMigrationFile
 * checks the file's version, derives a key from the password, decrypts it and checks the license
 * and object limits. buildTreeFromJson then marks each entry as normal, conflicted or error by
 * looking up its name among existing objects. sendImportMessage flattens the tree back to JSON
 * without error nodes, encrypts and stores it as a CentralImport, then sends a message. Key arrays
 * handled by the send methods are overwritten with zeros in finally blocks.
 */
package com.dalvavio.mobilecontrol.server.session.service.centralexport;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAndroidIotPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAndroidProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportAppGroupJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportContainerJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportIosProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportMacOsPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportManagedObjectJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportWindesktopProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportWindowsIotPolicyJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportWindowsPhoneProfileJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasName;
import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.messaging.ExportMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.ImportMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.collections4.CollectionUtils;
import org.jboss.logging.Logger;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * Created per injection point; each public method reads the customer and user from
 * sessionInformation at call time instead of taking them as parameters, so results follow whatever
 * customer the session currently holds.
 */
@Dependent
@Interceptors({
        DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class
})
public class CentralExportService implements Serializable {
    private static final long               serialVersionUID              = 5126897954563921390L;
    private static final Logger             LOGGER                        = Logger.getLogger(CentralExportService.class);

    public static final String              NODE_CONFLICTED               = "_conflicted";
    public static final String              NODE_ERROR                    = "_error";

    // These strings are the TreeNode type of each node. Root and OS nodes carry a message key as
    // data. Profile and app group leaves carry a tree model in the export tree and the JSON object
    // itself in the import tree.
    public static final String              NODE_TYPE_ROOT_PROFILE        = "node_type_root_profile";
    public static final String              NODE_TYPE_ROOT_APP_GROUP      = "node_type_root_app_group";
    public static final String              NODE_TYPE_OS_PROFILE          = "node_type_os_profile";
    public static final String              NODE_TYPE_OS_APP_GROUP        = "node_type_os_app_group";
    public static final String              NODE_TYPE_PROFILE             = "node_type_profile";
    // Set on import when the name already exists for the current customer under a customer id
    // other than MTA_CUSTOMER_ID; unlike the error types, such nodes still go into the import
    // JSON.
    public static final String              NODE_TYPE_PROFILE_CONFLICTED  = "node_type_profile_conflicted";
    public static final String              NODE_TYPE_PROFILE_ERROR       = "node_type_profile_error";
    public static final String              NODE_TYPE_IMPORT_PROFILE      = "node_type_import_profile";
    public static final String              NODE_TYPE_APP_GROUP           = "node_type_app_group";
    public static final String              NODE_TYPE_APP_GROUP_CONFLICTED = "node_type_app_group_conflicted";
    public static final String              NODE_TYPE_APP_GROUP_ERROR     = "node_type_app_group_error";

    /**
     * Node types whose data is a message key that needs translation.
     */
    public static final List<String>        NEEDS_TRANSLATION             = Arrays.asList(new String[]{NODE_TYPE_ROOT_PROFILE, NODE_TYPE_OS_PROFILE, NODE_TYPE_ROOT_APP_GROUP, NODE_TYPE_OS_APP_GROUP});

    /**
     * Types of imported nodes whose name already exists for the current
     * customer and belongs to the MTA customer.
     */
    public static final List<String> ERROR_TYPES = Arrays.asList(new String[]{NODE_TYPE_PROFILE_ERROR, NODE_TYPE_APP_GROUP_ERROR});

    // Supplies the major.minor version that migration files must match, the import object limit
    // and the customer-specific key used to encrypt the stored import.
    @Inject
    private MdmSystemConfiguration          mdmSystemConfiguration;

    // Source of the current customer id, customer object and user names; read on every call rather
    // than kept in a field of this class.
    @Inject
    private SessionInformation              sessionInformation;

    // Each of the seven profile DAOs is paired with one OS label and one ManagedObjectType in the
    // export tree, and with one JSON list in the import tree.
    @Inject
    private AndroidProfileDAO               androidProfileDAO;

    @Inject
    private AndroidIotPolicyDAO             androidIotPolicyDAO;

    @Inject
    private IosProfileDAO                   iosProfileDAO;

    @Inject
    private MacOsPolicyDAO                  macOsPolicyDAO;

    @Inject
    private WindowsDesktopProfileDAO        windowsDesktopProfileDAO;

    @Inject
    private WindowsPhoneProfileDAO          windowsPhoneProfileDAO;

    @Inject
    private WindowsIotPolicyDAO             windowsIotPolicyDAO;

    // App groups for all five platforms come from this one DAO; the platform is passed with each
    // query.
    @Inject
    private AppReputationDAO                appReputationDAO;

    // Read by getExportForCurrentCustomer.
    @Inject
    private CentralExportDAO                centralExportDAO;

    // Used for reading, storing and deleting the customer's CentralImport records.
    @Inject
    private CentralImportDAO                centralImportDAO;

    @Inject
    private Messaging messaging;

    // The returned root has null type and data and exactly two children in fixed order, profiles
    // first and app groups second; sendExportMessage depends on that order. Profiles cover seven
    // types, while app groups cover only android, ios, macos, windowsphone and windowsdesktop.
    public TreeNode getExportTreeModel() {
        final Long currentCustomerId = sessionInformation.getCurrentCustomerId();

        final TreeNode rootTn = new DefaultTreeNode(null, null);

        // Expanded so the OS nodes below show at once; the OS nodes themselves are left collapsed.
        final TreeNode profilesTn = new DefaultTreeNode(NODE_TYPE_ROOT_PROFILE, "menu_profiles", rootTn);
        profilesTn.setExpanded(true);

        addProfileSubTreeForExport(currentCustomerId, profilesTn, androidProfileDAO, "menu_profiles_android", ManagedObjectType.androidProfile);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, androidIotPolicyDAO, "menu_profiles_android_iot", ManagedObjectType.androidIotPolicy);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, iosProfileDAO, "menu_profiles_ios", ManagedObjectType.iosProfile);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, macOsPolicyDAO, "menu_profiles_macos", ManagedObjectType.macosPolicy);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, windowsPhoneProfileDAO, "menu_profiles_windowsphone", ManagedObjectType.winphoneProfile);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, windowsDesktopProfileDAO, "menu_profiles_windowsdesktop", ManagedObjectType.windesktopProfile);
        addProfileSubTreeForExport(currentCustomerId, profilesTn, windowsIotPolicyDAO, "menu_profiles_windows_iot", ManagedObjectType.windowsIotPolicy);

        final TreeNode appGroupTn = new DefaultTreeNode(NODE_TYPE_ROOT_APP_GROUP, "menu_appGroups", rootTn);
        appGroupTn.setExpanded(true);

        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, "menu_app_groups_android", OsPlatform.android);
        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, "menu_app_groups_ios", OsPlatform.ios);
        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, "menu_app_groups_macos", OsPlatform.macos);
        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, "menu_app_groups_windowsphone", OsPlatform.windowsphone);
        addAppGroupSubTreeForExport(currentCustomerId, appGroupTn, "menu_app_groups_windowsdesktop", OsPlatform.windowsdesktop);

        return rootTn;
    }

    // The DAO rows are Object[] of {id, name, customerId}. Only indexes 0 and 1 go into the tree
    // model, while index 2 is read by addSuffixForDuplicate. A null or empty result adds no OS
    // node, because CollectionUtils.isEmpty is true for both.
    private void addProfileSubTreeForExport(final Long customerId,
                                            final TreeNode parent,
                                            final AbstractProfileDAO<?> dao,
                                            final String osLevelNodeName,
                                            final ManagedObjectType managedObjectType) {
        final List<Object[]> customerProfiles = dao.listIdNameCustomerIdByAssignedCustomer(customerId);

        // do not add NODE_TYPE_OS_PROFILE if there are no profiles
        if (!CollectionUtils.isEmpty(customerProfiles)) {
            final TreeNode profilesOsTn = new DefaultTreeNode(NODE_TYPE_OS_PROFILE, osLevelNodeName, parent);

            // Must run before the loop, because the name String is copied into each
            // CentralExportProfileTreeModel when the node is created.
            addSuffixForDuplicate(customerProfiles);

            for (final Object[] idAndName : customerProfiles) {
                // The DefaultTreeNode constructor with a parent attaches the node itself, so the
                // created object need not be kept.
                new DefaultTreeNode(NODE_TYPE_PROFILE, new CentralExportProfileTreeModel((Long) idAndName[0], (String) idAndName[1], managedObjectType), profilesOsTn);
            }
        }
    }

    // Same pattern as the profile subtree, with one app group query per OsPlatform; rows are {id,
    // name, customerId} as addSuffixForDuplicate requires.
    private void addAppGroupSubTreeForExport(final Long customerId,
                                             final TreeNode parent,
                                             final String osLevelNodeName,
                                             final OsPlatform os) {
        final List<Object[]> appGroups = appReputationDAO.listIdNameCustomerIdByAssignedCustomerAndOsPlatform(customerId, os);

        // do not add NODE_TYPE_OS_APP_GROUP if there are no app groups
        if (!CollectionUtils.isEmpty(appGroups)) {
            final TreeNode appGroupOsTn = new DefaultTreeNode(NODE_TYPE_OS_APP_GROUP, osLevelNodeName, parent);

            addSuffixForDuplicate(appGroups);

            for (final Object[] idAndName : appGroups) {
                new DefaultTreeNode(NODE_TYPE_APP_GROUP, new CentralExportAppGroupTreeModel((Long) idAndName[0], (String) idAndName[1]), appGroupOsTn);
            }
        }
    }

    /**
     * Helper method that adds the suffix " (mta)" to the name of MTA customer
     * elements whose name is also used by another element of the list.
     *
     * @param objectIdsNamesCustomerIds a list which must contain objects with id, name and customerId in the right
     *                                  order.
     */
    void addSuffixForDuplicate(final List<Object[]> objectIdsNamesCustomerIds) {
        // Mutates the row arrays in place, comparing each row against the whole list, so the cost
        // grows with the square of the list size. A conflict needs a different id and an equal
        // name, so a row never conflicts with itself. Example: rows {1, "Base", 5} and {2, "Base",
        // MTA_CUSTOMER_ID}; the first row has a conflict but is not from MTA_CUSTOMER_ID, so it
        // stays "Base", while the second becomes "Base (mta)".
        for (final Object[] idName : objectIdsNamesCustomerIds) {
            final boolean mtaHasNameConflict = objectIdsNamesCustomerIds.stream().anyMatch((iN) -> {
                return !(iN[0].equals(idName[0])) && iN[1].equals(idName[1]);
            });

            // Only rows owned by MTA_CUSTOMER_ID are renamed; the other customer's own object
            // keeps its name.
            if (mtaHasNameConflict && Customer.MTA_CUSTOMER_ID.equals(idName[2])) {
                idName[1] = new StringBuilder((String) idName[1]).append(" ").append("(mta)").toString();
            }
        }
    }

    // Returns the first CentralExport the DAO lists for the current customer, or an empty Optional
    // when the list is null or empty; any further records are ignored.
    public Optional<CentralExport> getExportForCurrentCustomer() {
        List<CentralExport> exports = centralExportDAO.listByCustomerId(sessionInformation.getCurrentCustomerId());

        if (CollectionUtils.isEmpty(exports)) {
            return Optional.ofNullable(null);
        }

        return Optional.ofNullable(exports.get(0));
    }

    // Same lookup as for exports but for CentralImport records; cleanUpImports relies on it to
    // find the record to delete.
    public Optional<CentralImport> getImportForCurrentCustomer() {
        List<CentralImport> exports = centralImportDAO.listByCustomerId(sessionInformation.getCurrentCustomerId());

        if (CollectionUtils.isEmpty(exports)) {
            return Optional.ofNullable(null);
        }

        return Optional.ofNullable(exports.get(0));
    }

    // The caller's encryptKey array is zeroed in finally whether or not sending succeeds, so it
    // cannot be reused afterwards; the salt is passed on unchanged and not cleared.
    public void sendExportMessage(final TreeNode root, final byte[] encryptKey, final byte[] salt) throws MessagingException {
        Long customerId = sessionInformation.getCurrentCustomerId();

        // @formatter:off
        // the first child of the root is the profile node, the second one the app group node
        //    root
        //      menu_profiles
        //        menu_profiles_android
        //          Android Profile I
        //          Android Profile II
        //        menu_profiles_android_iot
        //          Android Profile I
        //          Android Profile III
        //      menu_appGroups
        //        menu_app_groups_android
        //          App Group I
        //          App Group X
        // @formatter:on

        final List<TreeNode> rootNodes = root.getChildren();

        // Index 0 must be the profile node; with fewer than two root children the later get(1)
        // throws before any message is sent.
        final TreeNode profilesTn = rootNodes.get(0);

        final ExportMessage message = new ExportMessage();
        message.setCustomerId(customerId);
        message.setEncryptKey(encryptKey);
        message.setSalt(salt);
        // Each call walks every OS node under the profile node and keeps only the leaves whose
        // model has the given type, so the seven lists never share an ID.
        message.setAndoidProfileIds(getProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.androidProfile));
        message.setAndroidIotPolicyIds(getProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.androidIotPolicy));
        message.setIosProfileIds(getProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.iosProfile));
        message.setMacosPolicyIds(getProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.macosPolicy));
        message.setWinphoneProfileIds(getProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.winphoneProfile));
        message.setWindesktopProfileIds(getProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.windesktopProfile));
        message.setWindowsIotPolicyIds(getProfileIdsByManagedObjectType(profilesTn, ManagedObjectType.windowsIotPolicy));

        final TreeNode appGroupsTn = rootNodes.get(1);

        // Takes every grandchild of the app group node without checking the platform, so each
        // leaf's data must be a CentralExportAppGroupTreeModel or the cast throws
        // ClassCastException.
        final List<Long> appGroupIds = appGroupsTn.getChildren().stream() //
                .flatMap(tn -> tn.getChildren().stream()) //
                .map(tn -> tn.getData()) //
                .map(data -> ((CentralExportAppGroupTreeModel) data).getId()) //
                .collect(Collectors.toList());
        message.setAppGrouIds(appGroupIds);

        // send the message
        try {
            // A MessagingException is logged here and rethrown to the caller; other exceptions
            // pass through without this log entry.
            messaging.sendExportMessage(message);
        } catch (MessagingException e) {
            LOGGER.error("Could not send message", e);
            throw e;
        } finally {
            // clear the key
            if (encryptKey != null) {
                Arrays.fill(encryptKey, (byte) 0);
            }
        }
    }

    // Expects the profile node's grandchildren to be leaves holding CentralExportProfileTreeModel;
    // any other data fails the cast. An OS node with no children adds nothing.
    private List<Long> getProfileIdsByManagedObjectType(final TreeNode profilesTn, final ManagedObjectType managedObjectType) {
        return profilesTn.getChildren().stream() //
                .flatMap(tn -> tn.getChildren().stream()) //
                .map(tn -> tn.getData()) //
                .filter(data -> managedObjectType == ((CentralExportProfileTreeModel) data).getManagedObjectType()) //
                .map(data -> ((CentralExportProfileTreeModel) data).getId()).collect(Collectors.toList());
    }

    public CentralExportJSON getJsonModelFromMigrationFile(byte[] rawMigrationFile, char[] password) throws DecryptionException {
        // The outer container is plain JSON holding the version, the salt and the encrypted
        // payload; only the payload is protected.
        CentralExportContainerJSON container = JSONTools.fromJson(rawMigrationFile, CentralExportContainerJSON.class);

        // Checked before any key derivation, so a file from another major.minor version is
        // rejected cheaply, with a message key the UI can translate.
        if (!mdmSystemConfiguration.getSmcVersionMajorMinor().equals(container.getVersion())) {
            throw new ImportVersionNotConsistentException("central_import_version_not_consistent");
        }

        // PBKDF2 with the file's own salt and 100,000 iterations, so the same password and salt
        // give the same key that the exporting side derived.
        byte[] key = UserPasswordUtils.calculatePBKDF2Hash(password, container.getSalt(), 100_000);

        // The running system's major.minor string is also passed as associated text, so decryption
        // depends on it as well as on the key.
        byte[] decrypted = AES.decodeAndDecryptWithAssociatedText(container.getEncrypted(), key, mdmSystemConfiguration.getSmcVersionMajorMinor());

        CentralExportJSON export = JSONTools.fromJson(decrypted, CentralExportJSON.class);

        // check if the export was made with an advanced license, but the current
        // customer does not have an advanced license
        Customer customer = sessionInformation.getCurrentCustomer();
        // Rejects only an advanced-license export going into a customer without that license; the
        // other three combinations pass.
        if (!customer.getAdvancedLicense() && export.isAdvancedLicense()) {
            throw new ImportLicenseNotConsistentException("central_import_license_not_consistent");
        }

        // now check if the limit of imported/exported objects is reached
        int maxAmount = mdmSystemConfiguration.getCoreCentralImportMaxObjects();
        // Profiles from these seven lists are counted together against maxAmount, and app groups
        // are checked separately against the same limit. For example, with maxAmount 100, 60
        // Android plus 50 iOS profiles (110) is rejected, while 100 app groups pass.
        int amountOfProfiles = export.getAndroidProfiles().size() //
                + export.getAndroidIotPolicies().size() //
                + export.getWindowsIotPolicies().size() //
                + export.getIosProfiles().size() //
                + export.getMacOsPolicies().size() //
                + export.getWindesktopProfiles().size() //
                + export.getWinphoneProfiles().size();

        // The test is strictly greater, so exactly maxAmount objects are allowed, for example 100
        // profiles with a limit of 100.
        if (amountOfProfiles > maxAmount) {
            throw new TooManyImportedObjectsException("central_import_too_many_profiles", maxAmount);
        }
        // App groups of all platforms are counted together here, including any whose platform
        // buildTreeFromJson later leaves out.
        if (export.getAppGroups().size() > maxAmount) {
            throw new TooManyImportedObjectsException("central_import_too_many_app_groups", maxAmount);
        }

        return export;
    }

    // Produces the same shape as the export tree, but each leaf holds the imported JSON object and
    // its type records whether the name clashes with an existing object. Empty lists add no OS
    // node, so the root always has its two children but they may be empty.
    public TreeNode buildTreeFromJson(CentralExportJSON jsonModel) {
        // @formatter:off
        // the root has a profile node and an app group node, each with one node per OS
        //    root
        //      menu_profiles
        //        menu_profiles_android
        //          Android Profile I
        //          Android Profile II
        //        menu_profiles_android_iot
        //          Android Profile I
        //          Android Profile III
        //      menu_appGroups
        //        menu_app_groups_android
        //          App Group I
        //          App Group X
        // @formatter:on

        TreeNode rootTn = new DefaultTreeNode(null, null);

        TreeNode profilesTn = new DefaultTreeNode(NODE_TYPE_ROOT_PROFILE, "menu_profiles", rootTn);
        profilesTn.setExpanded(true);

        addProfileSubTreeForImport(profilesTn, androidProfileDAO, "menu_profiles_android", jsonModel.getAndroidProfiles());
        addProfileSubTreeForImport(profilesTn, androidIotPolicyDAO, "menu_profiles_android_iot", jsonModel.getAndroidIotPolicies());
        addProfileSubTreeForImport(profilesTn, iosProfileDAO, "menu_profiles_ios", jsonModel.getIosProfiles());
        addProfileSubTreeForImport(profilesTn, macOsPolicyDAO, "menu_profiles_macos", jsonModel.getMacOsPolicies());
        addProfileSubTreeForImport(profilesTn, windowsPhoneProfileDAO, "menu_profiles_windowsphone", jsonModel.getWinphoneProfiles());
        addProfileSubTreeForImport(profilesTn, windowsDesktopProfileDAO, "menu_profiles_windowsdesktop", jsonModel.getWindesktopProfiles());
        addProfileSubTreeForImport(profilesTn, windowsIotPolicyDAO, "menu_profiles_windows_iot", jsonModel.getWindowsIotPolicies());

        TreeNode appGroupTn = new DefaultTreeNode(NODE_TYPE_ROOT_APP_GROUP, "menu_appGroups", rootTn);
        appGroupTn.setExpanded(true);

        addAppGroupSubTreeForImport(jsonModel, appGroupTn, "menu_app_groups_android", OsPlatform.android);
        addAppGroupSubTreeForImport(jsonModel, appGroupTn, "menu_app_groups_ios", OsPlatform.ios);
        addAppGroupSubTreeForImport(jsonModel, appGroupTn, "menu_app_groups_macos", OsPlatform.macos);
        addAppGroupSubTreeForImport(jsonModel, appGroupTn, "menu_app_groups_windowsphone", OsPlatform.windowsphone);
        addAppGroupSubTreeForImport(jsonModel, appGroupTn, "menu_app_groups_windowsdesktop", OsPlatform.windowsdesktop);

        return rootTn;
    }

    // Runs one DAO query per OS with all imported names; the rows are {name, customerId}. For
    // example, an imported "Base" found under MTA_CUSTOMER_ID becomes an error node, found under
    // another customer id a conflicted node, and not found a plain profile node.
    void addProfileSubTreeForImport(final TreeNode profilesTn, final AbstractProfileDAO<?> dao, final String osSubtreeName, final List<? extends CentralExportManagedObjectJSON> profiles) {
        // add the OS node only if the profile list is not empty
        if (!profiles.isEmpty()) {
            List<String> profileNames = profiles.stream().map((p) -> p.getName()).collect(Collectors.toList());

            List<Object[]> nameCheckResult = dao.listNameAndCustomerIdByAssignedCustomerAndProfileNames(sessionInformation.getCurrentCustomerId(), profileNames);

            final TreeNode profilesOsTn = new DefaultTreeNode(NODE_TYPE_OS_PROFILE, osSubtreeName, profilesTn);

            for (CentralExportManagedObjectJSON profileJson : profiles) {

                String type = NODE_TYPE_PROFILE;

                // Names are matched with exact String equality, and only the first row with that
                // name decides the node type.
                Optional<Object[]> resultByName = nameCheckResult.stream().filter(cr -> cr[0].equals(profileJson.getName())).findFirst();

                final boolean isDuplicate = resultByName.isPresent();
                if (isDuplicate) {
                    final Object[] duplicateResult = resultByName.get();
                    final boolean isMtaObject = Customer.MTA_CUSTOMER_ID.equals(duplicateResult[1]);

                    if (isMtaObject) {
                        type = NODE_TYPE_PROFILE_ERROR;
                    } else {
                        type = NODE_TYPE_PROFILE_CONFLICTED;
                    }

                    // change the expanded state of the OS node to true
                    profilesOsTn.setExpanded(true);
                }

                new DefaultTreeNode(type, profileJson, profilesOsTn);
            }
        }
    }

    void addAppGroupSubTreeForImport(final CentralExportJSON jsonModel, final TreeNode appGroupTn, final String osSubtreeName, final OsPlatform osPlatform) {
        // Only app groups whose platform equals osPlatform are kept; since sendImportMessage
        // builds its JSON from the tree, groups with any other platform never reach the import.
        final List<CentralExportAppGroupJSON> appGroupsByOs = jsonModel.getAppGroups().stream().filter(ag -> osPlatform.equals(ag.getPlatform())).collect(Collectors.toList());

        // add the OS node only if the os group is not empty
        if (!appGroupsByOs.isEmpty()) {
            final List<String> appGroupNames = appGroupsByOs.stream().map((ag) -> ag.getName()).collect(Collectors.toList());

            // The platform is part of the lookup, so the same name on another platform does not
            // count as a clash.
            final List<Object[]> checkResult = appReputationDAO.listNameAndCustomerIdByAssignedCustomerAndNamesAndPlatform(sessionInformation.getCurrentCustomerId(), appGroupNames, osPlatform);

            final TreeNode appGroupsOsTn = new DefaultTreeNode(NODE_TYPE_OS_PROFILE, osSubtreeName, appGroupTn);

            for (final CentralExportAppGroupJSON appGroupJson : appGroupsByOs) {

                String type = NODE_TYPE_APP_GROUP;

                final Optional<Object[]> resultByName = checkResult.stream().filter(cr -> cr[0].equals(appGroupJson.getName())).findFirst();

                final boolean isDuplicate = resultByName.isPresent();
                if (isDuplicate) {
                    final Object[] duplicateResult = resultByName.get();
                    final boolean isMtaObject = Customer.MTA_CUSTOMER_ID.equals(duplicateResult[1]);

                    // An app group already owned by MTA_CUSTOMER_ID becomes an error node and is
                    // left out by buildImportJsonFromTree.
                    if (isMtaObject) {
                        type = NODE_TYPE_APP_GROUP_ERROR;
                    } else {
                        type = NODE_TYPE_APP_GROUP_CONFLICTED;
                    }

                    // change the expanded state of the OS node to true
                    appGroupsOsTn.setExpanded(true);
                }

                new DefaultTreeNode(type, appGroupJson, appGroupsOsTn);
            }
        }
    }

    // Order of steps: derive the customer key, flatten the tree to JSON, encrypt it, store it as a
    // CentralImport in MESSAGE_SENT state, then send a message. The message carries only the
    // customer id and user name, so the import data travels through the stored record.
    public void sendImportMessage(final TreeNode root) throws EncryptionException, MessagingException {
        byte[] key = null;

        try {
            final Long customerId = sessionInformation.getCurrentCustomerId();
            // If key generation throws, key stays null, which is why the finally block checks for
            // null before zeroing.
            key = mdmSystemConfiguration.generateCustomerSpecificKey(customerId);

            CentralExportJSON jsonModel = new CentralExportJSON();
            // Only the root's children are passed; the root node itself carries no data.
            buildImportJsonFromTree(root.getChildren(), jsonModel);

            byte[] modelAsString = JSONTools.toJsonAsByteArray(jsonModel);

            // Unlike migration files, no associated text is used here, only the customer-specific
            // key.
            String encrypted = AES.encryptAndEncode(modelAsString, key);

            CentralImport centralImport = new CentralImport();

            centralImport.setExportData(encrypted);
            centralImport.setStartedAt(new Date());
            centralImport.setProgressState(CentralImportProgressState.MESSAGE_SENT);

            // Stored before the message is sent, so the record exists when the message is handled.
            centralImportDAO.persistOrMerge(centralImport, sessionInformation.getLoggedInUserName(), customerId);

            ImportMessage message = new ImportMessage();

            message.setCustomerId(customerId);
            message.setLoggedInUserName(sessionInformation.getLoggedInUserName());

            messaging.sendImportMessage(message);

        } catch (EncryptionException e) {
            // Logged and rethrown so the caller still sees the original exception type.
            LOGGER.error("could not encrypt import model", e);
            throw e;
        } catch (MessagingException e) {
            LOGGER.error("Could not send message", e);
            throw e;
        } finally {
            // clear the key
            if (key != null) {
                // Runs on success and on every failure path, so the key bytes do not remain in
                // this array.
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    /**
     * Adds all profiles and app groups in the tree to the {@link CentralExportJSON} object.<br>
     * The nodes with a type of {@link #ERROR_TYPES} will be ignored.
     */
    void buildImportJsonFromTree(List<TreeNode> children, CentralExportJSON json) {

        // Depth-first recursion over the whole tree. Nodes with an error type are skipped, but
        // their children are still visited, because the recursive call sits outside the check.
        // Data that is not HasName, such as the message keys on root and OS nodes, adds nothing.
        // The JSON objects are added by reference, not copied, and calling this twice with the
        // same json adds them twice.
        for (TreeNode node : children) {

            // ignore all error types
            if (!ERROR_TYPES.contains(node.getType())) {
                // Each instanceof test picks one target list; HasName data matching none of the
                // eight classes is skipped without an error.
                if (node.getData() instanceof HasName) {
                    final HasName nodeData = (HasName) node.getData();

                    // now add the model object to the json model
                    if (nodeData instanceof CentralExportAndroidProfileJSON) {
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
                    } else if (nodeData instanceof CentralExportAppGroupJSON) {
                        json.getAppGroups().add((CentralExportAppGroupJSON) nodeData);
                    }
                }
            }

            // Recursion is on every node, leaves included; a leaf's empty child list ends that
            // branch.
            buildImportJsonFromTree(node.getChildren(), json);
        }
    }

    // Deletes only the first CentralImport returned for the current customer and does nothing when
    // none exists; further records stay in place.
    public void cleanUpImports() {
        Optional<CentralImport> centralImport = getImportForCurrentCustomer();

        if (centralImport.isPresent()) {
            // The record is cast to HasId for the DAO's delete, and the logged-in customer name is
            // passed with it.
            centralImportDAO.delete((HasId) centralImport.get(), sessionInformation.getLoggedInCustomerName());
        }
    }

}
