/*
 * Drives the Authorization bean and CheckPointApiBean against one real NacAuthorizationCache,
 * whose Infinispan cache is a mock backed by a HashMap. The first test checks that a login cached
 * by one bean is not accepted by the other. The second checks that CheckPointApiBean verifies a
 * password containing a colon as a whole and refuses an empty one. Each bean is built with new and
 * gets its entity manager, cache and logger by reflection. Customer lookups go through a mocked
 * named query whose answers the tests script call by call.
 */
package com.dalvavio.mobilecontrol.server.checkpointapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.ciscoise.tools.Authorization;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.nacauthorization.NacAuthorizationCache;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.infinispan.Cache;
import org.infinispan.manager.CacheContainer;
import org.jboss.logging.Logger;
import org.junit.Test;

/**
 * Check Point and Cisco ISE keep their logins in the one NAC authorization cache; neither takes the other's.
 */
public class CheckPointApiBeanTest {

    /** "secret" in the stored PBKDF2 form */
    private static final String SECRET = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F:100000:"
        + "95E1A5E741B1E4F11372DEE9AAD7EEB59B43900952363EE187E09888139A3F34";

    @Test
    @SuppressWarnings("unchecked")
    public void aLoginCachedByOneNacInterfaceIsRefusedByTheOther() throws Exception {
        Map<Object, Object> entries = new HashMap<>();
        Cache<Object, Object> infinispan = mock(Cache.class);
        // put answers with the map's previous value, as Map.put does, and get reads the same map,
        // so whatever one bean caches the other can see.
        when(infinispan.put(any(), any())).thenAnswer(put -> entries.put(put.getArgument(0), put.getArgument(1)));
        when(infinispan.get(any())).thenAnswer(get -> entries.get(get.getArgument(0)));
        CacheContainer container = mock(CacheContainer.class);
        when(container.getCache("nacAuthorizationCache")).thenReturn(infinispan);
        NacAuthorizationCache cache = new NacAuthorizationCache();
        set(cache, "nacAuthorizationCacheContainer", container);
        set(cache, "logger", Logger.getLogger(NacAuthorizationCache.class));
        // init is private and is called only after the container and logger fields are set, since
        // it may read them.
        Method init = NacAuthorizationCache.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(cache);

        Customer customer = mock(Customer.class);
        when(customer.getPropertyValue("nac.ciscoise.password")).thenReturn(SECRET);
        when(customer.getPropertyValue("nac.checkpoint.password")).thenReturn(SECRET);
        EntityManager em = mock(EntityManager.class);
        TypedQuery<Object> query = mock(TypedQuery.class);
        when(em.createNamedQuery(anyString(), any(Class.class))).thenReturn(query);
        // Consecutive stubbing: the first lookup returns the customer and every later one an empty
        // list, so only the first login in this phase finds the customer through the query.
        when(query.getResultList()).thenReturn(Collections.singletonList(customer), Collections.emptyList());
        Authorization ise = new Authorization();
        CheckPointApiBean checkPoint = new CheckPointApiBean();
        for (Object bean : new Object[] {ise, checkPoint}) {
            set(bean, "em", em);
            set(bean, "nacAuthCache", cache);
            set(bean, "logger", Logger.getLogger(bean.getClass()));
        }

        when(customer.getPropertyValue("nac.type")).thenReturn("cisco_ise");
        assertSame(customer, ise.authorizeSession(basic("ise:secret")));
        // The ISE login is now cached, but the Check Point lookup gets an empty list. The bean
        // must not fall back on the other interface's cache entry, so 401 is required.
        assertEquals(401, checkPoint.getDeviceByMacaddress("001122334455", basic("ise:secret")).getStatus());

        when(customer.getPropertyValue("nac.type")).thenReturn("checkpoint");
        // Re-arms the query so the Check Point login finds the customer once. The ISE call after
        // it gets an empty list and must return null rather than use the cached Check Point login.
        when(query.getResultList()).thenReturn(Collections.singletonList(customer), Collections.emptyList());
        assertEquals(200, checkPoint.getDeviceByMacaddress("001122334455", basic("cp:secret")).getStatus());
        assertNull(ise.authorizeSession(basic("cp:secret")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPasswordWithAColonIsVerifiedWholeAndAnEmptyOneIsRefused() throws Exception {
        Customer customer = mock(Customer.class);
        when(customer.getPropertyValue("nac.type")).thenReturn("checkpoint");
        String hash = UserPasswordUtils.hashPasswordPBKDF2("se:cret", new byte[32]);
        when(customer.getPropertyValue("nac.checkpoint.password")).thenReturn(hash);
        EntityManager em = mock(EntityManager.class);
        TypedQuery<Object> query = mock(TypedQuery.class);
        when(em.createNamedQuery(anyString(), any(Class.class))).thenReturn(query);
        when(query.getResultList()).thenReturn(Collections.singletonList(customer), Collections.emptyList());
        CheckPointApiBean checkPoint = new CheckPointApiBean();
        set(checkPoint, "em", em);
        set(checkPoint, "nacAuthCache", mock(NacAuthorizationCache.class));
        set(checkPoint, "logger", Logger.getLogger(CheckPointApiBean.class));

        assertEquals(200, checkPoint.getDeviceByMacaddress("001122334455", basic("cp:se:cret")).getStatus());
        // The query now returns the customer on every call, so the 401 below is not caused by a
        // missing customer but by the empty password after "cp:".
        when(query.getResultList()).thenReturn(Collections.singletonList(customer));
        assertEquals(401, checkPoint.getDeviceByMacaddress("001122334455", basic("cp:")).getStatus());
    }

    /**
     * Builds a Basic authorization header from UTF-8 credentials; for "cp:" the header is "Basic
     * Y3A6".
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
