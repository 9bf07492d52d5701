/*
 * Stores audit log entries and per-key MdmSystem parameter rows through a container-managed
 * EntityManager, and reads both back. The class default is NOT_SUPPORTED, so each public method
 * sets its own transaction rule. The two entry saves and both loaders each open a new transaction.
 * The single-row save needs one to be running already. The batch save persists every entry and
 * then the parameter row in one new transaction, so they commit or roll back together.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.util.Date;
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

import org.jboss.logging.Logger;

/**
 * class wraps methods handling database access for the auditlog processing
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class AuditLogDatabaseHandler implements Serializable
{
   private static final long serialVersionUID = 1630814095944306950L;

   // Written as the inserting or updating user on every parameter row saved here.
   private static final String SYSTEM = "system";

   @Inject
   private Logger logger;

   @PersistenceContext
   private EntityManager em;


   @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
   public void save(AuditLog auditLog)
   {
      // Runs in its own new transaction, which commits when the method returns, apart from any
      // caller's transaction.
      em.persist(auditLog);
   }


   @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
   public void save(List<AuditLog> auditLogList, MdmSystem mdmSystem)
   {
      for(AuditLog auditLog : auditLogList)
      {
         em.persist(auditLog);
      }

      // This is a direct call, so it runs in the transaction opened for the entries. A failing
      // counter write therefore rolls the entries back as well.
      save(mdmSystem);
   }


   // MANDATORY means a call through the container with no active transaction is rejected instead
   // of starting one.
   @TransactionAttribute(TransactionAttributeType.MANDATORY)
   public void save(MdmSystem mdmSystem)
   {
      // A null id marks a row that was never stored, so it is inserted. Otherwise the detached
      // row's state is merged into the stored one.
      if(mdmSystem.getParamId() == null)
      {
         mdmSystem.setInsertedBy(SYSTEM);
         em.persist(mdmSystem);
      }
      else
      {
         mdmSystem.setUpdatedBy(SYSTEM);
         mdmSystem.setUpdateDate(new Date());
         em.merge(mdmSystem);
      }
   }


   // Returns null when the key has no row. When the query fails (including more than one
   // match), an exception is thrown instead.
   @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
   public MdmSystem load(String paramKey)
   {
      MdmSystem mdmSystem = null;
      TypedQuery<MdmSystem> tq;
      // The named query binds the parameter key to param1 and must match at most one row.
      tq = em.createNamedQuery("MdmSystem.getByName", MdmSystem.class);
      tq.setParameter("param1", paramKey);
      try
      {
         mdmSystem = tq.getSingleResult();
      }
      catch(NoResultException e)
      {
         // A missing key is an expected case, for example the first batch on a new node, so it is
         // only logged at debug level.
         logger.debug("Could not find mdmSystem property \"" + paramKey + "\"");
      }
      catch(Exception e)
      {
         logger.error("Error while fetching mdmSystem property \"" + paramKey + "\"", e);
         throw new IllegalStateException("Error while fetching mdmSystem property \"" + paramKey + "\"", e);
      }

      return mdmSystem;
   }


   @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
   public List<AuditLog> loadLogData(Long fromDate, Long toDate)
   {
      List<AuditLog> result = null;
      TypedQuery<AuditLog> tq;
      // The named query takes the lower bound as param1 and the upper bound as param2.
      tq = em.createNamedQuery("AuditLog.selectByInterval", AuditLog.class);
      tq.setParameter("param1", fromDate);
      tq.setParameter("param2", toDate);
      try
      {
         // getResultList gives an empty list when nothing matches. After any other failure the
         // error is logged without its exception and null is returned.
         result = tq.getResultList();
      }
      catch(NoResultException e)
      {
         logger.debug("Could not find logdata property for interval from \"" + fromDate.toString() + "\" to \"" + toDate.toString() + "\"");
      }
      catch(Exception e)
      {
         logger.error("Error while fetching logdata logdata for interval from \"" + fromDate.toString() + "\" to \"" + toDate.toString() + "\"");
      }

      return result;
   }


}
