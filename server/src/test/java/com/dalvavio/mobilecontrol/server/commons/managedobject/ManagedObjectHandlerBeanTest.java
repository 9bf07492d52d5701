/*
 * Checks that createDeleteRevision on an ApprovedAfwApp passes an ApprovedAfwAppRevision to the
 * entity manager's persist. The handler is built with new, so nothing injects its entity manager,
 * and the test sets a mock into the private em field by reflection.
 */
package com.dalvavio.mobilecontrol.server.commons.managedobject;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwApp;
import com.dalvavio.mobilecontrol.server.commons.afw.ApprovedAfwAppRevision;

import java.lang.reflect.Field;

import javax.persistence.EntityManager;

import org.junit.Test;

public class ManagedObjectHandlerBeanTest {

    @Test
    public void deletingAnApprovedWorkAppWritesADeleteRevision() throws Exception {
        ManagedObjectHandlerBean handler = new ManagedObjectHandlerBean();
        EntityManager em = mock(EntityManager.class);
        // The field is looked up by its declared name, so renaming em in the handler makes this
        // line throw NoSuchFieldException.
        Field field = ManagedObjectHandlerBean.class.getDeclaredField("em");
        field.setAccessible(true);
        field.set(handler, em);

        handler.createDeleteRevision(new ApprovedAfwApp());

        verify(em).persist(any(ApprovedAfwAppRevision.class));
    }
}
