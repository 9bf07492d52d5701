/*
 * Handles one SyncML device-management message from a Windows device per call and returns the HTTP
 * response for it. The request body is decoded from XML or WBXML, the device entity is loaded, and
 * the per-device session state is taken from a cache or created fresh. A response header mirroring
 * the request is built, and control is dispatched on the protocol state to start, init
 * (authentication), credential-resend or management handling. Session state, the command id
 * generator, the OS version and the WBXML flag sit in instance fields that handleMdmRequest resets
 * first, so the helper methods rely on being called from within it. A final response body ends the
 * session and evicts the cached state; a non-final one stores it back for the next message.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.ProtocolState;

import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.authenticator.AuthenticationException;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.authenticator.Authenticator;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.authenticator.ClientNonceNotFoundException;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.management.ManagementPhaseHandler;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.ManagementPhaseState;
import com.dalvavio.mobilecontrol.server.commons.cache.Cache;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheContainer;
import com.dalvavio.mobilecontrol.server.commons.compliance.ComplianceCheckerBean;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.exception.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.commons.exception.OptimisticLockExceptionUtilties;
import com.dalvavio.mobilecontrol.server.commons.exception.RequestParseException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.tools.SecureRandomStringUtils;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.IdGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.ProtocolTools;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.AbstractCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Alert;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Chal;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Cred;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Data;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Meta;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Status;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncBody;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncHdr;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.ws.rs.core.Response;

import org.apache.commons.net.util.Base64;
import org.jboss.logging.Logger;
import org.kxml.io.AbstractXmlWriter;
import org.kxml.io.XmlWriter;
import org.kxml.wap.SyncMLWriter;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Transactions are not supported by default; only handleMdmRequest opts into a new transaction of
 * its own. Every business method call passes through the debug interceptor.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class WinPhoneMdmBean
{

    private static final Logger LOGGER = Logger.getLogger( WinPhoneMdmBean.class );

    private static final String CONTENT_TYPE_XML = "application/vnd.syncml.dm+xml";
    /**
     * Compared case-insensitively with the request mime type; a match makes both the parsing and
     * the reply use WBXML instead of plain XML.
     */
    private static final String CONTENT_TYPE_WBXML = "application/vnd.syncml.dm+wbxml";

    /**
     * Used both as the Meta type of every nonce challenge sent to the client and as the auth type
     * for the server credentials returned to it.
     */
    private static final String serverAuthType = "syncml:auth-md5";

    /**
     * Only used by loadDevice to fetch the device entity by primary key.
     */
    @PersistenceContext
    private EntityManager em;

    @Inject
    private ManagementPhaseHandler managementHandler;

    @Inject
    private ComplianceCheckerBean complianceCheckerBean;

    @Inject
    private WindowsStateHandler windowsStateHandler;

    /**
     * Supplies the named cache that init binds to windowsMdmStateCache.
     */
    @Inject
    private CacheContainer windowsMdmCacheContainer;

    /**
     * Fires the unenroll event in checkCred when a managed device reports that the user
     * unenrolled.
     */
    @Inject
    protected Event<EventData> eventDataEvents;

    /**
     * Keyed by device id; carries the protocol and auth state between the messages of one session.
     * Entries are put back while the response body is non-final and removed when it is final or
     * when processing fails.
     */
    private Cache<Long, WindowsMdmState> windowsMdmStateCache;

    /**
     * State of the session being handled right now, either taken from the cache or newly created;
     * switchAuthState, switchState and the injected handlers all mutate this same object.
     */
    protected WindowsMdmState windowsMdmState;

    /**
     * Yields the CmdID of every command added to the response; restarted at 100 for each request.
     */
    protected IdGenerator cmdIdGen;

    /**
     * Set as a side effect of parseSyncMLRequest and read by createSyncMLResponse, so the reply
     * always uses the encoding the request arrived in.
     */
    private boolean respondInWbXml = false;

    /**
     * Extracted from the request results on every message and handed to the management handler.
     */
    protected String osVersion;

    @PostConstruct
    public void init()
    {
        // Runs once after injection, so the cache is bound before any request is handled.
        this.windowsMdmStateCache = this.windowsMdmCacheContainer
                                          .getCache( "windowsMdmStateCache",
                                                     WindowsMdmState.class );
    }

    /**
     * Handles a SyncML request of a windows device.
     *
     * @param deviceId
     *            id of the device
     * @param data
     *            requestdata
     * @param contentType
     *            mime type
     * @param attempts
     *            number of attempts
     * @return response
     * @throws ClientApiOperationException
     */
    @TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
    public Response handleMdmRequest( final Long deviceId, final byte[] data, final String contentType, int attempts )
            throws ClientApiOperationException
    {
        // Pooled stateless bean instances can serve many requests, so all per-request fields are
        // reset here before anything reads them.
        this.cmdIdGen = new IdGenerator( 100L );
        this.respondInWbXml = false;
        this.osVersion = null;
        this.windowsMdmState = null;

        // request
        SyncML requestML = null;
        try
        {
            // Parsing happens before the device is loaded, so a malformed body returns 400 without
            // touching the database or the cache; it also sets respondInWbXml.
            requestML = parseSyncMLRequest( data, contentType );
        }
        catch ( RequestParseException e )
        {
            LOGGER.error( "could not parse windows phone mdm request", e );
            return Response.status( Response.Status.BAD_REQUEST ).build();
        }

        // A missing device or persistence failure throws from here, outside the try block below,
        // so no cache entry is removed in that case.
        final Device device = loadDevice( deviceId );

        LOGGER.debug( "initialize windows mdm state cache for deviceId \"" + deviceId + "\"" );

        // lookup for windows mdm state object in cache
        WindowsMdmState state = this.windowsMdmStateCache.get( deviceId );

        // start with a new WindowsMdmState if none is cached
        if ( state != null )
        {
            // A cached state means this message continues a running session.
            this.windowsMdmState = state;
        }
        else
        {
            // No cached state: the session begins from the defaults of a new WindowsMdmState.
            this.windowsMdmState = new WindowsMdmState();
        }

        // -----------------------------------------
        // step 1: prepare response header
        // -----------------------------------------
        LOGGER.info( "parsed SyncML request for " + device );

        LOGGER.debug( "process windows phone mdm request for " + device );

        final SyncHdr reqHdr = requestML.getSyncHdr();

        // Throws NumberFormatException for a non-numeric MsgID; this happens outside the try
        // block, so the cache is left unchanged.
        final long msgId = Long.parseLong( requestML.getSyncHdr().getMsgID() );
        // Seeded with the request MsgID; its next value becomes the MsgID of the response header.
        final IdGenerator msgIdGen = new IdGenerator( msgId );

        SyncML responseML = new SyncML();
        // The response keeps the request session id and swaps the endpoints: the request source
        // becomes the response target and the request target the response source.
        final SyncHdr respHdr = new SyncHdr( "1.2", "DM/1.2",
                                             requestML.getSyncHdr().getSessionId(),
                                             msgIdGen.next().toString(),
                                             ProtocolTools.targetFromSource( requestML.getSyncHdr().getSource() ),
                                             ProtocolTools.sourceFromTarget( requestML.getSyncHdr().getTarget() ) );

        final SyncBody respBody = new SyncBody();
        responseML.setSyncHdr( respHdr );
        responseML.setSyncBody( respBody );
        // The body starts final, which ends the session; any handler that expects another client
        // message sets it back to false.
        responseML.getSyncBody().setFinal( true );

        try
        {
            // update mdm state
            if ( this.windowsStateHandler.handleSyncRequest( requestML, this.windowsMdmState, device ) )
            {
                // When the sync request handler reports a management phase start, the session is
                // kept open and the management handler is started with the same id generator and
                // state.
                respBody.setFinal( false );
                this.managementHandler.handlePhaseStart( device, this.cmdIdGen, this.windowsMdmState );
            }

            // read os version from the results
            this.osVersion = WindowsMdmUtilities.getOsVersionFromResultList( requestML.getSyncBody().getResultList() );

            LOGGER.info( "fetched OS version " + this.osVersion + " of " + device );

            // Kept as a single object reference so that exactly this command can be removed again
            // below if the session ends.
            final AbstractCommand osVersionCommand = WindowsMdmUtilities.getOsVersionCommnd();

            // a desktop or IoT device that sends an unenrolled alert while a
            // wipe or unenroll is pending is reset to the start state
            if ( ( device.getOs().isWinDesktopPlatform() || device.getOs().isWinIotPlatform() )
                    && ProtocolTools.isUserUnenrolledRequest( requestML )
                    && ManagementPhaseState.STATE_DEVICE_WIPE_OR_UNENROLL.equals( this.windowsMdmState.getMdmState() ) )
            {
                // Forcing STATE_START makes the switch below run the start handling in this same
                // request rather than the pending wipe or unenroll path.
                this.windowsMdmState.setProtocolState( ProtocolState.STATE_START );
            }

            // -----------------------------------------
            // step 2: process request and create
            // response
            // -----------------------------------------
            switch ( this.windowsMdmState.getProtocolState() )
            {
                // Without a break after a non-final result, control falls through into STATE_INIT:
                // a fresh session whose start handling returns false is authenticated within the
                // same message.
                case STATE_START :
                {
                    final boolean isFinal = this.windowsStateHandler.protocolStateStart( device, requestML, respBody,
                                                                                         this.windowsMdmState,
                                                                                         this.cmdIdGen );
                    // Only a final start result stops here; otherwise the init case below runs
                    // too.
                    if ( isFinal )
                    {
                        break;
                    }
                }
                case STATE_INIT :
                {
                    stateInit( requestML, device, responseML );
                    break;
                }
                case STATE_RESENDING_CREDENTIALS :
                {
                    // Receives the whole response so it can change both the header and the body
                    // for the credential resend.
                    this.windowsStateHandler.protocolStateresendingCredentials( device, responseML, reqHdr,
                                                                                this.cmdIdGen, this.windowsMdmState );
                    break;
                }
                case STATE_MANAGEMENT :
                {
                    LOGGER.info( "protocol state MANAGEMENT for " + device );
                    // The OS version query is added ahead of the management commands on each
                    // management message, so every such response asks for it again.
                    responseML.getSyncBody().addCommand( osVersionCommand );
                    processManagementMessage( requestML, responseML, device );
                    break;
                }
                default :
                {
                    // Any state not listed above is only logged; the response is still built and
                    // the cache still updated below.
                    LOGGER.error( "unknown state: " + this.windowsMdmState.getProtocolState() );
                    break;
                }
            }

            // HINT: If there are ClientApiOperationExceptions we
            // already removed the WindowsMdmState from the Cache in an exception
            // handler
            if ( responseML.getSyncBody().isFinal() )
            {

                // ending session, remove from cache
                LOGGER.debug( "removing windows mdm state cache for deviceId \"" + deviceId
                        + "\" , because session is finished from our site" );
                // Dropping the entry means the next message from this device starts with a new
                // WindowsMdmState.
                this.windowsMdmStateCache.remove( deviceId );

                // remove os version command, because it should not be resent
                responseML.getSyncBody().getCommandList().remove( osVersionCommand );
            }
            else
            {

                // update WindowsMdmState in cache
                LOGGER.debug( "setting windows mdm state cache for deviceId \"" + deviceId + "\", "
                        + this.windowsMdmState );
                // Stores the possibly mutated state so the next message of this session resumes
                // from it.
                this.windowsMdmStateCache.put( deviceId, this.windowsMdmState );

            }

            // -----------------------------------------
            // step 3: create response message
            // -----------------------------------------
            return createSyncMLResponse( responseML, device );
        }
        catch ( final ClientApiOperationException caoe )
        {
            LOGGER.debug( "removing windows mdm state cache for deviceId \"" + deviceId
                    + "\" , because ClientApiOperationException occured" );
            // Any ClientApiOperationException ends the session state unconditionally before being
            // passed on, so the next message starts over.
            this.windowsMdmStateCache.remove( deviceId );

            throw caoe;
        }
        catch ( final Exception e )
        {
            // remove it unless it is an OptimisticLockException that may still be retried
            if ( !OptimisticLockExceptionUtilties.isOptimisticLockException( e )
                    || attempts > OptimisticLockExceptionUtilties.MAX_OPTIMISTIC_LOCK_RETRIES.intValue() )
            {
                // The cached state survives only for an optimistic lock failure while attempts is
                // at most the retry limit; a retry then resumes from it. With attempts equal to
                // the limit it is still kept, and only once attempts exceeds the limit is it
                // removed.
                OptimisticLockExceptionUtilties.logPotentialOptimisticLockException( LOGGER, e,
                                                                                     "removing windows mdm state cache for deviceId \""
                                                                                             + deviceId
                                                                                             + "\" , because Exception occured" );
                this.windowsMdmStateCache.remove( deviceId );
            }

            // Rethrowing the caught Exception compiles because the try block can only throw
            // ClientApiOperationException, handled above, or unchecked exceptions.
            throw e;
        }
    }

    /**
     * Logs the INIT state and delegates to processInitMessage; the STATE_START fall-through also
     * arrives here.
     */
    void stateInit( SyncML requestML, Device device, SyncML responseML ) throws ClientApiOperationException
    {
        LOGGER.info( "protocol state INIT for " + device );
        processInitMessage( requestML, responseML, device );
    }

    /**
     * Always answers the request header with a SyncHdr status first (CmdRef 0, MsgRef of the
     * request, source and target refs swapped), then fills its data and any extra commands
     * according to the current auth state.
     */
    protected void processInitMessage( final SyncML request, final SyncML response, final Device device )
            throws ClientApiOperationException
    {
        LOGGER.debug( "processInitMessage()" );

        final SyncHdr reqHdr = request.getSyncHdr();
        final Status stat = new Status( this.cmdIdGen.next() );
        stat.setCmd( "SyncHdr" );
        stat.setCmdRef( "0" );
        stat.setMsgRef( reqHdr.getMsgID() );
        stat.addSourceRef( reqHdr.getTarget().getLocURI() );
        stat.addTargetRef( reqHdr.getSource().getLocURI() );
        response.getSyncBody().addCommand( stat );

        // The auth state is an int that this class sets to 407 after issuing a challenge, to 212
        // after a good login and to 401 after a failed one; case 0 handles a session with none of
        // these.
        switch ( this.windowsMdmState.getAuthState() )
        {
            // Without a Cred the client receives a nonce challenge; with one the credentials are
            // verified at once.
            case 0 :
            {
                final Cred cred = reqHdr.getCred();

                if ( cred == null )
                {

                    handleAuthStateWithoutCred( stat, device );
                    break;
                }

                handleAuthStateCheckCred( stat, device, cred, request, response );

            }
                break;

            // Nothing further is added here; the header status is sent without data.
            case 401 :
            {
                break;
            }
            // A challenge was already sent; a client that still sends no Cred gets status 407 and
            // a session abort, otherwise its credentials are checked as in case 0.
            case 407 :
            {
                final Cred cred = reqHdr.getCred();

                if ( cred == null )
                {

                    // END Session due to missing credentials
                    stat.setData( new Data( Integer.toString( 407 ) ) );
                    response.getSyncBody().addCommand( ProtocolTools.createSessionAbort( this.cmdIdGen.next() ) );
                    break;

                }

                handleAuthStateCheckCred( stat, device, cred, request, response );
                break;
            }
            // Already authenticated in this session, so the header is simply acknowledged with
            // 200.
            case 212 :
            {

                stat.setData( new Data( Integer.toString( 200 ) ) );
                break;

            }
            default :
            {
                final String error = "invalid authentication state: " + this.windowsMdmState.getAuthState();
                LOGGER.warn( error + device );
                // Thrown as a 500 response; the ClientApiOperationException handler in
                // handleMdmRequest then evicts the cached state.
                throw new ClientApiOperationException( error,
                                                       Response.status( Response.Status.INTERNAL_SERVER_ERROR )
                                                               .build() );
            }
        }

    }

    /**
     * Verifies the client credentials and then, whatever the result, attaches the server
     * credentials to the response header, or ends the session if none can be created for the
     * device.
     */
    private void handleAuthStateCheckCred( final Status stat, final Device device, final Cred cred,
            final SyncML request, final SyncML response )
    {

        checkCred( stat, device, cred, request, response );

        // reply with server credentials

        final Cred serverCred = WindowsMdmUtilities.createServerCred( device, serverAuthType );

        // A null server credential is the signal that the device may no longer synchronize.
        if ( serverCred != null )
        {

            response.getSyncHdr().setCred( serverCred );
            LOGGER.info( "authenticating against " + device );

        }
        else
        {

            // Overwrites whatever status data checkCred set, including a successful 212.
            stat.setData( new Data( Integer.toString( 403 ) ) );
            // END Session due to missing server credentials
            response.getSyncBody().addCommand( ProtocolTools.createSessionAbort( this.cmdIdGen.next() ) );

            LOGGER.info( device + " no longer has the permission to synchronize with the server" );
        }

    }

    /**
     * Has three outcomes: login success sets 212 and advances the protocol state, wrong
     * credentials set 401, and a missing client nonce issues a fresh 407 challenge without
     * changing the auth state. An AuthenticationException sets 401 and aborts the session.
     */
    private void checkCred( final Status stat, final Device device, final Cred cred, final SyncML request,
            final SyncML response )
    {
        try
        {

            // The authenticator implementation is chosen from the credential itself.
            final Authenticator auth = Authenticator.getInstance( cred );

            if ( auth.login( cred, device ) )
            {

                LOGGER.debug( "client successfully logged in" );
                // Auth state 212 makes later INIT messages of this session skip authentication and
                // answer 200.
                switchAuthState( 212 );

                switchState( ProtocolState.STATE_CREDENTIALS_SENT );

                stat.setData( new Data( Integer.toString( 212 ) ) );

                // An authenticated unenroll notification ends the session in this message instead
                // of continuing to management.
                if ( ProtocolTools.isUserUnenrolledRequest( request ) )
                {
                    // A decommissioned device is expected to send this alert, so it is only logged
                    // and its data is not reset again.
                    if ( device.getManagedState() == ManagedState.decommissioned )
                    {
                        LOGGER.info( "received unenrolled alert from device \"" + device
                                + "\" as result of the earlier decommission" );
                    }
                    else
                    {
                        LOGGER.info( "received user-unenrolled alert from device \"" + device
                                + "\", setting checked-out state" );

                        // The event is fired before the device data is reset, so observers still
                        // see the device as it was.
                        this.eventDataEvents.fire( EventGenerator.generateUnenrollEventData( device, "mdm_agent" ) );

                        // If WinPhone has unenroll state then device checked
                        // out
                        DeviceUtils.resetAllDeviceData( device, ManagedState.checkedOut );

                        // Compliance is re-evaluated after the reset so it reflects the
                        // checked-out state.
                        this.complianceCheckerBean.checkDeviceCompliance( device );
                    }
                    // Final body: handleMdmRequest removes the cached state after this message.
                    response.getSyncBody().setFinal( true );
                }
                else
                {
                    // A normal login asks for the OS version and keeps the session open for the
                    // management phase.
                    response.getSyncBody().addCommand( WindowsMdmUtilities.getOsVersionCommnd() );

                    // ------------------------------------------------------------------
                    // inform the client services we have successfully
                    // bootstrapped
                    // for windows phones
                    // ------------------------------------------------------------------
                    device.setProperty( "OmaDmBootstrapped", "1", DevicePropertyType.server );

                    response.getSyncBody().setFinal( false );
                }
            }
            else
            {
                LOGGER.debug( "client not logged in, credentials are wrong" );
                switchAuthState( 401 );

                stat.setData( new Data( Integer.toString( 401 ) ) );

            }
        }
        catch ( final ClientNonceNotFoundException nfe )
        {

            // The client sent credentials the server has no stored nonce for, so a new challenge
            // is issued. Example: 16 random alphanumeric characters are 16 UTF-8 bytes, which
            // Base64 turns into a 24-character nonce.
            LOGGER.warn( nfe.getMessage() );
            final Meta m = new Meta();
            m.setType( serverAuthType );
            m.setFormat( "b64" );
            final String nonce = Base64
                                       .encodeBase64String( SecureRandomStringUtils.randomAlphanumeric( 16 )
                                                                                   .getBytes( StandardCharsets.UTF_8 ) );
            m.setNextNonce( nonce );
            // The nonce is stored on the device so the credentials of the next message can be
            // checked against it.
            device.setProperty( "OmaDmClientNonce", nonce, DevicePropertyType.server );
            final Chal chal = new Chal( m );
            stat.setChal( chal );
            stat.setData( new Data( Integer.toString( 407 ) ) );

        }
        catch ( final AuthenticationException e )
        {

            LOGGER.warn( "could not check client credentials " + device, e );
            // Unlike a plain wrong password, this failure also aborts the session in the same
            // response.
            switchAuthState( 401 );

            // END Session due to invalid credentials
            stat.setData( new Data( Integer.toString( 401 ) ) );
            response.getSyncBody().addCommand( ProtocolTools.createSessionAbort( this.cmdIdGen.next() ) );
        }

    }

    /**
     * Challenges a client that sent no credentials: moves the auth state to 407, creates a Base64
     * nonce from 16 random alphanumeric characters, stores it on the device and returns it in a
     * Chal with status 407.
     */
    private void handleAuthStateWithoutCred( final Status stat, final Device device )
    {

        switchAuthState( 407 );
        final Meta m = new Meta();
        m.setType( serverAuthType );
        m.setFormat( "b64" );
        final String nonce = Base64
                                   .encodeBase64String( SecureRandomStringUtils.randomAlphanumeric( 16 )
                                                                               .getBytes( StandardCharsets.UTF_8 ) );
        m.setNextNonce( nonce );
        device.setProperty( "OmaDmClientNonce", nonce, DevicePropertyType.server );
        final Chal chal = new Chal( m );
        stat.setChal( chal );
        stat.setData( new Data( Integer.toString( 407 ) ) );

    }

    /**
     * Acknowledges the request header with 200, answers each alert, then hands the request to the
     * management handler with the current OS version, state and id generator so its commands
     * continue the same CmdID sequence.
     */
    protected void processManagementMessage( final SyncML request, final SyncML response, final Device device )
            throws ClientApiOperationException
    {
        final SyncHdr reqHdr = request.getSyncHdr();

        final Status stat = new Status( this.cmdIdGen.next() );
        stat.setCmd( "SyncHdr" );
        stat.setCmdRef( "0" );
        stat.setMsgRef( reqHdr.getMsgID() );
        stat.addSourceRef( reqHdr.getTarget().getLocURI() );
        stat.addTargetRef( reqHdr.getSource().getLocURI() );
        stat.setData( new Data( Integer.toString( 200 ) ) );
        response.getSyncBody().addCommand( stat );

        // check and response to alert commands
        final List<Alert> alertList = request.getSyncBody().getAlertList();

        // Alert content 1223 means the client aborted the session; it ends the management phase
        // and receives no status, while every other alert is acknowledged with 200.
        for ( final Alert alert : alertList )
        {

            // server ends the session if the client sends a session abort
            if ( alert.getData().getContent()
                      .equals( Integer.toString( 1223 ) ) )
            {

                LOGGER.info( "session abort received, ending session..." + device );
                this.managementHandler.handlePhaseEnd( device, false );

            }
            else
            {

                final Status alertStatus = ProtocolTools.createStatusForAlert( alert, this.cmdIdGen.next(),
                                                                               reqHdr.getMsgID(),
                                                                               200 );
                response.getSyncBody().addCommand( alertStatus );
            }
        }

        LOGGER.debug( "calling handlePhaseMessage with osVersion " + this.osVersion );
        // Runs after the alerts, so phase-end handling for an abort has already happened when the
        // phase message is processed.
        this.managementHandler.handlePhaseMessage( request, response, device, this.osVersion, this.windowsMdmState,
                                                   this.cmdIdGen );
    }

    /**
     * A persistence failure is reported as 500 and an unknown id as 401; both are thrown as
     * ClientApiOperationException carrying the ready response.
     */
    private Device loadDevice( Long deviceId ) throws ClientApiOperationException
    {
        LOGGER.debug( "loadDevice()" );

        Device device = null;

        try
        {
            device = this.em.find( Device.class, deviceId );
        }
        catch ( final PersistenceException e )
        {
            LOGGER.error( "could not find device with id " + deviceId, e );
            throw new ClientApiOperationException( "could not find device with id " + deviceId,
                                                   Response.status( Response.Status.INTERNAL_SERVER_ERROR ).build() );
        }

        if ( device == null )
        {
            LOGGER.error( "could not find device with id " + deviceId );
            throw new ClientApiOperationException( "could not find device with id " + deviceId,
                                                   Response.status( Response.Status.UNAUTHORIZED ).build() );
        }

        return device;
    }

    /**
     * Requires windowsMdmState to be set, which handleMdmRequest guarantees before any handler
     * runs.
     */
    protected void switchAuthState( int newState )
    {
        LOGGER.debug( "moving from auth state " + this.windowsMdmState.getAuthState() + " to " + newState );
        this.windowsMdmState.setAuthState( newState );
    }

    /**
     * Same precondition as switchAuthState: the current session state must already be assigned.
     */
    protected void switchState( ProtocolState newState )
    {
        LOGGER.debug( "moving from protocol state " + this.windowsMdmState.getProtocolState() + " to " + newState );
        this.windowsMdmState.setProtocolState( newState );
    }

    /**
     * Only the WBXML mime type triggers conversion; any other value, including null, is parsed
     * directly as XML. Both conversion and XML mapping failures are wrapped in
     * RequestParseException, which handleMdmRequest turns into 400.
     */
    protected SyncML parseSyncMLRequest( final byte data[], String mimeType ) throws RequestParseException
    {
        final byte[] msg;
        if ( CONTENT_TYPE_WBXML.equalsIgnoreCase( mimeType ) )
        {
            // Set before the conversion, so the flag stays true even if the WBXML body fails to
            // convert.
            this.respondInWbXml = true;
            LOGGER.debug( "converting from wbxml to xml" );
            try
            {
                msg = wbxmlToXml( data );
            }
            catch ( final Exception e )
            {
                LOGGER.error( "could not convert from wbxml to xml", e );
                throw new RequestParseException( "could not convert from wbxml to xml", e );
            }
        }
        else
        {
            msg = data;
        }

        try
        {
            final ByteArrayInputStream in = new ByteArrayInputStream( msg );
            final Serializer serializer = new Persister();
            // Maps the XML onto the SyncML element classes with the Simple XML framework.
            return serializer.read( SyncML.class, in );

        }
        catch ( final Exception e )
        {
            throw new RequestParseException( "could not parse windows phone request message", e );
        }
    }

    /**
     * Serializes the response graph in the request encoding. Any failure is logged and answered
     * with 500 rather than thrown, so by then the cache has already been updated for this message.
     */
    protected Response createSyncMLResponse( final SyncML syncMLGraph, final Device device )
    {
        Response response = null;

        try
        {
            final byte[] content;
            final String contentType;

            if ( this.respondInWbXml )
            {
                // Encodes with the SyncML 1.2 WBXML code pages.
                final AbstractXmlWriter abstractXmlWriter = new SyncMLWriter( "1.2" );
                contentType = WinPhoneMdmBean.CONTENT_TYPE_WBXML;

                syncMLGraph.toXml( abstractXmlWriter );
                abstractXmlWriter.close();

                // the encoded bytes are only available through SyncMLWriter
                content = ( (SyncMLWriter) abstractXmlWriter ).getBytes();
            }
            else
            {
                final ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
                // Declares UTF-8 explicitly so the XML bytes do not depend on the platform default
                // charset.
                final Writer writer = new OutputStreamWriter( plainOut, "UTF-8" );
                final AbstractXmlWriter abstractXmlWriter = new XmlWriter( writer );
                contentType = WinPhoneMdmBean.CONTENT_TYPE_XML;
                syncMLGraph.toXml( abstractXmlWriter );

                abstractXmlWriter.close();

                // Taken after the writer is closed, which flushes buffered characters into the
                // byte stream.
                content = plainOut.toByteArray();
            }

            response = Response.ok( content ).type( contentType ).build();

            LOGGER.info( "successfully created SyncML response for " + device );

            return response;

        }
        catch ( final Exception e )
        {
            LOGGER.error( "could not create windows phone mdm response message for " + device, e );
        }

        // Reached only when serialization threw; the response is an empty server error.
        return Response.serverError().build();
    }

    /**
     * Converts an WBXML byte array into an XML byte array.
     *
     * @param wbxml
     * @return the xml equivalent of the wbxml byte array.
     * @throws XmlPullParserException
     * @throws IOException
     */
    private byte[] wbxmlToXml( final byte[] wbxml ) throws XmlPullParserException, IOException
    {
        // The DM parser decodes device-management WBXML tokens; the parsed DOM is then written
        // back out as UTF-8 XML for the Simple XML mapper.
        final XmlPullParser parser = org.kxml2.wap.syncml.SyncML.createDMParser();
        parser.setInput( new ByteArrayInputStream( wbxml ), StandardCharsets.UTF_8.name() );
        final Document doc = new Document();
        doc.parse( parser );
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final XmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput( out, StandardCharsets.UTF_8.name() );

        doc.write( serializer );
        return out.toByteArray();
    }

}
