/*
 * Static helpers for managed objects such as profiles, policies, apps, documents and task bundles.
 * They find an object's file and platform, build a SHA-256 checksum over its base fields and
 * type-specific fields, read container flags from its properties, encrypt and decrypt task
 * properties, create a customer's initial store-link apps, and record certificate expiry dates.
 * Each of the four task-property encryption methods derives its key per customer with
 * MdmSystemConfiguration.generateCustomerSpecificKey and zeroes that key afterwards. Certificate
 * expiry flows from a platform configuration through a getExpirationInfoFor...Certificates method,
 * which parses each certificate with addToRootCertificates or addToClientCertificates.
 * setCertExpirationAsManagedObjectProperties then stores the lists as JSON properties, and
 * getProfileCertExpirationInfoFromManagedObject reads them back. The class keeps no state beyond
 * its constants and logger.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.android.profile.Parameter;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerDependentObjectExpiryHandler.ExpirationInfo;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.IOSManagedAppConfiguration;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.PerAppVpnJson;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTaskComparator;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleTaskProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.FileSegment;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsPkcs12Certificate;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsRootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Pkcs12Certificate;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windesktop.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windowsiot.WindowsIotConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.winphone.WindowsPhoneConfig;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.clientcertificates.ClientCertificate;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ios.AppConfigurationContainerIos;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.rootcertificates.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.jboss.logging.Logger;

public class ManagedObjectUtils {

    private static final Logger LOGGER = Logger.getLogger(ManagedObjectUtils.class);

    /**
     * createInitialApps writes this as the version of each Android link app it creates.
     */
    private static final String VERSION_STORE_ANDROID = "Google Play Store";

    /**
     * createInitialApps writes this as the version of each iOS link app it creates.
     */
    private static final String VERSION_STORE_IOS = "App Store";

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private ManagedObjectUtils() {
    }

    /**
     * Profiles are matched through the IsProfile interface and documents through ManagedDocument,
     * and each of these holds one file. An App holds a set of files, and the method returns
     * whichever element the set's iterator yields first, so with several files the choice follows
     * the set's iteration order. It returns null for an app with a null or empty set and for every
     * other type.
     */
    public static MdmFile getMdmFileFromManagedObject(ManagedObject managedObject) {
        MdmFile mdmFile = null;
        if (managedObject instanceof IsProfile) {
            mdmFile = ((IsProfile) managedObject).getMdmFile();
        } else if (managedObject instanceof App) {
            Set<MdmFile> mdmFiles = ((App) managedObject).getMdmFiles();
            if (!CollectionUtils.isEmpty(mdmFiles)) {
                mdmFile = mdmFiles.iterator().next();
            }
        } else if (managedObject instanceof ManagedDocument) {
            mdmFile = ((ManagedDocument) managedObject).getMdmFile();

        }
        return mdmFile;
    }

    /**
     * This is plain equality between the given platform and the revision's platform. A null
     * platform argument throws NullPointerException from equals, while a null platform on the
     * revision just gives false.
     */
    public static boolean isOsPlatformSupported(OsPlatform platform, ManagedObjectRevision object) {
        return platform.equals(object.getOsPlatform());
    }

    /**
     * This is the same equality check as above, made against a live ManagedObject instead of a
     * stored revision.
     */
    public static boolean isOsPlatformSupported(OsPlatform platform, ManagedObject object) {
        return platform.equals(object.getOsPlatform());
    }

    /**
     * A null or empty value returns null without touching the key. Otherwise AES.decodeAndDecrypt
     * turns the text into plain bytes. Any failure there, whatever its type, is wrapped in
     * UnknownException before the bytes are handed to the byte[] overload below.
     */
    public static IOSManagedAppConfiguration createManagedAppConfigFromProperties(String appConfiguration, String vpnUUID, byte[] decryptionKey) throws UnknownException {
        if (appConfiguration != null && !appConfiguration.isEmpty()) {
            byte[] tmp = null;
            try
            {
                tmp = AES.decodeAndDecrypt(appConfiguration, decryptionKey);
            }
            catch (Exception e)
            {
                throw new UnknownException("could not read managed app configuration from property", e);
            }

            return createManagedAppConfigFromProperties(tmp, vpnUUID);
        } else {
            return null;
        }
    }

    /**
     * IOSManagedAppConfiguration.readFromBytes parses the plain bytes. A non-null vpnUUID replaces
     * the parsed UUID and a null one keeps it. Any parse error becomes UnknownException, and null
     * input gives null.
     */
    public static IOSManagedAppConfiguration createManagedAppConfigFromProperties(byte[] appConfiguration, String vpnUUID) throws UnknownException {
        if (appConfiguration != null) {
            try
            {
                IOSManagedAppConfiguration config = IOSManagedAppConfiguration.readFromBytes(appConfiguration);

                if (vpnUUID != null) {
                    config.setVpnUUID(vpnUUID);
                }

                return config;
            }
            catch (Exception e)
            {
                throw new UnknownException("could not read managed app configuration from property", e);
            }
        }

        return null;
    }

    /**
     * The configuration's JSON is encrypted with the given key and stored under
     * iOSManagedAppConfiguration, and its VPN UUID is stored unencrypted under
     * iOSManagedAppVpnUUID. Any failure, a null config included, surfaces as UnknownException. If
     * the second setProperty throws, the first property has already been written.
     */
    public static void setIosManagedAppConfiguration(App app, IOSManagedAppConfiguration config, byte[] decryptionKey) throws UnknownException {
        try {
            app.setProperty("iOSManagedAppConfiguration", AES.encryptAndEncode(config.toJsonString().getBytes(StandardCharsets.UTF_8), decryptionKey));
            app.setProperty("iOSManagedAppVpnUUID", config.getVpnUUID());
        } catch (Exception e) {
            throw new UnknownException("could not set managed app setting property", e);
        }
    }

    /**
     * in: https://play.google.com/store/apps/details?id=com.citrix.Receiver
     * out: com.citrix.Receiver
     *
     * @param stringUrl
     * @return Android app identifier
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public static String getAndroidAppIdentifierFromUrl(String stringUrl) throws MalformedURLException, UnsupportedEncodingException {

        String identifier = "";

        // new URL throws MalformedURLException for text without a known protocol. The protocol
        // itself is not compared, so http and https links both get through.
        URL url = new URL(stringUrl);

        // The host must equal play.google.com exactly as it is written in the URL. A subdomain or
        // an upper-case host is rejected with IllegalArgumentException.
        if (!"play.google.com".equals(url.getHost())) {
            throw new IllegalArgumentException("wrong host");
        }

        // LinkedHashMap keeps the query's order. A repeated key keeps its first position but takes
        // its last value, so ?id=a&id=b yields b.
        Map<String, String> queryPairs = new LinkedHashMap<>();
        // A URL without a query has no pairs; a pair without "=" is skipped.
        String query = url.getQuery();
        String[] pairs = query == null ? new String[0] : query.split("&");

        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) {
                continue;
            }
            // Key and value are URL-decoded as UTF-8, so a plus sign becomes a space. Text after
            // the first = belongs to the value, so a=b=c maps key a to b=c.
            queryPairs.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8.name()), URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8.name()));
        }

        // Only the id entry matters. The loop stops at it whether or not its value was usable.
        for (Map.Entry<String, String> entry : queryPairs.entrySet()) {
            if (!"id".equals(entry.getKey())) {
                continue;
            }
            if ((entry.getValue() != null) && !entry.getValue().isEmpty()) {
                // Trimming removes spaces around the identifier. For example, id=+com.app+ decodes
                // to " com.app " and comes out as com.app.
                identifier = entry.getValue().trim();
            }
            break;
        }

        // This is reached when there is no id pair or its value ends up empty, as with ?hl=en,
        // ?id= or ?id=+ (a single space, trimmed away). All of these raise
        // IllegalArgumentException instead of returning an empty identifier.
        if (identifier.isEmpty()) {
            throw new IllegalArgumentException("wrong host");
        }

        return identifier;
    }

    /**
     * Returns a SHA-256 checksum of a given ManagedObject.
     * It considers the following attributes:
     *
     *  - name
     *  - description
     *  - version
     *  - customer ID
     *  - assigned customer IDs (sorted)
     *  - properties
     *  - specific data
     *
     * @param object The ManagedObject instance
     * @return The SHA-256 checksum as a String
     * @throws NoSuchAlgorithmException
     */
    public static String calculateObjectChecksum(ManagedObject object) throws NoSuchAlgorithmException {

        StringBuilder sb = new StringBuilder();

        //base data

        sb.append("baseData:");
        // Label and value are concatenated without separators, and a null field is written as the
        // text null. For example, name VPN with a null description gives name:VPNdescription:null.
        sb.append("name:" + object.getName());
        sb.append("description:" + object.getDescription());
        sb.append("version:" + object.getVersion());
        // The owning customer must be set, or NullPointerException escapes here.
        sb.append("customerId:" + object.getCustomer().getCustomerId());

        //make list with customerIds and sort
        List<Long> assignedCustomerIds = new ArrayList<>(object.getAssignedCustomers().size());
        // getAssignedCustomers must not be null. An empty set leaves the label below with nothing
        // after it.
        for (Customer customer : object.getAssignedCustomers()) {
            assignedCustomerIds.add(customer.getCustomerId());
        }

        //sort to have always the same order of ids
        Collections.sort(assignedCustomerIds);

        //append sorted assigned customerIds
        sb.append("assignedCustomerIds:");
        // Ids are written back to back. Customers 12 and 3 sort to 3, 12 and append as
        // assignedCustomerIds:312.
        for (Long l : assignedCustomerIds) {
            sb.append(l);

        }

        sb.append("properties:");
        // A null property map leaves just the label. Otherwise the TreeMap orders entries by key,
        // so keys b=1 and a=2 always append as a2b1, whatever order the source map iterates in.
        if (object.getManagedObjectProperties() != null) {
            // sorting the managedObject Properties to have a defined order
            Map<String, ManagedObjectProperty> sorted = new TreeMap<>(object.getManagedObjectProperties());
            for (Map.Entry<String, ManagedObjectProperty> prop : sorted.entrySet()) {
                sb.append(prop.getKey());
                sb.append(prop.getValue().getValue());
            }
        }

        sb.append("specificData:");

        sb.append(getObjectSpecificData(object));

        // Java platforms are required to provide SHA-256, so the declared NoSuchAlgorithmException
        // is not expected on a standard runtime. The UTF-8 bytes of the whole text are hashed, and
        // StringUtils.byteToHexStr turns the digest into the returned string.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(StringUtils.getBytesUtf8(sb.toString()));

        return StringUtils.byteToHexStr(digest.digest());
    }

    /**
     * The method dispatches on the runtime type to the private overload for that type. The first
     * matching instanceof wins, so the branch order matters only if one of these classes extends
     * another. Any type not listed contributes an empty string, and its checksum then covers only
     * the base data.
     */
    static String getObjectSpecificData(ManagedObject object) {

        String specificData = "";

        if (object instanceof AndroidProfile) {

            specificData = getObjectSpecificData((AndroidProfile) object);
        } else if (object instanceof IosProfile) {

            specificData = getObjectSpecificData((IosProfile) object);
        } else if (object instanceof App) {

            specificData = getObjectSpecificData((App) object);
        } else if (object instanceof WindowsPhoneProfile) {

            specificData = getObjectSpecificData((WindowsPhoneProfile) object);
        } else if (object instanceof TaskBundle) {

            specificData = getObjectSpecificData((TaskBundle) object);
        } else if (object instanceof ManagedDocument) {

            specificData = getObjectSpecificData((ManagedDocument) object);
        } else if (object instanceof WindowsDesktopProfile) {

            specificData = getObjectSpecificData((WindowsDesktopProfile) object);
        } else if (object instanceof ApprovedAfwApp) {

            specificData = getObjectSpecificData((ApprovedAfwApp) object);
        } else if (object instanceof AndroidIotPolicy) {

            specificData = getObjectSpecificData((AndroidIotPolicy) object);
        } else if (object instanceof WindowsIotPolicy) {

            specificData = getObjectSpecificData((WindowsIotPolicy) object);
        }

        return specificData;
    }

    /**
     * Store URLs, product id and pricing are appended. A null value appears as null, so a URL
     * changing between null and a real value changes the checksum.
     */
    private static String getObjectSpecificData(ApprovedAfwApp object) {

        StringBuilder sb = new StringBuilder();

        sb.append("detailsUrl:");
        sb.append(object.getDetailsUrl());

        sb.append("workDetailsUrl:");
        sb.append(object.getWorkDetailsUrl());

        sb.append("productId:");
        sb.append(object.getProductId());

        sb.append("productPricing:");
        sb.append(object.getProductPricing());

        return sb.toString();
    }

    /**
     * The file checksum is appended, with nothing after the label when there is no file, followed
     * by the profile identifier and profile type.
     */
    private static String getObjectSpecificData(AndroidProfile object) {

        StringBuilder sb = new StringBuilder();

        sb.append("fileChecksum:");
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }

        sb.append("profileIdentifier:");
        sb.append(object.getAndroidProfileIdentifier());

        sb.append("profileType:");
        sb.append(object.getAndroidProfileType());

        return sb.toString();
    }

    /**
     * These are the same fields as for the Android profile, without a type field.
     */
    private static String getObjectSpecificData(AndroidIotPolicy object) {

        StringBuilder sb = new StringBuilder();

        sb.append("fileChecksum:");
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }

        sb.append("profileIdentifier:");
        sb.append(object.getAndroidIotPolicyIdentifier());

        return sb.toString();
    }

    /**
     * The iOS profile contributes its file checksum, identifier and type, in the same shape as the
     * Android profile.
     */
    private static String getObjectSpecificData(IosProfile object) {

        StringBuilder sb = new StringBuilder();

        sb.append("fileChecksum:");
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }

        sb.append("profileIdentifier:");
        sb.append(object.getIosProfileIdentifier());

        sb.append("profileType:");
        sb.append(object.getIosProfileType());

        return sb.toString();
    }

    /**
     * Device group ids are appended in the order the collection iterates them, without the sorting
     * applied to assigned customer ids. The three DLP settings follow.
     */
    private static String getObjectSpecificData(ManagedDocument object) {

        StringBuilder sb = new StringBuilder();

        sb.append("fileChecksum:");
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }

        sb.append("category:");
        sb.append(object.getCategory());

        sb.append("assignedRecommendedDeviceGroups:");
        // A null group collection leaves only the label. An empty collection gives the same text.
        if (object.getAssignedDeviceGroups() != null) {
            for (DeviceGroup deviceGroup : object.getAssignedDeviceGroups()) {
                sb.append(deviceGroup.getDeviceGroupId());
            }
        }

        sb.append("dlpCopyContent:");
        sb.append(object.getDlpCopyContent());

        sb.append("dlpShare:");
        sb.append(object.getDlpShare());

        sb.append("dlpTakeOffline:");
        sb.append(object.getDlpTakeOffline());

        return sb.toString();
    }

    /**
     * All file checksums are included in the set's iteration order, together with type,
     * identifier, category, managed flag and the recommended device group ids. Replacing any one
     * file therefore changes the checksum.
     */
    private static String getObjectSpecificData(App object) {

        StringBuilder sb = new StringBuilder();

        sb.append("fileUrl:");
        sb.append(object.getFileUrl());

        sb.append("checkSum:");
        if (object.getMdmFiles() != null) {
            for (MdmFile file : object.getMdmFiles()) {
                sb.append(file.getChecksum());
            }
        }

        sb.append("appType:");
        sb.append(object.getAppType());

        sb.append("identifier:");
        sb.append(object.getIdentifier());

        sb.append("category:");
        sb.append(object.getCategory());

        sb.append("managed:");
        sb.append(object.getManaged());

        sb.append("assignedRecommendedDeviceGroups:");
        if (object.getAssignedRecommendedDeviceGroups() != null) {
            for (DeviceGroup deviceGroup : object.getAssignedRecommendedDeviceGroups()) {
                sb.append(deviceGroup.getDeviceGroupId());
            }
        }

        return sb.toString();
    }

    /**
     * A Windows Phone profile adds only its file checksum to the base data. The desktop and IoT
     * overloads below do the same.
     */
    private static String getObjectSpecificData(WindowsPhoneProfile object) {

        StringBuilder sb = new StringBuilder();

        sb.append("fileChecksum:");
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }

        return sb.toString();
    }

    private static String getObjectSpecificData(WindowsDesktopProfile object) {

        StringBuilder sb = new StringBuilder();

        sb.append("fileChecksum:");
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }

        return sb.toString();
    }

    private static String getObjectSpecificData(WindowsIotPolicy object) {

        StringBuilder sb = new StringBuilder();

        sb.append("fileChecksum:");
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }

        return sb.toString();
    }

    /**
     * The bundle-level flag and platform come first. Then each task is written as
     * name.position.transitionType. with a trailing dot, optionally its managed object id, then
     * its properties sorted by key. For example, a task lock at position 1 with transition type X
     * and property a=1 appends lock.1.X.a.1.
     */
    private static String getObjectSpecificData(TaskBundle object) {

        StringBuilder sb = new StringBuilder();

        sb.append("usableAsComplianceAction:");
        sb.append(object.getUsableAsComplianceAction());

        sb.append("platform:");
        sb.append(object.getPlatform());

        if (object.getTaskBundleTasks() != null) {
            //make sure order of tasks is consistent
            Collections.sort(object.getTaskBundleTasks(), new TaskBundleTaskComparator());

            //append tasks
            for (TaskBundleTask task : object.getTaskBundleTasks()) {

                sb.append(task.getName());
                sb.append(".");
                sb.append(task.getPosition());
                sb.append(".");
                sb.append(task.getTransitionType());
                sb.append(".");

                // A task without a managed object just omits this segment.
                if (task.getManagedObject() != null) {
                    sb.append(task.getManagedObject().getManagedObjectId());
                    sb.append(".");
                }

                if (task.getTaskBundleTaskProperties() != null) {
                    // A TreeMap copy fixes the property order without touching the task's own map.
                    Map<String, TaskBundleTaskProperty> sorted = new TreeMap<>(task.getTaskBundleTaskProperties());
                    for (Map.Entry<String, TaskBundleTaskProperty> prop : sorted.entrySet()) {
                        sb.append(prop.getKey());
                        sb.append(".");
                        sb.append(prop.getValue().getValue());
                        sb.append(".");
                    }
                }
            }
        }


        return sb.toString();
    }

    /**
     * This is true only when the general-configuration property counts as true for
     * BooleanParser.isValueTrue. Every SSE, SSW and SSB check below also accepts it.
     */
    public static boolean containsDalvavioContainerGeneralConfig(ManagedObject managedObject) {
        return BooleanParser.isValueTrue(managedObject.getPropertyValue("DalvavioContainerGeneralConfigured"));
    }

    /**
     * SSE counts as configured when either the general flag or its own flag is set.
     */
    public static boolean containsDalvavioContainerSseConfig(ManagedObject managedObject) {
        return ManagedObjectUtils.containsDalvavioContainerGeneralConfig(managedObject) ||
                BooleanParser.isValueTrue(managedObject.getPropertyValue("DalvavioContainerSseConfigured"));
    }

    /**
     * SSW also counts as configured when SSB does. With only the SSB flag set, this returns true
     * while the SSE check returns false.
     */
    public static boolean containsDalvavioContainerSswConfig(ManagedObject managedObject) {
        return ManagedObjectUtils.containsDalvavioContainerGeneralConfig(managedObject) ||
                BooleanParser.isValueTrue(managedObject.getPropertyValue("DalvavioContainerSswConfigured")) ||
                ManagedObjectUtils.containsDalvavioContainerSsbConfig(managedObject);
    }

    /**
     * SSB counts as configured when the general flag or its own flag is set.
     */
    public static boolean containsDalvavioContainerSsbConfig(ManagedObject managedObject) {
        return ManagedObjectUtils.containsDalvavioContainerGeneralConfig(managedObject) ||
                BooleanParser.isValueTrue(managedObject.getPropertyValue("DalvavioContainerSsbConfigured"));
    }

    /**
     * SMSEC depends only on its own flag. The general flag does not count here.
     */
    public static boolean containsSmsecConfiguration(ManagedObject managedObject) {
        return BooleanParser.isValueTrue(managedObject.getPropertyValue("DalvavioContainerSmsecConfigured"));
    }

    // "RelevantTo" checks count the general container configuration too; "SpecificPayload" checks
    // only the app's own flag.
    public static boolean containsDalvavioContainerConfigRelevantToSse(ManagedObject managedObject) {
        return containsDalvavioContainerSseConfig(managedObject);
    }

    /**
     * This is an alias of the SSW check above, so the SSB and general flags make it true as well.
     */
    public static boolean containsDalvavioContainerConfigRelevantToSsw(ManagedObject managedObject) {
        return containsDalvavioContainerSswConfig(managedObject);
    }

    /**
     * SMSEC has no general fallback, so this check always agrees with containsSmsecConfiguration.
     */
    public static boolean containsSmsecSpecificPayload(ManagedObject managedObject) {
        return containsSmsecConfiguration(managedObject);
    }

    /**
     * Only the SSW flag counts here. Unlike the SSW check above, neither the general flag nor the
     * SSB flag makes this true.
     */
    public static boolean containsSswSpecificPayload(ManagedObject managedObject) {
        return BooleanParser.isValueTrue(managedObject.getPropertyValue("DalvavioContainerSswConfigured"));
    }

    /**
     * Only the SSE flag counts here, and the general flag is ignored.
     */
    public static boolean containsSseSpecificPayload(ManagedObject managedObject) {
        return BooleanParser.isValueTrue(managedObject.getPropertyValue("DalvavioContainerSseConfigured"));
    }

    public static AppRecommendedStatus determineAppRecommendedStatus(App app) {
        // determine AppRecommendedStatus from old property, or from managed flag
        AppRecommendedStatus result = AppRecommendedStatus.recommended;
        String legacyStatus = app.getPropertyValue("AppRecommendedStatus");

        // A present legacy property wins even over the managed flag. Its text must match a
        // constant name exactly, because valueOf is case-sensitive, so Recommended would not match
        // recommended. Any unmatched text falls back to recommended.
        if (legacyStatus != null) {
            try {
                result = AppRecommendedStatus.valueOf(legacyStatus);
            } catch (Exception e) {
                result = AppRecommendedStatus.recommended;
            }
        } else if (app.getManaged()) {
            result = AppRecommendedStatus.recommended_managed;
        }

        return result;
    }

    /**
     * Returns the OsPlatform for an instance of ManagedObject
     */
    public static OsPlatform getOsPlatform(ManagedObject object) {
        OsPlatform osPlatform = null;
        if (object instanceof AndroidProfile) {
            osPlatform = OsPlatform.android;
        } else if (object instanceof IosProfile) {
            osPlatform = OsPlatform.ios;
        } else if (object instanceof WindowsPhoneProfile) {
            osPlatform = OsPlatform.windowsphone;
        } else if (object instanceof WindowsDesktopProfile) {
            osPlatform = OsPlatform.windowsdesktop;
        } else if (object instanceof AndroidIotPolicy) {
            osPlatform = OsPlatform.androidiot;
        } else if (object instanceof WindowsIotPolicy) {
            osPlatform = OsPlatform.windowsiot;
        } else if (object instanceof App) {
            App app = (App) object;
            // A null app type throws NullPointerException from the switch instead of returning
            // null.
            switch (app.getAppType()) {
                case androidFile:
                case androidLink:
                    osPlatform = OsPlatform.android;
                    break;
                case iosFile:
                case iosLink:
                    osPlatform = OsPlatform.ios;
                    break;
                case winphoneFile:
                case winphoneLink:
                    osPlatform = OsPlatform.windowsphone;
                    break;
                default:
                    break;
            }
        } else if (object instanceof TaskBundle) {

            TaskBundle taskbundle = (TaskBundle) object;
            osPlatform = taskbundle.getPlatform();
        } else if (object instanceof ApprovedAfwApp) {
            //Always Android
            osPlatform = OsPlatform.android;
        }

        return osPlatform;
    }

    /**
     * Decrypts and returns the content of the "sendMessageContent" property of a TaskBundleTask belonging to taskBundle.
     *
     * @param taskBundle           The TaskBundle the "sendMessageContent" belongs to.
     * @param bundleTask           The TaskBundleTask to decode and decrypt
     * @param mdmSystemConfiguration
     *
     * @return The decrypted content.
     *
     * @throws DecryptionException
     */
    public static String getSendMsgContent(TaskBundle taskBundle, TaskBundleTask bundleTask,
            MdmSystemConfiguration mdmSystemConfiguration)
            throws DecryptionException {

        String msgContent = "";
        byte[] aesKey = null;

        try {
            String encrypted = bundleTask.getPropertyValue("sendMessageContent");

            // The key is derived from the bundle's customer, not from the task. Decryption
            // therefore matches what setSendMsgContent wrote only when it is given the same
            // bundle.
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(taskBundle.getCustomer().getCustomerId());

            // The decrypted bytes are read as UTF-8, the encoding setSendMsgContent uses before
            // encrypting.
            msgContent = new String(AES.decodeAndDecrypt(encrypted, aesKey), StandardCharsets.UTF_8);
        } finally {
            // Zeroing in finally wipes the derived key even when decryption throws. The null check
            // covers a failure that happens before a key exists.
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
        }

        return msgContent;
    }

    /**
     * Encrypts the provided message and stores it in the provided TaskBundleTask
     * under the key "sendMessageContent".
     *
     * @param message              The message to encrypt.
     * @param taskBundle           The TaskBundle tmpTask belongs to.
     * @param tmpTask              The TaskBundleTask to store the encrypted content in
     * @param mdmSystemConfiguration
     * @param userName             The user executing the encrypt command for auditing purposes.
     *
     * @throws EncryptionException
     */
    public static void setSendMsgContent(String message, TaskBundle taskBundle, TaskBundleTask tmpTask,
            MdmSystemConfiguration mdmSystemConfiguration, String userName)
            throws EncryptionException {

        byte[] aesKey = null;

        try {
            // The same customer key and UTF-8 encoding are used as in getSendMsgContent, so that
            // method can read back what is written here.
            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(taskBundle.getCustomer().getCustomerId());

            String encrypted = AES.encryptAndEncode(message.getBytes(StandardCharsets.UTF_8), aesKey);
            // userName is stored as the modifier of the property change.
            tmpTask.setProperty("sendMessageContent", encrypted, userName);

        } finally {
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
        }
    }

    /**
     * Decrypts the property propKey of a task of taskBundle with the key of the bundle's customer.
     *
     * @return the decrypted content, or null if the property is not set
     */
    public static String getDecrypedContent(String propKey, TaskBundle taskBundle, TaskBundleTask bundleTask,
            MdmSystemConfiguration mdmSystemConfiguration) throws DecryptionException {
        // A missing property returns null before any key is derived. getSendMsgContent has no such
        // early return.
        String encrypted = bundleTask.getPropertyValue(propKey);
        if (encrypted == null) {
            return null;
        }
        // The key is derived outside the try, so if derivation fails there is nothing to wipe.
        // Once it exists, finally zeroes it whatever happens during decryption.
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(taskBundle.getCustomer().getCustomerId());
        try {
            return new String(AES.decodeAndDecrypt(encrypted, aesKey), StandardCharsets.UTF_8);
        } finally {
            Arrays.fill(aesKey, (byte) 0);
        }
    }

    /**
     * Encrypts value with the key of the bundle's customer and stores it as property propKey of the task.
     */
    public static void setContentEncrypted(String propKey, String value, TaskBundle taskBundle, TaskBundleTask bundleTask,
            MdmSystemConfiguration mdmSystemConfiguration, String modifier) throws EncryptionException {
        // This is the general counterpart of setSendMsgContent for any property key, and
        // getDecrypedContent reads the result back with the same key and charset. A null value
        // throws NullPointerException at getBytes, and finally still wipes the key.
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(taskBundle.getCustomer().getCustomerId());
        try {
            bundleTask.setProperty(propKey, AES.encryptAndEncode(value.getBytes(StandardCharsets.UTF_8), aesKey), modifier);
        } finally {
            Arrays.fill(aesKey, (byte) 0);
        }
    }

    /**
     * Six store-link apps are built in a fixed order: Android SMSEC, SSW and SSE, then iOS in the
     * same order. The Android apps are unmanaged and the iOS apps managed. All go into category
     * Recommended and take name, description, identifier and URL from the system configuration,
     * with the store name as version. Nothing is persisted here.
     */
    public static List<App> createInitialApps(Customer customer, MdmSystemConfiguration mdmConfig) {
        List<App> appList = new ArrayList<>();
        App app;
        //Next App for Android SMSEC
        app = createApp(customer, AppType.androidLink, OsPlatform.android, "Recommended", false);
        fillAppData(app, mdmConfig.getAndroidSmsecTitle(), mdmConfig.getAndroidSmsecDescription(), VERSION_STORE_ANDROID, mdmConfig.getAndroidSmsecId(), mdmConfig.getAndroidSmsecUrl());
        appList.add(app);
        //Next App for Android SSW
        app = createApp(customer, AppType.androidLink, OsPlatform.android, "Recommended", false);
        fillAppData(app, mdmConfig.getAndroidSswTitle(), mdmConfig.getAndroidSswDescription(), VERSION_STORE_ANDROID, mdmConfig.getAndroidSswId(), mdmConfig.getAndroidSswUrl());
        appList.add(app);
        //Next App for Android SSE
        app = createApp(customer, AppType.androidLink, OsPlatform.android, "Recommended", false);
        fillAppData(app, mdmConfig.getAndroidSseTitle(), mdmConfig.getAndroidSseDesciption(), VERSION_STORE_ANDROID, mdmConfig.getAndroidSseId(), mdmConfig.getAndroidSseUrl());
        appList.add(app);
        //Next App for iOS SMSEC
        app = createApp(customer, AppType.iosLink, OsPlatform.ios, "Recommended", true);
        fillAppData(app, mdmConfig.getIosSmsecTitle(), mdmConfig.getIosSmsecDescription(), VERSION_STORE_IOS, mdmConfig.getIosSmsecId(), mdmConfig.getIosSmsecUrl());
        appList.add(app);
        //Next App for iOS SSW
        app = createApp(customer, AppType.iosLink, OsPlatform.ios, "Recommended", true);
        fillAppData(app, mdmConfig.getIosSswTitle(), mdmConfig.getIosSswDescription(), VERSION_STORE_IOS, mdmConfig.getIosSswId(), mdmConfig.getIosSswUrl());
        appList.add(app);
        //Next App for iOS SSE
        app = createApp(customer, AppType.iosLink, OsPlatform.ios, "Recommended", true);
        fillAppData(app, mdmConfig.getIosSseTitle(), mdmConfig.getIosSseDesciption(), VERSION_STORE_IOS, mdmConfig.getIosSseId(), mdmConfig.getIosSseUrl());
        appList.add(app);

        return appList;
    }

    /**
     * The app is assigned only to its own customer and starts with an empty recommended-group set.
     * The platform argument decides only whether the Android-only property is set; getOsPlatform
     * later derives the platform from appType.
     */
    static App createApp(Customer customer, AppType appType, OsPlatform platform, String category, Boolean managed) {
        List<Customer> assignedCustomers = new ArrayList<>();
        assignedCustomers.add(customer);

        App app = new App();
        app.setCustomer(customer);
        app.setAppType(appType);
        app.setCategory(category);
        app.setManaged(managed);
        app.setAssignedRecommendedDeviceGroups(new HashSet<>());
        app.setAssignedCustomers(new HashSet<>(assignedCustomers));

        if (OsPlatform.android.equals(platform)) {
            // The value comes from BooleanParser.parseStringNumber(false), so it is stored in
            // whatever string form that parser uses for false.
            app.setProperty("AndroidAppContainerOnlyInstall", BooleanParser.parseStringNumber(false));
        }

        return app;
    }

    static void fillAppData(App app, String name, String description, String version, String identifier, String fileUrl) {
        app.setName(name);
        app.setDescription(description);
        app.setVersion(version);
        app.setIdentifier(identifier);
        app.setFileUrl(fileUrl);
    }

    /**
     * Removes all FileSegments from the list of FileSegments of an objects MDM file
     * if the file is not persisted in the RDBMS.
     * Returns the first of the removed FileSegments, or null if nothing was removed.
     *
     * @param managedObject
     */
    public static FileSegment removeFileSegments(ManagedObject managedObject) {
        // Only files kept outside the RDBMS lose their segments. The first segment is read before
        // the list is cleared, so the caller still receives it. Files stored in the RDBMS, and
        // objects without a file, are left alone and give null.
        FileSegment result = null;
        MdmFile mdmFile = getMdmFileFromManagedObject(managedObject);
        if (mdmFile != null && !mdmFile.getRdbmsPersistence()) {
            result = mdmFile.getFileSegments().get(0);
            mdmFile.getFileSegments().clear();
        }

        return result;
    }

    /**
     * Numeric versions are incremented: "3" becomes "4" and "007" becomes "8". Blank versions
     * start at "1". Non-numeric text such as "1.2" or " 3" is returned unchanged. Because the
     * arithmetic is int, "2147483647" wraps to "-2147483648".
     */
    public static String getNextManagedObjectVersion(ManagedObject managedObject) {
        String version = managedObject.getVersion();
        int intValueOfVersion;
        if (StringUtils.isBlank(version)) {
            return "1";
        }

        try {
            intValueOfVersion = Integer.valueOf(version);
        } catch (NumberFormatException e) {
            return managedObject.getVersion();
        }

        return String.valueOf(++intValueOfVersion);

    }

    /**
     * Jackson parses a JSON array of ExpirationInfo. Any IOException is logged and turned into an
     * immutable empty list, so bad JSON looks like an empty array, and callers must not add to
     * that result.
     */
    public static List<ExpirationInfo> stringToListOfExpirationInfos(String expiryValues) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            TypeReference<List<ExpirationInfo>> mapType = new TypeReference<List<ExpirationInfo>>() {
            };
            return mapper.readerFor(mapType).readValue(expiryValues);
        } catch (IOException e) {
            LOGGER.error("Cannot parse ManagedObjectProperty", e);
        }

        return Collections.emptyList();
    }

    /**
     * If Jackson cannot serialize the list, the error is logged and null is returned.
     * setCertExpirationAsManagedObjectProperties then stores that null as the property value.
     */
    public static String listOfExpirationInfosToString(List<ExpirationInfo> clientExpiryDates) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(clientExpiryDates);
        } catch (JsonProcessingException e) {
            LOGGER.error("Cannot write ExpirationInfo", e);
        }

        return null;
    }

    /**
     * Client and root entries are merged into one set. An absent property or unreadable JSON
     * contributes nothing, and equal entries collapse according to ExpirationInfo's equals and
     * hashCode.
     */
    public static Set<ExpirationInfo> getProfileCertExpirationInfoFromManagedObject(ManagedObject managedObject) {
        Set<ExpirationInfo> certExpiryDates = new HashSet<>();
        String clientCertExpiryDates = managedObject.getPropertyValue("ProfileCertExpiryClient");
        if (clientCertExpiryDates != null) {
            List<ExpirationInfo> clientDates = stringToListOfExpirationInfos(clientCertExpiryDates);
            certExpiryDates.addAll(clientDates);
        }
        String rootCertExpiryDates = managedObject.getPropertyValue("ProfileCertExpiryRoot");
        if (rootCertExpiryDates != null) {
            List<ExpirationInfo> rootDates = stringToListOfExpirationInfos(rootCertExpiryDates);
            certExpiryDates.addAll(rootDates);
        }

        return certExpiryDates;
    }

    /**
     * Root and client expiry are read from the profile's certificate sections and stored. The
     * boolean returned by the setter is dropped, so callers do not learn whether a property was
     * written.
     */
    public static void initProfileCertExpiryDates(AndroidProfile managedObject, SMCProfile smcProfile) {

        List<ExpirationInfo> rootExpiryDates = getExpirationInfoForRootCertificates(smcProfile);
        List<ExpirationInfo> clientExpiryDates = getExpirationInfoForClientCertificates(smcProfile);

        setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates, clientExpiryDates);
    }

    /**
     * Initialize managed object property with PerAppVpns required for managed apps configuration.
     */
    public static void initPerAppVpns(IosProfile managedObject, final MobileConfig mobileConfig) {
        // A null profile or config does nothing. Otherwise getPerAppVpns must return a non-null
        // list, because it is streamed directly.
        if (managedObject == null || mobileConfig == null) {
            return;
        }

        // map the info we need to connect VPN with profiles into Json managed object property
        List<PerAppVpnJson> json = mobileConfig.getPerAppVpns()
                .stream()
                .map(vpn -> new PerAppVpnJson(vpn.getVpnUUID(), vpn.getUserDefinedName()))
                .collect(Collectors.toList());

        ObjectMapper mapper = new ObjectMapper();
        try {
            // A serialization failure is logged and leaves any earlier PerAppVpnInfo value
            // untouched.
            managedObject.setProperty("PerAppVpnInfo", mapper.writeValueAsString(json));
        } catch (JsonProcessingException e) {
            LOGGER.error("Cannot write PerAppVpnJson", e);
        }
    }

    /**
     * Initialize managed object property with the PerAppVpns of the macOS policy, as for iOS profiles.
     */
    public static void initPerAppVpnsMacOs(MacOsPolicy managedObject, final MacOsMobileConfig mobileConfig) {
        // Null handling and JSON shape match the iOS version above, and the result goes to the
        // same property name.
        if (managedObject == null || mobileConfig == null) {
            return;
        }

        List<PerAppVpnJson> json = mobileConfig.getPerAppVpns()
                .stream()
                .map(vpn -> new PerAppVpnJson(vpn.getVpnUUID(), vpn.getUserDefinedName()))
                .collect(Collectors.toList());

        try {
            managedObject.setProperty("PerAppVpnInfo", new ObjectMapper().writeValueAsString(json));
        } catch (JsonProcessingException e) {
            LOGGER.error("Cannot write PerAppVpnJson", e);
        }
    }

    /**
     * Stores the expiry dates of the root and client certificates of the macOS policy as its properties.
     */
    public static void initPolicyCertExpiryDates(MacOsPolicy managedObject, final MacOsMobileConfig mobileConfig) {
        // mobileConfig and both of its certificate lists are dereferenced without null checks, so
        // all three must be non-null. Each payload is Base64-decoded before it is parsed.
        List<ExpirationInfo> rootExpiryDates = new ArrayList<>();
        for (MacOsRootCertificate certificate : mobileConfig.getRootCertificates()) {
            addToRootCertificates(rootExpiryDates, new ByteArrayInputStream(Base64.decodeBase64(certificate.getPayloadContent())));
        }
        List<ExpirationInfo> clientExpiryDates = new ArrayList<>();
        for (MacOsPkcs12Certificate certificate : mobileConfig.getPkcs12Certificates()) {
            addToClientCertificates(clientExpiryDates, new ByteArrayInputStream(Base64.decodeBase64(certificate.getPayloadContent())),
                    certificate.getPassword());
        }
        setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates, clientExpiryDates);
    }

    /**
     * The Android container variant returns empty lists when any level of the container is
     * missing, and then nothing is stored.
     */
    public static void initProfileCertExpiryDates(AndroidProfile managedObject, AppConfigurationContainerAndroid appConfigurationContainer) {

        List<ExpirationInfo> rootExpiryDates = getExpirationInfoForRootCertificates(appConfigurationContainer);
        List<ExpirationInfo> clientExpiryDates = getExpirationInfoForClientCertificates(appConfigurationContainer);

        setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates, clientExpiryDates);
    }

    public static List<ExpirationInfo> getExpirationInfoForRootCertificates(SMCProfile smcProfile) {
        if (smcProfile == null) {
            return Collections.emptyList();
        }
        // Only sections of type certificate are considered. Within them, the type parameter marks
        // roots with the value certificate and clients with pkcs12. Any other value is ignored
        // both here and in the client counterpart.
        List<ProfileSection> certProfileSections = smcProfile.getProfileSections().stream().filter(ps -> "certificate".equals(ps.getType())).collect(Collectors.toList());
        List<ExpirationInfo> rootExpiryDates = new ArrayList<>();
        for (ProfileSection profileSection : certProfileSections) {
            Parameter param = profileSection.getParameter("type");
            Parameter certContentParam = profileSection.getParameter("value");
            if (param == null || certContentParam == null) {
                // not sufficient information, process next ProfileSection
                continue;
            }
            // The payload is decoded before its kind is known. A payload that is not a valid
            // certificate fails later inside addToRootCertificates, which logs it and leaves it
            // out.
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(certContentParam.getValue()));
            if ("certificate".equals(param.getValue())) {
                addToRootCertificates(rootExpiryDates, in);
            }
        }
        return rootExpiryDates;
    }

    public static List<ExpirationInfo> getExpirationInfoForRootCertificates(AppConfigurationContainerAndroid configContainer) {
        // A missing container, configuration or list yields an immutable empty list, which the
        // setter treats as nothing to store.
        if (configContainer == null || configContainer.getConfiguration() == null || configContainer.getConfiguration().getRootCertificates() == null) {
            return Collections.emptyList();
        }

        List<ExpirationInfo> rootExpiryDates = new ArrayList<>();

        for (RootCertificate rootCertificate : configContainer.getConfiguration().getRootCertificates()) {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(rootCertificate.getContent()));
            addToRootCertificates(rootExpiryDates, in);
        }

        return rootExpiryDates;
    }

    public static List<ExpirationInfo> getExpirationInfoForClientCertificates(SMCProfile smcProfile) {
        if (smcProfile == null) {
            return Collections.emptyList();
        }
        // These are the same certificate sections as in the root variant, filtered here for pkcs12
        // entries.
        List<ProfileSection> certProfileSections = smcProfile.getProfileSections().stream().filter(ps -> "certificate".equals(ps.getType())).collect(Collectors.toList());
        List<ExpirationInfo> clientExpiryDates = new ArrayList<>();
        for (ProfileSection profileSection : certProfileSections) {
            Parameter param = profileSection.getParameter("type");
            if (param == null) {
                // not sufficient information, process next ProfileSection
                continue;
            }

            Parameter certContentParam = profileSection.getParameter("value");
            if (certContentParam == null) {
                // not sufficient information, process next ProfileSection
                continue;
            }

            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(certContentParam.getValue()));
            // A pkcs12 section also needs a password parameter and is skipped without one. A
            // parameter that is present but holds a null value still reaches
            // addToClientCertificates, which logs it and skips it.
            if ("pkcs12".equals(param.getValue())) {
                Parameter passwordParam = profileSection.getParameter("password");
                if (passwordParam == null) {
                    // not sufficient information, process next ProfileSection
                    continue;
                }
                String password = passwordParam.getValue();
                addToClientCertificates(clientExpiryDates, in, password);
            }
        }
        return clientExpiryDates;
    }

    public static List<ExpirationInfo> getExpirationInfoForClientCertificates(AppConfigurationContainerAndroid configContainer) {
        if (configContainer == null || configContainer.getConfiguration() == null || configContainer.getConfiguration().getClientCertificates() == null) {
            return Collections.emptyList();
        }
        List<ExpirationInfo> clientExpiryDates = new ArrayList<>();
        // Each container certificate carries its own password. A null password is logged and
        // skipped in addToClientCertificates.
        for (ClientCertificate clientCertificate : configContainer.getConfiguration().getClientCertificates()) {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(clientCertificate.getContent()));
            addToClientCertificates(clientExpiryDates, in, clientCertificate.getPassword());
        }
        return clientExpiryDates;
    }

    /**
     * The iOS profile variant reads both kinds of certificate from the mobile configuration.
     */
    public static void initProfileCertExpiryDates(IosProfile managedObject, final MobileConfig mobileConfig) {
        List<ExpirationInfo> rootExpiryDates = getExpirationInfoForRootCertificates(mobileConfig);
        List<ExpirationInfo> clientExpiryDates = getExpirationInfoForClientCertificates(mobileConfig);

        setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates, clientExpiryDates);
    }

    public static void initProfileCertExpiryDates(IosProfile managedObject, AppConfigurationContainerIos appConfigurationContainer) {
        List<ExpirationInfo> rootExpiryDates = getExpirationInfoForRootCertificates(appConfigurationContainer);
        List<ExpirationInfo> clientExpiryDates = getExpirationInfoForClientCertificates(appConfigurationContainer);

        setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates, clientExpiryDates);
    }

    public static List<ExpirationInfo> getExpirationInfoForRootCertificates(final MobileConfig mobileConfig) {
        // A null config gives an empty list. Otherwise getRootCertificates must return a non-null
        // list, because it is iterated directly.
        if (mobileConfig == null) {
            return Collections.emptyList();
        }

        List<ExpirationInfo> rootExpiryDates = new ArrayList<>();
        for (com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.RootCertificate certificate : mobileConfig.getRootCertificates()) {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(certificate.getPayloadContent()));
            addToRootCertificates(rootExpiryDates, in);
        }

        return rootExpiryDates;
    }

    public static List<ExpirationInfo> getExpirationInfoForRootCertificates(AppConfigurationContainerIos containerIos) {
        if (containerIos == null || containerIos.getConfiguration() == null || containerIos.getConfiguration().getRootCertificates() == null) {
            return Collections.emptyList();
        }

        List<ExpirationInfo> rootExpiryDates = new ArrayList<>();

        for (RootCertificate rootCertificate : containerIos.getConfiguration().getRootCertificates()) {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(rootCertificate.getContent()));
            addToRootCertificates(rootExpiryDates, in);
        }

        return rootExpiryDates;
    }

    public static List<ExpirationInfo> getExpirationInfoForClientCertificates(final MobileConfig mobileConfig) {
        if (mobileConfig == null) {
            return Collections.emptyList();
        }

        List<ExpirationInfo> clientExpiryDates = new ArrayList<>();
        // Each PKCS12 payload is Base64 text with its own password, handled one keystore at a
        // time.
        for (Pkcs12Certificate pkcs12Certificate : mobileConfig.getPkcs12Certificates()) {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(pkcs12Certificate.getPayloadContent()));
            addToClientCertificates(clientExpiryDates, in, pkcs12Certificate.getPassword());
        }
        return clientExpiryDates;
    }

    public static List<ExpirationInfo> getExpirationInfoForClientCertificates(AppConfigurationContainerIos containerIos) {
        if (containerIos == null || containerIos.getConfiguration() == null || containerIos.getConfiguration().getClientCertificates() == null) {
            return Collections.emptyList();
        }

        List<ExpirationInfo> clientExpiryDates = new ArrayList<>();

        for (ClientCertificate clientCertificate : containerIos.getConfiguration().getClientCertificates()) {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(clientCertificate.getContent()));
            addToClientCertificates(clientExpiryDates, in, clientCertificate.getPassword());
        }

        return clientExpiryDates;
    }

    /**
     * Windows configurations carry only root certificates. The empty client list means
     * ProfileCertExpiryClient is never written on this path.
     */
    public static void initProfileCertExpiryDates(WindowsPhoneProfile managedObject, WindowsPhoneConfig windowsPhoneConfig) {
        List<ExpirationInfo> rootExpiryDates = getExpirationInfoForRootCertificates(windowsPhoneConfig);
        setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates, Collections.emptyList());
    }

    public static List<ExpirationInfo> getExpirationInfoForRootCertificates(WindowsPhoneConfig windowsPhoneConfig) {
        if (windowsPhoneConfig == null || windowsPhoneConfig.getRootCertificates() == null) {
            return Collections.emptyList();
        }

        List<ExpirationInfo> rootExpiryDates = new ArrayList<>();

        for (com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate rootCertificate : windowsPhoneConfig.getRootCertificates()) {
            // Entries without an encoded certificate are skipped rather than parsed.
            if (rootCertificate.getEncodedCertificate() != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(rootCertificate.getEncodedCertificate()));
                addToRootCertificates(rootExpiryDates, in);
            }
        }

        return rootExpiryDates;
    }

    /**
     * This follows the same roots-only flow as the Windows Phone variant, fed from the IoT
     * configuration.
     */
    public static void initProfileCertExpiryDates(WindowsIotPolicy managedObject, WindowsIotConfig windowsIotConfig) {
        List<ExpirationInfo> rootExpiryDates = getExpirationInfoForRootCertificates(windowsIotConfig);
        setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates, Collections.emptyList());
    }

    public static List<ExpirationInfo> getExpirationInfoForRootCertificates(WindowsIotConfig windowsIotConfig) {
        if (windowsIotConfig == null || windowsIotConfig.getRootCertificates() == null) {
            return Collections.emptyList();
        }

        List<ExpirationInfo> rootExpiryDates = new ArrayList<>();
        for (com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate certificate : windowsIotConfig.getRootCertificates()) {
            if (certificate.getEncodedCertificate() != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(certificate.getEncodedCertificate()));
                addToRootCertificates(rootExpiryDates, in);
            }
        }

        return rootExpiryDates;
    }

    /**
     * This follows the same roots-only flow, fed from the desktop configuration.
     */
    public static void initProfileCertExpiryDates(WindowsDesktopProfile managedObject, WindowsDesktopConfig windowsDesktopConfig) {
        List<ExpirationInfo> rootExpiryDates = getExpirationInfoForRootCertificates(windowsDesktopConfig);
        setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates, Collections.emptyList());
    }

    public static List<ExpirationInfo> getExpirationInfoForRootCertificates(WindowsDesktopConfig windowsDesktopConfig) {
        if (windowsDesktopConfig == null || windowsDesktopConfig.getRootCertificates() == null) {
            return Collections.emptyList();
        }

        List<ExpirationInfo> rootExpiryDates = new ArrayList<>();
        for (com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate certificate : windowsDesktopConfig.getRootCertificates()) {
            if (certificate.getEncodedCertificate() != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(certificate.getEncodedCertificate()));
                addToRootCertificates(rootExpiryDates, in);
            }
        }

        return rootExpiryDates;
    }

    /**
     * One X.509 certificate is parsed from the stream, and its notAfter date is recorded with its
     * display name. Any CertificateException is logged and the certificate is left out, so one bad
     * entry does not stop the rest of the list; this includes the CertificateEncodingException
     * getCn may throw.
     */
    private static void addToRootCertificates(List<ExpirationInfo> rootExpiryDates, ByteArrayInputStream in) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            String certName = getCn(cert);
            rootExpiryDates.add(new ExpirationInfo(cert.getNotAfter(), certName));
        } catch (CertificateException e) {
            LOGGER.error("Could not open certificate", e);
        }
    }

    /**
     * The first CN of the subject is used. A subject without a CN falls back to the whole
     * distinguished name as BouncyCastle renders it. Either result goes through
     * StringUtils.abbreviate with a limit of 255.
     */
    private static String getCn(X509Certificate cert) throws CertificateEncodingException {
        X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
        String certName = null;
        if (x500name.getRDNs(BCStyle.CN).length > 0) {

            RDN cn = x500name.getRDNs(BCStyle.CN)[0];
            certName = IETFUtils.valueToString((cn.getFirst().getValue()));
        } else {
            certName = x500name.toString();
        }
        return StringUtils.abbreviate(certName, 255);
    }

    /**
     * Only the certificate of the first alias is recorded, even if the PKCS12 file holds several
     * entries. A null password is logged and skipped before loading. A wrong password or damaged
     * data fails in load and is logged, and no entry is added.
     */
    private static void addToClientCertificates(List<ExpirationInfo> clientExpiryDates, ByteArrayInputStream keystore, String password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            if (password == null) {
                LOGGER.error("Could not open keystore, because password is null");
                return;
            }
            keyStore.load(keystore, password.toCharArray());

            Enumeration<String> aliases = keyStore.aliases();
            // An empty keystore adds nothing.
            if (aliases.hasMoreElements()) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
                String certName = getCn(cert);
                clientExpiryDates.add(new ExpirationInfo(cert.getNotAfter(), certName));
            }

        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LOGGER.error("Could not open keystore", e);
        }
    }

    /**
     * Only non-empty lists are written, so an empty or null list leaves any existing property as
     * it was. The method returns whether anything was written. For example, one root entry and no
     * client entries write only ProfileCertExpiryRoot and return true, and a null object returns
     * false.
     */
    public static boolean setCertExpirationAsManagedObjectProperties(ManagedObject managedObject, List<ExpirationInfo> rootExpiryDates, List<ExpirationInfo> clientExpiryDates) {
        boolean needsToBeSaved = false;
        if (managedObject == null) {
            return false;
        }

        if (!CollectionUtils.isEmpty(clientExpiryDates)) {
            String clientExpiryDatesValue = listOfExpirationInfosToString(clientExpiryDates);
            managedObject.setProperty("ProfileCertExpiryClient", clientExpiryDatesValue);
            needsToBeSaved = true;
        }

        if (!CollectionUtils.isEmpty(rootExpiryDates)) {
            String rootExpiryDatesValue = listOfExpirationInfosToString(rootExpiryDates);
            managedObject.setProperty("ProfileCertExpiryRoot", rootExpiryDatesValue);
            needsToBeSaved = true;
        }

        return needsToBeSaved;
    }

    /**
     * App types outside the six listed cases give null, the same mapping getOsPlatform applies to
     * App instances. A null appType throws NullPointerException from the switch.
     */
    public static OsPlatform getOsPlatformByAppType(AppType appType) {
        OsPlatform osPlatform = null;
        switch (appType) {
            case androidFile:
            case androidLink:
                osPlatform = OsPlatform.android;
                break;
            case iosFile:
            case iosLink:
                osPlatform = OsPlatform.ios;
                break;
            case winphoneFile:
            case winphoneLink:
                osPlatform = OsPlatform.windowsphone;
                break;
            default:
                break;
        }
        return osPlatform;
    }

}
