/*
 * Checks that EnrollmentBean answers 404 when the enrollment token matches no transition. The
 * mocked Transition.selectEnrollment query throws NoResultException from getSingleResult, and
 * processEnroll must turn that into a response instead of letting it escape. The private em field
 * is set by reflection because the bean is built with new.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v1.enrollment;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.lang.reflect.Field;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.junit.Test;

public class EnrollmentBeanTest {

    @Test
    @SuppressWarnings("unchecked")
    public void enrollWithUnknownTokenAnswersNotFound() throws Exception {
        EnrollmentBean bean = new EnrollmentBean();
        EntityManager em = mock(EntityManager.class);
        TypedQuery<Transition> query = mock(TypedQuery.class);
        when(em.createNamedQuery("Transition.selectEnrollment", Transition.class)).thenReturn(query);
        when(query.getSingleResult()).thenThrow(new NoResultException());
        Field field = EnrollmentBean.class.getDeclaredField("em");
        field.setAccessible(true);
        field.set(bean, em);

        assertEquals(404, bean.processEnroll("token", "user@example.com").getStatus());
    }
}
