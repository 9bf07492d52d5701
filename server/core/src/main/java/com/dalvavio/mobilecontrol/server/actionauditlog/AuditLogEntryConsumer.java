/*
 * Drains queued audit log entries in batches. Each entry's log data is AES-encrypted under a fresh
 * random IV, then signed with an HMAC-SHA256 checksum. The batch is stored together with a
 * per-node counter through AuditLogDatabaseHandler. batchEntries drives the flow: it reads the
 * keys and the stored counter, polls up to the configured maximum, and stamps each entry with node
 * name, counter and time before encrypting it. The counter row is encrypted with a configured key
 * and IV, so each batch continues numbering where the last one stopped.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * contains the logic for consuming audit log entries from the queue
 */
public class AuditLogEntryConsumer
{
   private static final String UTF_8 = "UTF-8";
   /**
    * Splits the Base64 IV from the Base64 ciphertext in stored log data. The standard Base64
    * alphabet has no colon, so the first colon is always the split point.
    */
   public static final String VECTOR_DATA_DELIMITER = ":";

   private static final String AUDIT_LOG_FAILED_AND_STOPPED = "audit log failed and stopped.";
   private static final String CHECKSUM_ALGORITHM = "HmacSHA256";

   private Logger logger = Logger.getLogger(AuditLogEntryConsumer.class);

   private BlockingQueue<AuditLog> logEntries;
   private SecureRandom secureRandom;

   private MdmSystemConfiguration config;
   private AuditLogDatabaseHandler auditLogDatabaseHandler;

   // Entries already returned to the queue once after a failed batch. One that fails again is
   // dropped, so it cannot hold up the entries queued after it.
   private final Set<AuditLog> returnedEntries = Collections.newSetFromMap(new IdentityHashMap<AuditLog, Boolean>());


   /**
    * Used for batch processing. It supplies the queue that is drained, the handler that writes
    * batches and the source of random IVs.
    */
   public AuditLogEntryConsumer(BlockingQueue<AuditLog> logEntries, MdmSystemConfiguration config, AuditLogDatabaseHandler auditLogDatabaseHandler, SecureRandom secureRandom)
   {
      this.logEntries = logEntries;
      this.config = config;
      this.auditLogDatabaseHandler = auditLogDatabaseHandler;
      this.secureRandom = secureRandom;
   }


   /**
    * Leaves the queue, database handler and random source unset. batchEntries and
    * generateInitVector therefore need the four-argument constructor.
    */
   public AuditLogEntryConsumer(MdmSystemConfiguration config)
   {
      this.config = config;
   }


   public void createChecksumAndLog(AuditLog auditLogEntry, byte[] encryptionKey, byte[] checksumKey) throws EncryptionException, UnsupportedEncodingException
   {
      byte[] initVector = generateInitVector();
      // Stored form is base64(iv) + ":" + base64(ciphertext), so each entry carries the IV needed
      // to decrypt it.
      String logDataEnc = Base64.encodeBase64String(initVector) + VECTOR_DATA_DELIMITER + encryptSensitiveData(encryptionKey, initVector, auditLogEntry.getLogData());
      auditLogEntry.setLogData(logDataEnc);
      // The checksum is computed after the log data is replaced, so it covers the encrypted text
      // as rendered by toStringNoChecksum.
      auditLogEntry.setChecksum(generateHMacChecksum(checksumKey, auditLogEntry.toStringNoChecksum()));
   }


   public byte[] generateInitVector()
   {
      // 16 bytes is the AES block size, as a CBC-style IV requires.
      byte[] initVector = new byte[16];
      secureRandom.nextBytes(initVector);
      return initVector;
   }


   public String encryptSensitiveData(byte[] encryptionKey, byte[] initVector, String data) throws EncryptionException, UnsupportedEncodingException
   {
      // The text is encoded as UTF-8 before encryption, and the cipher bytes are then
      // Base64-encoded so they fit a string column.
      return Base64.encodeBase64String(
         AES.encrypt(
            data.getBytes(UTF_8),
            encryptionKey,
            initVector));
   }


