/*
 * Holds the Apple VPP operations for the customer of the current session, using a service token
 * that is kept encrypted in a customer property. init decrypts the token and hashes it with
 * SHA-256. If no retry-after block is in effect, it also builds the webservice client and loads
 * the since-modified tokens. Webservice calls get the plain token. The local caches of VPP users,
 * licenses and since-modified tokens are keyed by the token hash, so one customer's caches stay
 * apart from another token's rows. Every heavy-load answer goes through handleRetryAfter, which
 * switches VPP off for this instance and stores a retry time that the next init checks. The assets
 * map is filled only by refreshAssets and is read by getSupportedApps and getAssetByAdamId.
 */
package com.dalvavio.mobilecontrol.server.applevpp;

import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUserGateway;
import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUserList;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequest;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequestGateway;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenForRequestPK;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.sincemodifiedtoken.SinceModifiedTokenRequest;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicense;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicenseGateway;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUser;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUserGateway;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUserPK;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.DisassociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.AssetJson;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ManageLicenseResult;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppUserJson;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.UserGateway;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerGateway;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.ServiceExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.AppleVppMailContent;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppList;
import com.dalvavio.mobilecontrol.server.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;

/**
 * This class is a container for operations that are done by AppleVpp
 */

@Dependent
@Interceptors({DebugMethodCallInterceptor.class, ServiceExceptionInterceptor.class})
public class AppleVppService implements Serializable
{
    private static final long serialVersionUID = -891068436318476562L;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    private Logger logger;
    @Inject
    private Event<ErrorEvent> errorEvents;
    @Inject
    private SessionInformation sessionInformation;
    @Inject
    @MailerProducer.MailerQualifier
    private Mailer mailer;
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @EJB
    private AppleVppUserGateway appleVppUserGateway;
    @EJB
    private AppleVppUserList appleVppUserList;
    @EJB
    private CustomerGateway customerGateway;
    @EJB
    private UserGateway userGateway;
    // Registers a whole list of users and mails them; registerAndInviteUserList hands it the
    // client, token, hash and mail content.
    @EJB
    private AppleVppMultiRegistration appleVppMultiRegistration;
    // Persists the since-modified tokens, keyed by request type and token hash.
    @EJB
    private SinceModifiedTokenForRequestGateway mtokenGateway;
    // Caches VPP users, keyed by clientUserIdStr and token hash.
    @EJB
    private VppUserGateway vppUserGateway;
    @EJB
    private AppList appList;
    // Caches licenses under the token hash; refreshLicenses merges into it and the query and
    // delete methods below read or trim it.
    @EJB
    private VppLicenseGateway licenseGateway;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    // Stays null until createInterface succeeds; checkStokenValid is the only method that creates
    // it later on demand, and the other webservice methods expect it to exist already.
    private AppleVppWebserviceInterface appleVppInterface;
    // Rebuilt on each appleVppMailContentProducer call, so it always follows the customer's
    // current mail language.
    private MessageUtils msgUtils;
    // Loaded once and then reused; it stays null if loading failed, and the next mail content call
    // tries to load it again.
    private MimeBodyPart productLogo;
    // Plain decrypted token, or "" when the property is empty or decryption failed, which makes
    // hasStoken false.
    private String sToken;
    // Base64 of the token's SHA-256 digest; it stays null when no token is stored.
    private String sTokenHash;
    // Set true only in init and set false by handleRetryAfter; nothing in this class sets it back
    // to true, so a heavy-load answer disables VPP for the rest of this instance's life.
    private boolean vppAvailable;
    // Result of the token check done in init; it stays false if that check threw.
    private boolean thisStokenValid;

    // Since-modified tokens for the license and user requests; they are shared with
    // appleVppInterface and replaced by the refresh methods after each call.
    private SinceModifiedTokenForRequest mTokenForLicenses;
    private SinceModifiedTokenForRequest mTokenForUsers;

    // key is adamIdStr, value is the asset
    private Map<String, AssetJson> assets;

