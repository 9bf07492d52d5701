/*
 * Implements a two-step single sign-on handoff into the admin UI, served at /sso on a central
 * backend. A POST carries a small JSON body with a cloud session token and a target. The servlet
 * resolves that token to an admin user, checks the user's customer and works out an admin page
 * path for the target. It answers with a one-time "/admin/sso?t=..." link whose random token maps,
 * in the shared cache "adminAuthTokenCache" for 60 seconds, to customer, user, page and cloud
 * token. A later GET with that token takes the entry out of the cache, logs the user in through
 * the container (or keeps a matching session) and redirects to the stored page, so POST must come
 * first. POST failures return HTTP error codes, while GET failures redirect to a configured error
 * page placed on the referer's host.
 */
package com.dalvavio.mobilecontrol.server.adminui.servlet;

import com.dalvavio.mobilecontrol.server.commons.cache.Cache;
import com.dalvavio.mobilecontrol.server.commons.cache.CacheContainer;
import com.dalvavio.mobilecontrol.server.commons.cache.CloudLoginRedirect;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DeviceDAO;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.locale.SupportedLocale;
import com.dalvavio.mobilecontrol.server.commons.login.BasicCloudSessionInformation;
import com.dalvavio.mobilecontrol.server.commons.login.CloudSessionInformation;
import com.dalvavio.mobilecontrol.server.commons.login.CloudSessionService;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser_;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.JSONTools;
import com.dalvavio.mobilecontrol.server.tools.login.SMCPrincipal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Request scoped and wrapped by the debug interceptor; request data lives only in locals, never in
 * instance fields.
 */
@RequestScoped
@WebServlet(
        displayName = "CentralLoginServlet",
        urlPatterns = "/sso"
)
@Interceptors({DebugMethodCallInterceptor.class})
public class CentralLoginServlet extends HttpServlet {

    private static final long serialVersionUID = -7563808290026544333L;

    private static final Logger LOGGER = Logger.getLogger(CentralLoginServlet.class);

    // Upper bound on how much of the POST body is read; a longer body is cut at 255 bytes, which
    // usually leaves unparseable JSON and so a 400.
    private static final int MAXIMUM_READ_BYTES = 255;

    private static final String REQUEST_PARAMETER_TOKEN = "t";

    // Length of the random one-time token; 32 bytes encode to a 43-character URL-safe Base64
    // string without padding, and GET rejects any token that does not decode back to exactly 32
    // bytes.
    private static final int TOKEN_BYTES_LENGTH = 32;

    // Joins user and customer id into the login name given to the container, e.g. user 17 of
    // customer 4 logs in as 17[@]4; GET also builds the expected session username with it.
    public static final String USER_CUSTOMER_SEPARATOR = "[@]";

    // Lifetime of a cache entry written by POST; a GET that arrives after 60 seconds finds nothing
    // and goes to the error page.
    private static final long TOKEN_VALIDITY_SECONDS = 60;

    // Resolves the cloud token from the request body to session details and the matching admin
    // user.
    @Inject @BasicCloudSessionInformation
    private CloudSessionService cloudSessionService;

    @Inject
    private MdmUserDAO mdmUserDAO;

    @Inject
    private DeviceDAO deviceDAO;

    @Inject
    private CacheContainer cacheContainer;

    @Inject
    private SystemProperties systemProperties;

    protected boolean isAllowed ( HttpServletRequest req ) {
        // Starts from the central-backend property, so every handler that calls this answers 403
        // when the server is not a central backend.
        boolean isAllowed = systemProperties.isCentralBackend();
        String reqMethod = req.getMethod();
        if ( "GET".equalsIgnoreCase( reqMethod )
                || "OPTIONS".equalsIgnoreCase( reqMethod )
                || "POST".equalsIgnoreCase( reqMethod ) ) {
            isAllowed &= true;
        }

        return isAllowed;
    }

    // Returns the parsed body only if every check passes, else null, which doPost turns into 400;
    // a content length below 1 covers both an empty body and an unknown length of -1.
    protected CloudLoginRequestJson parseAndValidateRequestJson ( HttpServletRequest req ) {
        CloudLoginRequestJson requestJson;
        try {
            if ( req.getContentLength() < 1 ) {
                return null;
            }

            int bytes = Math.min( req.getContentLength(), MAXIMUM_READ_BYTES );
            byte[] buffer = new byte[bytes];
            // readFully throws if the stream ends before the declared byte count, and the catch
            // below turns that into null.
            IOUtils.readFully( req.getInputStream(), buffer, 0, bytes );

            requestJson = JSONTools.fromJson( buffer, CloudLoginRequestJson.class );

            // Runs first, so a missing or unknown targetId rejects the request before the other
            // fields are read; isValid returns false for null.
            if ( !CloudLoginRequestJson.isValid( requestJson.getTargetId() ) ) {
                return null;
            }

            if ( StringUtils.isEmpty( requestJson.getHmrToken() )
                    || StringUtils.isEmpty( requestJson.getTargetId() ) ) {
                return null;
            }

            // Only device and user targets need cloudId; dashboard, devicelist and enroll may
            // leave it empty.
            if ( ( requestJson.getTargetId().equals( CloudLoginRequestJson.TARGET_ID_DEVICE )
                    || requestJson.getTargetId().equals( CloudLoginRequestJson.TARGET_ID_USER ) )
                    && StringUtils.isEmpty( requestJson.getCloudId() ) ) {
                return null;
            }

        } catch ( Exception e ) {
            ExceptionConstants.handleKnownException( LOGGER, e, "Failed to parse request" );
            return null;
        }

        return requestJson;
    }

