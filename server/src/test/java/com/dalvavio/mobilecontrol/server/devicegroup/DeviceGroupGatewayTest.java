/*
 * Tests the device group gateway with a mocked entity manager and a mocked group list written into
 * its private fields, so save and delete run without a database. The list mock answers the name
 * lookup: save is expected to persist a new group and record the inserting user, to update a
 * renamed group, and to throw NonUniqueException when the lookup returns a different group. The
 * compliance set changes run with one group id the entity manager does not know, and delete must
 * refuse a group that still holds devices.
 */
package com.dalvavio.mobilecontrol.server.devicegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import javax.persistence.EntityManager;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the device group jobs rest on: names are unique per customer, and a group with devices stays.
 */
public class DeviceGroupGatewayTest {

    /**
     * Recreated before each test, so stubbing and verification in one test never affect another.
     */
    private EntityManager em;
    private DeviceGroupList list;
    private DeviceGroupGateway gateway;

    /**
     * The field is looked up on DeviceGroupGateway itself, so this throws NoSuchFieldException if
     * the field is renamed or moves to a superclass.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = DeviceGroupGateway.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The tests pass a null id for a group that has not been stored and a number for one that has.
     */
    private static DeviceGroup group(Long id, String name) {
        DeviceGroup group = new DeviceGroup();
        group.setDeviceGroupId(id);
        group.setName(name);
        return group;
    }

    @Before
    public void setUp() throws Exception {
        em = mock(EntityManager.class);
        list = mock(DeviceGroupList.class);
        gateway = new DeviceGroupGateway();
        set(gateway, "em", em);
        set(gateway, "deviceGroupList", list);
    }

    @Test
    public void createsANewGroupUnderAFreeNameAndRefusesATakenOne() {
        DeviceGroup fresh = group(null, "Sales");
        // An empty lookup result means no group holds the name, so the gateway takes the insert
        // path and persists the group.
        when(list.loadDeviceGroupByNameAndCustomer(fresh)).thenReturn(Collections.emptyList());
        gateway.save(fresh, "admin");
        verify(em).persist(fresh);
        assertEquals("admin", fresh.getInsertedBy());

        DeviceGroup twin = group(null, "Sales");
        // The lookup now returns a stored group with id 7, a different group than the unsaved
        // twin, so the save must throw before anything is persisted.
        when(list.loadDeviceGroupByNameAndCustomer(twin)).thenReturn(Collections.singletonList(group(7L, "Sales")));
        try {
            gateway.save(twin, "admin");
            fail("a second group named Sales was saved");
        } catch (NonUniqueException expected) {
            verify(em, never()).persist(twin);
        }
    }

    @Test
    public void renamesAGroupUnlessAnotherGroupHasTheName() {
        DeviceGroup renamed = group(3L, "Support");
        // The lookup finds the group itself, same id 3, which is not a clash; the save goes
        // through and records the updating user.
        when(list.loadDeviceGroupByNameAndCustomer(renamed)).thenReturn(Collections.singletonList(renamed));
        gateway.save(renamed, "admin");
        assertEquals("admin", renamed.getUpdatedBy());

        DeviceGroup clash = group(3L, "Sales");
        // Here the only match is group 7, so renaming group 3 to that name must fail.
        when(list.loadDeviceGroupByNameAndCustomer(clash)).thenReturn(Collections.singletonList(group(7L, "Sales")));
        try {
            gateway.save(clash, "admin");
            fail("group 3 took the name of group 7");
        } catch (NonUniqueException expected) {
            // the name stays with group 7
        }
    }

    @Test
    public void aDeletedGroupInTheListIsSkippedWhenTheComplianceSetChanges() {
        Customer customer = new Customer();
        customer.setCustomerId(7L);
        ComplianceCriteriaSet set = new ComplianceCriteriaSet();
        set.setCustomer(customer);
        // The set belongs to customer 7, the same customer as the kept group and as the customer
        // id passed to both changes.
        when(em.getReference(ComplianceCriteriaSet.class, 1L)).thenReturn(set);
        DeviceGroup kept = group(5L, "Sales");
        kept.setCustomer(customer);
        // Only id 5 is stubbed; an unstubbed find on a Mockito mock returns null, so id 99 behaves
        // as a group that no longer exists.
        when(em.find(DeviceGroup.class, 5L)).thenReturn(kept);

        // Id 99 comes first in each list, so both calls must get past the missing group without
        // throwing and still update group 5.
        gateway.changeEmployeeComplianceCriteraSet(Arrays.asList(99L, 5L), 1L, 7L);
        gateway.changeCorporateComplianceCriteraSet(Arrays.asList(99L, 5L), 1L, 7L);

        assertSame(set, kept.getEmployeeComplianceCriteriaSet());
        assertSame(set, kept.getCorporateComplianceCriteriaSet());
    }

    @Test
    public void deletesOnlyAGroupWithoutDevices() throws Exception {
        // One device in the group is enough for delete to throw, and remove must not have been
        // called for any object.
        DeviceGroup full = group(3L, "Sales");
        full.setDevices(Collections.singletonList(new Device()));
        try {
            gateway.delete(full, "admin");
            fail("a group with a device was deleted");
        } catch (OperationFailedException expected) {
            verify(em, never()).remove(any());
        }

        // An empty device list lets delete go on and remove the group.
        DeviceGroup empty = group(null, "Old");
        empty.setDevices(Collections.emptyList());
        gateway.delete(empty, "admin");
        verify(em).remove(empty);
    }
}
