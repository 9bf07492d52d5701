/*
 * Exercises the delete flow of the Windows IoT policy list against a mocked policy service and
 * FacesContext. setUp makes every role check pass and installs a mock response, so a refusal shows
 * up as sendError(403). It also puts a real SessionParams, a SessionInformation reporting customer
 * 7 and the service mock into the list bean by reflection. policy() builds a policy for a given
 * customer and stubs the service lookup by id to return it. The tests then read which dialog flag
 * the bean set and whether delete reached the service.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.windowsiot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.assignedobject.AssignedObject;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicy;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.windowsiotpolicy.WindowsIotPolicyService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Windows IoT policy list: deleting a policy after the confirmation dialog. */
public class WindowsIotPolicyListManagerTest {

    /**
     * Reaches the protected FacesContext.setCurrentInstance; never instantiated.
     */
    private abstract static class CurrentFacesContext extends FacesContext {
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    private final WindowsIotPolicyService policyService = mock(WindowsIotPolicyService.class);
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private WindowsIotPolicyListManager list;

    /**
     * Writes a field declared on WindowsIotPolicyListManager itself, which is where the injected
     * collaborators are expected.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = WindowsIotPolicyListManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        FacesContext faces = mock(FacesContext.class);
        ExternalContext external = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        when(external.isUserInRole(anyString())).thenReturn(true);
        // A fresh, empty session map for each test.
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        // The list bean's 403 goes through this response mock, which the foreign-policy test
        // verifies.
        when(external.getResponse()).thenReturn(response);
        CurrentFacesContext.set(faces);

        SessionInformation sessionInfo = mock(SessionInformation.class);
        when(sessionInfo.getCurrentCustomerId()).thenReturn(7L);
        list = new WindowsIotPolicyListManager();
        set(list, "params", new SessionParams());
        set(list, "sessionInfo", sessionInfo);
        set(list, "windowsIotPolicyService", policyService);
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    /**
     * Stubs the lookup for this id only when both flags are false. The policy starts with an empty
     * assigned-object set and no task bundles, and the second test fills the set to make the
     * policy count as assigned.
     */
    private WindowsIotPolicy policy(long id, long customerId) throws Exception {
        Customer customer = new Customer();
        customer.setCustomerId(customerId);
        WindowsIotPolicy policy = new WindowsIotPolicy();
        policy.setCustomer(customer);
        policy.setAssignedObjects(new HashSet<>());
        policy.setTaskBundles(Collections.emptyList());
        when(policyService.getByManagedObjectIdAndCustomerIdInAssignedCustomers(eq(id), eq(false), eq(false), any(),
                any())).thenReturn(policy);
        return policy;
    }

    // a policy of the customer is deleted once the dialog is confirmed
    @Test
    public void deletesAPolicyAfterConfirmation() throws Exception {
        WindowsIotPolicy policy = policy(5L, 7L);

        // onDeletePolicy returns an empty outcome and only opens the confirmation dialog; nothing
        // is deleted until onConfirmDeletePolicy.
        assertEquals("", list.onDeletePolicy(5L));
        assertTrue(list.isShowDeleteDialog());
        assertEquals("/content/profiles/windows_iot/listProfiles.xhtml?faces-redirect=true",
                list.onConfirmDeletePolicy());
        verify(policyService).delete(policy);
    }

    // a policy assigned to devices gets the "not deletable" dialog; another customer's policy is refused (403)
    @Test
    public void anAssignedOrForeignPolicyIsNotOfferedForDeletion() throws Exception {
        // One AssignedObject in the returned policy's set is enough for the bean to choose the
        // not-deletable dialog instead of the delete dialog.
        policy(5L, 7L).getAssignedObjects().add(new AssignedObject());
        list.onDeletePolicy(5L);
        assertTrue(list.isShowNotDeletableAssignedObjectsDialog());
        assertFalse(list.isShowDeleteDialog());

        // Policy 6 belongs to customer 8 while the session reports 7, which leads to the 403.
        policy(6L, 8L);
        list.onDeletePolicy(6L);
        assertFalse(list.isShowDeleteDialog());
        verify(response).sendError(HttpServletResponse.SC_FORBIDDEN);
        // never() covers both cases: neither the assigned policy nor the foreign one is deleted.
        verify(policyService, never()).delete(any());
    }
}
