package com.dalvavio.mobilecontrol.server.commons.transition;

/**
 * Holds the string keys under which per-transition properties are stored and read. The handler,
 * for example, reads CONTINUE_TASKBUNDLE_ON_FAILURE through transition.getPropertyValue, and the
 * bundle continues after a failed task only when BooleanParser reports that value as true.
 * Changing a string value, not just a constant name, makes properties already stored under the old
 * string unreachable through the constant. Some values differ from their constant names:
 * ENROLLMENT_IS_AFW_ENROLLMENT is "isAfwEnrollment", and APP_INSTALL_MANAGED_BUT_INSTALL_STATE is
 * "ManagedButUninstalledState" with a capital first letter. Search by value, not by name.
 */
public final class TransitionPropertyKeys {

    /**
     * fixed key for enrollmentToken in property table
     */
    public static final String ENROLLMENT_TOKEN = "enrollmentToken";

    /**
     * fixed key for enrollmentEmail in property table
     **/
    public static final String ENROLLMENT_EMAIL = "enrollmentEmail";

    /**
     * fixed key for enrollmentPassword in property table
     **/
    public static final String ENROLLMENT_PASSWORD = "enrollmentPassword";

    /**
     * fixed key for enrollmentUser in property table
     **/
    public static final String ENROLLMENT_USER = "enrollmentUser";

    /**
     * fixed key for isAfwEnrollment in property table (Android specific)
     **/
    public static final String ENROLLMENT_IS_AFW_ENROLLMENT = "isAfwEnrollment";

    /**
     * fixed key for send message content
     */
    public static final String SEND_MESSAGE_CONTENT = "sendMessageContent";

    /**
     * fixed key for ios mdm command results.
     */
    public static final String IOS_MDM_COMMAND_RESULTS = "iosMDMCommandResults";

    /**
     * fixed key for res tc lock screen message
     */
    public static final String LOCK_SCREEN_MESSAGE = "lockScreenMessage";

    /**
     * fixed key for res tc lock screen alternative phone number
     */
    public static final String LOCK_SCREEN_PHONENUMBER = "lockScreenPhonenumber";


    /**
     * fixed key for res tc unlock passcode
     */
    public static final String UNLOCK_PASSCODE = "unlockPasscode";

    /**
     * zusaetzliche Eigenschaften fuer install_app tc
     */

    /**
     * fixed key for ios managed app install (app identifier)
     */
    public static final String APP_IDENTIFIER = "appIdentifier";

    /**
     * fixed key for sending only the ManagedAppConfig on a ManagedAppInstall command
     */
    public static final String APP_INSTALL_SEND_MANAGED_SETTINGS_ONLY = "appInstallSendManagedSettingsOnly";

    /**
     * fixed key for sending the ManagedAppConfig together with the app on a ManagedAppInstall command
     */
    public static final String APP_INSTALL_SEND_MANAGED_SETTINGS_AND_APP = "appInstallSendManagedSettingsAndApp";

    /**
     * fixed key for MDM Update Managed App status (managed)
     */
    public static final String APP_INSTALL_MANAGED_STATE = "managedState";

    /**
     * fixed key tp recieve Managed App status for a ContainerApp
     */
    public static final String APP_IS_CONTAINER_APP = "isContainerApp";

    /**
     * fixed key for MDM Update Managed App status (ManagedButUninstalled)
     */
    public static final String APP_INSTALL_MANAGED_BUT_INSTALL_STATE = "ManagedButUninstalledState";


    /**
     * zusaetzliche Eigenschaften fuer install_profile tc
     */

    /**
     * fixed key for ios provisionig profile uuid
     */
    public static final String PROFILE_IDENTIFIER = "profileIdentifier";

    /**
     * fixed key for ios provisionig profile delete after uninstall
     */
    public static final String UNINSTALL_PROVISIONG_PROFILE = "uninstallProvisioningProfile";

    /**
     * fixed key for provisioning profile name
     */
    public static final String PROFILE_NAME = "profileName";

    /**
     * fixed key for plain ios profile inclufe inthe pyload
     */
    public static final String PROFILE_CONTAINS_PLAIN_IOS_SETTINGS = "profileContainsPlainSettings";

    /**
     * fixed key for sme profile included in the payload
     */
    public static final String PROFILE_CONTAINS_SME_SETTINGS = "profileContainsSMESettings";

    /**
     * fixed key for extended ios profile settings in the payload
     */
    public static final String PROFILE_CONTAINS_EXTENDED_SETTINGS = "profileContainsExtendedSettings";

    /**
     * tmp key for install app polling
     */
    public static final String APP_INSTALL_LAST_POLL_ATTEMPT_TIMESTAMP = "appInstallLastPollAttemptTimestamp";

    /**
     * tmp key which says how often the device was polled for the install app state
     */
    public static final String APP_INSTALL_POLL_COUNT = "appInstallPollCount";

    /**
     * key for the profile uuid
     */
    public static final String PROFILE_UUID = "profileUuid";

    /**
     * fixed key which defines airplay destination
     */
    public static final String AIRPLAY_DESTINATION = "airPlayDestination";

    /**
     * fixed key for the results of an airplay
     */
    public static final String AIRPLAY_DESTINATION_RESULT = "airPlayDestinationResult";

    /**
     * tmp key to track how often the Device did not respont properly for Apple ID credentials during managed App Install
     */
    public static final String APP_INSTALL_ITUNES_FAILED_AUTH_COUNT = "appInstallItunesFailedAuthCount";

    /**
     * Key for windows enrollment UUID
     */
    public static final String WINDOWS_ENROLLMENT_UUID = "windowsEnrollmentUUID";

    /**
     * continue taskbundle on failure
     */
    public static final String CONTINUE_TASKBUNDLE_ON_FAILURE = "continueTaskbundleOnFailure";

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private TransitionPropertyKeys() {
    }

}
