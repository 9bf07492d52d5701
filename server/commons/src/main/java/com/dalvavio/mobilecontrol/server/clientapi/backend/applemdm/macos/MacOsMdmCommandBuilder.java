package com.dalvavio.mobilecontrol.server.clientapi.backend.applemdm.macos;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;

import java.util.UUID;

/**
 * Builds the plists of the macOS MDM commands. The CommandUUID carries in its lower 64 bits the
 * command id the sync handlers dispatch on (1 InstalledApplicationList, 2 DeviceInformation,
 * 3 CertificateList, 4 SecurityInfo, 5 ProfileList, 1001 DeviceLock, 1002 EraseDevice,
 * 2001 RemoveProfile, 2002 InstallProfile) and in its upper 64 bits the transition id (0 without
 * transition) or, for the assigned policy commands, the assigned object id.
 */
public final class MacOsMdmCommandBuilder {

    private static final String[] DEVICE_INFORMATION_QUERIES = { "DeviceName", "Model", "ModelName", "ProductName",
            "SerialNumber", "OSVersion", "BuildVersion", "WiFiMAC", "EthernetMACs", "OSUpdateSettings" };

    private MacOsMdmCommandBuilder() {
    }

    private static String build(long upperBits, long commandId, NSDictionary command) {
        NSDictionary root = new NSDictionary();
        root.put("CommandUUID", new UUID(upperBits, commandId).toString());
        root.put("Command", command);
        return root.toXMLPropertyList();
    }

    private static NSDictionary command(String requestType) {
        NSDictionary command = new NSDictionary();
        command.put("RequestType", requestType);
        return command;
    }

    private static long transitionId(Transition transition) {
        return transition == null || transition.getTransitionId() == null ? 0L : transition.getTransitionId();
    }

    public static String createInstalledApplicationListCommand(Transition transition) {
        return build(transitionId(transition), 1L, command("InstalledApplicationList"));
    }

    public static String createMdmDaemonDeviceInformationCommand(Transition transition) {
        NSDictionary command = command("DeviceInformation");
        NSArray queries = new NSArray(DEVICE_INFORMATION_QUERIES.length);
        for (int i = 0; i < DEVICE_INFORMATION_QUERIES.length; i++) {
            queries.setValue(i, new NSString(DEVICE_INFORMATION_QUERIES[i]));
        }
        command.put("Queries", queries);
        return build(transitionId(transition), 2L, command);
    }

    public static String createCertificateListCommand(Transition transition) {
        return build(transitionId(transition), 3L, command("CertificateList"));
    }

    public static String createSecurityInfoCommand(Transition transition) {
        return build(transitionId(transition), 4L, command("SecurityInfo"));
    }

    public static String createProfileListCommand() {
        return build(0L, 5L, command("ProfileList"));
    }

    /** macOS needs the (6 digit) PIN to unlock the device again. */
    public static String createLockDeviceCommand(Long transitionId, String pin) {
        NSDictionary command = command("DeviceLock");
        if (pin != null && !pin.isEmpty()) {
            command.put("PIN", pin);
        }
        return build(transitionId, 1001L, command);
    }

    /** macOS locks the erased device with the PIN. */
    public static String createEraseDeviceCommand(Long transitionId, String pin) {
        NSDictionary command = command("EraseDevice");
        if (pin != null && !pin.isEmpty()) {
            command.put("PIN", pin);
        }
        return build(transitionId, 1002L, command);
    }

    public static String createRemoveAssignedProfileCommand(Long assignedObjectId, String profileIdentifier) {
        NSDictionary command = command("RemoveProfile");
        command.put("Identifier", profileIdentifier);
        return build(assignedObjectId, 2001L, command);
    }

    /** The (signed) profile goes as data payload. */
    public static String createInstallAssignedProfileCommand(Long assignedObjectId, byte[] profileData) {
        NSDictionary command = command("InstallProfile");
        command.put("Payload", new NSData(profileData));
        return build(assignedObjectId, 2002L, command);
    }
}
