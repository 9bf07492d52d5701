package com.dalvavio.mobilecontrol.server.commons.transition;

/**
 * This class defines the constants for the keys of the properties of {@link Transition} objects.<br/>
 * Constants available:
 * <ul>
 * <li>{@link #ENROLLMENT_TOKEN} - EAS enrollment token
 * <li>{@link #ENROLLMENT_EMAIL} - EAS email address
 * <li>{@link #ENROLLMENT_PASSWORD} - EAS password
 * <li>{@link #ENROLLMENT_USER} - EAS XML formatted user object
 * <li>{@link #SEND_MESSAGE_CONTENT} - Content of an inbox message or text message
 * <li>{@link #IOS_MDM_COMMAND_RESULTS} - MDM command results
 * </ul>
 */
public final class TransitionPropertyKeys {

    // do not instantiate
    private TransitionPropertyKeys() {
    }

    // NOTE ON CONSTANT NAMING:
    // Constants should match their value. So to prevent two (or more) constants that have the same value we should
    // add a postfix like '_KEY' which does not harm readability.

    /**
     * EAS enrollment token
     */
    public static final String ENROLLMENT_TOKEN = "enrollmentToken";
    /**
     * EAS enrollment eMail address
     */
    public static final String ENROLLMENT_EMAIL = "enrollmentEmail";
    /**
     * EAS enrollment password
     */
    public static final String ENROLLMENT_PASSWORD = "enrollmentPassword";
    /**
     * EAS enrollment user with data (only for secure mail gateway enrollments)
     */
    public static final String ENROLLMENT_USER = "enrollmentUser";
    /**
     * Android for work enrollment
     */
    public static final String ENROLLMENT_IS_AFW_ENROLLMENT = "isAfwEnrollment";
    /**
     * The stored key carries no "is" prefix, unlike ENROLLMENT_IS_AFW_ENROLLMENT, so the name
     * pattern of neighbouring keys does not predict the string. Properties are found by their
     * exact key string, as in TransitionDAO.listByTwoProperties. Changing the value would hide
     * properties already stored under the old one.
     */
    public static final String ENROLLMENT_AFW_EMM_MANAGED_USER_ENROLLMENT = "afwEmmManagedUserEnrollment";
    /**
     * Android Dalvavio container enrollment (device administration). For Android only!
     */
    public static final String ENROLLMENT_DALVAVIO_CONTAINER_ENROLLMENT = "isDalvavioContainerEnrollment";

    /**
     * Text of a message of an inbox message, text message or dalvavio app message.
     */
    public static final String SEND_MESSAGE_CONTENT = "sendMessageContent";

    /**
     * The separate results of a MDM command transmission of a special command. For iOs.
     */
    public static final String IOS_MDM_COMMAND_RESULTS = "iosMDMCommandResults";

    /**
     * A mandatory text message that will be shown on the devices lock screen
     */
    public static final String LOCK_SCREEN_MESSAGE = "lockScreenMessage";

    /**
     * A phone number that will be shown on the devices lock screen
     */
    public static final String LOCK_SCREEN_PHONENUMBER = "lockScreenPhonenumber";
    /**
     * The passcode that the user has to enter in order to unlock the device
     */
    public static final String UNLOCK_PASSCODE = "unlockPasscode";

    /**
     * The bundle identifier if the according app.
     */
    public static final String APP_IDENTIFIER = "appIdentifier";

    /**
     * Should we send managed settings to the client?
     */
    public static final String APP_INSTALL_SEND_MANAGED_SETTINGS_ONLY = "appInstallSendManagedSettingsOnly";

    /**
     * Should we send the app itself, too.
     */
    public static final String APP_INSTALL_SEND_MANAGED_SETTINGS_AND_APP = "appInstallSendManagedSettingsAndApp";

    /**
     * iOS 5.0 or later - managedState - Sollstand
     */
    public static final String APP_INSTALL_MANAGED_STATE = "managedState";

    /**
     * iOS 5.0 or later - isContainerApp - Ob die App im UI ausgeblendet wird.
     */
    public static final String APP_IS_CONTAINER_APP = "isContainerApp";

    /**
     * iOS 5.0 or later - ManagedButUninstalledState - Ob die App weiterverwendet werden darf, auch wenn der MDM-Vertrag
     * ausläuft.
     */
    public static final String APP_INSTALL_MANAGED_BUT_INSTALL_STATE = "ManagedButUninstalledState";

