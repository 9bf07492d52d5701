/*
 * Checks that a batch whose save fails gives its entry back. The mocked configuration supplies a
 * batch limit and key material of 16 and 32 bytes. Every save to the mocked database throws. After
 * one batching pass, the same AuditLog object must be back in the queue, its log data still
 * readable and its entry id still unset.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;

import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class AuditLogEntryConsumerTest {

    @Test
    public void anEntryOfAFailedBatchGoesBackToTheQueue() {
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        // A limit of 10 keeps the single queued entry well within one batch.
        when(config.getCoreAuditLogBatchMaxAmount()).thenReturn(10L);
        // Sized as one AES block and as 256-bit keys, so that any encryption or checksum work
        // during batching can run.
        when(config.getAesInitVector()).thenReturn(new byte[16]);
        when(config.getJbossNodeName()).thenReturn("node1");
        when(config.generateAesKey()).thenReturn(new byte[32]);
        when(config.getCoreAuditLogKeyAsByteArray()).thenReturn(new byte[32]);
        when(config.getCoreAuditLogChecksumKeyAsByteArray()).thenReturn(new byte[32]);
        AuditLogDatabaseHandler database = mock(AuditLogDatabaseHandler.class);
        // Every save throws, whatever list and system it is given.
        doThrow(new IllegalStateException("database down")).when(database).save(anyList(), any(MdmSystem.class));
        BlockingQueue<AuditLog> queue = new LinkedBlockingQueue<>();
        AuditLog entry = new AuditLog(1L, "Insert", "admin", "demo", null, null, "[Device(ID=1)]", null);
        queue.add(entry);

        // Runs one batching pass on the test thread, so the queue can be checked as soon as it
        // returns.
        new AuditLogEntryConsumer(queue, config, database, new SecureRandom()).batchEntries();

        // The entry itself must be requeued, not a copy. Its log data must not be left encrypted,
        // and no id must be left on it.
        assertSame(entry, queue.poll());
        assertEquals("[Device(ID=1)]", entry.getLogData());
        assertNull(entry.getEntryId());
    }
}
