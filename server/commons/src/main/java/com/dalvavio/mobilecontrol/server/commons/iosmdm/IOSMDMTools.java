/*
 * Builds iOS MDM command plists and reads the devices' replies into commons entities, using the
 * dd-plist library for the XML property lists. Each command built here is a root dictionary
 * holding a CommandUUID and a Command; the UUID packs the transition id into its high 64 bits and
 * a fixed command id into its low 64 bits. Reply parsers feed one another: the installed-app list
 * feeds parseManagedAppsResult, the profile lists feed synchronizeInstalledProfiles, and the
 * schedule-update statuses feed checkScheduleOsResult. The class also verifies CMS-signed device
 * data against the stored client certificate, keeps command results as JSON on a transition, and
 * builds the MDM client app revision. All members are static, and the only shared state is the
 * logger.
 */
package com.dalvavio.mobilecontrol.server.commons.iosmdm;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.availableosupdates.AvailableOSUpdate;
import com.dalvavio.mobilecontrol.server.commons.device.installedapp.InstalledApp;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.IOSManagedAppConfiguration;
import com.dalvavio.mobilecontrol.server.commons.managedobject.revision.RevisionAction;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.airplay.IOSAirPlayDestination;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfigurationParam;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.jboss.logging.Logger;

/**
 * iOS MDM protocol helpers working on the commons entities. Commands whose plist does not depend
 * on an entity are built by the older {@link com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools}
 * (same CommandUUID scheme: new UUID(transitionId, commandId)); the commands added for lost mode,
 * location and OS updates and everything that reads or writes entities is implemented here.
 */
public final class IOSMDMTools {

    /**
     * Only addCommandResult and verifyCertificateFingerprint write to this logger.
     */
    private static final Logger LOGGER = Logger.getLogger(IOSMDMTools.class);

    /**
     * Both identifiers are taken from the clientapi IOSMDMTools, so both classes use the same
     * bundle identifier values.
     */
    public static final String SMC_MDM_CLIENT_IDENTIFIER = com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.SMC_MDM_CLIENT_IDENTIFIER;
    public static final String SMC_ENC_APP_IDENTIFIER = com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.SMC_ENC_APP_IDENTIFIER;

    /** ManagementFlags 1 + 4: remove app with the MDM profile, prevent app data backup */
    private static final long INSTALL_APP_FLAGS_PREVENT_BACKUP_REMOVE_WITH_PROFILE = 1 + 4;

    /** ScheduleOSUpdate statuses that mean the update will not happen */
    private static final List<String> SCHEDULE_OS_UPDATE_FAILED_STATES = Arrays.asList("DownloadFailed",
            "DownloadRequiresComputer", "DownloadInsufficientSpace", "DownloadInsufficientPower",
            "DownloadInsufficientNetwork", "InstallInsufficientSpace", "InstallInsufficientPower",
            "InstallPhoneCallInProgress", "InstallFailed");

    /**
     * The constructor is private so that no instance can be created; every member is static.
     */
    private IOSMDMTools() {
    }

    // ---- commands built by the older generation (entity independent) ----

    public static String getFirstIosDeviceInfoRequestCommand(Long transitionId) {
        // This one-line method and the ones below it, up to the commands of this generation, pass
        // their arguments unchanged to the same-named method of the clientapi IOSMDMTools. Callers
        // of this class therefore get the same plist text and the same CommandUUID layout as
        // callers of that class.
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.getFirstIosDeviceInfoRequestCommand(transitionId);
    }

