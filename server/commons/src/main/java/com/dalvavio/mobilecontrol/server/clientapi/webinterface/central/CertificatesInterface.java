/*
 * Serves the certificate from the core messaging key store as DER bytes in response to GET
 * /certificates/{type}. A request passes a feature switch, then a check of the type against
 * PublicKeyIdentifier, then loadMessageSigningKeyStore, and the certificate under the key store's
 * first alias becomes the response body. Failures map to status codes: 403 when the feature is
 * off, 400 for an unknown type, 404 when no certificate is found and 500 for any exception.
 */
package com.dalvavio.mobilecontrol.server.clientapi.webinterface.central;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugRequestAndResponseInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.KeyStoreUtils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Interface of the Certificates API.
 */
@RequestScoped
@Path("/certificates")
@Interceptors({DebugMethodCallInterceptor.class, DebugRequestAndResponseInterceptor.class})
public class CertificatesInterface {
    private static final Logger LOGGER = Logger.getLogger(CertificatesInterface.class);

    // Response header carrying a UUID made fresh for each request; it is set on the 200 and 404
    // responses only, not on 403, 400 or 500.
    static final String SMC_CLOUD_INTERFACES_API_TRACKING_ID_KEY = "x-smc-log-tracking-id";

    private static final String MEDIATYPE_APPLICATION_PKIX_CERT = "application/pkix-cert";

    @Inject
    private MdmSystemConfiguration mdmConfig;

    @Inject
    private SystemProperties systemProperties;


    @GET
    @Path("/{type}")
    @Produces(CertificatesInterface.MEDIATYPE_APPLICATION_PKIX_CERT)
    public Response getMtdX509Certificate(final @PathParam("type") String type)
            throws KeyStoreException, CertificateEncodingException {
        // With the property off the endpoint answers 403 before looking at the type or opening the
        // key store.
        if (!systemProperties.getPropertyAsBoolean("central.mtd.enabled")) {
            return Response.status(HttpServletResponse.SC_FORBIDDEN).build();
        }
        try {
            final UUID trackingId = UUID.randomUUID();
            X509Certificate certificate = null;
            // Only the transfer names mtd-sqs and mtd-rest pass, and both return the same
            // certificate, so the type decides acceptance and nothing else.
            if (PublicKeyIdentifier.isValid(type)) {
                final KeyStore keyStore = loadMessageSigningKeyStore();
                // An empty key store leaves certificate null, which yields 404 below.
                if (keyStore.aliases().hasMoreElements()) {
                    final String alias = keyStore.aliases().nextElement();
                    certificate = (X509Certificate) keyStore.getCertificate(alias);
                }
            } else {
                return Response.status(HttpServletResponse.SC_BAD_REQUEST).build();
            }
            if (certificate != null) {
                // getEncoded gives the DER form, which is what the application/pkix-cert media
                // type carries.
                return Response.status(HttpServletResponse.SC_OK)
                        .entity(certificate.getEncoded())
                        .header(CertificatesInterface.SMC_CLOUD_INTERFACES_API_TRACKING_ID_KEY, trackingId.toString())
                        .build();
            } else {
                return Response.status(HttpServletResponse.SC_NOT_FOUND).header(CertificatesInterface.SMC_CLOUD_INTERFACES_API_TRACKING_ID_KEY, trackingId.toString()).build();
            }
        } catch (Exception e) {
            // Any exception lands here, including the one raised when loadMessageSigningKeyStore
            // returned null and aliases() is called on it, so that case also becomes 500.
            LOGGER.error("Stacktrace of caught error", e);
            return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).build();
        }
    }

    // Opens the key store configured for core messaging with its password; on any loading error it
    // logs and returns null rather than throwing.
    KeyStore loadMessageSigningKeyStore() {
        final String keyStore = this.mdmConfig.getCoreMessagingKeyStore();
        final char[] keyStorePwd = this.mdmConfig.getCoreMessagingKeyStorePassword();
        try {
            return KeyStoreUtils.openKeystoreB64(keyStore, keyStorePwd);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LOGGER.error("Could not load key store.", e);
        } finally {
            // The password array is wiped on both paths, after openKeystoreB64 has finished with
            // it.
            CommonUtilities.clearCharArrays(new char[][]{keyStorePwd});
        }
        return null;
    }
}
