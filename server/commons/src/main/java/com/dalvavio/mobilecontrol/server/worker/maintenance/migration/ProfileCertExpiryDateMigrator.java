/*
 * Runs a one-time migration that records certificate expiry dates on stored profiles, gated by
 * whether an MdmSystem row with the flag name exists. When the row is present, doWork gets the
 * profiles from the transactional helper and decrypts each profile's stored file. It dispatches on
 * the managed object type to a parser for each platform, copies root and client certificate expiry
 * information onto the object as properties, and saves the object through its DAO. Parse and save
 * errors inside the handlers are logged per object, so the loop continues. The flag row is deleted
 * only after the loop finishes, so later runs skip the work.
 */
package com.dalvavio.mobilecontrol.server.worker.maintenance.migration;

import com.dalvavio.mobilecontrol.android.profile.SMCProfile;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.maintenance.expiryhandling.CustomerDependentObjectExpiryHandler;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectUtils;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFileInputStream;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystem;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.MobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windesktop.WindowsDesktopConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.windowsiot.WindowsIotConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.windows.winphone.WindowsPhoneConfig;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.AppConfigurationContainer;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.android.AppConfigurationContainerAndroid;
import com.dalvavio.mobilecontrol.server.commons.sophoscontainer.ios.AppConfigurationContainerIos;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * With NOT_SUPPORTED, the container runs these methods outside a transaction and suspends any
 * transaction the caller had open.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ProfileCertExpiryDateMigrator {
    private static final Logger LOGGER = Logger.getLogger(ProfileCertExpiryDateMigrator.class);

    /**
     * if an MdmSystem entry with the name of this constant exists, doWork() runs the migration and removes the entry
     */
    public static final String MDM_PROFILE_MOGRATION_FLAG = "config.core.profileCertExpiryMigration";

    /**
     * Prefix for the error-level line in logError. The exception itself is logged only at debug
     * level.
     */
    private static final String ERROR_MSG_HANDLE_MANAGED_OBJECT = "Could not handle object: ";

    /**
     * Used here only to look up the flag row. Writes go through the helper and the DAOs.
     */
    @PersistenceContext
    EntityManager em;

    /**
     * Supplies the list of profiles to migrate and deletes the flag row once the loop has
     * finished.
     */
    @Inject
    ProfileCertMigratorTransactionalHelper transactionalHelper;

    /**
     * Derives the customer-specific key that readMdmFile passes to the decrypting stream.
     */
    @Inject
    MdmSystemConfiguration config;

    /**
     * Each DAO saves only its own subtype. The handler casts the ManagedObject before the save and
     * passes "system" as the second argument.
     */
    @Inject
    AndroidProfileDAO androidProfileDAO;

    @Inject
    IosProfileDAO iosProfileDAO;

    @Inject
    WindowsPhoneProfileDAO windowsPhoneProfileDAO;

    @Inject
    WindowsDesktopProfileDAO windowsDesktopProfileDAO;

    @Inject
    WindowsIotPolicyDAO windowsIotPolicyDAO;

    /**
     * parses all profiles and saves their certificate expiration dates as managed object properties
     */
    public void doWork() {
        // The named query takes the flag name as its only parameter, "param1".
        TypedQuery<MdmSystem> tq = em.createNamedQuery("MdmSystem.getByName", MdmSystem.class);
        tq.setParameter("param1", MDM_PROFILE_MOGRATION_FLAG);

        MdmSystem mdmConfigEntry = null;
        try {
            // getSingleResult throws NoResultException when no row matches, which makes the
            // migration a no-op. If more than one row matched, the JPA NonUniqueResultException is
            // not caught here and would leave doWork.
            mdmConfigEntry = tq.getSingleResult();
            LOGGER.debug("Migration of profile certificate expiration dates starts");
        } catch (NoResultException e) {
            LOGGER.trace(e);
            LOGGER.debug("Migration of profile certificate expiration dates is skipped");
            // Returns before any profile is read, so a missing flag row means nothing is touched.
            return;
        }

        List<ManagedObject> managedObjects = transactionalHelper.getProfiles();
        for (ManagedObject managedObject : managedObjects) {
            // Null means the file could not be read because of an IOException. That object is
            // skipped, and since the flag is still removed at the end, it is not retried on a
            // later run.
            byte[] data = readMdmFile(managedObject);
            if (data == null) {
                continue;
            }

            // Types other than these five are decrypted but then ignored.
            ManagedObjectType managedObjectType = managedObject.getManagedObjectType();
            if (ManagedObjectType.androidProfile.equals(managedObjectType)) {
                handleAndroid(managedObject, data);
            } else if (ManagedObjectType.iosProfile.equals(managedObjectType)) {
                handleIos(managedObject, data);
            } else if (ManagedObjectType.winphoneProfile.equals(managedObjectType)) {
                handleWinphone(managedObject, data);
            } else if (ManagedObjectType.windesktopProfile.equals(managedObjectType)) {
                handleWindesktop(managedObject, data);
            } else if (ManagedObjectType.windowsIotPolicy.equals(managedObjectType)) {
                handleWindowsIot(managedObject, data);
            }
        }

        // Reached only if no exception escaped the loop, such as a failed cast in handleIos or
        // handleAndroid. If one does escape, the flag row stays and the whole migration runs again
        // next time.
        transactionalHelper.removeMdmSystemFlag(mdmConfigEntry);
        LOGGER.debug("Migration of profile certificate expiration dates finished");
    }

    /**
     * The bytes are decoded as UTF-8 XML. Only root certificates are collected, so an empty client
     * list is passed. The DAO save runs only when setCertExpirationAsManagedObjectProperties
     * returns true.
     */
    void handleWindowsIot(ManagedObject managedObject, byte[] data) {
        try {
            WindowsIotConfig windowsIotConfig = WindowsIotConfig.fromXml(new String(data, "UTF-8"));

            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> rootExpiryDates =
                            ManagedObjectUtils.getExpirationInfoForRootCertificates(windowsIotConfig);

            if (ManagedObjectUtils.setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates,
                            Collections.emptyList())) {
                // The cast assumes the windowsIotPolicy type always belongs to a WindowsIotPolicy.
                // A ClassCastException would be caught below and logged.
                windowsIotPolicyDAO.save((WindowsIotPolicy) managedObject, "system");
            }
        } catch (Exception e) {
            logError(managedObject, e);
        }
    }

    /**
     * Same flow as the Windows IoT handler: UTF-8 XML, root certificates only, and a save only
     * when the property update reports true.
     */
    void handleWindesktop(ManagedObject managedObject, byte[] data) {
        try {
            WindowsDesktopConfig windowsDesktopConfig = WindowsDesktopConfig.fromXml(new String(data, "UTF-8"));

            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> rootExpiryDates =
                            ManagedObjectUtils.getExpirationInfoForRootCertificates(windowsDesktopConfig);

            if (ManagedObjectUtils.setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates,
                            Collections.emptyList())) {
                windowsDesktopProfileDAO.save((WindowsDesktopProfile) managedObject, "system");
            }
        } catch (Exception e) {
            logError(managedObject, e);
        }
    }

    /**
     * Same flow for Windows Phone: UTF-8 XML, root certificates only, and a save only when the
     * property update returns true.
     */
    void handleWinphone(ManagedObject managedObject, byte[] data) {
        try {
            WindowsPhoneConfig windowsPhoneConfig = WindowsPhoneConfig.fromXml(new String(data, "UTF-8"));

            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> rootExpiryDates =
                            ManagedObjectUtils.getExpirationInfoForRootCertificates(windowsPhoneConfig);

            if (ManagedObjectUtils.setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates,
                            Collections.emptyList())) {
                windowsPhoneProfileDAO.save((WindowsPhoneProfile) managedObject, "system");
            }
        } catch (Exception e) {
            logError(managedObject, e);
        }
    }

    void handleIos(ManagedObject managedObject, byte[] data) {
        // The cast is outside the try, so a failure here is not caught by logError and stops
        // doWork. iOS profile types other than configuration and dalvavioContainerConfiguration are
        // ignored.
        IosProfileType iosProfileType = ((IosProfile) managedObject).getIosProfileType();
        if (IosProfileType.configuration == iosProfileType) {
            handleIosProfile(managedObject, data);
        } else if (IosProfileType.dalvavioContainerConfiguration == iosProfileType) {
            handleIosContainerPolicy(managedObject, data);
        }
    }

    /**
     * The plist parser receives the raw bytes with no UTF-8 decoding, unlike the XML and JSON
     * handlers. Both root and client expiry lists are collected.
     */
    void handleIosProfile(ManagedObject managedObject, byte[] data) {
        try {
            MobileConfig mobileConfig = MobileConfig.fromPlist(data);

            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> rootExpiryDates =
                            ManagedObjectUtils.getExpirationInfoForRootCertificates(mobileConfig);
            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> clientExpiryDates =
                            ManagedObjectUtils.getExpirationInfoForClientCertificates(mobileConfig);

            if (ManagedObjectUtils.setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates,
                            clientExpiryDates)) {
                iosProfileDAO.save((IosProfile) managedObject, "system");
            }
        } catch (Exception e) {
            logError(managedObject, e);
        }
    }

    /**
     * Container configurations are parsed from UTF-8 JSON. The result of fromJson is cast to the
     * iOS container class. The object is still saved through iosProfileDAO because this profile
     * type is stored as an IosProfile.
     */
    void handleIosContainerPolicy(ManagedObject managedObject, byte[] data) {
        try {
            AppConfigurationContainerIos containerIos = (AppConfigurationContainerIos) AppConfigurationContainer
                            .fromJson(new String(data, "UTF-8"), AppConfigurationContainerIos.class);

            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> rootExpiryDates =
                            ManagedObjectUtils.getExpirationInfoForRootCertificates(containerIos);
            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> clientExpiryDates =
                            ManagedObjectUtils.getExpirationInfoForClientCertificates(containerIos);

            if (ManagedObjectUtils.setCertExpirationAsManagedObjectProperties(managedObject, rootExpiryDates,
                            clientExpiryDates)) {
                iosProfileDAO.save((IosProfile) managedObject, "system");
            }
        } catch (Exception e) {
            logError(managedObject, e);
        }
    }

    /**
     * As in handleIos, the cast runs outside any try, so a ClassCastException propagates out of
     * doWork and the flag row is kept. Android profile types other than the two checked here are
     * ignored.
     */
    void handleAndroid(ManagedObject managedObject, byte[] data) {
        AndroidProfileType androidProfileType = ((AndroidProfile) managedObject).getAndroidProfileType();
        if (AndroidProfileType.DEVICE_CONFIGURATION == androidProfileType) {
            handleAndroidProfile(managedObject, data);
        } else if (AndroidProfileType.DALVAVIO_CONTAINER_CONFIGURATION == androidProfileType) {
            handleAndroidContainerPolicy(managedObject, data);
        }
    }

    void handleAndroidProfile(ManagedObject managedObject, byte[] data) {
        try {
            // A new Simple XML Persister is created for each call. It deserialises the SMCProfile
            // straight from the decrypted bytes.
            Serializer serializer = new Persister();
            SMCProfile loadedProfile = serializer.read(SMCProfile.class, new ByteArrayInputStream(data));

            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> rootExpiryDates =
                    ManagedObjectUtils.getExpirationInfoForRootCertificates(loadedProfile);
            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> clientExpiryDates =
                    ManagedObjectUtils.getExpirationInfoForClientCertificates(loadedProfile);

            if (ManagedObjectUtils.setCertExpirationAsManagedObjectProperties(managedObject,
                    rootExpiryDates, clientExpiryDates)) {
                // Saved only when the property update returns true, so profiles whose properties
                // did not change are not written again.
                androidProfileDAO.save((AndroidProfile) managedObject, "system");
            }
        } catch (Exception e) {
            logError(managedObject, e);
        }
    }

    /**
     * Mirrors handleIosContainerPolicy for Android: UTF-8 JSON parsed into the Android container
     * class, then root and client expiry lists, then a conditional save through androidProfileDAO.
     */
    void handleAndroidContainerPolicy(ManagedObject managedObject, byte[] data) {
        try {
            AppConfigurationContainerAndroid configContainer = (AppConfigurationContainerAndroid) AppConfigurationContainer
                    .fromJson(new String(data, "UTF-8"), AppConfigurationContainerAndroid.class);

            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> rootExpiryDates =
                    ManagedObjectUtils.getExpirationInfoForRootCertificates(configContainer);
            List<CustomerDependentObjectExpiryHandler.ExpirationInfo> clientExpiryDates =
                    ManagedObjectUtils.getExpirationInfoForClientCertificates(configContainer);

            if (ManagedObjectUtils.setCertExpirationAsManagedObjectProperties(managedObject,
                    rootExpiryDates, clientExpiryDates)) {
                androidProfileDAO.save((AndroidProfile) managedObject, "system");
            }
        } catch (Exception e) {
            logError(managedObject, e);
        }
    }

    byte[] readMdmFile(ManagedObject managedObject) {
        // The key is derived from the customer id for every object, even when consecutive objects
        // share a customer, and is wiped in the finally block each time.
        byte[] decryptionKey = config.generateCustomerSpecificKey(managedObject.getCustomer().getCustomerId());
        MdmFile file = ManagedObjectUtils.getMdmFileFromManagedObject(managedObject);

        // try-with-resources closes the decrypting stream before the finally block runs. Only
        // IOException is handled, so runtime errors from locating the file or building the stream
        // propagate to doWork.
        try (MdmFileInputStream fileInputStream = new MdmFileInputStream(managedObject.getCustomer(), file, decryptionKey)) {
            // Reads the whole decrypted file into memory, so the size of a profile is bounded only
            // by the available heap.
            return IOUtils.toByteArray(fileInputStream);
        } catch (IOException e) {
            LOGGER.debug("could not read profile of ManagedObject" + managedObject, e);
            return null;
        } finally {
            if (decryptionKey != null) {
                // Overwrites the key bytes with zeros on both the success and the failure path, so
                // the derived key does not stay in this array after use. The null check covers a
                // key generator that returns null.
                Arrays.fill(decryptionKey, (byte) 0);
            }
        }
    }

    /**
     * The error line carries only the object's string form. The stack trace appears only when
     * debug logging is enabled.
     */
    void logError(ManagedObject managedObject, Exception e) {
        LOGGER.error(ERROR_MSG_HANDLE_MANAGED_OBJECT + managedObject);
        LOGGER.debug(e);
    }
}
