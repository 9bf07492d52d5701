/*
 * Static helpers for moving managed objects into the new schema. They copy common fields from an
 * old object into a new entity, pull the id parameter out of an Android store URL, hash an
 * object's content into a SHA-256 checksum, and create and persist revision records.
 * fillManagedObjectData resolves customers and operating systems through the MigrationUtil
 * singleton with the given dao. It finishes with BaseEntityUtils for the audit fields. The
 * checksum joins labelled common fields, sorted ids and key-sorted properties with type-specific
 * data chosen by runtime type. The revision helpers pick the revision class by instanceof, stamp
 * it with the system user, a date and an action, and persist it through the dao.
 */
package com.dalvavio.mobilecontrol.migrator.util;

import com.dalvavio.mobilecontrol.migrator.dao.smc5.GenericDAO;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.exception.CustomerNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OsNotFoundException;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfileRevision;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocumentRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.managedobject.revision.RevisionAction;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleRevision;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTaskComparator;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTaskProperty;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfileRevision;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.jpa.internal.EntityManagerImpl;

/**
 * Util class to fill the basic managedobject data.
 *
 */
public class ManagedObjectUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private ManagedObjectUtils() {
    }

    /**
     * Fills the basic properties for every managed object.
     *
     * @param smc5ManagedObjectEntity The entity whose properties will be set
     * @param managedObject The SMC 4.x managed object to be migrated
     * @param dao The dao to connect to the SMC 5 database
     * @param type The new SMC 5 managedobject type
     */
    public static <T extends ManagedObject> void fillManagedObjectData(T smc5ManagedObjectEntity,
                                                                       ManagedObject managedObject,
                                                                       GenericDAO<? extends ManagedObject> dao,
                                                                       ManagedObjectType type)
            throws CustomerNotFoundException, OsNotFoundException {

        // initial values
        smc5ManagedObjectEntity.setName(managedObject.getName());
        // Description and version are reset to "" and "1" whatever the source holds. Base audit
        // fields are filled last by the three-argument fillBaseData, which sets tan to 0 and
        // "system" as both users. It uses the update date, or else the current time, when the
        // source has no insert date.
        smc5ManagedObjectEntity.setDescription("");
        smc5ManagedObjectEntity.setVersion("1");
        // The source object must have a customer; only its id is used, and MigrationUtil turns it
        // into a reference through the dao.
        smc5ManagedObjectEntity.setCustomer(MigrationUtil.getInstance().
                getCustomerReference(managedObject.getCustomer().getCustomerId(), dao));
        // Assigned customers are likewise mapped to references in the target database instead of
        // reusing the source instances.
        smc5ManagedObjectEntity.setAssignedCustomers(MigrationUtil.getInstance().
                getAssignedCustomerReferences(managedObject.getAssignedCustomers(), dao));
        // The type comes from the caller, not from the source object, so one source can be
        // migrated into a different target type.
        smc5ManagedObjectEntity.setManagedObjectType(type);

        // set properties
        Map<String, ManagedObjectProperty> properties = managedObject.getManagedObjectProperties();
        // A null or empty property map copies nothing. Otherwise each key is kept and only the
        // inner value of its ManagedObjectProperty is passed to setProperty.
        if (properties != null && properties.size() > 0) {
            for (Map.Entry<String, ManagedObjectProperty> entry : properties.entrySet()) {
                smc5ManagedObjectEntity.setProperty(entry.getKey(), entry.getValue().getValue());
            }
        }

        // assigned os's
        smc5ManagedObjectEntity.setOss(MigrationUtil.getInstance().getOssReferences(managedObject.getOss(), dao));

        // initial revision
        smc5ManagedObjectEntity.setRevision(0L);

        // fill basic entity values
        BaseEntityUtils.fillBaseData(smc5ManagedObjectEntity, managedObject.getInsertDate(), managedObject.getUpdateDate());
    }

    /**
     * Returns the identifier from an android marketplace url.
     *
     * @param stringUrl the url
     * @return The identifier extracted from the url
     * @throws java.net.MalformedURLException
     * @throws java.io.UnsupportedEncodingException
     */
    public static String getAndroidAppIdentifierFromUrl(String stringUrl)
            throws MalformedURLException, UnsupportedEncodingException {
        // Stays empty unless an id parameter with a non-empty value is found, and empty leads to
        // the exception below.
        String identifier = "";
        // A string that is not a valid URL throws MalformedURLException before any host check.
        URL url = new URL(stringUrl);
        // Host matching uses substring containment, so any host containing either fragment is
        // accepted.
        if (url.getHost().contains("play.google") || url.getHost().contains("market.android")) {
            Map<String, String> query_pairs = new LinkedHashMap<String, String>();
            // A URL without a query string gives null here and is treated as having no pairs.
            String query = url.getQuery();
            String[] pairs = query == null ? new String[0] : query.split("&");
            for (String pair : pairs) {
                // Pairs without "=" are skipped, so "a&id=x" yields only id.
                int idx = pair.indexOf("=");
                if (idx < 0) {
                    continue;
                }
                // Keys and values are URL-decoded as UTF-8. A repeated key keeps its first
                // position in the LinkedHashMap but takes the last value.
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
            for (Map.Entry<String, String> entry : query_pairs.entrySet()) {
                if (entry.getKey().equals("id")) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        identifier = entry.getValue().trim();
                    }
                    // Stops at the id key whether or not its value was usable.
                    break;
                }
            }
            // A matching host without a usable id gets the same "wrong host" message as a
            // non-matching host.
            if (identifier.isEmpty()) {
                throw new IllegalArgumentException("wrong host");
            }
        } else {
            throw new IllegalArgumentException("wrong host");
        }
        return identifier;
    }

    /**
     * Returns a digest of the object's content, so two objects with equal data give equal
     * checksums. The customer, assigned customers and operating systems must be non-null because
     * they are dereferenced directly. SHA-256 is required on every Java platform, so the declared
     * exception is not expected in practice.
     */
    public static String calculateObjectChecksum(ManagedObject object) throws NoSuchAlgorithmException {

        // Stringbuffer where all data will be added
        StringBuilder sb = new StringBuilder();

        // main data
        sb.append("baseData:");
        // Null fields are appended as the text "null" by string concatenation.
        sb.append("name:" + object.getName());
        sb.append("description:" + object.getDescription());
        sb.append("version:" + object.getVersion());
        sb.append("customerId:" + object.getCustomer().getCustomerId());

        // assigned customers
        List<Long> assignedCustomerIds = new ArrayList<Long>(object.getAssignedCustomers().size());
        for (Customer customer : object.getAssignedCustomers()) {
            assignedCustomerIds.add(customer.getCustomerId());
        }
        // Sorting makes the result independent of collection order. Ids 12 and 3 become [3, 12]
        // and append as "assignedCustomerIds:312", with no separator between ids.
        Collections.sort(assignedCustomerIds);
        sb.append("assignedCustomerIds:");
        for (Long l : assignedCustomerIds) {
            sb.append(l);
        }

        // oss
        List<Long> osIds = new ArrayList<Long>(object.getOss().size());
        for (Os os : object.getOss()) {
            osIds.add(os.getOsId());
        }
        // Same sorting as for customers, so operating system order does not change the hash.
        Collections.sort(osIds);
        sb.append("osIds:");
        for (Long l : osIds) {
            sb.append(l);
        }

        // managedobjectproperties
        // sort them out as avoid inequality because of ordering
        sb.append("properties:");
        if (object.getManagedObjectProperties() != null) {
            // A TreeMap orders properties by key, so the hash does not depend on the source map's
            // iteration order. A null map adds only the label.
            Map<String, ManagedObjectProperty> sorted = new TreeMap<String, ManagedObjectProperty>(object.getManagedObjectProperties());
            for (Map.Entry<String, ManagedObjectProperty> prop : sorted.entrySet()) {
                sb.append(prop.getKey());
                sb.append(prop.getValue().getValue());
            }
        }

        // specific data
        sb.append("specificData:");
        // The type-specific part always comes last, after the common fields.
        sb.append(getObjectSpecificData(object));

        // create Message Digest
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The whole string is hashed as UTF-8 bytes.
        digest.update(StringUtils.getBytesUtf8(sb.toString()));
        // byteToHexStr turns the 32 digest bytes into the returned string.
        return StringUtils.byteToHexStr(digest.digest());
    }

    /**
     * Dispatches on runtime type to the matching private overload. Types not listed, such as
     * ManagedDocument, add an empty string.
     */
    private static String getObjectSpecificData(ManagedObject object) {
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
        }
        return specificData;
    }

    private static String getObjectSpecificData(AndroidProfile object) {
        StringBuilder sb = new StringBuilder();
        //file checksum
        sb.append("fileChecksum:");
        // The file checksum is appended only when a file is attached; without one the label is
        // followed directly by profileIdentifier.
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }
        // android identifier
        sb.append("profileIdentifier:");
        sb.append(object.getAndroidProfileIdentifier());
        // android type
        sb.append("profileType:");
        sb.append(object.getAndroidProfileType());
        return sb.toString();
    }

    /**
     * Same layout as the Android variant, with the iOS identifier and type in place of the Android
     * ones.
     */
    private static String getObjectSpecificData(IosProfile object) {
        StringBuilder sb = new StringBuilder();
        //file checksum
        sb.append("fileChecksum:");
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }
        // ios identifier
        sb.append("profileIdentifier:");
        sb.append(object.getIosProfileIdentifier());
        // ios type
        sb.append("profileType:");
        sb.append(object.getIosProfileType());
        return sb.toString();
    }

    private static String getObjectSpecificData(App object) {
        StringBuilder sb = new StringBuilder();
        // install status
        sb.append("recommendedStatus:");
        // The recommended status must be non-null here because toString is called on it.
        sb.append(object.getRecommendedStatus().toString());
        // file url
        sb.append("fileUrl:");
        sb.append(object.getFileUrl());
        // mdmfile checksum
        sb.append("checkSum:");
        // File checksums are appended in list order without sorting, so reordering the files
        // changes the hash.
        if (object.getMdmFiles() != null) {
            for (MdmFile file : object.getMdmFiles()) {
                sb.append(file.getChecksum());
            }
        }
        // app type
        sb.append("appType:");
        sb.append(object.getAppType());
        // identifier
        sb.append("identifier:");
        sb.append(object.getIdentifier());
        // assigned recommended device groups
        sb.append("assignedRecommendedDeviceGroups:");
        if (object.getAssignedRecommendedDeviceGroups() != null) {
            // Device group ids are appended in collection order without sorting.
            for (DeviceGroup deviceGroup : object.getAssignedRecommendedDeviceGroups()) {
                sb.append(deviceGroup.getDeviceGroupId());
            }
        }
        return sb.toString();
    }

    /**
     * Only the attached file's checksum feeds the hash for this type.
     */
    private static String getObjectSpecificData(WindowsPhoneProfile object) {
        StringBuilder sb = new StringBuilder();
        //file checksum
        sb.append("fileChecksum:");
        if (object.getMdmFile() != null) {
            sb.append(object.getMdmFile().getChecksum());
        }
        return sb.toString();
    }

    private static String getObjectSpecificData(TaskBundle object) {
        StringBuilder sb = new StringBuilder();
        // compliance action flag
        sb.append("usableAsComplianceAction:");
        sb.append(object.getUsableAsComplianceAction());

        // Collections.sort reorders the task bundle's own task list in place, so the object keeps
        // the sorted order after this call.
        if (object.getTaskBundleTasks() != null) {
            // sort taskbundletasks by position
            Collections.sort(object.getTaskBundleTasks(), new TaskBundleTaskComparator());
            // sort and add taskbundletaskproperties as well
            for (TaskBundleTask task : object.getTaskBundleTasks()) {
                // Task fields are separated by "." so adjacent values do not run together.
                sb.append(task.getName()).append(".");
                sb.append(task.getPosition()).append(".");
                sb.append(task.getTransitionType()).append(".");
                // The referenced object's id is added only when the task points to one.
                if (task.getManagedObject() != null) {
                    sb.append(task.getManagedObject().getManagedObjectId()).append(".");
                }
                if (task.getTaskBundleTaskProperties() != null) {
                    // Task properties are key-sorted the same way as object properties.
                    Map<String, TaskBundleTaskProperty> sorted
                            = new TreeMap<String, TaskBundleTaskProperty>(task.getTaskBundleTaskProperties());
                    for (Map.Entry<String, TaskBundleTaskProperty> prop : sorted.entrySet()) {
                        sb.append(prop.getKey()).append(".");
                        sb.append(prop.getValue().getValue()).append(".");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Create a revision of the managed object.
     *
     * @param object The managed object to revision
     * @param dao    The dao of the system
     * @throws Exception
     */
    public static void createPersistRevision(ManagedObject object, GenericDAO<?> dao) throws Exception {

        // pick the revision type matching the managed object
        if (object instanceof AndroidProfile) {
            // Only these six types get a revision. Any other managed object persists nothing
            // here.
            AndroidProfile profile = (AndroidProfile) object;
            // The revision is built from the profile, then marked as created. Both stamps use the
            // same date, and fillBaseData overwrites the insert date and user set just before.
            AndroidProfileRevision revision = new AndroidProfileRevision(profile);
            setPersistRevisionData(revision);
            Date insertDate = new Date();
            BaseEntityUtils.fillBaseData(revision, insertDate, insertDate);
            dao.persistSpecificWithoutOwnTransaction(revision);
        } else if (object instanceof IosProfile) {
            IosProfile profile = (IosProfile) object;
            IosProfileRevision revision = new IosProfileRevision(profile);
            setPersistRevisionData(revision);
            Date insertDate = new Date();
            BaseEntityUtils.fillBaseData(revision, insertDate, insertDate);
            dao.persistSpecificWithoutOwnTransaction(revision);
        } else if (object instanceof App) {
            App app = (App) object;
            AppRevision revision = new AppRevision(app);
            setPersistRevisionData(revision);
            Date insertDate = new Date();
            BaseEntityUtils.fillBaseData(revision, insertDate, insertDate);
            dao.persistSpecificWithoutOwnTransaction(revision);
        } else if (object instanceof WindowsPhoneProfile) {
            WindowsPhoneProfile wpProfile = (WindowsPhoneProfile) object;
            WindowsPhoneProfileRevision revision = new WindowsPhoneProfileRevision(wpProfile);
            setPersistRevisionData(revision);
            Date insertDate = new Date();
            BaseEntityUtils.fillBaseData(revision, insertDate, insertDate);
            dao.persistSpecificWithoutOwnTransaction(revision);
        } else if (object instanceof TaskBundle) {
            TaskBundle taskBundle = (TaskBundle) object;
            TaskBundleRevision revision = new TaskBundleRevision(taskBundle, Constants.MODIFIER_SYSTEM);
            setPersistRevisionData(revision);
            Date insertDate = new Date();
            BaseEntityUtils.fillBaseData(revision, insertDate, insertDate);
            // On MSSQL the task bundle revision is persisted with identity insert enabled on the
            // managedobject table, which lets explicit values go into its identity column.
            if (dao.isMSSQLDB()) {

                // The dao's entity manager must be Hibernate's EntityManagerImpl, or this cast
                // throws ClassCastException.
                EntityManagerImpl emi = (EntityManagerImpl) dao.getEntityManager();

                Connection con = null;
                Statement statement = null;
                // The JDBC connection is reached by reflectively calling "connection" on the
                // session's runtime class. If that method is missing, getMethod throws and the
                // exception propagates to the caller.
                Method connectionMethod = emi.getSession().getClass().getMethod("connection");
                con = (Connection) connectionMethod.invoke(emi.getSession());
                statement = con.createStatement();

                // ON and OFF must enclose the persist. The OFF also runs if the persist
                // throws.
                try {
                    statement.execute("SET IDENTITY_INSERT managedobject ON");
                    try {
                        dao.persistSpecificWithoutOwnTransaction(revision);
                    } finally {
                        statement.execute("SET IDENTITY_INSERT managedobject OFF");
                    }
                } finally {
                    // Closing in the outer finally frees the statement even when turning identity
                    // insert on fails.
                    statement.close();
                }
            } else {
                // Other databases persist the task bundle revision directly, like the remaining
                // types.
                dao.persistSpecificWithoutOwnTransaction(revision);
            }
        } else if (object instanceof ManagedDocument) {
            ManagedDocument document = (ManagedDocument) object;
            ManagedDocumentRevision revision = new ManagedDocumentRevision(document);
            setPersistRevisionData(revision);
            Date insertDate = new Date();
            BaseEntityUtils.fillBaseData(revision, insertDate, insertDate);
            dao.persistSpecificWithoutOwnTransaction(revision);
        }
    }

    /**
     * Marks a revision as created by the system at the current time. createPersistRevision later
     * replaces the date and user through fillBaseData.
     */
    private static void setPersistRevisionData(ManagedObjectRevision revision) {
        revision.setInsertedBy(Constants.MODIFIER_SYSTEM);
        revision.setInsertDate(new Date());
        revision.setRevisionAction(RevisionAction.created);
    }

    /**
     * Creates a revision for an updated SMC 4 entry
     *
     * @param object The managed object to revision
     * @param dao    The dao of the system
     */
    public static void createUpdateRevision(ManagedObject object, GenericDAO<?> dao) {

        // pick the revision type matching the managed object
        if (object instanceof AndroidProfile) {
            // Unlike createPersistRevision, no fillBaseData call and no identity insert for task
            // bundles. The revision carries only what its constructor and setUpdateRevisionData
            // set, and types outside the six listed persist nothing.
            AndroidProfile profile = (AndroidProfile) object;
            AndroidProfileRevision revision = new AndroidProfileRevision(profile);
            setUpdateRevisionData(revision);
            dao.persistSpecificWithoutOwnTransaction(revision);
        } else if (object instanceof IosProfile) {
            IosProfile profile = (IosProfile) object;
            IosProfileRevision revision = new IosProfileRevision(profile);
            setUpdateRevisionData(revision);
            dao.persistSpecificWithoutOwnTransaction(revision);
        } else if (object instanceof App) {
            App app = (App) object;
            AppRevision revision = new AppRevision(app);
            setUpdateRevisionData(revision);
            dao.persistSpecificWithoutOwnTransaction(revision);
        } else if (object instanceof WindowsPhoneProfile) {
            WindowsPhoneProfile wpProfile = (WindowsPhoneProfile) object;
            WindowsPhoneProfileRevision revision = new WindowsPhoneProfileRevision(wpProfile);
            setUpdateRevisionData(revision);
            dao.persistSpecificWithoutOwnTransaction(revision);
        } else if (object instanceof TaskBundle) {
            TaskBundle taskBundle = (TaskBundle) object;
            TaskBundleRevision revision = new TaskBundleRevision(taskBundle, Constants.MODIFIER_SYSTEM);
            setUpdateRevisionData(revision);
            dao.persistSpecificWithoutOwnTransaction(revision);
        } else if (object instanceof ManagedDocument) {
            ManagedDocument document = (ManagedDocument) object;
            ManagedDocumentRevision revision = new ManagedDocumentRevision(document);
            setUpdateRevisionData(revision);
            dao.persistSpecificWithoutOwnTransaction(revision);
        }
    }

    /**
     * Same stamping as for created revisions, but the action is updated.
     */
    private static void setUpdateRevisionData(ManagedObjectRevision revision) {
        revision.setInsertedBy(Constants.MODIFIER_SYSTEM);
        revision.setInsertDate(new Date());
        revision.setRevisionAction(RevisionAction.updated);
    }
}
