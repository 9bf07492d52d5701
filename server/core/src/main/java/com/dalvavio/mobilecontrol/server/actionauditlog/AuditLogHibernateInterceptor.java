/*
 * Turns Hibernate session events into audit log entries for the entity types named in a
 * configurable whitelist. onSave only remembers new entities, while onFlushDirty and onDelete
 * build update and delete entries at once and buffer them in per-instance lists. postFlush then
 * builds insert entries for the remembered entities and hands every entry to the AuditLogger
 * looked up through JNDI. Each event runs an instanceof chain that picks an Audit helper to write
 * the entry text, and an entry is made only if that text is non-empty. The static whitelist sets
 * are filled by createWhiteListEntries from MdmSystemConfiguration, and until that call the event
 * methods log nothing.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog;

import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditAndroidProfile;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditApp;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditAppReputation;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditAppleDepDevice;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditAppleDepProfile;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditAppleVppUser;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditAssignedObject;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditComplianceCriteria;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditComplianceViolationAction;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditCustomer;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditCustomerProperty;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditDevice;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditDeviceGroup;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditDeviceProperty;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditExternalUser;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditInternalUser;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditInternalUserGroup;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditIosProfile;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditManagedDocument;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditMdmSystem;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditMdmUser;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditMdmUserProperty;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditSystemMessage;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditTaskBundle;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditTaskBundleTask;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditTaskBundleTaskProperty;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditTransition;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditUserProperty;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditWindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.actionauditlog.helper.AuditWindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepDevice;
import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteria;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceViolationAction;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.UserProperty;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerProperty;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.jpa.Base;
import com.dalvavio.mobilecontrol.server.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTask;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleTaskProperty;
import com.dalvavio.mobilecontrol.server.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserProperty;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessage;
import com.dalvavio.mobilecontrol.server.transition.Transition;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;
import org.jboss.logging.Logger;

/**
 * Each instance holds the buffers of the flushes it sees: pending update and delete entries, saved
 * entities, and entities already logged as updated. The whitelists, the enabled flag, the handler
 * and the configuration are static and shared by every instance.
 */
public class AuditLogHibernateInterceptor extends EmptyInterceptor {

    /**
     * EmptyInterceptor is Serializable, so a fixed id keeps the serialized form of this class
     * stable.
     */
    private static final long serialVersionUID = -784894546616670566L;
    /**
     * Action names written into each AuditLog. Insert is used for entities collected by onSave and
     * logged in postFlush, Update comes from onFlushDirty and Delete from onDelete.
     */
    private static final String ACTION_UPDATE = "Update";
    private static final String ACTION_INSERT = "Insert";
    private static final String ACTION_DELETE = "Delete";
    /**
     * Placeholder returned by getCustomerName in several cases: the helper class or its
     * getCustomerName method can't be found or called, or the method returns null.
     */
    private static final String CUSTOMER_UNKOWN = "---";
    /**
     * Placeholder user name, used when the entity's insertedBy or updatedBy is null or when the
     * entity does not extend Base.
     */
    private static final String USER_NAME_UNKNOWN = "---";

    private static Logger logger = Logger.getLogger(AuditLogHibernateInterceptor.class);

    /**
     * AuditLogger cached from JNDI and filled lazily by getHandler. It stays null after a failed
     * lookup, so the next call to getHandler tries the lookup again.
     */
    private static AuditLogger handler;
    /**
     * Configuration cached lazily by getConfig, with the same retry-on-null behaviour. It supplies
     * both the whitelists and the configuration argument passed to the profile helpers.
     */
    private static MdmSystemConfiguration mdmSystemConfig;

