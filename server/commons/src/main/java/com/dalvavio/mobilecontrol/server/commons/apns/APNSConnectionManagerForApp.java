package com.dalvavio.mobilecontrol.server.commons.apns;

import com.dalvavio.mobilecontrol.server.commons.device.Device;

/**
 * Sends push notifications to the iOS app of a device.
 */
public interface APNSConnectionManagerForApp {

    AppApnsResult sendMessageNotification(Device device);

    AppApnsResult sendNowNonCompliantPushNotification(Device device);

    AppApnsResult sendNowCompliantPushNotification(Device device);

    /**
     * Asks the app to run a command; the references are sent along when not null.
     */
    AppApnsResult sendSilentCommandPushNotification(Device device, String command, Long transitionRef, Long commandRef);

    AppApnsResult sendCertificateHashNotification(Device device);
}
