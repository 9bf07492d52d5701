/*
 * Checks that MdmSystemConfiguration reads the transitions user and interval from the long cache
 * and the legacy level flag from the boolean cache. Both caches come from its cache container
 * under the names the test stubs. Before any value is stubbed the mocks return null: the two Long
 * getters then give null and the boolean getter gives false.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.cache.Cache;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheContainer;

import org.junit.Test;

public class MdmSystemConfigurationTest {

    @Test
    @SuppressWarnings("unchecked")
    public void theLicenceStateIsWhatTheStateCheckLeftInTheCachesAndNoneWhereItLeftNothing() {
        Cache<Object, Object> longs = mock(Cache.class);
        Cache<Object, Object> booleans = mock(Cache.class);
        MdmSystemConfiguration config = new MdmSystemConfiguration();
        // The container field is set directly on the instance; no other wiring takes place.
        config.mdmSystemCacheContainer = mock(CacheContainer.class);
        // The raw Cache cast lets the Cache<Object, Object> mock stand for the typed cache the
        // container returns.
        when(config.mdmSystemCacheContainer.getCache("mdmSystemConfigLongCache", Long.class)).thenReturn((Cache) longs);
        when(config.mdmSystemCacheContainer.getCache("mdmSystemConfigBooleanCache", Boolean.class)).thenReturn((Cache) booleans);
        assertNull(config.getTransitionsUser());
        assertNull(config.getTransitionsInterval());
        assertFalse(config.getTransitionsLegacyLevel());

        // Once stubbed, each getter returns exactly the cached value under its key, e.g. 25 for
        // core.transitions.user.
        when(longs.get("core.transitions.user")).thenReturn(25L);
        when(longs.get("core.transitions.interval")).thenReturn(1600000000000L);
        when(booleans.get("core.transitions.legacyLevel")).thenReturn(true);
        assertEquals(Long.valueOf(25), config.getTransitionsUser());
        assertEquals(Long.valueOf(1600000000000L), config.getTransitionsInterval());
        assertTrue(config.getTransitionsLegacyLevel());
    }
}
