/*
 * Keeps app reputation lists stored and pushes their app entries into the Android, iOS and Windows
 * Phone profiles that reference them. On save of an existing list, the profiles found by two
 * property queries are merged into one set. Each profile's encrypted payload file is decrypted,
 * parsed, patched and then re-encrypted with a per-customer key. The profile's revision, checksum
 * and audit fields are then bumped. Delete refuses to remove a list while compliance criteria sets
 * or profiles still reference it. The loaders and writers always run as a pair, with a patch step
 * in between: load, change the parsed object, write.
 */
package com.dalvavio.mobilecontrol.server.appreputation;

import com.dalvavio.mobilecontrol.android.profile.Parameter;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToComplianceCriteriaSetException;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToProfileException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectPropertyKeys;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.SmSecScanner;
import com.dalvavio.mobilecontrol.server.sophoscontainer.smsec.android.SmSecConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.winphoneconfig.WindowsPhoneConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.apache.poi.util.IOUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Stateful bean with an extended persistence context, so entities it loads stay managed across
 * calls. Methods run without a transaction unless marked otherwise. Only save and delete open
 * their own new transaction, and changes made to managed entities are flushed when that
 * transaction commits.
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class AppReputationGateway implements Serializable {

    private static final long serialVersionUID = -2010519087227468857L;

    // The Windows Phone writer also uses this type for its XML payload, not only the smc profile
    // writer.
    public static final String MIMETYPE_SMCPROFILE = "application/xml";
    public static final String MIMETYPE_SMCPROFILE_V3 = "application/json";

    @Inject
    private Logger logger;

    // Extended context tied to this stateful bean's lifetime; cleared by find(Long) and destroy.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private ManagedObjectHandlerBean managedObjectHandlerBean;

    // Loads an app reputation by primary key after detaching everything this bean's context holds.
    public AppReputation find(Long appReputationId) {
        // Clearing first makes em.find read from the database instead of returning a cached,
        // possibly stale instance. It also detaches every entity loaded earlier by this bean, so
        // later changes to those objects are no longer tracked.
        em.clear();
        AppReputation result = em.find(AppReputation.class, appReputationId);
        // em.find returns null for an unknown id; it is turned into the same exception JPA uses
        // for an empty single-result query.
        if (result == null) {
            throw new NoResultException("could not select the appReputation. It does not exist");
        }
        return result;
    }

    // Looks up an app reputation through a named query bound with the id and the customer id,
    // without clearing the context.
    public AppReputation find(Long appReputationId, Long customerId) {
        TypedQuery<AppReputation> tq = em.createNamedQuery("AppReputation.get", AppReputation.class);
        tq.setParameter("param1", appReputationId);
        tq.setParameter("param2", customerId);

        // getSingleResult throws NoResultException when nothing matches and
        // NonUniqueResultException when more than one row does.
        return tq.getSingleResult();
    }

    // Inserts a new list, or updates an existing one and rewrites the payload of every profile
    // that references it. Everything runs in one new transaction, so an exception thrown by any
    // profile update stops the whole save.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(AppReputation appRep, String modifier) {
        // Runs before any write, so a duplicate name and platform for the customer aborts the save
        // before any profile is touched.
        validateUniqueness(appRep);

        // A null id marks a new entity; a new list cannot be referenced by any profile yet, so no
        // profile is processed.
        if (appRep.getAppReputationId() == null) {
            logger.info("save new " + appRep);
            appRep.setInsertedBy(modifier);
            em.persist(appRep);
        } else {
            logger.info("update " + appRep);
            // process all profiles that reference this appReputation
            Set<ManagedObject> managedObjectReferences = new HashSet<>(selectProfileReferences(appRep));
            managedObjectReferences.addAll(selectProfileReferencesForIosNetworkUsageRules(appRep));
            // Android and Windows Phone are exclusive branches; the iOS check is a separate if, so
            // an object gets at most one of the three updates.
            for (ManagedObject mO : managedObjectReferences) {
                if (mO instanceof AndroidProfile) {
                    //need to write the data into the config file
                    AndroidProfile androidProfile = (AndroidProfile) mO;
                        // The device and container configuration types hold an smc profile, and
                        // the SmSec type holds a JSON container. An Android profile of any other
                        // type gets no payload change, but still has its revision bumped and its
                        // checksum recomputed below.
                        if (AndroidProfileType.DEVICE_CONFIGURATION.equals(androidProfile.getAndroidProfileType())
                                || AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfile.getAndroidProfileType())) {
                            updateAndroidSmcProfilePayload(androidProfile, appRep);
                        } else if (AndroidProfileType.SMSEC_CONFIGURATION.equals(androidProfile.getAndroidProfileType())) {
                            updateAndroidSmSecProfilePayload(androidProfile, appRep);
                        }
                    //updates the database entity
                    androidProfile.setUpdatedBy(modifier);
                    androidProfile.setUpdateDate(new Date());
                    // Revision increments by one per save, e.g. 4 becomes 5, whether or not the
                    // payload actually changed.
                    androidProfile.setRevision(androidProfile.getRevision() + 1);
                    try {
                        // The checksum is computed after the new payload file and update fields
                        // are set, so it covers the updated state.
                        String checksum = ManagedObjectUtils.calculateObjectChecksum(androidProfile);
                        androidProfile.setChecksum(checksum);
                    } catch (NoSuchAlgorithmException e) {
                        throw new PersistenceOperationException("Could not generate checksum, algorithm unknown.", e);
                    }
                    // Recorded only after the profile entity itself was changed, so the stored
                    // revision matches the new payload.
                    managedObjectHandlerBean.createUpdateRevision(androidProfile);
                } else if (mO instanceof WindowsPhoneProfile) {
                    WindowsPhoneProfile wpProfile = (WindowsPhoneProfile) mO;
                    updateWinPhoneProfilePayload(wpProfile, appRep);
                    //updates the database entity
                    wpProfile.setUpdatedBy(modifier);
                    wpProfile.setUpdateDate(new Date());
                    wpProfile.setRevision(wpProfile.getRevision() + 1);
                    try {
                        String checksum = ManagedObjectUtils.calculateObjectChecksum(wpProfile);
                        wpProfile.setChecksum(checksum);
                    } catch (NoSuchAlgorithmException e) {
                        throw new PersistenceOperationException("Could not generate checksum, algorithm unknown.", e);
                    }
                    managedObjectHandlerBean.createUpdateRevision(wpProfile);
                }
                //update Ios Profiles
                if (mO instanceof IosProfile) {
                    IosProfile iosProfile = (IosProfile) mO;
                    updateIosProfilePayload(iosProfile, appRep);
                    //updates the database entity
                    iosProfile.setUpdatedBy(modifier);
                    iosProfile.setUpdateDate(new Date());
                    iosProfile.setRevision(iosProfile.getRevision() + 1);
                    try {
                        String checksum = ManagedObjectUtils.calculateObjectChecksum(iosProfile);
                        iosProfile.setChecksum(checksum);
                    } catch (NoSuchAlgorithmException e) {
                        throw new PersistenceOperationException("Could not generate checksum, algorithm unknown.", e);
                    }
                    managedObjectHandlerBean.createUpdateRevision(iosProfile);
                }
            }

            // No merge is called, so these changes reach the database only if appRep is managed by
            // this bean's extended context when the transaction commits.
            appRep.setUpdateDate(new Date());
            //updating instead of inserting
            appRep.setUpdatedBy(modifier);
        }
    }

    /**
     * Loading the smc profile from the MDMFile Object Stream.
     * @param profile
     * @return SMCProfile - object from the mdm file
     */
    public SMCProfile loadSmcProfile(AndroidProfile profile) {

        SMCProfile loadedProfile = null;
        MdmFileInputStream in = null;
        // Starts as an empty array so the finally block has something to wipe even when key
        // generation throws.
        byte decryptionKey[] = new byte[0];
        try {
            // read the smc configuration
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
            in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
            // Reads the whole decrypted stream into memory before parsing.
            byte[] data = IOUtils.toByteArray(in);

            // Importing the smc configuration
            Serializer serializer = new Persister();
            // Simple XML maps the decrypted bytes onto SMCProfile; a parse failure falls into the
            // catch below.
            loadedProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(data));

        } catch (Exception e) {
            // Every failure, from key generation to parsing, is wrapped in one
            // PersistenceOperationException, so callers never get null back.
            throw new PersistenceOperationException("Could not parse smc profile for android profile " + profile, e);
        } finally {
            // prevent key material from hanging in the heap to long
            if( decryptionKey != null) {
                // Zeroing runs on both success and failure; the key is regenerated on each call
                // instead of being cached.
                Arrays.fill(decryptionKey, (byte)0 );
            }
        }
        return loadedProfile;
    }

    /**
     * Loading the smsec profile from the MDMFile Object Stream.
     * @param profile
     * @return AppConfigurationContainerAndroid - object from the mdm file
     */
    public AppConfigurationContainerAndroid loadAndroidConfigurationContainer(AndroidProfile profile) {
        AppConfigurationContainerAndroid appConfigurationContainer = null;
        MdmFileInputStream in = null;
        byte decryptionKey[] = new byte[0];
        try {
            // read the smsec configuration
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
            in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
            // Same decrypt-and-read steps as loadSmcProfile; only the parse differs, as the bytes
            // are read as UTF-8 JSON.
            byte[] data = IOUtils.toByteArray(in);

            // Importing the app configuration container
            appConfigurationContainer = AppConfigurationContainer.fromJson(new String(data, "utf-8"), AppConfigurationContainerAndroid.class );
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not parse app config container for android profile " + profile, e);
        } finally {
            // prevent key material from hanging in the heap to long
            if( decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte)0 );
            }
        }
        return appConfigurationContainer;
    }

    /**
     * Loading the windowsphoneconfig profile from the MDMFile Object Stream.
     * @param profile
     * @return WindowsPhoneConfig - object from the mdm file
     */
    public WindowsPhoneConfig loadWinPhoneProfile(WindowsPhoneProfile profile) {
        WindowsPhoneConfig loadedProfile = null;
        MdmFileInputStream in = null;
        byte[] decryptionKey = new byte[0];
        try {
            // read the windowsphoneconfig configuration
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
            in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
            // The bytes are decoded as UTF-8 and parsed as XML into a WindowsPhoneConfig.
            byte[] data = IOUtils.toByteArray(in);

            // Importing the windowsphoneconfig configuration
            loadedProfile = WindowsPhoneConfig.fromXml(new String(data, "utf-8"));

        } catch (Exception e) {
            throw new PersistenceOperationException("Could not parse windowsPhoneConfig profile for windows phone profile " + profile, e);
        } finally {
            // prevent key material from hanging in the heap to long
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
        return loadedProfile;
    }


    /**
     * Loading the mobileconfig profile from the MDMFile Object Stream.
     * @param profile
     * @return MobileConfig - object from the mdm file
     */
    public MobileConfig loadIosProfile (IosProfile profile) {
        MobileConfig loadedProfile = null;
        MdmFileInputStream in = null;
        byte decryptionKey[] = new byte[0];
        try {
            // read the mobileconfig
            decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());
            in = new MdmFileInputStream(profile.getMdmFile(), decryptionKey, mdmSystemConfiguration.getAesInitVector());
            // The raw bytes are handed to MobileConfig.fromPlist without a string conversion.
            byte[] data = IOUtils.toByteArray(in);

            // Importing the mobileconfig
            loadedProfile = MobileConfig.fromPlist(data);

        } catch (Exception e) {
            throw new PersistenceOperationException("Could not parse mobileconfig for ios profile " + profile, e);
        } finally {
            // prevent key material from hanging in the heap to long
            if( decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte)0 );
            }
        }
        return loadedProfile;
    }

    /**
     * Writes the apps of the app reputation list into the SmSec scanner allow list
     * of the android profile, if the profile references this app reputation.
     * @param androidProfile
     * @param appRep
     */
    public void updateAndroidSmSecProfilePayload (AndroidProfile androidProfile, AppReputation appRep) {
        // The reference holds a single id compared as a whole string. With appRep id 42, only the
        // value "42" matches, and "142" does not.
        boolean smsecScannerReferenceFound = androidProfile.getPropertyValue("AppReputationIdForSmSec") != null &&
                androidProfile.getPropertyValue("AppReputationIdForSmSec").equals(appRep.getAppReputationId().toString());
        if (smsecScannerReferenceFound) {
            AppConfigurationContainerAndroid appConfigContainer = loadAndroidConfigurationContainer(androidProfile);
            AppReputationListJson appRepListJson = AppReputationUtils.loadAppReputationListJson(appRep);
            List<SmSecScanner.SmSecAllowListEntry> allowList = new ArrayList<>();
            // With a null list or no apps, the allow list stays empty and still replaces the
            // scanner's existing entries. Saving an emptied reputation list therefore clears the
            // allow list.
            if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
                AppReputationUtils.addAppReputationListToSmSecConfiguration(appRepListJson, allowList);
            }
            //make android specific stuff
            AppConfigurationAndroid appConfigurationAndroid = appConfigContainer.getConfiguration();
            SmSecConfigurationAndroid smSecConfigurationAndroid = appConfigurationAndroid.getSmSecConfiguration();
            SmSecScanner smSecScanner = smSecConfigurationAndroid.getScanner();
            // The scanner's old allow list is replaced, not merged, so entries added directly in
            // the profile are lost.
            smSecScanner.setAllowList(allowList);

            // The container is written back only when this profile references the list; otherwise
            // it is never loaded.
            writeSmSecProfileToAndroidProfile(androidProfile, appConfigContainer);

        }
    }


    /**
     * Writes the apps of the app reputation list into the matching sections of the
     * smc profile of the android profile, if the profile references this app reputation.
     * @param androidProfile
     * @param appRep
     */
    public void updateAndroidSmcProfilePayload(AndroidProfile androidProfile, AppReputation appRep) {
        // The profile is decrypted and parsed before the references are checked, so a broken
        // payload throws even for a profile that ends up unchanged.
        SMCProfile loadedProfile = loadSmcProfile(androidProfile);

        AppReputationListJson appRepListJson = AppReputationUtils.loadAppReputationListJson(appRep);

        boolean appControlReferenceFound = androidProfile.getPropertyValue("AppReputationIdForAppControl") != null &&
                androidProfile.getPropertyValue("AppReputationIdForAppControl").equals(appRep.getAppReputationId().toString());

        boolean appProtectionReferenceFound = androidProfile.getPropertyValue("AppReputationIdForAppProtection") != null &&
                androidProfile.getPropertyValue("AppReputationIdForAppProtection").equals(appRep.getAppReputationId().toString());

        boolean containerBlackWhiteListReferenceFound = androidProfile.getPropertyValue("AppReputationIdContainerBlackWhiteList") != null &&
                androidProfile.getPropertyValue("AppReputationIdContainerBlackWhiteList").equals(appRep.getAppReputationId().toString());

        boolean restrictionsBlackWhiteListReferenceFound = androidProfile.getPropertyValue("AppReputationIdRestrictionsBlackWhiteList") != null &&
                androidProfile.getPropertyValue("AppReputationIdRestrictionsBlackWhiteList").equals(appRep.getAppReputationId().toString());

        // Each of the four properties is compared as an exact id string. A profile can point
        // several of them at the same list, and then several section types are patched in one
        // pass.
        if (appControlReferenceFound || appProtectionReferenceFound || containerBlackWhiteListReferenceFound || restrictionsBlackWhiteListReferenceFound) {
            // Each section goes to at most one branch of the else-if chain. In the last condition
            // && binds tighter than ||, so it reads as (container reference and restrictionsKnox)
            // or (restrictions reference and restrictions).
            for (ProfileSection profileSection : loadedProfile.getProfileSections()) {
                ProfileSectionExtended pse = new ProfileSectionExtended(profileSection);
                // The blockList and appList sections are only filled when the parameter already
                // exists; the code never creates it.
                if (appControlReferenceFound && "applicationControl".equals(pse.getType())) {
                    if (pse.getParameter("blockList") != null) {
                        AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson, pse, "blockList");
                    }
                } else if (appProtectionReferenceFound && "appProtection".equals(pse.getType())){
                    if (pse.getParameter("appList") != null) {
                        AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(appRepListJson, pse, "appList");
                    }
                } else if (containerBlackWhiteListReferenceFound && "restrictionsKnox".equals(pse.getType()) ||
                        restrictionsBlackWhiteListReferenceFound && "restrictions".equals(pse.getType())) {

                    // use the black list if the section has one, otherwise the white list
                    String sectionParam = "addAppWhiteList";
                    // For the restrictions sections, the black list parameter wins when both
                    // parameters exist; otherwise the white list is written even if it is absent.
                    Parameter sectionParamBlacklist = pse.getParameter("addAppBlackList");
                    if (sectionParamBlacklist != null) {
                        sectionParam = "addAppBlackList";
                    }

                    try {
                        AppReputationUtils.addAppReputationListAsWhiteBlackListJsonToExtendedProfileSection(appRepListJson, pse, sectionParam);
                    } catch (Exception e) {
                        // Only this helper's failure gets its own message naming both the profile
                        // and the list; other helper failures go through as they are.
                        throw new PersistenceOperationException("Could not write JSON for white- / blacklist for android profile " + androidProfile + " and app reputation " + appRep, e);
                    }
                }
            }
            // One write-back covers all patched sections, and a new encrypted file replaces the
            // profile's file reference.
            writeSmcProfileToAndroidProfile(androidProfile, loadedProfile);
        }
    }

    /**
     * Writes the app identifiers of the app reputation list into the network usage rules
     * and the restrictions of the ios profile, if the profile references this app reputation.
     * @param iosProfile
     * @param appRep
     */
    public void updateIosProfilePayload (IosProfile iosProfile, AppReputation appRep){
        // Parses the payload up front, like the Android smc path, before it is known whether any
        // reference exists.
        MobileConfig loadedProfile = loadIosProfile(iosProfile);

        AppReputationListJson appRepListJson = AppReputationUtils.loadAppReputationListJson(appRep);

        // Network usage rules hold several ids in one semicolon-delimited value, so this uses a
        // contains check on ";id;". For id 42, the value ";7;42;" matches and ";142;" does not.
        boolean networkUsageRulesReferenceFound = iosProfile.getPropertyValue("AppReputationIdIosNetworkUsageRules") != null &&
                iosProfile.getPropertyValue("AppReputationIdIosNetworkUsageRules").contains(";"+ appRep.getAppReputationId().toString() + ";");

        // The restrictions reference is a single id compared as an exact string.
        boolean restrictionsBlackWhiteListFound = iosProfile.getPropertyValue("AppReputationIdIosRestrictionsBlackWhiteList") != null &&
                iosProfile.getPropertyValue("AppReputationIdIosRestrictionsBlackWhiteList").equals(appRep.getAppReputationId().toString());

        if(networkUsageRulesReferenceFound){
            String indexToAppGroupIds = iosProfile.getPropertyValue("AppReputationIdIosNetworkUsageRules");
            // String.split drops trailing empty strings, so ";7;42;" yields ["", "7", "42"].
            // Position 0 is the empty text before the first semicolon, and the loop skips it.
            String[] arrayOfIndexToAppGroupIds = indexToAppGroupIds.split(";");
                // The split position i is used directly as the application rule index. With ["",
                // "7", "42"] and id 42, i is 2, and application rule 2 gets the identifiers.
                for (int i = 1; i < arrayOfIndexToAppGroupIds.length; i++) {
                // Long.valueOf throws NumberFormatException for a non-numeric element, which stops
                // the whole save.
                if(appRep.getAppReputationId().equals(Long.valueOf(arrayOfIndexToAppGroupIds[i]))){

                    String[] tmpArrayForIds = AppReputationUtils.getAppidentifiersAsArray(appRepListJson);
                    // Each matching position is overwritten with the full identifier array, so an
                    // id listed twice updates two rules with the same apps.
                    loadedProfile.getNetworkUsageRules().getApplicationRules().get(i).setAppIdentifierMatches(tmpArrayForIds);

                    }
                }
            }
        if (restrictionsBlackWhiteListFound ) {
                // A non-null black list means the profile uses black list mode, and the black list
                // is replaced. Otherwise the white list is set, even if it was null before.
                if (loadedProfile.getRestrictions().getBlacklistedAppBundleIDs() != null ) {
                    loadedProfile.getRestrictions().setBlacklistedAppBundleIDs(AppReputationUtils.getAppidentifiersAsArray(appRepListJson));
                    } else{
                        loadedProfile.getRestrictions().setWhitelistedAppBundleIDs(AppReputationUtils.getAppidentifiersAsArray(appRepListJson));
                }

            }
            // Writes back only when at least one reference matched, so unrelated profiles keep
            // their existing file.
            if(networkUsageRulesReferenceFound || restrictionsBlackWhiteListFound){
            writeMobileConfigToIosProfile(iosProfile, loadedProfile);
            }
        }

    /**
     * Writes the app reputation list into the app restrictions of the windows phone
     * profile, if the profile references this app reputation.
     * @param wpProfile
     * @param appRep
     */
    public void updateWinPhoneProfilePayload(WindowsPhoneProfile wpProfile, AppReputation appRep) {
        // Parses before checking the reference, so a parse failure throws even for a profile that
        // would not change.
        WindowsPhoneConfig loadedProfile = loadWinPhoneProfile(wpProfile);

        AppReputationListJson appRepListJson = AppReputationUtils.loadAppReputationListJson(appRep);

        // The single id is compared as an exact string against the app restrictions property.
        boolean appRestrictionsReferenceFound = wpProfile.getPropertyValue("AppReputationIdForAppRestrictions") != null &&
                wpProfile.getPropertyValue("AppReputationIdForAppRestrictions").equals(appRep.getAppReputationId().toString());

        if (appRestrictionsReferenceFound) {
            // The helper gets the parsed config's app restrictions object and changes it in place
            // before the config is serialized.
            AppReputationUtils.addAppReputationListAsAppRestrictions(appRepListJson, loadedProfile.getAppRestrictions());
            writeWinPhoneProfileToWindowsPhoneProfile(wpProfile, loadedProfile);
        }

    }

    // Serializes the config to XML, encrypts it with the customer key and replaces the profile's
    // file, named after the profile with a .windowsphoneconfig suffix.
    public void writeWinPhoneProfileToWindowsPhoneProfile (WindowsPhoneProfile wpProfile, WindowsPhoneConfig loadedProfile){
        byte[] encryptionKey = null;
        try {
            // The text is encoded as UTF-8, matching the decoding in loadWinPhoneProfile.
            byte[] profileData = WindowsPhoneConfig.toXml(loadedProfile).getBytes("UTF-8");
            ByteArrayInputStream bis = new ByteArrayInputStream(profileData);
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(wpProfile.getCustomer().getCustomerId());
            // The file is stored with the application/xml type shared with the smc profile.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, wpProfile.getName() + ".windowsphoneconfig",
                    MIMETYPE_SMCPROFILE, encryptionKey, mdmSystemConfiguration.getAesInitVector());
            wpProfile.setMdmFile(mdmFile);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not write windows phone config profile for windows phone profile " + wpProfile, e);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
                // The key starts as null here, not an empty array, so the null check skips the
                // wipe when key generation failed.
                encryptionKey = null;
            }
        }
    }
    // Serializes the mobileconfig to a plist, encrypts it with the customer key and replaces the
    // profile's file with one named after the profile plus .mobileconfig.
    public void writeMobileConfigToIosProfile (IosProfile iosProfile, MobileConfig loadedProfile){
        byte[] encryptionKey = null;
        try {

            byte[] profileData = loadedProfile.toPlist().getBytes("UTF-8");
            ByteArrayInputStream bis = new ByteArrayInputStream(profileData);
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(iosProfile.getCustomer().getCustomerId());
            // Unlike the other writers, this one stores the file as application/octet-stream.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, iosProfile.getName() + ".mobileconfig",
                    "application/octet-stream", encryptionKey, mdmSystemConfiguration.getAesInitVector());
            iosProfile.setMdmFile(mdmFile);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not write ios mobile config profile for ios profile " + iosProfile, e);
        } finally {
            if( encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0 );
                encryptionKey = null;
            }
        }
    }

    // Writes the SMCProfile back through Simple XML into a new encrypted .smcprofile file that
    // replaces the profile's current one.
    public void writeSmcProfileToAndroidProfile (AndroidProfile androidProfile, SMCProfile loadedProfile){
        byte[] encryptionKey = null;
        try {

            Serializer serializer = new Persister();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole profile is serialized into memory before encryption; Simple XML errors end
            // up in the catch below.
            serializer.write(loadedProfile, out);

            ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(androidProfile.getCustomer().getCustomerId());
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, androidProfile.getName() + ".smcprofile",
                    MIMETYPE_SMCPROFILE, encryptionKey, mdmSystemConfiguration.getAesInitVector());
            androidProfile.setMdmFile(mdmFile);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not write smc profile for android profile " + androidProfile, e);
        } finally {
            if( encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0 );
                encryptionKey = null;
            }
        }
    }

    // Serializes the JSON container as UTF-8 and stores it as a new encrypted .json file of the
    // application/json type on the Android profile.
    public void writeSmSecProfileToAndroidProfile (AndroidProfile androidProfile, AppConfigurationContainerAndroid appConfigContainer){
        byte[] encryptionKey = null;
        try {

            ByteArrayInputStream bis = new ByteArrayInputStream(appConfigContainer.toJson().getBytes("UTF-8"));
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(androidProfile.getCustomer().getCustomerId());
            // The file name comes from the profile name, so renaming a profile changes the file
            // name on the next write.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, androidProfile.getName() + ".json",
                    MIMETYPE_SMCPROFILE_V3, encryptionKey, mdmSystemConfiguration.getAesInitVector());
            androidProfile.setMdmFile(mdmFile);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not write SmSec profile for android profile " + androidProfile, e);
        } finally {
            if( encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0 );
                encryptionKey = null;
            }
        }
    }


    // Deletes a list only when no compliance criteria set and no profile references it; otherwise
    // it throws before anything is removed.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(AppReputation appReputation, String modifier)
            throws ConcurrentModificationException, PersistenceOperationException,
            AppReputationIsAssignedToProfileException, AppReputationIsAssignedToComplianceCriteriaSetException {
        // The refresh below reloads the entity's state, including its compliance criteria, from
        // the database, so the check sees current links. JPA refresh requires the instance to be
        // managed by this context.
        logger.info("delete " + appReputation);

        // are there compliance criteria sets that reference this app group?
        em.refresh(appReputation);
        if (appReputation.getComplianceCriteria() != null &&
                !appReputation.getComplianceCriteria().isEmpty()) {
            throw new AppReputationIsAssignedToComplianceCriteriaSetException(appReputation.getClass().getSimpleName() +
                    " could not be deleted, it is assigned to " + appReputation.getComplianceCriteria().size() + " compliance criteria sets");
        }
        // are there android, ios or winphone profiles that reference this appReputation?
        int profileReferencesCount = countProfileReferences(appReputation);
        // The two counts are added up. The first matches exact id values and the second matches
        // semicolon-delimited id lists on iOS profiles.
        profileReferencesCount += countProfileReferencesForIosNetworkUsageRules(appReputation);
        if (profileReferencesCount > 0) {
            throw new AppReputationIsAssignedToProfileException(appReputation.getClass().getSimpleName() +
                    " could not be deleted, it is assigned to " + profileReferencesCount + " profiles");
        }

        //make sure we update the updatedBy field
        appReputation.setUpdatedBy(modifier);
        // The remove is flushed when the new transaction commits, after the updatedBy change.
        em.remove(appReputation);
    }

    // Counts Android, iOS and Windows Phone profiles in which one of the app reputation id
    // properties equals the id as a string.
    public int countProfileReferences(AppReputation appReputation) {
        TypedQuery<Number> tq = em.createNamedQuery("ManagedObjectProperty.CountManagedObjectByPropertyNameAndValue", Number.class);
        tq.setParameter("param1", ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES);
        tq.setParameter("param2", appReputation.getAppReputationId().toString());
        tq.setParameter("param3", Arrays.asList(ManagedObjectType.androidProfile, ManagedObjectType.iosProfile, ManagedObjectType.winphoneProfile));
        return tq.getSingleResult().intValue();
    }


    // Counts only iOS profiles whose property value contains the id between semicolons.
    public int countProfileReferencesForIosNetworkUsageRules(AppReputation appReputation) {
        TypedQuery<Number> tq = em.createNamedQuery("ManagedObjectProperty.CountManagedObjectLikePropertyNameAndValue", Number.class);
        tq.setParameter("param1", ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES);
        // The LIKE pattern needs semicolons on both sides. For id 42 it is "%;42;%", which matches
        // ";7;42;" but not ";142;" or a bare "42".
        tq.setParameter("param2", "%;"+appReputation.getAppReputationId().toString() + ";%");
        tq.setParameter("param3", Arrays.asList(ManagedObjectType.iosProfile));
        return tq.getSingleResult().intValue();
    }


    // Selects the profiles found by the same exact-match criteria as countProfileReferences; save
    // uses them to choose which profiles to update.
    public List<ManagedObject> selectProfileReferences(AppReputation appReputation) {
        TypedQuery<ManagedObject> tq = em.createNamedQuery("ManagedObjectProperty.SelectManagedObjectsByPropertyNameAndValue", ManagedObject.class);
        tq.setParameter("param1", ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES);
        tq.setParameter("param2", appReputation.getAppReputationId().toString());
        tq.setParameter("param3", Arrays.asList(ManagedObjectType.androidProfile, ManagedObjectType.iosProfile, ManagedObjectType.winphoneProfile));
        return tq.getResultList();
    }

    // Same semicolon-delimited LIKE match as the count method, but here the result is filtered to
    // all three profile types, not only iOS.
    public List<ManagedObject> selectProfileReferencesForIosNetworkUsageRules(AppReputation appReputation) {
        TypedQuery<ManagedObject> tq = em.createNamedQuery("ManagedObjectProperty.SelectManagedObjectsLikePropertyNameAndValue", ManagedObject.class);
        tq.setParameter("param1", ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES);
        tq.setParameter("param2", "%;"+appReputation.getAppReputationId().toString() + ";%");
        tq.setParameter("param3", Arrays.asList(ManagedObjectType.androidProfile, ManagedObjectType.iosProfile, ManagedObjectType.winphoneProfile));
        return tq.getResultList();
    }


    // Marks the end of the stateful bean's life; clearing detaches every entity still held in the
    // extended context.
    @Remove
    public void destroy() {
        em.clear();
    }

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    protected void validateUniqueness(AppReputation appRep) {
        // The query returns every list with the same name, platform and customer, including the
        // entity itself once it has been stored.
        List<AppReputation> checkResult = loadEqualityList(appRep);
        if (appRep.getAppReputationId() == null) {
            // check for new appReputation
            if (!(checkResult == null || checkResult.isEmpty())) {
                throw new NonUniqueResultException(
                        "an appReputation with combination of name \"" + appRep.getName()
                                + "\" and platform \"" + appRep.getPlatform()
                                + "\" already exists for this customer");
            }
        } else {
            // For an existing entity, a match is allowed only when it is the same row. For
            // example, saving id 5 while rows 5 and 9 share its name and platform throws because
            // of row 9.
            if (!checkResult.isEmpty()) {
                // check if it's the same element
                for (AppReputation tmp : checkResult) {
                    // Ids are compared with equals, so two Long objects holding the same value
                    // count as the same entity.
                    if (!tmp.getAppReputationId().equals(appRep.getAppReputationId())) {
                        throw new NonUniqueResultException(
                                "a appReputation with combination of name \""
                                        + appRep.getName() + "\" and platform \""
                                        + appRep.getPlatform() + "\" already exists for this customer");
                    }
                }
            }
        }
    }

    // Finds lists with the same name, platform and customer; the customer on appRep must be set,
    // since its id is read here.
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    protected List<AppReputation> loadEqualityList(AppReputation appRep) {

        TypedQuery<AppReputation> checkQuery = em.createNamedQuery(
                "AppReputation.find_all_for_name_and_platform_and_customer",
                AppReputation.class);
        checkQuery.setParameter("param1", appRep.getName());
        checkQuery.setParameter("param2", appRep.getPlatform());
        checkQuery.setParameter("param3", appRep.getCustomer().getCustomerId());

        return checkQuery.getResultList();
    }
}
