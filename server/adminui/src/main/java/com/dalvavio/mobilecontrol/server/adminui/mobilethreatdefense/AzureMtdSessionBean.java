/*
 * Session-scoped bean that runs an Azure sign-in round trip to register the current customer's
 * tenant for threat defense. onConfirmRedirect creates a random nonce, builds a callback to
 * /admin/mtdcallback on the requesting server name, and redirects the browser to the configured
 * sign-in URL. aquireTenantId must come afterwards in the same session: it matches the returned
 * id_token's nonce, checks expiry and issuer, takes the tenant id from the issuer and registers
 * it. Both methods are synchronized, so they never interleave on the shared nonce.
 */
package com.dalvavio.mobilecontrol.server.adminui.mobilethreatdefense;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.registration.AzureMtdProvisioningException;
import com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.registration.AzureMtdProvisioningService;
import com.dalvavio.mobilecontrol.server.commons.mobilethreatdefense.registration.BasicAzureMtdProvisioningService;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;
import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@SessionScoped
@Named("azureMtdSessionBean")
@Interceptors(DebugMethodCallInterceptor.class)
public class AzureMtdSessionBean implements Serializable {

    private static final long serialVersionUID = -7143279077550964294L;

    private static final Logger LOGGER = Logger.getLogger(AzureMtdSessionBean.class);

    /**
     * Both sides of the expiry comparison in expiryCheck are put in this zone.
     */
    public static final ZoneId UTC = ZoneId.of("UTC").normalized();

    /**
     * JWT issuer base string. (e.g. https://sts.windows.net/[tenantId]/)
     */
    public static final String ISSUER_PREFIX = "https://sts.windows.net/";
    public static final String ISSUER_SUFFIX = "/";

    /**
     * Whole-string match: the prefix, a GUID-shaped tenant id of hex groups 8-4-4-4-12, then the
     * trailing slash.
     */
    public static final String ISSUER_PATTERN =
        "^(" + ISSUER_PREFIX + ")[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}" +
                "-[a-fA-F0-9]{12}" + ISSUER_SUFFIX + "$";

    @Inject
    protected FacesContextService facesContextService;

    @Inject
    protected MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    protected SessionInformation sessionInformation;

    @Inject
    @BasicAzureMtdProvisioningService
    protected AzureMtdProvisioningService registrationHandler;

    /**
     * Set by onConfirmRedirect and compared with the token's nonce claim; null or empty means no
     * redirect is pending.
     */
    protected String nonce;

    public AzureMtdSessionBean() {
    }

    public synchronized void onConfirmRedirect() throws IOException {
        LOGGER.debug("onConfirmRedirect()");

        // A new value on every redirect means a token from an earlier sign-in no longer matches.
        this.nonce = UUID.randomUUID().toString();

        String callback = "https://" + facesContextService.getFacesContext().getExternalContext().getRequestServerName() +
                "/admin/mtdcallback";

        String redirectUrl = String.format(mdmSystemConfiguration.getCoreAzureMtdSignInUrl(),
                URLEncoder.encode(callback, "UTF-8"), nonce);

        facesContextService.getFacesContext().getExternalContext().redirect(redirectUrl);
    }

    /**
     * @param idToken JWT id_token (base64 encoded)
     * @throws AzureMtdProvisioningException Thrown when registration process fails.
     */
    public synchronized void aquireTenantId(String idToken) throws AzureMtdProvisioningException {
        // Calling this without a prior redirect in this session fails here.
        if (StringUtils.isEmpty(nonce)) {
            throw new IllegalStateException("Nonce had to be set.");
        }

        // Only a key id header must be present; its value is not used further.
        String kid = JWT.decode(idToken).getKeyId();

        if (StringUtils.isBlank(kid)) {
            throw new IllegalArgumentException("KID must not be blank");
        }

        DecodedJWT decodedJwt = JWT.decode(idToken);
        // A missing nonce claim gives null, which never matches, so such a token is rejected too.
        if (!nonce.equalsIgnoreCase(decodedJwt.getClaim("nonce").asString())) {
            throw new SecurityException("failed validating id_token");
        }

        expiryCheck(decodedJwt.getExpiresAt());

        // The issuer is validated before extraction, so extractTenantId only sees the exact
        // expected shape.
        issuerCheck(decodedJwt.getIssuer());

        // Extract tenantId
        String tenantId = extractTenantId(decodedJwt.getIssuer());

        registrationHandler.registerCustomer(sessionInformation.getCurrentCustomerId(), tenantId,
                sessionInformation.getLoggedInUserName());

        // The nonce is cleared only on success; any exception above leaves it set, so the same
        // token can be retried.
        clearCallbackData();
    }

    /**
     * Also runs when the session bean is destroyed, dropping any pending nonce.
     */
    @PreDestroy
    public void clearCallbackData() {
        nonce = null;
    }

    /**
     * Extracts tenantId from JWT issuer claim.
     *
     * @param issuer Example: https://sts.windows.net/[tenantId]/
     * @return Pure tenantId without "https://sts.windows.net/" and "/"
     */
    @SuppressWarnings("SpellCheckingInspection")
    String extractTenantId(String issuer) {
        return StringUtils.remove(StringUtils.remove(issuer, ISSUER_PREFIX), ISSUER_SUFFIX);
    }

    void issuerCheck(String iss) {
        if (StringUtils.isBlank(iss)) {
            throw new IllegalArgumentException("JWT issuer is missing");
        }

        if (!Pattern.matches(ISSUER_PATTERN, iss)) {
            throw new IllegalArgumentException("JWT issuer is invalid");
        }
    }

    void expiryCheck(Date expiresAt) {
        if (expiresAt == null) {
            throw new IllegalArgumentException("JWT expiry date missing");
        }
        // Only an expiry strictly before now fails; a token expiring exactly now still passes.
        if (ZonedDateTime.now(UTC).isAfter(ZonedDateTime.ofInstant(expiresAt.toInstant(), UTC))) {
            throw new IllegalStateException("JWT is expired");
        }
    }

}