    /**
     * The bundle identifier if the according profile.
     */
    public static final String PROFILE_IDENTIFIER = "profileIdentifier";

    /**
     * Should we uinstall this provisioning profile at the client?
     */
    public static final String UNINSTALL_PROVISIONG_PROFILE = "uninstallProvisioningProfile";

    /**
     * Name of an iOS profile.
     */
    public static final String PROFILE_NAME = "profileName";

    /**
     * Name of a provisioning profile that has been deployed to the device.<br/>
     * <b>NOTE</b>: The transition property of this name contains the name of the profile that has been deployed to the
     * client as provided by the client, which may differ from the name of the profile within the server database!
     */
    public static final String PROVISIONING_PROFILE_NAME = "provisioningProfileName";

    /**
     * iOS 7.0 and later - Wenn dieses Property gesetzt ist, ist die Konfiguration eines iOS-Profils lesbar im Catalog.
     */
    public static final String PROFILE_CONTAINS_PLAIN_IOS_SETTINGS = "profileContainsPlainSettings";

    /**
     * Per the naming note above, the constant name mirrors its value. Each value here must stay
     * unique, because two constants with one string would read and write the same property of a
     * transition.
     */
    public static final String PROFILE_CONTAINS_EXTENDED_SETTINGS = "profileContainsExtendedSettings";

    /**
     * timestamp when the last poll attempt was initiated.
     */
    public static final String APP_INSTALL_LAST_POLL_ATTEMPT_TIMESTAMP = "appInstallLastPollAttemptTimestamp";

    /**
     * number of poll attempts dedicated to a single app installation transition
     */
    public static final String APP_INSTALL_POLL_COUNT = "appInstallPollCount";

    /**
     * The PROFILE_UUID member stores an iOS unique identifier for profiles. This identifier is included in the iOS
     * exports when profiles are (un)installed. The results of the device are checked for this identifier, if this (or
     * occurrently the IDENTIFER) miss we are not able to update the status of transitions or catalog items.<br>
     * <br>
     * In Detail this means:<br>
     * <br>
     * 1. The result from the device contain UUIDs for all payloads. If there are none, this usually means that the
     * profile was removed from the device by the end user - so we have to remove the catalog assignment.<br>
     * <br>
     * 2. If such UUID is found and the status of the transition is
     * {@link com.dalvavio.mobilecontrol.server.commons.transition.TransitionState#STATE_WAITS_FOR_USER_INTERACTION} and
     * the managed version of the catalg item is -1 (to be removed), the catalog assignment is removed.<br>
     * <br>
     * 3. Otherwise it is checked if an assignment for this UUID is found (using
     * IPhoneProfileCatalogItem::GetByDeviceAndUUID). If there is one the catalog item version the managed and installed
     * version is updated.<br>
     * <br>
     * 4. If there is no such object found the profile was installed by the user. OSProfileAction::OnExportIPhoneResult
     * creates a new IPhoneProfileCatalogItem object and therefore we only need to set the PROFILE_UUID.<br>
     * <br>
     * This works fine for every type of master catalog item. Nothing is needed for the individual catalog items.
     * HINT: since it is not required that the identifer of a profile is unique we have to check the states of the
     * profiles. See OnExportIPhoneResult for more details.
     */
    public static final String PROFILE_UUID = "profileUuid";

    /**
     * The airplay destination name
     */
    public static final String AIRPLAY_DESTINATION = "airPlayDestination";

    /**
     * The airplay destination name result
     */
    public static final String AIRPLAY_DESTINATION_RESULT = "airPlayDestinationResult";

    /**
     * Stored as a property of the transition like APP_INSTALL_POLL_COUNT. It is only a key, so the
     * count itself is whatever value is kept under it.
     */
    public static final String APP_INSTALL_ITUNES_FAILED_AUTH_COUNT = "appInstallItunesFailedAuthCount";

    /**
     * The value keeps an uppercase "UUID", while PROFILE_UUID uses "profileUuid". Use the constant
     * rather than retyping the string, since lookups compare the exact key.
     */
    public static final String WINDOWS_ENROLLMENT_UUID = "windowsEnrollmentUUID";

    /**
     * Determines wether a teaskbundle should continue on failure
     */
    public static final String CONTINUE_TASKBUNDLE_ON_FAILURE = "continueTaskbundleOnFailure";

    /**
     * In case of {@link OSScheduledUpdateAction}, we need to suspend the command.
     */
    public static final String OS_SCHEDULE_UPDATE_STATUS = "scheduleUpdateStatus";

}
