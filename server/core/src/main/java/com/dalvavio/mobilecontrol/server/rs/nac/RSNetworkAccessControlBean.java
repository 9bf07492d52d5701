/*
 * Builds the network access control views from devices and external users stored through JPA.
 * getMacList finds devices carrying a MAC address property, scoped to the caller's customer unless
 * the caller is the MTA customer, and sorts one entry per MAC into allowed or denied lists by the
 * device's NAC state. getUserList starts from the customer's denied NAC users, groups them by user
 * name, and attaches each user's devices that are in one of the two denied states. Each denied
 * entry carries one of two fixed reason strings.
 */
package com.dalvavio.mobilecontrol.server.rs.nac;

import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUserList;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSNetworkAccessControlBean {

    /**
     * Reason text sent to clients, shared by both methods for devices in the DENIED_BY_ADMIN
     * state.
     */
    private static final String DENIED_BY_ADMIN = "denied by admin";

    /**
     * Reason text for devices denied on compliance grounds. getMacList also uses it for any
     * non-allowed state other than DENIED_BY_ADMIN.
     */
    private static final String DENIED_DUE_VIOLATION = "denied by compliance violation";

    @Inject
    private Logger logger;

    @Inject
    private LoginBean login;

    @PersistenceContext
    private EntityManager em;

    @EJB
    private ExternalUserList externalUserList;

    /**
     * Overrides the class-level NOT_SUPPORTED, so this method's queries always run in a new
     * transaction of their own.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public RSMacResponse getMacList(String authToken) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        TypedQuery<Device> tqDevices;
        logger.info(loginData + " get list of mac addresses");

        // The MTA customer sees devices of every customer; any other caller's query is restricted
        // to their own customer id through param2.
        if (Customer.MTA_CUSTOMER_ID.equals(loginData.getCustomerId())) {
            // MTA Admin
            tqDevices = em.createNamedQuery("Device.selectAllByPropertyKeyLike",
                                            Device.class);
            tqDevices.setParameter("param1", "MAC address");
        }
        else { // Customer Admin
            tqDevices = em.createNamedQuery(
                    "Device.selectAllByPropertyKeyLikeAndCustomerId",
                    Device.class);
            tqDevices.setParameter("param1", "MAC address");
            tqDevices.setParameter("param2", loginData.getCustomerId());
        }

        // Both named queries return full Device entities, and their MAC addresses are then read
        // through DeviceUtils.
        List<Device> devices = tqDevices.getResultList();

        RSMacResponse response = new RSMacResponse();

        List<RSMacEntry> allowed = new ArrayList<>();
        List<RSMacEntry> denied = new ArrayList<>();

        for (Device device : devices) {
            // A device with two MAC addresses yields two entries that share its deviceId and
            // state. A device with none adds nothing.
            for (String mac : DeviceUtils.getMacAddresses(device)) {
                RSMacEntry entry = new RSMacEntry();
                entry.setDeviceId(device.getDeviceId());
                entry.setMac(mac);

                // Only the two ALLOWED states count as allowed. Any other state, including null,
                // goes to the denied list.
                if (NACState.ALLOWED_BY_ADMIN.equals(device.getNacState())
                    || NACState.ALLOWED_BY_COMPLIANCE.equals(device.getNacState())) {
                    allowed.add(entry);
                }
                else {
                    if (NACState.DENIED_BY_ADMIN.equals(device.getNacState())) {
                        entry.setDeniedReason(DENIED_BY_ADMIN);
                    }
                    else {
                        // Covers DENIED_BY_COMPLIANCE and also every other non-allowed state, such
                        // as a null state.
                        entry.setDeniedReason(DENIED_DUE_VIOLATION);
                    }
                    denied.add(entry);
                }
            }
        }

        response.setAllowed(allowed);
        response.setDenied(denied);
        return response;

    }

    /**
     * Runs the class default with no transaction, and issues one device query per denied user
     * returned by ExternalUserList.
     */
    public List<RSDeniedNacUserResponse> getUserList(String authToken) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);
        logger.info(loginData + " get list of denied users");

        List<ExternalUser> deniedUser = externalUserList.listDeniedNacUsers(
                loginData.getCustomerId());

        // Keyed by user name, so users who share a name merge into one response entry. The
        // resulting list order is whatever the HashMap yields.
        Map<String, RSDeniedNacUserResponse> tmpResponseMap = new HashMap<>();

        for (ExternalUser user : deniedUser) {

            RSDeniedNacUserResponse tmp = tmpResponseMap.get(user.getUserName());

            // The entry is created before any devices are checked, so a denied user with no denied
            // devices still appears with an empty device list.
            if (tmp == null) {
                tmp = new RSDeniedNacUserResponse();
                tmp.setUserIdentifier(user.getUserName());
                tmpResponseMap.put(user.getUserName(), tmp);
            }

            TypedQuery<Device> tqDevices = em.createNamedQuery(
                    "device.selectByUserAndCustomerId",
                    Device.class);
            tqDevices.setParameter("userId", user.getUserId());
            // Devices are matched by the user's own customer id, not by the caller's.
            tqDevices.setParameter("customerId", user.getCustomer().getCustomerId());

            for (Device device : tqDevices.getResultList()) {
                RSDeniedDevice deniedDevice = new RSDeniedDevice();
                deniedDevice.setDeviceId(device.getDeviceId());

                if (NACState.DENIED_BY_ADMIN.equals(device.getNacState())) {

                    deniedDevice.setDeniedReason(DENIED_BY_ADMIN);
                } else if (NACState.DENIED_BY_COMPLIANCE
                        .equals(device.getNacState())) {

                    deniedDevice.setDeniedReason(DENIED_DUE_VIOLATION);
                } else {
                    // Devices in any state other than the two denied ones are skipped and never
                    // reported.
                    continue;
                }
                tmp.getDeniedDevices().add(deniedDevice);
            }
        }

        return new ArrayList<>(tmpResponseMap.values());
    }

}
