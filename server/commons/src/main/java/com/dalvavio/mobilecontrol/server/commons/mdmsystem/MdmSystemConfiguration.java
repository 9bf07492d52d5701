/*
 * Serves the system settings to the rest of the server and writes them back to the database. The
 * EJB container creates the single instance at deployment, and the read lock lets callers enter it
 * concurrently. init builds the field map, hands AES the legacy init vector and, when an
 * authenticating proxy is configured, installs a JVM-wide proxy authenticator. Annotated settings
 * are read through readConfiguration, while key stores and their passwords are read by raw key
 * through getByParamKey. setConfiguration writes a value and then calls invalidateCacheEntry both
 * immediately and again when the transaction completes. The three generate methods all hash the
 * same init timestamp and licence id data, so changing either setting changes every key they
 * derive.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmsystem;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.tools.KeyStoreUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * The system settings, stored as key/value rows of the MdmSystem table. Each annotated field holds
 * the key of one setting; its getter reads the value through the cache of
 * AbstractConfigurationCacheBean, falling back to the annotation's default. Addresses of outside
 * services default to this machine. Encrypted values are stored AES encrypted with the system key
 * that generateAesKey derives from the init timestamp and the licence id. The key fields are
 * protected, so that AbstractConfigurationCacheBean can read them.
 */
@Singleton
@Startup
@Lock(LockType.READ)
public class MdmSystemConfiguration extends AbstractConfigurationCacheBean {

    private static final Logger LOGGER = Logger.getLogger(MdmSystemConfiguration.class);

    /**
     * These two setting keys feed key derivation. They have no annotated field, so they are read
     * only through getByParamKey and never through readConfiguration.
     */
    private static final String PROPS_CORE_INIT_TIMESTAMP = "config.core.InitTimestamp";

    private static final String PROPS_CORE_LICENSE_ID = "config.core.LicenseId";

    /**
     * Used both by splitList when reading and by the list overload of setConfiguration when
     * writing, so a stored list reads back as the same entries. An entry that itself contains a
     * comma would come back as two entries.
     */
    private static final String LIST_SEPARATOR = ",";

    /**
     * Supplied by the container. setConfiguration uses it to run code when the current transaction
     * ends. registerInterposedSynchronization needs an active transaction to register with.
     */
    @Resource
    private TransactionSynchronizationRegistry txRegistry;

