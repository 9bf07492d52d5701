/*
 * Tests two read paths of MdmSystemConfiguration, with its cache container and entity manager
 * replaced by mocks assigned directly to its fields. The first test reads licence-state values
 * that only the caches hold, and expects null or false until the cache mocks are stubbed. The
 * second test backs the string cache with a plain map and makes the first database read fail. It
 * then expects the default on the first read and the stored value on the second.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.cache.Cache;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;

import org.junit.Test;

public class MdmSystemConfigurationTest {

    @Test
    @SuppressWarnings("unchecked")
    public void theLicenceStateIsWhatTheStateCheckLeftInTheCachesAndNoneWhereItLeftNothing() {
        Cache<Object, Object> longs = mock(Cache.class);
        Cache<Object, Object> booleans = mock(Cache.class);
        MdmSystemConfiguration config = new MdmSystemConfiguration();
        config.mdmSystemCacheContainer = mock(CacheContainer.class);
        // The raw Cache cast lets the Object-keyed mock be returned where a typed cache is
        // expected. The cache names and value classes must match the configuration's own lookups,
        // or these stubs do not apply.
        when(config.mdmSystemCacheContainer.getCache("mdmSystemConfigLongCache", Long.class)).thenReturn((Cache) longs);
        when(config.mdmSystemCacheContainer.getCache("mdmSystemConfigBooleanCache", Boolean.class)).thenReturn((Cache) booleans);
        // Before any entry is stubbed, the cache mocks return null for every key, so the two Long
        // getters give null and the boolean getter gives false rather than failing.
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

    @Test
    @SuppressWarnings("unchecked")
    public void aSettingThatCouldNotBeReadIsReadAgainTheNextTime() {
        Map<Object, Object> cached = new HashMap<>();
        Cache<Object, Object> strings = mock(Cache.class);
        // Routing get and put through the map makes the mock behave like a real cache, so anything
        // the configuration stores after a read is what the next read sees.
        when(strings.get(any())).thenAnswer(get -> cached.get(get.getArgument(0)));
        when(strings.put(any(), any())).thenAnswer(put -> cached.put(put.getArgument(0), put.getArgument(1)));
        MdmSystemConfiguration config = new MdmSystemConfiguration();
        config.mdmSystemCacheContainer = mock(CacheContainer.class);
        when(config.mdmSystemCacheContainer.getCache("mdmSystemConfigStringCache", String.class)).thenReturn((Cache) strings);
        TypedQuery<MdmSystem> query = mock(TypedQuery.class);
        config.em = mock(EntityManager.class);
        when(config.em.createNamedQuery("MdmSystem.getByName", MdmSystem.class)).thenReturn(query);
        MdmSystem row = new MdmSystem();
        row.setValue("mdm.example.org");
        when(query.getResultList()).thenThrow(new PersistenceException("database down")).thenReturn(List.of(row));
        config.buildFieldMap(MdmSystemConfiguration.class);

        assertEquals("127.0.0.1", config.getCoreServerFqdn());
        assertEquals("mdm.example.org", config.getCoreServerFqdn());
    }
}
