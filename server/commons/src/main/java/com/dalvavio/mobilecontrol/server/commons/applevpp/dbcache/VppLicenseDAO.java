/*
 * Acts as a stateless EJB DAO for cached VPP licenses; by default its methods run without a
 * transaction, and each method that writes opts into REQUIRES_NEW or REQUIRED. merge replaces
 * cached rows with freshly fetched license JSON for one token hash. The list methods run the
 * entity's named queries. The delete methods remove rows by key, by user, by serial number and
 * adamId, or by token hash. deleteUnusedLicenses runs a cleanup sequence across tables: it removes
 * data of token hashes not in a given set, then listed licenses in batches, then every Available
 * license.
 */
package com.dalvavio.mobilecontrol.server.commons.applevpp.dbcache;

import com.google.common.collect.Lists;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.LicenseJson;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.jboss.ejb3.annotation.TransactionTimeout;
import org.jboss.logging.Logger;

@Stateless
@javax.ejb.TransactionAttribute(javax.ejb.TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class VppLicenseDAO extends AbstractDAO<VppLicense> {

    private final static Logger LOGGER = Logger.getLogger(VppLicenseDAO.class);
    // Recorded as insertedBy on every row that merge writes.
    private static final String UPDATER_NAME = "appleVppWebService";
    // Caps the ids in one IN-list delete: 250 licenses, for example, go out as three statements of
    // 100, 100 and 50.
    private static final int LICENSE_DELETE_BATCH_SIZE = 100;

    // REQUIRES_NEW commits or rolls back the whole list together. Each existing row is removed and
    // a new instance persisted instead of being updated in place, so a field missing from the JSON
    // ends up null, and insertDate takes the merge time.
    @javax.ejb.TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
    public void merge(List<LicenseJson> licenses, String sTokenHash)
            throws PersistenceOperationException, ConcurrentModificationException {

        for (LicenseJson license : licenses) {

            VppLicense toBeMerged = VppLicense.fromJson(license, sTokenHash );
            VppLicense toBeRemoved = em.find(VppLicense.class, toBeMerged.getId());

            if (toBeRemoved != null) {
                em.remove(toBeRemoved);
            }

            toBeMerged.setInsertedBy( UPDATER_NAME );
            toBeMerged.setInsertDate( new Date() );

            em.persist(toBeMerged);
        }
    }


    // Returns every license of the adamId under that token, or an empty list when there are none.
    public List<VppLicense> list(String sTokenHash, String adamId) throws PersistenceOperationException {
        TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_ADAMID, VppLicense.class);
        tq.setParameter("sTokenHash", sTokenHash);
        tq.setParameter("adamId", adamId);
        return tq.getResultList();
    }

    public List<VppLicense> listByAdamIdAndSerialNumberNotEmpty(String sTokenHash, String adamId) throws PersistenceOperationException {
        TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER_NOT_EMPTY, VppLicense.class);
        tq.setParameter("sTokenHash", sTokenHash);
        tq.setParameter("adamId", adamId);
        return tq.getResultList();
    }

    public List<VppLicense> listByClientUserId(String sTokenHash, String clientUserIdStr) throws PersistenceOperationException {
        TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_CLIENT_USER_ID_STR, VppLicense.class);
        tq.setParameter("sTokenHash", sTokenHash);
        tq.setParameter("clientUserIdStr", clientUserIdStr);
        return tq.getResultList();
    }

    public List<VppLicense> listBySerialNumber(String sTokenHash, String serialNumber) {
        TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_SERIALNUMBER, VppLicense.class);
        tq.setParameter("sTokenHash", sTokenHash);
        tq.setParameter("serialNumber", serialNumber);
        return tq.getResultList();
    }

    // Loads the user's licenses in the new transaction and removes each managed entity; an unknown
    // user removes nothing.
    @javax.ejb.TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
    public void deleteLicensesOfRetiredUser(String sTokenHash, String clientUserIdStr) {
        List<VppLicense> licensesToRemove = listByClientUserId(sTokenHash, clientUserIdStr);
        for (VppLicense vppLicense: licensesToRemove) {
            em.remove(vppLicense);
        }
    }

    // Looks up by the full composite key; a missing row is ignored.
    @javax.ejb.TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
    public void deleteByLicenseId(String sTokenHash, String licenseId) {
        VppLicensePK licensePK = new VppLicensePK();
        licensePK.setsTokenHash(sTokenHash);
        licensePK.setLicenseId(licenseId);
        VppLicense lic = em.find(VppLicense.class, licensePK);
        if (lic != null) {
            em.remove(lic);
        }
    }

    // getSingleResult throws NoResultException when no row matches, and that case is treated as
    // nothing to delete. If two rows share the serial number and adamId, NonUniqueResultException
    // is not caught and propagates to the caller.
    @javax.ejb.TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
    public void deleteBySerialNumberAndAdamId(String sTokenHash, String serialNumber, String adamId) {
        try {
            TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_SERIALNUMBER, VppLicense.class);
            tq.setParameter("sTokenHash", sTokenHash);
            tq.setParameter("serialNumber", serialNumber);
            tq.setParameter("adamId", adamId);

            em.remove(tq.getSingleResult());
        } catch (NoResultException e) {
            return;
        }
    }

    // Follows the same single-result pattern as the serial-number variant, but matches on the
    // client user id instead.
    @javax.ejb.TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
    public void deleteByClientUserIdStrAndAdamId(String sTokenHash, String clientUserIdStr, String adamId) {
        try {
            TypedQuery<VppLicense> tq = em.createNamedQuery(VppLicense.NQ_SELECT_ALL_BY_ADAMID_AND_CLIENT_USER_ID_STR, VppLicense.class);
            tq.setParameter("sTokenHash", sTokenHash);
            tq.setParameter("clientUserIdStr", clientUserIdStr);
            tq.setParameter("adamId", adamId);
            em.remove(tq.getSingleResult());
        } catch (NoResultException e) {
            return;
        }
    }

    // REQUIRED joins the caller's transaction. The bulk delete runs directly in the database and
    // does not update entities already loaded in the persistence context.
    @javax.ejb.TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRED)
    public void deleteBySTokenHash(String sTokenHash) {
        em.createNamedQuery(VppLicense.NQ_DELETE_BY_STOKEN_HASH).setParameter("sTokenHash", sTokenHash).executeUpdate();
    }

    // The order of steps is fixed. First the three helpers delete request tokens, users and
    // licenses whose token hash is not in stokenHashes. Next the explicit licensesToRemove go in
    // batches, and a null list is skipped. Finally every Available license is deleted, whatever
    // its token hash. Only the count from that last statement is returned. An empty stokenHashes
    // set makes the helpers empty their tables entirely.
    @javax.ejb.TransactionAttribute(javax.ejb.TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(value = 2, unit = TimeUnit.HOURS)
    public int deleteUnusedLicenses(Set<String> stokenHashes, List<VppLicense> licensesToRemove) {
        LOGGER.info("deleteUnusedLicenses()");
        executeDeleteMtokenQuery(stokenHashes);
        executeDeleteVppUser(stokenHashes);
        executeDeleteVppLicense(stokenHashes);

        if (licensesToRemove != null) {
            List<List<VppLicense>> partitionedLicenses = Lists.partition(licensesToRemove, LICENSE_DELETE_BATCH_SIZE);
            for (List<VppLicense> batch : partitionedLicenses) {
                List<VppLicensePK> idBatch = batch.stream().map(l -> l.getId()).collect(Collectors.toList());
                em.createNamedQuery(VppLicense.NQ_DELETE_ALL_IN_LICENSE_PK).setParameter("param1", idBatch).executeUpdate();
            }
        }


        return em.createNamedQuery(VppLicense.NQ_DELETE_ALL_UNUSED_LICENSES).executeUpdate();
    }

    // The varargs where() combines the notEqual predicates with AND, so a row is deleted only when
    // its hash differs from every kept hash. With the set {a, b}, for example, rows for a and b
    // stay and rows for c go. With an empty set no where clause is added, and every row is
    // deleted.
    protected void executeDeleteMtokenQuery(Set<String> stokenHashes) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaDelete<SinceModifiedTokenForRequest> delete = cb.createCriteriaDelete(SinceModifiedTokenForRequest.class);
        Root<SinceModifiedTokenForRequest> root = delete.from(SinceModifiedTokenForRequest.class);
        List<Predicate> subPredicates = new ArrayList<>();
        for (String s : stokenHashes) {
            subPredicates.add(cb.notEqual(root.get(SinceModifiedTokenForRequest_.id).get(SinceModifiedTokenForRequestPK_.sTokenHash), s));
        }

        if (!subPredicates.isEmpty()) {
            delete.where(subPredicates.toArray(new Predicate[0]));
        }

        em.createQuery(delete).executeUpdate();
    }

    // Uses the same AND-of-notEqual pattern as the token delete, applied to VppUser rows.
    protected void executeDeleteVppUser(Set<String> stokenHashes) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaDelete<VppUser> delete = cb.createCriteriaDelete(VppUser.class);
        Root<VppUser> root = delete.from(VppUser.class);
        List<Predicate> subPredicates = new ArrayList<>();
        for (String s : stokenHashes) {
            subPredicates.add(cb.notEqual(root.get(VppUser_.id).get(VppUserPK_.sTokenHash), s));
        }

        if (!subPredicates.isEmpty()) {
            delete.where(subPredicates.toArray(new Predicate[0]));
        }

        em.createQuery(delete).executeUpdate();
    }

    // Uses the same pattern again, applied to the license table itself.
    protected void executeDeleteVppLicense(Set<String> stokenHashes) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaDelete<VppLicense> delete = cb.createCriteriaDelete(VppLicense.class);
        Root<VppLicense> root = delete.from(VppLicense.class);
        List<Predicate> subPredicates = new ArrayList<>();
        for (String s : stokenHashes) {
            subPredicates.add(cb.notEqual(root.get(VppLicense_.id).get(VppLicensePK_.sTokenHash), s));
        }

        if (!subPredicates.isEmpty()) {
            delete.where(subPredicates.toArray(new Predicate[0]));
        }

        em.createQuery(delete).executeUpdate();
    }

    // Names VppLicense as the entity class for the generic AbstractDAO.
    @Override
    protected Class<VppLicense> getType() {
        return VppLicense.class;
    }
}
