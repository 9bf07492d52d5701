/*
 * Binds an ActiveSync id to the one device that has no such id yet, finding candidates either by
 * user name or by a device property key whose value is the given user name. resolveActiveSyncId
 * picks the lookup path and calls one of the two findMatchingDevice overloads. It writes the id
 * through the injected DatabaseAccess only when exactly one candidate remains. An instance lives
 * for one request and holds no state besides that database access.
 */
package com.dalvavio.mobilecontrol.easproxy.easproxyservlet;

import com.dalvavio.mobilecontrol.easproxy.easproxyservlet.dbaccess.DatabaseAccess;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@RequestScoped
@Default
@Named("ActiveSyncIdResolver")
public class ActiveSyncIdResolver {

    private static final Logger LOGGER = Logger.getLogger(ActiveSyncIdResolver.class);

    @Inject
    @Default
    DatabaseAccess dbAccess;

    /**
     * Returns true only when the id was written. A null or empty property, or "sAMAccountName",
     * selects the user-name lookup. Any other value is used as a property key, with username
     * passed as its value, so property "imei" and username "123" look up devices by that key and
     * value.
     */
    public boolean resolveActiveSyncId(String username, String activeSyncId, String activeSyncIdResolverProperty) {
        Long deviceId;
        String logInfo;
        if (activeSyncIdResolverProperty == null || activeSyncIdResolverProperty.isEmpty() || "sAMAccountName".equals(activeSyncIdResolverProperty)) {
            // use username of device
            logInfo = "user name \"" + username + "\"";
            LOGGER.info("trying to resolve active sync id \"" + activeSyncId + "\" with user name \"" + username + "\"");
            deviceId = findMatchingDevice(username);
        } else {
            logInfo = "device property key \"" + activeSyncIdResolverProperty + "\" and value \"" + username + "\"";
            LOGGER.info("trying to resolve active sync id \"" + activeSyncId + "\" with device property key \"" + activeSyncIdResolverProperty + "\" and value \"" + username + "\"");
            deviceId = findMatchingDevice(username, activeSyncIdResolverProperty);
        }
        
        // Null covers both "no candidate" and "several candidates", so no device is updated unless
        // it can be chosen without ambiguity.
        if (deviceId == null) {
            LOGGER.info("could not resolve active sync id \"" + activeSyncId + " and " + logInfo);
            return false;
        } else {
            LOGGER.info("update active sync id for device with id " + deviceId + " set value to \"" + activeSyncId + "\"");
            dbAccess.updateActiveSyncIdForDevice(deviceId, activeSyncId);
            return true;
        }
    }

    /**
     * Gathers unassigned devices across every user id sharing the name, not just the first. For
     * example, two users with that name, each with one unassigned device, give two candidates and
     * therefore null.
     */
    private Long findMatchingDevice(String username) {
        // get all users with user name = username
        List<Long> userIds = this.dbAccess.getUserIdsByUsername(username);
        if (userIds == null || userIds.isEmpty()) {
            // can not handle this case
            LOGGER.info("could not find a distinct user with user name \"" + username + "\"");
            return null;
        } else {
            // search for devices with no acive sync id
            List<Long> deviceIdsWithoutactiveSync = new ArrayList<>();
            for (Long userId : userIds) {
                List<Long> deviceIds = this.dbAccess.getDevicesForUser(userId);
                // The device list must not be null here, since size() is called on it before the
                // loop.
                LOGGER.info("user with name \"" + username + "\" and id \"" + userId + "\" has " + deviceIds.size() + " devices");
                for (Long deviceId : deviceIds) {
                    String activeSyncId = this.dbAccess.getActiveSyncPropertyValue(deviceId);
                    // A null or empty id marks a device as free; devices that already carry an id
                    // are never candidates, so an existing binding is not overwritten.
                    if (activeSyncId == null || activeSyncId.isEmpty()) {
                        deviceIdsWithoutactiveSync.add(deviceId);
                    }
                }
            }
            LOGGER.info("found " + deviceIdsWithoutactiveSync.size() + " devices without active sync id for user with name \"" + username + "\"");
            if (deviceIdsWithoutactiveSync.size() == 1) {
                return deviceIdsWithoutactiveSync.get(0);
            } else {
                return null;
            }
        }
    }

    private Long findMatchingDevice(String username, String activeSyncIdResolverProperty) {

        // Like the list above, this result is used without a null check.
        List<Long> deviceIds = this.dbAccess.getDeviceByActiveSyncIdResolverProperty(username, activeSyncIdResolverProperty);
        LOGGER.info("found " + deviceIds.size() + " devices with device property key \"" + activeSyncIdResolverProperty + "\" and value \"" + username + "\"");
        List<Long> deviceIdsWithoutactiveSync = new ArrayList<>();
        for (Long deviceId : deviceIds) {
            String activeSyncId = this.dbAccess.getActiveSyncPropertyValue(deviceId);
            if (activeSyncId == null || activeSyncId.isEmpty()) {
                deviceIdsWithoutactiveSync.add(deviceId);
            }
        }
        LOGGER.info("found " + deviceIdsWithoutactiveSync.size() + " devices without active sync id for device property key  \"" + activeSyncIdResolverProperty + "\" with value \"" + username + "\"");

        // The same single-candidate rule as the user-name path applies: zero or several free
        // devices yield null.
        if (deviceIdsWithoutactiveSync.size() == 1) {
            return deviceIdsWithoutactiveSync.get(0);
        } else {
            return null;
        }
    }
}
