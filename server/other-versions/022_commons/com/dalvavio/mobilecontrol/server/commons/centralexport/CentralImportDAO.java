/*
 * Stateless EJB DAO for CentralImport rows: lookups and bulk deletes by customer, variants of the
 * generic AbstractDAO operations with their own transactions, and saveFinal, which writes the
 * imported objects and marks the import finished. The class default NOT_SUPPORTED runs unannotated
 * methods outside any transaction; annotated methods either join the caller's transaction
 * (REQUIRED) or suspend it and open their own (REQUIRES_NEW). saveFinal hands each imported entity
 * to the injected DAO for its concrete type. Calls made through the container pass the debug and
 * DAO-exception interceptors.
 */
package com.dalvavio.mobilecontrol.server.commons.centralexport;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.jpa.HasId;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectProperty;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfile;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * DAO for {@link CentralImport}
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class CentralImportDAO extends AbstractDAO<CentralImport> {

  // One DAO per importable type; saveFinal chooses among them by runtime class, and
  // androidProfileDAO also performs all property deletions.
  @Inject
  private AndroidProfileDAO androidProfileDAO;

  @Inject
  private AndroidIotPolicyDAO androidIotPolicyDAO;

  @Inject
  private IosProfileDAO iosProfileDAO;

  @Inject
  private MacOsPolicyDAO macOsPolicyDAO;

  @Inject
  private WindowsDesktopProfileDAO windowsDesktopProfileDAO;

  @Inject
  private WindowsPhoneProfileDAO windowsPhoneProfileDAO;

  @Inject
  private WindowsIotPolicyDAO windowsIotPolicyDAO;

  @Inject
  private AppReputationDAO appReputationDAO;

  /**
   * Lists all import-processes for one customer referenced by its id.
   *
   * @param customerId the customerId to search for
   * @return a List of all import-processes.
   */
  public List<CentralImport> listByCustomerId(final Long customerId) {
    // Runs without a transaction under the class default; yields an empty list when the customer
    // has no imports, and a null customerId matches no row because an equality test against null
    // is never true.
    TypedQuery<CentralImport> tq = em.createNamedQuery(CentralImport.NQ_SELECT_BY_CUSTOMER_ID,
        CentralImport.class);
    tq.setParameter("param1", customerId);
    return tq.getResultList();
  }

  /**
   * call {@link AbstractDAO#getById(Object)} in its own transaction
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public CentralImport getByIdOwnTx(Object entityId) {
    // The separate transaction means this read does not see changes the suspended caller
    // transaction has not committed yet.
    return super.getById(entityId);
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void deleteOwnTx(final HasId entityWithId, @ModifierParamater final String modifier) {
    // Commits on return, so the delete stays even if the calling transaction later rolls back.
    super.delete(entityWithId, modifier);
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public CentralImport persistOrMergeOwnTx(CentralImport entity, String modifier)
      throws PersistenceOperationException, ConcurrentModificationException,
      ObjectNotFoundException {
    // Commits on its own when it returns and hands back whatever the inherited persistOrMerge
    // returns.
    return super.persistOrMerge(entity, modifier);
  }


  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void persistOrMerge(
      CentralImport centralImport, String modifier, Long customerId) {
    // getReference yields a proxy without loading the customer, so only the id is needed; an
    // unknown id may go unnoticed until flush or the proxy's first access.
    final Customer customer = em.getReference(Customer.class, customerId);
    centralImport.setCustomer(customer);
    // Joins the caller's transaction, or starts one if none is active.
    super.persistOrMerge(centralImport, modifier);
  }


  @Override
  protected Class<CentralImport> getType() {
    return CentralImport.class;
  }


  // REQUIRES_NEW makes the property deletions, the entity saves and the final state update commit
  // together in one transaction, apart from the caller's.
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void saveFinal(
      CentralImport centralImport,
      List<HasId> entities,
      List<ManagedObjectProperty> props,
      String modifier) {
    // first delete all existing ManagedObjectProperties of the profiles to import
    for (ManagedObjectProperty prop : props) {
      // Each property is deleted through androidProfileDAO, whatever kind of object owns it, and
      // all deletions happen before any save below.
      androidProfileDAO.deleteManagedObjectProperty(prop);
    }
    // then write the new values to the database
    for (HasId entity : entities) {
      // The instanceof chain picks the DAO by runtime type; an entity matching none of the eight
      // types is skipped without error.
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
    // getById and persistOrMerge are plain calls inside the bean, not through the container proxy,
    // so their transaction attributes and interceptors do not apply and they run in saveFinal's
    // transaction. Only the id of the passed object is used; the row itself is read again.
    CentralImport centralImportRefreshed = getById(centralImport.getId());
    centralImportRefreshed.setFinishedAt(new Date());
    centralImportRefreshed.setProgressState(CentralImportProgressState.FINISHED);
    // Resolves to the inherited two-argument persistOrMerge, not the three-argument one above, so
    // the customer already set on the row is kept.
    persistOrMerge(centralImportRefreshed, modifier);
  }


  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public void deleteAllByCustomerId(Long customerId) {
    // A bulk JPQL delete bypasses the persistence context, so CentralImport entities already
    // loaded there are not updated; executeUpdate needs an active transaction, which REQUIRED
    // supplies.
    Query q = em.createNamedQuery(CentralImport.NQ_DELETE_BY_CUSTOMERID);
    q.setParameter("param1", customerId);
    q.executeUpdate();
  }

}
