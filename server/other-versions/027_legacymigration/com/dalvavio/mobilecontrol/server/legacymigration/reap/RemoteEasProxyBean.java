package com.dalvavio.mobilecontrol.server.legacymigration.reap;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.JSONTools;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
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
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * Serves the Remote Eas Access Proxy (REAP) component with the list of the
 * currently allowed and denied devices / ids.
 * <p>
 * Used ActiveSync ids are searched in the DeviceProperties with key "ActiveSync ID*"
 * and "Internal Device UUID".
 * <p>
 * The calling REAP is identified by the fingerprint of the X509 certificate it signed
 * the request with.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RemoteEasProxyBean implements Serializable {

    private static final long serialVersionUID = -1328311492198633531L;

    /**
     * Matches every property key with the "reap.cert.fingerprint." prefix, so one customer can
     * register several certificates. DISTINCT keeps a customer listed once even if the same
     * fingerprint is stored under several keys. Several customers may share one fingerprint, so
     * the result is a list.
     */
    public static final String SELECT_CUSTOMERIDS_WITH_EASCERT_FINGERPRINT = "SELECT DISTINCT (this.customer.customerId) FROM CustomerProperty this WHERE this.id.propertyKey LIKE 'reap.cert.fingerprint.%' AND this.value=:param1";
   
    /**
     * :param1 is a collection for IN. On the path through handleRemoteEasproxyRequest it is never
     * empty, because an empty customer list is answered with 403 first. Null and empty property
     * values are excluded here.
     */
    public static final String SELECT_ALL_EAS_ALLOWED_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMERS = "SELECT dp.value FROM DeviceProperty dp where dp.device.deviceGroup.customer.customerId in :param1 and dp.device.deviceId in (select d.deviceId from Device d where d.easState='ALLOWED_BY_ADMIN' or d.easState='ALLOWED_BY_COMPLIANCE') and (dp.id.propertyKey like 'ActiveSync ID%' or dp.id.propertyKey='Internal Device UUID') and dp.value is not null and dp.value<>''";

    public static final String SELECT_ALL_EAS_DENIED_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMERS = "SELECT dp.value FROM DeviceProperty dp where dp.device.deviceGroup.customer.customerId in :param1 and dp.device.deviceId in (select d.deviceId from Device d where d.easState='DENIED_BY_ADMIN' or d.easState='DENIED_BY_COMPLIANCE') and (dp.id.propertyKey like 'ActiveSync ID%' or dp.id.propertyKey='Internal Device UUID') and dp.value is not null and dp.value<>''";

    /**
     * No customer restriction. Only used when the caller's customers include
     * Customer.MTA_CUSTOMER_ID.
     */
    public static final String SELECT_ALL_EAS_ALLOWED_ACTIVE_SYNC_PROPERTIES = "SELECT dp.value FROM DeviceProperty dp where dp.device.deviceId in (select d.deviceId from Device d where d.easState='ALLOWED_BY_ADMIN' or d.easState='ALLOWED_BY_COMPLIANCE') and (dp.id.propertyKey like 'ActiveSync ID%' or dp.id.propertyKey='Internal Device UUID') and dp.value is not null and dp.value<>''";

    public static final String SELECT_ALL_EAS_DENIED_ACTIVE_SYNC_PROPERTIES = "SELECT dp.value FROM DeviceProperty dp where dp.device.deviceId in (select d.deviceId from Device d where d.easState='DENIED_BY_ADMIN' or d.easState='DENIED_BY_COMPLIANCE') and (dp.id.propertyKey like 'ActiveSync ID%' or dp.id.propertyKey='Internal Device UUID') and dp.value is not null and dp.value<>''";
   
    private static final String CMD_LIST = "list";
    private static final String CMD_RESOLVE = "resolve";

    /**
     * Section markers and "key=" prefixes of the protocol 1 plain-text body. Each value is printed
     * right after its key, on the same line.
     */
    private static final String REAP_HEADER_ALLOW = "---Allow---";
    private static final String REAP_HEADER_DENY = "---Deny---";
    private static final String REAP_HEADER_CONFIG = "---Config---";

    private static final String REAP_CONFIG_KEY_MAX_CACHE_LIST_TIME = "maxCacheListTime=";
    private static final String REAP_CONFIG_KEY_REFRESH_LIST_INTERVAL = "refreshListInterval=";
    private static final String REAP_CONFIG_KEY_RESOLVE_CACHE_TIME = "resolveCacheTime=";
    private static final String REAP_CONFIG_KEY_MAX_RESOLVE_CACHE_TIME = "maxResolveCacheTime=";
    private static final String REAP_CONFIG_KEY_RESOLVE_ENABLED = "resolverEnabled=";

    /**
     * Valid but old protocol using text/plain in respose.
     */
    public static final String PROTO_VERSION_1 = "1";
    /**
     * Current protocol protocol using JSON in response.
     */
    public static final String PROTO_VERSION_2 = "2";

    /**
     * Used on both the request and the response. RemoteEasProxyInterface defaults it to "1" when
     * the header is absent.
     */
    public static final String HEADER_PROTO_VERSION = "mdm-proto-version";

    /**
     * Set per request by handleRemoteEasproxyRequest and read by the response builders.
     * getAllDevicePermissions and getDevicePermissionsOfCustomers call equals on it, so it must be
     * set before either runs.
     */
    protected String currentProto;

    @Inject
    Logger logger;

    @Inject
    MdmSystemConfiguration config;

    @PersistenceContext
    EntityManager em;

    @Inject
    ActiveSyncIdResolver activeSyncIdResolver;

    /**
     * Handles an eas proxy request (from out side).
     *
     * @param protoVersion
     *            protocol version.
     * @param certificateFingerprint
     *            X.509 fingerprint.
     * @param requestData data
     * @return response
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleRemoteEasproxyRequest(String protoVersion, String certificateFingerprint, byte[] requestData) {
        logger.debug("handleRemoteEasproxyRequest()");
        this.currentProto = protoVersion;

        // Only the exact strings "1" and "2" are accepted. Anything else, including null, gets
        // 400.
        if (currentProto == null || !(currentProto.equals(PROTO_VERSION_1) || currentProto.equals(PROTO_VERSION_2))) {
            logger.error("Protocol version header missing/wrong");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // find the customers with the sent fingerprint
        List<Long> customerIds = findCustomerIdByFingerprint(certificateFingerprint);

        // An unknown signer gets 403 rather than empty lists. This check runs before the version
        // branch, so it applies to both protocols.
        if (customerIds.isEmpty()) {
            logger.info("could not find a customer with eas certificate fingerprint \"" + certificateFingerprint
                    + "\"");
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        if (currentProto.equals(PROTO_VERSION_1)) {
            logger.warn("RemoteEasProxy using old protocol version "+currentProto+". Consider updating the RemoteEasProxy. Fingerprint: "+certificateFingerprint);
            return processProtocolVersion1(certificateFingerprint, requestData, customerIds);
        }

        return processProtocolVersion2(certificateFingerprint, requestData, customerIds);

    }

    /**
     * Processes the request for protocol 2 (using JSON and base64).
     *
     * @param certificateFingerprint
     * @param requestData
     * @param customerIds
     * @return response
     */
    Response processProtocolVersion2(String certificateFingerprint, byte[] requestData, List<Long> customerIds) {
        // decode received data into JSON object
        ReapRequestJson request = null;
        try {
            // The body is UTF-8 text holding base64-encoded JSON. A null result is answered with
            // 400 below.
            request = (ReapRequestJson) JSONTools.fromJsonB64(new String(requestData, "UTF-8"), ReapRequestJson.class);
        } catch (UnsupportedEncodingException e) {
            request = null;
            logger.error(e);
        }

        if (request == null) {
            logger.error("Failed parsing ReapRequestJson");
            return Response.status(400).build();
        }

        // check timestamp
        if (Math.abs(ChronoUnit.MINUTES.between(ZonedDateTime.now(), ZonedDateTime.parse(request.getTimestamp()))) > 60) {
            logger.error("Time difference of timestamp exceeds 60 minutes. Rejecting request");
            return Response.status(400).build();
        }

        // 1. process list command
        if (CMD_LIST.equals(request.getCmd())) {
            logger.info("handling update list command");
            return getActiveSyncIdsWithStatus(customerIds);
        }
        // 2. check if resolver is enabled
        else if (CMD_RESOLVE.equals(request.getCmd())) {
            // With the resolver disabled, a resolve command is not rejected. It just returns the
            // current lists.
            if (config.isEasActiveSyncIdResolverEnabled()) {
                logger.info("handling resolve active sync id command");

                logger.info("trying to resolve eas id \"" + request.getActiveSyncId() + "\" with username \""
                        + request.getUsername() + "\", travelerSupport is " + request.isSupportTraveler());
                activeSyncIdResolver.resovleActiveSyncId(request.getActiveSyncId(), request.getUsername(),
                        request.isSupportTraveler(), customerIds, config.getEasActiveSyncUsernameProperty());
            }
            // Both branches of resolve reply with the full lists, so the caller always gets them
            // in the same response.
            return getActiveSyncIdsWithStatus(customerIds);
        }
        else {
            logger.warn("received command \"" + request.getCmd() + "\" is unknown");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Processes the request for protocol 1 (using plain text).
     * <p>
     * Received data is either "list" or four lines:
     * "resolve\n &lt;username&gt;\n &lt;id&gt;\n [true|false]"
     * <ul>
     * <li><b>string command</b>: "list", "resolve"
     * <li><b>string username</b>: used and only if command "resolve"
     * <li><b>string easDeviceId</b>: used and only if command "resolve"
     * <li><b>bool isSupportingTraveler</b>: used and only if command "resolve"
     * </ul>
     *
     * @param certificateFingerprint
     *            not used.
     * @param requestData
     *            of protocol 1.
     * @param customerIds
     *            customers to perform cmd's for.
     *            
     * @return response
     */
    Response processProtocolVersion1(String certificateFingerprint, byte[] requestData, List<Long> customerIds) {
        String command;

        try {
            // The command must equal "list" exactly. "list\n" matches neither branch and gets 400.
            command = new String(requestData, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            logger.fatal("could not create utf 8 string", e);
            return Response.serverError().build();
        }

        if (CMD_LIST.equals(command)) {
            logger.info("handling update list command");
            return getActiveSyncIdsWithStatus(customerIds);
        }
        else if (command.startsWith(CMD_RESOLVE)) {
            // check if resolve is possible
            if (config.isEasActiveSyncIdResolverEnabled()) {
                logger.info("handling resolve active sync id command");
                // Example: "resolve\nuser1\nABC123\ntrue" gives 4 parts. String.split drops
                // trailing empty strings, so a final newline still gives 4. A "\r" from CRLF line
                // ends is removed by trim below.
                String[] split = command.split("\n");

                if (split.length != 4) {
                    logger.warn("could not handle \"resolve\" command, param size does not match (" + command + ")");
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }

                String username = split[1].trim();
                String activeSyncId = split[2].trim();
                // Anything other than case-insensitive "true" yields false.
                boolean supportsTraveler = Boolean.valueOf(split[3].trim()).booleanValue();

                logger.info("trying to resolve eas id \"" + activeSyncId + "\" with username \"" + username
                        + "\", travelerSupport is " + supportsTraveler);
                String easActiveSyncUsernameProperty = config.getEasActiveSyncUsernameProperty();
                activeSyncIdResolver.resovleActiveSyncId(activeSyncId, username, supportsTraveler, customerIds,
                        easActiveSyncUsernameProperty);
            }

            // send back new data
            return getActiveSyncIdsWithStatus(customerIds);
        }
        else {
            logger.warn("received command \"" + command + "\" is unknown");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Returns active sync ids and their status.
     *
     * @return response
     */
    protected Response getActiveSyncIdsWithStatus(List<Long> customerIds) {
        logger.debug("getActiveSyncIdsWithStatus()");
        // If any matched customer is the MTA customer, ids of all customers are returned, not just
        // the matched ones.
        if (customerIds.contains(Customer.MTA_CUSTOMER_ID)) {
            // if it is a customer belonging to MTA, return all devices
            // belonging to all customers.
            return getAllDevicePermissions();
        }
        else {
            // if not, return all devices belonging to these customers
            return getDevicePermissionsOfCustomers(customerIds);
        }
    }

    /**
     * Return all allowed/denied EAS ids / uuids in the system.
     *
     * @return all devices allowed and denied EAS ids / uuids in the whole SMC
     *         database.
     */
    protected Response getAllDevicePermissions() {
        logger.debug("getAllDevicePermissions()");
        // Sets collapse an id that appears on several devices or under several property keys.
        Set<String> allowed = new HashSet<>();
        Set<String> denied = new HashSet<>();

        // build allowed list
        TypedQuery<String> tq = em.createQuery(SELECT_ALL_EAS_ALLOWED_ACTIVE_SYNC_PROPERTIES, String.class);
        List<String> allowedProperties = tq.getResultList();

        // build denied list
        tq = em.createQuery(SELECT_ALL_EAS_DENIED_ACTIVE_SYNC_PROPERTIES, String.class);
        List<String> deniedProperties = tq.getResultList();

        allowed.addAll(allowedProperties);
        denied.addAll(deniedProperties);

        cleanupAllowedAndDenied(allowed, denied);

        if (currentProto.equals(PROTO_VERSION_1)) {
            return buildResponseProtoVersion1(allowed, denied);
        }

        return buildResponseProtoVersion2(allowed, denied);
    }

    /**
     * Return all allowed/denied EAS ids / uuids in the system for all customers
     * passed with the customerIds parameter.
     *
     * @param customerIds
     * @return allowed and denied EAS ids / uuids of the devices of the given
     *         customers.
     */
    protected Response getDevicePermissionsOfCustomers(List<Long> customerIds) {
        logger.debug("getDevicePermissionsOfCustomers()");
        Set<String> allowed = new HashSet<>();
        Set<String> denied = new HashSet<>();

        // build allowed list
        TypedQuery<String> tq = em.createQuery(SELECT_ALL_EAS_ALLOWED_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMERS, String.class);
        tq.setParameter("param1", customerIds);
        List<String> allowedProperties = tq.getResultList();

        // build denied list
        tq = em.createQuery(SELECT_ALL_EAS_DENIED_ACTIVE_SYNC_PROPERTIES_FOR_CUSTOMERS, String.class);
        tq.setParameter("param1", customerIds);
        List<String> deniedProperties = tq.getResultList();

        allowed.addAll(allowedProperties);
        denied.addAll(deniedProperties);

        cleanupAllowedAndDenied(allowed, denied);

        if (currentProto.equals(PROTO_VERSION_1)) {
            return buildResponseProtoVersion1(allowed, denied);
        }

        return buildResponseProtoVersion2(allowed, denied);
    }

    /**
     * Removes wrong and duplicate entries from allowed and denied strings.
     * 
     * @param allowed
     * @param denied
     */
    protected void cleanupAllowedAndDenied(Set<String> allowed, Set<String> denied) {
        // remove possible empty or wrong entries
        for (ManagedState state : ManagedState.values()) {
            // Drops property values whose text equals a ManagedState's toString(). Such values are
            // not usable ids.
            allowed.remove(state.toString());
            denied.remove(state.toString());
        }
        // if both lists have an id, the denied list wins.
        allowed.removeAll(denied);
    }

    private Response buildResponseProtoVersion1(Set<String> allowed, Set<String> denied) {
        // build text/plain answer
        StringWriter sw = new StringWriter();

        try {
            PrintWriter pw = new PrintWriter(sw);
            pw.println(REAP_HEADER_CONFIG);
            // config data
            pw.print(REAP_CONFIG_KEY_RESOLVE_ENABLED);
            pw.println(config.isEasActiveSyncIdResolverEnabled());
            pw.print(REAP_CONFIG_KEY_MAX_CACHE_LIST_TIME);
            pw.println(config.getEasReapMaxCacheListTime());
            pw.print(REAP_CONFIG_KEY_REFRESH_LIST_INTERVAL);
            pw.println(config.getEasReapRefreshListInterval());
            pw.print(REAP_CONFIG_KEY_RESOLVE_CACHE_TIME);
            pw.println(config.getEasReapResolveCacheTime());
            pw.print(REAP_CONFIG_KEY_MAX_RESOLVE_CACHE_TIME);
            pw.println(config.getEasReapMaxResolveCacheTime());

            // allowed
            pw.println(REAP_HEADER_ALLOW);
            int allowCounter = 0;
            for (String allow : allowed) {
                // Skips empty entries so the client does not read a blank line as an id.
                if(allow.isEmpty())
                    continue;
                allowCounter++;
                pw.println(allow);
            }
            logger.debug(allowCounter + " ids are allowed");

            // denied
            pw.println(REAP_HEADER_DENY);
            int denyCounter = 0;
            for (String deny : denied) {
                if(deny.isEmpty())
                    continue;
                denyCounter++;
                pw.println(deny);
            }
            logger.debug(denyCounter + " ids are denied");
            // The body always ends with a blank line after the deny section, even when both sets
            // are empty.
            pw.println();

            pw.flush();
        }
        finally {
            // Closing a StringWriter has no effect on its buffer, so sw.toString() below still
            // returns the full text.
            IOUtils.closeQuietly(sw);
        }

        // "private" keeps shared caches from storing these per-customer lists.
        CacheControl cacheControl = CacheControl.valueOf("private");
        return Response.ok(sw.toString()).header(HEADER_PROTO_VERSION, PROTO_VERSION_1).cacheControl(cacheControl).build();
    }

    private Response buildResponseProtoVersion2(Set<String> allowed, Set<String> denied) {
        ReapResponseJson response = new ReapResponseJson();
        response.setResolverEnabled(config.isEasActiveSyncIdResolverEnabled());
        response.setMaxCacheListTime(config.getEasReapMaxCacheListTime());
        response.setMaxResolveCacheTime(config.getEasReapMaxResolveCacheTime());
        response.setRefreshListInterval(config.getEasReapRefreshListInterval());
        response.setResolveCacheTime(config.getEasReapResolveCacheTime());
        response.setAllowed(allowed);
        response.setDenied(denied);

        CacheControl cacheControl = CacheControl.valueOf("private");
        // The protocol 2 body is base64-encoded JSON. The version header tells the client which
        // format to parse.
        return Response.ok(JSONTools.toJsonStringB64(response)).header(HEADER_PROTO_VERSION, PROTO_VERSION_2).cacheControl(cacheControl).build();
    }

    /**
     * Finds customers by the x509 certificate fingerprint.
     *
     * @param fingerprint
     *            X.509 cert fingerprint.
     * @return list of customers for the fingerprint.
     */
    protected List<Long> findCustomerIdByFingerprint(String fingerprint) {
        logger.debug("findCustomerByFingerprint()");
        // May return several customer ids, or none. An empty result leads to 403 in
        // handleRemoteEasproxyRequest.
        TypedQuery<Long> tq = em.createQuery(SELECT_CUSTOMERIDS_WITH_EASCERT_FINGERPRINT, Long.class);
        tq.setParameter("param1", fingerprint);

        List<Long> queryResult = tq.getResultList();
        logger.debug("found " + queryResult.size() + " customers with matching eas proxy certificate fingerprint");

        return queryResult;
    }
}
