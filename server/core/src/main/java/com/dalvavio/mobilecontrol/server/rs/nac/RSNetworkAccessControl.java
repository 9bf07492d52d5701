/*
 * Builds the network access control views for the caller's customer, which is found through the
 * session token in LoginBean's cache. getMacList sorts every device MAC address property into
 * allowed and denied lists, normalizing each address and giving each denied entry a reason.
 * getUserList gathers the customer's denied NAC users and reloads each one through
 * ExternalUserGateway to reach its devices. It then reports, per user name, only the devices
 * denied by admin or by compliance. The bean runs without a transaction.
 */
package com.dalvavio.mobilecontrol.server.rs.nac;

import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUserGateway;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUserList;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceList;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.rs.login.LoginBean;
import com.dalvavio.mobilecontrol.server.rs.login.LoginData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jboss.logging.Logger;

@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RSNetworkAccessControl {

    /**
     * Reason texts sent to clients in the denied entries of both lists.
     */
    private static final String DENIED_BY_ADMIN = "denied by admin";
    private static final String DENIED_DUE_VIOLATION = "denied due compliance violation";

    @Inject
    private Logger logger;

    @Inject
    private LoginBean login;

    @EJB
    private DeviceList deviceList;

    @EJB
    private ExternalUserList externalUserList;

    @EJB
    private ExternalUserGateway externalUserGateway;

    /**
     * Releases the gateway when the container discards this bean instance.
     */
    @PreDestroy
    public void onDestroy() {
        externalUserGateway.destroy();
    }

    public RSMacResponse getMacList(String authToken) {

        LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        logger.info(loginData + " get list of mac addresses");

        RSMacResponse response = new RSMacResponse();

        List<RSMacEntry> allowed = new ArrayList<>();
        List<RSMacEntry> denied = new ArrayList<>();

        List<DeviceProperty> macProperties = deviceList.listMacAddresses(loginData.getCustomerId());

        for (DeviceProperty dp : macProperties) {

            RSMacEntry entry = new RSMacEntry();
            entry.setDeviceId(dp.getDevice().getDeviceId());

            String mac = dp.getValue();
            // Strips every non-alphanumeric character and uppercases the rest, so
            // "00:1a:2B-3c:4d:5e" becomes "001A2B3C4D5E" whatever separator format was stored.
            mac = mac.replaceAll("[^A-Za-z0-9]", "");
            mac = mac.toUpperCase();

            entry.setMac(mac);
            // ALLOWED_BY_ADMIN and ALLOWED_BY_COMPLIANCE count as allowed, and every other state
            // lands in the denied list.
            if (NACState.ALLOWED_BY_ADMIN == dp.getDevice().getNacState() || NACState.ALLOWED_BY_COMPLIANCE == dp.getDevice().getNacState()) {
                allowed.add(entry);
            } else {
                if (NACState.DENIED_BY_ADMIN == dp.getDevice().getNacState()) {
                    entry.setDeniedReason(DENIED_BY_ADMIN);
                } else {
                    // Any denied state other than DENIED_BY_ADMIN is reported as a compliance
                    // violation.
                    entry.setDeniedReason(DENIED_DUE_VIOLATION);
                }

                denied.add(entry);
            }
        }

        response.setAllowed(allowed);
        response.setDenied(denied);

        return response;
    }

    public List<RSDeniedNacUserResponse> getUserList(String authToken) {
        LoginData loginData = login.retrieveLoginDataFromCache(authToken);

        logger.info(loginData + " get list of denied users");

        List<ExternalUser> deniedUser = externalUserList.listDeniedNacUsers(loginData.getCustomerId());

        // Keyed by user name, so several ExternalUser records with the same name merge into one
        // response whose device list collects all their denied devices. The HashMap leaves the
        // order of the returned list unspecified.
        Map<String, RSDeniedNacUserResponse> tmpResponseMap = new HashMap<>();

        for (ExternalUser user : deniedUser) {

            RSDeniedNacUserResponse tmp = tmpResponseMap.get(user.getUserName());

            if (tmp == null) {
                tmp = new RSDeniedNacUserResponse();
                tmp.setUserIdentifier(user.getUserName());
                tmpResponseMap.put(user.getUserName(), tmp);
            }
            // The listed user is replaced by the gateway's copy, looked up by user ID and customer
            // ID, and the devices are read from that copy.
            user = externalUserGateway.find(user.getUserId(), user.getCustomer().getCustomerId());

            for (Device device : user.getDevices()) {
                RSDeniedDevice deniedDevice = new RSDeniedDevice();
                deniedDevice.setDeviceId(device.getDeviceId());

                // Unlike getMacList, devices in any state other than the two denied ones are
                // skipped. A user whose devices are all skipped still appears, with an empty
                // device list.
                if (NACState.DENIED_BY_ADMIN.equals(device.getNacState())) {
                    deniedDevice.setDeniedReason(DENIED_BY_ADMIN);
                } else if (NACState.DENIED_BY_COMPLIANCE.equals(device.getNacState())) {
                    deniedDevice.setDeniedReason(DENIED_DUE_VIOLATION);
                } else {
                    continue;
                }
                tmp.getDeniedDevices().add(deniedDevice);
            }
        }

        return new ArrayList<>(tmpResponseMap.values());
    }
}