    // Runs once after injection, and the steps must stay in this order. The assets map is created
    // first, so asset lookups work even when VPP is off. loadStoken must run before hasStoken. The
    // && chain consults the stored retry time only when a token exists, and builds the client only
    // when that time has passed.
    @PostConstruct
    public void init()
    {
        assets = new HashMap<>();

        loadStoken();
        if( hasStoken() && validRetryAfter() && createInterface() )
        {
            // Set before the token check because a heavy-load answer inside checkStokenValid calls
            // handleRetryAfter, which sets it back to false before the exception reaches the catch
            // below.
            vppAvailable = true;

            try
            {
                thisStokenValid = checkStokenValid( sToken );
                // Skipped when checkStokenValid throws, which leaves both since-modified tokens
                // null and not handed to the client.
                refreshSinceModifiedTokens();
            }
            catch( AppleVPPWebserviceInterfaceException e )
            {
                logger.error( e );
            }
        }
    }

    // Returns true when no retry time is stored, or when the current time is past it. For example,
    // a stored 1000 with a current time of 2000 gives true. A value that cannot be parsed as a
    // long gives false, which keeps VPP off. The customer lookup sits outside the try, so its
    // exceptions reach init.
    private boolean validRetryAfter()
    {
        Customer customer = customerGateway.find( sessionInformation.getCustomerId() );
        try
        {
            String retryAfterString = customer.getPropertyValue( "apple.vpp.retryAfter" );

            if( retryAfterString == null || retryAfterString.isEmpty() )
            {
                return true;
            }

            long parsedTimeMillis = Long.parseLong( customer.getPropertyValue( "apple.vpp.retryAfter" ) );

            return System.currentTimeMillis() > parsedTimeMillis;
        }
        catch( Exception e )
        {
            logger.debug( e );
            return false;
        }
    }

    public void refreshAssets() throws AppleVPPWebserviceInterfaceException, AppleVPPException
    {
        // Cleared before the call, so if getAssets throws, the map stays empty rather than stale;
        // when two assets share an adamIdStr, the later one wins.
        assets.clear();
        List<AssetJson> assetList = getAssets();
        for( AssetJson asset : assetList )
        {
            assets.put( asset.getAdamIdStr(), asset );
        }
    }

    // For each of the two request types (LICENSES, USERS), loads the stored token for this token
    // hash or, if none exists, creates an empty one carrying that key, so a later merge inserts it
    // under the right id. Both are then handed to the client, which the refresh methods read back
    // after their calls.
    private void refreshSinceModifiedTokens()
    {
        SinceModifiedTokenForRequestPK key = new SinceModifiedTokenForRequestPK();
        key.setSinceModifiedTokenRequest( SinceModifiedTokenRequest.LICENSES );
        key.setsTokenHash( sTokenHash );

        SinceModifiedTokenForRequest token = mtokenGateway.find( key );

        if( token != null )
        {
            mTokenForLicenses = token;
        }
        else
        {
            mTokenForLicenses = new SinceModifiedTokenForRequest();
            mTokenForLicenses.setId( key );
        }

        key = new SinceModifiedTokenForRequestPK();
        key.setSinceModifiedTokenRequest( SinceModifiedTokenRequest.USERS );
        key.setsTokenHash( sTokenHash );

        token = mtokenGateway.find( key );

        if( token != null )
        {
            mTokenForUsers = token;
        }
        else
        {
            mTokenForUsers = new SinceModifiedTokenForRequest();
            mTokenForUsers.setId( key );
        }

        appleVppInterface.setmTokenForLicenses( mTokenForLicenses );
        appleVppInterface.setmTokenForUsers( mTokenForUsers );
    }

    public void refreshLicenses() throws AppleVPPWebserviceInterfaceException, AppleVPPException
    {
        try
        {
            // The cache is merged before the since-modified token is saved, so if the merge fails
            // the token is not advanced and the next refresh requests the same range again.
            licenseGateway.merge( appleVppInterface.getLicenses( sToken, null, true ), sTokenHash );
            // Read back from the client rather than reusing the field, because the client holds
            // the token as it stands after this call.
            mTokenForLicenses = appleVppInterface.getmTokenForLicenses();
            mtokenGateway.merge( mTokenForLicenses );
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
            throw new AppleVPPWebserviceInterfaceException( "Webservice answered with retry-after header" );
        }
    }

