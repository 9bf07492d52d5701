package com.dalvavio.mobilecontrol.server.worker.maintenance.migration;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystem;

import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * The transactional steps of ProfileCertExpiryDateMigrator, which itself runs without a
 * transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors(DebugMethodCallInterceptor.class)
public class ProfileCertMigratorTransactionalHelper {

    @PersistenceContext
    EntityManager em;

    /**
     * All managed objects of the five profile types whose certificates the migrator reads.
     */
    public List<ManagedObject> getProfiles() {
        TypedQuery<ManagedObject> tq = em.createQuery(
                "select mo from ManagedObject mo where mo.managedObjectType in :types", ManagedObject.class);
        tq.setParameter("types", Arrays.asList(ManagedObjectType.androidProfile, ManagedObjectType.iosProfile,
                ManagedObjectType.winphoneProfile, ManagedObjectType.windesktopProfile,
                ManagedObjectType.windowsIotPolicy));
        return tq.getResultList();
    }

    /**
     * Removes the flag entry that requested the migration, so that it runs only once.
     */
    public void removeMdmSystemFlag(MdmSystem mdmConfigEntry) {
        em.remove(em.contains(mdmConfigEntry) ? mdmConfigEntry : em.merge(mdmConfigEntry));
    }
}
