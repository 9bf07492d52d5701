/*
 * Tests InternalUserListManager against a customer without internal user management, a user
 * deletion, and a deletion that fails. Each test installs its own mocked FacesContext, because the
 * tests grant different roles, and tearDown clears it again. The manager helper fills every
 * @Inject field of the manager: a Logger field gets a real logger, and any other field gets the
 * bean passed in whose type fits, else a fresh Mockito mock. Verification then goes to the beans
 * the test passed in.
 */
package com.dalvavio.mobilecontrol.server.adminui.internalusers;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistoryDAO;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.logging.Logger;
import org.junit.After;
import org.junit.Test;
import org.mockito.InOrder;

/** The internal user list: a customer whose users are not managed internally, the deletion of a user, a failed deletion. */
public class InternalUserListManagerTest {

    private abstract static class CurrentFacesContext extends FacesContext {
        /**
         * setCurrentInstance is protected on FacesContext, so this abstract subclass exists only
         * to call it.
         */
        static void set(FacesContext context) {
            setCurrentInstance(context);
        }
    }

    @After
    public void tearDown() {
        CurrentFacesContext.set(null);
    }

    @Test
    public void aCustomerWithoutInternalUserManagementIsSentToTheDashboardByOneRedirect() throws Exception {
        // the redirect names faces-redirect once: navigateToPage adds it to the page it is given
        ExternalContext external = mock(ExternalContext.class);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        FacesContext faces = mock(FacesContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        CurrentFacesContext.set(faces);
        CustomerService customers = mock(CustomerService.class);
        // Any customer lookup returns a Customer with default field values, which the test uses as
        // one whose users are not managed internally.
        when(customers.get(any())).thenReturn(new Customer());

        InternalUserListManager manager = manager(customers);
        // The redirect is expected from init itself, before any action of the page runs.
        manager.init();

        // Verification matches the exact URL, so a target carrying faces-redirect=true twice would
        // not match.
        verify(external).redirect("/admin/content/index.xhtml?faces-redirect=true");
    }

    @Test
    public void aDeletedUsersEventsLoseTheUserBeforeTheUserIsRemoved() throws Exception {
        // the events of the user keep their rows; FK_eventhistory_user would refuse the user's removal
        ExternalContext external = mock(ExternalContext.class);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        // Only this exact role is granted; any other role check gets Mockito's default of false.
        when(external.isUserInRole("INTERNAL_USER_DELETE")).thenReturn(true);
        FacesContext faces = mock(FacesContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        CurrentFacesContext.set(faces);
        // A real EventHistoryDAO runs over a mocked EntityManager, so the DAO's own update code
        // runs and its executeUpdate can be ordered against the user's deletion.
        EntityManager em = mock(EntityManager.class);
        Query query = mock(Query.class);
        when(em.createNamedQuery(EventHistory.NQ_UPDATE_SET_USER_NULL_BY_USER_ID)).thenReturn(query);
        // Returns the query only for parameter param1 with value 7, the user's id; any other name
        // or value gets Mockito's null.
        when(query.setParameter("param1", 7L)).thenReturn(query);
        EventHistoryDAO events = new EventHistoryDAO();
        events.setEntityManager(em);
        InternalUserService users = mock(InternalUserService.class);
        InternalUser alice = new InternalUser();
        alice.setUserId(7L);
        // An empty device list, so the deletion has no devices of the user to handle.
        alice.setDevices(new ArrayList<>());

        InternalUserListManager manager = manager(events, users);
        manager.setTmpInternalUser(alice);
        manager.onConfirmDeleteInternalUser();

        // InOrder checks that the events lose their user before the user is deleted; the reverse
        // order fails the test.
        InOrder order = inOrder(query, users);
        order.verify(query).executeUpdate();
        order.verify(users).delete(alice);
    }

    @Test
    public void aFailedDeleteStaysOnThePageWithTheUserSelected() throws Exception {
        ExternalContext external = mock(ExternalContext.class);
        when(external.getSessionMap()).thenReturn(new HashMap<>());
        when(external.isUserInRole("INTERNAL_USER_DELETE")).thenReturn(true);
        FacesContext faces = mock(FacesContext.class);
        when(faces.getExternalContext()).thenReturn(external);
        CurrentFacesContext.set(faces);
        InternalUserService users = mock(InternalUserService.class);
        InternalUser alice = new InternalUser();
        alice.setUserId(7L);
        alice.setDevices(new ArrayList<>());
        // The service refuses the deletion for this user.
        doThrow(new PersistenceOperationException("database down")).when(users).delete(alice);

        InternalUserListManager manager = manager(users);
        manager.setTmpInternalUser(alice);

        // The failed deletion must stay on the page, and the user must stay selected so the dialog
        // can be confirmed again.
        assertEquals("", manager.onConfirmDeleteInternalUser());
        assertEquals(alice, manager.getTmpInternalUser());
    }

    /**
     * Example: manager(events, users) puts events into the EventHistoryDAO field and users into
     * the InternalUserService field. It gives the CustomerService field a new mock and any Logger
     * field a real logger. Only fields declared on InternalUserListManager itself are filled, not
     * inherited ones.
     */
    private InternalUserListManager manager(Object... beans) throws Exception {
        InternalUserListManager manager = new InternalUserListManager();
        for (Field field : InternalUserListManager.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(Inject.class)) {
                field.setAccessible(true);
                Object bean = field.getType() == Logger.class ? Logger.getLogger(getClass()) : mock(field.getType());
                for (Object given : beans) {
                    // The loop does not stop at the first match, so when several given beans fit
                    // one field, the last one passed wins.
                    bean = field.getType().isInstance(given) ? given : bean;
                }
                field.set(manager, bean);
            }
        }
        return manager;
    }
}
