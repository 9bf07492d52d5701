/*
 * Checks that a second request to install a managed app answers "Installation is already queued."
 * when a transition for the app's latest revision is still active, instead of queueing it again.
 * The mocks give DownloadBean a device with a download token and a customer, an app assigned to
 * that customer, and a named query that returns one active transition on the same revision.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.download;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.ManagedObjectRevisionService;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.junit.Test;

public class DownloadBeanTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aSecondManagedInstallOfTheSameAppAnswersAlreadyQueued() throws Exception {
        Customer customer = mock(Customer.class);
        when(customer.getCustomerId()).thenReturn(1L);
        Device device = mock(Device.class);
        // The token stored on the device matches the "TOKEN" argument below, so the token cannot
        // be what ends the request.
        when(device.getPropertyValue("appDownloadSecurtiyToken")).thenReturn("TOKEN");
        when(device.getCustomer()).thenReturn(customer);
        App app = mock(App.class);
        // The app is assigned to the device's customer 1, so the assignment cannot be what ends
        // the request.
        when(app.getAssignedCustomers()).thenReturn(Collections.singleton(customer));
        // app 5 in its revision 6, which the first install queued
        ManagedObjectRevision revision = mock(ManagedObjectRevision.class);
        when(revision.getManagedObjectId()).thenReturn(5L);
        when(revision.getManagedObjectRevisionId()).thenReturn(6L);
        Transition queued = mock(Transition.class);
        when(queued.getManagedObjectRevision()).thenReturn(revision);
        TypedQuery<Transition> active = mock(TypedQuery.class);
        // Any named query for Transition returns this one active transition, whatever its name or
        // parameters.
        when(active.getResultList()).thenReturn(Collections.singletonList(queued));

        DownloadBean bean = new DownloadBean();
        bean.em = mock(EntityManager.class);
        when(bean.em.find(Device.class, 1L)).thenReturn(device);
        when(bean.em.find(App.class, 5L)).thenReturn(app);
        when(bean.em.createNamedQuery(anyString(), eq(Transition.class))).thenReturn(active);
        bean.revisionService = mock(ManagedObjectRevisionService.class);
        // The last revision is the same mock as the queued transition's revision, app 5 in
        // revision 6, so the two match by id.
        when(bean.revisionService.getLastRevision(5L)).thenReturn(revision);

        // downloadManagedApp is called with app 5, device 1 and the device's token; the message
        // comes back as the response entity.
        assertEquals("Installation is already queued.", bean.downloadManagedApp(5L, 1L, "TOKEN").getEntity());
    }
}
