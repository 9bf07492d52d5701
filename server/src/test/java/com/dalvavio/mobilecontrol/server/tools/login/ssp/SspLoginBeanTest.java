/*
 * Tests the SSP login bean's check of an internal user's password against a mocked EntityManager.
 * setUp writes the mock and a logger into the bean's private fields by reflection, builds an
 * enabled customer in internal user management mode with one user holding the stored hash, and
 * stubs the two named queries the bean looks these entities up with. Each test goes through login,
 * which runs authenticateSspUser and captures the FailedLogin record that the bean persists in all
 * three cases, successful or not. The tests then read that record's reason code and the principals
 * the bean put into the shared set.
 */
package com.dalvavio.mobilecontrol.server.tools.login.ssp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;

import java.lang.reflect.Field;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * The SSP login: SspLoginModule's bean checks the customer's internal user against the PBKDF2 hash of the README's
 * example data and records why a login failed, which the portal's login bean shows.
 */
public class SspLoginBeanTest {

    /** alice's password "Start123!" in the README's example data */
    private static final String HASH = "0123456789ABCDEF:100000:EA7FE98A98DEEFDDDF988A50420F5100CA5120085F2A2D1E61BC98E229813DE2";

    /**
     * The bean is built with new, so em and logger stay null until setUp writes them; the test
     * class is instantiated anew for each test, so principals starts empty every time.
     */
    private final SspLoginBean bean = new SspLoginBean();
    private final EntityManager em = mock(EntityManager.class);
    private final Customer customer = new Customer();
    private final InternalUser user = new InternalUser();
    private final Set<Principal> principals = new HashSet<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        set("em", em);
        set("logger", Logger.getLogger(SspLoginBeanTest.class));
        // Customer id 1 and user id 7 are the values the success test later expects to find on the
        // principal.
        customer.setCustomerId(1L);
        customer.setName("acme");
        customer.setDisabled(false);
        customer.setProperty("general.usermanagement.mode", "internal");
        user.setUserId(7L);
        user.setCustomer(customer);
        user.setPassword(HASH);
        // The counter starts at 0, so one wrong password must leave it at exactly 1.
        user.setFailedLoginAttempts(0);
        // Both query mocks answer getSingleResult with the same entity whatever the bean binds, so
        // the login and customer names are not actually matched here.
        TypedQuery<Customer> customers = mock(TypedQuery.class);
        when(customers.getSingleResult()).thenReturn(customer);
        when(em.createNamedQuery("Customer.selectCustomerByNameEquals", Customer.class)).thenReturn(customers);
        TypedQuery<InternalUser> users = mock(TypedQuery.class);
        when(users.getSingleResult()).thenReturn(user);
        when(em.createNamedQuery("InternalUser.getByLoginAndCustomer", InternalUser.class)).thenReturn(users);
    }

    /**
     * getDeclaredField looks only at SspLoginBean itself, so a field moved to a superclass would
     * throw NoSuchFieldException.
     */
    private void set(String name, Object value) throws Exception {
        Field field = SspLoginBean.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(bean, value);
    }

    /**
     * verify with its default of one call fails if persist runs zero times or more than once
     * during the call, for any entity; the captor then yields the one FailedLogin that was
     * persisted.
     */
    private FailedLogin login(String password) throws Exception {
        ArgumentCaptor<FailedLogin> record = ArgumentCaptor.forClass(FailedLogin.class);
        // The third argument is the combined name that the tests later expect as both the record's
        // jsecUser and the principal's name.
        bean.authenticateSspUser("acme", "alice", "acme[@]alice", password.toCharArray(), principals);
        verify(em).persist(record.capture());
        return record.getValue();
    }

    @Test
    public void theExamplePasswordLogsInWithTheUsersPrincipal() throws Exception {
        // A null reason code on the persisted record is what marks the login as successful.
        FailedLogin record = login("Start123!");
        assertNull(record.getReasonCode());
        assertEquals("acme[@]alice", record.getJsecUser());
        // get() throws NoSuchElementException if the bean added no caller group; the group's first
        // member is the SMCPrincipal carrying the ids.
        SMCSspCallerGroup caller = (SMCSspCallerGroup) principals.stream().filter(p -> p instanceof SMCSspCallerGroup)
                .findFirst().get();
        SMCPrincipal principal = (SMCPrincipal) caller.members().nextElement();
        assertEquals(Long.valueOf(7), principal.getUserId());
        assertEquals(Long.valueOf(1), principal.getCustomerId());
        assertEquals("acme[@]alice", principal.getName());
    }

    @Test
    public void aWrongPasswordIsReasonOneAndCounted() throws Exception {
        // The mocked query returns the user object built in setUp, so the bean's increment of its
        // counter can be read on that same instance.
        assertEquals(Integer.valueOf(1), login("wrong").getReasonCode());
        assertEquals(Integer.valueOf(1), user.getFailedLoginAttempts());
        assertTrue(principals.isEmpty());
    }

    @Test
    public void anUnknownUserIsReasonFive() throws Exception {
        // Replaces the user query for this test only; the NoResultException stands for a login
        // that does not exist, recorded as reason 5 even though the password given is the right
        // one.
        @SuppressWarnings("unchecked")
        TypedQuery<InternalUser> none = mock(TypedQuery.class);
        when(none.getSingleResult()).thenThrow(new NoResultException());
        when(em.createNamedQuery("InternalUser.getByLoginAndCustomer", InternalUser.class)).thenReturn(none);
        assertEquals(Integer.valueOf(5), login("Start123!").getReasonCode());
        assertFalse(principals.iterator().hasNext());
    }
}
