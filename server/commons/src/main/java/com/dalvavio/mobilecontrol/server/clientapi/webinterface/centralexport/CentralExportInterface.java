/*
 * Exposes migration endpoints under /centralexport that take business data, binaries, device
 * payloads and tokens for one customer and hand them to the V1 or V2 backend beans. Every endpoint
 * first checks that the customer UUID and the x-smc-unique-flag header are valid GUIDs (400
 * otherwise), then passes the Authorization header to validateAuthToken (401 on null), stores the
 * unique flag on the returned session and forwards it with the request body. validateAuthToken
 * verifies an RS256 JWT against the certificate in the migration key store and caches successful
 * results by token hash, so repeat calls with the same token skip the key store and the signature
 * check.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.centralexport;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dalvavio.mobilecontrol.server.clientapi.backend.centralexport.CentralExportInterfaceBeanV1;
import com.dalvavio.mobilecontrol.server.clientapi.backend.centralexport.CentralExportInterfaceBeanV2;
import com.dalvavio.mobilecontrol.server.clientapi.backend.centralexport.CentralExportSession;
import com.dalvavio.mobilecontrol.server.commons.exception.KeyPrerequisiteMissingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.KeyStoreUtils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.plexus.util.StringUtils;
import org.jboss.logging.Logger;

/**
 * Application scope gives one instance, so tokenCache is shared by all requests; Guava caches
 * allow concurrent access.
 */