    /**
     * Set true only at the end of createWhiteListEntries, after the sets are built. Because the
     * field is volatile, a thread that reads true here also sees the sets written before that
     * write. postFlush, onFlushDirty and onDelete do nothing while it is false.
     */
    private static volatile boolean setsLoaded = false;
    /**
     * Copied from the configuration on each createWhiteListEntries call. When false the whitelist
     * sets are not built and may still be null, which is why the event methods check this flag
     * before touching them.
     */
    private static volatile boolean auditLogEnabled = false;
    /**
     * Holds simple class names (getSimpleName, no package) of the entities to audit. An entity
     * whose simple name is missing is skipped by postFlush, onFlushDirty and onDelete alike. For
     * example, with a configured list of Device;App, an InternalUser is never logged.
     */
    private static Set<String> classes;
    /**
     * Each Member set holds the names configured for one entity type and is handed unchanged to
     * that type's Audit helper together with the entity.
     */
    private static Set<String> androidProfileMember;
    private static Set<String> appMember;
    private static Set<String> appleVppUserMember;
    private static Set<String> appReputationMember;
    private static Set<String> assignedObjectMember;
    private static Set<String> complianceCriteriaMember;
    private static Set<String> complianceCriteriaSetMember;
    private static Set<String> complianceViolationActionMember;
    private static Set<String> customerMember;
    private static Set<String> customerPropertyMember;
    /**
     * Acts as a gate for CustomerProperty: the helper is called only if getPropertyKey() is in
     * this set. Otherwise no text is written and no entry is made.
     */
    private static Set<String> customerPropertyKeys;
    private static Set<String> deviceMember;
    private static Set<String> deviceGroupMember;
    private static Set<String> devicePropertyMember;
    private static Set<String> externalUserMember;
    private static Set<String> internalUserMember;
    private static Set<String> internalUserGroupMember;
    private static Set<String> iosProfileMember;
    private static Set<String> managedDocumentMember;
    private static Set<String> managedObjectPropertyMember;
    /**
     * An extra set handed to the Android, iOS, Windows Phone and Windows Desktop profile helpers
     * next to their own member set.
     */
    private static Set<String> mdmFileMember;
    private static Set<String> mdmSystemMember;
    /**
     * Acts as a gate for MdmSystem entities. It is matched against getParamKey() the same way
     * customerPropertyKeys is matched for CustomerProperty.
     */
    private static Set<String> mdmSystemPropertyKeys;
    private static Set<String> mdmUserMember;
    private static Set<String> mdmUserPropertyMember;
    private static Set<String> systemMessageMember;
    private static Set<String> taskbundleMember;
    private static Set<String> taskbundleTaskMember;
    private static Set<String> taskbundleTaskPropertyMember;
    private static Set<String> transitionMember;
    private static Set<String> userPropertyMember;
    private static Set<String> winphoneProfileMember;
    private static Set<String> windesktopProfileMember;
    private static Set<String> appleDepDeviceMember;
    private static Set<String> appleDepProfileMember;

    /**
     * Acts as a gate for DeviceProperty: the name() of getType() must be in this set before the
     * helper is called.
     */
    private static Set<String> devicePropertyTypes;

    /**
     * Holds the update and delete entries built during the flush. They are only queued in
     * postFlush, after the insert entries of the same flush.
     */
    private List<AuditLog> deletedOrUpdatedLogEntries = new ArrayList<>();

    /**
     * savedEntities collects every entity passed to onSave, whether or not auditing is on; the
     * whitelist is applied only in postFlush. updatedEntities holds entities that already produced
     * an update entry in the current flush, and onFlushDirty skips them until postFlush clears it.
     */
    private Set<Object> savedEntities = new HashSet<>();
    private Set<Object> updatedEntities = new HashSet<>();

    /**
     * Looks up the AuditLogger once and caches it. The method is synchronized so that concurrent
     * first calls perform a single lookup. On NamingException it logs the error and returns null.
     */
    private static synchronized AuditLogger getHandler() {
        if (handler == null) {
            try {
                InitialContext ic = new InitialContext();
                handler = (AuditLogger) ic.lookup("java:app/smc-core/AuditLogger");
            } catch (NamingException e) {
                logger.error("java:app/smc-core/AuditLogger lookup failed. ", e);
                // Keeping the field null makes a later call retry the lookup rather than remember
                // the failure.
                handler = null;
            }
        }
        return handler;
    }

    /**
     * Uses the same lazy, synchronized, retry-on-failure lookup as getHandler, here for the
     * MdmSystemConfiguration.
     */
    private static synchronized MdmSystemConfiguration getConfig() {
        if (mdmSystemConfig == null) {
            try {
                InitialContext ic = new InitialContext();
                mdmSystemConfig = (MdmSystemConfiguration) ic.lookup("java:app/smc-core/MdmSystemConfiguration");
            } catch (NamingException e) {
                logger.error("java:app/smc-core/MdmSystemConfiguration lookup failed. ", e);
                mdmSystemConfig = null;
            }
        }
        return mdmSystemConfig;
    }

