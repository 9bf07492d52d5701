/*
 * Loads a transition through a real TransitionService and a real TransitionDAO, with only the
 * EntityManager and the session mocked, so the DAO's check that the entity belongs to the
 * session's customer actually runs. Fields are set by reflection because no container injects them
 * here.
 */
package com.dalvavio.mobilecontrol.server.session.service.transition;

import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.jpa.AbstractDAO;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionDAO;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.lang.reflect.Field;

import javax.persistence.EntityManager;

import org.junit.Test;

/** The SSP loads a transition of its own customer through the DAO's owner check. */
public class TransitionServiceTest {

    /**
     * getDeclaredField only sees fields declared on the given class, so the caller names the
     * declaring class; em is declared on AbstractDAO, not on TransitionDAO.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void getReturnsTheCustomersOwnTransition() throws Exception {
        Customer customer = new Customer();
        // The transition's owner id 5 equals the session's customer id 5, which is the case where
        // the owner check lets the entity through.
        customer.setCustomerId(5L);
        Transition transition = new Transition();
        transition.setCustomer(customer);
        EntityManager em = mock(EntityManager.class);
        when(em.find(Transition.class, 11L)).thenReturn(transition);
        SessionInformation session = mock(SessionInformation.class);
        when(session.getCurrentCustomerId()).thenReturn(5L);
        TransitionDAO dao = new TransitionDAO();
        set(AbstractDAO.class, dao, "em", em);
        TransitionService service = new TransitionService();
        set(TransitionService.class, service, "transitionDAO", dao);
        set(TransitionService.class, service, "sessionInformation", session);

        // assertSame requires the exact instance em.find returned, not an equal copy.
        assertSame(transition, service.get(11L));
    }
}
