/*
 * Tests MdmSystemConfiguration against an in-memory table of settings rows, a switch that makes
 * reads fail, and a list of captured transaction synchronizations. setUp wires a mocked entity
 * manager whose named query reads the table and whose persist writes into it. It sets that manager
 * and a mocked transaction registry into private fields and then calls init. The tests cover
 * defaults and type conversion, writes, re-reads after a failed read or a commit, the recipient
 * list and the password, per-customer keys and licence state held in caches.
 */
package com.dalvavio.mobilecontrol.server.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.junit.Before;
import org.junit.Test;

public class MdmSystemConfigurationTest {

    // The mdm_system table of the test: key -> value.
    private final Map<String, String> table = new HashMap<>();

    // The synchronizations registered with the transaction of the test.
    private final List<Synchronization> synchronizations = new ArrayList<>();

    // While set, every read of the table fails.
    private boolean databaseDown;

    private MdmSystemConfiguration config;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        EntityManager em = mock(EntityManager.class);
        // Each createNamedQuery call gets a new query mock with its own key holder, so separate
        // lookups never share a parameter.
        when(em.createNamedQuery(eq(MdmSystem.NQ_GET_BY_NAME), eq(MdmSystem.class))).thenAnswer(invocation -> {
            TypedQuery<MdmSystem> query = mock(TypedQuery.class);
            String[] key = new String[1];
            // The parameter name is ignored and the second argument is taken as the key; if
            // several parameters are set, the last value wins.
            when(query.setParameter(anyString(), any())).thenAnswer(set -> {
                key[0] = set.getArgument(1);
                return query;
            });
            when(query.getResultList()).thenAnswer(get -> {
                if (databaseDown) {
                    throw new PersistenceException("database down");
                }
                if (!table.containsKey(key[0])) {
                    return Collections.emptyList();
                }
                MdmSystem row = new MdmSystem();
                row.setParamKey(key[0]);
                row.setValue(table.get(key[0]));
                return new ArrayList<>(Collections.singletonList(row));
            });
            return query;
        });
        // persist copies the row's key and value into the table at once, so a setting created by
        // persisting is visible to the next table read.
        doAnswer(persist -> {
            MdmSystem row = persist.getArgument(0);
            table.put(row.getParamKey(), row.getValue());
            return null;
        }).when(em).persist(any(MdmSystem.class));
        config = new MdmSystemConfiguration();
        Field field = MdmSystemConfiguration.class.getDeclaredField("em");
        field.setAccessible(true);
        field.set(config, em);
        TransactionSynchronizationRegistry txRegistry = mock(TransactionSynchronizationRegistry.class);
        // Each synchronization the configuration registers is kept, so a test can call
        // afterCompletion on them itself.
        doAnswer(register -> synchronizations.add(register.getArgument(0))).when(txRegistry)
                .registerInterposedSynchronization(any(Synchronization.class));
        field = MdmSystemConfiguration.class.getDeclaredField("txRegistry");
        field.setAccessible(true);
        field.set(config, txRegistry);
        config.init();
    }

    @Test
    public void aStoredValueWinsOverTheDefaultAndIsConvertedToTheSettingsType() {
        // The stored text 587 must come back as an Integer, while ServerFqdn, which has no row,
        // must yield its default.
        table.put("config.core.SmtpPort", "587");
        assertEquals(Integer.valueOf(587), config.getCoreSmtpPort());
        assertEquals("127.0.0.1", config.getCoreServerFqdn());
    }

    @Test
    public void settingAValueReplacesTheOneReadBefore() throws Exception {
        // This read finds no row and returns the default, which must not outlive the
        // setConfiguration call that follows.
        assertEquals("127.0.0.1", config.getCoreServerFqdn());
        config.setConfiguration("config.core.ServerFqdn", "mdm.example.org", "admin");
        assertEquals("mdm.example.org", config.getCoreServerFqdn());
    }

    @Test
    public void aSettingThatCouldNotBeReadIsReadAgainTheNextTime() {
        table.put("config.core.ServerFqdn", "mdm.example.org");
        // With reads failing, the getter must still return the default rather than throw, and the
        // next read after the failure must reach the table again.
        databaseDown = true;
        assertEquals("127.0.0.1", config.getCoreServerFqdn());
        databaseDown = false;
        assertEquals("mdm.example.org", config.getCoreServerFqdn());
    }

    @Test
    public void aValueReadBeforeAChangeIsCommittedIsReadAgainAfterTheCommit() throws Exception {
        // The key already has a row, and the rows the query returns are not linked to the table,
        // so the change is not in the table and the read still gives the old value. Writing the
        // new value and calling afterCompletion with STATUS_COMMITTED then models the commit,
        // after which the read must return the new value.
        table.put("config.core.ServerFqdn", "old.example.org");
        config.setConfiguration("config.core.ServerFqdn", "mdm.example.org", "admin");
        assertEquals("old.example.org", config.getCoreServerFqdn());
        table.put("config.core.ServerFqdn", "mdm.example.org");
        synchronizations.forEach(synchronization -> synchronization.afterCompletion(Status.STATUS_COMMITTED));
        assertEquals("mdm.example.org", config.getCoreServerFqdn());
    }

    @Test
    public void theRecipientsOfErrorMailsAreTheEntriesOfTheListTheSmtpSettingsStore() throws Exception {
        // The stored string has spaces after the semicolons and a trailing semicolon. The getter
        // must trim the entries and drop the empty one, leaving exactly two addresses.
        config.setConfiguration("config.core.EmailExceptionsRecipients", "a@example.org; b@example.org;", "admin");
        assertArrayEquals(new String[] { "a@example.org", "b@example.org" }, config.getEmailExceptionsRecipients());
    }

    @Test
    public void theSmtpPasswordReadsAsTheSettingsPageStoresItWithoutALicenceId() throws Exception {
        config.setConfiguration("config.core.SmtpPassword", "secret", "admin");
        assertEquals("secret", config.getCoreSmtpPassword());
    }

    @Test
    public void everyCustomerGetsItsOwnKeyDerivedFromTheSystemKeyData() {
        // The test expects 32 bytes, the same bytes for a repeated customer id, and different
        // bytes for another customer id or once the licence id row changes.
        table.put(MdmSystemConfiguration.PROPS_CORE_INIT_TIMESTAMP, "1600000000000");
        table.put(MdmSystemConfiguration.PROPS_CORE_LICENSE_ID, "LIC-1");
        byte[] first = config.generateCustomerSpecificKey(1L);
        assertEquals(32, first.length);
        assertArrayEquals(first, config.generateCustomerSpecificKey(1L));
        assertFalse(Arrays.equals(first, config.generateCustomerSpecificKey(2L)));

        table.put(MdmSystemConfiguration.PROPS_CORE_LICENSE_ID, "LIC-2");
        assertFalse(Arrays.equals(first, config.generateCustomerSpecificKey(1L)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theLicenceStateIsWhatTheStateCheckLeftInTheCachesAndNoneWhereItLeftNothing() throws Exception {
        // This container's getCache takes only a cache name, and the mocked caches are set into
        // the field after init has run in setUp.
        CacheContainer caches = mock(CacheContainer.class);
        Cache<Object, Object> longs = mock(Cache.class);
        Cache<Object, Object> booleans = mock(Cache.class);
        when(caches.getCache("mdmSystemConfigLongCache")).thenReturn(longs);
        when(caches.getCache("mdmSystemConfigBooleanCache")).thenReturn(booleans);
        Field field = MdmSystemConfiguration.class.getDeclaredField("mdmSystemCacheContainer");
        field.setAccessible(true);
        field.set(config, caches);
        assertNull(config.getTransitionsUser());
        assertNull(config.getTransitionsInterval());
        assertFalse(config.getTransitionsLegacyLevel());

        when(longs.get("core.transitions.user")).thenReturn(25L);
        when(longs.get("core.transitions.interval")).thenReturn(1600000000000L);
        when(booleans.get("core.transitions.legacyLevel")).thenReturn(true);
        assertEquals(Long.valueOf(25), config.getTransitionsUser());
        assertEquals(Long.valueOf(1600000000000L), config.getTransitionsInterval());
        assertTrue(config.getTransitionsLegacyLevel());
    }
}