    /**
     * Runs after Hibernate has flushed the session. It builds insert entries for the entities
     * collected by onSave, queues them and then the buffered update and delete entries on the
     * AuditLogger, and clears the per-flush state.
     */
    @Override
    public void postFlush(@SuppressWarnings("rawtypes") Iterator entities) {
        // With auditing off or the whitelist not yet loaded, nothing is queued or cleared here.
        if (!setsLoaded || !auditLogEnabled) {
            return;
        }

        // save
        for (Object entity : savedEntities) {
            // The class whitelist is applied here rather than in onSave, so only saved entities of
            // whitelisted classes get an entry.
            if (!classes.contains(entity.getClass().getSimpleName())) {
                continue;
            }

            // The builder starts empty, so prefixLength is 0, and a greater length after the chain
            // means a helper wrote something. For example, a CustomerProperty whose key is not in
            // customerPropertyKeys skips its helper, the length stays 0 and no entry is queued.
            StringBuilder logData = new StringBuilder();
            int prefixLength = logData.length();

            // Branches are tried in order and the first instanceof match wins, so an object that
            // is an instance of two listed types is handled only by the earlier branch. A
            // whitelisted class that matches no branch produces no text and no entry.
            if (entity instanceof AndroidProfile) {
                // The four profile helpers also receive mdmFileMember and the configuration from
                // getConfig.
                AuditAndroidProfile.createInsertEntry(logData, (AndroidProfile) entity, androidProfileMember,
                        mdmFileMember, getConfig());
            } else if (entity instanceof App) {
                AuditApp.createInsertEntry(logData, (App) entity, appMember);
            } else if (entity instanceof AppleVppUser) {
                AuditAppleVppUser.createInsertEntry(logData, (AppleVppUser) entity, appleVppUserMember);
            } else if (entity instanceof AppReputation) {
                AuditAppReputation.createInsertEntry(logData, (AppReputation) entity, appReputationMember);
            } else if (entity instanceof AssignedObject) {
                AuditAssignedObject.createInsertEntry(logData, (AssignedObject) entity, assignedObjectMember);
            } else if (entity instanceof ComplianceCriteria) {
                AuditComplianceCriteria.createInsertEntry(logData, (ComplianceCriteria) entity, complianceCriteriaMember);
            } else if (entity instanceof ComplianceCriteriaSet) {
                AuditComplianceCriteriaSet.createInsertEntry(logData, (ComplianceCriteriaSet) entity,
                        complianceCriteriaSetMember);
            } else if (entity instanceof ComplianceViolationAction) {
                AuditComplianceViolationAction.createInsertEntry(logData, (ComplianceViolationAction) entity,
                        complianceViolationActionMember);
            } else if (entity instanceof Customer) {
                AuditCustomer.createInsertEntry(logData, (Customer) entity, customerMember);
            } else if (entity instanceof CustomerProperty) {
                // Only configured property keys are audited; other CustomerProperty rows leave
                // logData empty.
                if (customerPropertyKeys.contains(((CustomerProperty) entity).getPropertyKey())) {
                    AuditCustomerProperty.createInsertEntry(logData, (CustomerProperty) entity, customerPropertyMember);
                }
            } else if (entity instanceof Device) {
                AuditDevice.createInsertEntry(logData, (Device) entity, deviceMember);
            } else if (entity instanceof DeviceGroup) {
                AuditDeviceGroup.createInsertEntry(logData, (DeviceGroup) entity, deviceGroupMember);
            } else if (entity instanceof DeviceProperty) {
                // Only device properties whose type name is configured are audited.
                if (devicePropertyTypes.contains(((DeviceProperty) entity).getType().name())) {
                    AuditDeviceProperty.createInsertEntry(logData, (DeviceProperty) entity, devicePropertyMember);
                }
            } else if (entity instanceof ExternalUser) {
                AuditExternalUser.createInsertEntry(logData, (ExternalUser) entity, externalUserMember);
            } else if (entity instanceof InternalUser) {
                AuditInternalUser.createInsertEntry(logData, (InternalUser) entity, internalUserMember);
            } else if (entity instanceof InternalUserGroup) {
                AuditInternalUserGroup.createInsertEntry(logData, (InternalUserGroup) entity, internalUserGroupMember);
            } else if (entity instanceof IosProfile) {
                AuditIosProfile.createInsertEntry(logData, (IosProfile) entity, iosProfileMember,
                        mdmFileMember,
                        getConfig());
            } else if (entity instanceof ManagedDocument) {
                AuditManagedDocument.createInsertEntry(logData, (ManagedDocument) entity, managedDocumentMember);
            } else if (entity instanceof ManagedObjectProperty) {
                AuditManagedObjectProperty.createInsertEntry(logData, (ManagedObjectProperty) entity,
                        managedObjectPropertyMember);
            } else if (entity instanceof MdmSystem) {
                // Only configured parameter keys are audited.
                if (mdmSystemPropertyKeys.contains(((MdmSystem) entity).getParamKey())) {
                    AuditMdmSystem.createInsertEntry(logData, (MdmSystem) entity, mdmSystemMember);
                }
            } else if (entity instanceof MdmUser) {
                AuditMdmUser.createInsertEntry(logData, (MdmUser) entity, mdmUserMember);
            } else if (entity instanceof MdmUserProperty) {
                AuditMdmUserProperty.createInsertEntry(logData, (MdmUserProperty) entity, mdmUserPropertyMember);
            } else if (entity instanceof SystemMessage) {
                AuditSystemMessage.createInsertEntry(logData, (SystemMessage) entity, systemMessageMember);
            } else if (entity instanceof TaskBundle) {
                AuditTaskBundle.createInsertEntry(logData, (TaskBundle) entity, taskbundleMember);
            } else if (entity instanceof TaskBundleTask) {
                AuditTaskBundleTask.createInsertEntry(logData, (TaskBundleTask) entity, taskbundleTaskMember);
            } else if (entity instanceof TaskBundleTaskProperty) {
                AuditTaskBundleTaskProperty.createInsertEntry(logData, (TaskBundleTaskProperty) entity,
                        taskbundleTaskPropertyMember);
            } else if (entity instanceof Transition) {
                AuditTransition.createInsertEntry(logData, (Transition) entity, transitionMember);
            } else if (entity instanceof UserProperty) {
                AuditUserProperty.createInsertEntry(logData, (UserProperty) entity, userPropertyMember);
            } else if (entity instanceof WindowsPhoneProfile) {
                AuditWindowsPhoneProfile.createInsertEntry(logData, (WindowsPhoneProfile) entity, winphoneProfileMember,
                        mdmFileMember, getConfig());
            } else if (entity instanceof WindowsDesktopProfile) {
                AuditWindowsDesktopProfile.createInsertEntry(logData, (WindowsDesktopProfile) entity,
                        windesktopProfileMember, mdmFileMember, getConfig());
            } else if (entity instanceof AppleDepDevice) {
                AuditAppleDepDevice.createInsertEntry(logData, (AppleDepDevice) entity, appleDepDeviceMember);
            } else if (entity instanceof AppleDepProfile) {
                AuditAppleDepProfile.createInsertEntry(logData, (AppleDepProfile) entity, appleDepProfileMember);
            }

            if (logData.length() > prefixLength) {
                // Passing true makes the user name come from insertedBy.
                AuditLog logEntry = generateAuditLogEntry(entity, logData, ACTION_INSERT, true);
                // Insert entries are queued as soon as they are built, before any update or delete
                // entry of this flush.
                getHandler().addToQueue(logEntry);
            }
        }

        // update & delete entries
        for (AuditLog entry : deletedOrUpdatedLogEntries) {
            getHandler().addToQueue(entry);
        }
        // Cleared only after every entry has been handed to the handler, so each entry from this
        // flush is queued once; the saved entities too, or a later flush of the session queues
        // their inserts again.
        deletedOrUpdatedLogEntries.clear();
        savedEntities.clear();
        updatedEntities.clear();
    }