   public String decryptCounterValue(MdmSystem mdmSystem, byte[] key, byte[] initVector)
   {
      // A missing row or an empty value gives null. batchEntries treats that as counter 0.
      if(mdmSystem == null || mdmSystem.getValue() == null || mdmSystem.getValue().isEmpty())
      {
         return null;
      }
      else
      {
         try
         {
            // A value that fails to decrypt is logged as fatal and also gives null. The batch then
            // starts counting from 0 instead of aborting.
            return new String(AES.decodeAndDecrypt(mdmSystem.getValue(), key, initVector), UTF_8);
         }
         catch(DecryptionException | UnsupportedEncodingException e)
         {
            logger.fatal("could not decrypt config value for parameter \"" + mdmSystem.getParamKey() + "\"", e);
            return null;
         }
      }
   }


   public String generateHMacChecksum(byte[] checksumKey, String data)
   {
      SecretKeySpec signingKey = null;
      try
      {
         // SecretKeySpec rejects a null or empty key with IllegalArgumentException. That case and
         // InvalidKeyException both become one exception without the cause.
         signingKey = new SecretKeySpec(checksumKey, CHECKSUM_ALGORITHM);
         Mac mac = Mac.getInstance(CHECKSUM_ALGORITHM);
         mac.init(signingKey);
         byte[] byteArray = data.getBytes(UTF_8);
         byte[] checksum = mac.doFinal(byteArray);
         return StringUtils.byteToHexStr(checksum);
      }
      catch(InvalidKeyException | IllegalArgumentException e)
      {
         throw new IllegalArgumentException("Checksum creation key is invalid.");
      }
      catch(NoSuchAlgorithmException e)
      {
         throw new IllegalStateException("Checksum creation algorithm is not supported.", e);
      }
      catch(UnsupportedEncodingException e)
      {
         throw new IllegalStateException("Checksum creation - charset is not supported.", e);
      }
      finally
      { // release security sensitive reference
         // Only the local reference is cleared; the key bytes belong to the caller.
         signingKey = null;
      }
   }


   public void encryptNodeCounter(byte[] initVector, byte[] globalEncryptionKey, Long nodeCounter, MdmSystem nodeCounterMdmSystem)
   {
      String encrypted = null;
      try
      {
         // The counter is encrypted as decimal text with the global key and the configured IV. On
         // failure only an error is logged and the row keeps its previous value.
         encrypted = AES.encryptAndEncode(
            String.valueOf(nodeCounter).getBytes(UTF_8),
            globalEncryptionKey,
            initVector);
         nodeCounterMdmSystem.setValue(encrypted);
      }
      catch(EncryptionException e)
      {
         logger.error(AUDIT_LOG_FAILED_AND_STOPPED, e);
      }
      catch(Exception e)
      {
         logger.error(AUDIT_LOG_FAILED_AND_STOPPED, e);
      }
   }


   public Long incrementOrResetCounter(Long nodeCounter)
   {
      Long returner = nodeCounter;
      // Null or Long.MAX_VALUE restarts at 0; for example, 41 becomes 42, while Long.MAX_VALUE
      // becomes 0 after a 10 ms pause.
      if(returner != null && returner < Long.MAX_VALUE)
      {
         returner++;
      }
      else
      {
         // Reset to zero and wait briefly so that entries after the reset get a different timestamp.
         returner = 0L;
         try
         {
            Thread.sleep(10L);
         }
         catch(InterruptedException e)
         {
            logger.error("Counter overflow wait has been interrupted, that should never happen, because we want to verify different timestamps.");
         }
      }
      return returner;
   }


   public List<AuditLog> generateCachingList(int initialSize)
   {
      return new ArrayList<AuditLog>(initialSize);
   }


   public long getCurrentTimeMillis()
   {
      // Returns epoch milliseconds, which are the same in any time zone.
      return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
   }