@ApplicationScoped
@Path("/centralexport")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class CentralExportInterface {

    private static final Logger LOGGER = Logger.getLogger(CentralExportInterface.class);

    @Inject
    private CentralExportInterfaceBeanV1 interfaceBeanV1;
    @Inject
    private CentralExportInterfaceBeanV2 interfaceBeanV2;
    @Inject
    private MdmSystemConfiguration config;

    // Maps the SHA-256 hex digest of a bearer token to the session built when that token was first
    // verified; only validateAuthToken fills it.
    private Cache<String, CentralExportSession> tokenCache;

    @PostConstruct
    void init() {
        // Holds at most 1000 tokens and drops each one a day after it was put, so a token in use
        // is re-verified after at most a day, or sooner if evicted for size; the token's own
        // expiry is rechecked on every cache hit.
        tokenCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .expireAfterWrite(1, TimeUnit.DAYS)
                .build();
    }

    // Forwards a migration blob to the V1 bean for an import preview; the steps before the call
    // are the same in every endpoint of this class.
    @POST
    @Path("/v1/import-previews/{customerUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response getImportPreviewV1(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID, final byte[] migrationBlob) {
        LOGGER.debug("getImportPreviewV1()");

        // The path pattern already limits customerUUID to 36 characters of lowercase letters,
        // digits and dashes; isValidGuid applies its own check, and it runs before authentication
        // so malformed input never reaches the key store.
        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        // Null stands for every authentication failure: blank or missing header, bad signature,
        // mismatched issuer, customer or audience, expired token, or a cached token presented for
        // another customer.
        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        // A cached token gives each request a copy of its session, so this flag holds for this
        // request only.
        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV1.getImportPreview(centralExportSession, migrationBlob);
    }

    // Sends the migration blob to the V1 bean's business data migration after the same checks as
    // getImportPreviewV1.
    @POST
    @Path("/v1/data-migrations/{customerUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response migrateBusinessDataV1(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID, final byte[] migrationBlob) {
        LOGGER.debug("migrateBusinessDataV1()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV1.migrateBusinessData(centralExportSession, migrationBlob);
    }

    // Same route shape and checks as migrateBusinessDataV1, but handled by the V2 bean.
    @POST
    @Path("/v2/data-migrations/{customerUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response migrateBusinessDataV2(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID, final byte[] migrationBlob) {
        LOGGER.debug("migrateBusinessDataV2()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV2.migrateBusinessData(centralExportSession, migrationBlob);
    }

    // Takes no body; only the session reaches the V2 bean, whose response is returned as is.
    @GET
    @Path("/v2/data-migration-results/{customerUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response pollDeviceGroupIdsV2(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID) {
        LOGGER.debug("pollDeviceGroupIdsV2()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV2.pollDeviceGroupIds(centralExportSession);
    }

    // Receives one segment of a binary for a managed object; the path restricts index to digits
    // and lastSeg to true or false, and both reach the V1 bean unchanged together with the raw
    // bytes.
    @POST
    @Path("/v1/binary-migrations/{customerUUID: [a-z0-9\\-]{36}}/managedobjects/{managedObjectUUID: [a-z0-9\\-]{36}}/indices/{index: [0-9]+}/{lastSeg: (true|false)}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response migrateBinaryV1(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID, @PathParam("managedObjectUUID") final String managedObjectUUID, @PathParam("index") final int index, @PathParam("lastSeg") final boolean last, final byte[] binaryData) {
        LOGGER.debug("migrateBinaryV1()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        centralExportSession.setUniqueFlag(uniqueFlag);
        // managedObjectUUID is checked only by the path pattern, not by isValidGuid like
        // customerUUID.
        return interfaceBeanV1.migrateBinary(centralExportSession, managedObjectUUID, index, last, binaryData);
    }

    // Returns the V1 bean's answer for a managed object's next segment index, the same index that
    // migrateBinaryV1 takes in its path.
    @GET
    @Path("/v1/binary-migrations/{customerUUID: [a-z0-9\\-]{36}}/managedobjects/{managedObjectUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response getNextSegmentIndexV1(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID, @PathParam("managedObjectUUID") final String managedObjectUUID) {
        LOGGER.debug("getNextSegmentIndexV1()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV1.getNextSegmentIndex(centralExportSession, managedObjectUUID);
    }

    // The only PUT endpoint; the device payload body goes to the V1 bean's device migration.
    @PUT
    @Path("/v1/device-migrations/{customerUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response migrateDeviceV1(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID, final byte[] devicePayloadData) {
        LOGGER.debug("migrateDeviceV1()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV1.migrateDevice(centralExportSession, devicePayloadData);
    }

    // Forwards the blob to the V1 bean's customer unlock after the usual GUID and token checks.
    @POST
    @Path("/v1/customer-unlocks/{customerUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response unlockCustomerV1(@HeaderParam("Authorization") String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID, final byte[] migrationBlob) {
        LOGGER.debug("unlockCustomerV1()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }

        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV1.unlockCustomer(centralExportSession, migrationBlob);
    }

    // Bodiless status query answered by the V1 bean from the session alone.
    @GET
    @Path("/v1/dep-synch-states/{customerUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response pollDepSynchStateV1(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID) {
        LOGGER.debug("pollDepSynchStateV1()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }

        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV1.pollDepSynchState(centralExportSession);
    }

    // Passes the failed binaries blob to the V1 bean for confirmation.
    @POST
    @Path("/v1/confirm-failed-binaries/{customerUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response confirmFailedBinariesV1(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID, final byte[] failedBinariesBlob) {
        LOGGER.debug("confirmFailedBinariesV1()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }

        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV1.confirmFailedBinaries(centralExportSession, failedBinariesBlob);
    }

    // Forwards the blob to the V1 bean's third-party token migration.
    @POST
    @Path("/v1/migrate-token/{customerUUID: [a-z0-9\\-]{36}}")
    @Produces(value = "application/vnd.dalvavio-v3+json")
    public Response migrateThirdPartyTokenV1(@HeaderParam("Authorization") final String authorizationHeader, @HeaderParam("x-smc-unique-flag") final String uniqueFlag, @PathParam("customerUUID") final String customerUUID, final byte[] migrationBlob) {
        LOGGER.debug("migrateThirdPartyTokenV1()");

        if (!CommonUtilities.isValidGuid(customerUUID) || !CommonUtilities.isValidGuid(uniqueFlag)) {
            return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
        }

        final CentralExportSession centralExportSession = validateAuthToken(authorizationHeader, customerUUID);
        if (centralExportSession == null) {
            return Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }

        centralExportSession.setUniqueFlag(uniqueFlag);
        return interfaceBeanV1.migrateThirdPartyToken(centralExportSession, migrationBlob);
    }

    // Turns an Authorization header into a session for customerUUID or returns null. It tries the
    // cache first by token hash; only if the hash is absent does it open the migration key store,
    // verify the JWT signature and claims, and cache a new session. Key store failures are not
    // treated as authentication failures: they escape as KeyPrerequisiteMissingException.
    CentralExportSession validateAuthToken(String authorizationHeaderValue, String customerUUID) {

        if (StringUtils.isBlank(authorizationHeaderValue) || StringUtils.isBlank(customerUUID)) {
            return null;
        }

        // replace removes every occurrence of the prefix, not just a leading one, and leaves a
        // header without it unchanged; a header holding only the prefix becomes empty and returns
        // null below.
        final String strippedToken = authorizationHeaderValue.replace("Bearer ", "");
        if (StringUtils.isBlank(strippedToken)) {
            return null;
        }

        // The cache is keyed by a digest, so the raw token is not kept as a map key.
        final String tokenHash = DigestUtils.sha256Hex(strippedToken);
        CentralExportSession cachedSession = tokenCache.getIfPresent(tokenHash);
        // A hit needs the cached customer to match the path UUID case-insensitively and the stored
        // expiry not to have passed.
        if (cachedSession != null
                && cachedSession.getCustomerUuid().equalsIgnoreCase(customerUUID)
                && System.currentTimeMillis() <= cachedSession.getExpiresAt()) {
            // The new session gets only the customer, migration id and expiry from the cached one.
            final CentralExportSession session = new CentralExportSession();
            session.setCustomerUuid(cachedSession.getCustomerUuid());
            session.setMigrationUuid(cachedSession.getMigrationUuid());
            session.setExpiresAt(cachedSession.getExpiresAt());
            return session;
        }

        // A cached entry that failed the checks above skips verification and ends at return null;
        // for example, a token cached for one customer and presented for another gets 401 until
        // the entry leaves the cache.
        if (cachedSession == null) {
            final char[] keyStorePwd = config.getCoreMigrationKeyStorePassword();
            try {
                final KeyStore keyStore = KeyStoreUtils.openKeystoreB64(config.getCoreMigrationKeyStore(), keyStorePwd);
                // The certificate under the key store's first alias supplies the public key, so
                // the key store needs at least one entry.
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());

                // Signature verification uses only the RSA public key; a failure inside verify
                // throws JWTVerificationException, which is caught below as an authentication
                // failure.
                DecodedJWT dc = JWT.require(Algorithm.RSA256((RSAPublicKey) cert.getPublicKey(), null))
                        .build()
                        .verify(strippedToken);
                // Builds the audience the token must name: the https scheme, the core server FQDN,
                // then the fixed path /client-api/centralexport/ with its trailing slash.
                StringBuilder expectedValue = new StringBuilder();
                expectedValue.append("https://");
                expectedValue.append(config.getCoreServerFqdn());
                expectedValue.append("/client-api");
                expectedValue.append("/centralexport");
                expectedValue.append("/");

                // The issuer must equal the bare FQDN, while the first audience entry must equal
                // the full URL built above; all three comparisons ignore case.
                if (dc.getIssuer().equalsIgnoreCase(config.getCoreServerFqdn())
                        && dc.getClaim("centralCustomerId").asString().equalsIgnoreCase(customerUUID)
                        && dc.getAudience().get(0).equalsIgnoreCase(expectedValue.toString())) {
                    // Validity runs about five years from the issued-at time: 1825 days is
                    // 157,680,000,000 ms, so a token issued at t ms is accepted up to t +
                    // 157,680,000,000.
                    long expiryDate = dc.getIssuedAt().getTime() + TimeUnit.DAYS.toMillis(1825);
                    if (System.currentTimeMillis() <= expiryDate) {
                        CentralExportSession session = new CentralExportSession();
                        session.setCustomerUuid(customerUUID);
                        session.setMigrationUuid(dc.getClaim("migrationId").asString());
                        session.setExpiresAt(expiryDate);
                        // Only tokens that pass every check are cached, so a later request with
                        // the same token takes the fast path above.
                        tokenCache.put(tokenHash, session);
                        return session;
                    }
                }
            } catch (JWTVerificationException e) {
                // A token that fails verification yields null, so the caller answers 401.
                return null;
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
                // Problems opening the key store are configuration errors, so they propagate
                // instead of turning into 401.
                throw new KeyPrerequisiteMissingException(e);
            } finally {
                // The key store password is wiped on every path, after verification has used the
                // key store.
                CommonUtilities.clearCharArrays(new char[][]{keyStorePwd});
            }
        }
        // Reached when a verified token has the wrong claims or is past its five-year validity, or
        // when a cached entry failed its checks.
        return null;
    }
}
