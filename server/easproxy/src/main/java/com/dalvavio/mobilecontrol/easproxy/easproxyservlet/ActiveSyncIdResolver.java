/*
 * Links an ActiveSync id reported for a caller to one stored device record. resolveActiveSyncId
 * picks one of two lookups: devices whose given property value equals the user name, or devices of
 * users with that name. Both lookups keep only devices whose stored ActiveSync value is null or
 * empty. A device is updated only when exactly one such candidate remains.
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

/**
 * use this class to find matching devices and assign them ids send by exchange
 */
@RequestScoped
@Default
@Named("ActiveSyncIdResolver")
public class ActiveSyncIdResolver {

    private Logger logger = Logger.getLogger(ActiveSyncIdResolver.class);

    @Inject
    @Default
    DatabaseAccess dbAccess;

    /**
     * resolves active sync id of calling device
     *
     * @param username                    user name sent by exchange
     * @param activeSyncId                active sync id send by exchange
     * @param activeSyncIdResolverProperty optional property key of device properties to find device
     * @return true if active sync id could be resolved, false otherwise
     */
    public boolean resolveActiveSyncId(String username, String activeSyncId, String activeSyncIdResolverProperty) {
        Long deviceId = null;
        // Describes the chosen lookup; it is used only in the failure message.
        String logInfo;
        // A blank property, or the literal "sAMAccountName", falls back to matching on the user
        // name; any other key matches devices whose value for that property equals the user name.
        if (activeSyncIdResolverProperty != null && !activeSyncIdResolverProperty.isEmpty() && !"sAMAccountName".equals(activeSyncIdResolverProperty)) {
            logInfo = "device property key \"" + activeSyncIdResolverProperty + "\" and value \"" + username + "\"";
            logger.info("trying to resolve active sync id \"" + activeSyncId + "\" with device property key \"" + activeSyncIdResolverProperty + "\" and value \"" + username + "\"");
            deviceId = findMatchingDevice(username, activeSyncIdResolverProperty);
        } else {
            logInfo = "user name \"" + username + "\"";
            logger.info("trying to resolve active sync id \"" + activeSyncId + "\" with user name \"" + username + "\"");
            deviceId = findMatchingDevice(username);
        }
        // Null means zero or several candidates, so nothing is written and the caller gets false.
        if (deviceId == null) {
            logger.info("could not resolve active sync id \"" + activeSyncId + " and " + logInfo);
            return false;
        }
        logger.info("update active sync id for device with id " + deviceId + " set value to \"" + activeSyncId + "\"");
        // Only reached with a single candidate, which had no ActiveSync value before this write.
        dbAccess.updateActiveSyncIdForDevice(deviceId, activeSyncId);
        return true;
    }

    /**
     * Several users may share a name, and the devices of all of them are pooled: two users with
     * one free device each give two candidates and null.
     */
    private Long findMatchingDevice(String username) {
        List<Long> userIds = dbAccess.getUserIdsByUsername(username);
        if (userIds == null || userIds.isEmpty()) {
            logger.info("could not find a distinct user with user name \"" + username + "\"");
            return null;
        }
        List<Long> deviceIdsWithoutactiveSync = new ArrayList<>();
        for (Long userId : userIds) {
            List<Long> deviceIds = dbAccess.getDevicesForUser(userId);
            logger.info("user with name \"" + username + "\" and id \"" + userId + "\" has " + deviceIds.size() + " devices");
            for (Long deviceId : deviceIds) {
                String activeSyncId = dbAccess.getActiveSyncPropertyValue(deviceId);
                if (activeSyncId == null || activeSyncId.isEmpty()) {
                    deviceIdsWithoutactiveSync.add(deviceId);
                }
            }
        }
        logger.info("found " + deviceIdsWithoutactiveSync.size() + " devices without active sync id for user with name \"" + username + "\"");
        // Exactly one candidate is required; with zero, or two or more, the device is ambiguous
        // and null is returned.
        if (deviceIdsWithoutactiveSync.size() == 1) {
            return deviceIdsWithoutactiveSync.get(0);
        }
        return null;
    }

    /**
     * Same rule as the user-name lookup, but candidates come directly from devices whose given
     * property holds the user name.
     */
    private Long findMatchingDevice(String username, String activeSyncIdResolverProperty) {
        List<Long> deviceIds = dbAccess.getDeviceByActiveSyncIdResolverProperty(username, activeSyncIdResolverProperty);
        logger.info("found " + deviceIds.size() + " devices with device property key \"" + activeSyncIdResolverProperty + "\" and value \"" + username + "\"");
        List<Long> deviceIdsWithoutactiveSync = new ArrayList<>();
        for (Long deviceId : deviceIds) {
            String activeSyncId = dbAccess.getActiveSyncPropertyValue(deviceId);
            if (activeSyncId == null || activeSyncId.isEmpty()) {
                deviceIdsWithoutactiveSync.add(deviceId);
            }
        }
        logger.info("found " + deviceIdsWithoutactiveSync.size() + " devices without active sync id for device property key  \"" + activeSyncIdResolverProperty + "\" with value \"" + username + "\"");
        if (deviceIdsWithoutactiveSync.size() == 1) {
            return deviceIdsWithoutactiveSync.get(0);
        }
        return null;
    }

}
