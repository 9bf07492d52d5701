package com.dalvavio.mobilecontrol.server.commons.recaptcha;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * Class to perform verifying of data against the reCAPTCHA service
 *
 */
@Stateless
public class ReCaptcha {

    /** That's our LOGGER class*/
    private static final Logger LOGGER = Logger.getLogger(ReCaptcha.class);

    /** URL of the reCAPTCHA service. */
    private static final String VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

    /** domain pattern used in central */
    private static final String CENTRAL_URL_SUFFIX = ".hydra.central.example";

    /** domain pattern used in pulsar */
    private static final String PULSAR_URL_SUFFIX = ".sandbox.example";

    /** name of the parameter with the value that google recaptcha returns */
    public static final String RESPONSE_PARAM_NAME = "g-recaptcha-response";

    /** factory to create http connections */
    @Inject
    private HttpConnectionFactory connectionFactory;

    /** the mdm system configuration */
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /** the Systemproperties. */
    @Inject
    private SystemProperties systemProperties;

    /**
     * verifies data against the reCAPTCHA service.
     *
     * @param recaptcha
     *            the recaptcha response field content
     * @throws ReCaptchaException
     *             thrown, when anything went wrong during response evaluation
     * @return the verified result, or a negative result if the response field content is null or empty
     *
     */
    public ReCaptchaResponse verify(String recaptcha) throws ReCaptchaException {

        // A missing token yields a negative response without calling the service, so callers get
        // false rather than an exception.
        if (recaptcha == null || recaptcha.isEmpty()) {
            LOGGER.debug("recaptcha response param value is null or empty");
            return new ReCaptchaResponse(false);
        }

        // Build data to send.
        StringBuilder postData = new StringBuilder();
        // The body has the form secret=<key>&response=<token> and is sent as UTF-8 bytes.
        postData.append("secret");
        postData.append("=");
        postData.append(this.mdmSystemConfiguration.getCoreReCaptchaSecretKey());

        postData.append("&");
        postData.append("response");
        postData.append("=");
        postData.append(recaptcha);

        final byte[] postDataBytes = StringUtils.getBytesUtf8(postData.toString());

        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = connectionFactory.openHttpConnection(VERIFY_URL, false);
            // At 5000 ms, an unreachable service fails after about 5 seconds of connecting.
            connection.setConnectTimeout(5000);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            // Output must be enabled before getOutputStream is called, otherwise HttpURLConnection
            // rejects the write.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.getOutputStream().write(postDataBytes);
            // Only status 200 is parsed; any other status becomes a ReCaptchaException carrying
            // the code.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    in = connection.getInputStream();
                    final ObjectMapper mapper = new ObjectMapper();
                    ReCaptchaResponse resp = mapper.readValue(in, ReCaptchaResponse.class);
                    // The hostname is checked before returning, so a token issued for another host
                    // throws even when the service reports success.
                    if (resp.getHostname() == null) {
                        LOGGER.debug("response from reCAPTCHA service carries no host name: " + resp);
                        return new ReCaptchaResponse(false);
                    }
                    this.checkHostName(resp.getHostname());

                    LOGGER.debug("response from reCAPTCHA service is "+resp);

                    return resp;
                } catch (IOException e) {
                    throw new ReCaptchaException("could not parse received JSON from reCAPTCHA service", e);
                }
            } else {
                throw new ReCaptchaException("response code from reCAPTCHA service is "+connection.getResponseCode());
            }
        } catch (IOException | HttpConnectionException e) {
            throw new ReCaptchaException("could not verify data against reCAPTCHA service", e);
        } finally {
            // in stays null unless the status was 200, and closeQuietly ignores null.
            IOUtils.closeQuietly(in);
        }

    }

    /**
     * checks, that the hostnam the response is for is valid for the hostname this server runs under
     *
     * @param hostName
     *            host name the response is for
     * @throws ReCaptchaException
     *             thrown if the hostname does not match this core servers hostname or one of the configured additional hostnames
     */
    private void checkHostName(String hostName) throws ReCaptchaException {
        // The branches are exclusive and tried in order: central, pulsar, SMCaaS, on premise.
        // Whatever the branch, the additional host names are still consulted below.
        boolean hostNameAllowed = false;

        if (this.systemProperties.isCentralBackend() && !this.systemProperties.isPulsar()) {
            /* check hostname for central server */
            if (hostName.toLowerCase().endsWith(CENTRAL_URL_SUFFIX.toLowerCase())) {
                // The suffix match ignores case: "a.hydra.central.example" passes, while
                // "hydra.central.example" itself lacks the leading dot and does not.
                hostNameAllowed = true;
            }

        } else if (this.systemProperties.isPulsar()) {
            /*
             * for pulsar check, that hostname ends with the pulsar domain suffix
             */
            if (hostName.toLowerCase().endsWith(PULSAR_URL_SUFFIX.toLowerCase())) {
                hostNameAllowed = true;
            }

        } else if (this.mdmSystemConfiguration.getCoreSMCaaS()) {
            /*
             * for server clusters check, that the core server fqdn ends with the host name the recaptcha response is for,
             * without its first label
             */
            String[] parts = hostName.split("\\.");

            StringBuilder sb = new StringBuilder();
            // Starting from 1 to omit the first label.
            for (int i = 1; i < parts.length; i++) {
                sb.append(".").append(parts[i]);
            }

            // Example: hostname "web.cluster.example.com" gives ".cluster.example.com", and a core
            // FQDN "core.cluster.example.com" ends with it, so the response is accepted.
            hostNameAllowed = this.mdmSystemConfiguration.getCoreServerFqdn().toLowerCase().endsWith(sb.toString().toLowerCase());

        } else {
            /* for on premise server installations, check the core servers host name */
            hostNameAllowed = hostName.equalsIgnoreCase(this.mdmSystemConfiguration.getCoreServerFqdn());
        }

        /* if not valid so far, look for the host name in the list of additional valid host names for the core server */
        if (!hostNameAllowed) {
            for (String additional : this.mdmSystemConfiguration.getCoreReCaptchaAdditionalHostNames()) {
                // Additional names must match exactly, ignoring case; no suffix matching applies.
                if (hostName.equalsIgnoreCase(additional)) {
                    hostNameAllowed = true;
                    break;
                }
            }
        }

        /*
         * no valid host name for this reCAPTCHA response found, throw an exception.
         */
        if (!hostNameAllowed) {
            throw new ReCaptchaException("response is for wrong host name \"" + hostName + "\"");
        }
    }

}