   public void batchEntries()
   {
      final Long amountToBatch = config.getCoreAuditLogBatchMaxAmount();
      // This fixed configured IV is used only for the counter row. Log entries get random IVs.
      final byte[] initVector = config.getAesInitVector();
      byte[] globalEncryptionKey = null;
      byte[] logEncryptionKey = null;
      byte[] checksumEncryptionKey = null;

      String nodeName = null;
      // Stays 0 when the node has no counter row, or its value is empty, undecryptable or not all
      // digits.
      Long nodeCounter = 0L;
      MdmSystem nodeCounterMdmSystem = null;
      List<AuditLog> polledEntries = new ArrayList<AuditLog>();
      List<String> polledLogData = new ArrayList<String>();

      try
      {
         nodeName = config.getJbossNodeName();
         globalEncryptionKey = config.generateAesKey();
         logEncryptionKey = config.getCoreAuditLogKeyAsByteArray();
         checksumEncryptionKey = config.getCoreAuditLogChecksumKeyAsByteArray();

         // Each node has its own counter row; for example, node "n1" uses key
         // "config.core.auditLogNodeCounter.n1".
         nodeCounterMdmSystem = auditLogDatabaseHandler.load("config.core.auditLogNodeCounter." + nodeName);
         if(nodeCounterMdmSystem == null)
         {
            // The new row has no id, so the handler's save inserts it rather than merging.
            nodeCounterMdmSystem = new MdmSystem();
            nodeCounterMdmSystem.setParamKey("config.core.auditLogNodeCounter." + nodeName);
         }
         else
         {
            String nodeCounterStr = decryptCounterValue(nodeCounterMdmSystem, globalEncryptionKey, initVector);

            if(nodeCounterStr != null && nodeCounterStr.matches("\\d+"))
            {
               nodeCounter = Long.valueOf(nodeCounterStr);
            }
         }

         List<AuditLog> entriesToBatch = generateCachingList(amountToBatch.intValue());

         // for all available entries upto max batch size
         for(int i = 0; i < amountToBatch; i++)
         {
            // poll does not block, so an empty queue ends the batch early with fewer entries.
            AuditLog entry = logEntries.poll();
            if(entry == null)
            {
               break;
            }
            polledEntries.add(entry);
            // The plaintext is kept before createChecksumAndLog replaces it, so a failed batch can
            // be requeued unencrypted.
            polledLogData.add(entry.getLogData());

            entry.setNodeName(nodeName);
            // Entries get consecutive counters. With 41 stored, three entries get 41, 42 and 43,
            // and 44 is saved as the next value.
            entry.setCounter(nodeCounter);
            entry.setInsertDate(getCurrentTimeMillis());

            createChecksumAndLog(entry, logEncryptionKey, checksumEncryptionKey);

            entriesToBatch.add(entry);

            nodeCounter = incrementOrResetCounter(nodeCounter);
         }

         // An empty batch writes nothing and leaves the stored counter unchanged.
         if(!entriesToBatch.isEmpty())
         {
            encryptNodeCounter(initVector, globalEncryptionKey, nodeCounter, nodeCounterMdmSystem);
            auditLogDatabaseHandler.save(entriesToBatch, nodeCounterMdmSystem);
            // Entries that were returned earlier and are now saved leave the tracking set.
            returnedEntries.removeAll(entriesToBatch);
         }
      }
      catch(Exception e)
      {
         logger.error(AUDIT_LOG_FAILED_AND_STOPPED, e);
         // Entries taken in this batch are returned to the queue once, with their plain log data
         // and without the id a rolled back insert may have left.
         for(int j = 0; j < polledEntries.size(); j++)
         {
            // add fails only for an entry already returned once, so a second failure drops it and
            // clears its tracking.
            if(!returnedEntries.add(polledEntries.get(j)))
            {
               returnedEntries.remove(polledEntries.get(j));
               logger.error("audit log entry failed again and is dropped.");
               continue;
            }
            polledEntries.get(j).setEntryId(null);
            // Restoring the plaintext stops the next attempt from encrypting already encrypted
            // data.
            polledEntries.get(j).setLogData(polledLogData.get(j));
            // Returned entries go to the tail of the queue, behind entries queued meanwhile.
            if(!logEntries.offer(polledEntries.get(j)))
            {
               logger.error("audit log entry could not be returned to the queue.");
            }
         }
      }
      finally
      {
         // security cleanup
         nodeCounter = 0L;
         nodeName = null;
         nodeCounterMdmSystem = null;
         if(logEncryptionKey != null)
         {
            // The key arrays are zeroed in every outcome, so key bytes do not stay in memory after
            // the batch.
            Arrays.fill(logEncryptionKey, (byte) 0);
         }

         if(checksumEncryptionKey != null)
         {
            Arrays.fill(checksumEncryptionKey, (byte) 0);
         }

         if(globalEncryptionKey != null)
         {
            Arrays.fill(globalEncryptionKey, (byte) 0);
         }
      }
   }

}
