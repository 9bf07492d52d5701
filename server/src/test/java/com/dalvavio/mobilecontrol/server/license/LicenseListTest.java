/*
 * Tests LicenseList against a mocked EntityManager. count() makes a named count query return a
 * fixed number, and licenceComment() makes the MdmSystem by-name lookup return an optional row, so
 * each test sets exactly the query results that the method under test reads.
 */
package com.dalvavio.mobilecontrol.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystem;

import java.lang.reflect.Field;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.junit.Before;
import org.junit.Test;

public class LicenseListTest {

    private EntityManager em;

    private LicenseList licenseList;

    @Before
    public void setUp() throws Exception {
        em = mock(EntityManager.class);
        licenseList = new LicenseList();
        Field field = LicenseList.class.getDeclaredField("em");
        field.setAccessible(true);
        field.set(licenseList, em);
    }

    @SuppressWarnings("unchecked")
    private void count(String queryName, long result) {
        TypedQuery<Number> query = mock(TypedQuery.class);
        when(query.setParameter(anyString(), any())).thenReturn(query);
        when(query.getSingleResult()).thenReturn(result);
        when(em.createNamedQuery(eq(queryName), eq(Number.class))).thenReturn(query);
    }

    @Test
    public void everyUserWithDevicesTakesOneLicenceAndEveryDeviceWithoutUserOne() {
        // 10 devices, 7 of them held by 3 users: 3 + (10 - 7)
        count("Device.count", 10);
        count("Device.countAssignedToUser", 7);
        count("Device.countDistinctUsers", 3);
        // Customer 5 goes through the customer-scoped queries: 3 + (10 - 7) = 6.
        assertEquals(6, licenseList.countUsedLicenses(5L));

        // The server-wide count uses the "All" queries: all 4 devices belong to 1 user, so 1 + (4
        // - 4) = 1.
        count("Device.countAll", 4);
        count("Device.countAssignedToUserAll", 4);
        count("Device.countDistinctUsersAll", 1);
        assertEquals(1, licenseList.countUsedLicenses());
    }

    @SuppressWarnings("unchecked")
    private void licenceComment(String comment) {
        TypedQuery<MdmSystem> query = mock(TypedQuery.class);
        when(query.setParameter(anyString(), any())).thenReturn(query);
        MdmSystem row = new MdmSystem();
        row.setValue(comment);
        when(query.getResultList()).thenReturn(comment == null ? Collections.emptyList() : Collections.singletonList(row));
        when(em.createNamedQuery(eq(MdmSystem.NQ_GET_BY_NAME), eq(MdmSystem.class))).thenReturn(query);
    }

    @Test
    public void withoutLicenceCommentOrWithTheTrialMarkerTheLicenceIsATrial() {
        licenceComment(null);
        assertTrue(licenseList.isTrial());
        // Both a missing row and the AUTOMATIC TRIAL customer marker count as a trial. A comment
        // naming a real customer does not.
        licenceComment("CU=AUTOMATIC TRIAL;DEV=25");
        assertTrue(licenseList.isTrial());
        licenceComment("CU=Example Corp;DEV=500");
        assertFalse(licenseList.isTrial());
    }
}
