/*
 * Checks how the Cisco ISE interface authorizes a Basic header. It must return the customer whose
 * ISE password matches and whose NAC type is cisco_ise, and cache that login; in every other case
 * it must return null. Each test starts from one mocked customer, found by the property query and
 * holding the stored ISE password, plus a mocked cache. The NAC type is set in each test.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.tools;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.nacauthorization.NacAuthorizationCache;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;
import org.junit.Before;
import org.junit.Test;

/**
 * The Basic credentials the Cisco ISE interface takes: the customer with that ISE user, its NAC type and password.
 */
public class AuthorizationTest {

    /** "secret" in the stored PBKDF2 form */
    private static final String SECRET = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F:100000:"
        + "95E1A5E741B1E4F11372DEE9AAD7EEB59B43900952363EE187E09888139A3F34";

    private Authorization authorization;
    private NacAuthorizationCache cache;
    private Customer customer;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        authorization = new Authorization();
        cache = mock(NacAuthorizationCache.class);
        EntityManager em = mock(EntityManager.class);
        TypedQuery<Customer> query = mock(TypedQuery.class);
        customer = mock(Customer.class);
        // This is the only stubbed query; any other named query yields null from the mock.
        when(em.createNamedQuery("Customer.selectAllByProperty", Customer.class)).thenReturn(query);
        when(query.getResultList()).thenReturn(Collections.singletonList(customer));
        when(customer.getPropertyValue("nac.ciscoise.password")).thenReturn(SECRET);
        set("em", em);
        set("nacAuthCache", cache);
        set("logger", Logger.getLogger(Authorization.class));
    }

    @Test
    public void iseUserOfACiscoIseCustomerPassesAndIsCached() {
        when(customer.getPropertyValue("nac.type")).thenReturn("cisco_ise");
        String auth = basic("ise:secret");
        assertSame(customer, authorization.authorizeSession(auth));
        // The cache key is the NAC type placed before the whole header, so the same header under
        // another type is a separate entry.
        verify(cache).addNewUser("cisco_ise" + auth, customer);
    }

    @Test
    public void wrongPasswordOrOtherNacTypeIsRefused() {
        when(customer.getPropertyValue("nac.type")).thenReturn("cisco_ise");
        // The user is right but the password is wrong.
        assertNull(authorization.authorizeSession(basic("ise:wrong")));
        when(customer.getPropertyValue("nac.type")).thenReturn("checkpoint");
        // The password is right, but the customer's NAC type is now checkpoint.
        assertNull(authorization.authorizeSession(basic("ise:secret")));
        // Credentials without a colon cannot be split into user and password.
        assertNull(authorization.authorizeSession(basic("no-separator")));
        // None of the three refusals may put the customer into the cache.
        verify(cache, org.mockito.Mockito.never()).addNewUser(anyString(), eq(customer));
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets a field declared by Authorization on the instance under test.
     */
    private void set(String name, Object value) throws Exception {
        Field field = Authorization.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(authorization, value);
    }
}