    public static String createRemoveProfileCommand(Long transitionId, String profileIdentifier) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRemoveProfileCommand(transitionId, profileIdentifier);
    }

    public static String createRemoveProvisioningProfileCommand(Long transitionId, String profileIdentifier) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRemoveProvisioningProfileCommand(transitionId, profileIdentifier);
    }

    public static String createRemoveAppCommand(Long transitionId, String appIdentifier) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRemoveAppCommand(transitionId, appIdentifier);
    }

    public static String createRequestDeviceInformationCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRequestDeviceInformationCommand(transitionId);
    }

    public static String createEraseDeviceCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createEraseDeviceCommand(transitionId);
    }

    public static String createRequestSecurityInformationCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRequestSecurityInformationCommand(transitionId);
    }

    public static String createRequestInstalledAppsCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRequestInstalledAppsCommand(transitionId);
    }

    public static String createRequestManagedAppsCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRequestManagedAppsCommand(transitionId);
    }

    public static String createRequestProfilesCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRequestProfilesCommand(transitionId);
    }

    public static String createAllowActivationLockCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createAllowActivationLockCommand(transitionId);
    }

    public static String createRequestActivationLockBypassCodeCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRequestActivationLockBypassCodeCommand(transitionId);
    }

    public static String createRequestProvisioningProfilesCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRequestProvisioningProfilesCommand(transitionId);
    }

    public static String createRequestCertificatesCommand(Long transitionId) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRequestCertificatesCommand(transitionId);
    }

    public static String createLockDeviceCommand(Long transitionId, String lockMsg, String phonenumber) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createLockDeviceCommand(transitionId, lockMsg, phonenumber);
    }

    public static String createClearPasscodeCommand(Long transitionId, String unlockToken) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createClearPasscodeCommand(transitionId, unlockToken);
    }

    public static String createInstallProfileCommand(Long transitionId, String profile) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createInstallProfileCommand(transitionId, profile);
    }

    public static String createInstallProvisioningProfileCommand(Long transitionId, String profile) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createInstallProvisioningProfileCommand(transitionId, profile);
    }

    public static String createExtendedSettingsCommand(Long transitionId, boolean enableDataRoaming, boolean enableVoiceRoaming, boolean enablePersonalHotspot) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createExtendedSettingsCommand(transitionId, enableDataRoaming, enableVoiceRoaming, enablePersonalHotspot);
    }

    /**
     * The Settings command for the extended configuration and the wallpaper of a profile; either may be null.
     * CommandUUID low part 1010, like the command without the wallpaper.
     */
    public static String createExtendedSettingsCommand(Long transitionId,
            com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ExtendedConfiguration extConfig,
            com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Wallpaper wallpaper) {
        // The item order in the Settings array is DataRoaming, VoiceRoaming, PersonalHotspot, then
        // the wallpaper. When both arguments are null, the command still carries an empty Settings
        // array.
        List<NSObject> items = new ArrayList<>();
        if (extConfig != null) {
            items.add(createSettingsItem("DataRoaming", extConfig.getDataRoaming()));
            items.add(createSettingsItem("VoiceRoaming", extConfig.getVoiceRoaming()));
            items.add(createSettingsItem("PersonalHotspot", extConfig.getPersonalHotspot()));
        }
        // The wallpaper item passes the image and placement values through as they come from the
        // Wallpaper object. No check is done on them here.
        if (wallpaper != null) {
            NSDictionary item = new NSDictionary();
            item.put("Item", "Wallpaper");
            item.put("Image", wallpaper.getImage());
            item.put("Where", wallpaper.getWhere());
            items.add(item);
        }
        // The array is built from whatever the list holds, so the Settings key is present even
        // when the list is empty.
        NSArray settings = new NSArray(items.toArray(new NSObject[0]));
        NSDictionary command = new NSDictionary();
        command.put("RequestType", "Settings");
        command.put("Settings", settings);
        NSDictionary root = new NSDictionary();
        // This uses the same low-part constant as the overload that takes three booleans. A reply
        // can therefore not tell the two variants apart by CommandUUID.
        root.put("CommandUUID", new UUID(transitionId, IOSMDMCommand.MANAGED_SETTINGS_EXTENDED_CONFIG_ID).toString());
        root.put("Command", command);
        return root.toXMLPropertyList();
    }

    /**
     * Produces a {Item, Enabled} entry. dd-plist stores the boolean as a plist true or false.
     */
    private static NSDictionary createSettingsItem(String name, boolean enabled) {
        NSDictionary item = new NSDictionary();
        item.put("Item", name);
        item.put("Enabled", enabled);
        return item;
    }

    public static String createRemoveSswManagedSettingsPlist() {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.createRemoveSswManagedSettingsPlist();
    }

    public static String readErrorChain(NSDictionary dict) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.readErrorChain(dict);
    }

    public static String getModelFromModelName(String modelName) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.getModelFromModelName(modelName);
    }

    public static Long extractAppStoreIdFromLink(String link) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.extractAppStoreIdFromLink(link);
    }

    public static int extractErrorCodeFromResult(NSDictionary dict) throws ParseException {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.extractErrorCodeFromResult(dict);
    }

    public static String extractRejectionReasonFromResult(NSDictionary dict) {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.extractRejectionReasonFromResult(dict);
    }

    public static String extractErrorMessageFromManagedSettingsForAppResult(NSDictionary resultDict) throws ParseException {
        return com.dalvavio.mobilecontrol.server.clientapi.iosmdm.IOSMDMTools.extractErrorMessageFromManagedSettingsForAppResult(resultDict);
    }

    // ---- commands of this generation ----

    private static NSDictionary commandRoot(Long transitionId, long commandId, NSDictionary commandDict) {
        // Every command of this generation goes through this method. It gives a transition id of 5
        // with command id 1017 the CommandUUID "00000000-0000-0005-0000-0000000003f9". A null
        // transitionId fails when it is unboxed for the UUID constructor.
        NSDictionary rootDict = new NSDictionary();
        // Both ids can be recovered from the string with UUID.fromString, getMostSignificantBits
        // and getLeastSignificantBits.
        rootDict.put("CommandUUID", new UUID(transitionId, commandId).toString());
        rootDict.put("Command", commandDict);
        return rootDict;
    }

    private static NSDictionary command(String requestType) {
        NSDictionary commandDict = new NSDictionary();
        commandDict.put("RequestType", requestType);
        return commandDict;
    }

    /**
     * Only null and "" are skipped, so a value of " " is still sent. A skipped key is absent from
     * the dictionary rather than present with an empty value.
     */
    private static void putIfNotEmpty(NSDictionary dict, String key, String value) {
        if (value != null && !value.isEmpty()) {
            dict.put(key, value);
        }
    }

    /** CommandUUID low part 1017; empty texts are left out (the device needs a message or a phone number). */
    public static String createEnableLostModeCommand(Long transitionId, String message, String phoneNumber, String footnote) {
        // The three optional texts are checked separately. With all of them empty, the command
        // holds only RequestType.
        NSDictionary commandDict = command("EnableLostMode");
        putIfNotEmpty(commandDict, "Message", message);
        putIfNotEmpty(commandDict, "PhoneNumber", phoneNumber);
        putIfNotEmpty(commandDict, "Footnote", footnote);
        return commandRoot(transitionId, 1017L, commandDict).toXMLPropertyList();
    }

    /** CommandUUID low part 1018. */
    public static String createDisableLostModeCommand(Long transitionId) {
        return commandRoot(transitionId, 1018L, command("DisableLostMode")).toXMLPropertyList();
    }

    /** CommandUUID low part 1019. */
    public static String createDeviceLocationCommand(Long transitionId) {
        return commandRoot(transitionId, 1019L, command("DeviceLocation")).toXMLPropertyList();
    }

    /** CommandUUID low part 1020. */
    public static String createPlayLostModeSoundCommand(Long transitionId) {
        return commandRoot(transitionId, 1020L, command("PlayLostModeSound")).toXMLPropertyList();
    }

    /** CommandUUID low part 9. */
    public static String createRequestAvailableOsUpdateCommand(Long transitionId) {
        return commandRoot(transitionId, IOSMDMCommand.REQUEST_AVAILABLE_OS_UPDATES_ID, command("AvailableOSUpdates")).toXMLPropertyList();
    }

    /**
     * CommandUUID low part 10. No product key is named, so the device applies its default update
     * with the default install action.
     */
    public static String createScheduleOsUpdatePlist(Long transitionId) {
        // This single update dictionary is the only element of Updates, and it carries no
        // ProductKey.
        NSDictionary update = new NSDictionary();
        update.put("InstallAction", "Default");
        NSDictionary commandDict = command("ScheduleOSUpdate");
        commandDict.put("Updates", new NSArray(update));
        return commandRoot(transitionId, IOSMDMCommand.REQUEST_SCHEDULE_OS_UPDATE_ID, commandDict).toXMLPropertyList();
    }

    /** CommandUUID low part 1003; only non-empty destination values are sent. */
    public static String createRequestAirPlayCommand(Long transitionId, IOSAirPlayDestination destination) {
        // The destination must not be null because its getters are called directly. If all three
        // values are empty, the device gets a RequestMirroring with no destination keys.
        NSDictionary commandDict = command("RequestMirroring");
        putIfNotEmpty(commandDict, "DestinationDeviceID", destination.getMacAddress());
        putIfNotEmpty(commandDict, "DestinationName", destination.getDeviceName());
        putIfNotEmpty(commandDict, "Password", destination.getPassword());
        return commandRoot(transitionId, IOSMDMCommand.REQUEST_AIRPLAY_ID, commandDict).toXMLPropertyList();
    }

    /**
     * CommandUUID low part 1008. With useAppAssignmentVpp, Options.PurchaseMethod is 1; with
     * changeManagementState an installed app is asked to become managed; a managed app
     * configuration is sent as Configuration.
     */
    public static String createInstallAppCommand(Long transitionId, Long appStoreId, boolean useAppAssignmentVpp,
            boolean changeManagementState, IOSManagedAppConfiguration appConfig) {
        NSDictionary commandDict = command("InstallApplication");
        // dd-plist turns the Long into an integer NSNumber. The shared installApp then adds the
        // remaining keys to this dictionary.
        commandDict.put("iTunesStoreID", NSObject.fromJavaObject(appStoreId));
        return installApp(transitionId, commandDict, useAppAssignmentVpp, changeManagementState, appConfig);
    }

    /** Same as the store id variant, the app comes from an .ipa manifest URL. */
    public static String createInstallAppCommand(Long transitionId, String ipaManifestUrl, boolean useAppAssignmentVpp,
            boolean changeManagementState, IOSManagedAppConfiguration appConfig) {
        NSDictionary commandDict = command("InstallApplication");
        // The manifest URL is stored as a plist string. Apart from that, this overload differs
        // from the store id variant only in the key used.
        commandDict.put("ManifestURL", ipaManifestUrl);
        return installApp(transitionId, commandDict, useAppAssignmentVpp, changeManagementState, appConfig);
    }

    private static String installApp(Long transitionId, NSDictionary commandDict, boolean useAppAssignmentVpp,
            boolean changeManagementState, IOSManagedAppConfiguration appConfig) {
        // Both install sources get these flags unconditionally. No caller can send an
        // InstallApplication without ManagementFlags.
        commandDict.put("ManagementFlags", NSObject.fromJavaObject(INSTALL_APP_FLAGS_PREVENT_BACKUP_REMOVE_WITH_PROFILE));
        // When the flag is false, the key is left out entirely rather than set to another value.
        if (changeManagementState) {
            commandDict.put("ChangeManagementState", "Managed");
        }
        // The Options dictionary exists only for VPP assignment. Without it, the command carries
        // no Options key.
        if (useAppAssignmentVpp) {
            NSDictionary optionsDict = new NSDictionary();
            optionsDict.put("PurchaseMethod", NSObject.fromJavaObject(1L));
            commandDict.put("Options", optionsDict);
        }
        // A null configuration leaves Configuration out. A non-null one is converted with the same
        // typed mapping as the Settings command.
        if (appConfig != null) {
            commandDict.put("Configuration", toAppAttributes(appConfig));
        }
        return commandRoot(transitionId, IOSMDMCommand.INSTALL_APP_ID, commandDict).toXMLPropertyList();
    }

    /**
     * CommandUUID low part 1012. Settings holds the app configuration (index 0) and the
     * application attributes with the VPN UUID (index 1).
     */
    public static String createSettingsCommandForAppSettings(Long transitionId, String appIdentifier, IOSManagedAppConfiguration managedAppConfig) {
        // managedAppConfig is dereferenced below without a null check, so a null argument fails.
        // appIdentifier appears in both settings items.
        NSDictionary settingsDict = new NSDictionary();
        settingsDict.put("Item", "ApplicationConfiguration");
        settingsDict.put("Identifier", appIdentifier);
        settingsDict.put("Configuration", toAppAttributes(managedAppConfig));

        NSDictionary attributesDict = new NSDictionary();
        // A missing VPN UUID is sent as an empty string rather than being left out, so the key is
        // always present.
        attributesDict.put("VPNUUID", managedAppConfig.getVpnUUID() != null ? managedAppConfig.getVpnUUID() : "");
        NSDictionary applicationAttributesDict = new NSDictionary();
        applicationAttributesDict.put("Item", "ApplicationAttributes");
        applicationAttributesDict.put("Identifier", appIdentifier);
        applicationAttributesDict.put("Attributes", attributesDict);

        NSDictionary commandDict = command("Settings");
        // The array order is fixed here: index 0 is the configuration and index 1 is the
        // attributes.
        commandDict.put("Settings", new NSArray(settingsDict, applicationAttributesDict));
        return commandRoot(transitionId, IOSMDMCommand.MANAGED_SETTINGS_FOR_APP_ID, commandDict).toXMLPropertyList();
    }

    /** Typed plist values of the configuration parameters, plus "Managed by SMC" = true. */
    private static NSDictionary toAppAttributes(IOSManagedAppConfiguration managedAppConfig) {
        // Each parameter becomes a plist value of its declared type. For example, an integer
        // parameter with value "42" becomes <integer>42</integer>, and a real parameter with value
        // "1.5" becomes <real>1.5</real>.
        NSDictionary appAttributes = new NSDictionary();
        if (managedAppConfig.getParams() != null) {
            for (IOSManagedAppConfigurationParam param : managedAppConfig.getParams()) {
                // A value that does not parse as its declared type throws NumberFormatException.
                // Nothing here catches it, so it reaches the caller of the command builder.
                // Boolean.parseBoolean never throws and gives false for anything except "true",
                // compared ignoring case.
                switch (param.getType()) {
                case bool:
                    appAttributes.put(param.getParamKey(), Boolean.parseBoolean(param.getParamValue()));
                    break;
                case integer:
                    appAttributes.put(param.getParamKey(), Integer.parseInt(param.getParamValue()));
                    break;
                case real:
                    appAttributes.put(param.getParamKey(), Double.parseDouble(param.getParamValue()));
                    break;
                default:
                    appAttributes.put(param.getParamKey(), param.getParamValue());
                    break;
                }
            }
        }
        // This key is written after the parameters, so a parameter named "Managed by SMC" is
        // overwritten with true.
        appAttributes.put("Managed by SMC", true);
        return appAttributes;
    }

    // ---- results ----

    /** Reads AvailableOSUpdates; a missing list gives an empty result. */
    public static List<AvailableOSUpdate> parseAvailableOSUpdatesResult(NSDictionary dict) {
        // The returned list is always a new list and is never null.
        List<AvailableOSUpdate> updates = new ArrayList<>();
        NSObject list = dict.get("AvailableOSUpdates");
        // A missing key, or a value that is not an array, gives the empty list.
        if (!(list instanceof NSArray)) {
            return updates;
        }
        // Each element is cast to NSDictionary, and the device's order is kept.
        for (NSObject obj : ((NSArray) list).getArray()) {
            NSDictionary updateDict = (NSDictionary) obj;
            AvailableOSUpdate update = new AvailableOSUpdate();
            // Missing texts stay null here, unlike in the app list parser, which puts "?".
            update.setProductKey(stringOf(updateDict, "ProductKey"));
            update.setHumanReadableName(stringOf(updateDict, "HumanReadableName"));
            update.setVersion(stringOf(updateDict, "Version"));
            update.setBuild(stringOf(updateDict, "Build"));
            // Through boolOf, a missing or non-numeric IsCritical counts as false.
            update.setCritical(boolOf(updateDict, "IsCritical"));
            update.setRestartRequired(boolOf(updateDict, "RestartRequired"));
            updates.add(update);
        }
        return updates;
    }

    private static String stringOf(NSDictionary dict, String key) {
        // Uses the plist object's toString, so a number value comes back as its decimal text.
        NSObject obj = dict.get(key);
        return obj == null ? null : obj.toString();
    }

    private static boolean boolOf(NSDictionary dict, String key) {
        NSObject obj = dict.get(key);
        // Only an NSNumber counts; a string "true" gives false.
        return obj instanceof NSNumber && ((NSNumber) obj).boolValue();
    }

    /** The Status of every entry of UpdateResults; a missing list gives an empty result. */
    public static List<String> extractStatusResultFromScheduleOsUpdateResult(NSDictionary dict) throws ParseException {
        // The statuses are kept in the device's order, and duplicates are kept.
        List<String> states = new ArrayList<>();
        try {
            // A value under UpdateResults that is not an array throws ClassCastException here. The
            // catch below turns it into a ParseException.
            NSArray results = (NSArray) dict.get("UpdateResults");
            if (results != null) {
                for (NSObject obj : results.getArray()) {
                    // An entry without Status adds the text "null", because String.valueOf is
                    // given a null reference.
                    states.add(String.valueOf(((NSDictionary) obj).get("Status")));
                }
            }
        } catch (Exception e) {
            throw new ParseException("could not parse schedule os update result", e);
        }
        return states;
    }

    /** False if any status says the update failed or cannot be downloaded or installed. */
    public static boolean checkScheduleOsResult(List<String> statusResultList) {
        // For example, ["Idle", "DownloadFailed"] gives false and ["Installing"] gives true. An
        // empty list also gives true, because noneMatch holds on an empty stream.
        return statusResultList.stream().noneMatch(SCHEDULE_OS_UPDATE_FAILED_STATES::contains);
    }

    /** Adds a command result (as JSON) to the transition property "iosMDMCommandResults". */
    public static void addCommandResult(Transition transition, IOSMDMCommandResult result) {
        LOGGER.debug("addCommandResult()");
        try {
            // A new mapper is made on each call. Jackson fills each IOSMDMCommandResult through
            // its package-private no-argument constructor and its annotated fields.
            ObjectMapper om = new ObjectMapper();
            List<IOSMDMCommandResult> results;
            // The property is read, changed and written back within this one call. The stored
            // value is a JSON array of all results recorded so far.
            String resultsJson = transition.getPropertyValue("iosMDMCommandResults");
            if (resultsJson != null && !resultsJson.isEmpty()) {
                // Unknown JSON properties are skipped because of ignoreUnknown on
                // IOSMDMCommandResult.
                results = om.readValue(resultsJson, om.getTypeFactory().constructCollectionType(List.class, IOSMDMCommandResult.class));
            } else {
                results = new ArrayList<>();
            }
            // The result is appended even if an equal one, by compareTo, is already in the list,
            // so repeated calls store repeated entries.
            results.add(result);
            // The write happens only after reading and serialising succeed. Any failure leaves the
            // old property value in place.
            transition.setProperty("iosMDMCommandResults", om.writeValueAsString(results));
        } catch (Exception e) {
            // The failure is logged but not rethrown, so callers are not told that the result was
            // dropped.
            LOGGER.error("could not add command result to " + transition, e);
        }
    }

    /**
     * Verifies that data is signed (CMS, base64 signature) with the device's iOS MDM client
     * certificate; throws ClientApiOperationException otherwise.
     */
    public static void verifyCertificateFingerprint(Device device, byte[] data, String signature) throws ClientApiOperationException {
        // This device property must hold the base64 client certificate. If it is missing or empty,
        // the method answers 401 before any parsing.
        String clientCertB64 = device.getPropertyValue("Client iOS MDM certificate");
        if (clientCertB64 == null || clientCertB64.isEmpty()) {
            throw new ClientApiOperationException("could not find iOS MDM client certificate for " + device, Response.status(Response.Status.UNAUTHORIZED).build());
        }
        SignerInformationVerifier verifier;
        try {
            // This step decodes the base64 text and reads the X.509 certificate. Any failure here,
            // including the cast, ends in the 500 response below.
            X509Certificate clientCert = (X509Certificate) CertTools.getCertFromByteArray(Base64.decodeBase64(clientCertB64));
            // The verifier is built from the public key alone, so a signer counts as valid when
            // its signature checks against this key.
            verifier = new JcaSimpleSignerInfoVerifierBuilder().build(clientCert.getPublicKey());
        } catch (Exception e) {
            LOGGER.error("could not create signer verifier from client certificate of " + device, e);
            throw new ClientApiOperationException("could not create signer verifier from client certificate of " + device, Response.serverError().build());
        }
        // verified becomes true only if at least one signer's signature checks out. The loop stops
        // at the first such signer.
        boolean verified = false;
        try {
            // The data is passed separately as the signed content, so the signature argument is
            // taken to be a detached CMS structure.
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(data), Base64.decodeBase64(signature));
            for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
                if (signer.verify(verifier)) {
                    verified = true;
                    break;
                }
            }
        } catch (CMSSignerDigestMismatchException e) {
            // This catch must come before the general Exception catch. Java rejects a catch of a
            // subclass placed after a catch of its superclass, and this one turns a digest
            // mismatch into 401 instead of 400.
            throw new ClientApiOperationException("Digest mismatch for " + device, Response.status(Response.Status.UNAUTHORIZED).build());
        } catch (Exception e) {
            // Malformed base64 or CMS input, and other verification errors, are answered with 400.
            LOGGER.error("could not verify mdm signature for " + device, e);
            throw new ClientApiOperationException("could not verify mdm signature for " + device, Response.status(Response.Status.BAD_REQUEST).build());
        }
        // This is reached when the structure parsed but no signer verified, including when there
        // are no signers at all. The answer is 401.
        if (!verified) {
            throw new ClientApiOperationException("received data is not signed with the correct client certificate", Response.status(Response.Status.UNAUTHORIZED).build());
        }
    }

    /** Parses ProfileList; a trailing "(version)" of the display name becomes the version. */
    public static List<InstalledProfile> parseInstalledProfileListResult(NSDictionary dict) throws ParseException {
        // A missing ProfileList, or an element of the wrong type, throws inside the try and comes
        // out as ParseException.
        List<InstalledProfile> receivedProfiles = new ArrayList<>();
        try {
            // The device's order is kept, and every received profile is marked as not a
            // provisioning profile.
            for (NSObject obj : ((NSArray) dict.get("ProfileList")).getArray()) {
                NSDictionary profileDict = (NSDictionary) obj;
                InstalledProfile profile = new InstalledProfile();
                profile.setProvisioningProfile(false);
                NSObject description = profileDict.get("PayloadDescription");
                // A missing description becomes "". A missing identifier or UUID, by contrast,
                // becomes the text "null" through String.valueOf.
                profile.setDescription(description == null ? "" : String.valueOf(description));
                profile.setIdentifier(String.valueOf(profileDict.get("PayloadIdentifier")));
                profile.setUuid(String.valueOf(profileDict.get("PayloadUUID")));
                profile.setEncrypted(boolOf(profileDict, "IsEncrypted"));
                profile.setHasRemovalPasscode(boolOf(profileDict, "HasRemovalPasscode"));
                profile.setIsManaged(boolOf(profileDict, "IsManaged"));
                // A missing PayloadDisplayName gives "null", which has no parentheses and is kept
                // as the name.
                String name = String.valueOf(profileDict.get("PayloadDisplayName"));
                // For "Wifi Settings (3)", open is 14, the version becomes "3" and the trimmed
                // name becomes "Wifi Settings".
                int open = name.lastIndexOf('(');
                // open > 0 keeps a name that starts with "(" whole, so "(3)" stays as the name
                // with an empty version.
                if (name.endsWith(")") && open > 0) {
                    profile.setVersion(name.substring(open + 1, name.length() - 1));
                    profile.setName(name.substring(0, open).trim());
                } else {
                    profile.setName(name);
                    profile.setVersion("");
                }
                receivedProfiles.add(profile);
            }
        } catch (Exception e) {
            // The original exception is kept as the cause.
            throw new ParseException("could not parse installed profile list result", e);
        }
        return receivedProfiles;
    }

    public static List<InstalledProfile> parseInstalledProvisioningProfileListResult(NSDictionary dict) throws ParseException {
        List<InstalledProfile> receivedProfiles = new ArrayList<>();
        try {
            // Provisioning profiles carry only a name, a UUID and an expiry date; the other
            // profile fields are not set.
            for (NSObject obj : ((NSArray) dict.get("ProvisioningProfileList")).getArray()) {
                NSDictionary provisioningProfileDict = (NSDictionary) obj;
                InstalledProfile profile = new InstalledProfile();
                profile.setProvisioningProfile(true);
                profile.setName(String.valueOf(provisioningProfileDict.get("Name")));
                profile.setUuid(String.valueOf(provisioningProfileDict.get("UUID")));
                // A missing ExpiryDate, or one that is not an NSDate, throws and becomes a
                // ParseException.
                profile.setExpiryDate(((NSDate) provisioningProfileDict.get("ExpiryDate")).getDate());
                receivedProfiles.add(profile);
            }
        } catch (Exception e) {
            throw new ParseException("could not parse installed provisioning profile list result", e);
        }
        return receivedProfiles;
    }

    /**
     * Merges the received profiles into the device's list and removes stored profiles of the
     * synchronized kind (provisioning or not) that were not received.
     */
    public static void synchronizeInstalledProfiles(Device device, List<InstalledProfile> receivedProfiles, Boolean synchronizeProvisioningProfile) {
        // Received profiles are matched to stored ones by UUID and provisioning flag together. A
        // profile found this way is updated in place, so the stored entity keeps its identity.
        for (InstalledProfile receivedProfile : receivedProfiles) {
            // The stored list is searched again for each received profile, so the cost grows with
            // received times stored.
            InstalledProfile existing = device.getInstalledProfiles().stream()
                    .filter(p -> receivedProfile.getUuid().equals(p.getUuid())
                            && receivedProfile.getProvisioningProfile().equals(p.getProvisioningProfile()))
                    .findFirst().orElse(null);
            // Only the name, description, identifier, managed flag and version are copied. The
            // UUID and the provisioning flag were what matched, and the other received fields are
            // not copied.
            if (existing != null) {
                existing.setName(receivedProfile.getName());
                existing.setDescription(receivedProfile.getDescription());
                existing.setIdentifier(receivedProfile.getIdentifier());
                existing.setIsManaged(receivedProfile.getIsManaged());
                existing.setVersion(receivedProfile.getVersion());
            } else {
                // A new profile gets its back-reference to the device before it joins the device's
                // list.
                receivedProfile.setDevice(device);
                device.getInstalledProfiles().add(receivedProfile);
            }
        }
        // Removal touches only stored profiles whose flag equals synchronizeProvisioningProfile.
        // An empty received list removes every stored profile of that kind. If the argument is
        // null, equals is false for every profile and nothing is removed.
        device.getInstalledProfiles().removeIf(p -> p.getProvisioningProfile().equals(synchronizeProvisioningProfile)
                && receivedProfiles.stream().noneMatch(r -> r.getUuid().equals(p.getUuid())));
    }

    /** Parses InstalledApplicationList; missing texts become "?", missing sizes 0. */
    public static List<InstalledAppInfoEntry> parseInstalledAppListResult(NSDictionary dict) throws ParseException {
        // A missing InstalledApplicationList, or an element of the wrong type, becomes a
        // ParseException.
        List<InstalledAppInfoEntry> installedApps = new ArrayList<>();
        try {
            for (NSObject obj : ((NSArray) dict.get("InstalledApplicationList")).getArray()) {
                NSDictionary appDict = (NSDictionary) obj;
                // A size that is not an NSNumber fails the cast and ends in ParseException. A
                // missing size gives 0.
                NSNumber bundleSize = (NSNumber) appDict.get("BundleSize");
                NSNumber dynamicSize = (NSNumber) appDict.get("DynamicSize");
                // The name passes through StringUtils.removeFourByteUTF8Characters. If nothing but
                // blanks remains, "?" is used instead.
                String name = StringUtils.removeFourByteUTF8Characters(textOrUnknown(appDict, "Name"));
                // The identifier and version use "?" when missing or empty, and the sizes are
                // passed in bytes.
                installedApps.add(new InstalledAppInfoEntry(textOrUnknown(appDict, "Identifier"),
                        name.trim().isEmpty() ? "?" : name, textOrUnknown(appDict, "ShortVersion"),
                        bundleSize == null ? 0L : bundleSize.longValue(), dynamicSize == null ? 0L : dynamicSize.longValue()));
            }
        } catch (Exception e) {
            throw new ParseException("could not parse installed app list result", e);
        }
        return installedApps;
    }

    private static String textOrUnknown(NSDictionary dict, String key) {
        NSObject obj = dict.get(key);
        // An empty value is treated like a missing one.
        return (obj == null || obj.toString().isEmpty()) ? "?" : obj.toString();
    }

    /**
     * Joins the inventory with ManagedApplicationList, keyed by bundle identifier; sizes in KByte.
     * Managed apps missing from the inventory are listed with size 0 and version "?". A managed
     * app smaller than 20 KB is shown as "Installing".
     */
    public static Map<String, InstalledApp> parseManagedAppsResult(NSDictionary dict, List<InstalledAppInfoEntry> installedAppInfos) throws ParseException {
        // The map is keyed by bundle identifier, so an identifier listed twice in the inventory
        // keeps only its last entry.
        Map<String, InstalledApp> installedApps = new HashMap<>();
        try {
            // A missing ManagedApplicationList leaves this null, and the first lookup below then
            // fails inside the try, giving a ParseException.
            NSDictionary managedAppsResult = (NSDictionary) dict.get("ManagedApplicationList");
            for (InstalledAppInfoEntry info : installedAppInfos) {
                // Apps in the inventory that are not managed get no status and no management
                // flags.
                InstalledApp installedApp = newInstalledApp(info.getIdentifier(), info.getAppName(), info.getAppVersion(),
                        info.getBundleSize(), info.getDynamicSize(), (NSDictionary) managedAppsResult.get(info.getIdentifier()));
                // The check uses bytes before the KByte conversion. A managed app with a bundle of
                // 10000 bytes shows "Installing" with app size 9, while one of 20480 bytes keeps
                // "Managed".
                if ("Managed".equals(installedApp.getStatus()) && info.getBundleSize() < 20480L) {
                    installedApp.setStatus("Installing");
                }
                installedApps.put(info.getIdentifier(), installedApp);
            }
            // This second pass adds only managed apps that the inventory did not list. Entries
            // from the first pass are never replaced.
            for (Map.Entry<String, NSObject> entry : managedAppsResult.entrySet()) {
                // With no inventory entry, the identifier also serves as the name.
                installedApps.computeIfAbsent(entry.getKey(),
                        id -> newInstalledApp(id, id, "?", 0L, 0L, (NSDictionary) entry.getValue()));
            }
        } catch (Exception e) {
            throw new ParseException("could not parse managed apps result", e);
        }
        return installedApps;
    }

    private static InstalledApp newInstalledApp(String identifier, String name, String version, Long appSize, Long dataSize, NSDictionary managedAppInfo) {
        InstalledApp installedApp = new InstalledApp();
        installedApp.setIdentifier(identifier);
        installedApp.setName(name);
        installedApp.setVersion(version);
        // Integer division truncates, so 1536 bytes becomes 1 and anything under 1024 bytes
        // becomes 0.
        installedApp.setAppSize(appSize / 1024);
        installedApp.setDataSize(dataSize / 1024);
        // Status and flags are set only for apps found in the managed list.
        if (managedAppInfo != null) {
            installedApp.setStatus(String.valueOf(managedAppInfo.get("Status")));
            // A missing ManagementFlags fails here, and the calling parser turns that into a
            // ParseException.
            installedApp.setManagementFlags(((NSNumber) managedAppInfo.get("ManagementFlags")).intValue());
        }
        return installedApp;
    }

    /**
     * Builds an unsaved app revision for the MDM client app, owned by and assigned to the customer
     * of the device's group (assigned customers and OS list live on the managed object in this model). Its managed configuration carries the enrollment URL and is stored AES
     * encrypted with the customer specific key as property "iOSManagedAppConfiguration".
     */
    public static AppRevision createSmcAppRevision(Device device, String enrollmentConfigUrl, MdmSystemConfiguration mdmSystemConfig) throws Exception {
        // The device must have a group with a customer. That customer both owns the revision and
        // supplies the key id.
        Customer customer = device.getDeviceGroup().getCustomer();
        AppRevision appRevision = new AppRevision();
        appRevision.setCategory("Required");
        appRevision.setManaged(true);
        appRevision.setIdentifier(SMC_MDM_CLIENT_IDENTIFIER);
        appRevision.setFileUrl(mdmSystemConfig.getIosClientUrl());
        appRevision.setAppType(AppType.iosLink);
        appRevision.setCustomer(customer);
        appRevision.setInsertDate(new Date());
        appRevision.setInsertedBy("system");
        appRevision.setName("Dalvavio Mobile Control MDM Client");
        appRevision.setDescription("");
        appRevision.setVersion("AppStore");
        appRevision.setRevisionAction(RevisionAction.created);
        // The revision starts at 0 with action created. It is not persisted here; the caller is
        // left to save it.
        appRevision.setRevision(0L);
        appRevision.setChecksum("");
        appRevision.setManagedObjectType(ManagedObjectType.app);

        // The configuration holds the single string parameter enrollmentUrl and no VPN UUID.
        IOSManagedAppConfiguration appConfig = new IOSManagedAppConfiguration();
        appConfig.getParams().add(new IOSManagedAppConfigurationParam(IOSManagedAppConfigurationParam.ParamType.string, "enrollmentUrl", enrollmentConfigUrl));
        // The key is derived from the customer id, so each customer's stored configuration is
        // encrypted with its own key.
        byte[] key = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            // The configuration JSON is turned into UTF-8 bytes and encrypted with the key and the
            // system's init vector. The encoded text becomes the revision property.
            appRevision.setProperty("iOSManagedAppConfiguration",
                    AES.encryptAndEncode(appConfig.toJsonString().getBytes("UTF-8"), key, mdmSystemConfig.getAesInitVector()));
        } finally {
            // The finally block zeroes the key bytes even when encryption throws. The key array is
            // therefore cleared once the method returns or throws.
            Arrays.fill(key, (byte) 0);
        }
        return appRevision;
    }
}
