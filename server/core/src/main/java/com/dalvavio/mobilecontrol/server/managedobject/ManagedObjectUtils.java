/*
 * Stateless static helpers for managed objects, grouped around a few tasks: OS and platform
 * support checks, storing and reading an encrypted iOS managed app configuration in app
 * properties, extracting an Android package id from a Play store URL, version bumping, certificate
 * expiry properties, a content checksum, container configuration flags and the recommended status.
 * The configuration helpers form a round trip: setIosManagedAppConfiguration writes the encrypted
 * JSON and the VPN UUID as two properties, and createManagedAppConfigFromProperties reads them
 * back with the same key and IV. calculateObjectChecksum builds one canonical string from the base
 * fields, appends type-specific text from a private getObjectSpecificData overload chosen by
 * instanceof, and hashes it with SHA-256.
 */
package com.dalvavio.mobilecontrol.server.managedobject;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerDependentObjectExpiryHandler.ExpirationInfo;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.UnknownException;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRecommendedStatus;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTaskComparator;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTaskProperty;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.os.OsUtils;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility for managed objects.
 */
public class ManagedObjectUtils
{

    /** Hide the default constructor. */
    private ManagedObjectUtils()
    {
    }

    /**
     * Determine whether a managed object can be installed on the
     * given OS platform.
     *
     * @param osPlatform the OS platform to check
     * @param managedObject the managed object to check
     *
     * @return true if the managed object is supported on the platform,
     *         false otherwise
     */
    public static boolean isOsPlatformSupported(final OsPlatform osPlatform, final ManagedObject managedObject)
    {
        // The ManagedObject and ManagedObjectRevision overloads make the same check against the OS
        // list each one carries, all delegated to OsUtils.
        return OsUtils.isOsPlatformSupported(osPlatform, managedObject.getOss());
    }

    /**
     * Determine whether a managed object can be installed on the
     * given OS platform.
     *
     * @param osPlatform the OS platform to check
     * @param managedObject the managed object to check
     *
     * @return true if the managed object is supported on the platform,
     *         false otherwise
     */
    public static boolean isOsPlatformSupported(final OsPlatform osPlatform, final ManagedObjectRevision managedObject)
    {
        return OsUtils.isOsPlatformSupported(osPlatform, managedObject.getOss());
    }

    /**
     * Determine whether a managed object can be installed on the
     * given OS.
     *
     * @param os the OS to check
     * @param managedObject the managed object to check
     *
     * @return true if the managed object is supported on the OS,
     *         false otherwise
     */
    public static boolean isOsSupported(final Os os, final ManagedObject managedObject)
    {
        return OsUtils.isOsSupported(os, managedObject.getOss());
    }

    /**
     * Determine whether a managed object can be installed on the
     * given OS.
     *
     * @param os the OS to check
     * @param managedObject the managed object to check
     *
     * @return true if the managed object is supported on the OS,
     *         false otherwise
     */
    public static boolean isOsSupported(final Os os, final ManagedObjectRevision managedObject)
    {
        return OsUtils.isOsSupported(os, managedObject.getOss());
    }
            
    /**
     * Reading side of setIosManagedAppConfiguration: takes the stored encrypted, encoded property
     * value, the separately stored VPN UUID, and the same key and IV used when writing. Null or
     * empty input means no configuration and yields null rather than an error; any decryption
     * failure is wrapped in UnknownException.
     */
    public static IOSManagedAppConfiguration createManagedAppConfigFromProperties(String appConfiguration, String vpnUUID, byte [] decryptionKey, byte[] initVector ) throws UnknownException
    {
        if(appConfiguration == null || appConfiguration.isEmpty()) return null;
        
        byte[] decryptedConfiguration = null;
        try
        {
            decryptedConfiguration = AES.decodeAndDecrypt(appConfiguration, decryptionKey, initVector);
        }
        catch (Exception e)
        {
            throw new UnknownException("could not read managed app configuration from property", e);
        }
                
        return createManagedAppConfigFromProperties(decryptedConfiguration, vpnUUID);
    }
    