    /**
     * Builds one AuditLog from the text a helper wrote, adding the action name, the current time,
     * a user name and a customer name. The user name comes from Base.insertedBy when
     * initalOperation is true and from updatedBy otherwise. Only postFlush passes true, so update
     * and delete entries carry updatedBy.
     */
    public AuditLog generateAuditLogEntry(Object entity, StringBuilder logData, String actionName,
            boolean initalOperation) {
        AuditLog logEntry = new AuditLog();
        logEntry.setLogData(logData.toString());
        logEntry.setActionName(actionName);
        // This records when the entry was built, not when it is queued. For updates and deletes,
        // that is the moment the flush event fired, which may be earlier than postFlush.
        logEntry.setActionDate(System.currentTimeMillis());

        // Only Base entities carry insertedBy and updatedBy, so any other entity is logged with
        // the placeholder user.
        if (entity instanceof Base) {
            Base baseEntity = (Base) entity;

            if (initalOperation) {
                logEntry.setUserName(baseEntity.getInsertedBy());
            } else {
                logEntry.setUserName(baseEntity.getUpdatedBy());
            }

            // A null user falls back to the placeholder with a warning, so every entry ends up
            // with a non-null user name.
            if (logEntry.getUserName() == null) {
                logger.warn(
                        "Logging an entity, which has not set an username in the appropriate attribute. Entity-Class: "
                                + entity.getClass().getSimpleName());
                logEntry.setUserName(USER_NAME_UNKNOWN);
            }
        } else {
            logger.fatal(
                    "Logging an entity, which does is does not extend \"Base\" entity. That should never be the case. Entity-Class: "
                            + entity.getClass().getSimpleName());
            logEntry.setUserName(USER_NAME_UNKNOWN);
        }

        // getCustomerName never returns null, because every failure and a null result map to the
        // placeholder.
        logEntry.setCustomer(getCustomerName(entity));
        logEntry.setNodeName("");
        logEntry.setCounter(0L);
        return logEntry;
    }

    /**
     * Finds the customer name by convention: it loads the class named Audit plus the entity's
     * simple name from the helper package and calls that class's getCustomerName with the entity.
     * For example, a Device entity leads to AuditDevice.getCustomerName(Device). A missing class,
     * a missing method, an exception thrown inside the call and a null result all give the
     * placeholder.
     */
    public String getCustomerName(Object entity) {
        try {
            Class<?> auditEntityClass = Class
                    .forName("com.dalvavio.mobilecontrol.server.actionauditlog.helper.Audit" + entity.getClass()
                            .getSimpleName());

            try {
                // getMethod finds only public methods whose parameter types match exactly. The
                // helper must therefore declare getCustomerName with the entity's runtime class as
                // its parameter; a method declared for a supertype is not found.
                Method method = auditEntityClass.getMethod("getCustomerName", entity.getClass());
                // The class object is passed as the target, and Method.invoke ignores the target
                // when the method is static.
                String name = (String) method.invoke(auditEntityClass, entity);

                if (name == null) {
                    return CUSTOMER_UNKOWN;
                } else {
                    return name;
                }
            } catch (NoSuchMethodException e) {
                logger.warn("could not find method getCustomerName in audit log entity class "
                        + entity.getClass().getName());
                return CUSTOMER_UNKOWN;
            } catch (InvocationTargetException | IllegalAccessException e) {
                logger.warn("could not call getCustomerName in audit log entity class " + entity.getClass().getName(), e);
                return CUSTOMER_UNKOWN;
            }
        } catch (ClassNotFoundException e) {
            // Falls through to the placeholder below.
            logger.warn("could not find audit log entity class for class " + entity.getClass().getName());
        }

        return CUSTOMER_UNKOWN;
    }

