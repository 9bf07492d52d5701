/*
 * Tests AuditLogHibernateInterceptor, which keeps its audit settings and collaborators in static
 * fields. setStatic writes them through reflection, and forgetLookups clears the handler and the
 * configuration after each test. The first test loads the settings from a real
 * MdmSystemConfiguration that reads an in-memory key-value table through a mocked EntityManager.
 * The second test fills the parsed settings directly. Together they check that a flush queues each
 * change it recorded once, and that a second flush with no new changes queues nothing more.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class AuditLogHibernateInterceptorTest {

    /**
     * Clears only the two lookup fields. The parsed settings fields are left as they are.
     */
    @After
    public void forgetLookups() throws Exception {
        setStatic("handler", null);
        setStatic("mdmSystemConfig", null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSavedSettingOfAnAuditedKeyIsQueuedOnceAfterTheFlushes() throws Exception {
        // the mdm_system rows that switch the audit log on and name what it records
        Map<String, String> table = new HashMap<>();
        table.put("config.core.auditLogEnabled", "true");
        table.put("config.core.auditLogClassList", "MdmSystem");
        table.put("config.core.auditLogMdmSystemPropertyKeys", "config.core.SmtpPort");
        table.put("config.core.auditLogMdmSystemMember", "value");
        EntityManager em = mock(EntityManager.class);
        // Each named query is a fresh mock that keeps the key passed as the second argument of
        // setParameter. getResultList returns one matching row, or an empty list for a key that is
        // not in the table, as when a setting row is missing.
        when(em.createNamedQuery(eq(MdmSystem.NQ_GET_BY_NAME), eq(MdmSystem.class))).thenAnswer(invocation -> {
            TypedQuery<MdmSystem> query = mock(TypedQuery.class);
            String[] key = new String[1];
            when(query.setParameter(anyString(), any())).thenAnswer(set -> {
                key[0] = set.getArgument(1);
                return query;
            });
            when(query.getResultList()).thenAnswer(get -> table.containsKey(key[0])
                    ? new ArrayList<>(Collections.singletonList(row(key[0], table.get(key[0])))) : new ArrayList<>());
            return query;
        });
        MdmSystemConfiguration config = new MdmSystemConfiguration();
        // The EntityManager is put into the private field through reflection before init(), which
        // reads the settings through it.
        Field field = MdmSystemConfiguration.class.getDeclaredField("em");
        field.setAccessible(true);
        field.set(config, em);
        config.init();
        AuditLogger auditLogger = mock(AuditLogger.class);
        setStatic("handler", auditLogger);
        setStatic("mdmSystemConfig", config);
        // Called only after the handler and the configuration have been set, so it builds the
        // audited sets from the loaded settings.
        AuditLogHibernateInterceptor.createWhiteListEntries();

        AuditLogHibernateInterceptor interceptor = new AuditLogHibernateInterceptor();
        // SmtpPort is an audited key and SmtpHost is not, so only the first save may produce an
        // entry.
        interceptor.onSave(row("config.core.SmtpPort", "2525"), 1L, null, null, null);
        interceptor.onSave(row("config.core.SmtpHost", "127.0.0.1"), 2L, null, null, null);
        interceptor.postFlush(null);
        // the commit's flush after the service's own: the insert stays queued once
        interceptor.postFlush(null);

        ArgumentCaptor<AuditLog> entry = ArgumentCaptor.forClass(AuditLog.class);
        // times(1) across both flushes: the first flush queues the insert, and the second finds
        // nothing new.
        verify(auditLogger, times(1)).addToQueue(entry.capture());
        assertEquals("Insert", entry.getValue().getActionName());
        // The user name "admin" comes from the insertedBy value that row() sets.
        assertEquals("admin", entry.getValue().getUserName());
        assertTrue(entry.getValue().getLogData(), entry.getValue().getLogData().contains("config.core.SmtpPort"));
        assertTrue(entry.getValue().getLogData(), entry.getValue().getLogData().contains("2525"));
    }

    @Test
    public void aSettingUpdatedInTwoFlushesIsLoggedTwice() throws Exception {
        AuditLogger auditLogger = mock(AuditLogger.class);
        setStatic("handler", auditLogger);
        // Marks the settings as loaded and fills them directly, so this test needs no
        // mdmSystemConfig.
        setStatic("setsLoaded", true);
        setStatic("auditLogEnabled", true);
        setStatic("classes", Collections.singleton("MdmSystem"));
        setStatic("mdmSystemPropertyKeys", Collections.singleton("config.core.SmtpPort"));
        setStatic("mdmSystemMember", Collections.singleton("value"));
        AuditLogHibernateInterceptor interceptor = new AuditLogHibernateInterceptor();
        MdmSystem port = row("config.core.SmtpPort", "2526");
        // The property names run parallel to the state arrays. "value" matches the audited member.
        String[] names = {"value"};

        // The value changes from 2525 to 2526 and then from 2526 to 2527, with a flush after each
        // change. Each flush queues its own change, giving two entries.
        interceptor.onFlushDirty(port, 1L, new Object[] {"2526"}, new Object[] {"2525"}, names, null);
        interceptor.postFlush(null);
        interceptor.onFlushDirty(port, 1L, new Object[] {"2527"}, new Object[] {"2526"}, names, null);
        interceptor.postFlush(null);

        verify(auditLogger, times(2)).addToQueue(any(AuditLog.class));
    }

    /**
     * insertedBy is always "admin", which the first test expects as the entry's user.
     */
    private static MdmSystem row(String key, String value) {
        MdmSystem row = new MdmSystem();
        row.setParamKey(key);
        row.setValue(value);
        row.setInsertedBy("admin");
        return row;
    }

    /**
     * A null target is used because the fields are static.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = AuditLogHibernateInterceptor.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
