/*
 * Serves the server's settings, stored as key and value rows of MdmSystem, as typed values, and
 * derives encryption keys and key stores from stored entries. At startup init reflects over the
 * annotated String fields, each holding one setting key, into a key-to-field map; getters pass a
 * field's key to readConfiguration, which reads the row, falls back to the annotation's default,
 * converts to Long, Boolean or String and keeps the result in a concurrent map. setConfiguration
 * writes rows and drops the kept value both at once and after the transaction ends. Licence values
 * come from Infinispan caches instead of the table.
 */
package com.dalvavio.mobilecontrol.server.configuration;

import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;

import java.io.ByteArrayInputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.enterprise.inject.Produces;
import javax.inject.Qualifier;
import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.TypedQuery;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

import org.apache.commons.lang3.StringUtils;
import org.infinispan.manager.CacheContainer;
import org.jboss.logging.Logger;

/**
 * Container-managed singleton created at deployment; the READ lock lets any number of callers run
 * its methods at once, so the shared lookup state is kept in concurrent maps.
 */
@Singleton
@Startup
@Lock(LockType.READ)
public class MdmSystemConfiguration
{

    /**
     * Read directly from the table and never through the annotated map, because the encryption key
     * material and the init vector are derived from these two entries.
     */
    public static final String PROPS_CORE_LICENSE_ID = "config.core.LicenseId";
    public static final String PROPS_CORE_INIT_TIMESTAMP = "config.core.InitTimestamp";

    public static final String CORE_LICENSE_LIC0 = "lic_0";
    public static final String CORE_LICENSE_LIC1 = "lic_1";
    public static final String CORE_LICENSE_LIC2 = "lic_2";
    public static final String CORE_LICENSE_LIC3 = "lic_3";
    public static final String CORE_LICENSE_LIC4 = "lic_4";
    public static final String CORE_LICENSE_LIC5 = "lic_5";
    public static final String CORE_LICENSE_LIC6 = "lic_6";
    public static final String CORE_LICENSE_LIC7 = "lic_7";
    public static final String CORE_LICENSE_LIC8 = "lic_8";
    public static final String CORE_LICENSE_LIC9 = "lic_9";
    public static final String CORE_LICENSE_LICCOMMENT = "lic_comment";    

    /**
     * The two key entries are read raw and decrypted by getCoreAuditLogKeyAsByteArray and
     * getCoreAuditLogChecksumKeyAsByteArray; the enabled, cleanup interval and class list strings
     * are the same keys that annotated fields below hold.
     */
    public static final String CORE_AUDIT_LOG_ENABLED = "config.core.auditLogEnabled";
    public static final String CORE_AUDIT_LOG_KEY = "config.core.auditLogKey";
    public static final String CORE_AUDIT_LOG_CHECKSUM_KEY = "config.core.auditLogChecksumKey";
    public static final String CORE_AUDIT_LOG_CLEANUP_INTERVAL = "config.core.auditLogCleanupInterval";
    public static final String CORE_AUDIT_LOG_CLASS_LIST = "config.core.auditLogClassList";

    /**
     * openKeyStore reads a store and its password by these strings, though the key store getters
     * spell them out as literals of the same text.
     */
    public static final String CORE_SSL_TRUSTSTORE = "config.core.SSLTrustStore";
    public static final String CORE_SSL_TRUSTSTORE_PASSWORD = "config.core.SSLTrustStorePassword";
    public static final String CORE_SSL_KEYSTORE = "config.core.SSLKeyStore";
    public static final String CORE_SSL_KEYSTORE_PASSWORD = "config.core.SSLKeyStorePassword";
    
    /**
     * Same key text as the annotated field coreSMCaaS below.
     */
    public static final String CORE_SMCAAS = "config.core.SMCaaS";
    
    public static final String CORE_ANDROID_CLIENT_URL = "config.core.androidClientUrl";
    public static final String CORE_ANDROID_CLIENT_APK_URL = "config.core.androidClientApkUrl";
    /**
     * Same text as the annotation default of androidClientPlaystoreUrl below; changing one leaves
     * the other as it is.
     */
    public static final String CORE_ANDROID_CLIENT_PLAYSTORE_URL_DEFAULT = "https://play.google.com/store/apps/details?id=com.dalvavio.mobilecontrol.client.android";