    /**
     * Only remembers the new entity; its insert entry is built later in postFlush from the entity
     * as it is at that point. Returning false tells Hibernate the state array was not changed.
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Because savedEntities is a set, the same entity object added twice before postFlush
        // leads to a single insert entry.
        savedEntities.add(entity);

        return false;
    }

    /**
     * Hibernate calls this for each dirty entity during a flush, passing current and previous
     * state arrays aligned with propertyNames. The method builds the update entry right away and
     * buffers it for postFlush. Returning false tells Hibernate the entity's state was not changed
     * here.
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        // An entity that already produced an update entry in this flush is skipped, so it is
        // logged as updated at most once per flush.
        if (!setsLoaded || !auditLogEnabled || updatedEntities.contains(entity) || !classes
                .contains(entity.getClass().getSimpleName())) {
            return false;
        }

        // Uses the same empty-builder check as postFlush: an entry is made only if the helper
        // wrote text.
        StringBuilder logData = new StringBuilder();
        int prefixLength = logData.length();

        // This chain mirrors the insert chain branch for branch and keeps the same key and type
        // gates. The helpers additionally receive the current and previous state arrays and
        // propertyNames.
        if (entity instanceof AndroidProfile) {
            AuditAndroidProfile.createUpdateEntry(logData, (AndroidProfile) entity, currentState, previousState,
                    propertyNames, androidProfileMember, mdmFileMember, getConfig());
        } else if (entity instanceof App) {
            AuditApp.createUpdateEntry(logData, (App) entity, currentState, previousState, propertyNames,
                    appMember);
        } else if (entity instanceof AppleVppUser) {
            AuditAppleVppUser.createUpdateEntry(logData, (AppleVppUser) entity, currentState, previousState,
                    propertyNames, appleVppUserMember);
        } else if (entity instanceof AppReputation) {
            AuditAppReputation.createUpdateEntry(logData, (AppReputation) entity, currentState, previousState,
                    propertyNames, appReputationMember);
        } else if (entity instanceof AssignedObject) {
            AuditAssignedObject.createUpdateEntry(logData, (AssignedObject) entity, currentState, previousState,
                    propertyNames, assignedObjectMember);
        } else if (entity instanceof ComplianceCriteria) {
            AuditComplianceCriteria.createUpdateEntry(logData, (ComplianceCriteria) entity, currentState, previousState,
                    propertyNames, complianceCriteriaMember);
        } else if (entity instanceof ComplianceCriteriaSet) {
            AuditComplianceCriteriaSet.createUpdateEntry(logData, (ComplianceCriteriaSet) entity, currentState,
                    previousState, propertyNames, complianceCriteriaSetMember);
        } else if (entity instanceof ComplianceViolationAction) {
            AuditComplianceViolationAction.createUpdateEntry(logData, (ComplianceViolationAction) entity, currentState,
                    previousState, propertyNames, complianceViolationActionMember);
        } else if (entity instanceof Customer) {
            AuditCustomer.createUpdateEntry(logData, (Customer) entity, currentState, previousState, propertyNames,
                    customerMember);
        } else if (entity instanceof CustomerProperty) {
            // Unconfigured property keys produce no update entry.
            if (customerPropertyKeys.contains(((CustomerProperty) entity).getPropertyKey())) {
                AuditCustomerProperty.createUpdateEntry(logData, (CustomerProperty) entity, currentState,
                        previousState, propertyNames, customerPropertyMember);
            }
        } else if (entity instanceof Device) {
            AuditDevice.createUpdateEntry(logData, (Device) entity, currentState, previousState, propertyNames,
                    deviceMember);
        } else if (entity instanceof DeviceGroup) {
            AuditDeviceGroup.createUpdateEntry(logData, (DeviceGroup) entity, currentState, previousState,
                    propertyNames, deviceGroupMember);
        } else if (entity instanceof DeviceProperty) {
            // Device properties whose type name is not configured produce no update entry.
            if (devicePropertyTypes.contains(((DeviceProperty) entity).getType().name())) {
                AuditDeviceProperty.createUpdateEntry(logData, (DeviceProperty) entity, currentState, previousState,
                        propertyNames, devicePropertyMember);
            }
        } else if (entity instanceof ExternalUser) {
            AuditExternalUser.createUpdateEntry(logData, (ExternalUser) entity, currentState, previousState,
                    propertyNames, externalUserMember);
        } else if (entity instanceof InternalUser) {
            AuditInternalUser.createUpdateEntry(logData, (InternalUser) entity, currentState, previousState,
                    propertyNames, internalUserMember);
        } else if (entity instanceof InternalUserGroup) {
            AuditInternalUserGroup.createUpdateEntry(logData, (InternalUserGroup) entity, currentState, previousState,
                    propertyNames,
                    internalUserGroupMember);
        } else if (entity instanceof IosProfile) {
            AuditIosProfile.createUpdateEntry(logData, (IosProfile) entity, currentState, previousState,
                    propertyNames, iosProfileMember,
                    mdmFileMember, getConfig());
        } else if (entity instanceof ManagedDocument) {
            AuditManagedDocument.createUpdateEntry(logData, (ManagedDocument) entity, currentState, previousState,
                    propertyNames,
                    managedDocumentMember);
        } else if (entity instanceof ManagedObjectProperty) {
            AuditManagedObjectProperty.createUpdateEntry(logData, (ManagedObjectProperty) entity, currentState,
                    previousState, propertyNames, managedObjectPropertyMember);
        } else if (entity instanceof MdmSystem) {
            // Unconfigured parameter keys produce no update entry.
            if (mdmSystemPropertyKeys.contains(((MdmSystem) entity).getParamKey())) {
                AuditMdmSystem.createUpdateEntry(logData, (MdmSystem) entity, currentState, previousState,
                        propertyNames, mdmSystemMember);
            }
        } else if (entity instanceof MdmUser) {
            AuditMdmUser.createUpdateEntry(logData, (MdmUser) entity, currentState, previousState, propertyNames,
                    mdmUserMember);
        } else if (entity instanceof MdmUserProperty) {
            AuditMdmUserProperty.createUpdateEntry(logData, (MdmUserProperty) entity, currentState, previousState,
                    propertyNames, mdmUserPropertyMember);
        } else if (entity instanceof SystemMessage) {
            AuditSystemMessage.createUpdateEntry(logData, (SystemMessage) entity, currentState, previousState,
                    propertyNames,
                    systemMessageMember);
        } else if (entity instanceof TaskBundle) {
            AuditTaskBundle.createUpdateEntry(logData, (TaskBundle) entity, currentState, previousState,
                    propertyNames,
                    taskbundleMember);
        } else if (entity instanceof TaskBundleTask) {
            AuditTaskBundleTask.createUpdateEntry(logData, (TaskBundleTask) entity, currentState, previousState,
                    propertyNames,
                    taskbundleTaskMember);
        } else if (entity instanceof TaskBundleTaskProperty) {
            AuditTaskBundleTaskProperty.createUpdateEntry(logData, (TaskBundleTaskProperty) entity, currentState,
                    previousState, propertyNames, taskbundleTaskPropertyMember);
        } else if (entity instanceof Transition) {
            AuditTransition.createUpdateEntry(logData, (Transition) entity, currentState, previousState,
                    propertyNames,
                    transitionMember);
        } else if (entity instanceof UserProperty) {
            AuditUserProperty.createUpdateEntry(logData, (UserProperty) entity, currentState, previousState,
                    propertyNames, userPropertyMember);
        } else if (entity instanceof WindowsPhoneProfile) {
            AuditWindowsPhoneProfile.createUpdateEntry(logData, (WindowsPhoneProfile) entity, currentState,
                    previousState,
                    propertyNames, winphoneProfileMember, mdmFileMember, getConfig());
        } else if (entity instanceof WindowsDesktopProfile) {
            AuditWindowsDesktopProfile.createUpdateEntry(logData, (WindowsDesktopProfile) entity, currentState,
                    previousState,
                    propertyNames, windesktopProfileMember, mdmFileMember, getConfig());
        } else if (entity instanceof AppleDepDevice) {
            AuditAppleDepDevice.createUpdateEntry(logData, (AppleDepDevice) entity, currentState, previousState,
                    propertyNames, appleDepDeviceMember);
        } else if (entity instanceof AppleDepProfile) {
            AuditAppleDepProfile.createUpdateEntry(logData, (AppleDepProfile) entity, currentState, previousState,
                    propertyNames, appleDepProfileMember);
        }

        // The entity is marked as updated only when an entry was made. One whose helper wrote
        // nothing can still be logged by a later onFlushDirty call in the same flush.
        if (logData.length() > prefixLength) {
            // Passing false makes the user name come from updatedBy.
            AuditLog logEntry = generateAuditLogEntry(entity, logData, ACTION_UPDATE, false);
            // Held back until postFlush, which queues it after the inserts.
            deletedOrUpdatedLogEntries.add(logEntry);
            updatedEntities.add(entity);
        }

        return false;
    }

    /**
     * Builds a delete entry as soon as Hibernate reports the deletion and buffers it for
     * postFlush; the helpers get only the entity, with no state arrays. Updates are skipped
     * through updatedEntities, but deletes have no such set, so each call for a whitelisted entity
     * whose helper writes text adds an entry.
     */
    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Applies the same flag and class checks as onFlushDirty, without the updated-entity skip.
        if (!setsLoaded || !auditLogEnabled || !classes.contains(entity.getClass().getSimpleName())) {
            return;
        }

