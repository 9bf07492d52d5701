/*
 * Answers signed requests from a remote EAS proxy with the ActiveSync IDs it should allow and
 * deny, plus the proxy's cache and resolver settings. handleRemoteEasproxyRequest checks the
 * protocol version and derives the signer's SHA-256 certificate fingerprint, matching it against
 * stored v2 fingerprint properties. When nothing matches, it retries with the SHA-1 fingerprint
 * against legacy properties and migrates the matches. It then records the proxy's version per
 * customer and hands the body to the version 1 plain-text or version 2 Base64 JSON handler. Both
 * handlers end in getActiveSyncIdsWithStatus, which queries the two ID lists, removes overlaps and
 * formats the reply in the request's version.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.reap;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.device.EASState;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.commons.tools.SignatureTools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Transactions are not supported by default at class level, so only methods that declare
 * otherwise, like the request entry point, open one; calls made from inside the bean run in the
 * caller's transaction. Every business call passes through DebugMethodCallInterceptor.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors( {DebugMethodCallInterceptor.class})
public class RemoteEasProxyBean
{
    private static final Logger LOGGER = Logger.getLogger( RemoteEasProxyBean.class );

    // Named query parameters; the query strings below are built by concatenating these constants
    // after ':', so renaming one keeps both sides in step.
    public static final String PARAM_CUSTOMER_IDS = "paramCustomerIds";
    public static final String PARAM_EAS_STATES = "paramEasStates";
    public static final String PARAM_OS_PLATFORMS = "paramOsPlatforms";

    // Lists the same two states that the allowed queries spell out inline; the queries do not read
    // this list, so editing it does not change what they select.
    public static final List<EASState> ALLOWED_EAS_STATES = Collections.unmodifiableList( Arrays
            .asList( EASState.ALLOWED_BY_ADMIN, EASState.ALLOWED_BY_COMPLIANCE ) );

    // Lists the same two states that the denied queries spell out inline; like the allowed list,
    // editing it does not change any query.
    public static final List<EASState> DENIED_EAS_STATES = Collections.unmodifiableList( Arrays
            .asList( EASState.DENIED_BY_ADMIN, EASState.DENIED_BY_COMPLIANCE ) );
    // Bound to :paramOsPlatforms in all four device queries, so devices on any other platform
    // appear in neither list.
    public static final List<OsPlatform> EAS_PROXY_PLATFORMS = Collections.unmodifiableList( Arrays.asList( OsPlatform.android,
            OsPlatform.ios, OsPlatform.windowsdesktop, OsPlatform.windowsphone ) );

    // Matches any property whose key starts with 'reap.cert.v2.fingerprint.' and whose value
    // equals the fingerprint; DISTINCT makes a customer with several matching keys appear once.
    public static final String SELECT_CUSTOMERIDS_WITH_EASCERT_FINGERPRINT_V2 = "SELECT DISTINCT (this.customer.customerId) "
            + "FROM CustomerProperty this WHERE this.id.propertyKey LIKE 'reap.cert.v2.fingerprint.%' AND this.value=:param1";
    // Legacy lookup by key prefix 'reap.cert.fingerprint.'; a v2 key such as
    // 'reap.cert.v2.fingerprint.x' does not start with that prefix, so v2 entries never match
    // here.
    public static final String SELECT_CUSTOMERIDS_WITH_EASCERT_LEGACY_FINGERPRINT_V1 = "SELECT DISTINCT (this.customer.customerId) "
            + "FROM CustomerProperty this WHERE this.id.propertyKey LIKE 'reap.cert.fingerprint.%' AND this.value=:param1";

    /**
     * Selects the Active-Sync-IDs of the allowed devices of the given customers from table DeviceProperty. <br/>
     * For customers that are set up to allow SSE only, only IDs starting with 'soph' are selected.
     */
    public static final String SELECT_ALL_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMER_ALLOWED = "SELECT dp.value FROM DeviceProperty dp "
            + "WHERE (dp.device.deviceGroup.customer.customerId IN (SELECT c.customerId FROM Customer c WHERE c.customerId IN :" + PARAM_CUSTOMER_IDS
            + " AND (NOT EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId = c.customerId "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY) "
            + " OR EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId = c.customerId "
            + "AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY "
            + " AND (cp.value='false' OR cp.value='0')))) AND dp.device.easState IN (com.dalvavio.mobilecontrol.server.commons.device.EASState.ALLOWED_BY_ADMIN, "
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.ALLOWED_BY_COMPLIANCE) " +
            " OR dp.device.deviceGroup.customer.customerId IN (SELECT c.customerId FROM Customer c WHERE c.customerId IN :"
            + PARAM_CUSTOMER_IDS + " AND EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId = c.customerId "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY AND (cp.value='true' OR cp.value='1'))) "
            + " AND dp.device.easState IN (com.dalvavio.mobilecontrol.server.commons.device.EASState.ALLOWED_BY_ADMIN, "
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.ALLOWED_BY_COMPLIANCE) " +
            " AND dp.value LIKE 'soph%' )"
            + " AND dp.device.os.platform IN :"
            + PARAM_OS_PLATFORMS + " AND dp.id.propertyKey LIKE 'ActiveSync ID%' AND dp.value IS NOT NULL "
            + " AND dp.value <> ''";

    // Mirrors the customer allowed query. Customers with no REAP_ALLOW_SSE_ONLY property, or with
    // 'false' or '0', contribute their devices in a denied state. Customers with 'true' or '1'
    // also contribute every ID not starting with 'soph', whatever its state. Example: such a
    // customer's ALLOWED_BY_ADMIN device with ID 'abc1' fails the allowed query's LIKE and lands
    // here. A flag value like 'yes' matches neither branch, so that customer's IDs appear in
    // neither list. The trailing platform, key and non-empty conditions apply to both branches.
    public static final String SELECT_ALL_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMER_DENIED = "SELECT dp.value FROM DeviceProperty dp "
            + "WHERE (dp.device.deviceGroup.customer.customerId IN "
            + "(SELECT c.customerId FROM Customer c WHERE c.customerId IN :" + PARAM_CUSTOMER_IDS
            + " AND (NOT EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId = c.customerId "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY) "
            + " OR EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId = c.customerId "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY "
            + " AND (cp.value='false' OR cp.value='0')))) AND dp.device.easState IN ("
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.DENIED_BY_ADMIN"
            + ", "
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.DENIED_BY_COMPLIANCE) "
            + "OR dp.device.deviceGroup.customer.customerId IN "
            + "(SELECT c.customerId FROM Customer c WHERE c.customerId IN :"
            + PARAM_CUSTOMER_IDS
            + " AND EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId = c.customerId "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY AND (cp.value='true' OR cp.value='1'))) "
            + " AND (dp.device.easState IN (com.dalvavio.mobilecontrol.server.commons.device.EASState.DENIED_BY_ADMIN, "
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.DENIED_BY_COMPLIANCE) "
            + " OR dp.value NOT LIKE 'soph%') )"
            + " AND dp.device.os.platform IN :"
            + PARAM_OS_PLATFORMS + " AND dp.id.propertyKey LIKE 'ActiveSync ID%' AND dp.value IS NOT NULL "
            + " AND dp.value <> ''";

    /**
     * Selects the Active-Sync-IDs of all allowed devices from table DeviceProperty. <br/>
     * If the MTA customer (id 0) is set up to allow SSE only, only IDs starting with 'soph' are selected.
     */
    public static final String SELECT_ALL_ACTIVE_SYNC_PROPERTIES_ALLOWED = "SELECT dp.value FROM DeviceProperty dp "
            + "WHERE (dp.device.deviceGroup.customer.customerId IN (SELECT c.customerId FROM Customer c WHERE NOT EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId=0 "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY) "
            + " OR EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId=0 "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY "
            + " AND (cp.value='false' OR cp.value='0'))) AND dp.device.easState IN (com.dalvavio.mobilecontrol.server.commons.device.EASState.ALLOWED_BY_ADMIN, "
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.ALLOWED_BY_COMPLIANCE) " +
            " OR dp.device.deviceGroup.customer.customerId IN (SELECT c.customerId FROM Customer c WHERE  EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId=0 "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY AND (cp.value='true' OR cp.value='1'))) "
            + " AND dp.device.easState IN (com.dalvavio.mobilecontrol.server.commons.device.EASState.ALLOWED_BY_ADMIN, "
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.ALLOWED_BY_COMPLIANCE) " +
            " AND dp.value LIKE 'soph%' )"
            + " AND dp.device.os.platform IN :"
            + PARAM_OS_PLATFORMS + " AND dp.id.propertyKey LIKE 'ActiveSync ID%' AND dp.value IS NOT NULL "
            + " AND dp.value <> ''";

    // Same shape as the customer denied query, but every branch reads customer 0's
    // REAP_ALLOW_SSE_ONLY property. The customer subqueries are therefore uncorrelated and yield
    // either every customer or none, so one flag decides the 'soph' rule for all devices on the
    // server.
    public static final String SELECT_ALL_ACTIVE_SYNC_PROPERTIES_DENIED = "SELECT dp.value FROM DeviceProperty dp "
            + "WHERE (dp.device.deviceGroup.customer.customerId IN (SELECT c.customerId FROM Customer c WHERE NOT EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId=0 "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY) "
            + " OR EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId=0 "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY "
            + " AND (cp.value='false' OR cp.value='0')) ) AND dp.device.easState IN ("
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.DENIED_BY_ADMIN"
            + ", "
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.DENIED_BY_COMPLIANCE) "
            + "OR dp.device.deviceGroup.customer.customerId IN "
            + "(SELECT c.customerId FROM Customer c WHERE  EXISTS (SELECT cp.customer.customerId FROM CustomerProperty cp WHERE cp.customer.customerId=0 "
            + " AND cp.id.propertyKey=com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys.REAP_ALLOW_SSE_ONLY AND (cp.value='true' OR cp.value='1'))) "
            + " AND (dp.device.easState IN (com.dalvavio.mobilecontrol.server.commons.device.EASState.DENIED_BY_ADMIN, "
            + "com.dalvavio.mobilecontrol.server.commons.device.EASState.DENIED_BY_COMPLIANCE) "
            + " OR dp.value NOT LIKE 'soph%') )"
            + " AND dp.device.os.platform IN :"
            + PARAM_OS_PLATFORMS + " AND dp.id.propertyKey LIKE 'ActiveSync ID%' AND dp.value IS NOT NULL "
            + " AND dp.value <> ''";

    // A version 1 body must equal 'list' exactly, while 'resolve' is matched as a prefix; version
    // 2 compares the JSON cmd field exactly to both.
    private static final String CMD_LIST = "list";
    private static final String CMD_RESOLVE = "resolve";

    // Section markers of the version 1 text reply, written in the order config, allow, deny.
    private static final String REAP_HEADER_ALLOW = "---Allow---";
    private static final String REAP_HEADER_DENY = "---Deny---";
    private static final String REAP_HEADER_CONFIG = "---Config---";

    // Each key already ends in '=', so the value is printed directly after it on the same line.
    private static final String REAP_CONFIG_KEY_MAX_CACHE_LIST_TIME = "maxCacheListTime=";
    private static final String REAP_CONFIG_KEY_REFRESH_LIST_INTERVAL = "refreshListInterval=";
    private static final String REAP_CONFIG_KEY_RESOLVE_CACHE_TIME = "resolveCacheTime=";
    private static final String REAP_CONFIG_KEY_MAX_RESOLVE_CACHE_TIME = "maxResolveCacheTime=";
    private static final String REAP_CONFIG_KEY_RESOLVE_ENABLED = "resolverEnabled=";

    // The only accepted protocol values; the reply repeats its version under HEADER_PROTO_VERSION.
    public static final String PROTO_VERSION_1 = "1";
    public static final String PROTO_VERSION_2 = "2";
    public static final String HEADER_PROTO_VERSION = "mdm-proto-version";

    // Source of the resolver switch, the username property name handed to the resolver and the
    // cache times copied into every reply.
    @Inject
    protected MdmSystemConfiguration config;

    // Used to migrate legacy fingerprints and to write the per-customer version property.
    @Inject
    protected CustomerDAO customerDao;

    @PersistenceContext
    protected EntityManager em;

    // Called only for resolve commands and only while the resolver is enabled in config.
    @Inject
    protected ActiveSyncIdResolver activeSyncIdResolver;

    // Runs in a new transaction that also covers the internal calls, so the migration, the version
    // writes and the ID queries of one request share it. Replies 400 for a bad version, 403 when
    // no fingerprint or customer is found, 500 when migration throws, otherwise the handler's
    // reply.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleRemoteEasproxyRequest(final String protoVersion, final String mdmSignature,
            final byte[] requestData)
    {
        LOGGER.debug( "handleRemoteEasproxyRequest()" );

        //check if header protoVersion is present
        if ( !StringUtils.equals( protoVersion, PROTO_VERSION_1 ) && !StringUtils.equals( protoVersion, PROTO_VERSION_2 ) ) {
            // StringUtils.equals accepts null, so a missing header lands here and
            // protoVersion.equals further down never sees null.
            LOGGER.error( "Protocol version header missing/wrong" );
            return Response.status( HttpServletResponse.SC_BAD_REQUEST ).build();
        }
        //try to extract sha-256 fingerprint
        String fingerprint=extractSha256Fingerprint( mdmSignature, requestData );
        // A null or empty fingerprint stops the request before any database query.
        if ( StringUtils.isEmpty( fingerprint ) ) {
            LOGGER.info( "could not retrieve signer fingerprint from remote eas proxy request" );
            return Response.status( Response.Status.FORBIDDEN ).build();
        }
        //try to find customerID with sha-256 fingerprint
        List<Long> customerIds = findCustomerIdByFingerprintV2( fingerprint );
        // The SHA-1 path runs only when no customer matched SHA-256; it overwrites fingerprint, so
        // the log lines and the version property key below then use the SHA-1 value.
        if(customerIds.isEmpty()){
            //fall back to the legacy sha-1 fingerprint and migrate it
            fingerprint = extractSha1Fingerprint(mdmSignature,                     requestData);
            if(StringUtils.isEmpty( fingerprint )) {
                LOGGER.info( "could not retrieve signer legacyFingerprint from remote eas proxy request" );
                return Response.status( Response.Status.FORBIDDEN ).build();
            }
            // Can return several customers when they share the certificate; all of them are
            // migrated together.
            customerIds=findCustomerIdByLegacyFingerprintV1( fingerprint );
            try {
                if(!customerIds.isEmpty()){
                    // Migration runs before the empty check below and only with matches; if it
                    // throws, the request ends with 500 and no version is recorded.
                    customerDao.migrateREAPFingerprintToV2( customerIds );
                }
            } catch ( Exception e ) {
                LOGGER.error( "could not migrate eas certificate fingerprint \"" + fingerprint + "\"", e );
                return Response.status( Response.Status.INTERNAL_SERVER_ERROR ).build();
            }
        }
        // Reached with an empty list only when neither fingerprint matched a customer.
        if ( customerIds.isEmpty() ) {
            LOGGER.info( "could not find a customer with eas certificate fingerprint \"" + fingerprint + "\"" );
            return Response.status( Response.Status.FORBIDDEN ).build();
        }
        // Written before the body is parsed, so even a request later rejected as malformed updates
        // the stored version.
        updateEasProxyVersionByFingerprint( customerIds, protoVersion, fingerprint );

        // Safe to call equals here because the first check admits only '1' or '2'.
        if(protoVersion.equals(PROTO_VERSION_1))
        {
            LOGGER.warn("RemoteEasProxy using old protocol version " + protoVersion + ". Consider updating the RemoteEasProxy. Fingerprint: " + fingerprint);
            return processProtocolVersion1(requestData, customerIds, protoVersion);
        }

        return processProtocolVersion2( requestData, customerIds, protoVersion );
    }

    // The algorithm name picks the digest SignatureTools uses over the signer's certificate; the
    // caller treats a null or empty result as an unknown signer.
    String extractSha256Fingerprint(String mdmSignature, byte[] requestData)
    {
        return SignatureTools.retrieveSignersFingerprint(mdmSignature, requestData, "SHA-256");
    }

    // SHA-1 variant used only for matching and migrating legacy fingerprint properties.
    String extractSha1Fingerprint(String mdmSignature, byte[] requestData){
        return SignatureTools.retrieveSignersFingerprint( mdmSignature, requestData, "SHA-1" );
    }

    // Returns every customer holding the fingerprint under a v2 key; an empty list sends the
    // caller to the legacy lookup.
    List<Long> findCustomerIdByFingerprintV2( String fingerprint ){
        LOGGER.debug( "findCustomerByFingerprint()" );
        final TypedQuery<Long> tq = em.createQuery( SELECT_CUSTOMERIDS_WITH_EASCERT_FINGERPRINT_V2, Long.class );
        tq.setParameter( "param1", fingerprint );

        final List<Long> queryResult = tq.getResultList();

        LOGGER.debug( "found " + queryResult.size() + " customers with matching eas proxy certificate fingerprint" );

        return queryResult;
    }

    // The body is UTF-8 text holding Base64-encoded JSON; a null parse result gives 400. The list
    // is built the same way as in version 1, and only the reply format differs.
    protected Response processProtocolVersion2(final byte[] requestData,final List<Long> customerIds,final String protoVersion) {
        ReapRequestJson request = JSONTools.fromJsonB64( new String(requestData, StandardCharsets.UTF_8), ReapRequestJson.class );
        if(request==null) {
            LOGGER.error("Failed parsing ReapRequestJson");
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        ZonedDateTime dateNow=ZonedDateTime.now();
        // The timestamp must be a zoned date-time text that ZonedDateTime.parse accepts; a text it
        // rejects throws DateTimeParseException, which is not caught in this method.
        ZonedDateTime dateRequest= ZonedDateTime.parse(request.getTimestamp());
        // ChronoUnit.MINUTES.between truncates to whole minutes and the absolute value rejects
        // future and past drift alike. Example: a request 60 minutes 59 seconds old counts as 60
        // and passes; one 61 minutes old gives 61 and returns 400.
        if(Math.abs( ChronoUnit.MINUTES.between( dateNow, dateRequest) ) > 60){
            LOGGER.error("Time difference of timestamp exceeds 60 minutes. Rejecting request");
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        // A list command skips the resolver and returns the current lists at once.
        if ( CMD_LIST.equals( request.getCmd() ) ) {
            LOGGER.debug( "handling update list command" );
            return getActiveSyncIdsWithStatus(customerIds, protoVersion);
        }
        // With the resolver disabled, resolve behaves exactly like list; when enabled, the lists
        // are built only after the resolver call returns.
        if(CMD_RESOLVE.equals( request.getCmd() )){
            if ( config.isEasActiveSyncIdResolverEnabled() ) {
                LOGGER.debug( "handling resolve active sync id command" );

                LOGGER.info( "trying to resolve eas id \"" + request.getActiveSyncId() + "\" with username \""
                        + request.getUsername() + "\", travelerSupport is " + request.isSupportTraveler() );

                activeSyncIdResolver.resovleActiveSyncId( request, customerIds, config.getEasActiveSyncUsernameProperty() );
            }
            return getActiveSyncIdsWithStatus( customerIds, protoVersion );
        }
        // A null cmd also ends here, because CMD_LIST.equals(null) and CMD_RESOLVE.equals(null)
        // are both false.
        LOGGER.warn( "received command \"" + request.getCmd() + "\" is unknown" );
        return Response.status( Response.Status.BAD_REQUEST ).build();
    }

    // The body is plain UTF-8 text; 'list' must match exactly, so 'list' followed by a newline
    // counts as an unknown command.
    protected Response processProtocolVersion1( final byte[] requestData, final List<Long> customerIds, final String protoVersion )
    {
        String command = new String( requestData, StandardCharsets.UTF_8 );
        if ( CMD_LIST.equals( command ) ) {
            LOGGER.debug( "handling update list command" );
            return getActiveSyncIdsWithStatus( customerIds, protoVersion );
        }
        // Any body that starts with 'resolve' is treated as a resolve command; its parameters are
        // checked only while the resolver is enabled.
        if ( command.startsWith( CMD_RESOLVE ) ) {
            if ( config.isEasActiveSyncIdResolverEnabled() ) {
                LOGGER.debug( "handling resolve active sync id command" );

                // Expects four lines: the command, the username, the ActiveSync ID and the
                // traveler flag. Example: 'resolve\nuser1\nID1\ntrue' yields username 'user1', ID
                // 'ID1' and true. String.split drops trailing empty strings, so one extra final
                // newline still gives four parts.
                String[] split = command.split( "\n" );
                if ( split.length != 4 ) {
                    LOGGER.warn( "could not handle \"resolve\" command, param size does not match (" + command + ")" );
                    return Response.status( Response.Status.BAD_REQUEST ).build();
                }
                // trim removes a '\r' left by CRLF line ends, as well as any surrounding spaces.
                String propertyValue = split[1].trim();
                String activeSyncId = split[2].trim();
                // Boolean.valueOf returns true only for 'true' in any letter case; any other text
                // gives false.
                boolean travelerSupport = Boolean.valueOf( split[3].trim() );

                LOGGER.info( "trying to resolve eas id \"" + activeSyncId + "\" with username \"" + propertyValue + "\", travelerSupport is " + travelerSupport );

                String easActiveSyncUsernameProperty = config.getEasActiveSyncUsernameProperty();
                // Wraps the parsed values in the version 2 request type so that both protocols
                // call the resolver the same way; cmd and timestamp stay unset.
                ReapRequestJson req= new ReapRequestJson();
                req.setActiveSyncId( activeSyncId );
                req.setUsername( propertyValue );
                req.setSupportTraveler( travelerSupport );
                activeSyncIdResolver.resovleActiveSyncId( req, customerIds, easActiveSyncUsernameProperty );
            }
            return getActiveSyncIdsWithStatus( customerIds, protoVersion );
        }
        LOGGER.warn( "received command \"" + command + "\" is unknown" );
        return Response.status( Response.Status.BAD_REQUEST ).build();
    }

    // If any matched customer is Customer.MTA_CUSTOMER_ID, the server-wide lists are returned and
    // the other matched IDs are ignored.
    protected Response getActiveSyncIdsWithStatus(List<Long> customerIds, String protoVersion) {
        LOGGER.debug( "getActiveSyncIdsWithStatus()" );
        if ( customerIds.contains( Customer.MTA_CUSTOMER_ID ) )
        {
            // favor mta over regular customers
            return getAllDevicePermissions(protoVersion);
        }
        else
        {
            return getDevicePermissionsOfCustomers(customerIds, protoVersion);
        }
    }

    // Runs the two server-wide queries without a customer filter, so the lists cover every
    // customer's devices on the proxy platforms.
    protected Response getAllDevicePermissions(String protoVersion)
    {
        LOGGER.debug( "getAllDevicePermissions()" );

        final Set<String> allowed = new HashSet<>();
        final Set<String> denied = new HashSet<>();

        TypedQuery<String> tq = em.createQuery( SELECT_ALL_ACTIVE_SYNC_PROPERTIES_ALLOWED, String.class );
        tq.setParameter( PARAM_OS_PLATFORMS, EAS_PROXY_PLATFORMS );
        final List<String> allowedProperties = tq.getResultList();
        tq = em.createQuery( SELECT_ALL_ACTIVE_SYNC_PROPERTIES_DENIED, String.class );
        tq.setParameter( PARAM_OS_PLATFORMS, EAS_PROXY_PLATFORMS );
        final List<String> deniedProperties = tq.getResultList();
        // The sets collapse duplicate values that several devices or properties share.
        allowed.addAll( allowedProperties );
        denied.addAll( deniedProperties );

        // Must run before formatting so that no ID is sent in both lists.
        cleanupAllowedAndDenied(allowed, denied);

        if(protoVersion.equals(PROTO_VERSION_1)){
            return buildResponseProtoVersion1( allowed, denied );
        }
        return buildResponseProtoVersion2( allowed, denied );
    }

    // Same steps as the server-wide lookup, restricted to the given customer IDs, which the entry
    // point has already checked are not empty.
    protected Response getDevicePermissionsOfCustomers(List<Long> customerIds, String protoVersion)
    {
        LOGGER.debug( "getDevicePermissionsOfCustomers()" );
        final Set<String> allowed = new HashSet<>();
        final Set<String> denied = new HashSet<>();

        TypedQuery<String> tq = em.createQuery( SELECT_ALL_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMER_ALLOWED, String.class );
        tq.setParameter( PARAM_CUSTOMER_IDS, customerIds );
        tq.setParameter( PARAM_OS_PLATFORMS, EAS_PROXY_PLATFORMS );
        final List<String> allowedProperties = tq.getResultList();
        tq = em.createQuery( SELECT_ALL_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMER_DENIED, String.class );
        tq.setParameter( PARAM_CUSTOMER_IDS, customerIds );
        tq.setParameter( PARAM_OS_PLATFORMS, EAS_PROXY_PLATFORMS );
        final List<String> deniedProperties = tq.getResultList();
        allowed.addAll( allowedProperties );
        denied.addAll( deniedProperties );

        cleanupAllowedAndDenied( allowed, denied );

        if(protoVersion.equals(PROTO_VERSION_1)){
            return buildResponseProtoVersion1( allowed, denied );
        }
        return buildResponseProtoVersion2(allowed, denied);
    }

    // Changes both sets in place. It first drops any value equal to a ManagedState name, then
    // removes from allowed every value also in denied, so denied wins. Example: allowed {A, B},
    // denied {B, C} gives allowed {A} and denied {B, C}.
    protected void cleanupAllowedAndDenied(Set<String> allowed, Set<String> denied)
    {
        //remove ManagedState entries
        for( ManagedState state : ManagedState.values() ) {
            allowed.remove( state.toString() );
            denied.remove( state.toString() );
        }
        //remove from allowed, if entry also exists for denied
        allowed.removeAll( denied );
    }

    // Builds the text reply: the config section with one key=value line per setting, the allow
    // section, the deny section, then a blank line. The order of IDs within a section follows
    // HashSet iteration and is not fixed.
    private Response buildResponseProtoVersion1( Set<String> allowed, Set<String> denied ) {
        StringWriter sw = new StringWriter();
        try
        {
            PrintWriter pw = new PrintWriter( sw );
            pw.println( REAP_HEADER_CONFIG );
            pw.print( REAP_CONFIG_KEY_RESOLVE_ENABLED );
            pw.println( config.isEasActiveSyncIdResolverEnabled() );
            pw.print( REAP_CONFIG_KEY_MAX_CACHE_LIST_TIME );
            pw.println( config.getEasReapMaxCacheListTime() );
            pw.print( REAP_CONFIG_KEY_REFRESH_LIST_INTERVAL );
            pw.println( config.getEasReapRefreshListInterval() );
            pw.print( REAP_CONFIG_KEY_RESOLVE_CACHE_TIME );
            pw.println( config.getEasReapResolveCacheTime() );
            pw.print( REAP_CONFIG_KEY_MAX_RESOLVE_CACHE_TIME );
            pw.println( config.getEasReapMaxResolveCacheTime() );

            pw.println( REAP_HEADER_ALLOW );
            int allowCounter = 0;
            for ( final String allow : allowed )
            {
                // Empty strings are skipped and not counted, so the logged count equals the lines
                // written.
                if ( allow.isEmpty() )
                {
                    continue;
                }
                allowCounter++;
                pw.println( allow );
            }
            LOGGER.debug( allowCounter + " ids are allowed" );

            pw.println( REAP_HEADER_DENY );
            int denyCounter = 0;
            for ( final String deny : denied )
            {
                if ( deny.isEmpty() )
                {
                    continue;
                }
                denyCounter++;
                pw.println( deny );
            }
            LOGGER.debug( denyCounter + " ids are denied" );
            pw.println();
            pw.flush();
        }
        finally
        {
            // Closing a StringWriter has no effect, so sw.toString() still returns the full text
            // afterwards.
            IOUtils.closeQuietly( sw );
        }
        // 'private' is parsed as a Cache-Control value, marking the reply as not for shared
        // caches.
        javax.ws.rs.core.CacheControl cacheControl = javax.ws.rs.core.CacheControl.valueOf( "private" );
        return Response.ok( sw.toString() ).header( HEADER_PROTO_VERSION, PROTO_VERSION_1 ).cacheControl( cacheControl )
                       .build();
    }

    // Carries the same five settings and both sets as the text reply, serialized to JSON and
    // Base64-encoded by JSONTools; unlike version 1, empty strings are not filtered here.
    private Response buildResponseProtoVersion2(Set<String> allowed, Set<String> denied) {
        ReapResponseJson response=new ReapResponseJson();
        response.setResolverEnabled( config.isEasActiveSyncIdResolverEnabled() );
        response.setMaxCacheListTime(config.getEasReapMaxCacheListTime());
        response.setMaxResolveCacheTime(config.getEasReapMaxResolveCacheTime());
        response.setRefreshListInterval(config.getEasReapRefreshListInterval());
        response.setResolveCacheTime(config.getEasReapResolveCacheTime());
        response.setAllowed(allowed);
        response.setDenied(denied);

        javax.ws.rs.core.CacheControl cacheControl = javax.ws.rs.core.CacheControl.valueOf( "private" );
        return Response.ok(JSONTools.toJsonStringB64( response )).header( HEADER_PROTO_VERSION, PROTO_VERSION_2 ).cacheControl(cacheControl).build();
    }

    // Returns the customers whose legacy fingerprint property equals the SHA-1 value; the caller
    // migrates them when any are found.
    protected List<Long> findCustomerIdByLegacyFingerprintV1( final String fingerprint )
    {
        LOGGER.debug( "findCustomerByFingerprint()" );
        final TypedQuery<Long> tq = em.createQuery( SELECT_CUSTOMERIDS_WITH_EASCERT_LEGACY_FINGERPRINT_V1, Long.class );
        tq.setParameter( "param1", fingerprint );

        final List<Long> queryResult = tq.getResultList();

        LOGGER.debug( "found " + queryResult.size() + " customers with matching eas proxy certificate fingerprint" );

        return queryResult;
    }

    // Writes one property per customer keyed 'reap.version.' plus the fingerprint, with the
    // protocol version as value and 'system' as the last argument; a later request with the same
    // fingerprint goes to the same key.
    protected void updateEasProxyVersionByFingerprint( final List<Long> customerIds, final String protoVersion, String certificateFingerprint )
    {
        for ( final Long customerId : customerIds )
        {
            customerDao.insertOrUpdateCustomerProperty( customerId, "reap.version." + certificateFingerprint, protoVersion, "system" );
        }
    }
}