    /**
     * Parses already decrypted bytes; a non-null vpnUUID replaces the UUID held by the parsed
     * configuration, while null keeps it. A parse failure, like any other exception here, surfaces
     * as UnknownException.
     */
    public static IOSManagedAppConfiguration createManagedAppConfigFromProperties(byte[] appConfiguration, String vpnUUID) throws UnknownException
    {
        if(appConfiguration == null) return null;
        
        try
        {
            IOSManagedAppConfiguration config = IOSManagedAppConfiguration.readFromBytes(appConfiguration);
            
            if(vpnUUID != null) config.setVpnUUID(vpnUUID);
            
            return  config;
        }
        catch (Exception e)
        {
            throw new UnknownException("could not read managed app configuration from property", e);
        }
    }
    
    /**
     * Writes two app properties in order: the configuration's JSON text as UTF-8 bytes,
     * AES-encrypted and encoded to a string, then its VPN UUID unencrypted. Any failure, including
     * a null config, is rethrown as UnknownException.
     */
    public static void setIosManagedAppConfiguration(App app, IOSManagedAppConfiguration config, byte [] decryptionKey, byte [] initVector) throws UnknownException
    {
        try
        {
            app.setProperty(ManagedObjectPropertyKeys.IOSMANAGEDAPP_CONFIGURATION,
                           AES.encryptAndEncode(config.toJsonString().getBytes("UTF-8"), decryptionKey, initVector));
            app.setProperty(ManagedObjectPropertyKeys.IOSMANAGEDAPP_VPNUUID, config.getVpnUUID());
        }
        catch (Exception e)
        {
            throw new UnknownException("could not set managed app setting property", e);
        }
    }
    