        StringBuilder logData = new StringBuilder();
        int prefixLength = logData.length();

        // Follows the same branch order as the insert and update chains, and the first instanceof
        // match wins.
        if (entity instanceof AndroidProfile) {
            AuditAndroidProfile.createDeleteEntry(logData, (AndroidProfile) entity);
        } else if (entity instanceof App) {
            AuditApp.createDeleteEntry(logData, (App) entity);
        } else if (entity instanceof AppleVppUser) {
            AuditAppleVppUser.createDeleteEntry(logData, (AppleVppUser) entity);
        } else if (entity instanceof AppReputation) {
            AuditAppReputation.createDeleteEntry(logData, (AppReputation) entity);
        } else if (entity instanceof AssignedObject) {
            AuditAssignedObject.createDeleteEntry(logData, (AssignedObject) entity);
        } else if (entity instanceof ComplianceCriteria) {
            AuditComplianceCriteria.createDeleteEntry(logData, (ComplianceCriteria) entity);
        } else if (entity instanceof ComplianceCriteriaSet) {
            AuditComplianceCriteriaSet.createDeleteEntry(logData, (ComplianceCriteriaSet) entity);
        } else if (entity instanceof ComplianceViolationAction) {
            AuditComplianceViolationAction.createDeleteEntry(logData, (ComplianceViolationAction) entity);
        } else if (entity instanceof Customer) {
            AuditCustomer.createDeleteEntry(logData, (Customer) entity);
        } else if (entity instanceof CustomerProperty) {
            if (customerPropertyKeys.contains(((CustomerProperty) entity).getPropertyKey())) {
                AuditCustomerProperty.createDeleteEntry(logData, (CustomerProperty) entity);
            }
        } else if (entity instanceof Device) {
            AuditDevice.createDeleteEntry(logData, (Device) entity);
        } else if (entity instanceof DeviceGroup) {
            AuditDeviceGroup.createDeleteEntry(logData, (DeviceGroup) entity);
        } else if (entity instanceof DeviceProperty) {
            if (devicePropertyTypes.contains(((DeviceProperty) entity).getType().name())) {
                AuditDeviceProperty.createDeleteEntry(logData, (DeviceProperty) entity);
            }
        } else if (entity instanceof ExternalUser) {
            AuditExternalUser.createDeleteEntry(logData, (ExternalUser) entity);
        } else if (entity instanceof InternalUser) {
            AuditInternalUser.createDeleteEntry(logData, (InternalUser) entity);
        } else if (entity instanceof InternalUserGroup) {
            AuditInternalUserGroup.createDeleteEntry(logData, (InternalUserGroup) entity);
        } else if (entity instanceof IosProfile) {
            AuditIosProfile.createDeleteEntry(logData, (IosProfile) entity);
        } else if (entity instanceof ManagedDocument) {
            AuditManagedDocument.createDeleteEntry(logData, (ManagedDocument) entity);
        } else if (entity instanceof ManagedObjectProperty) {
            AuditManagedObjectProperty.createDeleteEntry(logData, (ManagedObjectProperty) entity);
        } else if (entity instanceof MdmSystem) {
            if (mdmSystemPropertyKeys.contains(((MdmSystem) entity).getParamKey())) {
                AuditMdmSystem.createDeleteEntry(logData, (MdmSystem) entity);
            }
        } else if (entity instanceof MdmUser) {
            AuditMdmUser.createDeleteEntry(logData, (MdmUser) entity);
        } else if (entity instanceof MdmUserProperty) {
            AuditMdmUserProperty.createDeleteEntry(logData, (MdmUserProperty) entity);
        } else if (entity instanceof SystemMessage) {
            AuditSystemMessage.createDeleteEntry(logData, (SystemMessage) entity);
        } else if (entity instanceof TaskBundle) {
            AuditTaskBundle.createDeleteEntry(logData, (TaskBundle) entity);
        } else if (entity instanceof TaskBundleTask) {
            AuditTaskBundleTask.createDeleteEntry(logData, (TaskBundleTask) entity);
        } else if (entity instanceof TaskBundleTaskProperty) {
            AuditTaskBundleTaskProperty.createDeleteEntry(logData, (TaskBundleTaskProperty) entity);
        } else if (entity instanceof Transition) {
            AuditTransition.createDeleteEntry(logData, (Transition) entity);
        } else if (entity instanceof UserProperty) {
            AuditUserProperty.createDeleteEntry(logData, (UserProperty) entity);
        } else if (entity instanceof WindowsPhoneProfile) {
            AuditWindowsPhoneProfile.createDeleteEntry(logData, (WindowsPhoneProfile) entity);
        } else if (entity instanceof WindowsDesktopProfile) {
            AuditWindowsDesktopProfile.createDeleteEntry(logData, (WindowsDesktopProfile) entity);
        } else if (entity instanceof AppleDepDevice) {
            AuditAppleDepDevice.createDeleteEntry(logData, (AppleDepDevice) entity);
        } else if (entity instanceof AppleDepProfile) {
            AuditAppleDepProfile.createDeleteEntry(logData, (AppleDepProfile) entity);
        }

