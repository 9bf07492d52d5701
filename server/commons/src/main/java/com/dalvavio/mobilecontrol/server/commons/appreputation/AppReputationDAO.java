package com.dalvavio.mobilecontrol.server.commons.appreputation;

import com.dalvavio.mobilecontrol.server.appreputation.AppReputationListJson;
import com.dalvavio.mobilecontrol.android.profile.Parameter;
import com.dalvavio.mobilecontrol.android.profile.ProfileSection;
import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToComplianceCriteriaSetException;
import com.dalvavio.mobilecontrol.server.exception.AppReputationIsAssignedToProfileException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectHandlerBean;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectPropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.FileSegment;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3ObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.ProfileSectionExtended;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.winphone.WindowsPhoneConfig;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.android.AppConfigurationAndroid;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.SmSecScanner;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.smsec.android.SmSecConfigurationAndroid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * DAO for AppReputation entities.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class AppReputationDAO extends AbstractDAO<AppReputation> {
    private static final Logger LOGGER_SUB = Logger.getLogger(AppReputationDAO.class);

    // MIME type stored with SMC profile payloads, which are XML.
    public static final String MIMETYPE_SMCPROFILE = "application/xml";
    // MIME type stored with SmSec app configuration containers, which are JSON.
    public static final String MIMETYPE_SMCPROFILE_V3 = "application/json";

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private ManagedObjectHandlerBean managedObjectHandlerBean;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    protected S3ObjectDAO s3ObjectDAO;

    /**
     * Gets the app reputation object of the given id and customer.
     *
     * @param appReputationId The id of the app reputation object within the database
     * @param customerId The customer id
     * @param collectionsToFetch The collections to be fetched eagerly
     * @return the AppReputation object
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public AppReputation find(Long appReputationId, Long customerId, Object... collectionsToFetch) throws PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        // The query is scoped by customer as well as id, so an id belonging to another customer is
        // not returned.
        TypedQuery<AppReputation> tq = em.createNamedQuery("AppReputation.get", AppReputation.class);
        tq.setParameter("param1", appReputationId);
        tq.setParameter("param2", customerId);
        return getByTypedQuery(tq, collectionsToFetch);
    }

    /**
     * Saves the app reputation object parameter in the database
     *
     * @param appRep given app reputation object
     * @param modifier given user or service principal that creates, modifies
     * @return saved app reputation object
     * @throws PersistenceOperationException object could not be persisted
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public AppReputation save(AppReputation appRep, String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        // Uniqueness of name, platform and customer is checked for both insert and update, before
        // anything is written.
        validateUniqueness(appRep);

        // A null id means a new entity. Any non-null id takes the update path and rewrites
        // referencing profiles.
        if (appRep.getAppReputationId() == null) {
            // insert
            LOGGER_SUB.info("save new " + appRep);
            setInsertInfo(appRep, modifier);
            em.persist(appRep);
            // The same instance is returned; its generated id may not be set until the persistence
            // context is flushed.
            return appRep;
        } else {
            // update
            LOGGER_SUB.info("update " + appRep);
            // A profile can be found by both the exact-value query and the LIKE query. The set
            // merges those duplicates so each profile is rewritten and gets its revision bumped
            // only once per save. The iteration order of the set is not defined.
            Set<ManagedObject> managedObjectReferences = new HashSet<>(selectProfileReferences(appRep));
            managedObjectReferences.addAll(selectProfileReferencesForIosNetworkUsageRules(appRep));
            // A missing digest algorithm for the profile checksums aborts the save.
            try {
            for (ManagedObject mO : managedObjectReferences) {
                if (mO instanceof AndroidProfile) {
                    AndroidProfile androidProfile = (AndroidProfile) mO;

                    // These three profile types carry an SMC profile payload. SmSec profiles carry
                    // a JSON container instead, and other types get no payload change.
                    if (AndroidProfileType.DEVICE_CONFIGURATION.equals(androidProfile.getAndroidProfileType()) ||
                            AndroidProfileType.CONTAINER_CONFIGURATION.equals(androidProfile.getAndroidProfileType()) ||
                            AndroidProfileType.ANDROID_FOR_WORK_DEVICE_OWNER_CONFIGURATION.equals(androidProfile.getAndroidProfileType())) {
                        updateAndroidSmcProfilePayload(androidProfile, appRep);
                    } else if (AndroidProfileType.SMSEC_CONFIGURATION.equals(androidProfile.getAndroidProfileType())) {
                        updateAndroidSmSecProfilePayload(androidProfile, appRep);
                    }

                    // This runs after the payload update so that it acts on the MdmFile the update
                    // just set. Other Android profile types skip the payload change but still
                    // reach this step.
                    handleS3Uploads(androidProfile);

                    androidProfile.setUpdatedBy(modifier);
                    androidProfile.setUpdateDate(new Date());
                    // The revision is bumped and a new revision is created for every referencing
                    // profile. This happens even when the update method found no matching property
                    // and left the payload unchanged.
                    androidProfile.setRevision(androidProfile.getRevision() + 1);
                    // The checksum is computed last, after the payload, the S3 handling, the
                    // update info and the revision are set. Any of those values it covers are
                    // therefore the new ones.
                    String checksum = ManagedObjectUtils.calculateObjectChecksum(androidProfile);
                    androidProfile.setChecksum(checksum);
                    managedObjectHandlerBean.createUpdateRevision(androidProfile);
                } else if (mO instanceof WindowsPhoneProfile) {
                    WindowsPhoneProfile wpProfile = (WindowsPhoneProfile) mO;

                    updateWinPhoneProfilePayload(wpProfile, appRep);

                    handleS3Uploads(wpProfile);

                    wpProfile.setUpdatedBy(modifier);
                    wpProfile.setUpdateDate(new Date());
                    wpProfile.setRevision(wpProfile.getRevision() + 1);
                    String checksum = ManagedObjectUtils.calculateObjectChecksum(wpProfile);
                    wpProfile.setChecksum(checksum);
                    managedObjectHandlerBean.createUpdateRevision(wpProfile);
                }

                // This is a separate if rather than part of the else-if chain above, so it is
                // checked for every object, including ones that took an earlier branch.
                if (mO instanceof IosProfile) {
                    IosProfile iosProfile = (IosProfile) mO;

                    updateIosProfilePayload(iosProfile, appRep);

                    handleS3Uploads(iosProfile);

                    iosProfile.setUpdatedBy(modifier);
                    iosProfile.setUpdateDate(new Date());
                    iosProfile.setRevision(iosProfile.getRevision() + 1);
                    String checksum = ManagedObjectUtils.calculateObjectChecksum(iosProfile);
                    iosProfile.setChecksum(checksum);
                    managedObjectHandlerBean.createUpdateRevision(iosProfile);
                }
            }
            } catch (NoSuchAlgorithmException e) {
                throw new PersistenceOperationException("Could not generate checksum, algorithm unknown.", e);
            }
            // The app reputation itself is merged only after all referencing profiles have been
            // updated, so all of it happens in the same transaction as save.
            return mergeWithUpdateInfoAndExceptionHandling(appRep, modifier);
        }
    }

    /**
     * Handles the S3 Uploads for the given managed object
     * @param managedObject The managed object to load and save the s3 information
     */
    protected void handleS3Uploads(ManagedObject managedObject) {
        // The file segments are taken off the managed object first, and only then handed to the S3
        // DAO together with the object.
        FileSegment fileSegment = ManagedObjectUtils.removeFileSegments(managedObject);
        s3ObjectDAO.saveS3ObjectFromManagedObject(managedObject, fileSegment);
    }

    /**
     * Saves the given object in the database
     *
     * @param appRep given app reputation object
     * @param modifier given user or service principal that creates, modifies
     * @return id of saved app reputation object
     * @throws PersistenceOperationException object could not be persisted
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Long saveAndGetId(AppReputation appRep, String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        save(appRep, modifier);
        // The flush forces the insert to happen now, so the generated id is available before the
        // method returns.
        em.flush(); // to get the appReputation id
        return appRep.getAppReputationId();
    }

    /**
     * Loads the smc profile from the android profile
     *
     * @param profile The android profile
     * @return the smc profile of the android profile
     * @throws PersistenceOperationException exception
     */
    public SMCProfile loadSmcProfile(AndroidProfile profile) throws PersistenceOperationException {
        if (profile == null) {
            throw new PersistenceOperationException("AndroidProfile is null");
        }

        SMCProfile loadedProfile = null;

        // The key is generated before the try block. The finally block zeroes it after the read,
        // whether the read or the parse succeeds or fails.
        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

        try (MdmFileInputStream in = new MdmFileInputStream(profile.getCustomer(), profile.getMdmFile(), decryptionKey)) {
            // The whole decrypted file is read into memory before parsing.
            byte[] data = IOUtils.toByteArray(in);

            Serializer serializer = new Persister();
            // The SMC profile payload is XML read with Simple XML; the same format is written back
            // in writeSmcProfileToAndroidProfile.
            loadedProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not parse smc profile for android profile " + profile, e);
        } finally {
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
        return loadedProfile;
    }

    /**
     * Loads the appConfigContainer from the android profile
     *
     * @param profile The android profile
     * @return the appConfigContainer of the android profile
     * @throws PersistenceOperationException
     */
    public AppConfigurationContainerAndroid loadAndroidConfigurationContainer(AndroidProfile profile) throws PersistenceOperationException {
        if (profile == null) {
            throw new PersistenceOperationException("AndroidProfile is null");
        }

        AppConfigurationContainerAndroid appConfigurationContainer = null;

        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

        try (MdmFileInputStream in = new MdmFileInputStream(profile.getCustomer(), profile.getMdmFile(), decryptionKey)) {
            byte[] data = IOUtils.toByteArray(in);

            // The container payload is JSON decoded as UTF-8. It is written back in the same form
            // by writeSmSecProfileToAndroidProfile.
            appConfigurationContainer =
                    AppConfigurationContainer.fromJson(new String(data, StandardCharsets.UTF_8), AppConfigurationContainerAndroid.class);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not parse app config container for android profile " + profile, e);
        } finally {
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
        return appConfigurationContainer;
    }

    /**
     * Loads the winPhone profile from the windows phone profile
     *
     * @param profile The windows phone profile
     * @return the winPhone profile ( as WindowsPhoneConfig ) of the windows phone profile
     * @throws PersistenceOperationException exception
     */
    public WindowsPhoneConfig loadWinPhoneProfile(WindowsPhoneProfile profile) throws PersistenceOperationException {
        if (profile == null) {
            throw new PersistenceOperationException("WindowsPhoneProfile is null");
        }

        WindowsPhoneConfig loadedProfile = null;

        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

        try (MdmFileInputStream in = new MdmFileInputStream(profile.getCustomer(), profile.getMdmFile(), decryptionKey)) {
            byte[] data = IOUtils.toByteArray(in);
            // The Windows Phone payload is XML decoded as UTF-8. It is written back the same way
            // in writeWinPhoneProfileToWindowsPhoneProfile.
            loadedProfile = WindowsPhoneConfig.fromXml(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not parse windowsPhoneConfig profile for windows phone profile " + profile, e);
        } finally {
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
        return loadedProfile;
    }

    /**
     * Loads the iosProfile from the ios profile
     *
     * @param profile The ios profile
     * @return the mobileConfig of the ios profile
     * @throws PersistenceOperationException exception
     */
    public MobileConfig loadIosProfile(IosProfile profile) throws PersistenceOperationException {
        if (profile == null) {
            throw new PersistenceOperationException("iosProfile is null");
        }

        MobileConfig loadedProfile = null;

        byte[] decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(profile.getCustomer().getCustomerId());

        try (MdmFileInputStream in = new MdmFileInputStream(profile.getCustomer(), profile.getMdmFile(), decryptionKey)) {
            byte[] data = IOUtils.toByteArray(in);
            // The plist is parsed from the raw bytes without first decoding them as a string.
            loadedProfile = MobileConfig.fromPlist(data);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not parse mobileconfig for ios profile " + profile, e);
        } finally {
            if (decryptionKey != null) {
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
        return loadedProfile;
    }

    /**
     * Update the SMSec profile after changes of the application group linked to the profile
     *
     * @param androidProfile a given android profile which holds the smsec configuration
     * @param appRep         the given app reputation object
     */
    public void updateAndroidSmSecProfilePayload(AndroidProfile androidProfile, AppReputation appRep) {

        // check AppReputationIdForSmSec is set and if it corresponds to given app reputation object
        boolean smsecScannerReferenceFound = (androidProfile.getPropertyValue("AppReputationIdForSmSec") != null && androidProfile.getPropertyValue("AppReputationIdForSmSec").equals(appRep.getAppReputationId().toString()));

        // The property holds a single id compared by exact string equality. Without a match the
        // payload is neither loaded nor rewritten.
        if (smsecScannerReferenceFound) {
            // load the app config container for the given android app reputation
            AppConfigurationContainerAndroid appConfigContainer = loadAndroidConfigurationContainer(androidProfile);

            // load the android app reputation list json and create an app list
            AppReputationListJson appRepListJson = AppReputationUtils.loadAppReputationListJson(appRep);

            // The allow list is always replaced. If the app list JSON is null or has no apps, the
            // scanner ends up with an empty list rather than keeping its old entries.
            List<SmSecScanner.SmSecAllowListEntry> allowList = new ArrayList<>();
            if (appRepListJson != null && !appRepListJson.getApps().isEmpty()) {
                AppReputationUtils.addAppReputationListToSmSecConfiguration(appRepListJson, allowList);
            }
            // The container must hold a configuration, an SmSec configuration and a scanner; a
            // missing one throws NullPointerException here.
            AppConfigurationAndroid appConfigurationAndroid = appConfigContainer.getConfiguration();
            SmSecConfigurationAndroid smSecConfigurationAndroid = appConfigurationAndroid.getSmSecConfiguration();
            SmSecScanner smSecScanner = smSecConfigurationAndroid.getScanner();
            smSecScanner.setAllowList(allowList);

            writeSmSecProfileToAndroidProfile(androidProfile, appConfigContainer);
        }
    }

    /**
     * Update the SMC profile after changes of the application group linked to the profile
     *
     * @param androidProfile a given android profile
     * @param appRep         the given app reputation object
     */
    public void updateAndroidSmcProfilePayload(AndroidProfile androidProfile, AppReputation appRep) {
        SMCProfile loadedProfile = loadSmcProfile(androidProfile);
        AppReputationListJson appRepListJson = AppReputationUtils.loadAppReputationListJson(appRep);

        // check for which field the app reputation reference exists
        boolean appControlReferenceFound = (androidProfile.getPropertyValue("AppReputationIdForAppControl") != null && androidProfile.getPropertyValue("AppReputationIdForAppControl").equals(appRep.getAppReputationId().toString()));
        boolean appProtectionReferenceFound = (androidProfile.getPropertyValue("AppReputationIdForAppProtection") != null && androidProfile.getPropertyValue("AppReputationIdForAppProtection").equals(appRep.getAppReputationId().toString()));
        boolean containerBlackWhiteListReferenceFound = (androidProfile.getPropertyValue("AppReputationIdContainerBlackWhiteList") != null && androidProfile.getPropertyValue("AppReputationIdContainerBlackWhiteList").equals(appRep.getAppReputationId().toString()));
        boolean restrictionsBlackWhiteListReferenceFound = (androidProfile.getPropertyValue("AppReputationIdRestrictionsBlackWhiteList") != null && androidProfile.getPropertyValue("AppReputationIdRestrictionsBlackWhiteList").equals(appRep.getAppReputationId().toString()));
        boolean restrictionsAfwPermittedServicesFound = (androidProfile.getPropertyValue("AppReputationIdAfwPermittedAccessibilityServices") != null && androidProfile.getPropertyValue("AppReputationIdAfwPermittedAccessibilityServices").equals(appRep.getAppReputationId().toString()));
        boolean kioskModeAfwAppGroupFound = (androidProfile.getPropertyValue("AppReputationIdAfwKioskMode") != null && androidProfile.getPropertyValue("AppReputationIdAfwKioskMode")
                .equals(appRep.getAppReputationId().toString()));

        // if there was a reference found for any of these fields, the profile needs to be updated
        if (appControlReferenceFound || appProtectionReferenceFound || containerBlackWhiteListReferenceFound ||
                restrictionsBlackWhiteListReferenceFound || restrictionsAfwPermittedServicesFound || kioskModeAfwAppGroupFound) {
            // let's look at every section and check if it's type corresponds to any found reference
            for (ProfileSection profileSection : loadedProfile.getProfileSections()) {
                ProfileSectionExtended pse = new ProfileSectionExtended(profileSection);
                // Each section takes at most one branch of this chain. A section whose target
                // parameter is missing is left unchanged.
                if (appControlReferenceFound && "applicationControl".equals(pse.getType())) {
                    if (pse.getParameter("blockList") != null) {
                        AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(
                                appRepListJson, pse, "blockList");
                    }

                } else if (appProtectionReferenceFound && "appProtection".equals(pse.getType())) {
                    if (pse.getParameter("appList") != null) {
                        AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(
                                appRepListJson, pse, "appList");
                    }

                } else if (restrictionsAfwPermittedServicesFound && "afw_do".equals(pse.getType())) {
                    if (pse.getParameter("setPermittedAccessibilityServices") != null) {
                        AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(
                                appRepListJson, pse, "setPermittedAccessibilityServices");
                    }
                } else if (kioskModeAfwAppGroupFound && "kioskmode".equals(pse.getType())) {
                    if (pse.getParameter("kioskAppGroup") != null) {
                        AppReputationUtils.addAppReputationListAsAppDescriptionListToExtendedProfileSection(
                                appRepListJson, pse, "kioskAppGroup");
                    }
                } else if ((containerBlackWhiteListReferenceFound && "restrictionsKnox".equals(pse.getType())) ||
                        (restrictionsBlackWhiteListReferenceFound && "restrictions".equals(pse.getType()))) {
                    // The whitelist parameter is the default. If the section has a blacklist
                    // parameter, the list is written there instead. If the section has neither,
                    // the list is still written under the whitelist name.
                    String sectionParam = "addAppWhiteList";
                    Parameter sectionParamBlacklist = pse.getParameter("addAppBlackList");
                    if (sectionParamBlacklist != null) {
                        sectionParam = "addAppBlackList";
                    }
                    try {
                        AppReputationUtils.addAppReputationListAsWhiteBlackListJsonToExtendedProfileSection(
                                appRepListJson, pse, sectionParam);
                    } catch (Exception e) {
                        throw new PersistenceOperationException(
                                "Could not write JSON for white- / blacklist for android profile " +
                                        androidProfile + " and app reputation " + appRep, e);
                    }
                }
            }

            // The payload is rewritten only when at least one reference matched; otherwise the
            // profile keeps its current MdmFile.
            writeSmcProfileToAndroidProfile(androidProfile, loadedProfile);
        }
    }

    /**
     * Updates the ios profile because of changes in the application group
     *
     * @param iosProfile a given ios profile
     * @param appRep     the given app reputation object
     */
    public void updateIosProfilePayload(IosProfile iosProfile, AppReputation appRep) {
        MobileConfig loadedProfile = loadIosProfile(iosProfile);
        AppReputationListJson appRepListJson = AppReputationUtils.loadAppReputationListJson(appRep);

        // check for which field the app reputation reference exists
        boolean networkUsageRulesReferenceFound = (iosProfile.getPropertyValue("AppReputationIdIosNetworkUsageRules") != null && iosProfile.getPropertyValue("AppReputationIdIosNetworkUsageRules").contains(";" + appRep.getAppReputationId().toString() + ";"));
        boolean restrictionsBlackWhiteListFound = (iosProfile.getPropertyValue("AppReputationIdIosRestrictionsBlackWhiteList") != null && iosProfile.getPropertyValue("AppReputationIdIosRestrictionsBlackWhiteList").equals(appRep.getAppReputationId().toString()));

        if (networkUsageRulesReferenceFound) {
            String indexToAppGroupIds = iosProfile.getPropertyValue("AppReputationIdIosNetworkUsageRules");
            // The property holds ids wrapped in semicolons, e.g. ";7;12;". Splitting that gives
            // "", "7", "12", because trailing empty strings are dropped and the leading empty one
            // stays. That is why the loop starts at 1.
            String[] arrayOfIndexToAppGroupIds = indexToAppGroupIds.split(";");

            // starting with 1
            for (int i = 1; i < arrayOfIndexToAppGroupIds.length; i++) {
                // The array position i is used directly as the index into the application rules,
                // so id 12 in ";7;12;" updates the rule at index 2. A non-numeric entry makes
                // Long.valueOf throw NumberFormatException, and that exception is not wrapped.
                if (appRep.getAppReputationId().equals(Long.valueOf(arrayOfIndexToAppGroupIds[i]))) {
                    String[] tmpArrayForIds = AppReputationUtils.getAppidentifiersAsArray(appRepListJson);
                    // If the property lists more positions than there are rules, get(i) throws
                    // IndexOutOfBoundsException. An id that appears at several positions updates
                    // each of those rules.
                    loadedProfile.getNetworkUsageRules().getApplicationRules().get(i).setAppIdentifierMatches(tmpArrayForIds);
                }
            }
        }
        if (restrictionsBlackWhiteListFound) {
            // The existing field decides the mode: a non-null blacklist gets the list, and
            // otherwise the whitelist does.
            if (loadedProfile.getRestrictions().getBlacklistedAppBundleIDs() != null) {
                loadedProfile.getRestrictions().setBlacklistedAppBundleIDs(AppReputationUtils.getAppidentifiersAsArray(appRepListJson));
            } else {
                loadedProfile.getRestrictions().setWhitelistedAppBundleIDs(AppReputationUtils.getAppidentifiersAsArray(appRepListJson));
            }
        }

        // The MdmFile is replaced only when one of the two references matched.
        if (networkUsageRulesReferenceFound || restrictionsBlackWhiteListFound) {
            writeMobileConfigToIosProfile(iosProfile, loadedProfile);
        }
    }

    /**
     * Updates the windows phone profile because of changes in the application group
     *
     * @param wpProfile a given windows phone profile
     * @param appRep    the given app reputation object
     */
    public void updateWinPhoneProfilePayload(WindowsPhoneProfile wpProfile, AppReputation appRep) {
        WindowsPhoneConfig loadedProfile = loadWinPhoneProfile(wpProfile);
        AppReputationListJson appRepListJson = AppReputationUtils.loadAppReputationListJson(appRep);

        // check for which field the app reputation reference exists
        boolean appRestrictionsReferenceFound = (wpProfile.getPropertyValue("AppReputationIdForAppRestrictions") != null && wpProfile.getPropertyValue("AppReputationIdForAppRestrictions").equals(appRep.getAppReputationId().toString()));

        // The property holds a single id compared by exact equality; without a match the profile
        // file is left as it is.
        if (appRestrictionsReferenceFound) {
            AppReputationUtils.addAppReputationListAsAppRestrictions(appRepListJson, loadedProfile.getAppRestrictions());

            writeWinPhoneProfileToWindowsPhoneProfile(wpProfile, loadedProfile);
        }
    }

    /**
     * Writes the windows phone profile to the profile entity
     *
     * @param wpProfile     the given windows phone profile as entity
     * @param loadedProfile the windows phone profile ( as WindowsPhoneConfig )
     */
    public void writeWinPhoneProfileToWindowsPhoneProfile(WindowsPhoneProfile wpProfile, WindowsPhoneConfig loadedProfile) {
        byte[] encryptionKey = null;
        ByteArrayInputStream bis = null;
        try {
            byte[] profileData = WindowsPhoneConfig.toXml(loadedProfile).getBytes(StandardCharsets.UTF_8);
            bis = new ByteArrayInputStream(profileData);
            // The key is generated inside the try block. If the XML conversion fails first, the
            // key stays null and the finally block has nothing to zero.
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(wpProfile.getCustomer().getCustomerId());
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, wpProfile.getName() + ".windowsphoneconfig", "application/xml", encryptionKey, systemProperties.isCentralBackend());
            wpProfile.setMdmFile(mdmFile);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not write windows phone config profile for windows phone profile " + wpProfile, e);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
                encryptionKey = null;
            }
            // The stream is created inside the try block, so it may still be null here.
            // closeQuietly tolerates that.
            IOUtils.closeQuietly(bis);
        }
    }

    /**
     * Writes the mobileconfig object of the ios profile entity
     *
     * @param iosProfile    the given ios profile as entity
     * @param loadedProfile the mobileconfig object
     */
    public void writeMobileConfigToIosProfile(IosProfile iosProfile, MobileConfig loadedProfile) {
        if (iosProfile == null) {
            throw new PersistenceOperationException("iosProfile is null");
        }
        if (loadedProfile == null) {
            throw new PersistenceOperationException("mobileConfig is null");
        }
        byte[] encryptionKey = null;
        // This conversion runs before the try block, so an exception from toPlist is not wrapped
        // in PersistenceOperationException.
        byte[] profileData = loadedProfile.toPlist().getBytes(StandardCharsets.UTF_8);
        try (ByteArrayInputStream bis = new ByteArrayInputStream(profileData)) {
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(iosProfile.getCustomer().getCustomerId());
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, iosProfile.getName() + ".mobileconfig", "application/octet-stream", encryptionKey, systemProperties.isCentralBackend());
            iosProfile.setMdmFile(mdmFile);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not write ios mobile config profile for ios profile " + iosProfile, e);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
                encryptionKey = null;
            }
        }
    }

    /**
     * Writes the smc profile to the android profile entity
     *
     * @param androidProfile    The android profile entity
     * @param loadedProfile The smc profile of the android profile
     * @throws PersistenceOperationException exception
     */
    public void writeSmcProfileToAndroidProfile(AndroidProfile androidProfile, SMCProfile loadedProfile) {
        if (androidProfile == null) {
            throw new PersistenceOperationException("AndroidProfile is null");
        }

        // The key is generated before the try block, and the finally block zeroes it whether
        // serialization succeeds or fails.
        byte[] encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(androidProfile.getCustomer().getCustomerId());
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Serializer serializer = new Persister();

            serializer.write(loadedProfile, out);

            ByteArrayInputStream bis = new ByteArrayInputStream(out.toByteArray());
            // SMC payloads keep the ".smcprofile" name with the XML MIME type. SmSec payloads use
            // ".json" with the JSON type.
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, androidProfile.getName() + ".smcprofile", MIMETYPE_SMCPROFILE, encryptionKey, systemProperties.isCentralBackend());
            androidProfile.setMdmFile(mdmFile);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not write smc profile for android profile " + androidProfile, e);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
                encryptionKey = null;
            }
        }
    }

    /**
     * Writes the SmSec profile to the android profile
     *
     * @param androidProfile The android profile entity
     * @param appConfigContainer The profile payload
     * @throws PersistenceOperationException
     */
    public void writeSmSecProfileToAndroidProfile(AndroidProfile androidProfile, AppConfigurationContainerAndroid appConfigContainer) {
        byte[] encryptionKey = null;
        // An exception from toJson in the resource header is still caught below. The key is still
        // null at that point, so the finally block skips zeroing it.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(appConfigContainer.toJson().getBytes(StandardCharsets.UTF_8))) {
            encryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(androidProfile.getCustomer().getCustomerId());
            MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bis, androidProfile.getName() + ".json", MIMETYPE_SMCPROFILE_V3, encryptionKey, systemProperties.isCentralBackend());
            androidProfile.setMdmFile(mdmFile);
        } catch (Exception e) {
            throw new PersistenceOperationException("Could not write SmSec profile for android profile " + androidProfile, e);
        } finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte) 0);
                encryptionKey = null;
            }
        }
    }

    /**
     * Deletes the given object from the database
     *
     * @param appReputation given app reputation object
     * @param modifier given user or service principal that deletes
     * @throws PersistenceOperationException
     * @throws ConcurrentModificationException
     * @throws ObjectNotFoundException
     * @throws AppReputationIsAssignedToProfileException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(final AppReputation appReputation, String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException, AppReputationIsAssignedToProfileException, AppReputationIsAssignedToComplianceCriteriaSetException {
        LOGGER_SUB.info("delete " + appReputation);
        // The entity is reloaded by id with its compliance criteria fetched. The check therefore
        // uses the stored state, not the possibly stale object that was passed in.
        AppReputation appReputationToBeDeleted = getById(appReputation.getAppReputationId(), AppReputation_.complianceCriteria);
        if (appReputationToBeDeleted.getComplianceCriteria() != null && !appReputationToBeDeleted.getComplianceCriteria().isEmpty()) {
            throw new AppReputationIsAssignedToComplianceCriteriaSetException(appReputation.getClass().getSimpleName() + " could not be deleted, it is assigned to " + appReputationToBeDeleted.getComplianceCriteria().size() + " compliance criteria sets");
        }
        // count profiles using the appReputation
        int profileReferencesCount = countProfileReferences(appReputation);
        // A profile that matches both the exact value and the LIKE pattern is counted twice. The
        // total is only compared against zero, so this affects the message text alone.
        profileReferencesCount += countProfileReferencesForIosNetworkUsageRules(appReputation);
        if (profileReferencesCount > 0) {
            throw new AppReputationIsAssignedToProfileException(appReputation.getClass().getSimpleName() + " could not be deleted, it is assigned to " + profileReferencesCount + " profiles");
        }
        // Update info is set and merged first, so remove gets a managed instance. Both reference
        // checks must pass before anything is removed. The method runs in its own new transaction.
        em.remove(setUpdateInfoAndMerge(appReputationToBeDeleted, modifier));
    }

    /**
     * Counts the number of profiles that reference the given app reputation
     *
     * @param appReputation given app reputation object
     * @return matching profiles, zero if no profiles
     * @throws PersistenceOperationException
     */
    public int countProfileReferences(AppReputation appReputation) throws PersistenceOperationException {
        TypedQuery<Number> tq = em.createNamedQuery("ManagedObjectProperty.CountManagedObjectByPropertyNameAndValue", Number.class);
        tq.setParameter("param1", ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES);
        tq.setParameter("param2", appReputation.getAppReputationId().toString());
        tq.setParameter("param3", Arrays.asList(ManagedObjectType.androidProfile, ManagedObjectType.iosProfile, ManagedObjectType.winphoneProfile));
        return tq.getSingleResult().intValue();
    }

    /**
     * Counts the number of profiles that have app reputation with given id in the field IosNetworkUsageRules
     *
     * @param appReputation given app reputation object
     * @return matching profiles, zero if no profiles
     * @throws PersistenceOperationException
     */
    public int countProfileReferencesForIosNetworkUsageRules(AppReputation appReputation) throws PersistenceOperationException {
        TypedQuery<Number> tq = em.createNamedQuery("ManagedObjectProperty.CountManagedObjectLikePropertyNameAndValue", Number.class);
        tq.setParameter("param1", ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES);
        // matches the id enclosed by semicolons, e.g. ;n1;n2;n3;
        tq.setParameter("param2", "%" + ";" + appReputation.getAppReputationId().toString() + ";" + "%");
        // The count restricts the LIKE match to iOS profiles only.
        tq.setParameter("param3", Arrays.asList(ManagedObjectType.iosProfile));
        return tq.getSingleResult().intValue();
    }

    /**
     * Selects profiles that reference the given app reputation
     *
     * @param appReputation given app reputation object
     * @return matching profiles, empty list if no profiles are found
     * @throws PersistenceOperationException
     */
    public List<ManagedObject> selectProfileReferences(AppReputation appReputation) throws PersistenceOperationException {
        TypedQuery<ManagedObject> tq = em.createNamedQuery("ManagedObjectProperty.SelectManagedObjectsByPropertyNameAndValue", ManagedObject.class);
        tq.setParameter("param1", ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES);
        tq.setParameter("param2", appReputation.getAppReputationId().toString());
        tq.setParameter("param3", Arrays.asList(ManagedObjectType.androidProfile, ManagedObjectType.iosProfile, ManagedObjectType.winphoneProfile));
        return tq.getResultList();
    }

    /**
     * Selects profiles that have app reputation with given id in the field IosNetworkUsageRules
     *
     * @param appReputation given app reputation object
     * @return matching profiles, empty list if no profiles are found
     * @throws PersistenceOperationException
     */
    public List<ManagedObject> selectProfileReferencesForIosNetworkUsageRules(AppReputation appReputation) throws PersistenceOperationException {
        TypedQuery<ManagedObject> tq = em.createNamedQuery("ManagedObjectProperty.SelectManagedObjectsLikePropertyNameAndValue", ManagedObject.class);
        tq.setParameter("param1", ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES);
        // matches the id enclosed by semicolons, e.g. ;n1;n2;n3;
        tq.setParameter("param2", "%" + ";" + appReputation.getAppReputationId().toString() + ";" + "%");
        // Unlike the count above, this select matches the LIKE pattern against all three profile
        // types.
        tq.setParameter("param3", Arrays.asList(ManagedObjectType.androidProfile, ManagedObjectType.iosProfile, ManagedObjectType.winphoneProfile));
        return tq.getResultList();
    }

    // Calls from save go through this, not through the container, so this attribute does not apply
    // to them. They run in save's transaction.
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    protected void validateUniqueness(AppReputation appRep) throws PersistenceOperationException, NonUniqueException {
        List<AppReputation> checkResult = loadEqualityList(appRep);
        // On insert, any existing row with the same name, platform and customer is a conflict.
        if (appRep.getAppReputationId() == null) {
            if (CollectionUtils.isNotEmpty(checkResult)) {
                throw new NonUniqueResultException("an appReputation with combination of name \"" +
                        appRep.getName() + "\" and platform \"" + appRep.getPlatform() + "\" already exists for this customer");
            }
        } else {  // update
            // On update, the matching row with the object's own id is ignored, and any other id is
            // a conflict. The exception thrown is javax.persistence.NonUniqueResultException, not
            // the declared NonUniqueException.
            if (!checkResult.isEmpty()) {
                for (AppReputation tmp : checkResult) {
                    if (!tmp.getAppReputationId().equals(appRep.getAppReputationId())) {
                        throw new NonUniqueResultException("a appReputation with combination of name \"" +
                                appRep.getName() + "\" and platform \"" + appRep.getPlatform() + "\" already exists for this customer");
                    }
                }
            }
        }
    }

    /**
     * Loads the app reputations with the same name and platform for the customer of the given app reputation
     *
     * @param appRep given app reputation
     * @return List<AppReputation> matching app reputation list
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    protected List<AppReputation> loadEqualityList(AppReputation appRep) throws PersistenceOperationException {
        TypedQuery<AppReputation> checkQuery = em.createNamedQuery("AppReputation.find_all_for_name_and_platform_and_customer", AppReputation.class);
        checkQuery.setParameter("param1", appRep.getName());
        checkQuery.setParameter("param2", appRep.getPlatform());
        // The app reputation must have a customer set, or this line throws a NullPointerException.
        checkQuery.setParameter("param3", appRep.getCustomer().getCustomerId());
        return checkQuery.getResultList();
    }

    /**
     * Gets the app reputation of the given customer and platform
     *
     * @param customerId the customer id
     * @param osPlatform the os platform
     * @return list of app reputations for the given customer id and the given os platform
     */
    public List<AppReputation> list(final Long customerId, final OsPlatform osPlatform) throws PersistenceOperationException {
        TypedQuery<AppReputation> tq = em.createNamedQuery("AppReputation.find_all_for_customer_and_platform", AppReputation.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", osPlatform);
        return tq.getResultList();
    }

    /**
     * Gets the app reputation list of the given customer id and the given applistChecksum
     *
     * @param customerId the customer id
     * @param applistChecksum the applistChecksum
     * @return list of app reputations for the given customer id and the given applist checksum
     */
    public List<AppReputation> listByApplistChecksum(final Long customerId, final String applistChecksum) throws PersistenceOperationException {
        TypedQuery<AppReputation> tq = em.createNamedQuery("AppReputation.find_by_applistchecksum", AppReputation.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", applistChecksum);
        return tq.getResultList();
    }

    @Override
    protected Class<AppReputation> getType() {
        return AppReputation.class;
    }

    /**
     * Selects compliance criteria set references that reference the given app reputation
     *
     * @param appReputation given app reputation
     * @return List<ComplianceCriteriaSet> compliance criteria sets referencing the app reputation
     */
    public List<ComplianceCriteriaSet> selectComplianceCriteriaSetReferences(AppReputation appReputation) {
        TypedQuery<ComplianceCriteriaSet> tq =
                em.createNamedQuery("ComplianceCriteriaSet.select_references_appreputation", ComplianceCriteriaSet.class);
        tq.setParameter("param1", appReputation.getId());
        return tq.getResultList();
    }

    /**
     * Lists id, name and customer id of the application groups of the given customer and platform
     *
     * @param customerId customer id
     * @param platform os platform
     * @return result
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Object[]> listIdNameCustomerIdByAssignedCustomerAndOsPlatform(Long customerId, OsPlatform platform) {
        TypedQuery<Object[]> tq = em.createNamedQuery("AppReputation.select_id_name_customerid_by_customer_id_and_osplatform", Object[].class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", platform);
        return tq.getResultList();
    }

    /**
     * Searches for a given list of application group names related to the given customer id
     *
     * @param customerId given customer id
     * @param appGroupNames given application group names
     * @param osPlatform osPlatform
     * @return List with results of application groups, empty list if no matches
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Object[]> listNameAndCustomerIdByAssignedCustomerAndNamesAndPlatform(Long customerId, List<String> appGroupNames, OsPlatform osPlatform) {
        // A null or empty name list returns an immutable empty list without running the query.
        if (CollectionUtils.isEmpty(appGroupNames)) {
            return Collections.emptyList();
        }
        TypedQuery<Object[]> tq = em.createNamedQuery("AppReputation.select_name_customerid_by_assigned_customer_and_osplatform_and_names", Object[].class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", osPlatform);
        tq.setParameter("param3", appGroupNames);
        return tq.getResultList();
    }

    /**
     * Get an appReputation object for a given customer id, name and osPlatform value
     *
     * @param customerId The customer id
     * @param name a given name
     * @param platform a given os platform
     * @return The matching app reputation
     */
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public AppReputation getByCustomerIdAndNameAndPlatform(Long customerId, String name, OsPlatform platform) {
        TypedQuery<AppReputation> tq = em.createNamedQuery("AppReputation.select_by_customer_id_and_name_and_platform", AppReputation.class);
        tq.setParameter("param1", customerId);
        tq.setParameter("param2", name);
        tq.setParameter("param3", platform);
        // getSingleResult throws NoResultException when nothing matches and
        // NonUniqueResultException when more than one row matches.
        return tq.getSingleResult();
    }

    /**
     * Deletes the app reputations of a customer, after detaching them from compliance criteria and
     * from the customers they are assigned to, and removes the customer's own assignments.
     *
     * @param customerId The customer id
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(Long customerId) {
        final String ownedIds = "(SELECT ar.appReputationId FROM AppReputation ar WHERE ar.customer.customerId=:customerId)";
        for (String jpql : Arrays.asList(
                "UPDATE ComplianceCriteria cc SET cc.appReputation = null WHERE cc.appReputation.appReputationId IN " + ownedIds,
                "DELETE FROM AppReputationCustomerRel rel WHERE rel.id.customerID=:customerId OR rel.id.appReputationId IN " + ownedIds)) {
            em.createQuery(jpql).setParameter("customerId", customerId).executeUpdate();
        }
        em.createNamedQuery(AppReputation.NQ_DELETE_BY_CUSTOMER_ID).setParameter("customerId", customerId).executeUpdate();
    }

}