    /**
     * Accepts only URLs whose host is exactly the Play store web host and returns the trimmed,
     * URL-decoded value of their id parameter; a query of "id=com.example.app&hl=en" gives
     * "com.example.app". A text that is not a URL throws MalformedURLException from the URL
     * constructor.
     */
    public static String getAndroidAppIdentifierFromUrl(final String urlString) throws MalformedURLException, UnsupportedEncodingException
    {
        String identifier = "";
        
        URL url = new URL(urlString);
        
        if("play.google.com".equals(url.getHost()))
        {
            Map<String, String> queryPairs = new LinkedHashMap<String, String>();
            String query = url.getQuery();

            // A URL without a query yields no pairs, so the identifier stays empty and the method
            // throws below.
            String[] pairs = query == null ? new String[0] : query.split("&");
            for (String pair : pairs)
            {
                int idx = pair.indexOf("=");
                // Parameters without '=' are skipped; for a repeated key the later value replaces
                // the earlier one, so "id=a&id=b" gives "b".
                if (idx < 0) continue;
                // URLDecoder turns percent escapes back into characters and '+' into a space.
                queryPairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
            
            for(Map.Entry<String,String> entry : queryPairs.entrySet())
            {
                if("id".equals(entry.getKey()))
                {
                    // An empty id ends the search with the identifier still empty; a
                    // whitespace-only id trims to empty. Both lead to the exception below.
                    if(entry.getValue() == null || entry.getValue().isEmpty()) break;
                    
                    identifier = entry.getValue().trim();
                    break;
                }
            }
            
            // A missing id and a foreign host end in the same IllegalArgumentException message.
            if(identifier.isEmpty())
            {
                throw new IllegalArgumentException("wrong host");
            }
        }
        else
        {
            throw new IllegalArgumentException("wrong host");
        }
        
        return identifier;
    }
    
    /**
     * The version after the object's: blank gives "1" and "7" gives "8"; a version that is not an
     * integer is returned unchanged (as the newer generation's ManagedObjectUtils does).
     */
    public static String getNextManagedObjectVersion(ManagedObject managedObject) {
        String version = managedObject.getVersion();
        int intValueOfVersion;
        if (version == null || version.trim().isEmpty()) {
            return "1";
        }

        try {
            // Integer.valueOf does not trim, so " 7" with spaces counts as not an integer and is
            // returned unchanged; "-3" parses and gives "-2".
            intValueOfVersion = Integer.valueOf(version);
        } catch (NumberFormatException e) {
            return managedObject.getVersion();
        }

        // For "2147483647" the increment overflows and yields "-2147483648".
        return String.valueOf(++intValueOfVersion);
    }

    /**
     * Stores the expiry dates of the profile's root and client certificates as the properties
     * ProfileCertExpiryRoot and ProfileCertExpiryClient, which the certificate expiry handler reads;
     * an empty list leaves its property as it was (as the newer generation's ManagedObjectUtils does,
     * whose readers of the certificates this uses).
     */
    public static void initProfileCertExpiryDates(AndroidProfile managedObject, SMCProfile smcProfile) {
        // These helpers come from the commons class of the same simple name, so they are called
        // fully qualified to avoid the clash with this class.
        List<ExpirationInfo> rootExpiryDates = com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils.getExpirationInfoForRootCertificates(smcProfile);
        List<ExpirationInfo> clientExpiryDates = com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils.getExpirationInfoForClientCertificates(smcProfile);
        if (!clientExpiryDates.isEmpty()) {
            managedObject.setProperty("ProfileCertExpiryClient", com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils.listOfExpirationInfosToString(clientExpiryDates));
        }
        if (!rootExpiryDates.isEmpty()) {
            managedObject.setProperty("ProfileCertExpiryRoot", com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils.listOfExpirationInfosToString(rootExpiryDates));
        }
    }

    /**
     * Two objects with equal base fields, assignments, properties and type-specific data get the
     * same checksum, whatever the order of their customer, OS and property collections. The result
     * is the SHA-256 digest of the canonical text, converted to a hex string.
     */
    public static String calculateObjectChecksum(ManagedObject object) throws NoSuchAlgorithmException
    {
        StringBuilder dataString = new StringBuilder();
        
        dataString.append("baseData:");
        // A null name, description or version is appended as the text "null" by string
        // concatenation.
        dataString.append("name:" + object.getName());
        dataString.append("description:" + object.getDescription());
        dataString.append("version:" + object.getVersion());
        // The object's customer and its assigned customer and OS lists must be non-null, as they
        // are dereferenced without checks.
        dataString.append("customerId:" + object.getCustomer().getCustomerId());
        
        
        List<Long> assignedCustomerIds = new ArrayList<Long>(object.getAssignedCustomers().size());
        
        for(Customer customer : object.getAssignedCustomers())
        {
            assignedCustomerIds.add(customer.getCustomerId());
        }
        
        // Sorting makes the text independent of list order: customers with ids [12, 3] and [3, 12]
        // both produce "312".
        Collections.sort(assignedCustomerIds);
        
        dataString.append("assignedCustomerIds:");
        
        for(Long customerId : assignedCustomerIds)
        {
            dataString.append(customerId);
        }
        
        List<Long> osIds = new ArrayList<Long>(object.getOss().size());
        
        for(Os os : object.getOss())
        {
            osIds.add(os.getOsId());
        }
        
        Collections.sort(osIds);
        
        dataString.append("osIds:");
        
        for(Long osId : osIds)
        {
            dataString.append(osId);
        }
        
        dataString.append("properties:");
        
        // A null property map adds nothing after the "properties:" label; each property entry must
        // have a non-null value object.
        if(object.getManagedObjectProperties() != null)
        {
            //copy into a TreeMap to iterate the properties sorted by key
            Map<String, ManagedObjectProperty> sortedPropertiesMap = new TreeMap<>(object.getManagedObjectProperties());
            
            for(Map.Entry<String,ManagedObjectProperty> sortedProperty : sortedPropertiesMap.entrySet())
            {
                dataString.append(sortedProperty.getKey());
                dataString.append(sortedProperty.getValue().getValue());
            }
        }
        
        dataString.append("specificData:");
        dataString.append(getObjectSpecificData(object));
        
        
        // Every Java platform must provide SHA-256, so the declared NoSuchAlgorithmException does
        // not occur on a standard runtime.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(StringUtils.getBytesUtf8(dataString.toString()));
        byte[] mdbytes = md.digest();
        return StringUtils.byteToHexStr(mdbytes);        
    }
    
    /**
     * Picks the overload by runtime type in the order shown; an object that is none of these six
     * classes contributes an empty string, so only its base data affects its checksum.
     */
    private static String getObjectSpecificData(ManagedObject object)
    {
        String objectData = "";
        
        if(object instanceof AndroidProfile)
        {
            objectData = getObjectSpecificData((AndroidProfile)object); 
        }
        else if(object instanceof IosProfile)
        {
            objectData = getObjectSpecificData((IosProfile)object);
        }
        else if(object instanceof App)
        {
            objectData = getObjectSpecificData((App)object);
        }
        else if(object instanceof WindowsPhoneProfile)
        {
            objectData = getObjectSpecificData((WindowsPhoneProfile)object);
        }
        else if(object instanceof TaskBundle)
        {
            objectData = getObjectSpecificData((TaskBundle)object);
        }
        else if(object instanceof ManagedDocument)
        {
            objectData = getObjectSpecificData((ManagedDocument)object);
        }
        
        return objectData;
    }
    
    /**
     * Covers the profile file's checksum when a file is attached, the profile identifier and the
     * profile type; null values appear as "null".
     */
    private static String getObjectSpecificData(AndroidProfile object)
    {
        StringBuilder dataString = new StringBuilder();
        
        dataString.append("fileChecksum:");
        
        if(object.getMdmFile() != null)
        {
            dataString.append(object.getMdmFile().getChecksum());
        }

        dataString.append("profileIdentifier:");
        dataString.append(object.getAndroidProfileIdentifier());
        
        dataString.append("profileType:");
        dataString.append(object.getAndroidProfileType());
        
        return dataString.toString();
    }
    
    private static String getObjectSpecificData(IosProfile object)
    {
        StringBuilder dataString = new StringBuilder();
        
        dataString.append("fileChecksum:");
        
        if(object.getMdmFile() != null)
        {
            dataString.append(object.getMdmFile().getChecksum());
        }

        dataString.append("profileIdentifier:");
        dataString.append(object.getIosProfileIdentifier());
        
        dataString.append("profileType:");
        dataString.append(object.getIosProfileType());
        
        return dataString.toString();
    }

    /**
     * Device group ids are appended in list order, so reordering the assigned groups changes the
     * checksum.
     */
    private static String getObjectSpecificData(ManagedDocument object)
    {
        StringBuilder dataString = new StringBuilder();
        
        dataString.append("fileChecksum:");
        
        if(object.getMdmFile() != null)
        {
            dataString.append(object.getMdmFile().getChecksum());
        }

        dataString.append("category:");
        dataString.append(object.getCategory());
        
        dataString.append("assignedRecommendedDeviceGroups:");
        
        if(object.getAssignedDeviceGroups() != null)
        {
            for(DeviceGroup deviceGroup : object.getAssignedDeviceGroups())
            {
                dataString.append(deviceGroup.getDeviceGroupId());
            }
        }
        
        dataString.append("dlpCopyContent:");
        dataString.append(object.getDlpCopyContent());

        dataString.append("dlpShare:");
        dataString.append(object.getDlpShare());

        dataString.append("dlpTakeOffline:");
        dataString.append(object.getDlpTakeOffline());
        
        return dataString.toString();
    }
    
    /**
     * The recommended status must be non-null, since toString is called on it. File checksums and
     * recommended device group ids are appended in list order, so reordering either list changes
     * the checksum.
     */
    private static String getObjectSpecificData(App object)
    {
        StringBuilder dataString = new StringBuilder();
        
        dataString.append("recommendedStatus:");
        dataString.append(object.getRecommendedStatus().toString());

        dataString.append("fileUrl:");
        dataString.append(object.getFileUrl());
        
        dataString.append("checkSum:");
        
        if(object.getMdmFiles() != null)
        {
            for(MdmFile mdmFile : object.getMdmFiles())
            {
                dataString.append(mdmFile.getChecksum());
            }
        }

        dataString.append("appType:");
        dataString.append(object.getAppType());
        
        dataString.append("identifier:");
        dataString.append(object.getIdentifier());
        
        dataString.append("assignedRecommendedDeviceGroups:");
        
        if(object.getAssignedRecommendedDeviceGroups() != null)
        {
            for(DeviceGroup deviceGroup : object.getAssignedRecommendedDeviceGroups())
            {
                dataString.append(deviceGroup.getDeviceGroupId());
            }
        }

        return dataString.toString();
    }
    
    /**
     * Only the profile file's checksum counts; without a file the text is just the label.
     */
    private static String getObjectSpecificData(WindowsPhoneProfile object)
    {
        StringBuilder dataString = new StringBuilder();
        
        dataString.append("fileChecksum:");
        
        if(object.getMdmFile() != null)
        {
            dataString.append(object.getMdmFile().getChecksum());
        }

        return dataString.toString();
    }
    
    /**
     * Encodes each task as name, position, transition type, optional managed object id and its
     * properties sorted by key, each followed by a dot.
     */
    private static String getObjectSpecificData(TaskBundle object)
    {
        StringBuilder dataString = new StringBuilder();
        
        dataString.append("usableAsComplianceAction:");
        dataString.append(object.getUsableAsComplianceAction());
        
        if(object.getTaskBundleTasks() != null)
        {
            //sort tasks
            Collections.sort(object.getTaskBundleTasks(), new TaskBundleTaskComparator());
            
            for(TaskBundleTask task : object.getTaskBundleTasks())
            {
                dataString.append(task.getName());
                dataString.append(".");
                dataString.append(task.getPosition());
                dataString.append(".");
                dataString.append(task.getTransitionType());
                dataString.append(".");
                
                // A task without a managed object contributes no id and no extra dot.
                if(task.getManagedObject() != null)
                {
                    dataString.append(task.getManagedObject().getManagedObjectId());
                    dataString.append(".");
                }
                
                if(task.getTaskBundleTaskProperties() != null)
                {
                    //copy into a TreeMap to iterate the properties sorted by key
                    Map<String, TaskBundleTaskProperty> sortedPropertiesMap = new TreeMap<>(task.getTaskBundleTaskProperties());
                    
                    for(Map.Entry<String,TaskBundleTaskProperty> sortedProperty : sortedPropertiesMap.entrySet())
                    {
                        dataString.append(sortedProperty.getKey());
                        dataString.append(".");
                        dataString.append(sortedProperty.getValue().getValue());
                        dataString.append(".");
                    }
                }
            }
        }
        
        return dataString.toString();
    }

    /**
     * The general container flag implies the SSE, SSW and SSB configurations; an SSB configuration
     * implies SSW. SMSEC depends only on its own flag.
     */
    public static boolean containsDalvavioContainerGeneralConfig(ManagedObject managedObject) {
        // What counts as true is decided by BooleanParser on the stored property text.
        return BooleanParser.isValueTrue(managedObject.getPropertyValue(ManagedObjectPropertyKeys.SOPHOSCONTAINER_GENERAL_CONFIGURED));
    }

    public static boolean containsDalvavioContainerSseConfig(ManagedObject managedObject) {
        return containsDalvavioContainerGeneralConfig(managedObject)
            || BooleanParser.isValueTrue(managedObject.getPropertyValue(ManagedObjectPropertyKeys.SOPHOSCONTAINER_SSE_CONFIGURED));
    }

    public static boolean containsDalvavioContainerSswConfig(ManagedObject managedObject) {
        return containsDalvavioContainerGeneralConfig(managedObject)
            || BooleanParser.isValueTrue(managedObject.getPropertyValue(ManagedObjectPropertyKeys.SOPHOSCONTAINER_SSW_CONFIGURED))
            || containsDalvavioContainerSsbConfig(managedObject);
    }

    public static boolean containsDalvavioContainerSsbConfig(ManagedObject managedObject) {
        return containsDalvavioContainerGeneralConfig(managedObject)
            || BooleanParser.isValueTrue(managedObject.getPropertyValue(ManagedObjectPropertyKeys.SOPHOSCONTAINER_SSB_CONFIGURED));
    }

    public static boolean containsSmsecConfiguration(ManagedObject managedObject) {
        // The general flag has no effect here; only this key's own value decides.
        return BooleanParser.isValueTrue(managedObject.getPropertyValue(ManagedObjectPropertyKeys.SOPHOSCONTAINER_SMSEC_CONFIGURED));
    }

    /**
     * The legacy "AppRecommendedStatus" property wins over the managed flag whenever it is
     * present; a value that names no status counts as recommended.
     */
    public static AppRecommendedStatus determineAppRecommendedStatus(App app) {
        // valueOf needs the exact constant name, so "Recommended" with a capital letter falls back
        // to recommended.
        String legacyStatus = app.getPropertyValue("AppRecommendedStatus");
        if (legacyStatus != null) {
            try {
                return AppRecommendedStatus.valueOf(legacyStatus);
            } catch (IllegalArgumentException e) {
                return AppRecommendedStatus.recommended;
            }
        }
        // A null or false managed flag gives recommended; only Boolean.TRUE gives
        // recommended_managed.
        return Boolean.TRUE.equals(app.getManaged()) ? AppRecommendedStatus.recommended_managed : AppRecommendedStatus.recommended;
    }
}