        if (logData.length() > prefixLength) {
            // Delete entries also take the user from updatedBy.
            AuditLog logEntry = generateAuditLogEntry(entity, logData, ACTION_DELETE, false);
            deletedOrUpdatedLogEntries.add(logEntry);
        }
    }

    /**
     * Loads the whitelists from MdmSystemConfiguration. It must run before anything is audited,
     * since the event methods stay idle until setsLoaded is true. When auditing is disabled, the
     * sets are left as they were and only the flags change.
     */
    public static synchronized void createWhiteListEntries() {

        MdmSystemConfiguration config = getConfig();

        // The flag is read again on every call, so calling this method again picks up a change of
        // the enabled switch.
        auditLogEnabled = config.isAuditLogEnabled();

        if (auditLogEnabled) {
            // Each set is replaced by a new one rather than cleared, so a reload drops names that
            // were removed from the configuration.
            classes = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogClassList(), classes);

            androidProfileMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogAndroidProfileMember(), androidProfileMember);

            appMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogAppMember(), appMember);

            appleVppUserMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogAppleVppUserMember(), appleVppUserMember);

            appReputationMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogAppReputationMember(), appReputationMember);

            assignedObjectMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogAssignedObjectMember(), assignedObjectMember);

            complianceCriteriaMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogComplianceCriteriaMember(), complianceCriteriaMember);

            complianceCriteriaSetMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogComplianceCriteriaSetMember(), complianceCriteriaSetMember);

            complianceViolationActionMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogComplianceViolationActionMember(),
                    complianceViolationActionMember);

            customerMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogCustomerMember(), customerMember);

            customerPropertyMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogCustomerPropertyMember(), customerPropertyMember);

            customerPropertyKeys = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogCustomerPropertyKeys(), customerPropertyKeys);

            deviceMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogDeviceMember(), deviceMember);

            deviceGroupMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogDeviceGroupMember(), deviceGroupMember);

            devicePropertyMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogDevicePropertyMember(), devicePropertyMember);

            externalUserMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogExternalUserMember(), externalUserMember);

            internalUserMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogInternalUserMember(), internalUserMember);

            internalUserGroupMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogInternalUserGroupMember(), internalUserGroupMember);

            iosProfileMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogIosProfileMember(), iosProfileMember);

            managedDocumentMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogManagedDocumentMember(), managedDocumentMember);

            managedObjectPropertyMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogManagedObjectPropertyMember(), managedObjectPropertyMember);

            mdmFileMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogMdmFileMember(), mdmFileMember);

            mdmSystemMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogMdmSystemMember(), mdmSystemMember);

            mdmSystemPropertyKeys = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogMdmSystemPropertyKeys(), mdmSystemPropertyKeys);

            mdmUserMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogMdmUserMember(), mdmUserMember);

            mdmUserPropertyMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogMdmUserPropertyMember(), mdmUserPropertyMember);

            systemMessageMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogSystemMessageMember(), systemMessageMember);

            taskbundleMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogTaskbundleMember(), taskbundleMember);

            taskbundleTaskMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogTaskbundleTaskMember(), taskbundleTaskMember);

            taskbundleTaskPropertyMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogTaskbundleTaskPropertyMember(), taskbundleTaskPropertyMember);

            transitionMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogTransitionMember(), transitionMember);

            userPropertyMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogUserPropertyMember(), userPropertyMember);

            winphoneProfileMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogWinphoneProfileMember(), winphoneProfileMember);

            windesktopProfileMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogWindesktopProfileMember(), windesktopProfileMember);

            devicePropertyTypes = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogDevicePropertyTypes(), devicePropertyTypes);

            appleDepDeviceMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogAppleDepDeviceMember(), appleDepDeviceMember);

            appleDepProfileMember = new HashSet<>();
            createWhitelistSet(config.getCoreAuditLogAppleDepProfileMember(), appleDepProfileMember);
        }

        // Set even when auditing is disabled; from then on auditLogEnabled alone decides whether
        // anything is logged.
        setsLoaded = true;
    }

    /**
     * Splits a semicolon-separated list into the set. StringTokenizer skips empty tokens and does
     * not trim: "Device;;App;" adds Device and App, and an empty string adds nothing. "Device;
     * App" adds "Device" and " App" with a leading space, which then does not match the simple
     * name App.
     */
    private static void createWhitelistSet(String tokens, Set<String> setToCreate) {
        StringTokenizer stringTokenizer = new StringTokenizer(tokens, ";");

        while (stringTokenizer.hasMoreTokens()) {
            setToCreate.add(stringTokenizer.nextToken());
        }
    }
}