    /**
     * Each annotated field holds the database key of one setting as its value, and its annotation
     * says how the stored text is converted and what applies when the row is missing or empty.
     * Getters pass the field's value to readConfiguration, so renaming a field changes nothing
     * stored, but changing its string changes which row is read.
     */
    @ConfigurationParam(defaultValue = "https://play.google.com/store/apps/details?id=com.dalvavio.mobilecontrol.client.android")
    private String androidClientPlaystoreUrl = "config.core.androidClientPlaystoreUrl";
    /**
     * Without arguments the setting is a String with an empty default, so its getter returns an
     * empty string rather than null when no row exists or the table cannot be read.
     */
    @ConfigurationParam
    private String androidSmsecId = "config.app.androidSmsecId";
    @ConfigurationParam
    private String androidSmsecTitle = "config.app.androidSmsecTitle";
    @ConfigurationParam
    private String androidSmsecUrl = "config.app.androidSmsecUrl";
    @ConfigurationParam
    private String androidSseId = "config.app.androidSseId";
    @ConfigurationParam
    private String androidSseTitle = "config.app.androidSseTitle";
    @ConfigurationParam
    private String androidSseUrl = "config.app.androidSseUrl";
    @ConfigurationParam
    private String androidSswId = "config.app.androidSswId";
    @ConfigurationParam
    private String androidSswTitle = "config.app.androidSswTitle";
    @ConfigurationParam
    private String androidSswUrl = "config.app.androidSswUrl";
    /**
     * Boolean settings pass both stored text and default through BooleanParser.isValueTrue, so
     * defaults written as "false" here and as "0" elsewhere go through the same parser.
     */
    @ConfigurationParam(type = Boolean.class, defaultValue = "false")
    private String auditLogEnabled = "config.core.auditLogEnabled";
    /**
     * A comma separated list; getClusterMembers splits it, and the empty default yields an empty
     * list.
     */
    @ConfigurationParam(defaultValue = "")
    private String clusterMembers = "config.cluster.members";
    /**
     * Long settings: the text is trimmed and parsed with Long.valueOf; text that is no number is
     * logged as fatal and reads as null.
     */
    @ConfigurationParam(type = Long.class, defaultValue = "300")
    private String clusterOrphanedTransitionCheckInterval = "config.cluster.orphanedTransitionCheckInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "86400000")
    private String configFileSystemMaxAccessAge = "config.fileSystem.maxAccessAge";
    @ConfigurationParam(defaultValue = "127.0.0.0/8")
    private String configIpAddressV4LocalhostMasked = "config.ipAddress.v4LocalhostMasked";
    @ConfigurationParam(defaultValue = "0:0:0:0:0:0:0:1")
    private String configIpAddressV6Localhost = "config.ipAddress.v6Localhost";
    @ConfigurationParam(defaultValue = "::1")
    private String configIpAddressV6LocalhostShort = "config.ipAddress.v6LocalhostShort";
    @ConfigurationParam(type = Boolean.class, defaultValue = "false")
    private String coreApnsExpiryMailTechContactEnabled = "config.core.apnsExpiryMailTechContactEnabled";
    /**
     * URL settings in this list default to addresses on the local loopback host; an unset setting
     * returns that default.
     */
    @ConfigurationParam(defaultValue = "https://127.0.0.1/3/device/")
    private String coreAppApplePushServerUrl = "config.core.AppApplePushServerUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/account")
    private String coreAppleDepAccountUrl = "config.core.AppleDepAccountUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/profile/devices")
    private String coreAppleDepAssignProfileUrl = "config.core.AppleDepAssignProfileUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/devices")
    private String coreAppleDepDevicesUrl = "config.core.AppleDepDevicesUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/server/devices")
    private String coreAppleDepFetchDevicesUrl = "config.core.AppleDepFetchDevicesUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/profile")
    private String coreAppleDepProfileUrl = "config.core.AppleDepProfileUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "1000")
    private String coreAppleDepResponseEntryLimit = "config.core.AppleDepResponseEntryLimit";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/session")
    private String coreAppleDepSessionAuthorizationUrl = "config.core.AppleDepSessionAuthorizationUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/devices/sync")
    private String coreAppleDepSyncDevicesUrl = "config.core.AppleDepSyncDevicesUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "3600")
    private String coreAppleDepSyncInterval = "config.core.appleDepSyncInterval";
    @ConfigurationParam(defaultValue = "127.0.0.1")
    private String coreApplePushServerProductionHost = "config.core.ApplePushServerProductionHost";
    @ConfigurationParam(type = Long.class, defaultValue = "2195")
    private String coreApplePushServerProductionPort = "config.core.ApplePushServerProductionPort";
    @ConfigurationParam(type = Long.class, defaultValue = "0")
    private String coreApplePushServerSocketInactivityTimeout = "config.core.ApplePushServerSocketInactivityTimeout";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/VPPServiceConfigSrv")
    private String coreAppleVppServiceConfigUrl = "config.core.AppleVppServiceConfigUrl";
    /**
     * The audit log member settings default to empty text, which readConfiguration returns and
     * keeps like any stored value.
     */
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogAndroidProfileMember = "config.core.auditLogAndroidProfileMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogAppMember = "config.core.auditLogAppMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogAppReputationMember = "config.core.auditLogAppReputationMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogAppleDepDeviceMember = "config.core.auditLogAppleDepDeviceMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogAppleDepProfileMember = "config.core.auditLogAppleDepProfileMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogAppleVppUserMember = "config.core.auditLogAppleVppUserMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogAssignedObjectMember = "config.core.auditLogAssignedObjectMember";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    private String coreAuditLogBatchInterval = "config.core.auditLogBatchInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "1000")
    private String coreAuditLogBatchMaxAmount = "config.core.auditLogBatchMaxAmount";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogClassList = "config.core.auditLogClassList";
    @ConfigurationParam(type = Long.class, defaultValue = "365")
    private String coreAuditLogCleanupInterval = "config.core.auditLogCleanupInterval";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogComplianceCriteriaMember = "config.core.auditLogComplianceCriteriaMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogComplianceCriteriaSetMember = "config.core.auditLogComplianceCriteriaSetMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogComplianceViolationActionMember = "config.core.auditLogComplianceViolationActionMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogCustomerMember = "config.core.auditLogCustomerMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogCustomerPropertyKeys = "config.core.auditLogCustomerPropertyKeys";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogCustomerPropertyMember = "config.core.auditLogCustomerPropertyMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogDeviceGroupMember = "config.core.auditLogDeviceGroupMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogDeviceMember = "config.core.auditLogDeviceMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogDevicePropertyMember = "config.core.auditLogDevicePropertyMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogDevicePropertyTypes = "config.core.auditLogDevicePropertyTypes";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogExternalUserMember = "config.core.auditLogExternalUserMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogInternalUserGroupMember = "config.core.auditLogInternalUserGroupMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogInternalUserMember = "config.core.auditLogInternalUserMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogIosProfileMember = "config.core.auditLogIosProfileMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogManagedDocumentMember = "config.core.auditLogManagedDocumentMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogManagedObjectPropertyMember = "config.core.auditLogManagedObjectPropertyMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogMdmFileMember = "config.core.auditLogMdmFileMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogMdmSystemMember = "config.core.auditLogMdmSystemMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogMdmSystemPropertyKeys = "config.core.auditLogMdmSystemPropertyKeys";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogMdmUserMember = "config.core.auditLogMdmUserMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogMdmUserPropertyMember = "config.core.auditLogMdmUserPropertyMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogSystemMessageMember = "config.core.auditLogSystemMessageMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogTaskbundleMember = "config.core.auditLogTaskbundleMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogTaskbundleTaskMember = "config.core.auditLogTaskbundleTaskMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogTaskbundleTaskPropertyMember = "config.core.auditLogTaskbundleTaskPropertyMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogTransitionMember = "config.core.auditLogTransitionMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogUserPropertyMember = "config.core.auditLogUserPropertyMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogWindesktopProfileMember = "config.core.auditLogWindesktopProfileMember";
    @ConfigurationParam(defaultValue = "")
    private String coreAuditLogWinphoneProfileMember = "config.core.auditLogWinphoneProfileMember";
    @ConfigurationParam
    private String coreBaiduPushApiKey = "config.core.BaiduPushApiKey";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/rest/3.0/push/single_device")
    private String coreBaiduPushServiceUrl = "config.core.BaiduPushServiceUrl";
    @ConfigurationParam(defaultValue = "/ciscoise/mdminfo/")
    private String coreCiscoISEApiPath = "config.core.ciscoISEApiPath";
    @ConfigurationParam(type = Long.class, defaultValue = "100")
    private String coreCiscoISEQuerySize = "config.core.ciscoISEQuerySize";
    @ConfigurationParam(type = Long.class, defaultValue = "3600")
    private String coreComplianceCheckInterval = "config.core.ComplianceCheckInterval";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/messages")
    private String coreDalvavioMessagesUrl = "config.core.dalvavioMessagesUrl";
    @ConfigurationParam(defaultValue = "java:/smc_jpa")
    private String coreDatasourceJndiName = "config.core.DatasourceJndiName";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    private String coreExportedTimeout = "config.core.ExportedTimeout";
    @ConfigurationParam
    private String coreGCMProjectId = "config.core.GCMProjectId";
    /**
     * encrypted keeps the value out of the debug log in readConfiguration; the getter decrypts the
     * kept text on every call.
     */
    @ConfigurationParam(encrypted = true)
    private String coreGCMServerKey = "config.core.GCMServerKey";
    @ConfigurationParam(type = Long.class, defaultValue = "30")
    private String coreHttpConnectTimeout = "config.core.HttpConnectTimeout";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    private String coreHttpProxyActive = "config.core.HttpProxyActive";
    @ConfigurationParam
    private String coreHttpProxyHost = "config.core.HttpProxyHost";
    @ConfigurationParam(encrypted = true)
    private String coreHttpProxyPassword = "config.core.HttpProxyPassword";
    @ConfigurationParam(type = Long.class, defaultValue = "3128")
    private String coreHttpProxyPort = "config.core.HttpProxyPort";
    @ConfigurationParam
    private String coreHttpProxyUser = "config.core.HttpProxyUser";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    private String coreIosMdmDeviceInfoUpdateInterval = "config.core.IosMdmDeviceInfoUpdateInterval";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/search")
    private String coreItunesAppSearchUrl = "config.core.itunesAppSearchUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/lookup")
    private String coreItunesStoreLookupUrl = "config.core.itunesStoreLookupUrl";
    /**
     * defaultNull makes an unset token read as null instead of an empty string.
     */
    @ConfigurationParam(defaultNull = true)
    private String coreLicenseToken = "config.core.LicenseToken";
    @ConfigurationParam
    private String coreLogArchiverArchiveDir = "config.core.LogArchiverArchiveDir";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    private String coreLogArchiverEnabled = "config.core.LogArchiverEnabled";
    @ConfigurationParam(type = Long.class, defaultValue = "10")
    private String coreMaintenanceAmountOfRevisionsToKeep = "config.core.maintenanceAmountOfRevisionsToKeep";
    @ConfigurationParam(type = Long.class, defaultValue = "90")
    private String coreMaintenanceGracePeriodTransitionCleanUp = "config.core.MaintenanceGracePeriodTransitionCleanUp";
    @ConfigurationParam(type = Long.class, defaultValue = "2")
    private String coreMaintenanceTimeHours = "config.core.MaintenanceTimeHours";
    @ConfigurationParam(type = Long.class, defaultValue = "0")
    private String coreMaintenanceTimeMinutes = "config.core.MaintenanceTimeMinutes";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    private String coreManagedButUninstalledTimeout = "config.core.ManagedButUninstalledTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "100")
    private String coreMaxActiveTransitionCount = "config.core.MaxActiveTransitionCount";
    /**
     * The file size defaults are 100 * 1024 * 1024 = 104857600, and likewise 50, 10 and 200 times
     * 1024 * 1024 for the ones below.
     */
    @ConfigurationParam(type = Long.class, defaultValue = "104857600")
    private String coreMaxFilesizeApk = "config.core.maxFilesizeApk";
    @ConfigurationParam(type = Long.class, defaultValue = "104857600")
    private String coreMaxFilesizeBinary = "config.core.maxFilesizeBinary";
    @ConfigurationParam(type = Long.class, defaultValue = "52428800")
    private String coreMaxFilesizeDocument = "config.core.maxFilesizeDocument";
    @ConfigurationParam(type = Long.class, defaultValue = "10485760")
    private String coreMaxFilesizeImport = "config.core.maxFilesizeImport";
    @ConfigurationParam(type = Long.class, defaultValue = "209715200")
    private String coreMaxFilesizeIpa = "config.core.maxFilesizeIpa";
    @ConfigurationParam(type = Long.class, defaultValue = "5")
    private String coreMaxNotifyRetries = "config.core.MaxNotifyRetries";
    @ConfigurationParam(type = Long.class, defaultValue = "5")
    private String coreMaxWaitForExportedRetries = "config.core.MaxWaitForExportedRetries";
    @ConfigurationParam(type = Long.class, defaultValue = "60000")
    private String coreMinApnsTriggerAttemptGap = "config.core.MinApnsTriggerAttemptGap";
    @ConfigurationParam(type = Long.class, defaultValue = "60000")
    private String coreMinAppTriggerAttemptGap = "config.core.MinAppTriggerAttemptGap";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/modelmapper")
    private String coreModelMapperServiceUrl = "config.core.ModelMapperServiceUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/mpns")
    private String coreMpnsUrl = "config.core.mpnsUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    private String coreNotifiedTimeout = "config.core.NotifiedTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "300")
    private String coreNotifyRetryDelay = "config.core.NotifyRetryDelay";
    @ConfigurationParam(type = Long.class, defaultValue = "3650")
    private String corePkiCACertValidityDays = "config.core.PkiCACertValidityDays";
    @ConfigurationParam(type = Long.class, defaultValue = "730")
    private String corePkiRACertValidityDays = "config.core.PkiRACertValidityDays";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    private String coreQueryInterval0 = "config.core.QueryInterval0";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    private String coreQueryInterval11 = "config.core.QueryInterval11";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    private String coreQueryInterval6 = "config.core.QueryInterval6";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    private String coreQueryInterval7 = "config.core.QueryInterval7";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    private String coreQueryInterval8 = "config.core.QueryInterval8";
    @ConfigurationParam(type = Long.class, defaultValue = "1440")
    private String coreResultReceivedTimeout = "config.core.ResultReceivedTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "5")
    private String coreRetryDelayedInterval = "config.core.RetryDelayedInterval";
    /**
     * Same key text as the constant CORE_SMCAAS above.
     */
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    private String coreSMCaaS = "config.core.SMCaaS";
    /**
     * Same key as CORE_SSL_KEYSTORE_PASSWORD; openKeyStore reads that key raw, while
     * getCoreSSLKeyStorePassword goes through readConfiguration and its kept value.
     */
    @ConfigurationParam(encrypted = true)
    private String coreSSLKeyStorePassword = "config.core.SSLKeyStorePassword";
    @ConfigurationParam
    private String coreSamsungSafeVendorKey = "config.core.SamsungSafeVendorKey";
    @ConfigurationParam(type = Long.class, defaultValue = "365")
    private String coreScepClientCertValidityDays = "config.core.scepClientCertValidityDays";
    @ConfigurationParam(defaultValue = "127.0.0.1")
    private String coreServerFqdn = "config.core.ServerFqdn";
    @ConfigurationParam
    private String coreServerSSLCertificateHashes = "config.core.ServerSSLCertificateHashes";
    @ConfigurationParam
    private String coreServerSSLCertificates = "config.core.ServerSSLCertificates";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/license/eval")
    private String coreSmcModuleEvalServerUrl = "config.core.smcModuleEvalServerUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/license/full")
    private String coreSmcModuleFullServerUrl = "config.core.smcModuleFullServerUrl";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/license")
    private String coreSmcModuleLicenseServerUrl = "config.core.smcModuleLicenseServerUrl";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    private String coreSmtpErrorMailsActive = "config.core.SmtpErrorMailsActive";
    @ConfigurationParam(defaultValue = "127.0.0.1")
    private String coreSmtpHost = "config.core.SmtpHost";
    @ConfigurationParam
    private String coreSmtpOriginator = "config.core.SmtpOriginator";
    @ConfigurationParam(encrypted = true)
    private String coreSmtpPassword = "config.core.SmtpPassword";
    @ConfigurationParam
    private String coreSmtpPersonalName = "config.core.SmtpPersonalName";
    @ConfigurationParam(type = Long.class, defaultValue = "25")
    private String coreSmtpPort = "config.core.SmtpPort";
    @ConfigurationParam
    private String coreSmtpUsername = "config.core.SmtpUsername";
    @ConfigurationParam(type = Long.class, defaultValue = "0")
    private String coreSystemMessageLastUpdateTimestamp = "config.systemmessage.lastUpdateTimeStamp";
    @ConfigurationParam(type = Long.class, defaultValue = "24")
    private String coreUsageReportIntervalHours = "config.core.usageReportIntervalHours";
    @ConfigurationParam(type = Long.class, defaultValue = "0")
    private String coreUsageReportLastCall = "config.core.usageReportLastCall";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/usagereport")
    private String coreUsageReportUrl = "config.core.usageReportUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "300")
    private String coreWaitForExportedRetryDelay = "config.core.WaitForExportedRetryDelay";
    @ConfigurationParam(type = Long.class, defaultValue = "10080")
    private String coreWaitsForUserInteractionTimeout = "config.core.WaitsForUserInteractionTimeout";
    @ConfigurationParam
    private String coreWebsiteCaCertificate = "config.core.WebsiteCaCertificate";
    @ConfigurationParam(type = Long.class, defaultValue = "365")
    private String coreWinPhoneCertValidity = "config.core.WinPhoneCertValidity";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    private String coreWinPhoneDalvavioEnrollmentTokenCacheTimeout = "config.core.winPhoneDalvavioEnrollmentTokenCacheTimeout";
    @ConfigurationParam(defaultValue = "https://127.0.0.1/enrollmenttoken")
    private String coreWinPhoneDalvavioEnrollmentTokenUrl = "config.core.winPhoneDalvavioEnrollmentTokenUrl";
    @ConfigurationParam(defaultValue = "/EnrollmentServer")
    private String coreWinPhoneEnrollmentPath = "config.core.WinPhoneEnrollmentPath";
    @ConfigurationParam(defaultValue = "")
    private String coreWinPhonePushClientSecret = "config.core.winPhonePushClientSecret";
    @ConfigurationParam
    private String coreWinPhonePushPFN = "config.core.WinPhonePushPFN";
    @ConfigurationParam(defaultValue = "")
    private String coreWinPhonePushSID = "config.core.winPhonePushSID";
    @ConfigurationParam(defaultValue = "")
    private String customSmcAppTitle = "config.core.customSmcAppTitle";
    @ConfigurationParam(type = Boolean.class, defaultValue = "false")
    private String customSmcAppTitleActivated = "config.core.customSmcAppTitleActivated";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    private String easActiveSyncIdResolverEnabled = "config.eas.activeSyncIdResolverEnabled";
    @ConfigurationParam
    private String easActiveSyncUsernameProperty = "config.eas.activeSyncUsernameProperty";
    @ConfigurationParam
    private String easExchangeUrl = "config.eas.exchangeUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "3600")
    private String easReapMaxCacheListTime = "config.eas.reapMaxCacheListTime";
    @ConfigurationParam(type = Long.class, defaultValue = "3600")
    private String easReapMaxResolveCacheTime = "config.eas.reapMaxResolveCacheTime";
    @ConfigurationParam(type = Long.class, defaultValue = "300")
    private String easReapRefreshListInterval = "config.eas.reapRefreshListInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "600")
    private String easReapResolveCacheTime = "config.eas.reapResolveCacheTime";
    @ConfigurationParam(defaultValue = "en")
    private String emailExceptionsLocale = "config.email.exceptionsLocale";
    /**
     * Recipients may be separated by semicolons or commas; getEmailExceptionsRecipients accepts
     * both.
     */
    @ConfigurationParam
    private String emailExceptionsRecipients = "config.core.EmailExceptionsRecipients";
    @ConfigurationParam(type = Long.class, defaultValue = "1")
    private String errorMailerHighThreshold = "config.errorMailer.highThreshold";
    @ConfigurationParam(type = Long.class, defaultValue = "3600000")
    private String errorMailerListResetInterval = "config.errorMailer.listResetInterval";
    @ConfigurationParam(type = Long.class, defaultValue = "100")
    private String errorMailerListSize = "config.errorMailer.listSize";
    @ConfigurationParam(type = Long.class, defaultValue = "100")
    private String errorMailerLowThreshold = "config.errorMailer.lowThreshold";
    @ConfigurationParam(type = Long.class, defaultValue = "10")
    private String errorMailerMediumThreshold = "config.errorMailer.mediumThreshold";
    @ConfigurationParam(defaultValue = "")
    private String guiAboutDocumentationLink = "config.gui.aboutDocumentationLink";
    @ConfigurationParam(defaultValue = "")
    private String guiAboutKnowledgeBase = "config.gui.aboutKnowledgeBase";
    @ConfigurationParam(defaultValue = "")
    private String guiAboutTwitterLink = "config.gui.aboutTwitterLink";
    @ConfigurationParam(defaultValue = "")
    private String guiAboutUserVoice = "config.gui.aboutUserVoice";
    @ConfigurationParam(defaultValue = "")
    private String guiWebserviceDocsLink = "config.gui.webserviceDocsLink";
    @ConfigurationParam
    private String coreSseLicense = "config.core.SseLicense";
    /**
     * Returned as one string; unlike the list settings it is not split in this class.
     */
    @ConfigurationParam
    private String guiAccessIpWhitelist = "config.gui.AccessIPWhitelist";
    @ConfigurationParam(defaultValue = "")
    private String guiDevicePropertyKeysShowStatusOnly = "config.gui.devicePropertyKeysShowStatusOnly";
    @ConfigurationParam
    private String guiDevicePropertyTemplate = "config.gui.DevicePropertyTemplate";
    @ConfigurationParam(defaultValue = "")
    private String guiHelpLink = "config.gui.helpLink";
    @ConfigurationParam(type = Long.class, defaultValue = "1800")
    private String guiSessionTimeout = "config.gui.SessionTimeout";
    @ConfigurationParam(type = Boolean.class, defaultValue = "false")
    private String guiSomeSettingsModifiableByMtaOnly = "config.gui.someSettingsModifiableByMtaOnly";
    @ConfigurationParam(defaultValue = "UTC")
    private String guiTimezoneForDisplay = "config.gui.timezoneForDisplay";
    @ConfigurationParam
    private String iosClientNativeUrl = "config.core.iosClientNativeUrl";
    @ConfigurationParam
    private String iosClientUrl = "config.core.iosClientUrl";
    @ConfigurationParam
    private String iosSseId = "config.app.iosSseId";
    @ConfigurationParam
    private String iosSseTitle = "config.app.iosSseTitle";
    @ConfigurationParam
    private String iosSseUrl = "config.app.iosSseUrl";
    @ConfigurationParam
    private String iosSswId = "config.app.iosSswId";
    @ConfigurationParam
    private String iosSswTitle = "config.app.iosSswTitle";
    @ConfigurationParam
    private String iosSswUrl = "config.app.iosSswUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "10")
    private String maxCustomerForExtendedLogDownload = "config.core.maxCustomerForExtendedLogDownload";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    private String nacMtaConfigured = "config.nac.mtaConfigured";
    @ConfigurationParam(type = Long.class, defaultValue = "60")
    private String nacRefreshListInterval = "config.nac.refreshListInterval";
    @ConfigurationParam(defaultValue = "/smc/passwordreset")
    private String passwordResetServletUrl = "config.core.passwordResetServletUrl";
    /**
     * The default keeps the %FQDN% token as plain text; getPasswordResetServletUrlForSsp returns
     * it without replacing it.
     */
    @ConfigurationParam(defaultValue = "https://%FQDN%/ssp/passwordreset")
    private String passwordResetServletUrlForSsp = "config.ssp.passwordResetServletUrl";
    @ConfigurationParam(type = Long.class, defaultValue = "3600")
    private String rsAuthTokenValidity = "config.rs.authTokenValidity";
    @ConfigurationParam
    private String sspAccessIpWhitelist = "config.ssp.AccessIPWhitelist";
    @ConfigurationParam
    private String sspDefaultCustomer = "config.ssp.defaultCustomer";
    @ConfigurationParam(defaultValue = "")
    private String sspDesktopHelpLink = "config.ssp.desktopHelpLink";
    @ConfigurationParam(type = Long.class, defaultValue = "10")
    private String sspDeviceListPollInterval = "config.ssp.deviceListPollInterval";
    @ConfigurationParam(defaultValue = "")
    private String sspMobileHelpLink = "config.ssp.mobileHelpLink";
    @ConfigurationParam(type = Boolean.class, defaultValue = "0")
    private String sspPasswordResetOnLoginPage = "config.ssp.resetPasswordOnLoginPage";
    @ConfigurationParam
    private String sspPreselectedCustomer = "config.ssp.preselectedCustomer";
    @ConfigurationParam(type = Long.class, defaultValue = "1800")
    private String sspSessionTimeout = "config.ssp.SessionTimeout";
    @ConfigurationParam(type = Long.class, defaultValue = "60000")
    private String transitionStateCheckInterval = "config.core.transitionStateCheckInterval";
    @ConfigurationParam
    private String winPhoneClientUrl = "config.core.winPhoneClientUrl";

    /**
     * Shared by all instances; the settings' values are only logged at debug level and only for
     * settings that allow it.
     */
    private static final Logger LOGGER = Logger.getLogger(MdmSystemConfiguration.class);

    /**
     * Used both to join list settings on write and to split them on read, so list entries must not
     * contain a comma.
     */
    private static final String LIST_SEPARATOR = ",";

    /**
     * Qualifier of the configuration as injected into beans that are no EJBs.
     */
    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.TYPE})
    public @interface MDMConfig
    {
    }

    /**
     * Container-managed persistence context; the lookups and writes below run in the current
     * container transaction.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Used to hand out the container proxy of this bean in produceMdmConfig.
     */
    @Resource
    private SessionContext sessionContext;

    /**
     * Infinispan container looked up by JNDI name; the licence values read by the getTransitions
     * methods live in its caches, not in the table.
     */
    @Resource(lookup = "java:jboss/infinispan/container/mdmSystem")
    private CacheContainer mdmSystemCacheContainer;

    /**
     * Lets setConfiguration run code after the current transaction commits or rolls back.
     */
    @Resource
    private TransactionSynchronizationRegistry txRegistry;

    // Setting key -> field holding it, built once at startup.
    private Map<String, Field> fieldByKeystring;

    // Setting key -> value read (or defaulted) last; a change through setConfiguration drops it.
    private final Map<String, Object> valueByKeystring = new ConcurrentHashMap<>();

    @PostConstruct
    public void init()
    {
        // Built from scratch here; the field values read by reflection are the key strings of the
        // field initializers, which have already run when PostConstruct fires.
        fieldByKeystring = new ConcurrentHashMap<>();
        for (Field f : MdmSystemConfiguration.class.getDeclaredFields())
        {
            // Only annotated fields count, so the constants and the injected members stay out of
            // the map.
            if (f.getAnnotation(ConfigurationParam.class) != null)
            {
                try
                {
                    // On a duplicate key one field replaces the other in the map, in an order the
                    // reflection API does not fix, and a fatal message is logged; startup goes on.
                    if (fieldByKeystring.put((String) f.get(this), f) != null)
                    {
                        LOGGER.fatal("duplicate key for mdmsystem entry " + f.get(this));
                    }
                }
                catch (IllegalAccessException e)
                {
                    LOGGER.fatal("cannot access field", e);
                }
            }
        }
        // Runs after the map is filled because the getters below look their keys up in it and
        // would read null before. The authenticator gets the host, port and credentials read now,
        // and setDefault installs it for the whole JVM.
        if (Boolean.TRUE.equals(getCoreHttpProxyActive()) && StringUtils.isNotEmpty(getCoreHttpProxyUser()))
        {
            try
            {
                // The password comes decrypted from its getter; a missing one becomes an empty
                // char array.
                Authenticator.setDefault(new HttpProxyAuthenticator(getCoreHttpProxyHost(), getCoreHttpProxyPort(),
                    getCoreHttpProxyUser(), StringUtils.defaultString(getCoreHttpProxyPassword()).toCharArray()));
            }
            catch (Exception e)
            {
                // Any failure is logged and startup continues without installing the
                // authenticator.
                LOGGER.error("could not set the proxy authenticator", e);
            }
        }
    }

    @Produces
    @MDMConfig
    public MdmSystemConfiguration produceMdmConfig()
    {
        // Returns the container's business proxy rather than this instance, so CDI beans using the
        // MDMConfig qualifier still go through the container's locking and transactions.
        return sessionContext.getBusinessObject(MdmSystemConfiguration.class);
    }

    /**
     * The value of the setting with the given key: the stored one, else the annotation's default
     * (null where the annotation says defaultNull). Values of type Long and Boolean are converted.
     */
    @SuppressWarnings("unchecked")
    protected <X> X readConfiguration(String key)
    {
        // A kept value answers at once, without the database or the annotation.
        Object value = valueByKeystring.get(key);
        if (value != null)
        {
            return (X) value;
        }
        Field field = fieldByKeystring.get(key);
        // A key with no annotated field is no setting of this class and reads as null without
        // touching the database.
        if (field == null)
        {
            return null;
        }
        ConfigurationParam config = field.getAnnotation(ConfigurationParam.class);
        String configured;
        // Records whether the table answered; a value built from the default after a database
        // error is returned but not kept, so the next call tries the table again.
        boolean readFromStore = true;
        try
        {
            configured = findByParamKey(key);
        }
        catch (PersistenceException e)
        {
            LOGGER.error("could not read config \"" + key + "\"", e);
            configured = null;
            readFromStore = false;
        }
        // A missing row, a null value and an empty value are all treated alike. With defaultNull
        // the method returns before the default and keeps nothing, so such a setting queries the
        // table on every call until a value is stored.
        if (StringUtils.isEmpty(configured))
        {
            if (config.defaultNull())
            {
                return null;
            }
            configured = config.defaultValue();
            // A required setting with neither value nor default only logs; the empty text still
            // goes on to conversion, where a Long setting becomes null.
            if (StringUtils.isEmpty(configured) && config.required())
            {
                LOGGER.fatal("required configuration \"" + key + "\" is missing");
            }
        }
        try
        {
            // Example for coreHttpProxyPort with no row: configured becomes "3128", Long.valueOf
            // gives 3128 and that Long is kept. A stored " 8080 " is trimmed to 8080 first; empty
            // text gives null.
            if (config.type().equals(Long.class))
            {
                value = StringUtils.isEmpty(configured) ? null : Long.valueOf(configured.trim());
            }
            else if (config.type().equals(Boolean.class))
            {
                // Boolean conversion is left to BooleanParser.isValueTrue, for stored text and
                // defaults alike.
                value = BooleanParser.isValueTrue(configured);
            }
            else
            {
                value = configured;
            }
        }
        catch (NumberFormatException e)
        {
            // Text that is no number is logged together with its value and read as null; nothing
            // is kept, so the next call parses it again.
            LOGGER.fatal("cannot read config \"" + key + "\": \"" + configured + "\" is no number", e);
            return null;
        }
        // Settings marked encrypted or with logConfig false never reach the debug log; the logged
        // text is the raw one, before conversion.
        if (config.logConfig() && !config.encrypted())
        {
            LOGGER.debug("setting config \"" + key + "\" to \"" + configured + "\"");
        }
        // Null results are never kept, which ConcurrentHashMap would refuse anyway. Defaults are
        // kept like stored values when the table answered, so a row changed in the table without
        // setConfiguration is not seen while its kept value stands.
        if (value != null && readFromStore)
        {
            valueByKeystring.put(key, value);
        }
        return (X) value;
    }

    /**
     * The stored value of the given key, read from the database without default; null if none.
     */
    protected String getByParamKey(String paramKey)
    {
        // Unlike readConfiguration, nothing is kept and no default applies; a database error is
        // logged at debug level only and reads as null, just like a missing row.
        try
        {
            return findByParamKey(paramKey);
        }
        catch (PersistenceException e)
        {
            LOGGER.debug("could not read config \"" + paramKey + "\"", e);
            return null;
        }
    }

    // The stored value of the given key; a database error is passed on.
    private String findByParamKey(String paramKey)
    {
        // Takes the first row when the query returns several, while setConfiguration refuses to
        // write in that case; a database error is passed on to the caller.
        TypedQuery<MdmSystem> tq = em.createNamedQuery(MdmSystem.NQ_GET_BY_NAME, MdmSystem.class);
        tq.setParameter("param1", paramKey);
        List<MdmSystem> list = tq.getResultList();
        return list.isEmpty() ? null : list.get(0).getValue();
    }

    /**
     * Stores a setting, creating its row when missing, and drops the value read before.
     */
    public void setConfiguration(String paramKey, String value, String modifier)
            throws PersistenceOperationException, ConcurrentModificationException, NonUniqueException
    {
        try
        {
            TypedQuery<MdmSystem> tq = em.createNamedQuery(MdmSystem.NQ_GET_BY_NAME, MdmSystem.class);
            tq.setParameter("param1", paramKey);
            List<MdmSystem> list = tq.getResultList();
            // Several rows for one key stop the write with NonUniqueException before anything
            // changes.
            if (list.size() > 1)
            {
                throw new NonUniqueException("more than one entry for \"" + paramKey + "\"");
            }
            MdmSystem mdmSystem;
            if (list.isEmpty())
            {
                // A new row records the modifier as its inserter, an existing one as its updater;
                // both get the new value text, which may be null.
                mdmSystem = new MdmSystem();
                mdmSystem.setParamKey(paramKey);
                mdmSystem.setInsertedBy(modifier);
                mdmSystem.setValue(value);
                em.persist(mdmSystem);
            }
            else
            {
                mdmSystem = list.get(0);
                mdmSystem.setUpdatedBy(modifier);
                mdmSystem.setValue(value);
            }
            // Flushing now sends the insert or update inside this try, so a version conflict or
            // database error surfaces here and is turned into a checked exception below instead of
            // at commit.
            em.flush();
            // The entry is dropped again once the transaction ends, whatever its outcome, because
            // a read between this call and the end may have kept a value: the new one that a
            // rollback discards, or the old one read in another transaction.
            txRegistry.registerInterposedSynchronization(new Synchronization()
            {
                @Override
                public void beforeCompletion()
                {
                }

                @Override
                public void afterCompletion(int status)
                {
                    // The status is not checked; commit and rollback both drop the entry.
                    valueByKeystring.remove(paramKey);
                }
            });
        }
        catch (OptimisticLockException e)
        {
            // OptimisticLockException is a PersistenceException, so this catch must come before
            // the general one for version conflicts to become ConcurrentModificationException.
            throw new ConcurrentModificationException("concurrent change of \"" + paramKey + "\"", e);
        }
        catch (PersistenceException e)
        {
            throw new PersistenceOperationException("could not store \"" + paramKey + "\"", e);
        }
        finally
        {
            // Dropped at once in every case, even on failure, so readers of this bean go to the
            // table from now on.
            valueByKeystring.remove(paramKey);
        }
    }

    /**
     * Stores a secret setting; its value does not go into the log.
     */
    public void setConfiguration(String paramKey, String value, String modifier, boolean secret)
            throws PersistenceOperationException, ConcurrentModificationException, NonUniqueException
    {
        // Values that are not secret are logged at info level here; the delegated call logs
        // nothing itself.
        if (!secret)
        {
            LOGGER.info("setting config \"" + paramKey + "\" to \"" + value + "\"");
        }
        setConfiguration(paramKey, value, modifier);
    }

    /**
     * Stores a list setting as its comma separated entries.
     */
    public void setConfiguration(String paramKey, List<String> value, String modifier)
            throws PersistenceOperationException, ConcurrentModificationException, NonUniqueException
    {
        // A null list stores null; otherwise the entries are joined with commas, so [a, b] becomes
        // "a,b", which splitList turns back into the same entries as long as none contains a comma
        // or surrounding blanks.
        setConfiguration(paramKey, value == null ? null : String.join(LIST_SEPARATOR, value), modifier);
    }

    /**
     * The stored value of the given key, read from the database without default.
     */
    public String getTransitionState(String paramKey)
    {
        // Read from the table on every call, with no default and nothing kept, so a stored change
        // is seen by the next call.
        return getByParamKey(paramKey);
    }

    public byte[] getCoreAuditLogKeyAsByteArray()
    {
        // Null when the entry is missing or empty or cannot be decrypted; the raw entry bypasses
        // readConfiguration, so the key never enters the kept values or the log.
        return decryptToBytes(getByParamKey(CORE_AUDIT_LOG_KEY));
    }

    public byte[] getCoreAuditLogChecksumKeyAsByteArray()
    {
        return decryptToBytes(getByParamKey(CORE_AUDIT_LOG_CHECKSUM_KEY));
    }

    public boolean isCoreAuditLogKeySet()
    {
        // Tests only that an entry exists, not that it decrypts.
        return StringUtils.isNotEmpty(getByParamKey(CORE_AUDIT_LOG_KEY));
    }

    public boolean isCoreAuditLogChecksumKeySet()
    {
        return StringUtils.isNotEmpty(getByParamKey(CORE_AUDIT_LOG_CHECKSUM_KEY));
    }

    public KeyStore getEasSslTruststore()
    {
        // The store and password keys are given as literals; openKeyStore reads both from the
        // table on each call.
        return openKeyStore("config.eas.sslTruststore", "config.eas.sslTruststorePassword");
    }

    public char[] getEasSslTruststorePwd()
    {
        // decrypt returns the stored text unchanged when it cannot be decrypted, and a missing
        // password becomes an empty array.
        return StringUtils.defaultString(decrypt(getByParamKey("config.eas.sslTruststorePassword"))).toCharArray();
    }

    /**
     * The address of the SME servlet on the customer's server name (or the server's).
     */
    public String getCoreSmeServletUrl(String customerFqdn)
    {
        return "https://" + getCustomerizedServerUrl(customerFqdn) + "/smc/sme";
    }

    private byte[] getAesKeyData()
    {
        // The key material is the UTF-8 bytes of the init timestamp followed by those of the
        // licence id reversed; a timestamp "12" and a licence id "ab" give the bytes of "12ba". A
        // missing entry contributes no bytes.
        byte[] s1 = StringUtils.defaultString(getByParamKey(PROPS_CORE_INIT_TIMESTAMP)).getBytes(StandardCharsets.UTF_8);
        byte[] s2 = StringUtils.reverse(StringUtils.defaultString(getByParamKey(PROPS_CORE_LICENSE_ID))).getBytes(StandardCharsets.UTF_8);
        // copyOf makes room for both parts and keeps the first; arraycopy then fills the tail with
        // the second.
        byte[] keyData = Arrays.copyOf(s1, s1.length + s2.length);
        System.arraycopy(s2, 0, keyData, s1.length, s2.length);
        return keyData;
    }

    private static byte[] sha256(byte[] data)
    {
        try
        {
            // A new MessageDigest on each call, since an instance keeps internal state and must
            // not be shared between the threads this bean runs in parallel. Every Java platform
            // has SHA-256, so the null branch is not reached in practice.
            return MessageDigest.getInstance("SHA-256").digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            LOGGER.error("could not create SHA-256 key", e);
            return null;
        }
    }

    private byte[] decryptToBytes(String encrypted)
    {
        if (StringUtils.isEmpty(encrypted))
        {
            return null;
        }
        // The system key from generateAesKey and the init vector from getAesInitVector are passed
        // to AES.decodeAndDecrypt along with the stored text.
        byte[] key = generateAesKey();
        try
        {
            return AES.decodeAndDecrypt(encrypted, key, getAesInitVector());
        }
        catch (DecryptionException e)
        {
            // A failed decryption is logged without the input and reads as null.
            LOGGER.error("could not decrypt a setting", e);
            return null;
        }
        finally
        {
            // The key bytes are overwritten with zeros after use, on success and failure alike, so
            // the key does not stay in memory.
            Arrays.fill(key, (byte) 0);
        }
    }

    private String decrypt(String encrypted)
    {
        byte[] plain = decryptToBytes(encrypted);
        // Falls back to the input itself when decryptToBytes gives null, so null stays null and
        // text that does not decrypt is passed through unchanged.
        return plain == null ? encrypted : new String(plain, StandardCharsets.UTF_8);
    }

    private KeyStore openKeyStore(String keyStoreKey, String passwordKey)
    {
        // The store is kept in the table as Base64 text; the MIME decoder also accepts line breaks
        // inside it.
        String keyStoreB64 = getByParamKey(keyStoreKey);
        if (StringUtils.isEmpty(keyStoreB64))
        {
            return null;
        }
        try
        {
            // Always loaded as a JKS store, with the password taken from the second key and
            // decrypted; a missing password loads with an empty one.
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(keyStoreB64)),
                StringUtils.defaultString(decrypt(getByParamKey(passwordKey))).toCharArray());
            return keyStore;
        }
        catch (Exception e)
        {
            // Any failure, from bad Base64 text to a wrong password, is logged and gives null.
            LOGGER.error("could not open key store \"" + keyStoreKey + "\"", e);
            return null;
        }
    }

    private static List<String> splitList(String value)
    {
        // Splits on commas, trims each entry and drops blank ones; null or empty input gives an
        // empty list, never null. For example "a, ,b " gives [a, b].
        List<String> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(value))
        {
            for (String entry : value.split(LIST_SEPARATOR))
            {
                if (StringUtils.isNotBlank(entry))
                {
                    list.add(entry.trim());
                }
            }
        }
        return list;
    }

    /**
     * The 32 byte system key: SHA-256 of the init timestamp followed by the reversed licence id.
     */
    public byte[] generateAesKey()
    {
        // Depends only on the two stored entries read by getAesKeyData, so changing either one
        // changes the key, and text encrypted before no longer matches it.
        return sha256(getAesKeyData());
    }

    /**
     * A key per customer: SHA-256 of the system key data followed by the customer id as eight
     * big-endian bytes.
     */
    public byte[] generateCustomerSpecificKey(Long customerId)
    {
        byte[] aesKeyData = getAesKeyData();
        // Eight zero bytes are appended and then overwritten from the end. For customerId 258, i =
        // 0 writes 258 & 0xFF = 2 into the last byte, i = 1 writes (258 >>> 8) & 0xFF = 1 into the
        // one before, and the other six stay 0. customerId is unboxed, so it must not be null.
        byte[] customerSpecificKey = Arrays.copyOf(aesKeyData, aesKeyData.length + 8);
        for (int i = 0; i < 8; i++)
        {
            customerSpecificKey[(customerSpecificKey.length - 1) - i] = (byte) ((customerId >>> (8 * i)) & 0xFF);
        }
        return sha256(customerSpecificKey);
    }

    /**
     * The legacy init vector: the first 16 bytes of SHA-256 of the UTF-8 licence id.
     */
    public byte[] getAesInitVector()
    {
        // Read raw, not through readConfiguration; without a licence id there is no init vector
        // and null is returned.
        String licenseId = getByParamKey(PROPS_CORE_LICENSE_ID);
        if (licenseId == null)
        {
            return null;
        }
        byte[] digest = sha256(licenseId.getBytes(StandardCharsets.UTF_8));
        // 16 bytes is the AES block size, hence the cut; null when hashing failed.
        return digest == null ? null : Arrays.copyOf(digest, 16);
    }

    public String getAndroidClientPlaystoreUrl()
    {
        return readConfiguration(androidClientPlaystoreUrl);
    }

    public String getAndroidSmsecId()
    {
        return readConfiguration(androidSmsecId);
    }

    public String getAndroidSmsecTitle()
    {
        return readConfiguration(androidSmsecTitle);
    }

    public String getAndroidSmsecUrl()
    {
        return readConfiguration(androidSmsecUrl);
    }

    public String getAndroidSseId()
    {
        return readConfiguration(androidSseId);
    }

    public String getAndroidSseTitle()
    {
        return readConfiguration(androidSseTitle);
    }

    public String getAndroidSseUrl()
    {
        return readConfiguration(androidSseUrl);
    }

    public String getAndroidSswId()
    {
        return readConfiguration(androidSswId);
    }

    public String getAndroidSswTitle()
    {
        return readConfiguration(androidSswTitle);
    }

    public String getAndroidSswUrl()
    {
        return readConfiguration(androidSswUrl);
    }

    public Long getClusterOrphanedTransitionCheckInterval()
    {
        // Long getters return the Long as read; since every Long setting has a numeric default,
        // null only comes from stored text that is no number.
        return readConfiguration(clusterOrphanedTransitionCheckInterval);
    }

    public String getCoreAppApplePushServerUrl()
    {
        return readConfiguration(coreAppApplePushServerUrl);
    }

    public String getCoreAppleDepAccountUrl()
    {
        return readConfiguration(coreAppleDepAccountUrl);
    }

    public String getCoreAppleDepAssignProfileUrl()
    {
        return readConfiguration(coreAppleDepAssignProfileUrl);
    }

    public String getCoreAppleDepDevicesUrl()
    {
        return readConfiguration(coreAppleDepDevicesUrl);
    }

    public String getCoreAppleDepFetchDevicesUrl()
    {
        return readConfiguration(coreAppleDepFetchDevicesUrl);
    }

    public String getCoreAppleDepProfileUrl()
    {
        return readConfiguration(coreAppleDepProfileUrl);
    }

    public int getCoreAppleDepResponseEntryLimit()
    {
        // The explicit <Long> sets the generic result type; without it the call would be typed
        // Object and intValue would not compile. intValue keeps only the low 32 bits of a larger
        // number.
        return this.<Long>readConfiguration(coreAppleDepResponseEntryLimit).intValue();
    }

    public String getCoreAppleDepSessionAuthorizationUrl()
    {
        return readConfiguration(coreAppleDepSessionAuthorizationUrl);
    }

    public String getCoreAppleDepSyncDevicesUrl()
    {
        return readConfiguration(coreAppleDepSyncDevicesUrl);
    }

    public String getCoreApplePushServerProductionHost()
    {
        return readConfiguration(coreApplePushServerProductionHost);
    }

    public int getCoreApplePushServerProductionPort()
    {
        return this.<Long>readConfiguration(coreApplePushServerProductionPort).intValue();
    }

    public Long getCoreApplePushServerSocketInactivityTimeout()
    {
        return readConfiguration(coreApplePushServerSocketInactivityTimeout);
    }

    public String getCoreAppleVppServiceConfigUrl()
    {
        return readConfiguration(coreAppleVppServiceConfigUrl);
    }

    public String getCoreBaiduPushApiKey()
    {
        return readConfiguration(coreBaiduPushApiKey);
    }

    public String getCoreBaiduPushServiceUrl()
    {
        return readConfiguration(coreBaiduPushServiceUrl);
    }

    public Long getCoreComplianceCheckInterval()
    {
        return readConfiguration(coreComplianceCheckInterval);
    }

    public String getCoreDatasourceJndiName()
    {
        return readConfiguration(coreDatasourceJndiName);
    }

    public Long getCoreExportedTimeout()
    {
        return readConfiguration(coreExportedTimeout);
    }

    public Long getGuiSessionTimeout()
    {
        return readConfiguration(guiSessionTimeout);
    }

    public Long getSspSessionTimeout()
    {
        return readConfiguration(sspSessionTimeout);
    }

    public String getCoreGCMProjectId()
    {
        return readConfiguration(coreGCMProjectId);
    }

    public String getCoreGCMServerKey()
    {
        // Read through readConfiguration, where encrypted = true keeps it out of the debug log;
        // the kept value is the encrypted text, so every call decrypts again.
        return decrypt(readConfiguration(coreGCMServerKey));
    }

    /**
     * The proxy for outgoing connections, or no proxy while the proxy is switched off.
     */
    public Proxy getCoreHttpProxy()
    {
        // Both a true active flag and a non-empty host are needed; the port then comes from
        // coreHttpProxyPort, which is 3128 when unset.
        if (!Boolean.TRUE.equals(getCoreHttpProxyActive()) || StringUtils.isEmpty(getCoreHttpProxyHost()))
        {
            return Proxy.NO_PROXY;
        }
        // The Integer port is unboxed here, and InetSocketAddress tries to resolve the host name
        // when the address is built.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getCoreHttpProxyHost(), getCoreHttpProxyPort()));
    }

    public Boolean getCoreHttpProxyActive()
    {
        return readConfiguration(coreHttpProxyActive);
    }

    public String getCoreHttpProxyHost()
    {
        return readConfiguration(coreHttpProxyHost);
    }

    public Integer getCoreHttpProxyPort()
    {
        Long port = readConfiguration(coreHttpProxyPort);
        // Integer rather than int, so a stored port that is no number reads as null instead of
        // failing here.
        return port == null ? null : port.intValue();
    }

    public Long getCoreIosMdmDeviceInfoUpdateInterval()
    {
        return readConfiguration(coreIosMdmDeviceInfoUpdateInterval);
    }

    public String getCoreLogArchiverArchiveDir()
    {
        return readConfiguration(coreLogArchiverArchiveDir);
    }

    public Boolean getCoreLogArchiverEnabled()
    {
        return readConfiguration(coreLogArchiverEnabled);
    }

    public Long getCoreMaintenanceGracePeriodTransitionCleanUp()
    {
        return readConfiguration(coreMaintenanceGracePeriodTransitionCleanUp);
    }

    public int getCoreMaintenanceTimeHours()
    {
        return this.<Long>readConfiguration(coreMaintenanceTimeHours).intValue();
    }

    public int getCoreMaintenanceTimeMinutes()
    {
        return this.<Long>readConfiguration(coreMaintenanceTimeMinutes).intValue();
    }

    public Long getCoreManagedButUninstalledTimeout()
    {
        return readConfiguration(coreManagedButUninstalledTimeout);
    }

    public int getCoreMaxActiveTransitionCount()
    {
        return this.<Long>readConfiguration(coreMaxActiveTransitionCount).intValue();
    }

    public int getCoreMaxNotifyRetries()
    {
        return this.<Long>readConfiguration(coreMaxNotifyRetries).intValue();
    }

    public int getCoreMaxWaitForExportedRetries()
    {
        return this.<Long>readConfiguration(coreMaxWaitForExportedRetries).intValue();
    }

    public Long getCoreMinApnsTriggerAttemptGap()
    {
        return readConfiguration(coreMinApnsTriggerAttemptGap);
    }

    public Long getCoreMinAppTriggerAttemptGap()
    {
        return readConfiguration(coreMinAppTriggerAttemptGap);
    }

    public String getCoreModelMapperServiceUrl()
    {
        return readConfiguration(coreModelMapperServiceUrl);
    }

    public Long getCoreNotifiedTimeout()
    {
        return readConfiguration(coreNotifiedTimeout);
    }

    public Long getCoreNotifyRetryDelay()
    {
        return readConfiguration(coreNotifyRetryDelay);
    }

    public int getCorePkiCACertValidityDays()
    {
        return this.<Long>readConfiguration(corePkiCACertValidityDays).intValue();
    }

    public int getCorePkiRACertValidityDays()
    {
        return this.<Long>readConfiguration(corePkiRACertValidityDays).intValue();
    }

    public Long getCoreQueryInterval0()
    {
        return readConfiguration(coreQueryInterval0);
    }

    public Long getCoreQueryInterval11()
    {
        return readConfiguration(coreQueryInterval11);
    }

    public Long getCoreQueryInterval6()
    {
        return readConfiguration(coreQueryInterval6);
    }

    public Long getCoreQueryInterval7()
    {
        return readConfiguration(coreQueryInterval7);
    }

    public Long getCoreQueryInterval8()
    {
        return readConfiguration(coreQueryInterval8);
    }

    public Long getCoreResultReceivedTimeout()
    {
        return readConfiguration(coreResultReceivedTimeout);
    }

    public Long getCoreRetryDelayedInterval()
    {
        return readConfiguration(coreRetryDelayedInterval);
    }

    public Boolean getCoreSMCaaS()
    {
        return readConfiguration(coreSMCaaS);
    }

    public KeyStore getCoreSSLKeyStoreKeyStore()
    {
        // The same key strings as CORE_SSL_KEYSTORE and CORE_SSL_KEYSTORE_PASSWORD; the store is
        // decoded anew on every call.
        return openKeyStore("config.core.SSLKeyStore", "config.core.SSLKeyStorePassword");
    }

    public String getCoreSSLKeyStorePassword()
    {
        // The same key that getCoreSSLKeyStoreKeyStore reads raw, here through readConfiguration
        // and its kept value, then decrypted.
        return decrypt(readConfiguration(coreSSLKeyStorePassword));
    }

    public KeyStore getCoreSSLTrustStoreKeyStore()
    {
        return openKeyStore("config.core.SSLTrustStore", "config.core.SSLTrustStorePassword");
    }

    public String getCoreSamsungSafeVendorKey()
    {
        return readConfiguration(coreSamsungSafeVendorKey);
    }

    public String getCoreServerFqdn()
    {
        return readConfiguration(coreServerFqdn);
    }

    public String getCoreServerSSLCertificateHashes()
    {
        return readConfiguration(coreServerSSLCertificateHashes);
    }

    public List<String> getCoreServerSSLCertificates()
    {
        // Each comma separated entry becomes one list element; an unset setting gives an empty
        // list.
        return splitList(readConfiguration(coreServerSSLCertificates));
    }

    public Boolean getCoreSmtpErrorMailsActive()
    {
        return readConfiguration(coreSmtpErrorMailsActive);
    }

    public String getCoreSmtpHost()
    {
        return readConfiguration(coreSmtpHost);
    }

    public String getCoreSmtpOriginator()
    {
        return readConfiguration(coreSmtpOriginator);
    }

    public String getCoreSmtpPassword()
    {
        return readConfiguration(coreSmtpPassword);
    }

    public String getCoreSmtpPersonalName()
    {
        return readConfiguration(coreSmtpPersonalName);
    }

    public Integer getCoreSmtpPort()
    {
        // Integer so that a stored port that is no number reads as null; the default is 25.
        Long port = this.<Long>readConfiguration(coreSmtpPort);
        return port == null ? null : port.intValue();
    }

    public String getCoreSmtpUsername()
    {
        return readConfiguration(coreSmtpUsername);
    }

    public Long getCoreSystemMessageLastUpdateTimestamp()
    {
        return readConfiguration(coreSystemMessageLastUpdateTimestamp);
    }

    public Long getCoreWaitForExportedRetryDelay()
    {
        return readConfiguration(coreWaitForExportedRetryDelay);
    }

    public Long getCoreWaitsForUserInteractionTimeout()
    {
        return readConfiguration(coreWaitsForUserInteractionTimeout);
    }

    public String getCoreWebsiteCaCertificate()
    {
        return readConfiguration(coreWebsiteCaCertificate);
    }

    public int getCoreWinPhoneCertValidity()
    {
        // Narrowed to int; the default is 365.
        return this.<Long>readConfiguration(coreWinPhoneCertValidity).intValue();
    }

    /**
     * The Windows enrollment address on the customer's server name (or the server's).
     */
    public String getCoreWinPhoneEnrollmentUrl(String customerFqdn)
    {
        // The path is appended directly, so it needs its own leading slash, as the default
        // /EnrollmentServer has.
        return "https://" + getCustomerizedServerUrl(customerFqdn) + readConfiguration(coreWinPhoneEnrollmentPath);
    }

    public String getCoreWinPhonePushPFN()
    {
        return readConfiguration(coreWinPhonePushPFN);
    }

    /**
     * The customer's own server name when it has one, else the server's.
     */
    public String getCustomerizedServerUrl(String customerFqdn)
    {
        // isNotEmpty treats null and empty alike; a name made only of blanks is still used as it
        // is.
        return StringUtils.isNotEmpty(customerFqdn) ? customerFqdn : getCoreServerFqdn();
    }

    /**
     * The server name of the customer (its "core.ServerFqdn" property), or the server's.
     */
    public String getCustomerizedServerUrl(Customer customer)
    {
        // customer must not be null; the property value is passed on as returned.
        return getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
    }

    public String getEasActiveSyncUsernameProperty()
    {
        return readConfiguration(easActiveSyncUsernameProperty);
    }

    public String getEasExchangeUrl()
    {
        return readConfiguration(easExchangeUrl);
    }

    public Long getEasReapMaxCacheListTime()
    {
        return readConfiguration(easReapMaxCacheListTime);
    }

    public Long getEasReapMaxResolveCacheTime()
    {
        return readConfiguration(easReapMaxResolveCacheTime);
    }

    public Long getEasReapRefreshListInterval()
    {
        return readConfiguration(easReapRefreshListInterval);
    }

    public Long getEasReapResolveCacheTime()
    {
        return readConfiguration(easReapResolveCacheTime);
    }

    public String[] getEmailExceptionsRecipients()
    {
        // Semicolons are turned into commas first, so both separators work: "a;b, c" gives a, b
        // and c. An unset setting gives an empty array.
        return splitList(StringUtils.replace(readConfiguration(emailExceptionsRecipients), ";", LIST_SEPARATOR))
                .toArray(new String[0]);
    }

    public String getGuiAccessIpWhitelist()
    {
        return readConfiguration(guiAccessIpWhitelist);
    }

    public String getGuiDevicePropertyTemplate()
    {
        return readConfiguration(guiDevicePropertyTemplate);
    }

    public String getIosClientNativeUrl()
    {
        return readConfiguration(iosClientNativeUrl);
    }

    public String getIosClientUrl()
    {
        return readConfiguration(iosClientUrl);
    }

    public String getIosSseId()
    {
        return readConfiguration(iosSseId);
    }

    public String getIosSseTitle()
    {
        return readConfiguration(iosSseTitle);
    }

    public String getIosSseUrl()
    {
        return readConfiguration(iosSseUrl);
    }

    public String getIosSswId()
    {
        return readConfiguration(iosSswId);
    }

    public String getIosSswTitle()
    {
        return readConfiguration(iosSswTitle);
    }

    public String getIosSswUrl()
    {
        return readConfiguration(iosSswUrl);
    }

    /**
     * The name of this cluster node.
     */
    public String getJbossNodeName()
    {
        // Null when the system property is not set; this is no stored setting and is never kept.
        return System.getProperty("jboss.node.name");
    }

    public Boolean getNacMtaConfigured()
    {
        return readConfiguration(nacMtaConfigured);
    }

    public String getPasswordResetServletUrlForSsp()
    {
        return readConfiguration(passwordResetServletUrlForSsp);
    }

    public Long getRsAuthTokenValidity()
    {
        return readConfiguration(rsAuthTokenValidity);
    }

    public String getSspAccessIpWhitelist()
    {
        return readConfiguration(sspAccessIpWhitelist);
    }

    public String getSspDefaultCustomer()
    {
        return readConfiguration(sspDefaultCustomer);
    }

    public Boolean getSspPasswordResetOnLoginPage()
    {
        return readConfiguration(sspPasswordResetOnLoginPage);
    }

    public String getSspPreselectedCustomer()
    {
        return readConfiguration(sspPreselectedCustomer);
    }

    /**
     * The end of the licence's validity in epoch milliseconds; null while no licence is read.
     */
    public Long getTransitionsInterval()
    {
        // Read from the mdmSystemConfigLongCache cache on each call; neither the table nor the
        // kept values are involved.
        return mdmSystemCacheContainer.<String, Long>getCache("mdmSystemConfigLongCache").get("core.transitions.interval");
    }

    /**
     * Whether the licence covers the legacy functions; false while no licence is read.
     */
    public Boolean getTransitionsLegacyLevel()
    {
        return Boolean.TRUE.equals(mdmSystemCacheContainer.getCache("mdmSystemConfigBooleanCache").get("core.transitions.legacyLevel"));
    }

    /**
     * The licensed number of devices; null while no licence is read, which callers treat as an invalid licence.
     */
    public Long getTransitionsUser()
    {
        return mdmSystemCacheContainer.<String, Long>getCache("mdmSystemConfigLongCache").get("core.transitions.user");
    }

    public String getWinPhoneClientUrl()
    {
        return readConfiguration(winPhoneClientUrl);
    }

    public Boolean isEasActiveSyncIdResolverEnabled()
    {
        return readConfiguration(easActiveSyncIdResolverEnabled);
    }

    public String getCoreHttpProxyUser()
    {
        return readConfiguration(coreHttpProxyUser);
    }

    public String getCoreHttpProxyPassword()
    {
        // Decrypted on every call from the kept encrypted text; init passes the result to the
        // proxy authenticator.
        return decrypt(readConfiguration(coreHttpProxyPassword));
    }

    public int getCoreHttpConnectTimeout()
    {
        // Narrowed to int; the default is 30.
        return this.<Long>readConfiguration(coreHttpConnectTimeout).intValue();
    }

    public List<String> getClusterMembers()
    {
        // Split with splitList, so blank entries and surrounding spaces are dropped.
        return splitList(readConfiguration(clusterMembers));
    }

    public long getConfigFileSystemMaxAccessAge()
    {
        // The Long is unboxed to a primitive long; an unset setting gives the default 86400000.
        return this.<Long>readConfiguration(configFileSystemMaxAccessAge);
    }

    public String getConfigIpAddressV4LocalhostMasked()
    {
        return readConfiguration(configIpAddressV4LocalhostMasked);
    }

    public String getConfigIpAddressV6Localhost()
    {
        return readConfiguration(configIpAddressV6Localhost);
    }

    public String getConfigIpAddressV6LocalhostShort()
    {
        return readConfiguration(configIpAddressV6LocalhostShort);
    }

    public Long getCoreAppleDepSyncInterval()
    {
        return readConfiguration(coreAppleDepSyncInterval);
    }

    public String getCoreAuditLogAndroidProfileMember()
    {
        return readConfiguration(coreAuditLogAndroidProfileMember);
    }

    public String getCoreAuditLogAppMember()
    {
        return readConfiguration(coreAuditLogAppMember);
    }

    public String getCoreAuditLogAppReputationMember()
    {
        return readConfiguration(coreAuditLogAppReputationMember);
    }

    public String getCoreAuditLogAppleDepDeviceMember()
    {
        return readConfiguration(coreAuditLogAppleDepDeviceMember);
    }

    public String getCoreAuditLogAppleDepProfileMember()
    {
        return readConfiguration(coreAuditLogAppleDepProfileMember);
    }

    public String getCoreAuditLogAppleVppUserMember()
    {
        return readConfiguration(coreAuditLogAppleVppUserMember);
    }

    public String getCoreAuditLogAssignedObjectMember()
    {
        return readConfiguration(coreAuditLogAssignedObjectMember);
    }

    public Long getCoreAuditLogBatchInterval()
    {
        return readConfiguration(coreAuditLogBatchInterval);
    }

    public Long getCoreAuditLogBatchMaxAmount()
    {
        return readConfiguration(coreAuditLogBatchMaxAmount);
    }

    public String getCoreAuditLogClassList()
    {
        return readConfiguration(coreAuditLogClassList);
    }

    public Long getCoreAuditLogCleanupInterval()
    {
        return readConfiguration(coreAuditLogCleanupInterval);
    }

    public String getCoreAuditLogComplianceCriteriaMember()
    {
        return readConfiguration(coreAuditLogComplianceCriteriaMember);
    }

    public String getCoreAuditLogComplianceCriteriaSetMember()
    {
        return readConfiguration(coreAuditLogComplianceCriteriaSetMember);
    }

    public String getCoreAuditLogComplianceViolationActionMember()
    {
        return readConfiguration(coreAuditLogComplianceViolationActionMember);
    }

    public String getCoreAuditLogCustomerMember()
    {
        return readConfiguration(coreAuditLogCustomerMember);
    }

    public String getCoreAuditLogCustomerPropertyKeys()
    {
        return readConfiguration(coreAuditLogCustomerPropertyKeys);
    }

    public String getCoreAuditLogCustomerPropertyMember()
    {
        return readConfiguration(coreAuditLogCustomerPropertyMember);
    }

    public String getCoreAuditLogDeviceGroupMember()
    {
        return readConfiguration(coreAuditLogDeviceGroupMember);
    }

    public String getCoreAuditLogDeviceMember()
    {
        return readConfiguration(coreAuditLogDeviceMember);
    }

    public String getCoreAuditLogDevicePropertyMember()
    {
        return readConfiguration(coreAuditLogDevicePropertyMember);
    }

    public String getCoreAuditLogDevicePropertyTypes()
    {
        return readConfiguration(coreAuditLogDevicePropertyTypes);
    }

    public String getCoreAuditLogExternalUserMember()
    {
        return readConfiguration(coreAuditLogExternalUserMember);
    }

    public String getCoreAuditLogInternalUserGroupMember()
    {
        return readConfiguration(coreAuditLogInternalUserGroupMember);
    }

    public String getCoreAuditLogInternalUserMember()
    {
        return readConfiguration(coreAuditLogInternalUserMember);
    }

    public String getCoreAuditLogIosProfileMember()
    {
        return readConfiguration(coreAuditLogIosProfileMember);
    }

    public String getCoreAuditLogManagedDocumentMember()
    {
        return readConfiguration(coreAuditLogManagedDocumentMember);
    }

    public String getCoreAuditLogManagedObjectPropertyMember()
    {
        return readConfiguration(coreAuditLogManagedObjectPropertyMember);
    }

    public String getCoreAuditLogMdmFileMember()
    {
        return readConfiguration(coreAuditLogMdmFileMember);
    }

    public String getCoreAuditLogMdmSystemMember()
    {
        return readConfiguration(coreAuditLogMdmSystemMember);
    }

    public String getCoreAuditLogMdmSystemPropertyKeys()
    {
        return readConfiguration(coreAuditLogMdmSystemPropertyKeys);
    }

    public String getCoreAuditLogMdmUserMember()
    {
        return readConfiguration(coreAuditLogMdmUserMember);
    }

    public String getCoreAuditLogMdmUserPropertyMember()
    {
        return readConfiguration(coreAuditLogMdmUserPropertyMember);
    }

    public String getCoreAuditLogSystemMessageMember()
    {
        return readConfiguration(coreAuditLogSystemMessageMember);
    }

    public String getCoreAuditLogTaskbundleMember()
    {
        return readConfiguration(coreAuditLogTaskbundleMember);
    }

    public String getCoreAuditLogTaskbundleTaskMember()
    {
        return readConfiguration(coreAuditLogTaskbundleTaskMember);
    }

    public String getCoreAuditLogTaskbundleTaskPropertyMember()
    {
        return readConfiguration(coreAuditLogTaskbundleTaskPropertyMember);
    }

    public String getCoreAuditLogTransitionMember()
    {
        return readConfiguration(coreAuditLogTransitionMember);
    }

    public String getCoreAuditLogUserPropertyMember()
    {
        return readConfiguration(coreAuditLogUserPropertyMember);
    }

    public String getCoreAuditLogWindesktopProfileMember()
    {
        return readConfiguration(coreAuditLogWindesktopProfileMember);
    }

    public String getCoreAuditLogWinphoneProfileMember()
    {
        return readConfiguration(coreAuditLogWinphoneProfileMember);
    }

    public String getCoreCiscoISEApiPath()
    {
        return readConfiguration(coreCiscoISEApiPath);
    }

    public int getCoreCiscoISEQuerySize()
    {
        // Narrowed to int; the default is 100.
        return this.<Long>readConfiguration(coreCiscoISEQuerySize).intValue();
    }

    public String getCoreItunesAppSearchUrl()
    {
        return readConfiguration(coreItunesAppSearchUrl);
    }

    public String getCoreItunesStoreLookupUrl()
    {
        return readConfiguration(coreItunesStoreLookupUrl);
    }

    public String getCoreLicenseToken()
    {
        // defaultNull: null when no licence token is stored, and each such call queries the table
        // again since null is never kept.
        return readConfiguration(coreLicenseToken);
    }

    public int getCoreMaintenanceAmountOfRevisionsToKeep()
    {
        // Narrowed to int; the default is 10.
        return this.<Long>readConfiguration(coreMaintenanceAmountOfRevisionsToKeep).intValue();
    }

    public Long getCoreMaxFilesizeApk()
    {
        return readConfiguration(coreMaxFilesizeApk);
    }

    public Long getCoreMaxFilesizeBinary()
    {
        return readConfiguration(coreMaxFilesizeBinary);
    }

    public Long getCoreMaxFilesizeDocument()
    {
        return readConfiguration(coreMaxFilesizeDocument);
    }

    public Long getCoreMaxFilesizeImport()
    {
        return readConfiguration(coreMaxFilesizeImport);
    }

    public Long getCoreMaxFilesizeIpa()
    {
        return readConfiguration(coreMaxFilesizeIpa);
    }

    public String getCoreMpnsUrl()
    {
        return readConfiguration(coreMpnsUrl);
    }

    public int getCoreScepClientCertValidityDays()
    {
        // Narrowed to int; the default is 365.
        return this.<Long>readConfiguration(coreScepClientCertValidityDays).intValue();
    }

    public String getCoreSmcModuleEvalServerUrl()
    {
        return readConfiguration(coreSmcModuleEvalServerUrl);
    }

    public String getCoreSmcModuleFullServerUrl()
    {
        return readConfiguration(coreSmcModuleFullServerUrl);
    }

    public String getCoreSmcModuleLicenseServerUrl()
    {
        return readConfiguration(coreSmcModuleLicenseServerUrl);
    }

    public Long getCoreUsageReportIntervalHours()
    {
        return readConfiguration(coreUsageReportIntervalHours);
    }

    public long getCoreUsageReportLastCall()
    {
        // Unboxed to a primitive long; the default is 0.
        return this.<Long>readConfiguration(coreUsageReportLastCall);
    }

    public String getCoreUsageReportUrl()
    {
        return readConfiguration(coreUsageReportUrl);
    }

    public int getCoreWinPhoneDalvavioEnrollmentTokenCacheTimeout()
    {
        // Narrowed to int; the default is 60.
        return this.<Long>readConfiguration(coreWinPhoneDalvavioEnrollmentTokenCacheTimeout).intValue();
    }

    public String getCoreWinPhoneDalvavioEnrollmentTokenUrl()
    {
        return readConfiguration(coreWinPhoneDalvavioEnrollmentTokenUrl);
    }

    public String getCoreWinPhonePushClientSecret()
    {
        return readConfiguration(coreWinPhonePushClientSecret);
    }

    public String getCoreWinPhonePushSID()
    {
        return readConfiguration(coreWinPhonePushSID);
    }

    public String getCustomSmcAppTitle()
    {
        return readConfiguration(customSmcAppTitle);
    }

    public String getEmailExceptionsLocale()
    {
        return readConfiguration(emailExceptionsLocale);
    }

    public Long getErrorMailerHighThreshold()
    {
        return readConfiguration(errorMailerHighThreshold);
    }

    public Long getErrorMailerListResetInterval()
    {
        return readConfiguration(errorMailerListResetInterval);
    }

    public Long getErrorMailerListSize()
    {
        return readConfiguration(errorMailerListSize);
    }

    public Long getErrorMailerLowThreshold()
    {
        return readConfiguration(errorMailerLowThreshold);
    }

    public Long getErrorMailerMediumThreshold()
    {
        return readConfiguration(errorMailerMediumThreshold);
    }

    public String getGuiAboutDocumentationLink()
    {
        return readConfiguration(guiAboutDocumentationLink);
    }

    public String getGuiWebserviceDocsLink()
    {
        return readConfiguration(guiWebserviceDocsLink);
    }

    public String getCoreSseLicense()
    {
        return readConfiguration(coreSseLicense);
    }

    public String getGuiAboutKnowledgeBase()
    {
        return readConfiguration(guiAboutKnowledgeBase);
    }

    public String getGuiAboutTwitterLink()
    {
        return readConfiguration(guiAboutTwitterLink);
    }

    public String getGuiAboutUserVoice()
    {
        return readConfiguration(guiAboutUserVoice);
    }

    public String getGuiDevicePropertyKeysShowStatusOnly()
    {
        return readConfiguration(guiDevicePropertyKeysShowStatusOnly);
    }

    public String getGuiHelpLink()
    {
        return readConfiguration(guiHelpLink);
    }

    public String getGuiTimezoneForDisplay()
    {
        // The default is UTC; the text is returned as stored, without checking it against known
        // zone ids.
        return readConfiguration(guiTimezoneForDisplay);
    }

    public Long getMaxCustomerForExtendedLogDownload()
    {
        return readConfiguration(maxCustomerForExtendedLogDownload);
    }

    public Long getNacRefreshListInterval()
    {
        return readConfiguration(nacRefreshListInterval);
    }

    public String getPasswordResetServletUrl()
    {
        return readConfiguration(passwordResetServletUrl);
    }

    public String getSspDesktopHelpLink()
    {
        return readConfiguration(sspDesktopHelpLink);
    }

    public Long getSspDeviceListPollInterval()
    {
        return readConfiguration(sspDeviceListPollInterval);
    }

    public String getSspMobileHelpLink()
    {
        return readConfiguration(sspMobileHelpLink);
    }

    public long getTransitionStateCheckInterval()
    {
        // Unboxed to a primitive long; the default is 60000.
        return this.<Long>readConfiguration(transitionStateCheckInterval);
    }

    public boolean isAuditLogEnabled()
    {
        // Boolean.TRUE.equals gives a primitive result and reads null as false.
        return Boolean.TRUE.equals(readConfiguration(auditLogEnabled));
    }

    public boolean isCoreApnsExpiryMailTechContactEnabled()
    {
        return Boolean.TRUE.equals(readConfiguration(coreApnsExpiryMailTechContactEnabled));
    }

    public Boolean isCustomSmcAppTitleActivated()
    {
        // Returns the Boolean itself, unlike the neighbouring is-getters that fold it into a
        // primitive.
        return readConfiguration(customSmcAppTitleActivated);
    }

    public boolean isGuiSomeSettingsModifiableByMtaOnly()
    {
        return Boolean.TRUE.equals(readConfiguration(guiSomeSettingsModifiableByMtaOnly));
    }

    public String getCoreDalvavioMessagesUrl()
    {
        // Like the other URL settings, the default names the local loopback host until a value is
        // stored.
        return readConfiguration(coreDalvavioMessagesUrl);
    }
}
