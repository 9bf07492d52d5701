/*
 * Drives CentralExportService with all DAOs and the messaging mocked. getExportTreeModel builds a
 * TreeNode from the current customer's objects. sendExportMessage turns that tree, a key and a
 * salt into a single ExportMessage handed to Messaging. Both tests build the tree first and pass
 * its root straight on. Unstubbed DAO list methods return Mockito's default empty list, so only
 * the object types a test cares about need stubs. Under the default MockitoJUnitRunner, a stub the
 * service never calls fails the test, so each when(...) must match a call the service really
 * makes.
 */
package com.dalvavio.mobilecontrol.server.session.service.centralexport;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputationDAO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameCustomerIdDTO;
import com.dalvavio.mobilecontrol.server.commons.centralexport.ObjectIdNameDTO;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCriteriaSetDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.devicegroup.DeviceGroupDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidiotpolicy.AndroidIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.androidprofile.AndroidProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.iosprofile.IosProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.taskbundle.TaskBundleDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windesktopprofile.WindowsDesktopProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.windowsiotpolicy.WindowsIotPolicyDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.winphoneprofile.WindowsPhoneProfileDAO;
import com.dalvavio.mobilecontrol.server.commons.messaging.ExportMessage;
import com.dalvavio.mobilecontrol.server.commons.messaging.Messaging;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfigurationDAO;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspTextTemplateDAO;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.primefaces.model.TreeNode;

/** An admin's central export: the tree of the customer's objects is sent as an export message with their ids. */
@RunWith(MockitoJUnitRunner.class)
public class CentralExportServiceTest {

    @Mock
    private SessionInformation sessionInformation;
    @Mock
    private CustomerDAO customerDAO;
    @Mock
    private DeviceGroupDAO deviceGroupDAO;
    @Mock
    private AndroidProfileDAO androidProfileDAO;
    @Mock
    private ComplianceCriteriaSetDAO complianceCriteriaSetDAO;
    @Mock
    private SspTextTemplateDAO sspTextTemplateDAO;
    @Mock
    private Messaging messaging;
    @Mock
    private AndroidIotPolicyDAO androidIotPolicyDAO;
    @Mock
    private IosProfileDAO iosProfileDAO;
    @Mock
    private MacOsPolicyDAO macOsPolicyDAO;
    @Mock
    private WindowsDesktopProfileDAO windowsDesktopProfileDAO;
    @Mock
    private WindowsPhoneProfileDAO windowsPhoneProfileDAO;
    @Mock
    private WindowsIotPolicyDAO windowsIotPolicyDAO;
    @Mock
    private TaskBundleDAO taskBundleDAO;
    @Mock
    private AppDAO appDAO;
    @Mock
    private AppReputationDAO appReputationDAO;
    @Mock
    private SspGroupConfigurationDAO sspGroupConfigurationDAO;
    /**
     * Mockito builds the service before each test and fills its dependencies from the mocks above,
     * matched by type.
     */
    @InjectMocks
    private CentralExportService service;

    @Test
    public void theExportTreeIsSentAsAnExportMessageAndTheKeyCleared() throws Exception {
        Customer customer = new Customer();
        customer.setCustomerId(5L);
        // This stands for the MTA_CUSTOMER_ID customer the service looks up. Only its name is set.
        Customer mta = new Customer();
        mta.setName("MTA");
        when(sessionInformation.getCurrentCustomerId()).thenReturn(5L);
        when(sessionInformation.getCurrentCustomer()).thenReturn(customer);
        when(customerDAO.getById(Customer.MTA_CUSTOMER_ID)).thenReturn(mta);
        // Customer 5 has one device group, id 11. It is expected as the only device group id in
        // the message.
        when(deviceGroupDAO.listIdNameByCustomerId(5L)).thenReturn(singletonList(new ObjectIdNameDTO(11L, "default")));
        // Both profiles are assigned to customer 5, but 21 is owned by customer 5 and 22 by
        // customer 0. Both ids are expected below, so assigned profiles are exported whatever
        // their owning customer.
        when(androidProfileDAO.listIdNameCustomerIdByAssignedCustomer(5L))
                .thenReturn(asList(new ObjectIdNameCustomerIdDTO(21L, "wifi", 5L), new ObjectIdNameCustomerIdDTO(22L, "vpn", 0L)));
        when(complianceCriteriaSetDAO.listIdNameByCustomerId(5L)).thenReturn(singletonList(new ObjectIdNameDTO(31L, "policy")));
        when(sspTextTemplateDAO.listIdAndNameByCustomerId(5L)).thenReturn(singletonList(new ObjectIdNameDTO(41L, "terms")));

        TreeNode root = service.getExportTreeModel();
        // After sending, the test checks this key array for being zeroed in place.
        byte[] key = {1, 2, 3};
        byte[] salt = {4, 5};
        service.sendExportMessage(root, key, salt);

        ArgumentCaptor<ExportMessage> sent = ArgumentCaptor.forClass(ExportMessage.class);
        verify(messaging).sendExportMessage(sent.capture());
        ExportMessage message = sent.getValue();
        // The message's customer id comes from the session's current customer id, 5.
        assertEquals(Long.valueOf(5L), message.getCustomerId());
        assertEquals(singletonList(11L), message.getDeviceGroupIds());
        // The ids keep the DAO's order, 21 then 22.
        assertEquals(asList(21L, 22L), message.getAndoidProfileIds());
        assertEquals(singletonList(31L), message.getComplianceCriteriaSetIds());
        assertEquals(singletonList(41L), message.getSspTextTemplateIds());
        // assertEquals on two arrays compares references here, so the message must hold this very
        // salt array and not a copy.
        assertEquals(salt, message.getSalt());
        // The key array passed in is overwritten after sending: {1, 2, 3} becomes {0, 0, 0}, which
        // equals new byte[3].
        assertArrayEquals(new byte[3], key);
    }

    @Test
    public void aCustomerWithoutDeviceGroupsAndComplianceSetsCanExportItsProfiles() throws Exception {
        // Only the Android profile DAO returns data here. Device groups and compliance criteria
        // sets come back as empty lists from unstubbed mocks, and the export must still go through
        // with empty id lists for them.
        Customer customer = new Customer();
        customer.setCustomerId(5L);
        when(sessionInformation.getCurrentCustomerId()).thenReturn(5L);
        when(sessionInformation.getCurrentCustomer()).thenReturn(customer);
        when(customerDAO.getById(Customer.MTA_CUSTOMER_ID)).thenReturn(new Customer());
        when(androidProfileDAO.listIdNameCustomerIdByAssignedCustomer(5L))
                .thenReturn(singletonList(new ObjectIdNameCustomerIdDTO(21L, "wifi", 5L)));

        // A one-byte key and a one-byte salt are enough here, because this test asserts only on
        // the id lists.
        service.sendExportMessage(service.getExportTreeModel(), new byte[] {1}, new byte[] {2});

        ArgumentCaptor<ExportMessage> sent = ArgumentCaptor.forClass(ExportMessage.class);
        verify(messaging).sendExportMessage(sent.capture());
        // emptyList() equals any empty List, whatever its implementation.
        assertEquals(emptyList(), sent.getValue().getDeviceGroupIds());
        assertEquals(singletonList(21L), sent.getValue().getAndoidProfileIds());
        assertEquals(emptyList(), sent.getValue().getComplianceCriteriaSetIds());
    }
}