    @Override
    protected void doPost ( HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException {
        if ( !isAllowed( req ) ) {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN );
            return;
        }

        CloudLoginRequestJson requestJson = parseAndValidateRequestJson( req );

        if ( requestJson == null ) {
            resp.sendError( HttpServletResponse.SC_BAD_REQUEST );
            return;
        }

        // An unknown or expired cloud token gives no session information and a 403.
        CloudSessionInformation cloudSessionInformation = cloudSessionService
                .getCloudSessionInformation( requestJson.getHmrToken() );

        if ( cloudSessionInformation == null ) {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN );
            return;
        }

        MdmUser user = cloudSessionInformation.getMdmUser();

        if ( user == null ) {
            LOGGER.error( "Login failed. There is no admin for this cloudAdminId (" + cloudSessionInformation .getCloudUserId()
                    + ") and customerId (" + cloudSessionInformation.getCloudCustomerId() + ")" );
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }

        try {
            // The instance returned by save replaces the local one and is used from here on; a
            // save failure is reported as 401 rather than 500.
            user = mdmUserDAO.save( user, "system" );
        } catch ( Exception e ) {
            LOGGER.error( "Login failed. Could not save admin for this cloudAdminId (" + cloudSessionInformation .getCloudUserId()
                    + ") and customerId (" + cloudSessionInformation.getCloudCustomerId() + ")" );
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }

        Customer customer = user.getCustomer();

        // A disabled customer blocks the login even when the cloud session is valid.
        if ( user.getCustomer().getDisabled() ) {
            LOGGER.info( "customer \"" + customer.getName() + "\" is disabled" );
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }

        // Default target; dashboard, and a device whose OS matches none of the branches below,
        // keep plain /admin.
        String redirectUri = "/admin";

        try {
            if ( requestJson.getTargetId().equals( CloudLoginRequestJson.TARGET_ID_DEVICE ) ) {
                // The lookup is scoped to the user's customer, so a device of another customer
                // raises ObjectNotFoundException and ends in 401.
                Device device = deviceDAO
                        .getByCloudEndpointId( requestJson.getCloudId(), customer.getCustomerId() );
                /*
                 * Find a way to check for permissions to device here.
                 */
                if ( device.getOs().isIosPlatform() ) {
                    // The page is picked by platform and carries the device id, e.g. an Android
                    // device with id 42 gives
                    // /admin/content/devices/showDevice/androidDevice.xhtml?id=42.
                    redirectUri += "/content/devices/showDevice/iosDevice.xhtml?id=" + device
                            .getDeviceId();
                } else if ( device.getOs().isAndroidPlatform() ) {
                    redirectUri += "/content/devices/showDevice/androidDevice.xhtml?id=" + device
                            .getDeviceId();
                } else if ( device.getOs().isWinPhonePlatform() ) {
                    redirectUri += "/content/devices/showDevice/windowsMobileDevice.xhtml?id="
                            + device.getDeviceId();
                } else if ( device.getOs().isWinDesktopPlatform() ) {
                    redirectUri += "/content/devices/showDevice/windowsDesktopDevice.xhtml?id="
                            + device.getDeviceId();
                } else if ( device.getOs().isWinIotPlatform() ) {
                    redirectUri += "/content/devices/showDevice/windowsIotDevice.xhtml?id="
                            + device.getDeviceId();
                } else if ( device.getOs().isAndroidIotPlatform() ) {
                    redirectUri += "/content/devices/showDevice/androidIotDevice.xhtml?id="
                            + device.getDeviceId();
                }
            } else if ( requestJson.getTargetId()
                    .equals( CloudLoginRequestJson.TARGET_ID_DEVICE_LIST ) ) {
                redirectUri += "/content/devices/listDevices.xhtml";
            } else if ( requestJson.getTargetId().equals( CloudLoginRequestJson.TARGET_ID_ENROLL ) ) {
                redirectUri += "/content/index.xhtml?new=true";
            } else if ( requestJson.getTargetId().equals( CloudLoginRequestJson.TARGET_ID_USER ) ) {
                /*
                 * Find a way to check for permissions to user here.
                 */
                LOGGER.debug( "Redirecting to user is currently not implemented" );
                // User targets pass validation but get 501, and no token is issued.
                resp.sendError( HttpServletResponse.SC_NOT_IMPLEMENTED );
                return;
            }
        } catch ( ObjectNotFoundException e ) {
            ExceptionConstants.handleKnownException( LOGGER, e, "Login failed. Unauthorized access "
                    + "to requested device/user for this customer" );
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        } catch ( Exception e ) {
            LOGGER.error( "Failed accessing database to check for target entity", e );
            resp.sendError( HttpServletResponse.SC_UNAUTHORIZED );
            return;
        }

