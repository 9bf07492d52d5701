/*
 * Keeps a database cache of VPP licenses, keyed by license id and sToken hash. merge writes the
 * licenses fetched from the service, the list methods read them back through named queries, and
 * the delete methods remove rows by key, by user, or by serial number or user together with an app
 * id. The class-wide NOT_SUPPORTED attribute makes reads run outside any transaction, while each
 * write is marked REQUIRES_NEW and so commits in its own transaction, whatever the caller's
 * outcome.
 */
package com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense;

import com.dalvavio.mobilecontrol.server.applevpp.json.entities.LicenseJson;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * The cache of the licenses the VPP service lists for an sToken (by the hash of the sToken).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class VppLicenseGateway implements Serializable {

    // Stored as insertedBy on every row that merge writes.
    private static final String UPDATER_NAME = "appleVppWebService";

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;

    // A license already cached under the same id is replaced as a whole.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void merge(List<LicenseJson> licenses, String sTokenHash) {
        for (LicenseJson license : licenses) {
            // The entity built from the JSON carries the composite key, so the same key finds any
            // cached row to replace.
            VppLicense toBeMerged = VppLicense.fromJson(license, sTokenHash);
            VppLicense toBeRemoved = em.find(VppLicense.class, toBeMerged.getId());
            if (toBeRemoved != null) {
                em.remove(toBeRemoved);
                // The flush sends the delete to the database before the new row with the same key
                // is persisted, so the insert is not queued ahead of the removal.
                em.flush();
            }
            toBeMerged.setInsertedBy(UPDATER_NAME);
            // The insert date is the time of this merge, so a replaced row gets a fresh date
            // rather than keeping its old one.
            toBeMerged.setInsertDate(new Date());
            em.persist(toBeMerged);
        }
    }

    // Returns all cached licenses of one app for the sToken hash, or an empty list when none
    // match.
    public List<VppLicense> list(String sTokenHash, String adamId) {
        TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_ADAMID, VppLicense.class);
        tq.setParameter("sTokenHash", sTokenHash);
        tq.setParameter("adamId", adamId);
        return tq.getResultList();
    }

    public List<VppLicense> listByAdamIdAndSerialNumberNotEmpty(String sTokenHash, String adamId) {
        TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER_NOT_EMPTY,
                VppLicense.class);
        tq.setParameter("sTokenHash", sTokenHash);
        tq.setParameter("adamId", adamId);
        return tq.getResultList();
    }

    public List<VppLicense> listByClientUserId(String sTokenHash, String clientUserIdStr) {
        TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_CLIENT_USER_ID_STR, VppLicense.class);
        tq.setParameter("sTokenHash", sTokenHash);
        tq.setParameter("clientUserIdStr", clientUserIdStr);
        return tq.getResultList();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteLicensesOfRetiredUser(String sTokenHash, String clientUserIdStr) {
        // This internal call does not go through the container proxy, so the query runs in this
        // method's new transaction and the licenses it returns are managed and removable.
        for (VppLicense vppLicense : listByClientUserId(sTokenHash, clientUserIdStr)) {
            em.remove(vppLicense);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteByLicenseId(String sTokenHash, String licenseId) {
        VppLicensePK licensePK = new VppLicensePK();
        licensePK.setsTokenHash(sTokenHash);
        licensePK.setLicenseId(licenseId);
        // A key with no cached row is ignored, so deleting twice does nothing.
        VppLicense license = em.find(VppLicense.class, licensePK);
        if (license != null) {
            em.remove(license);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteBySerialNumberAndAdamId(String sTokenHash, String serialNumber, String adamId) {
        TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER,
                VppLicense.class);
        tq.setParameter("sTokenHash", sTokenHash);
        tq.setParameter("serialNumber", serialNumber);
        tq.setParameter("adamId", adamId);
        removeSingleResult(tq);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void deleteByClientUserIdStrAndAdamId(String sTokenHash, String clientUserIdStr, String adamId) {
        TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_CLIENT_USER_ID_STR,
                VppLicense.class);
        tq.setParameter("sTokenHash", sTokenHash);
        tq.setParameter("clientUserIdStr", clientUserIdStr);
        tq.setParameter("adamId", adamId);
        removeSingleResult(tq);
    }

    private void removeSingleResult(TypedQuery<VppLicense> tq) {
        try {
            // If more than one row matches, getSingleResult throws NonUniqueResultException, which
            // is not caught here and leaves the cache unchanged.
            em.remove(tq.getSingleResult());
        } catch (NoResultException e) {
            // nothing cached to delete
        }
    }
}
