/*
 * Runs AdminLoginBean.authenticateAdminUser against a mocked EntityManager whose named queries
 * return a fixture customer and user. setUp puts the EntityManager, a logger and a mocked
 * configuration into the bean's private fields, then registers the queries by name. Tests that
 * need another outcome register a query again, and passing null makes getSingleResult throw
 * NoResultException. Each failed login is persisted as a FailedLogin, whose reason code the tests
 * read by capturing em.persist.
 */
package com.dalvavio.mobilecontrol.server.tools.login.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRight;
import com.dalvavio.mobilecontrol.server.mdmuser.role.MdmRole;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.tools.login.SMCGroup;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;

import java.lang.reflect.Field;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * The admin login check that AdminLoginModule runs: the stored PBKDF2 hash, the reason codes LoginBean shows, the
 * principals the session reads.
 */
public class AdminLoginBeanTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * mock and bean.
     */
    private final EntityManager em = mock(EntityManager.class);
    private final AdminLoginBean bean = new AdminLoginBean();
    /**
     * The queries return this same object, so tests read its failed login counter after the call
     * to see what the bean changed.
     */
    private MdmUser user;

    @Before
    public void setUp() throws Exception {
        set("em", em);
        set("logger", Logger.getLogger(AdminLoginBeanTest.class));
        set("mdmSystemConfig", mock(MdmSystemConfiguration.class));

        Customer customer = new Customer();
        // The caller principal is expected to report this customer id, 0.
        customer.setCustomerId(0L);
        customer.setName("smc");
        customer.setDisabled(false);
        MdmRight right = new MdmRight();
        right.setName("DEVICE_BROWSE");
        MdmRole role = new MdmRole();
        role.setRoleId(1L);
        role.setMdmRights(new ArrayList<>(Collections.singletonList(right)));
        user = new MdmUser();
        user.setUserId(7L);
        user.setLoginName("admin");
        user.setCustomer(customer);
        user.setMdmRole(role);
        user.setFailedLoginAttempts(0);
        // The stored password is the PBKDF2 hash of "Admin-1234", so only that plain text matches.
        user.setPassword(UserPasswordUtils.hashPasswordPBKDF2("Admin-1234", new byte[32]));

        query("Customer.selectCustomerByNameEquals", Customer.class, customer);
        query("MdmUser.find_user_by_name_and_customer", MdmUser.class, user);
    }

    private void set(String name, Object value) throws Exception {
        set(bean, name, value);
    }

    /**
     * The field is looked up on AdminLoginBean rather than on target's class, which lets it set
     * fields on the anonymous subclass as well.
     */
    private void set(AdminLoginBean target, String name, Object value) throws Exception {
        Field field = AdminLoginBean.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @SuppressWarnings("unchecked")
    private <T> void query(String name, Class<T> type, T result) {
        TypedQuery<T> query = mock(TypedQuery.class);
        if (result == null) {
            when(query.getSingleResult()).thenThrow(new NoResultException());
        } else {
            when(query.getSingleResult()).thenReturn(result);
        }
        when(em.createNamedQuery(name, type)).thenReturn(query);
    }

    private FailedLogin recordedFailure() {
        ArgumentCaptor<FailedLogin> captor = ArgumentCaptor.forClass(FailedLogin.class);
        // verify without a count requires exactly one persist call, so each failing test must
        // record exactly one FailedLogin.
        verify(em).persist(captor.capture());
        return captor.getValue();
    }

    @Test
    public void theRightPasswordGivesTheCallerAndTheRoleRights() throws Exception {
        Set<Principal> principals = new HashSet<>();
        // The arguments are the customer name, the login name, the combined caller name
        // "smc[@]admin", the password characters, and the set the bean fills with principals.
        assertTrue(bean.authenticateAdminUser("smc", "admin", "smc[@]admin", "Admin-1234".toCharArray(), principals));

        List<String> rights = new ArrayList<>();
        SMCPrincipal caller = null;
        // Every principal is an SMCGroup. Members of the group named "Roles" are rights, and a
        // member of any other group is taken as the caller.
        for (Principal principal : principals) {
            for (Principal member : Collections.list(((SMCGroup) principal).members())) {
                if ("Roles".equals(principal.getName())) {
                    rights.add(member.getName());
                } else {
                    caller = (SMCPrincipal) member;
                }
            }
        }
        // The login adds ADMIN_UI_RIGHT on top of the role's own right, DEVICE_BROWSE.
        assertTrue(rights.contains(AdminLoginModule.ADMIN_UI_RIGHT));
        assertTrue(rights.contains("DEVICE_BROWSE"));
        assertEquals(Long.valueOf(7L), caller.getUserId());
        assertEquals(Long.valueOf(0L), caller.getCustomerId());
        assertEquals("smc[@]admin", caller.getName());
        // A successful login leaves the failed attempt counter at 0.
        assertEquals(Integer.valueOf(0), user.getFailedLoginAttempts());
    }

    @Test
    public void aWrongPasswordIsRecordedAsReasonOneAndCounted() throws Exception {
        assertFalse(bean.authenticateAdminUser("smc", "admin", "smc[@]admin", "wrong".toCharArray(), new HashSet<>()));
        // A wrong password is recorded with reason 1, and the counter goes from 0 to 1.
        assertEquals(Integer.valueOf(1), recordedFailure().getReasonCode());
        assertEquals(Integer.valueOf(1), user.getFailedLoginAttempts());
    }

    @Test
    public void aWrongDirectoryPasswordForAnAliasIsCounted() throws Exception {
        // With external user management and a guid set, the user can be found by guid instead of
        // by name.
        user.getCustomer().setProperty("general.usermanagement.mode", "external");
        user.setGuid("guid-7");
        // The lookup by name finds nothing, but the lookup by guid returns the user.
        query("MdmUser.find_user_by_name_and_customer", MdmUser.class, null);
        query("MdmUser.find_by_guid_and_customer", MdmUser.class, user);
        // The overridden directory check sets lookedUpGuid to the user's guid and rejects the
        // password, so no real directory is contacted.
        AdminLoginBean aliasBean = new AdminLoginBean() {
            @Override
            protected boolean authenticateLdapUser(String username, Customer customer, char[] password) {
                lookedUpGuid = "guid-7";
                return false;
            }
        };
        set(aliasBean, "em", em);
        set(aliasBean, "logger", Logger.getLogger(AdminLoginBeanTest.class));

        // The login name "a.admin" differs from the stored "admin", so the bean can reach the user
        // only through the guid.
        assertFalse(aliasBean.authenticateAdminUser("smc", "a.admin", "smc[@]a.admin", "wrong".toCharArray(),
                new HashSet<>()));
        // A rejected directory password for such an alias is recorded with reason 8, and the
        // user's counter still rises from 0 to 1.
        assertEquals(Integer.valueOf(8), recordedFailure().getReasonCode());
        assertEquals(Integer.valueOf(1), user.getFailedLoginAttempts());
    }

    @Test
    public void anUnknownCustomerIsRecordedAsReasonFour() throws Exception {
        query("Customer.selectCustomerByNameEquals", Customer.class, null);
        // With the customer query returning nothing, even empty names and an empty password lead
        // to a recorded failure with reason 4.
        assertFalse(bean.authenticateAdminUser("", "", "[@]", new char[0], new HashSet<>()));
        assertEquals(Integer.valueOf(4), recordedFailure().getReasonCode());
    }
}