        // store locale information to user
        try {
            String requestedLocale = requestJson.getLocale();
            LOGGER.debug( "requestedLocale is: "+requestedLocale );
            // Locale is optional; an unsupported value is swapped for the default, and the user is
            // saved again only when the result differs from the stored gui_locale.
            if ( StringUtils.isNotBlank( requestedLocale ) ) {
                String storedLocale = user.getPropertyValue( "gui_locale" );
                requestedLocale = SupportedLocale.getDefaultIfNotSupported( requestedLocale );
                if ( !requestedLocale.equals( storedLocale ) ) {
                    user.setProperty( "gui_locale", requestedLocale );
                    mdmUserDAO.save( user, "system" );
                }
            }
        } catch ( Exception e ) {
            // Locale errors are only logged; the login still goes on.
            LOGGER.error( "Couldn't set locale for user: " + user, e );
        }

        try {
            byte[] randomToken = new byte[TOKEN_BYTES_LENGTH];
            // SecureRandom supplies cryptographically strong bytes for the token.
            new SecureRandom().nextBytes( randomToken );
            String token = Base64.encodeBase64URLSafeString( randomToken );

            Cache<String, CloudLoginRedirect> cache = cacheContainer.
                    getCache( "adminAuthTokenCache", CloudLoginRedirect.class );
            CloudLoginRedirect cacheEntry = new CloudLoginRedirect( customer.getCustomerId(),
                    user.getUserId(), redirectUri, requestJson.getHmrToken() );
            // Keyed by the encoded token string, so GET must present exactly this string; the
            // entry also carries the cloud token that GET uses as the login password.
            cache.put( token, cacheEntry, TOKEN_VALIDITY_SECONDS, TimeUnit.SECONDS );

            // The body is only the relative link the caller follows to finish the login with a
            // GET.
            resp.getWriter().println( "/admin/sso?"
                    + REQUEST_PARAMETER_TOKEN + "=" + token );
            resp.setStatus( HttpServletResponse.SC_OK );
        } catch ( Exception e ) {
            LOGGER.error( "Error caching sso session", e );
            resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        }
    }

    // Second step: redeems a token issued by doPost; after the method check, each failure
    // redirects to the login error URL instead of sending an error code.
    protected void doGet ( HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException {
        if ( !isAllowed( req ) ) {
            LOGGER.debug( "Request not allowed" );
            resp.sendError( HttpServletResponse.SC_FORBIDDEN );
            return;
        }

        // The referer only supplies scheme, host and port for the error and logout URLs.
        String referer = req.getHeader( "Referer" );

        // sanitizeURL throws if the configured URL is null, and that escapes doGet because it sits
        // outside any try.
        String loginErrorURL = sanitizeURL( referer, systemProperties.getCentralLoginErrorURL() );
        String logoutURL = sanitizeURL( referer, systemProperties.getCentralLogoutURL() );

        String tokenParameter = req.getParameter( REQUEST_PARAMETER_TOKEN );
        if ( StringUtils.isEmpty( tokenParameter ) ) {
            LOGGER.debug( "Token is missing" );
            resp.sendRedirect( loginErrorURL );
            return;
        }
        try {
            // Commons Codec decoding accepts both the URL-safe and the standard alphabet; the
            // length check rejects any token that doPost could not have produced.
            byte[] tokenBytes = Base64.decodeBase64( tokenParameter );
            if ( tokenBytes.length != TOKEN_BYTES_LENGTH ) {
                LOGGER.debug( "Invalid token length" );
                resp.sendRedirect( loginErrorURL );
                return;
            }
        } catch ( Exception e ) {
            LOGGER.debug( "Stacktrace of caught error", e );
            resp.sendRedirect( loginErrorURL );
            return;
        }

        CloudLoginRedirect cacheEntry;
        try {
            Cache<String, CloudLoginRedirect> cache = cacheContainer.
                    getCache( "adminAuthTokenCache", CloudLoginRedirect.class );
            // remove instead of get makes each token usable once; a second GET with the same token
            // finds nothing.
            cacheEntry = cache.remove( tokenParameter );

            if ( cacheEntry == null ) {
                LOGGER.debug( "Cache entry not found" );
                resp.sendRedirect( loginErrorURL );
                return;
            }
        } catch ( Exception e ) {
            LOGGER.error( "Failed retrieving data from cache", e );
            resp.sendRedirect( loginErrorURL );
            return;
        }

        HttpSession session = null;
        try {
            // Loads the admin only within the cached customer, with its properties fetched as
            // well.
            MdmUser user = mdmUserDAO.getByIdWithOwnerCheck( cacheEntry.getAdminId(), cacheEntry
                    .getCustomerId(), new Object[]{ MdmUser_.mdmUserProperties } );

            // An existing session is kept only if it already belongs to this user; otherwise it is
            // invalidated and a fresh login follows.
            session = req.getSession( false );

            if ( session != null ) {
                //Compare authenticated session against received privileges, invalidate if something is different
                String username = ( String ) session.getAttribute( "username" );
                // Expected name is login name, separator and customer id, compared with the
                // username attribute stored at an earlier login.
                String principalName = user.getLoginName() + USER_CUSTOMER_SEPARATOR + user
                        .getCustomer().getCustomerId();

                if ( StringUtils.isEmpty( username ) || !username.equals( principalName ) ) {
                    try {
                        session.invalidate();
                    } catch ( Exception e ) {
                        LOGGER.debug( "Stacktrace of caught error", e );
                    }
                } else {
                    // Same user already signed in: only the logout referer is refreshed, and no
                    // new container login is made.
                    session.setAttribute( "referer", logoutURL );
                    resp.sendRedirect( cacheEntry.getResponseUri() );
                    return;
                }
            }

            // Creates a new session, either after the invalidation above or when the request had
            // none.
            session = req.getSession( true );

            // Container login with user id and customer id as name and the cloud token as
            // password; a rejection throws and lands in the catch below.
            req.login( user.getUserId() + USER_CUSTOMER_SEPARATOR + user.getCustomer()
                    .getCustomerId(), cacheEntry.getHmrToken() );

            // Stored as username for the session check on a later GET; the cast assumes the
            // container yields an SMCPrincipal, and any other type throws into the error redirect.
            session.setAttribute( "username", ( ( SMCPrincipal ) req.getUserPrincipal() ).getName() );
            session.setAttribute( "referer", logoutURL );

            LOGGER.info( "Session with id=" + DigestUtils.sha256Hex( session.getId() ) +
                    " belongs to " + com.dalvavio.mobilecontrol.server.commons.tools.StringUtils.obfuscate( ( ( SMCPrincipal ) req
                    .getUserPrincipal() ).getName() ) );

            resp.sendRedirect( cacheEntry.getResponseUri() );
        } catch ( Exception e ) {
            // A session obtained during a failed attempt is invalidated so that no half-set-up
            // session remains.
            if ( session != null ) {
                try {
                    session.invalidate();
                } catch ( Exception ee ) {
                    LOGGER.debug( "Stacktrace of caught error", ee );
                }
            }

            ExceptionConstants.handleKnownException( LOGGER, e, "SMC in cloud login failed" );
            resp.sendRedirect( loginErrorURL );
        }
    }

    // Builds a URL from the referer's scheme, host and port plus the path of the configured URL; a
    // blank or malformed referer yields the configured URL unchanged.
    String sanitizeURL ( String referer, URL defaultURL ) {
        if ( defaultURL == null )
            throw new IllegalArgumentException( "defaultURL must not be null" );

        if ( StringUtils.isNotBlank( referer ) ) {
            try {
                URL refererURL = new URL( referer );
                // A referer without an explicit port gives -1, which leaves the port out; the
                // referer's path, query and fragment are dropped, and so is any query of the
                // default.
                return new URL( refererURL.getProtocol(), refererURL.getHost(),
                        refererURL.getPort(), defaultURL.getPath() ).toString();
            } catch ( MalformedURLException e ) {
                ExceptionConstants.handleKnownException( LOGGER, e, "Malformed referer: " + referer );
            }
        }

        return defaultURL.toString();
    }

    @Override
    protected void doOptions ( HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException {
        // An allowed OPTIONS request gets an empty response with the default status.
        if ( !isAllowed( req ) ) {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN );
            return;
        }
    }

    @Override
    protected void doHead ( HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException {
        // HEAD, PUT, TRACE and DELETE are all refused with 405, whatever the backend setting.
        resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
    }

    @Override
    protected void doPut ( HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException {
        resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
    }

    @Override
    protected void doTrace ( HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException {
        resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
    }

    @Override
    protected void doDelete ( HttpServletRequest req, HttpServletResponse resp )
            throws ServletException, IOException {
        resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
    }

}
