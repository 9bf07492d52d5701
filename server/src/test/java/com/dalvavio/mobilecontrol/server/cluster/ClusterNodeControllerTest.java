/*
 * Checks ClusterNodeController.updateMasterNode against a mocked EntityManager. In both tests the
 * controller's update query changes no row, and the stored master node value decides what happens
 * next. With no stored value, the node creates the core.masterNode entry under its own name; with
 * a value naming another node, nothing is persisted. setUp injects the entity manager, the
 * configuration and the logger into private fields by reflection, and each test stubs the select
 * through storedMasterNode before calling the controller.
 */
package com.dalvavio.mobilecontrol.server.cluster;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class ClusterNodeControllerTest {

    private EntityManager em;
    private Query update;
    private ClusterNodeController controller;

    /**
     * Writes a private field declared on ClusterNodeController, looked up by name, bypassing Java
     * access checks.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = ClusterNodeController.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        em = mock(EntityManager.class);
        update = mock(Query.class);
        // setParameter returns the same query, so chained calls keep working on the mock instead
        // of ending on null.
        when(update.setParameter(anyString(), any())).thenReturn(update);
        // The stub is keyed on the controller's own query constant, so the controller must pass
        // exactly that string.
        when(em.createQuery(ClusterNodeController.UPDATE_MASTER_NODE_QUERY)).thenReturn(update);
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        // The local node is node1; the master entry created below must carry this name.
        when(config.getJbossNodeName()).thenReturn("node1");
        controller = new ClusterNodeController();
        set(controller, "em", em);
        set(controller, "mdmConfig", config);
        set(controller, "logger", Logger.getLogger(ClusterNodeControllerTest.class));
    }

    @SuppressWarnings("unchecked")
    private void storedMasterNode(List<String> values) {
        TypedQuery<String> select = mock(TypedQuery.class);
        when(select.setParameter(anyString(), any())).thenReturn(select);
        when(select.getResultList()).thenReturn(values);
        // Both arguments use eq, because Mockito rejects a stubbing that mixes raw values with
        // matchers.
        when(em.createQuery(eq(ClusterNodeController.SELECT_MASTER_NODE_QUERY), eq(String.class))).thenReturn(select);
    }

    @Test
    public void onAnEmptyDatabaseTheFirstNodeCreatesTheMasterNodeEntry() {
        storedMasterNode(Collections.emptyList());
        // Zero from executeUpdate reports that no row changed.
        when(update.executeUpdate()).thenReturn(0);

        controller.updateMasterNode();

        ArgumentCaptor<MdmSystem> entry = ArgumentCaptor.forClass(MdmSystem.class);
        verify(em).persist(entry.capture());
        assertEquals("core.masterNode", entry.getValue().getParamKey());
        assertEquals("node1", entry.getValue().getValue());
    }

    @Test
    public void aFreshEntryOfAnotherNodeIsLeftAlone() {
        // Another node, node2, holds the entry; with no row updated, node1 must not create a
        // second entry.
        storedMasterNode(Collections.singletonList("node2"));
        when(update.executeUpdate()).thenReturn(0);

        controller.updateMasterNode();

        verify(em, never()).persist(any());
    }
}
