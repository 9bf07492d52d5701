/*
 * Checks a legacy SyncML (OMA DS) client's credentials and, if they pass, answers with a
 * base64url-encoded enrollment URL so the device can move to the newer protocol. handleMessage
 * parses the body with SyncMlParser and decodes the credential data as username;deviceId:password.
 * It loads the device by that id, refuses devices that already have an app certificate property,
 * and compares the rest with the device's stored credential properties. Each failure is thrown as
 * a ClientApiOperationException carrying the HTTP response: 400 for malformed input, 401 for an
 * unknown, migrated or wrongly authenticated device, and 500 for encoding errors.
 */
package com.dalvavio.mobilecontrol.server.legacymigration.omads;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentWizard;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.xml.sax.InputSource;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class OmaDsBean implements Serializable {

    private static final long serialVersionUID = 6136399935686485154L;

    // These device properties hold the expected credentials. A device missing either one can never
    // log in, because equals against null is false.
    private static final String PROPERTY_OMADS_CLIENT_USERNAME = "OmaDsClientUsername";

    private static final String PROPERTY_OMADS_CLIENT_PASSWORD = "OmaDsClientPassword";
    
    // This response header carries the encoded enrollment URL back to the client.
    private static final String APP_CONFIG_HEADER = "X-App-Configuration";

    @Inject
    Logger logger;

    @Inject
    MdmSystemConfiguration config;

    @PersistenceContext
    EntityManager em;

    // Runs in a new transaction even though the class default is NOT_SUPPORTED, so the device
    // lookup below happens inside a transaction.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response handleMessage( byte[] message ) throws ClientApiOperationException {
        String credData = null;
        String credType = null;
        
        InputStream in = new ByteArrayInputStream( message );
        try {
            SyncMlParser parser = new SyncMlParser();
            // Any parse failure, including malformed XML, becomes a 400, and the finally block
            // closes the stream either way.
            parser.parse( new InputSource( in ) );
            
            credData = parser.getCredData();
            credType = parser.getCredType();
            
        } catch (Exception e) {
            logger.error("could not parse sync ml request", e);
            throw new ClientApiOperationException("could not parse sync ml request", Response.status( Response.Status.BAD_REQUEST ).build());
        } finally {
            IOUtils.closeQuietly(in);
        }
        
        // Credential data and type must both be present and non-empty. The type is only checked
        // for presence and is never compared with a value.
        if (credData == null || credData.isEmpty()) {
            logger.info("could not find credential data in request");
            throw new ClientApiOperationException("could not find credential data in request", Response.status(
                    Response.Status.BAD_REQUEST).build());
        }
        
        if (credType == null || credType.isEmpty()) {
            logger.info("could not find credential type in request");
            throw new ClientApiOperationException("could not find credential type in request",
                    Response.status(
                    Response.Status.BAD_REQUEST).build());
        }
        
        // decode base64
        try {
            // The decoded text must have the form username;deviceId:password. For example,
            // "user;42:secret" splits on ':' into ["user;42", "secret"], then the first part
            // splits on ';' into ["user", "42"], which gives device id 42.
            credData = new String(Base64.decodeBase64(credData), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("could not decode base 64", e);
            throw new ClientApiOperationException("could not decode base 64", Response.serverError().build());
        }

        // A password that contains ':' yields three tokens and is rejected. An empty password, as
        // in "user;42:", also fails, because split drops the trailing empty string and leaves one
        // token.
        String[] tokens = credData.split(":");

        if (tokens.length != 2) {
            logger.error("could not find username and password in credential data");
            throw new ClientApiOperationException("could not find username and password in credential data",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        String[] userTokens = tokens[0].split(";");
        if (userTokens.length != 2) {
            logger.error("could not find device id and username in credential data");
            throw new ClientApiOperationException("could not find device id and username in credential data",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        Long deviceId;
        try {
            // An id that is not numeric, or is beyond the long range, raises NumberFormatException
            // and gives a 400.
            deviceId = Long.parseLong(userTokens[1]);
        } catch (NumberFormatException e) {
            logger.info("device id in credential data is not a number");
            throw new ClientApiOperationException("device id in credential data is not a number",
                    Response.status(Response.Status.BAD_REQUEST).build());
        }

        Device device = em.find(Device.class, deviceId);

        // An unknown id gets 401, the same status as wrong credentials.
        if (device == null) {
            logger.info("could not find a device with id " + deviceId);
            throw new ClientApiOperationException("could not find a device with id " + deviceId,
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }

        // A device with a non-empty value for this certificate property counts as migrated and is
        // refused, so a device only gets a migration URL while the property is empty.
        String scepPublicCert = device.getPropertyValue("Client SMC App certificate");
        if (scepPublicCert != null && !scepPublicCert.isEmpty()) {
            logger.info(device + " is already migrated to new protocol");
            throw new ClientApiOperationException(device + " is already migrated to new protocol",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }

        String expectedUsername = device.getPropertyValue(PROPERTY_OMADS_CLIENT_USERNAME);
        String expectedPassword = device.getPropertyValue(PROPERTY_OMADS_CLIENT_PASSWORD);

        boolean loginSuccessful = userTokens[0].equals(expectedUsername) && tokens[1].equals(expectedPassword);

        if (!loginSuccessful) {
            logger.info("could not login " + device + " credentials are wrong");
            throw new ClientApiOperationException("could not login " + device + " credentials are wrong",
                    Response.status(Response.Status.UNAUTHORIZED).build());
        }

        try {
            String email = device.getEmail();
            if (email == null || email.isEmpty()) {
                // This placeholder keeps the email passed to generateEnrollmentUrl non-empty when
                // the device has none.
                email = "empty@empty.com";
            }

            // Each successful login gets a fresh enrollment token. The URL is built from the
            // customer's configured server FQDN and the core server certificate hashes.
            String enrollmentToken = EnrollmentWizard.generateEnrollmentToken();
            Customer customer = device.getDeviceGroup().getCustomer();
            String customerFqdn = config.getCustomerizedServerUrl(customer
                    .getPropertyValue("core.ServerFqdn"));
            
            String configUrl = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, enrollmentToken,
                    email, config.getCoreServerSSLCertificateHashes());
            // The migrateDevice parameter is appended before encoding, so it ends up inside the
            // base64url header value.
            configUrl += "&migrateDevice=" + device.getDeviceId();
            configUrl = Base64.encodeBase64URLSafeString(configUrl.getBytes("UTF-8"));

            // Success is a 204 with no body, and the result travels only in the header.
            return Response.noContent().header(APP_CONFIG_HEADER, configUrl).build();
        } catch (Exception e) {
            logger.error("could not create migration check in url", e);
            throw new ClientApiOperationException("could not create migration check in url", e, Response.serverError()
                    .build());
        }
    }
}
