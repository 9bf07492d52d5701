/*
 * Carries a device's lost-mode lock screen texts over to another device record. The constructor
 * reads the footnote, message and phone number properties. transferToDevice writes back only the
 * non-empty ones as server properties and then sets the recover flag to 1.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.autoenrollment.ios;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;

import org.apache.commons.lang3.StringUtils;

public class RecoverLostModeDTO {

    private String lockScreenFootNote;
    private String lockScreenMessage;
	private String lockScreenPhoneNumber;

    public RecoverLostModeDTO(Device device) {
        lockScreenFootNote = device.getPropertyValue("LostMode footnote");
        lockScreenMessage = device.getPropertyValue("LostMode message");
        lockScreenPhoneNumber = device.getPropertyValue("LostMode phonenumber");
    }

    /**
     * Empty or null values are skipped, so the target keeps any value it already has for that key.
     * The recover flag is set in every case, even when all three texts are empty.
     */
    public void transferToDevice(Device device) {
        if (StringUtils.isNotEmpty(lockScreenFootNote)) {
            device.setProperty("LostMode footnote", lockScreenFootNote, DevicePropertyType.server);
        }
        if (StringUtils.isNotEmpty(lockScreenMessage)) {
            device.setProperty("LostMode message", lockScreenMessage, DevicePropertyType.server);
        }
        if (StringUtils.isNotEmpty(lockScreenPhoneNumber)) {
            device.setProperty("LostMode phonenumber", lockScreenPhoneNumber, DevicePropertyType.server);
        }
        device.setProperty("LostMode recover", "1", DevicePropertyType.server);
    }

    public String getLockScreenFootNote() {
        return lockScreenFootNote;
    }

    public String getLockScreenMessage() {
        return lockScreenMessage;
    }

    public String getLockScreenPhoneNumber() {
        return lockScreenPhoneNumber;
    }
}