    public void refreshUsers() throws AppleVPPWebserviceInterfaceException, AppleVPPException
    {
        try
        {
            // Same ordering as refreshLicenses: the users are merged first and the token is
            // advanced only afterwards.
            vppUserGateway.merge( appleVppInterface.getVppUsers( sToken ), sTokenHash );
            mTokenForUsers = appleVppInterface.getmTokenForUsers();
            mtokenGateway.merge( mTokenForUsers );
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
            throw new AppleVPPWebserviceInterfaceException( "Webservice answered with retry-after header" );
        }
    }

    public boolean isVppAvailable()
    {
        return vppAvailable;
    }

    // Returns false on either failure. A client construction error fires a HIGH error event whose
    // random id also appears in the log line, so the two can be matched; a heavy-load answer
    // records the retry time instead.
    private boolean createInterface()
    {
        try
        {
            appleVppInterface = new AppleVppWebserviceInterface( httpConnectionFactory,
                                                                 mdmSystemConfiguration.getCoreAppleVppServiceConfigUrl() );

            return true;
        }
        catch( AppleVPPWebserviceInterfaceException e )
        {
            String errid = UUID.randomUUID().toString();
            String msg = "Failed Creating Apple VPP Client. ";
            errorEvents.fire( new ErrorEvent( e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
                                              msg, ErrorEvent.ErrorCategory.VPP, errid ) );
            logger.error( "[id=" + errid + "] " + msg, e );
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
        }

        return false;
    }

