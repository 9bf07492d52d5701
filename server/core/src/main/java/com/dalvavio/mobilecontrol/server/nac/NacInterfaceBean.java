/*
 * Serves a signed plain-text list of compliant and non-compliant MAC addresses. handleRequest
 * checks the signature header, reads the body and gets the signer's fingerprint from
 * SignatureTools. It throttles each fingerprint through a static map of last successful list times
 * and maps the fingerprint to customers. For the command "list", it runs the allowed and denied
 * queries and builds the reply in writeResponse. Each rejection is thrown as a
 * ClientApiOperationException that carries the HTTP response: 403 for a bad signature or unknown
 * fingerprint, 503 with Retry-After when throttled, 400 for an unknown command, and 500 for read
 * or query errors.
 */
package com.dalvavio.mobilecontrol.server.nac;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerList;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.SignatureTools;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class NacInterfaceBean implements Serializable {

    private static final long serialVersionUID = -1549609240381533304L;

    /**
     * The host system's line separator ends every line of the reply, so the reply's line endings
     * depend on the server platform.
     */
    public static String newline = System.getProperty("line.separator");

    // --- constants ---

    private static final String HEADER_ALLOW = "---compliant---";

    /**
     * Section markers of the reply; writeResponse writes them in the order config, compliant,
     * non-compliant.
     */
    private static final String HEADER_DENY = "---non-compliant---";

    // header for config items
    private static final String HEADER_CONFIG = "---config---";

    // values for key-value-pair
    private static final String CONFIG_KEY_REFRESH_LIST_INTERVAL = "refreshListInterval=";

    private static final String HEADER_CACHE_CONTROL = "Cache-Control";

    private static final String VALUE_CACHE_CONTROL_PRIVATE = "private";

    /**
     * Declared as the reply's encoding; writeResponse also encodes the body as UTF-8 bytes, so the
     * two match.
     */
    private static final String CHARSET = "UTF-8";

    private static final String HEADER_MDM_SIGNATURE = "mdm-signature";

    private static final String HEADER_RETRYAFTER = "Retry-After";

    /**
     * The only accepted command; the decoded body must equal these four characters exactly.
     */
    private static final String CMD_LIST = "list";

    private static final String PROTO_VERSION = "1";

    private static final String HEADER_PROTO_VERSION = "mdm-protocol-version";

    // --- attributes ---

    // this is the fingerprint & last MACList request time cache
    private static Map<String, Long> lastListRequestMap = new ConcurrentHashMap<>();

    /**
     * Both lists pair the admin-set state with the compliance-set state and are bound as param1 of
     * the MAC queries.
     */
    private static final List<NACState> ALLOWED_NAC_STATES = Collections.unmodifiableList(
            Arrays.asList( NACState.ALLOWED_BY_ADMIN, NACState.ALLOWED_BY_COMPLIANCE ) );

    private static final List<NACState> DENIED_NAC_STATES = Collections
            .unmodifiableList( Arrays.asList( NACState.DENIED_BY_ADMIN, NACState.DENIED_BY_COMPLIANCE ) );

    @Inject
    private Logger logger;

    @PersistenceContext
    private EntityManager em;

    @EJB
    private CustomerList customerList;

    /**
     * Supplies the refresh interval in seconds, which is used for throttling and is also echoed in
     * the reply's config section.
     */
    @Inject
    private MdmSystemConfiguration config;

    /**
     * Handles a signed NAC request and returns the lists of compliant and non-compliant MAC addresses.
     *
     * @param request
     * @return response with the MAC address lists
     * @throws ClientApiOperationException
     */
    public Response handleRequest( HttpServletRequest request ) throws ClientApiOperationException {

        // Only the presence of the header is checked here; SignatureTools verifies its contents
        // against the body further down.
        String mdmSignature = request.getHeader( HEADER_MDM_SIGNATURE );

        if ( mdmSignature == null || mdmSignature.isEmpty() ) {
            logger.warn( "could not find http header \"" + HEADER_MDM_SIGNATURE + "\" in request" );
            javax.ws.rs.core.Response response = Response.status( HttpServletResponse.SC_FORBIDDEN ).build();
            // The 403 response travels inside the exception, so the caller sends it in place of a
            // normal result.
            throw new ClientApiOperationException( "could not find http header \"" + HEADER_MDM_SIGNATURE
                    + "\" in request", response );
        }

        // read request data
        InputStream in = null;
        // data keeps the raw bytes for the signature check, while command is the same bytes
        // decoded with the platform default charset.
        byte[] data = null;
        String command = null;

        try {
            in = request.getInputStream();
            data = readData( in );
            command = new String( data );

            if ( logger.isDebugEnabled() ) {
                logger.debug( "received command is : " + command );
            }
        } catch ( Exception e ) {
            logger.error( "could not read request data", e );
            Response response = Response.status( HttpServletResponse.SC_INTERNAL_SERVER_ERROR ).build();
            throw new ClientApiOperationException( "could not read request data", response );

        } finally {
            // Closing in finally releases the stream on read errors too. A failed close is only
            // logged and does not fail the request.
            try {
                if ( in != null ) {
                    in.close();
                }
            } catch ( Exception ex ) {
                logger.error( "could not close input stream", ex );
            }

            in = null;
        }

        String fingerprint = null;

        // extract fingerprint & verify signature

        fingerprint = SignatureTools.retrieveSignersFingerprint( mdmSignature, data, "SMCNAC" );

        // A null or empty fingerprint means the signature check failed. No throttling state has
        // been read or written before this point.
        if ( fingerprint == null || fingerprint.isEmpty() ) {
            logger.error( "could not retrieve fingerprint or request signature is wrong" );
            Response response = Response.status( HttpServletResponse.SC_FORBIDDEN ).build();
            throw new ClientApiOperationException( "could not retrieve fingerprint or request signature is wrong",
                    response );
        }

        // check cache for interval
        Long previousListRequest = lastListRequestMap.get( fingerprint );
        // lastListRequestMap is static, so all bean instances in the JVM share it, and the shown
        // code never removes entries. previousListRequest is kept unchanged for the
        // compare-and-set at the end of the list branch.
        Long lastListRequest = previousListRequest;
        // A fingerprint with no recorded request counts as last seen at time zero. The elapsed
        // time is then the current epoch millis, which passes the check.
        if ( lastListRequest == null ) {
            lastListRequest = 0L;
        }

        long timeSinceLastRequest = System.currentTimeMillis() - lastListRequest;

        // The interval is configured in seconds. Example: with an interval of 60 and a last list
        // 20 s ago, 20000 < 60000, so the request is rejected.
        if ( timeSinceLastRequest < this.config.getNacRefreshListInterval() * 1000 ) {
            logger.info( "rejecting access for fingerprint \"" + fingerprint
                    + "\" because refresh list interval is too short" );

            // write back remaining time in seconds
            long retryAfter = lastListRequest + this.config.getNacRefreshListInterval() * 1000
                    - System.currentTimeMillis();

            // Continuing the example, 60000 - 20000 = 40000 ms remain, which gives 40 s. The
            // integer division rounds down, so 39500 ms becomes 39.
            retryAfter = retryAfter / 1000L;

            Response response = Response.status( HttpServletResponse.SC_SERVICE_UNAVAILABLE ).header( HEADER_RETRYAFTER, String.valueOf( retryAfter ) ).build();

            throw new ClientApiOperationException( "rejecting access for fingerprint \"" + fingerprint
                    + "\" because refresh list interval is too short", response );

        }

        List<Long> customerIds = null;

        // Try to find customer with fingerprint if interval is not too short
        try {
            customerIds = this.customerList.findCustomerByFingerprint( fingerprint );
            logger.warn( "found " + customerIds.size() + " customers with fingerprint \"" + fingerprint + "\"" );
        } catch ( Exception e ) {
            logger.error( "failed to find customers with fingerprint \"" + fingerprint + "\"", e );
            Response response = Response.status( HttpServletResponse.SC_INTERNAL_SERVER_ERROR ).build();
            throw new ClientApiOperationException( "failed to find customers with fingerprint \"" + fingerprint + "\"",
                    response );
        }

        // A valid signature alone does not grant access; the fingerprint must belong to at least
        // one customer.
        if ( customerIds.isEmpty() ) {
            logger.info( "could not find customer with fingerprint \"" + fingerprint + "\"" );
            Response response = Response.status( HttpServletResponse.SC_FORBIDDEN ).build();
            throw new ClientApiOperationException( "could not find customer with fingerprint \"" + fingerprint + "\"",
                    response );
        }

        // handle command
        if ( CMD_LIST.equals( command ) ) {

            logger.info( "handling update list command" );

            // read acl lists
            boolean queryAll = false;

            try {
                List<String> allowed = new ArrayList<>();
                List<String> denied = new ArrayList<>();

                // if the MTA customer is among the fingerprint's customers, query all MAC addresses
                if ( customerIds.contains( Customer.MTA_CUSTOMER_ID ) ) {
                    // If the MTA customer id is among the matches, the queries run without the
                    // customer parameter and so cover every customer.
                    queryAll = true;
                }

                allowed = getAllowedMACs( customerIds, queryAll );
                denied = getDeniedMACs( customerIds, queryAll );

                // The reply is built before the timestamp is claimed. A failed query therefore
                // leaves the previous time in place, and the client may retry at once.
                Response response = writeResponse( allowed, denied );

                // remember time of this list request; only one concurrent request may claim the interval
                long now = System.currentTimeMillis();
                // putIfAbsent succeeds only if no other request stored a time for this new
                // fingerprint, and replace succeeds only if the stored time still equals the one
                // read at the start. If a concurrent request with the same fingerprint claimed the
                // slot first, this one gets a 503 and the built response is discarded.
                boolean claimed = previousListRequest == null
                        ? lastListRequestMap.putIfAbsent( fingerprint, now ) == null
                        : lastListRequestMap.replace( fingerprint, previousListRequest, now );

                if ( !claimed ) {
                    // Here Retry-After is the full interval in seconds, not the remaining time.
                    Response busy = Response.status( HttpServletResponse.SC_SERVICE_UNAVAILABLE ).header( HEADER_RETRYAFTER,
                            String.valueOf( this.config.getNacRefreshListInterval() ) ).build();
                    throw new ClientApiOperationException( "rejecting access for fingerprint \"" + fingerprint
                            + "\" because refresh list interval is too short", busy );
                }

                return response;

            } catch ( ClientApiOperationException e ) {
                // Rethrown unchanged so the 503 above is not turned into the 500 of the generic
                // handler below.
                throw e;
            } catch ( Exception e ) {
                logger.error( "cannot handle list command", e );
                Response response = Response.status( HttpServletResponse.SC_INTERNAL_SERVER_ERROR ).build();
                throw new ClientApiOperationException( "cannot handle list command", response );
            }

        } else {
            // Anything other than exactly "list", including a body with a trailing newline, ends
            // here with 400 and never updates the timestamp.
            logger.warn( "received command \"" + command + "\" is unknown" );
            Response response = Response.status( HttpServletResponse.SC_BAD_REQUEST ).build();
            throw new ClientApiOperationException( "received command \"" + command + "\" is unknown", response );

        }

    }

    /**
     * write response
     *
     * @param allowed
     * @param denied
     * @return plain text response with config, allowed and denied MACs
     */
    private Response writeResponse( List<String> allowed, List<String> denied ) {

        // Example reply with an interval of 60, one allowed address and none denied:
        // "---config---", "refreshListInterval=60", "---compliant---", the address,
        // "---non-compliant---", then an empty line. Each line ends with newline.
        StringBuilder sb = new StringBuilder();

        sb.append( HEADER_CONFIG ).append( newline );

        // write key-value pair for refresh list interval
        sb.append( CONFIG_KEY_REFRESH_LIST_INTERVAL );
        sb.append( this.config.getNacRefreshListInterval() ).append( newline );

        sb.append( HEADER_ALLOW ).append( newline );

        // write allow list
        int allowCounter = 0;

        for ( String allow : allowed ) {

            // Null, blank and "00-00-00-00-00-00" entries are skipped and not counted. Other
            // entries are written untrimmed and in query order, with duplicates kept; the deny
            // loop below applies the same rules.
            if ( allow != null && !allow.trim().isEmpty() ) {

                if ( !allow.equals( "00-00-00-00-00-00" ) ) {
                    allowCounter++;
                    sb.append( allow ).append( newline );
                }

            }
        }

        logger.debug( allowCounter + " MAC addresses are allowed" );

        // write deny list
        sb.append( HEADER_DENY ).append( newline );

        int denyCounter = 0;

        for ( String deny : denied ) {

            if ( deny != null && !deny.trim().isEmpty() ) {

                if ( !deny.equals( "00-00-00-00-00-00" ) ) {
                    denyCounter++;
                    sb.append( deny ).append( newline );
                }

            }
        }

        logger.debug( denyCounter + " MAC addresses are denied" );

        // The extra line terminator leaves an empty line at the end of the reply.
        sb.append( newline );

        // write string as binary response
        String string = sb.toString();

        // The body is sent as UTF-8 bytes with private caching and a protocol version header of
        // "1".
        Response response = Response.ok( StringUtils.getBytesUtf8( string ), "text/plain" )
                .header( HEADER_CACHE_CONTROL, VALUE_CACHE_CONTROL_PRIVATE )
                .header( HEADER_PROTO_VERSION, PROTO_VERSION ).encoding( CHARSET ).build();

        return response;

    }

    /**
     * fetch MACs with deny access
     *
     * @param customerIds
     * @param queryAll
     * @return denied MACs
     */
    private List<String> getDeniedMACs( List<Long> customerIds, boolean queryAll ) {

        TypedQuery<String> tq = null;

        // queryAll picks the named query without a customer parameter; otherwise param2 limits the
        // rows to the fingerprint's customers.
        if ( queryAll ) {
            tq = this.em.createNamedQuery( "DeviceProperty.selectAllMacByNacState", String.class );
            tq.setParameter( "param1", DENIED_NAC_STATES );
        } else {
            tq = this.em.createNamedQuery( "DeviceProperty.selectMacByNacStateAndCustomer", String.class );
            tq.setParameter( "param1", DENIED_NAC_STATES );
            tq.setParameter( "param2", customerIds );
        }

        List<String> result = new ArrayList<>();

        // Each row is a property value that splitMacPropertyValue may turn into several addresses,
        // and the rows are concatenated in query order.
        for ( String propValue : tq.getResultList() ) {
            result.addAll( DeviceUtils.splitMacPropertyValue( propValue ) );
        }

        return result;
    }

    /**
     * fetch MACs with allowed access
     *
     * @param customerIds
     * @param queryAll
     * @return allowed MACs
     */
    private List<String> getAllowedMACs( List<Long> customerIds, boolean queryAll ) {

        // Mirrors getDeniedMACs with the allowed states, so a change to the setup of one query has
        // to be repeated in the other.
        TypedQuery<String> tq = null;

        if ( queryAll ) {
            tq = this.em.createNamedQuery( "DeviceProperty.selectAllMacByNacState", String.class );
            tq.setParameter( "param1", ALLOWED_NAC_STATES );
        } else {
            tq = this.em.createNamedQuery( "DeviceProperty.selectMacByNacStateAndCustomer", String.class );
            tq.setParameter( "param1", ALLOWED_NAC_STATES );
            tq.setParameter( "param2", customerIds );
        }

        List<String> result = new ArrayList<>();

        for ( String propValue : tq.getResultList() ) {
            result.addAll( DeviceUtils.splitMacPropertyValue( propValue ) );
        }

        return result;
    }

    /**
     * Reads the stream to its end in 2048-byte chunks. read returns -1 only at the end of the
     * stream; with a non-empty buffer it blocks rather than return 0. An empty body gives an empty
     * array.
     */
    private byte[] readData( InputStream in ) throws IOException {

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int read = 0;

        while ( ( read = in.read( buf ) ) >= 0 ) {
            bout.write( buf, 0, read );
        }

        return bout.toByteArray();

    }

}