    /**
     * Each annotated field below holds a setting key, not a value. Its getter passes that key
     * string to readConfiguration, so renaming a field does not change what is stored, but
     * changing its string does.
     */
    @ConfigurationParam(defaultValue = "https://127.0.0.1/afw")
    protected String aFWServiceUrl = "config.core.AFWServiceUrl";
    /**
     * A Long setting. Its getter returns the boxed value unchanged, unlike the getters further
     * down that narrow to int.
     */
    @ConfigurationParam(type = Long.class, defaultValue = "10")
    protected String afwMaxAllowedDevicesPerUser = "config.afw.maxAllowedDevicesPerUser";
    @ConfigurationParam(defaultValue = "https://play.google.com/store/apps/details?id=com.dalvavio.mobilecontrol.client.android")
    protected String androidClientPlaystoreUrl = "config.core.androidClientPlaystoreUrl";
    @ConfigurationParam
    protected String androidClientSmSecPlaystoreUrl = "config.core.androidClientSmSecPlaystoreUrl";
    @ConfigurationParam
    protected String androidSmsecDescription = "config.app.androidSmsecDescription";
    @ConfigurationParam
    protected String androidSmsecId = "config.app.androidSmsecId";
    @ConfigurationParam
    protected String androidSmsecTitle = "config.app.androidSmsecTitle";
    @ConfigurationParam
    protected String androidSmsecUrl = "config.app.androidSmsecUrl";
    @ConfigurationParam
    protected String androidSmcId = "config.app.androidSmcId";
    @ConfigurationParam
    protected String androidSmcTitle = "config.app.androidSmcTitle";
    @ConfigurationParam
    protected String androidSmcUrl = "config.app.androidSmcUrl";
    @ConfigurationParam(defaultValue = "")
    protected String customSmcAppTitle = "config.core.customSmcAppTitle";
    /**
     * Declares its Boolean default as "false", while the other Boolean settings here use "0" or
     * "1". Its getter additionally folds a null result into false.
     */
    @ConfigurationParam(type = Boolean.class, defaultValue = "false")
    protected String customSmcAppTitleActivated = "config.core.customSmcAppTitleActivated";
    @ConfigurationParam
    protected String androidSseDesciption = "config.app.androidSseDescription";
    @ConfigurationParam
    protected String androidSseId = "config.app.androidSseId";
    @ConfigurationParam
    protected String androidSseTitle = "config.app.androidSseTitle";
    @ConfigurationParam
    protected String androidSseUrl = "config.app.androidSseUrl";
    @ConfigurationParam
    protected String androidSswDescription = "config.app.androidSswDescription";
    @ConfigurationParam
    protected String androidSswId = "config.app.androidSswId";
    @ConfigurationParam
    protected String androidSswTitle = "config.app.androidSswTitle";
    @ConfigurationParam
    protected String androidSswUrl = "config.app.androidSswUrl";
    @ConfigurationParam
    protected String iosSmsecDescription = "config.app.iosSmsecDescription";
    @ConfigurationParam
    protected String iosSmsecId = "config.app.iosSmsecId";
    @ConfigurationParam
    protected String iosSmsecTitle = "config.app.iosSmsecTitle";
    @ConfigurationParam
    protected String iosSmsecUrl = "config.app.iosSmsecUrl";
    @ConfigurationParam
    protected String iosSseDesciption = "config.app.iosSseDescription";
    @ConfigurationParam
    protected String iosSseId = "config.app.iosSseId";
    @ConfigurationParam
    protected String iosSseTitle = "config.app.iosSseTitle";
    @ConfigurationParam
    protected String iosSseUrl = "config.app.iosSseUrl";
    @ConfigurationParam
    protected String iosSswDescription = "config.app.iosSswDescription";
    @ConfigurationParam
    protected String iosSswId = "config.app.iosSswId";
    @ConfigurationParam
    protected String iosSswTitle = "config.app.iosSswTitle";
    @ConfigurationParam
    protected String iosSswUrl = "config.app.iosSswUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "5")
    protected String clusterNotAssignedTransitionCheckUntilBoundary = "config.cluster.notAssignedTransitionCheckUntilBoundary";
    @ConfigurationParam(type = Long.class, defaultValue = "100")
    protected String clusterOrphanedTransitionCheckBatch = "config.cluster.orphanedTransitionCheckBatch";
    @ConfigurationParam(type = Long.class, defaultValue = "300")
    protected String clusterOrphanedTransitionCheckInterval = "config.cluster.orphanedTransitionCheckInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "10")
    protected String clusterOrphanedTransitionCheckSinceDifference = "config.cluster.orphanedTransitionCheckSinceDifference";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/3/device/")
    protected String coreAppApplePushServerUrl = "config.core.AppApplePushServerUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/account")
    protected String coreAppleDepAccountUrl = "config.core.AppleDepAccountUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/profile/devices")
    protected String coreAppleDepAssignProfileUrl = "config.core.AppleDepAssignProfileUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/devices")
    protected String coreAppleDepDevicesUrl = "config.core.AppleDepDevicesUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/server/devices")
    protected String coreAppleDepFetchDevicesUrl = "config.core.AppleDepFetchDevicesUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/profile")
    protected String coreAppleDepProfileUrl = "config.core.AppleDepProfileUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "1000")
    protected String coreAppleDepResponseEntryLimit = "config.core.AppleDepResponseEntryLimit";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/session")
    protected String coreAppleDepSessionAuthorizationUrl = "config.core.AppleDepSessionAuthorizationUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/devices/sync")
    protected String coreAppleDepSyncDevicesUrl = "config.core.AppleDepSyncDevicesUrl";
    @ConfigurationParam(defaultValue = "127.0.0.1")
    protected String coreApplePushServerProductionHost = "config.core.ApplePushServerProductionHost";
    @ConfigurationParam(type = Long.class, defaultValue = "2195")
    protected String coreApplePushServerProductionPort = "config.core.ApplePushServerProductionPort";
    @ConfigurationParam(type = Long.class, defaultValue = "0")
    protected String coreApplePushServerSocketInactivityTimeout = "config.core.ApplePushServerSocketInactivityTimeout";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/VPPServiceConfigSrv")
    protected String coreAppleVppServiceConfigUrl = "config.core.AppleVppServiceConfigUrl";
    /**
     * The default is a format template with three %s slots, placed as client_id, redirect_uri and
     * state in its query, so whoever formats it must supply three arguments in that order.
     */
    @ConfigurationParam(defaultValue = "https://127.0.0.1/adminconsent?client_id=%s&redirect_uri=%s&state=%s")
    protected String coreAzureMtdSignInUrl = "config.core.AzureMtdSignInUrl";
    @ConfigurationParam
    protected String coreBaiduPushApiKey = "config.core.BaiduPushApiKey";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/rest/3.0/push/single_device")
    protected String coreBaiduPushServiceUrl = "config.core.BaiduPushServiceUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "1000")
    protected String coreCentralImportMaxObjects = "config.core.CentralImportMaxObjects";
    @ConfigurationParam(type = Long.class, defaultValue = "3600")
    protected String coreComplianceCheckInterval = "config.core.ComplianceCheckInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "100")
    protected String coreCustomerDeletionBatchSize = "config.core.CustomerDeletionBatchSize";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/apns/csr")
    protected String coreDalvavioApnsCsrSigningUrl = "config.core.DalvavioApnsCsrSigningUrl";
    @ConfigurationParam(defaultValue = "java:/smc_jpa")
    protected String coreDatasourceJndiName = "config.core.DatasourceJndiName";
    @ConfigurationParam(type = Long.class, defaultValue = "100")
    protected String coreDiagnosticLoggerThreshold = "config.core.DiagnosticLoggerThreshold";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    protected String coreExportedTimeout = "config.core.ExportedTimeout";
    @ConfigurationParam
    protected String coreGCMProjectId = "config.core.GCMProjectId";
    /**
     * Marked encrypted. Its getter runs the raw read through decrypt with the system key, so the
     * stored value is the encoded ciphertext and never the plain key.
     */
    @ConfigurationParam(encrypted = true)
    protected String coreGCMServerKey = "config.core.GCMServerKey";
    @ConfigurationParam(type = Long.class, defaultValue = "30")
    protected String coreHttpConnectTimeout = "config.core.HttpConnectTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    protected String coreHttpReadTimeout = "config.core.HttpReadTimeout";
    /**
     * Boolean switch, off by default. init unboxes its getter's result directly in the proxy
     * check.
     */
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    protected String coreHttpProxyActive = "config.core.HttpProxyActive";
    @ConfigurationParam
    protected String coreHttpProxyHost = "config.core.HttpProxyHost";
    /**
     * Stored as Long; getCoreHttpProxyPort narrows it to int for the InetSocketAddress and the
     * proxy authenticator.
     */
    @ConfigurationParam(type = Long.class, defaultValue = "3128")
    protected String coreHttpProxyPort = "config.core.HttpProxyPort";
    @ConfigurationParam
    protected String coreHttpProxyUser = "config.core.HttpProxyUser";
    /**
     * Encrypted like the other secrets. init decrypts it through the getter before building the
     * proxy authenticator.
     */
    @ConfigurationParam(encrypted = true)
    protected String coreHttpProxyPassword = "config.core.HttpProxyPassword";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    protected String coreIosMdmDeviceInfoUpdateInterval = "config.core.IosMdmDeviceInfoUpdateInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    protected String coreMacOsMdmAgentInfoUpdateInterval = "config.core.MacOsMdmAgentInfoUpdateInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    protected String coreMacOsMdmDeviceInfoUpdateInterval = "config.core.MacOsMdmDeviceInfoUpdateInterval";
    @ConfigurationParam
    protected String coreLogArchiverArchiveDir = "config.core.LogArchiverArchiveDir";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    protected String coreLogArchiverEnabled = "config.core.LogArchiverEnabled";
    @ConfigurationParam(type = Long.class, defaultValue = "90")
    protected String coreMaintenanceGracePeriodTransitionCleanUp = "config.core.MaintenanceGracePeriodTransitionCleanUp";
    @ConfigurationParam(type = Long.class, defaultValue = "2")
    protected String coreMaintenanceTimeHours = "config.core.MaintenanceTimeHours";
    @ConfigurationParam(type = Long.class, defaultValue = "0")
    protected String coreMaintenanceTimeMinutes = "config.core.MaintenanceTimeMinutes";
    @ConfigurationParam(type = Long.class, defaultValue = "500")
    protected String coreMaintenanceTransitionCleanerPartitionSize = "config.core.MaintenanceTransitionCleanerPartitionSize";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    protected String coreManagedButUninstalledTimeout = "config.core.ManagedButUninstalledTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "100")
    protected String coreMaxActiveTransitionCount = "config.core.MaxActiveTransitionCount";
    @ConfigurationParam(type = Long.class, defaultValue = "5")
    protected String coreMaxNotifyRetries = "config.core.MaxNotifyRetries";
    @ConfigurationParam(type = Long.class, defaultValue = "300")
    protected String coreNotifyRetryDelay = "config.core.NotifyRetryDelay";
    @ConfigurationParam(type = Long.class, defaultValue = "5")
    protected String coreMaxWaitForExportedRetries = "config.core.MaxWaitForExportedRetries";
    @ConfigurationParam(type = Long.class, defaultValue = "300")
    protected String coreWaitForExportedRetryDelay = "config.core.WaitForExportedRetryDelay";
    @ConfigurationParam
    protected String coreMessagingKeyStore = "config.messaging.keystore";
    @ConfigurationParam
    protected String coreMigrationKeyStore = "config.core.MigrationKeyStore";
    @ConfigurationParam(type = Long.class, defaultValue = "60000")
    protected String coreMinApnsTriggerAttemptGap = "config.core.MinApnsTriggerAttemptGap";
    @ConfigurationParam(type = Long.class, defaultValue = "60000")
    protected String coreMinAppTriggerAttemptGap = "config.core.MinAppTriggerAttemptGap";
    @ConfigurationParam(type = Long.class, defaultValue = "60000")
    protected String coreMinSmSecAppTriggerAttemptGap = "config.core.MinSmSecAppTriggerAttemptGap";
    @ConfigurationParam(type = Long.class, defaultValue = "3600000")
    protected String coreSmSecAppSilentTriggerAttemptGap = "config.core.SmSecAppSilentTriggerAttemptGap";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/modelmapper")
    protected String coreModelMapperServiceUrl = "config.core.ModelMapperServiceUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/graph")
    protected String coreMsAzureUrlGraph = "config.core.MsAzureUrlGraph";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    protected String coreNotifiedTimeout = "config.core.NotifiedTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    protected String coreResultReceivedTimeout = "config.core.ResultReceivedTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    protected String coreWaitsForExecutionTimeout = "config.core.WaitsForExecutionTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "10080")
    protected String coreWaitsForUserInteractionTimeout = "config.core.WaitsForUserInteractionTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "5")
    protected String coreRetryDelayedInterval = "config.core.RetryDelayedInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "3650")
    protected String corePkiCACertValidityDays = "config.core.PkiCACertValidityDays";
    @ConfigurationParam(type = Long.class, defaultValue = "730")
    protected String corePkiRACertValidityDays = "config.core.PkiRACertValidityDays";
    @ConfigurationParam(type = Long.class, defaultValue = "365")
    protected String coreWinPhoneCertValidity = "config.core.WinPhoneCertValidity";
    /**
     * The numeric suffixes are part of the stored key names, and each key has its own getter. No
     * keys exist for the numbers in between.
     */
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    protected String coreQueryInterval0 = "config.core.QueryInterval0";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    protected String coreQueryInterval6 = "config.core.QueryInterval6";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    protected String coreQueryInterval7 = "config.core.QueryInterval7";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    protected String coreQueryInterval8 = "config.core.QueryInterval8";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    protected String coreQueryInterval11 = "config.core.QueryInterval11";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    protected String coreQueryInterval13 = "config.core.QueryInterval13";
    @ConfigurationParam
    protected String coreReCaptchaAdditionalHostNames = "config.core.ReCaptchaAdditionalHostNames";
    @ConfigurationParam(type = Boolean.class, defaultValue = "1")
    protected String coreReCaptchaDisabled = "config.core.ReCaptchaDisabled";
    @ConfigurationParam(encrypted = true)
    protected String coreReCaptchaSecretKey = "config.core.ReCaptchaSecretKey";
    @ConfigurationParam
    protected String coreReCaptchaSiteKey = "config.core.ReCaptchaSiteKey";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    protected String coreSMCaaS = "config.core.SMCaaS";
    @ConfigurationParam
    protected String coreSSLKeyStore = "config.core.SSLKeyStore";
    @ConfigurationParam(encrypted = true)
    protected String coreSSLKeyStorePassword = "config.core.SSLKeyStorePassword";
    @ConfigurationParam
    protected String coreSamsungSafeVendorKey = "config.core.SamsungSafeVendorKey";
    /**
     * Fallback server name for getCustomerizedServerUrl, and through it for the Windows enrollment
     * address, whenever a customer has no server name of its own.
     */
    @ConfigurationParam(defaultValue = "127.0.0.1")
    protected String coreServerFqdn = "config.core.ServerFqdn";
    @ConfigurationParam(defaultValue = "Auto configured device")
    protected String coreAutoConfiguredDeviceDescription = "config.core.AutoConfiguredDeviceDescription";
    @ConfigurationParam(defaultValue = "AutoConfigured")
    protected String coreAutoConfiguredDeviceNamePrefix = "config.core.AutoConfiguredDeviceNamePrefix";
    @ConfigurationParam
    protected String coreServerSSLCertificateHashes = "config.core.ServerSSLCertificateHashes";
    @ConfigurationParam
    protected String coreServerSSLCertificates = "config.core.ServerSSLCertificates";
    @ConfigurationParam(defaultValue = "127.0.0.1")
    protected String coreSmtpHost = "config.core.SmtpHost";
    @ConfigurationParam
    protected String coreSmtpOriginator = "config.core.SmtpOriginator";
    @ConfigurationParam(encrypted = true)
    protected String coreSmtpPassword = "config.core.SmtpPassword";
    @ConfigurationParam
    protected String coreSmtpPersonalName = "config.core.SmtpPersonalName";
    @ConfigurationParam(type = Long.class, defaultValue = "25")
    protected String coreSmtpPort = "config.core.SmtpPort";
    @ConfigurationParam
    protected String coreSmtpUsername = "config.core.SmtpUsername";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    protected String coreSmtpErrorMailsActive = "config.core.SmtpErrorMailsActive";
    @ConfigurationParam(type = Long.class, defaultValue = "0")
    protected String coreSystemMessageLastUpdateTimestamp = "config.systemmessage.lastUpdateTimeStamp";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/api/v1/oauth2/token")
    protected String coreTeamViewerAccessTokenEndpoint = "config.core.TeamViewerAccessTokenEndpoint";
    /**
     * Another three-slot format template; its query places the slots at client_id, redirect_uri
     * and state.
     */
    @ConfigurationParam(defaultValue = "https://127.0.0.1/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&state=%s")
    protected String coreTeamViewerAuthorizationEndpoint = "config.core.TeamViewerAuthorizationEndpoint";
    @ConfigurationParam(encrypted = true)
    protected String coreTeamViewerDalvavioScriptToken = "config.core.TeamViewerDalvavioScriptToken";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/api/v1/users")
    protected String coreTeamViewerRegisterUserEndpoint = "config.core.TeamViewerRegisterUserEndpoint";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/")
    protected String coreTeamViewerRegistrationPage = "config.core.TeamViewerRegistrationPage";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/api/v1/oauth2/revoke")
    protected String coreTeamViewerRevokeAccessTokenEndpoint = "config.core.TeamViewerRevokeAccessTokenEndpoint";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/api/v1/sessions")
    protected String coreTeamViewerSessionEndpoint = "config.core.TeamViewerSessionEndpoint";
    @ConfigurationParam
    protected String coreWebsiteCaCertificate = "config.core.WebsiteCaCertificate";
    @ConfigurationParam
    protected String coreWinPhonePushPFN = "config.core.WinPhonePushPFN";
    /**
     * Empty default, as for the client secret below, so an unset value differs from a key with no
     * default declared.
     */
    @ConfigurationParam(defaultValue = "")
    protected String coreWinPhonePushSID = "config.core.winPhonePushSID";
    @ConfigurationParam(defaultValue = "")
    protected String coreWinPhonePushClientSecret = "config.core.winPhonePushClientSecret";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/mpns")
    protected String coreMpnsUrl = "config.core.mpnsUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/windowsapps")
    protected String coreWindowsAppStoreApiUrl = "config.core.WindowsAppStoreApiUrl";
    @ConfigurationParam
    protected String easActiveSyncUsernameProperty = "config.eas.activeSyncUsernameProperty";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    protected String easActiveSyncIdResolverEnabled = "config.eas.activeSyncIdResolverEnabled";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    protected String easEwsEnabled = "config.eas.ewsEnabled";
    @ConfigurationParam(defaultValue = "/EWS/Exchange.asmx")
    protected String easEwsUri = "config.eas.ewsUri";
    @ConfigurationParam
    protected String easExchangeUrl = "config.eas.exchangeUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "3600")
    protected String easReapMaxCacheListTime = "config.eas.reapMaxCacheListTime";
    @ConfigurationParam(type = Long.class, defaultValue = "3600")
    protected String easReapMaxResolveCacheTime = "config.eas.reapMaxResolveCacheTime";
    @ConfigurationParam(type = Long.class, defaultValue = "300")
    protected String easReapRefreshListInterval = "config.eas.reapRefreshListInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "600")
    protected String easReapResolveCacheTime = "config.eas.reapResolveCacheTime";
    /**
     * Recipients may be separated by semicolons or commas; getEmailExceptionsRecipients normalises
     * semicolons before splitting.
     */
    @ConfigurationParam
    protected String emailExceptionsRecipients = "config.core.EmailExceptionsRecipients";
    @ConfigurationParam(type = Long.class, defaultValue = "30")
    protected String eventHistoryThreshold = "config.core.EventHistoryThreshold";
    @ConfigurationParam
    protected String guiAccessIpWhitelist = "config.gui.AccessIPWhitelist";
    @ConfigurationParam
    protected String guiDevicePropertyTemplate = "config.gui.DevicePropertyTemplate";
    @ConfigurationParam(type = Long.class, defaultValue = "1800")
    protected String guiSessionTimeout = "config.gui.SessionTimeout";
    @ConfigurationParam
    protected String iosClientNativeUrl = "config.core.iosClientNativeUrl";
    @ConfigurationParam
    protected String iosClientSmSecUrl = "config.core.iosClientSmSecUrl";
    @ConfigurationParam
    protected String iosClientUrl = "config.core.iosClientUrl";
    @ConfigurationParam
    protected String winPhoneClientUrl = "config.core.winPhoneClientUrl";
    @ConfigurationParam
    protected String universalWindowsSmcAppUrl = "config.core.universalWindowsSmcAppUrl";
    @ConfigurationParam
    protected String migrationJwks = "config.core.MigrationJwks";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    protected String nacMtaConfigured = "config.nac.mtaConfigured";
    /**
     * The default carries the literal token %FQDN%. Nothing in this class replaces it, so callers
     * receive it as stored.
     */
    @ConfigurationParam(defaultValue = "https://%FQDN%/ssp/passwordreset")
    protected String passwordResetServletUrlForSsp = "config.ssp.passwordResetServletUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "3600")
    protected String rsAuthTokenValidity = "config.rs.authTokenValidity";
    @ConfigurationParam(type = Long.class, defaultValue = "100")
    protected String smSecAppDeviceTriggerMaxDevicesPerIteration = "config.core.SmSecAppDeviceTriggerMaxDevicesPerIteration";
    @ConfigurationParam
    protected String sspAccessIpWhitelist = "config.ssp.AccessIPWhitelist";
    @ConfigurationParam
    protected String sspDefaultCustomer = "config.ssp.defaultCustomer";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    protected String sspLinkToAdminPortalOnLoginPage = "config.ssp.linkToAdminPortalOnLoginPage";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    protected String sspPasswordResetOnLoginPage = "config.ssp.resetPasswordOnLoginPage";
    @ConfigurationParam
    protected String sspPreselectedCustomer = "config.ssp.preselectedCustomer";
    /**
     * The three key store passwords below are exposed as char arrays by their getters rather than
     * as Strings.
     */
    @ConfigurationParam(encrypted = true)
    protected String coreMessagingKeyStorePassword = "config.messaging.keystorePassword";
    @ConfigurationParam(encrypted = true)
    protected String coreMigrationKeyStorePassword = "config.core.MigrationKeyStorePassword";
    @ConfigurationParam(encrypted = true)
    protected String coreTrustfulSigningKeyStorePassword = "config.core.TrustfulSigningKeyStorePassword";
    /**
     * Appended directly after the server name by getCoreWinPhoneEnrollmentUrl, which is why the
     * default starts with a slash.
     */
    @ConfigurationParam(defaultValue = "/EnrollmentServer")
    protected String coreWinPhoneEnrollmentPath = "config.core.WinPhoneEnrollmentPath";
    /**
     * Each getter lets readConfiguration's type parameter be inferred from its own return type. A
     * getter whose declared type does not match the setting's type would throw ClassCastException
     * where the returned value is cast.
     */
    public String getAFWServiceUrl() {
        return readConfiguration(aFWServiceUrl);
    }

    public Long getAfwMaxAllowedDevicesPerUser() {
        return readConfiguration(afwMaxAllowedDevicesPerUser);
    }

    public String getAndroidClientPlaystoreUrl() {
        return readConfiguration(androidClientPlaystoreUrl);
    }

    public String getAndroidClientSmSecPlaystoreUrl() {
        return readConfiguration(androidClientSmSecPlaystoreUrl);
    }

    public String getAndroidSmsecDescription() {
        return readConfiguration(androidSmsecDescription);
    }

    public String getAndroidSmsecId() {
        return readConfiguration(androidSmsecId);
    }

    public String getAndroidSmsecTitle() {
        return readConfiguration(androidSmsecTitle);
    }

    public String getAndroidSmsecUrl() {
        return readConfiguration(androidSmsecUrl);
    }

    public String getAndroidSmcId() {
        return readConfiguration(androidSmcId);
    }

    public String getAndroidSmcTitle() {
        return readConfiguration(androidSmcTitle);
    }

    public String getAndroidSmcUrl() {
        return readConfiguration(androidSmcUrl);
    }

    public String getCustomSmcAppTitle() {
        return readConfiguration(customSmcAppTitle);
    }

    public boolean isCustomSmcAppTitleActivated() {
        // Boolean.TRUE.equals turns both a null result and false into the primitive false, so
        // callers never unbox a null here.
        return Boolean.TRUE.equals(this.<Boolean>readConfiguration(customSmcAppTitleActivated));
    }

    public String getAndroidSseDesciption() {
        return readConfiguration(androidSseDesciption);
    }

    public String getAndroidSseId() {
        return readConfiguration(androidSseId);
    }

    public String getAndroidSseTitle() {
        return readConfiguration(androidSseTitle);
    }

    public String getAndroidSseUrl() {
        return readConfiguration(androidSseUrl);
    }

    public String getAndroidSswDescription() {
        return readConfiguration(androidSswDescription);
    }

    public String getAndroidSswId() {
        return readConfiguration(androidSswId);
    }

    public String getAndroidSswTitle() {
        return readConfiguration(androidSswTitle);
    }

    public String getAndroidSswUrl() {
        return readConfiguration(androidSswUrl);
    }

    public String getIosSmsecDescription() {
        return readConfiguration(iosSmsecDescription);
    }

    public String getIosSmsecId() {
        return readConfiguration(iosSmsecId);
    }

    public String getIosSmsecTitle() {
        return readConfiguration(iosSmsecTitle);
    }

    public String getIosSmsecUrl() {
        return readConfiguration(iosSmsecUrl);
    }

    public String getIosSseDesciption() {
        return readConfiguration(iosSseDesciption);
    }

    public String getIosSseId() {
        return readConfiguration(iosSseId);
    }

    public String getIosSseTitle() {
        return readConfiguration(iosSseTitle);
    }

    public String getIosSseUrl() {
        return readConfiguration(iosSseUrl);
    }

    public String getIosSswDescription() {
        return readConfiguration(iosSswDescription);
    }

    public String getIosSswId() {
        return readConfiguration(iosSswId);
    }

    public String getIosSswTitle() {
        return readConfiguration(iosSswTitle);
    }

    public String getIosSswUrl() {
        return readConfiguration(iosSswUrl);
    }

    public Long getClusterNotAssignedTransitionCheckUntilBoundary() {
        return readConfiguration(clusterNotAssignedTransitionCheckUntilBoundary);
    }

    public int getClusterOrphanedTransitionCheckBatch() {
        // The explicit <Long> witness is required because the result is dereferenced with
        // intValue, which gives inference no target type. intValue keeps only the low 32 bits, so
        // a stored value beyond int range wraps, and a null read would throw NullPointerException.
        return this.<Long>readConfiguration(clusterOrphanedTransitionCheckBatch).intValue();
    }

    public Long getClusterOrphanedTransitionCheckInterval() {
        return readConfiguration(clusterOrphanedTransitionCheckInterval);
    }

    public Long getClusterOrphanedTransitionCheckSinceDifference() {
        return readConfiguration(clusterOrphanedTransitionCheckSinceDifference);
    }

    public String getCoreAppApplePushServerUrl() {
        return readConfiguration(coreAppApplePushServerUrl);
    }

    public String getCoreAppleDepAccountUrl() {
        return readConfiguration(coreAppleDepAccountUrl);
    }

    public String getCoreAppleDepAssignProfileUrl() {
        return readConfiguration(coreAppleDepAssignProfileUrl);
    }

    public String getCoreAppleDepDevicesUrl() {
        return readConfiguration(coreAppleDepDevicesUrl);
    }

    public String getCoreAppleDepFetchDevicesUrl() {
        return readConfiguration(coreAppleDepFetchDevicesUrl);
    }

    public String getCoreAppleDepProfileUrl() {
        return readConfiguration(coreAppleDepProfileUrl);
    }

    /**
     * Same Long-to-int narrowing as the other int getters; a limit above Integer.MAX_VALUE would
     * wrap to a negative number.
     */
    public int getCoreAppleDepResponseEntryLimit() {
        return this.<Long>readConfiguration(coreAppleDepResponseEntryLimit).intValue();
    }

    public String getCoreAppleDepSessionAuthorizationUrl() {
        return readConfiguration(coreAppleDepSessionAuthorizationUrl);
    }

    public String getCoreAppleDepSyncDevicesUrl() {
        return readConfiguration(coreAppleDepSyncDevicesUrl);
    }

    public String getCoreApplePushServerProductionHost() {
        return readConfiguration(coreApplePushServerProductionHost);
    }

    public int getCoreApplePushServerProductionPort() {
        // Narrowed to int, so the default 2195 passes through unchanged.
        return this.<Long>readConfiguration(coreApplePushServerProductionPort).intValue();
    }

    public Long getCoreApplePushServerSocketInactivityTimeout() {
        return readConfiguration(coreApplePushServerSocketInactivityTimeout);
    }

    /**
     * The Apple trust store has no annotated field, so openKeyStore reads both it and its password
     * by key string. The result is null when the store is absent or cannot be opened.
     */
    public KeyStore getCoreAppleTrustStore() {
        return openKeyStore("config.core.AppleTrustStore", "config.core.AppleTrustStorePassword");
    }

    public char[] getCoreAppleTrustStorePassword() {
        // decrypt returns null or empty input unchanged and yields null on failure, and
        // defaultString maps null to "". A missing or undecryptable password therefore becomes an
        // empty char array rather than null.
        return StringUtils.defaultString(decrypt(getByParamKey("config.core.AppleTrustStorePassword"))).toCharArray();
    }

    public String getCoreAppleVppServiceConfigUrl() {
        return readConfiguration(coreAppleVppServiceConfigUrl);
    }

    public String getCoreAzureMtdSignInUrl() {
        return readConfiguration(coreAzureMtdSignInUrl);
    }

    public String getCoreBaiduPushApiKey() {
        return readConfiguration(coreBaiduPushApiKey);
    }

    public String getCoreBaiduPushServiceUrl() {
        return readConfiguration(coreBaiduPushServiceUrl);
    }

    public int getCoreCentralImportMaxObjects() {
        return this.<Long>readConfiguration(coreCentralImportMaxObjects).intValue();
    }

    public Long getCoreComplianceCheckInterval() {
        return readConfiguration(coreComplianceCheckInterval);
    }

    public Long getCoreCustomerDeletionBatchSize() {
        return readConfiguration(coreCustomerDeletionBatchSize);
    }

    public String getCoreDalvavioApnsCsrSigningUrl() {
        return readConfiguration(coreDalvavioApnsCsrSigningUrl);
    }

    public String getCoreDatasourceJndiName() {
        return readConfiguration(coreDatasourceJndiName);
    }

    public Long getCoreDiagnosticLoggerThreshold() {
        return readConfiguration(coreDiagnosticLoggerThreshold);
    }

    public Long getCoreExportedTimeout() {
        return readConfiguration(coreExportedTimeout);
    }

    public String getCoreGCMProjectId() {
        return readConfiguration(coreGCMProjectId);
    }

    public String getCoreGCMServerKey() {
        // decrypt passes null or empty values through and yields null when decryption fails, so
        // callers must expect null here.
        return decrypt(readConfiguration(coreGCMServerKey));
    }

    public int getCoreHttpConnectTimeout() {
        // Narrowed to int from the stored Long in the same way as the other int getters.
        return this.<Long>readConfiguration(coreHttpConnectTimeout).intValue();
    }

    public int getCoreHttpReadTimeout() {
        return this.<Long>readConfiguration(coreHttpReadTimeout).intValue();
    }

    public Boolean getCoreHttpProxyActive() {
        return readConfiguration(coreHttpProxyActive);
    }

    public String getCoreHttpProxyHost() {
        return readConfiguration(coreHttpProxyHost);
    }

    public int getCoreHttpProxyPort() {
        // Narrowed to int; used both for the Proxy address and for the authenticator set up in
        // init.
        return this.<Long>readConfiguration(coreHttpProxyPort).intValue();
    }

    public String getCoreHttpProxyUser() {
        return readConfiguration(coreHttpProxyUser);
    }

    public String getCoreHttpProxyPassword() {
        // Decrypted on every call, so the key is regenerated and wiped each time; the result is a
        // plain String.
        return decrypt(readConfiguration(coreHttpProxyPassword));
    }

    public Long getCoreIosMdmDeviceInfoUpdateInterval() {
        return readConfiguration(coreIosMdmDeviceInfoUpdateInterval);
    }

    public Long getCoreMacOsMdmAgentInfoUpdateInterval() {
        return readConfiguration(coreMacOsMdmAgentInfoUpdateInterval);
    }

    public Long getCoreMacOsMdmDeviceInfoUpdateInterval() {
        return readConfiguration(coreMacOsMdmDeviceInfoUpdateInterval);
    }

    public String getCoreLogArchiverArchiveDir() {
        return readConfiguration(coreLogArchiverArchiveDir);
    }

    public Boolean getCoreLogArchiverEnabled() {
        return readConfiguration(coreLogArchiverEnabled);
    }

    public Long getCoreMaintenanceGracePeriodTransitionCleanUp() {
        return readConfiguration(coreMaintenanceGracePeriodTransitionCleanUp);
    }

    public int getCoreMaintenanceTimeHours() {
        // The hour and minute settings are read separately and each narrowed to int.
        return this.<Long>readConfiguration(coreMaintenanceTimeHours).intValue();
    }

    public int getCoreMaintenanceTimeMinutes() {
        return this.<Long>readConfiguration(coreMaintenanceTimeMinutes).intValue();
    }

    public int getCoreMaintenanceTransitionCleanerPartitionSize() {
        return this.<Long>readConfiguration(coreMaintenanceTransitionCleanerPartitionSize).intValue();
    }

    public Long getCoreManagedButUninstalledTimeout() {
        return readConfiguration(coreManagedButUninstalledTimeout);
    }

    public Long getCoreMaxActiveTransitionCount() {
        return readConfiguration(coreMaxActiveTransitionCount);
    }

    public int getCoreMaxNotifyRetries() {
        return this.<Long>readConfiguration(coreMaxNotifyRetries).intValue();
    }

    public Long getCoreNotifyRetryDelay() {
        return readConfiguration(coreNotifyRetryDelay);
    }

    public int getCoreMaxWaitForExportedRetries() {
        return this.<Long>readConfiguration(coreMaxWaitForExportedRetries).intValue();
    }

    public Long getCoreWaitForExportedRetryDelay() {
        return readConfiguration(coreWaitForExportedRetryDelay);
    }

    public String getCoreMessagingKeyStore() {
        return readConfiguration(coreMessagingKeyStore);
    }

    public String getCoreMigrationKeyStore() {
        return readConfiguration(coreMigrationKeyStore);
    }

    public Long getCoreMinApnsTriggerAttemptGap() {
        return readConfiguration(coreMinApnsTriggerAttemptGap);
    }

    public Long getCoreMinAppTriggerAttemptGap() {
        return readConfiguration(coreMinAppTriggerAttemptGap);
    }

    public Long getCoreMinSmSecAppTriggerAttemptGap() {
        return readConfiguration(coreMinSmSecAppTriggerAttemptGap);
    }

    public Long getCoreSmSecAppSilentTriggerAttemptGap() {
        return readConfiguration(coreSmSecAppSilentTriggerAttemptGap);
    }

    public String getCoreModelMapperServiceUrl() {
        return readConfiguration(coreModelMapperServiceUrl);
    }

    public String getCoreMsAzureUrlGraph() {
        return readConfiguration(coreMsAzureUrlGraph);
    }

    public Long getCoreNotifiedTimeout() {
        return readConfiguration(coreNotifiedTimeout);
    }

    public Long getCoreResultReceivedTimeout() {
        return readConfiguration(coreResultReceivedTimeout);
    }

    public Long getCoreWaitsForExecutionTimeout() {
        return readConfiguration(coreWaitsForExecutionTimeout);
    }

    public Long getCoreWaitsForUserInteractionTimeout() {
        return readConfiguration(coreWaitsForUserInteractionTimeout);
    }

    public Long getCoreRetryDelayedInterval() {
        return readConfiguration(coreRetryDelayedInterval);
    }

    public int getCorePkiCACertValidityDays() {
        return this.<Long>readConfiguration(corePkiCACertValidityDays).intValue();
    }

    public int getCorePkiRACertValidityDays() {
        return this.<Long>readConfiguration(corePkiRACertValidityDays).intValue();
    }

    public int getCoreWinPhoneCertValidity() {
        return this.<Long>readConfiguration(coreWinPhoneCertValidity).intValue();
    }

    public Long getCoreQueryInterval0() {
        return readConfiguration(coreQueryInterval0);
    }

    public Long getCoreQueryInterval6() {
        return readConfiguration(coreQueryInterval6);
    }

    public Long getCoreQueryInterval7() {
        return readConfiguration(coreQueryInterval7);
    }

    public Long getCoreQueryInterval8() {
        return readConfiguration(coreQueryInterval8);
    }

    public Long getCoreQueryInterval11() {
        return readConfiguration(coreQueryInterval11);
    }

    public Long getCoreQueryInterval13() {
        return readConfiguration(coreQueryInterval13);
    }

    public List<String> getCoreReCaptchaAdditionalHostNames() {
        // splitList trims entries and drops blank ones. For example, " a, ,b " becomes [a, b], and
        // an unset value gives an empty list.
        return splitList(readConfiguration(coreReCaptchaAdditionalHostNames));
    }

    public Boolean getCoreReCaptchaDisabled() {
        return readConfiguration(coreReCaptchaDisabled);
    }

    public String getCoreReCaptchaSecretKey() {
        return decrypt(readConfiguration(coreReCaptchaSecretKey));
    }

    public String getCoreReCaptchaSiteKey() {
        return readConfiguration(coreReCaptchaSiteKey);
    }

    public Boolean getCoreSMCaaS() {
        return readConfiguration(coreSMCaaS);
    }

    public String getCoreSSLKeyStore() {
        // Returns the raw stored content for this key; getCoreSSLKeyStoreKeyStore opens the same
        // key as a KeyStore.
        return readConfiguration(coreSSLKeyStore);
    }

    public String getCoreSSLKeyStorePassword() {
        // Decrypted like the other secrets; yields null when decryption fails.
        return decrypt(readConfiguration(coreSSLKeyStorePassword));
    }

    public KeyStore getCoreSSLKeyStoreKeyStore() {
        // Reads the same store key as getCoreSSLKeyStore, but through openKeyStore, which decrypts
        // the password setting and yields null on any failure.
        return openKeyStore("config.core.SSLKeyStore", "config.core.SSLKeyStorePassword");
    }

    public KeyStore getCoreSSLTrustStoreKeyStore() {
        // The trust store and its password are read by raw key, with no annotated field behind
        // them.
        return openKeyStore("config.core.SSLTrustStore", "config.core.SSLTrustStorePassword");
    }

    public char[] getCoreSSLTrustStorePassword() {
        // Same null-to-empty handling as the Apple trust store password.
        return StringUtils.defaultString(decrypt(getByParamKey("config.core.SSLTrustStorePassword"))).toCharArray();
    }

    public KeyStore getCoreTrustfulSigningKeyStore() {
        // Its password key matches the annotated coreTrustfulSigningKeyStorePassword field, while
        // the store itself is read by raw key.
        return openKeyStore("config.core.TrustfulSigningKeyStore", "config.core.TrustfulSigningKeyStorePassword");
    }

    public String getCoreSamsungSafeVendorKey() {
        return readConfiguration(coreSamsungSafeVendorKey);
    }

    public String getCoreServerFqdn() {
        return readConfiguration(coreServerFqdn);
    }

    public String getCoreAutoConfiguredDeviceDescription() {
        return readConfiguration(coreAutoConfiguredDeviceDescription);
    }

    public String getCoreAutoConfiguredDeviceNamePrefix() {
        return readConfiguration(coreAutoConfiguredDeviceNamePrefix);
    }

    public String getCoreServerSSLCertificateHashes() {
        return readConfiguration(coreServerSSLCertificateHashes);
    }

    public List<String> getCoreServerSSLCertificates() {
        // Each certificate is one comma separated entry, trimmed, with blank entries dropped.
        return splitList(readConfiguration(coreServerSSLCertificates));
    }

    public String getCoreSmtpHost() {
        return readConfiguration(coreSmtpHost);
    }

    public String getCoreSmtpOriginator() {
        return readConfiguration(coreSmtpOriginator);
    }

    public String getCoreSmtpPassword() {
        return readConfiguration(coreSmtpPassword);
    }

    public String getCoreSmtpPersonalName() {
        return readConfiguration(coreSmtpPersonalName);
    }

    public int getCoreSmtpPort() {
        // Narrowed to int; the default 25 passes through unchanged.
        return this.<Long>readConfiguration(coreSmtpPort).intValue();
    }

    public String getCoreSmtpUsername() {
        return readConfiguration(coreSmtpUsername);
    }

    public Boolean getCoreSmtpErrorMailsActive() {
        return readConfiguration(coreSmtpErrorMailsActive);
    }

    public Long getCoreSystemMessageLastUpdateTimestamp() {
        return readConfiguration(coreSystemMessageLastUpdateTimestamp);
    }

    public String getCoreTeamViewerAccessTokenEndpoint() {
        return readConfiguration(coreTeamViewerAccessTokenEndpoint);
    }

    public String getCoreTeamViewerAuthorizationEndpoint() {
        return readConfiguration(coreTeamViewerAuthorizationEndpoint);
    }

    public String getCoreTeamViewerDalvavioScriptToken() {
        // Decrypted with the system key; null when decryption fails.
        return decrypt(readConfiguration(coreTeamViewerDalvavioScriptToken));
    }

    public String getCoreTeamViewerRegisterUserEndpoint() {
        return readConfiguration(coreTeamViewerRegisterUserEndpoint);
    }

    public String getCoreTeamViewerRegistrationPage() {
        return readConfiguration(coreTeamViewerRegistrationPage);
    }

    public String getCoreTeamViewerRevokeAccessTokenEndpoint() {
        return readConfiguration(coreTeamViewerRevokeAccessTokenEndpoint);
    }

    public String getCoreTeamViewerSessionEndpoint() {
        return readConfiguration(coreTeamViewerSessionEndpoint);
    }

    public String getCoreWebsiteCaCertificate() {
        return readConfiguration(coreWebsiteCaCertificate);
    }

    public String getCoreWinPhonePushPFN() {
        return readConfiguration(coreWinPhonePushPFN);
    }

    public String getCoreWinPhonePushSID() {
        return readConfiguration(coreWinPhonePushSID);
    }

    public String getCoreWinPhonePushClientSecret() {
        return readConfiguration(coreWinPhonePushClientSecret);
    }

    public String getCoreMpnsUrl() {
        return readConfiguration(coreMpnsUrl);
    }

    public String getCoreWindowsAppStoreApiUrl() {
        return readConfiguration(coreWindowsAppStoreApiUrl);
    }

    public String getEasActiveSyncUsernameProperty() {
        return readConfiguration(easActiveSyncUsernameProperty);
    }

    public Boolean isEasActiveSyncIdResolverEnabled() {
        return readConfiguration(easActiveSyncIdResolverEnabled);
    }

    public Boolean getEasEwsEnabled() {
        return readConfiguration(easEwsEnabled);
    }

    public String getEasEwsUri() {
        return readConfiguration(easEwsUri);
    }

    public String getEasExchangeUrl() {
        return readConfiguration(easExchangeUrl);
    }

    public Long getEasReapMaxCacheListTime() {
        return readConfiguration(easReapMaxCacheListTime);
    }

    public Long getEasReapMaxResolveCacheTime() {
        return readConfiguration(easReapMaxResolveCacheTime);
    }

    public Long getEasReapRefreshListInterval() {
        return readConfiguration(easReapRefreshListInterval);
    }

    public Long getEasReapResolveCacheTime() {
        return readConfiguration(easReapResolveCacheTime);
    }

    public KeyStore getEasSslTruststoreKeystore() {
        // Opened like the other stores by raw key; null when the setting is absent or opening
        // fails.
        return openKeyStore("config.eas.sslTruststore", "config.eas.sslTruststorePassword");
    }

    public char[] getEasSslTruststorePassword() {
        // A missing or undecryptable password becomes an empty char array.
        return StringUtils.defaultString(decrypt(getByParamKey("config.eas.sslTruststorePassword"))).toCharArray();
    }

    public String[] getEmailExceptionsRecipients() {
        // Semicolons are first turned into commas so both separators work. For example, "a;b, c"
        // becomes "a,b, c" and then [a, b, c]. StringUtils.replace passes null through, so an
        // unset value yields an empty array.
        return splitList(StringUtils.replace(readConfiguration(emailExceptionsRecipients), ";", LIST_SEPARATOR))
                .toArray(new String[0]);
    }

    public Long getEventHistoryThreshold() {
        return readConfiguration(eventHistoryThreshold);
    }

    public String getGuiAccessIpWhitelist() {
        return readConfiguration(guiAccessIpWhitelist);
    }

    public String getGuiDevicePropertyTemplate() {
        return readConfiguration(guiDevicePropertyTemplate);
    }

    public Long getGuiSessionTimeout() {
        return readConfiguration(guiSessionTimeout);
    }

    public String getIosClientNativeUrl() {
        return readConfiguration(iosClientNativeUrl);
    }

    public String getIosClientSmSecUrl() {
        return readConfiguration(iosClientSmSecUrl);
    }

    public String getIosClientUrl() {
        return readConfiguration(iosClientUrl);
    }

    public String getWinPhoneClientUrl() {
        return readConfiguration(winPhoneClientUrl);
    }

    public String getUniversalWindowsSmcAppUrl() {
        return readConfiguration(universalWindowsSmcAppUrl);
    }

    public String getMigrationJwks() {
        return readConfiguration(migrationJwks);
    }

    public Boolean getNacMtaConfigured() {
        return readConfiguration(nacMtaConfigured);
    }

    public String getPasswordResetServletUrlForSsp() {
        return readConfiguration(passwordResetServletUrlForSsp);
    }

    public Long getRsAuthTokenValidity() {
        return readConfiguration(rsAuthTokenValidity);
    }

    public int getSmSecAppDeviceTriggerMaxDevicesPerIteration() {
        // Narrowed to int like the other count settings.
        return this.<Long>readConfiguration(smSecAppDeviceTriggerMaxDevicesPerIteration).intValue();
    }

    public String getSspAccessIpWhitelist() {
        return readConfiguration(sspAccessIpWhitelist);
    }

    public String getSspDefaultCustomer() {
        return readConfiguration(sspDefaultCustomer);
    }

    public Boolean getSspLinkToAdminPortalOnLoginPage() {
        return readConfiguration(sspLinkToAdminPortalOnLoginPage);
    }

    public Boolean getSspPasswordResetOnLoginPage() {
        return readConfiguration(sspPasswordResetOnLoginPage);
    }

    public String getSspPreselectedCustomer() {
        return readConfiguration(sspPreselectedCustomer);
    }

    @PostConstruct
    public void init() {
        // Called first, ahead of the getter calls later in this method, and given this class so
        // its annotated fields are the ones mapped.
        buildFieldMap(MdmSystemConfiguration.class);
        // Values stored without a version prefix were encrypted with the one system init vector.
        byte[] iv = getAesInitVector();
        // The vector is null when no licence id is stored or SHA-256 fails; the legacy vector is
        // then not set.
        if (iv != null) {
            AES.setLegacyIV(iv);
        }
        // Proxy credentials are installed only when the proxy is switched on and a user name is
        // set. The Boolean from getCoreHttpProxyActive is unboxed here.
        if (getCoreHttpProxyActive() && StringUtils.isNotEmpty(getCoreHttpProxyUser())) {
            try {
                // Authenticator.setDefault replaces the JVM-wide authenticator, so it affects
                // every connection in the process. A null password is turned into an empty char
                // array first.
                Authenticator.setDefault(new HttpProxyAuthenticator(getCoreHttpProxyHost(), getCoreHttpProxyPort(),
                        getCoreHttpProxyUser(), StringUtils.defaultString(getCoreHttpProxyPassword()).toCharArray()));
            } catch (Exception e) {
                // Any failure is only logged, so the singleton still finishes starting without
                // proxy authentication.
                LOGGER.error("could not set the proxy authenticator", e);
            }
        }
    }

    /**
     * Stores a setting, creating its row when missing, and drops the cached value so the next read
     * sees it.
     */
    public void setConfiguration(String paramKey, String value, String modifier)
            throws PersistenceOperationException, ConcurrentModificationException, NonUniqueException {
        try {
            // Yields either the stored row or a new one; the modifier is passed along with the
            // key.
            MdmSystem mdmSystem = loadMdmSystemOrCreateNew(paramKey, modifier);
            mdmSystem.setValue(value);
            // A null id means the row has never been stored. Persist inserts it, while merge
            // updates the existing row.
            if (mdmSystem.getParamId() == null) {
                em.persist(mdmSystem);
            } else {
                em.merge(mdmSystem);
            }
            // Flushing runs the SQL now, so optimistic lock, uniqueness and other database errors
            // surface inside this try and are mapped to the application's exceptions, instead of
            // appearing later at commit.
            em.flush();
        } catch (OptimisticLockException e) {
            throw new ConcurrentModificationException("concurrent change of \"" + paramKey + "\"", e);
        } catch (javax.persistence.NonUniqueResultException e) {
            throw new NonUniqueException("more than one entry for \"" + paramKey + "\"", e);
        } catch (PersistenceException e) {
            throw new PersistenceOperationException("could not store \"" + paramKey + "\"", e);
        }
        // Only keys that map to an annotated field have a cache entry to drop. Raw keys, such as
        // the key store settings, skip both invalidations.
        if (fieldByKeystring != null && fieldByKeystring.get(paramKey) != null) {
            // The first invalidation runs right after the flush, before the transaction commits.
            invalidateCacheEntry(fieldByKeystring.get(paramKey).getAnnotation(ConfigurationParam.class),
                    fieldByKeystring.get(paramKey));
            // Dropped again when the transaction ends, as another thread may have cached the old
            // committed value in between.
            txRegistry.registerInterposedSynchronization(new Synchronization() {
                @Override
                public void beforeCompletion() {
                }

                @Override
                public void afterCompletion(int status) {
                    // The status argument is ignored, so this runs after a rollback as well as
                    // after a commit.
                    invalidateCacheEntry(fieldByKeystring.get(paramKey).getAnnotation(ConfigurationParam.class),
                            fieldByKeystring.get(paramKey));
                }
            });
        }
    }

    /**
     * Stores a list setting as its comma separated entries.
     */
    public void setConfiguration(String paramKey, List<String> value, String modifier)
            throws PersistenceOperationException, ConcurrentModificationException, NonUniqueException {
        // A null list stores null. Otherwise the entries are joined with commas: [a, b] stores
        // "a,b", and an empty list stores "".
        setConfiguration(paramKey, value == null ? null : String.join(LIST_SEPARATOR, value), modifier);
    }

    /**
     * The stored value of the given key, read from the database without cache or default.
     */
    public String getTransitionState(String paramKey) {
        return getByParamKey(paramKey);
    }

    /**
     * The licensed number of devices; null while no licence is read, which callers treat as an invalid licence.
     */
    public Long getTransitionsUser() {
        // Reads the cached Long under this fixed key directly from the cache container, not
        // through readConfiguration, so no default applies.
        return mdmSystemCacheContainer.<String, Long>getCache("mdmSystemConfigLongCache", Long.class).get("core.transitions.user");
    }

    /**
     * The end of the licence's validity in epoch milliseconds; null while no licence is read.
     */
    public Long getTransitionsInterval() {
        // Read from the same Long cache under its own key; null when the cache has no entry.
        return mdmSystemCacheContainer.<String, Long>getCache("mdmSystemConfigLongCache", Long.class).get("core.transitions.interval");
    }

    /**
     * Whether the licence covers the legacy functions; false while no licence is read.
     */
    public Boolean getTransitionsLegacyLevel() {
        // A missing cache entry or a null value yields false, never null.
        return Boolean.TRUE.equals(mdmSystemCacheContainer.getCache("mdmSystemConfigBooleanCache", Boolean.class).get("core.transitions.legacyLevel"));
    }

    /**
     * The 32 byte system key: SHA-256 of the init timestamp followed by the reversed licence id.
     */
    public byte[] generateAesKey() {
        // A SHA-256 digest is always 32 bytes; null is returned only if the digest algorithm is
        // unavailable.
        return sha256(getAesKeyData());
    }

    /**
     * The legacy init vector: the first 16 bytes of SHA-256 of the UTF-8 licence id.
     */
    public byte[] getAesInitVector() {
        // Read by raw key, so there is no default; without a licence id no vector can be built.
        String licenseId = getByParamKey(PROPS_CORE_LICENSE_ID);
        if (licenseId == null) {
            return null;
        }
        byte[] digest = sha256(licenseId.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 16 of the 32 digest bytes, the block size AES uses for its init vector.
        return digest == null ? null : Arrays.copyOf(digest, 16);
    }

    /**
     * A key per customer: SHA-256 of the system key data followed by the customer id as eight
     * big-endian bytes.
     */
    public byte[] generateCustomerSpecificKey(Long customerId) {
        // The customer key data is the same timestamp and reversed licence id data as the system
        // key, followed by eight bytes taken from the customer id.
        byte[] aesKeyData = getAesKeyData();
        byte[] customerSpecificKey = Arrays.copyOf(aesKeyData, aesKeyData.length + 8);
        // Writes the id big-endian into the last eight bytes. For id 258 (0x0102), i=0 writes 0x02
        // to the last byte and i=1 writes 0x01 before it, leaving the other six bytes zero.
        // customerId is unboxed, so it must not be null.
        for (int i = 0; i < 8; i++) {
            customerSpecificKey[(customerSpecificKey.length - 1) - i] = (byte) ((customerId >>> (8 * i)) & 0xFF);
        }
        // Hashing gives a 32 byte key whatever the length of the timestamp and licence id.
        return sha256(customerSpecificKey);
    }

    /**
     * The key for messages between the nodes: SHA-256 of the system key data followed by the
     * messaging key store's password, so every node of one database derives the same key.
     */
    public byte[] generateMessagingAesKey() {
        byte[] aesKeyData = getAesKeyData();
        // A fresh array from toCharArray, owned by this method, so wiping it in finally affects no
        // other caller.
        char[] password = getCoreMessagingKeyStorePassword();
        byte[] pwd = new String(password).getBytes(StandardCharsets.UTF_8);
        // The concatenation holds the key data first and the UTF-8 password bytes after it;
        // reordering would change the derived key on every node.
        byte[] keyData = Arrays.copyOf(aesKeyData, aesKeyData.length + pwd.length);
        System.arraycopy(pwd, 0, keyData, aesKeyData.length, pwd.length);
        try {
            // The digest is computed before the finally block runs, so wiping the inputs cannot
            // affect the returned key.
            return sha256(keyData);
        } finally {
            // Zeroes the concatenation, the encoded password and the char array. The returned hash
            // itself is left for the caller.
            Arrays.fill(keyData, (byte) 0);
            Arrays.fill(pwd, (byte) 0);
            Arrays.fill(password, '\0');
        }
    }

    /**
     * toCharArray returns a new array on each call, so a caller may wipe it without affecting
     * later reads.
     */
    public char[] getCoreMessagingKeyStorePassword() {
        // stored as AbstractMissingConfigurationResolver writes it, unencrypted
        return StringUtils.defaultString(this.<String>readConfiguration(coreMessagingKeyStorePassword)).toCharArray();
    }

    public char[] getCoreMigrationKeyStorePassword() {
        // decrypt yields null on failure, which defaultString turns into an empty password.
        return StringUtils.defaultString(decrypt(readConfiguration(coreMigrationKeyStorePassword))).toCharArray();
    }

    public char[] getCoreTrustfulSigningKeyStorePassword() {
        // Same decrypt-then-default handling; the result is a new array on each call.
        return StringUtils.defaultString(decrypt(readConfiguration(coreTrustfulSigningKeyStorePassword))).toCharArray();
    }

    /**
     * The proxy for outgoing connections, or no proxy while the proxy is switched off.
     */
    public Proxy getCoreHttpProxy() {
        // Boolean.TRUE.equals treats an unset switch as off. An active proxy with an empty host
        // also falls back to NO_PROXY.
        if (!Boolean.TRUE.equals(getCoreHttpProxyActive()) || StringUtils.isEmpty(getCoreHttpProxyHost())) {
            return Proxy.NO_PROXY;
        }
        // The InetSocketAddress constructor tries to resolve the host at once, and the port must
        // lie between 0 and 65535 or it throws IllegalArgumentException.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getCoreHttpProxyHost(), getCoreHttpProxyPort()));
    }

    /**
     * The customer's own server name when it has one, else the server's.
     */
    public String getCustomerizedServerUrl(String customerFqdn) {
        // Null or empty names fall back to the server-wide setting.
        return StringUtils.isNotEmpty(customerFqdn) ? customerFqdn : getCoreServerFqdn();
    }

    /**
     * The server name of the customer (its "core.ServerFqdn" property), or the server's.
     */
    public String getCustomerizedServerUrl(Customer customer) {
        // The customer must not be null; its property may be absent, which falls back as above.
        return getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
    }

    /**
     * The Windows enrollment address on the customer's server name (or the server's).
     */
    public String getCoreWinPhoneEnrollmentUrl(String customerFqdn) {
        return "https://" + getCustomerizedServerUrl(customerFqdn) + readConfiguration(coreWinPhoneEnrollmentPath);
    }

    /**
     * The name of this cluster node.
     */
    public String getJbossNodeName() {
        // System.getProperty yields null when the server did not set this property.
        return System.getProperty("jboss.node.name");
    }

    public static String getSmcVersion() {
        return getSmcVersionFromResources();
    }

    /**
     * The version in the manifest of the deployed archive; "development" when it has none.
     */
    public static String getSmcVersionFromResources() {
        // Reads Implementation-Version from the manifest of the archive that holds this class; it
        // is null when running outside a packaged archive or when the manifest lacks it.
        String version = MdmSystemConfiguration.class.getPackage().getImplementationVersion();
        return version != null ? version : "development";
    }

    /**
     * The first two parts of the version, e.g. "9.1" of "9.1.3".
     */
    public String getSmcVersionMajorMinor() {
        // The dot is escaped because split takes a regular expression. A version without dots,
        // such as "development", returns unchanged as parts[0].
        String[] parts = getSmcVersion().split("\\.");
        return parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
    }

    private byte[] getAesKeyData() {
        // Missing settings become empty strings. The bytes come from getBytes() with the platform
        // default charset, so they must stay encoded this way for existing keys to be derived
        // again. For example, timestamp "123" and licence "abc" give the bytes of "123cba".
        byte[] s1 = StringUtils.defaultString(getByParamKey(PROPS_CORE_INIT_TIMESTAMP)).getBytes();
        byte[] s2 = StringUtils.reverse(StringUtils.defaultString(getByParamKey(PROPS_CORE_LICENSE_ID))).getBytes();
        // Copies the timestamp bytes into a longer array, leaving room for the reversed licence id
        // appended next.
        byte[] keyData = Arrays.copyOf(s1, s1.length + s2.length);
        System.arraycopy(s2, 0, keyData, s1.length, s2.length);
        return keyData;
    }

    private static byte[] sha256(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run;
            // if it does, callers receive null.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("could not create SHA-256 key", e);
            return null;
        }
    }

    private String decrypt(String encrypted) {
        // Null and empty values are returned as they are, without deriving a key.
        if (StringUtils.isEmpty(encrypted)) {
            return encrypted;
        }
        // The system key is derived anew on each call and zeroed in finally once decryption is
        // done.
        byte[] key = generateAesKey();
        try {
            // The decrypted bytes are read as UTF-8.
            return new String(AES.decodeAndDecrypt(encrypted, key), StandardCharsets.UTF_8);
        } catch (DecryptionException e) {
            LOGGER.error("could not decrypt a setting", e);
            // A failed decryption is logged without the value and returns null, which the char
            // array getters turn into an empty password.
            return null;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    private KeyStore openKeyStore(String keyStoreKey, String passwordKey) {
        String keyStoreB64 = getByParamKey(keyStoreKey);
        // With no stored content, no password is read and no decryption is attempted.
        if (StringUtils.isEmpty(keyStoreB64)) {
            return null;
        }
        try {
            // Opens the Base64 content with the decrypted password, or with an empty password when
            // none is stored or decryption fails.
            return KeyStoreUtils.openKeystoreB64(keyStoreB64,
                    StringUtils.defaultString(decrypt(getByParamKey(passwordKey))).toCharArray());
        } catch (Exception e) {
            // Any exception, including a wrong password or a malformed store, is logged with the
            // key name and turned into a null result.
            LOGGER.error("could not open key store \"" + keyStoreKey + "\"", e);
            return null;
        }
    }

    private static List<String> splitList(String value) {
        // Always returns a new list, empty for null or empty input, never null.
        List<String> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(value)) {
            // The separator is treated as a regular expression by split; a comma has no special
            // meaning there. Empty trailing entries are dropped by split, and blank inner ones by
            // the check below.
            for (String entry : value.split(LIST_SEPARATOR)) {
                if (StringUtils.isNotBlank(entry)) {
                    list.add(entry.trim());
                }
            }
        }
        return list;
    }
}