    // The AES key is derived per customer and zeroed in finally on every path, including the early
    // return for an empty property. Any failure leaves sToken as "", so hasStoken reports no
    // token; sTokenHash is set only after a successful decryption.
    private void loadStoken()
    {
        byte[] aesKey = null;

        try
        {
            Customer customer = customerGateway.find( sessionInformation.getCustomerId() );

            aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );

            sToken = customer.getPropertyValue( "apple.vpp.stoken" );
            if( sToken == null || sToken.isEmpty() )
            {
                sToken = "";
                return;
            }

            sToken = new String( AES.decodeAndDecrypt( sToken, aesKey, mdmSystemConfiguration.getAesInitVector() ), "UTF-8" );
            // SHA-256 gives 32 bytes, which Base64-encode to a 44-character string. That string
            // keys the cache rows in place of the token itself.
            sTokenHash = Base64.encodeBase64String( MessageDigest.getInstance( "SHA-256" ).digest( sToken.getBytes( StandardCharsets.UTF_8 ) ) );

        }
        catch( Exception e )
        {
            sToken = "";
            String errid = UUID.randomUUID().toString();
            String msg = "could not decrypt Customer's Stoken";
            errorEvents.fire( new ErrorEvent( e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
                                              msg, ErrorEvent.ErrorCategory.VPP, errid ) );
            logger.error( "[id=" + errid + "] " + msg, e );
        }
        finally
        {
            if( aesKey != null )
            {
                Arrays.fill( aesKey, (byte)0 );
                aesKey = null;
            }
        }
    }

    public boolean hasStoken()
    {
        // Whitespace-only tokens count as absent, as well as null and "".
        return StringUtils.isNotBlank( sToken );
    }

    // True when user management mode is "internal" or an LDAP email attribute is configured. A
    // missing mode property makes equals throw, and that ends up as false through the catch. Each
    // property is read with its own customer lookup.
    public boolean hasLdapEmailField()
    {
        try
        {
            String ldapField = customerGateway.find( sessionInformation.getCustomerId() ).getPropertyValue( "ldap.Field.EmailAddress" );
            String mode = customerGateway.find( sessionInformation.getCustomerId() ).getPropertyValue( "general.usermanagement.mode" );

            if( mode.equals( "internal" ) || ( ldapField != null && !ldapField.isEmpty() ) )
            {
                return true;
            }
        }
        catch( Exception e )
        {
            logger.debug( "this can be ignored", e );
        }

        return false;
    }

    public boolean isThisStokenValid()
    {
        return thisStokenValid;
    }

    // Creates the client on demand if init could not. The probe looks up a VPP user under the
    // label "check sToken", and any normal answer counts as valid. Of the error answers, only
    // error number 9622 returns false. A heavy-load answer records the retry time and surfaces as
    // an interface exception.
    public boolean checkStokenValid( String vppsToken ) throws AppleVPPWebserviceInterfaceException
    {
        if( appleVppInterface == null && !createInterface() )
        {
            throw new AppleVPPWebserviceInterfaceException( "Failed connecting to Apple VPP Webservice" );
        }

        try
        {
            appleVppInterface.getVppUser( vppsToken, "check sToken" );
            return true;
        }
        catch( AppleVPPException e )
        {
            if( e.getErrorCode().getErrorNumber() == 9622 )
            {
                return false;
            }
            else
            {
                // any other error code still counts as an accepted token
                return true;
            }
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
            throw new AppleVPPWebserviceInterfaceException( "Webservice answered with retry-after header" );
        }
    }

    // The language comes from the customer property, or "en" if it is not set. Without a loadable
    // customer this throws PersistenceOperationException, so no mail is built.
    private AppleVppMailContent appleVppMailContentProducer() throws PersistenceOperationException
    {
        // loads the customer's mail language and the product logo
        Customer customer;
        try
        {
            customer = customerGateway.find( sessionInformation.getCustomerId() );
        }
        catch( Exception e )
        {
            throw new PersistenceOperationException( "could not load customer", e );
        }

        String locale = CustomerUtils.getPropertyValueOrDefault( customer, "email.default.language", "en" );

        // Assigned to the field as well, so the last language used stays in msgUtils.
        msgUtils = new MessageUtils( new Locale( locale ) );

        // The logo lookup runs only while no logo is held yet, so a failed load is tried again on
        // the next call.
        if( productLogo == null )
        {
            try
            {
                productLogo = MailerUtils.getProductLogoAsMimeBodyPart( commonResourceProvider.getResourceAsBytes( "images", "product_logo_enrollment.png" ) );
            }
            catch( MessagingException e )
            {
                logger.error( "could not load product logo for error mailer. New error mails will not have an image in the mimebody", e );
            }
        }

        return new AppleVppMailContent( msgUtils );
    }

    /**
     * Checks whether the given stoken knows the clientUserIdStr of the first stored AppleVppUser.
     *
     * @return true if there are no stored users or the user is found with this stoken, false otherwise.
     */
    public boolean checkTokenBelongsToExistingUsers( String sToken ) throws AppleVPPWebserviceInterfaceException, AppleVPPException
    {
        // The parameter sToken shadows the field, so the probe below checks the candidate token,
        // not the stored one.
        List<AppleVppUser> dbUsers = appleVppUserList.list( sessionInformation.getCustomerId() );

        if( dbUsers.isEmpty() )
        {
            return true;
        }

        try
        {
            // Only the first stored user's clientUserIdStr is compared, and an empty remote list
            // counts as not belonging.
            List<VppUserJson> vppUsers = appleVppInterface.getVppUsers( sToken, null );

            if( vppUsers.isEmpty() )
            {
                return false;
            }

            for( VppUserJson vppUser : vppUsers )
            {
                if( vppUser.getClientUserIdStr().equals( dbUsers.get( 0 ).getClientUserIdStr() ) )
                {
                    return true;
                }
            }

            return false;
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
            throw new AppleVPPWebserviceInterfaceException( "Webservice answered with retry-after header" );
        }
    }

    /**
     * Sends the mail invitation to one registered AppleVppUser
     *
     * @param appleVppUser
     * @throws MailerException
     */
    public void sendInvitationToAppleVppUser( AppleVppUser appleVppUser ) throws MailerException, OperationFailedException
    {
        // The invite URL is set by saveAndRegister when the user is first registered, so users
        // that never went through it are rejected here.
        if( appleVppUser.getInviteUrl() == null )
        {
            throw new OperationFailedException( "The AppleVppUser is not registered and stored correctly" );
        }

        AppleVppMailContent appleVppMailContent = appleVppMailContentProducer();
        appleVppMailContent.setInvitationUrl( appleVppUser.getInviteUrl() );

        // get email name from customer property
        String tmpPersonalName = customerGateway.find( sessionInformation.getCustomerId() ).getPropertyValue( "email.personalName" );

        // The sender's personal name is passed only when the property holds a non-empty value;
        // otherwise the four-argument overload is used.
        if( tmpPersonalName != null && !tmpPersonalName.isEmpty() )
        {
            mailer.sendHtmlMail( appleVppMailContent.buildEmailSubject(), appleVppMailContent.buildEmailContent(),
                                 new String[]{appleVppUser.getUser().getEmail()}, new MimeBodyPart[]{productLogo}, tmpPersonalName );
        }
        else
        {
            mailer.sendHtmlMail( appleVppMailContent.buildEmailSubject(), appleVppMailContent.buildEmailContent(),
                                 new String[]{appleVppUser.getUser().getEmail()}, new MimeBodyPart[]{productLogo} );
        }
        // These three steps run only after sendHtmlMail returned; if mailing throws, the record
        // stays uninvited and unsaved.
        appleVppUser.setInvitationDate( new Date() );
        appleVppUser.setInvited( true );
        appleVppUserGateway.save( appleVppUser, sessionInformation.getUserName() );
    }

    /**
     * Register and invite a user list to apple
     *
     * @param userList
     * @throws OperationFailedException
     * @throws AppleVPPWebserviceInterfaceException
     * @throws MailerException
     */
    public void registerAndInviteUserList( List<?> userList ) throws OperationFailedException, AppleVPPWebserviceInterfaceException, AppleVPPException, MailerException
    {
        // Relies on the flag from init. After a heavy-load answer in this instance, every call
        // fails here until a new instance runs init.
        if( !vppAvailable )
        {
            String errorMsg = "VPP not available";
            logger.error( errorMsg );
            throw new AppleVPPWebserviceInterfaceException( errorMsg );
        }

        // fetch the personal name for the mail
        String personalName = customerGateway.find( sessionInformation.getCustomerId() ).getPropertyValue( "email.personalName" );

        try
        {
            // Fresh mail content is built for each call. Unlike sendInvitationToAppleVppUser, the
            // personal name is passed even when the property is missing.
            appleVppMultiRegistration.registerUsersAndSendMail( userList, appleVppInterface, sToken, sTokenHash, appleVppMailContentProducer()
                    , mdmSystemConfiguration.getCoreSmtpOriginator(), personalName, sessionInformation.getCurrentCustomer(), sessionInformation.getUserName() );
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
            throw new AppleVPPWebserviceInterfaceException( "Webservice answered with retry-after header" );
        }
    }

    // Reads only the local cache, which is as current as the last refreshLicenses.
    public List<VppLicense> getLicensesOfApp( String adamId )
    {
        return licenseGateway.list( sTokenHash, adamId );
    }

    public List<VppLicense> getLicensesOfAppWithDeviceSerialNumberNotEmpty( String adamId )
    {
        return licenseGateway.listByAdamIdAndSerialNumberNotEmpty( sTokenHash, adamId );
    }

    // Joins the stored AppleVppUser with its cached VppUser, found by clientUserIdStr and token
    // hash. The VppUser may be null when the users cache has no row, and licenses are attached
    // only when asked for and a cached user exists. create treats ObjectNotFoundException from the
    // same lookup as "not yet created".
    public AppleVppUser findByUserId( Long userId, boolean includeLicenses )
    {
        AppleVppUser appleVppUser = appleVppUserGateway.findByUserIdAndCustomerId( userId, sessionInformation.getCustomerId() );
        VppUserPK key = new VppUserPK();
        key.setClientUserIdStr( appleVppUser.getClientUserIdStr() );
        key.setsTokenHash( sTokenHash );

        VppUser vppUser = vppUserGateway.find( key );

        if( includeLicenses && vppUser != null )
        {
            vppUser.setLicenses( licenseGateway.listByClientUserId( sTokenHash, appleVppUser.getClientUserIdStr() ) );
        }

        appleVppUser.setVppUser( vppUser );

        return appleVppUser;
    }

    // Registers with the webservice only when no VppUser is attached yet; the invite URL from that
    // answer is copied onto the record so it can be mailed later. Webservice errors fire an event
    // and are rethrown before the save, so nothing is stored for a failed registration.
    public void saveAndRegister( AppleVppUser appleVppUser ) throws AppleVPPWebserviceInterfaceException, AppleVPPException
    {
        try
        {
            if( appleVppUser.getVppUser() == null )
            {
                VppUser vppUser = VppUser.fromJson( appleVppInterface.registerVppUser( sToken, appleVppUser.getClientUserIdStr(), appleVppUser.getUser().getEmail() ),
                                                    sTokenHash );
                appleVppUser.setInviteUrl( vppUser.getInviteUrl() );
                appleVppUser.setVppUser( vppUser );
            }

            appleVppUserGateway.save( appleVppUser, sessionInformation.getUserName() );
        }
        catch( AppleVPPWebserviceInterfaceException | AppleVPPException e )
        {
            String errid = UUID.randomUUID().toString();
            errorEvents.fire( new ErrorEvent( e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
                                              "There is an error with the Apple VPP service", ErrorEvent.ErrorCategory.VPP, errid ) );
            throw e;
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
            throw new AppleVPPWebserviceInterfaceException( "Webservice answered with retry-after header" );
        }
    }

    // Returns the existing record for the user in this customer, or a new one that is not saved
    // yet. New records get a random UUID as clientUserIdStr. On both paths the invited flag is
    // reset and the customer is set; saveAndRegister persists the record.
    public AppleVppUser create( Long userId ) throws OperationFailedException
    {
        AppleVppUser appleVppUser = null;

        User user = userGateway.findById( userId );
        if( user != null )
        {
            try
            {
                appleVppUser = appleVppUserGateway.findByUserIdAndCustomerId( userId, sessionInformation.getCustomerId() );
            }
            catch( ObjectNotFoundException e )
            {
                String newGuid = UUID.randomUUID().toString();
                appleVppUser = new AppleVppUser();
                // Draws new UUIDs until none is already used by this customer.
                while( appleVppUserGateway.findByClientUserIdStr( newGuid, sessionInformation.getCustomerId() ) != null )
                {
                    newGuid = UUID.randomUUID().toString();
                }
                appleVppUser.setUser( user );
                appleVppUser.setClientUserIdStr( newGuid );
            }

            // Reset for existing records too, so a reused record is treated as not yet invited.
            appleVppUser.setInvited( false );
            appleVppUser.setCustomer( sessionInformation.getCurrentCustomer() );
        }
        else
        {
            throw new OperationFailedException( "There is no user for id: " + userId );
        }

        return appleVppUser;
    }

    // Retires the user remotely, keeps the returned VppUser on the record and drops the cached
    // licenses. Error numbers 9618 and 9609 are swallowed; because they are thrown by the retire
    // call, the license cleanup is skipped in that case, but the database row is still deleted.
    // Any other failure, heavy load included, throws before the delete, so the row stays.
    public void deleteAndRetire( AppleVppUser appleVppUser ) throws AppleVPPWebserviceInterfaceException, AppleVPPException
    {
        try
        {
            appleVppUser.setVppUser( VppUser.fromJson( appleVppInterface.retireVppUser( sToken, appleVppUser.getClientUserIdStr() ), sTokenHash ) );
            licenseGateway.deleteLicensesOfRetiredUser( sTokenHash, appleVppUser.getClientUserIdStr() );
        }
        catch( AppleVPPWebserviceInterfaceException | AppleVPPException e )
        {
            if( e instanceof AppleVPPException &&
                    ( ( (AppleVPPException)e ).getErrorCode().getErrorNumber() == 9618 ||
                            ( (AppleVPPException)e ).getErrorCode().getErrorNumber() == 9609 ) )
            {
                // these errors are ignored; the user is still deleted from the db
            }
            else
            {
                String errid = UUID.randomUUID().toString();
                errorEvents.fire( new ErrorEvent( e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
                                                  "There is an error with the Apple VPP service", ErrorEvent.ErrorCategory.VPP, errid ) );
                throw e;
            }
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
            throw new AppleVPPWebserviceInterfaceException( "Webservice answered with retry-after header" );
        }

        appleVppUserGateway.delete( appleVppUser, sessionInformation.getUserName() );
    }

    // Allowed only for an MTA working in the MTA account; every other caller gets a
    // SecurityException.
    public List<AppleVppUser> list( Long customerId )
    {
        if( sessionInformation.isMtaWorkingInMtaAccount() )
        {
            return appleVppUserList.list( customerId );
        }
        else
        {
            throw new SecurityException( "non mta cannot query apple vpp users of any customer" );
        }
    }

    public List<AppleVppUser> list()
    {
        return appleVppUserList.list( sessionInformation.getCustomerId() );
    }

    // The three cache-delete methods touch only the local license cache under the current token
    // hash. They log failures instead of throwing, so callers carry on even if a stale row
    // remains.
    public void deleteLicenseFromCacheByLicenseId( String licenseId )
    {
        try
        {
            licenseGateway.deleteByLicenseId( sTokenHash, licenseId );
        }
        catch( Exception e )
        {
            logger.error( "Could not delete license from cache", e );
        }
    }

    public void deleteLicenseFromCacheBySerialNumberAndAdamId( String serialNumber, String adamId )
    {
        try
        {
            licenseGateway.deleteBySerialNumberAndAdamId( sTokenHash, serialNumber, adamId );
        }
        catch( Exception e )
        {
            logger.error( "Could not delete license from cache", e );
        }
    }

    public void deleteLicenseFromCacheByClientUserIdStr( String clientUserIdStr, String adamId )
    {
        try
        {
            licenseGateway.deleteByClientUserIdStrAndAdamId( sTokenHash, clientUserIdStr, adamId );
        }
        catch( Exception e )
        {
            logger.error( "Could not delete license from cache", e );
        }
    }

    // Calls the webservice every time; the cached copy in assets changes only through
    // refreshAssets.
    public List<AssetJson> getAssets() throws AppleVPPWebserviceInterfaceException, AppleVPPException
    {
        try
        {
            return appleVppInterface.getAssets( sToken, true );
        }
        catch( AppleVPPWebserviceInterfaceException | AppleVPPException e )
        {
            String errid = UUID.randomUUID().toString();
            errorEvents.fire( new ErrorEvent( e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
                                              "There is an error with the Apple VPP service", ErrorEvent.ErrorCategory.VPP, errid ) );
            throw e;
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
            throw new AppleVPPWebserviceInterfaceException( "Webservice answered with retry-after header" );
        }
    }

    // Keeps the customer's iosLink apps whose link yields an adamId that appears in the cached
    // assets. The result is empty until refreshAssets has run. isNotEmpty drops both the null and
    // the "" that the link parser can return.
    public List<App> getSupportedApps()
    {
        Set<String> supportedAdamIds = new HashSet<>();
        List<App> supportedAppList = new ArrayList<>();

        for( AssetJson asset : assets.values() )
        {
            supportedAdamIds.add( asset.getAdamIdStr() );
        }

        List<App> userApps = appList.listByType( sessionInformation.getCustomerId(), AppType.iosLink );

        for( App app : userApps )
        {
            String adamId = getAdamIdOrEmptyFromAppLink( app.getFileUrl() );

            if( StringUtils.isNotEmpty( adamId ) && supportedAdamIds.contains( adamId ) )
            {
                supportedAppList.add( app );
            }
        }

        return supportedAppList;
    }

    public AssetJson getAssetByAdamId( String key )
    {
        return assets.get( key );
    }

    // Takes the digits after the last "/id" in the URL path. The path "/app/name/id123456789"
    // gives begin at "/id", the substring "123456789", and the string "123456789". A query string
    // is not part of getPath, so it is ignored. Parsing to int drops leading zeros ("/id0042"
    // gives "42"). It returns null when the path has no "/id", and "" when the URL is malformed or
    // the digits do not fit an int, such as 3000000000.
    public String getAdamIdOrEmptyFromAppLink( String link )
    {
        try
        {
            Integer id = null;

            URL url = null;
            url = new URL( link );

            int begin = url.getPath().lastIndexOf( "/id" );

            if( begin < 0 )
            {
                return null;
            }

            String tmp = url.getPath().substring( begin + "/id".length() );
            id = Integer.parseInt( tmp );

            return id.toString();
        }
        catch( Exception e )
        {
            logger.debug( e );
        }

        return "";
    }

    // Passes the request through unchanged, with the same error handling as getAssets: interface
    // and VPP errors fire an event and are rethrown, and heavy load becomes an interface
    // exception.
    public List<ManageLicenseResult> managedLicenses( String adamId, String pricingParam, AssociationType associationType, DisassociationType disassociationType, List<String> associateList, List<String> disassociateList )
            throws AppleVPPWebserviceInterfaceException, AppleVPPException
    {
        try
        {
            return appleVppInterface.manageLicenses( sToken, adamId, pricingParam, associationType, disassociationType, associateList, disassociateList );
        }
        catch( AppleVPPWebserviceInterfaceException | AppleVPPException e )
        {
            String errid = UUID.randomUUID().toString();
            errorEvents.fire( new ErrorEvent( e, new Date(), null, null, null, ErrorEvent.Severity.HIGH,
                                              "There is an error with the Apple VPP service", ErrorEvent.ErrorCategory.VPP, errid ) );
            throw e;
        }
        catch( AppleVPPHeavyLoadException e )
        {
            handleRetryAfter( e.getRetryAfterDateMillis() );
            throw new AppleVPPWebserviceInterfaceException( "Webservice answered with retry-after header" );
        }
    }

    // Does for every user of the customer what findByUserId does with licenses, at the cost of one
    // user lookup and one license query per user. Users without a cached VppUser are still
    // returned, with a null VppUser.
    public List<AppleVppUser> synchronizedList()
    {
        VppUserPK key;
        List<AppleVppUser> returnList = new ArrayList<>();

        List<AppleVppUser> ulist = appleVppUserList.list( sessionInformation.getCustomerId() );
        for( AppleVppUser appleVppUser : ulist )
        {
            key = new VppUserPK();
            key.setClientUserIdStr( appleVppUser.getClientUserIdStr() );
            key.setsTokenHash( sTokenHash );

            VppUser vppUser = vppUserGateway.find( key );

            if( vppUser != null )
            {
                vppUser.setLicenses( licenseGateway.listByClientUserId( sTokenHash, appleVppUser.getClientUserIdStr() ) );
            }

            appleVppUser.setVppUser( vppUser );
            returnList.add( appleVppUser );
        }

        return returnList;
    }

    // Disables VPP for this instance and stores the retry time as a millisecond string in the
    // customer property that validRetryAfter checks on the next init. If saving fails, the failure
    // is only logged, so a later instance may call the webservice again before that time.
    protected void handleRetryAfter( long retryAfterMillis )
    {
        logger.error( "Apple Vpp wants us to wait because of heavy load. We retry after " + new Date( retryAfterMillis ) );

        logger.info( "Setting VPP to unvailable" );

        vppAvailable = false;

        // stored so that validRetryAfter() keeps VPP disabled until then
        try
        {
            Customer customer = customerGateway.find( sessionInformation.getCustomerId() );
            customer.setProperty( "apple.vpp.retryAfter", String.valueOf( retryAfterMillis ) );
            customerGateway.save( customer, sessionInformation.getUserName() );
        }
        catch( Exception e )
        {
            logger.error( "Failed saving retry after property. " + e.getMessage() );
            logger.debug( e );
        }
    }

    // Calls destroy on four of the injected gateways when this dependent bean is destroyed.
    @PreDestroy
    public void destroy()
    {
        appleVppUserGateway.destroy();
        appleVppMultiRegistration.destroy();
        userGateway.destroy();
        customerGateway.destroy();
    }
}
