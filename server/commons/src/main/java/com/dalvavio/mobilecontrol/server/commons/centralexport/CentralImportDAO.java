/*
 * Stores central import records and writes the entities carried by an import into the database,
 * per customer. The saveFinal methods run in their own transaction. They delete the given old
 * properties, then save each entity through the DAO of its type. Afterwards they reload the import
 * and mark it finished. The map variant saves in a fixed order of passes because later entities
 * point at earlier ones. It swaps the map keys found in their properties and violation actions for
 * the database ids of the entities already saved. The remaining methods list, delete and save
 * imports, some in a new transaction of their own.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationDAO;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaAction;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetDAO;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceViolationAction;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroupDAO;
import com.dalvavio.mobilecontrol.server.commons.exception.AssignedCustomerInconsistencyException;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectPropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfigurationDAO;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplate;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplateDAO;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.collections4.CollectionUtils;
import org.jboss.logging.Logger;

/**
 * Methods without their own attribute run outside any transaction, so listByCustomerId runs
 * without one. Every call on this bean passes through the debug and exception interceptors.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class CentralImportDAO extends AbstractDAO<CentralImport> {

    private static final Logger LOGGER = Logger.getLogger(CentralImportDAO.class);

    // Used both to split stored network usage lists into tokens and to join the resolved ids back
    // together.
    public static final String NETWORKUSAGE_DELIMITER = ";";

    // The type-specific DAOs below are container-injected; saveFinal chooses one by the runtime
    // type of each entity it saves.
    @Inject
    private DeviceGroupDAO deviceGroupDAO;

    @Inject
    private AndroidProfileDAO androidProfileDAO;

    @Inject
    private AndroidIotPolicyDAO androidIotPolicyDAO;

    @Inject
    private WindowsIotPolicyDAO windowsIotPolicyDAO;

    @Inject
    private IosProfileDAO iosProfileDAO;

    @Inject
    private MacOsPolicyDAO macOsPolicyDAO;

    @Inject
    private WindowsDesktopProfileDAO windowsDesktopProfileDAO;

    @Inject
    private WindowsPhoneProfileDAO windowsPhoneProfileDAO;

    @Inject
    private AppReputationDAO appReputationDAO;

    @Inject
    private ComplianceCriteriaSetDAO complianceCriteriaSetDAO;

    @Inject
    private TaskBundleDAO taskBundleDAO;

    @Inject
    private AppDAO appDAO;

    @Inject
    private CustomerDAO customerDAO;

    @Inject
    private SspTextTemplateDAO sspTextTemplateDAO;

    @Inject
    private SspGroupConfigurationDAO sspGroupConfigurationDAO;

    // Binds the customer id to "param1" of the named query and returns every matching import, or
    // an empty list when none match.
    public List<CentralImport> listByCustomerId(Long customerId) {
        TypedQuery<CentralImport> tq = em.createNamedQuery("CentralImport.select_by_customer_id", CentralImport.class);
        tq.setParameter("param1", customerId);
        return tq.getResultList();
    }

    // REQUIRES_NEW suspends any caller transaction, so the read happens in a transaction of its
    // own that ends when the method returns.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public CentralImport getByIdOwnTx(Object entityId) {
        return super.getById(entityId);
    }

    // Runs the inherited delete in a new transaction, so the delete is completed or rolled back
    // independently of the caller's transaction.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteOwnTx(HasId entityWithId, @ModifierParamater String modifier) {
        super.delete(entityWithId, modifier);
    }

    // Same as the inherited persistOrMerge, but in its own new transaction, so its outcome does
    // not depend on whether the caller later commits.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public CentralImport persistOrMergeOwnTx(final CentralImport entity, final String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        return super.persistOrMerge(entity, modifier);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void persistOrMerge(CentralImport centralImport, String modifier, Long customerId) {
        // getReference attaches a proxy without loading the customer; if no customer has this id,
        // the failure can show up only at flush or first access rather than here.
        Customer customer = em.getReference(Customer.class, customerId);
        centralImport.setCustomer(customer);

        super.persistOrMerge(centralImport, modifier);
    }


    // Tells AbstractDAO which entity class its generic operations work on.
    @Override
    protected Class<CentralImport> getType() {
        return CentralImport.class;
    }

    /**
     * Saves the profiles and app groups of an import: the given old properties are deleted first, then each entity
     * is saved with the DAO of its type, and the import is marked finished, all in one new transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveFinal(final CentralImport centralImport, final List<HasId> entities, final List<ManagedObjectProperty> props,
                          final String modifier) throws PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        // Every property is deleted through androidProfileDAO, whatever kind of managed object it
        // belongs to.
        for (ManagedObjectProperty prop : props) {
            androidProfileDAO.deleteManagedObjectProperty(prop);
        }
        // Entities are saved in list order; an entity of a type not matched below is skipped
        // without any error.
        for (HasId entity : entities) {
            if (entity instanceof AndroidProfile) {
                androidProfileDAO.save((AndroidProfile) entity, modifier);
            } else if (entity instanceof AndroidIotPolicy) {
                androidIotPolicyDAO.save((AndroidIotPolicy) entity, modifier);
            } else if (entity instanceof IosProfile) {
                iosProfileDAO.save((IosProfile) entity, modifier);
            } else if (entity instanceof MacOsPolicy) {
                macOsPolicyDAO.save((MacOsPolicy) entity, modifier);
            } else if (entity instanceof WindowsDesktopProfile) {
                windowsDesktopProfileDAO.save((WindowsDesktopProfile) entity, modifier);
            } else if (entity instanceof WindowsPhoneProfile) {
                windowsPhoneProfileDAO.save((WindowsPhoneProfile) entity, modifier);
            } else if (entity instanceof WindowsIotPolicy) {
                windowsIotPolicyDAO.save((WindowsIotPolicy) entity, modifier);
            } else if (entity instanceof AppReputation) {
                appReputationDAO.save((AppReputation) entity, modifier);
            }
        }
        // Reloads the import by id inside this transaction so that the finish time and state are
        // set on the loaded instance rather than on the object passed in; the two-argument
        // persistOrMerge here is the inherited one.
        CentralImport centralImportRefreshed = getById(centralImport.getId());
        centralImportRefreshed.setFinishedAt(new Date());
        centralImportRefreshed.setProgressState(CentralImportProgressState.FINISHED);
        persistOrMerge(centralImportRefreshed, modifier);
    }

    // Saves a whole import in phases over one map of entities, where each key is the string that
    // other entities use to refer to that entity. It deletes old properties, saves app
    // reputations, then saves managed objects and text templates after resolving their references.
    // Next come criteria sets, device groups, apps and task bundles, then a second pass over
    // criteria sets and group configurations, then the customer. Last, the import is marked
    // finished.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveFinal(final CentralImport centralImport, final CentralExportJSON export,
                          final Map<String, HasId> entities, List<ManagedObjectProperty> props,
                          final Customer customer, final String modifier) throws PersistenceOperationException, ConcurrentModificationException,
            ObjectNotFoundException, AssignedCustomerInconsistencyException {
        // Holds the entity being saved, only for the error message; it stays null while properties
        // are deleted and app reputations are saved, so a failure there logs "null".
        HasId current = null;

        try {
            for (ManagedObjectProperty prop : props) {
                androidProfileDAO.deleteManagedObjectProperty(prop);
            }

            // Save app reputations first, because the managed objects below reference their ids
            for (HasId entity : entities.values()) {
                // Only this pass saves app reputations; the type chain in the next loop does not
                // list AppReputation, so none is saved twice.
                if (entity instanceof AppReputation) {
                    appReputationDAO.save((AppReputation) entity, modifier);
                }
            }

            // Resolution runs before the save, so each managed object is written with ids and not
            // map keys. It needs the app reputations from the pass above to have ids already.
            for (HasId entity : entities.values()) {
                if (entity instanceof ManagedObject) {
                    // in this method the app reputation ids will be resolved
                    // for id string list properties (e.g. iOs network usage rules)
                    // each app Id in the list will be replaced by the correct id
                    // from this import
                    resolveAppGroupIds((ManagedObject) entity, entities);
                }

                // Criteria sets, device groups, apps, task bundles and group configurations fall
                // through this chain; the later passes save them.
                if (entity instanceof AndroidProfile) {
                    current = entity;
                    androidProfileDAO.save((AndroidProfile) entity, modifier);
                } else if (entity instanceof IosProfile) {
                    current = entity;
                    iosProfileDAO.save((IosProfile) entity, modifier);
                } else if (entity instanceof MacOsPolicy) {
                    current = entity;
                    macOsPolicyDAO.save((MacOsPolicy) entity, modifier);
                } else if (entity instanceof WindowsDesktopProfile) {
                    current = entity;
                    windowsDesktopProfileDAO.save((WindowsDesktopProfile) entity, modifier);
                } else if (entity instanceof WindowsPhoneProfile) {
                    current = entity;
                    windowsPhoneProfileDAO.save((WindowsPhoneProfile) entity, modifier);
                } else if (entity instanceof AndroidIotPolicy) {
                    current = entity;
                    androidIotPolicyDAO.save((AndroidIotPolicy) entity, modifier);
                } else if (entity instanceof WindowsIotPolicy) {
                    current = entity;
                    windowsIotPolicyDAO.save((WindowsIotPolicy) entity, modifier);
                } else if (entity instanceof SspTextTemplate) {
                    current = entity;
                    sspTextTemplateDAO.persistOrMerge((SspTextTemplate) entity, modifier);
                }
            }

            // compliance criteria sets are saved after the managed objects and app reputations
            for (HasId entity : entities.values()) {
                if (entity instanceof ComplianceCriteriaSet) {
                    current = entity;
                    // persist basically and resolve ids for this object itself,
                    // work with the id of this persisted object later
                    complianceCriteriaSetDAO.save((ComplianceCriteriaSet) entity, modifier);
                }
            }
            // Each later pass walks the whole map again and saves only its own type, so these
            // types are saved in the order of the passes: device groups, then apps, then task
            // bundles.
            for (HasId entity : entities.values()) {
                if (entity instanceof DeviceGroup) {
                    current = entity;
                    deviceGroupDAO.save((DeviceGroup) entity, modifier);
                }
            }
            for (HasId entity : entities.values()) {
                if (entity instanceof App) {
                    current = entity;
                    appDAO.save((App) entity, modifier);
                }
            }
            for (HasId entity : entities.values()) {
                if (entity instanceof TaskBundle) {
                    current = entity;
                    taskBundleDAO.save((TaskBundle) entity, modifier);
                }
            }
            // Second pass over criteria sets, which runs once every task bundle has an id. Group
            // configurations are saved only in this pass, after all the other entity types.
            for (HasId entity : entities.values()) {
                if (entity instanceof ComplianceCriteriaSet) {
                    // reload the persisted version of the criteria set
                    entity = complianceCriteriaSetDAO.getById(entity.getId());
                    current = entity;
                    ComplianceCriteriaSet ccsToSave = resolveTaskBundleIdForComplianceCriteria(entity, entities);
                    // the task bundle ids are resolved only now, because the
                    // task bundles have their ids after being saved above
                    complianceCriteriaSetDAO.save(ccsToSave, modifier);
                } else if (entity instanceof SspGroupConfiguration) {
                    current = entity;
                    sspGroupConfigurationDAO.saveForCentralImport((SspGroupConfiguration) entity, modifier);
                }
            }

            // The customer passed in is merged after all imported entities, still inside this
            // transaction.
            customerDAO.persistOrMerge(customer, modifier);

            // As in the other saveFinal, the import is reloaded by id and then marked finished;
            // current points at it so a failure here names the import.
            CentralImport centralImportRefreshed = getById(centralImport.getId());
            current = centralImportRefreshed;

            centralImportRefreshed.setFinishedAt(new Date());
            centralImportRefreshed.setProgressState(CentralImportProgressState.FINISHED);
            persistOrMerge(centralImportRefreshed, modifier);

        } catch (Exception e) {
            // The known-exception handler logs with the last entity tried, and the original
            // exception is then thrown on unchanged to the caller.
            ExceptionConstants.handleKnownException(LOGGER, e, "Failed to save object: " + current);
            throw e;
        }
    }

    /**
     * replaces the value of the transfer_taskbundle actions
     * with the id of the referenced task bundle
     */
    ComplianceCriteriaSet resolveTaskBundleIdForComplianceCriteria(HasId entity, Map<String, HasId> entities) {

        // The cast assumes the caller passes a ComplianceCriteriaSet; the set is changed in place
        // and the same object is returned.
        ComplianceCriteriaSet ccsToSave = (ComplianceCriteriaSet) entity;

        // Gathers the transfer_taskbundle actions from all criteria, skipping criteria whose
        // action list is null; a null criteria list itself would throw NullPointerException.
        List<ComplianceViolationAction> transferTaskBundleViolationActions =
                ccsToSave.getComplianceCriterias().stream()
                        .filter(ccs -> ccs.getComplianceViolationActions() != null)
                        .flatMap(ccs -> ccs.getComplianceViolationActions().stream())
                        .filter(cva -> ComplianceCriteriaAction.transfer_taskbundle.equals(cva.getActionKey()))
                        .collect(Collectors.toList());

        for (ComplianceViolationAction violationAction : transferTaskBundleViolationActions) {
            // The action value is used as a key into the import map; for example, a value "tb-1"
            // that maps to a TaskBundle with id 42 becomes "42".
            HasId referencedTaskBundle = entities.get(violationAction.getValue());
            // A value that maps to nothing, or to an entity that is not a TaskBundle, is left as
            // it is.
            if (referencedTaskBundle instanceof TaskBundle) {
                violationAction.setValue(String.valueOf(referencedTaskBundle.getId()));
            }
        }

        return ccsToSave;
    }

    /**
     * resolves all app reputation
     * referenced in the managedObject, replaces old ids with the given
     * reference of {@link AppReputation#getUuid()} -> {@link AppReputation}
     */
    void resolveAppGroupIds(ManagedObject managedObject, Map<String, HasId> entities) {
        // we can't remove the property while iterating (ConcurrentModificationException),
        // therefore we store all to remove in this list
        List<String> keysToRemove = new LinkedList<>();

        // Objects without a property map have nothing to resolve and are returned unchanged.
        if (managedObject.getManagedObjectProperties() == null) {
            return;
        }

        for (Map.Entry<String, ManagedObjectProperty> propEntry : managedObject.getManagedObjectProperties().entrySet()) {
            ManagedObjectProperty property = propEntry.getValue();
            String key = propEntry.getKey();

            // The iOS network usage key holds a list of references and has its own handling; other
            // keys are resolved only if they are in APP_REPUTATION_ID_PROPERTIES.
            if ("AppReputationIdIosNetworkUsageRules".equals(key)) {
                resolveAppGroupIdsForNetworkUsage(entities, keysToRemove, property, key);
            } else if (ManagedObjectPropertyKeys.APP_REPUTATION_ID_PROPERTIES.contains(key)) {
                // Unlike the list case, the looked-up entity's type is not checked; any entity
                // found under that key supplies the id.
                HasId refAppGroup = entities.get(property.getValue());

                if (refAppGroup != null) {
                    property.setValue(String.valueOf(refAppGroup.getId()));
                } else {
                    // An unresolved single reference is not left with a stale value; the whole
                    // property is removed after the loop.
                    keysToRemove.add(propEntry.getKey());
                }
            }
        }

        // Removal waits until iteration ends; each removed key is logged as an error together with
        // the object.
        for (String keyToRemove : keysToRemove) {
            LOGGER.error("Can't resolve app group on import for key: '" + keyToRemove + "'. Object: " + managedObject);
            managedObject.removeProperty(keyToRemove);
        }
    }

    private void resolveAppGroupIdsForNetworkUsage(Map<String, HasId> entities, List<String> keysToRemove,
                                                   ManagedObjectProperty property, String key) {
        List<String> appGroupIds = new LinkedList<>();
        // StringTokenizer skips empty tokens, so a value such as ";u1;u2;" yields only "u1" and
        // "u2". A null value would throw NullPointerException here.
        StringTokenizer tokens = new StringTokenizer(property.getValue(), NETWORKUSAGE_DELIMITER);
        while (tokens.hasMoreTokens()) {
            final String appRefUuid = tokens.nextToken();
            HasId refAppGroup = entities.get(appRefUuid);

            // Tokens that map to no entity are dropped without a log entry; only the property as a
            // whole is reported, when nothing resolves.
            if (refAppGroup != null) {
                appGroupIds.add(String.valueOf(refAppGroup.getId()));
            }
        }

        if (CollectionUtils.isNotEmpty(appGroupIds)) {
            // The resolved ids are joined and wrapped in delimiters; with u1 mapped to id 5 and u2
            // unresolved, ";u1;u2;" becomes ";5;".
            String uuidList = appGroupIds.stream().collect(Collectors.joining(NETWORKUSAGE_DELIMITER));
            property.setValue(new StringBuilder(NETWORKUSAGE_DELIMITER)
                    .append(uuidList)
                    .append(NETWORKUSAGE_DELIMITER).toString());
        } else {
            // If no token resolves, the key is queued so the caller removes the property.
            keysToRemove.add(key);
        }
    }

    // Runs in the caller's transaction or starts one. The named query deletes in bulk by customer
    // id and skips the persistence context, so import entities already loaded there are not
    // updated.
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void deleteByCustomerId(Long customerId) {
        Query q = em.createNamedQuery("CentralImport.delete_by_customerid");
        q.setParameter("param1", customerId);
        q.executeUpdate();
    }
}
