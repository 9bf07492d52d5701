package com.dalvavio.mobilecontrol.server.actionauditlog;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * The audit logger application scoped singleton instance keeps the queue of incoming log entries
 */
@Startup
@Singleton(name = "AuditLogger")
@DependsOn("MdmSystemConfiguration")
@Interceptors({DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class AuditLogger implements Serializable
{
   private static final long serialVersionUID = 2924825234104798698L;

   @Inject
   private Logger logger;

   @Inject
   private MdmSystemConfiguration config;

   private BlockingQueue<AuditLog> entryQueue;

   // Volatile because bean-managed concurrency adds no container locking. Callers on any thread
   // see the value set in init.
   private volatile boolean auditLogEnabled;


   @PostConstruct
   public void init()
   {
      // Unbounded, so put never waits for space. It throws only if the calling thread is
      // interrupted.
      entryQueue = new LinkedBlockingQueue<AuditLog>();
      // Read once at startup; later configuration changes are not picked up.
      auditLogEnabled = config.isAuditLogEnabled();

      AuditLogHibernateInterceptor.createWhiteListEntries();
   }


   /**
    * Puts the passed log entry element to the {@link #entryQueue audit-log queue} if
    * and only if the audit-log is enabled. Otherwise the element will be ignored.
    */
   public void addToQueue(AuditLog entry)
   {
      // When disabled, entries are dropped without any log output.
      if(auditLogEnabled)
      {
         try
         {
            entryQueue.put(entry);

         }
         catch(InterruptedException e)
         {
            // On interruption the entry is lost.
            logger.error("Could not enqueue audit log entry", e);
         }
      }
   }


   // Consumers drain this same live queue.
   public BlockingQueue<AuditLog> getEntryQueue()
   {
      return entryQueue;
   }


   public boolean isAuditLogEnabled()
   {
      return auditLogEnabled;
   }
}
