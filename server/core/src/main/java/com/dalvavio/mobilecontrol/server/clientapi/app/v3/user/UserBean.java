package com.dalvavio.mobilecontrol.server.clientapi.app.v3.user;

import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationException;
import com.dalvavio.mobilecontrol.server.clientapi.ClientApiOperationNoRollbackException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.AppBean;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.ClientApiError;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.json.AuthUserRequestJSON;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.json.AuthUserSecretResponseJSON;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.json.UserInformationResponseJSON;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.user.json.UserInterfaceSimpleRequestJSON;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Client IAD handler functions.
 */

@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
public class UserBean extends AppBean {

    // Maximum age of a one time secret in milliseconds: 30 * 1000 = 30000, i.e. 30 seconds. The
    // age check in authenticateUser is strict, so a secret exactly 30000 ms old is already
    // rejected.
    protected final static long SECRET_MAX_INTERVAL = 30*1000;


    @Inject
    private Logger logger;

    @Inject
    private MdmSystemConfiguration mdmSystemConfig;




    /**
     * <p>Handles the user authentication request data against Acitve Directory / LDAP.</p>
     * <p>First loads the device by deviceId, validates the related signature and parse delivered data to
     * internal objects.</p>
     * <p>For the authentication request to validate successfull check on AD/LDAP level, a secret has to be
     * previously stored by deviceId to related database. This previous secret has to be an correct one (valid counter-
     * cipher to the sent cipher from the related device) and not older than 30 seconds.</p>
     *
     * @param deviceId  - the deviceId to load the related device from
     * @param signature - the signature to validate the delivered data
     * @param data      - the delivered data as raw bytes, this data will be parsed to an json look alike structure
     * @return sending of data was accepted
     * @throws ClientApiOperationNoRollbackException if delivered data is not valid
     * @throws ClientApiOperationException           on errors
     */

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response authenticateUser(Long deviceId, String signature, byte[] data) throws ClientApiOperationNoRollbackException, ClientApiOperationException {

        // check basic input
        validateInput(deviceId, signature, data);

        // load the device
        Device device = loadDevice(deviceId);

        // check the delivered signature
        validateSignature(device, data, signature);

        // A null result is handled by the else branch below and rejected as a bad body parameter.
        AuthUserRequestJSON jsonData = parseData(data, device, AuthUserRequestJSON.class);

        // decide the device property prefix based on the app identifier, to get the related one time secret
        String devicePropertyKeyPrefix = null;
        // Every failing path in this block throws, so after it devicePropertyKeyPrefix is never
        // null and the keys built below always carry a known app prefix.
        if( jsonData != null && jsonData.getAppIdentifier() != null ) {

            //first check if we can decide the device property prefix
            devicePropertyKeyPrefix = getDevicePropertyPrefixForApp(jsonData);
            if( devicePropertyKeyPrefix == null ) {
                //if not reject the request
                String error = "unknown app identifier";
                logger.warn(error);
                // Rejections in this bean are sent with HTTP 200 and the error JSON as body, so
                // the client has to read the error from the body, not the status.
                Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
                throw new ClientApiOperationNoRollbackException(error, response);
            }
        } else {
            //if not reject the request
            logErrorAndRejectRequest("wrong data delivered for device "+deviceId,
                    ClientApiError.buildBadBodyParameter());
        }

        // get the one time secret and its creation timestamp
        String secretEncrypted = device.getPropertyValue(devicePropertyKeyPrefix+"clientApi_authUserSecret");
        // Null when the timestamp property is missing or not a number; that case is rejected below
        // like an expired secret.
        Long secretTimestamp = getSecretTimestamp(device, devicePropertyKeyPrefix);

        // always free the secret - if there was one
        // after this step no other request should be able to use the gathered secret for an user authentication against AD/LDAP
        device.removeProperty(devicePropertyKeyPrefix+"clientApi_authUserSecret");
        // Removal happens before any of the checks below, so a request that is later rejected
        // (wrong password, expired, wrong user) still uses up the secret, and the app has to fetch
        // a new one via getAuthUserSecret.
        device.removeProperty(devicePropertyKeyPrefix+"clientApi_authUserSecretTimestamp");

        //load related customer
        Customer customer = device.getDeviceGroup().getCustomer();


        // check the user management mode of the customer
        String managementMode = customer.getPropertyValue("general.usermanagement.mode");

        // check the delivered data
        if ( jsonData != null && jsonData.getAuthData() != null && jsonData.getAuthData().getUser() != null &&
             jsonData.getAuthData().getPassword() != null && jsonData.getAuthData().getPasswordInitVector() != null ) {

            // validate the encrypted secret
            if( secretEncrypted != null && secretEncrypted.isEmpty() == false ) {

                // validate the related timestamp
                if( secretTimestamp != null &&
                    (getCurrentMilliseconds() - secretTimestamp) < SECRET_MAX_INTERVAL ) {

                    // check the customer
                    if (customer.getDisabled()) {
                        // not allowed as customer is disabled
                        logErrorAndRejectRequest("customer \""+customer.getName()+"\" is disabled",
                                ClientApiError.buildForbiddenDueToDisabledCustomer());
                    } else if (!ManagedState.managed.equals(device.getManagedState())) {
                        // not allowed as device not managed
                        logErrorAndRejectRequest("device with id \"" + deviceId + "\" is not managed",
                                ClientApiError.buildForbiddenDueToNotManagedDevice());
                    } else if ("sse".equals(jsonData.getAppIdentifier()) && !DeviceUtils.isSseAppEnrolled(device)) {
                        // wrong app which try to validate an user
                        logErrorAndRejectRequest("app not enrolled, with app identifier \""+jsonData.getAppIdentifier()+"\"",
                                ClientApiError.buildForbiddenDueToNotEnrolledApp());
                    } else if ("ssw".equals(jsonData.getAppIdentifier()) && !DeviceUtils.isSswAppEnrolled(device)) {
                        // wrong app which try to validate an user
                        logErrorAndRejectRequest("app not enrolled, with app identifier \""+jsonData.getAppIdentifier()+"\"",
                                ClientApiError.buildForbiddenDueToNotEnrolledApp());
                    } else if ("smsec".equals(jsonData.getAppIdentifier()) && !DeviceUtils.isSmsecAppEnrolled(device)) {
                        // wrong app which try to validate an user
                        logErrorAndRejectRequest("app not enrolled, with app identifier \""+jsonData.getAppIdentifier()+"\"",
                                ClientApiError.buildForbiddenDueToNotEnrolledApp());
                    } else if (device.getUser() == null || device.getUser().getDisplayName() == null || !device.getUser().getDisplayName().equals(jsonData.getAuthData().getUser())) {
                        // user not assigned to device
                        logErrorAndRejectRequest("delivered user not assigned to requesting device, with app identifier \""+jsonData.getAppIdentifier()+"\"",
                                ClientApiError.buildForbiddenDueToUserNotAssignedToDevice());
                    } else {

                        // Only "external" user management is accepted; any other value, or none,
                        // is rejected as a wrong management mode.
                        if (managementMode != null && "external".equals(managementMode)) {
                            // this is the only allowed mode

                            char[] password = null;
                            try {

                                // Decryption failures leave getPassword as
                                // ClientApiOperationNoRollbackException, so the LDAP step is only
                                // reached with a decoded password.
                                password = getPassword(device, secretEncrypted, jsonData.getAuthData().getPassword(),
                                        jsonData.getAuthData().getPasswordInitVector());

                                // validate the user name and the decrypted password against the AD/LDAP backend
                                if (!authenticateLdapUser(jsonData.getAuthData().getUser(), customer, password)) {
                                    // A false result covers unknown users, wrong passwords and
                                    // LDAP errors alike; all map to the same unauthorized answer.
                                    logErrorAndRejectRequest("delivered user cannot authenticate against ldap, with app identifier \"" + jsonData.getAppIdentifier() + "\"",
                                            ClientApiError.buildUnauthorizedBecauseUserCannotAuthenticate());
                                }
                            } finally {
                                // Runs whether authentication succeeded or
                                // logErrorAndRejectRequest threw out of the try block, so the
                                // decrypted characters are overwritten in both cases.
                                if (password != null) {
                                    Arrays.fill(password, '*');
                                    password = null;
                                }
                            }
                        } else {
                            // wrong management mode
                            logErrorAndRejectRequest("wrong user management mode, with app identifier \""+jsonData.getAppIdentifier()+"\"",
                                    ClientApiError.buildForbiddenDueToWrongUserManagementMode());
                        }
                    }

                } else {
                    // no timestamp
                    logErrorAndRejectRequest("one time secret has no creation timestamp or it is expired, secret has to be re-generated",
                            ClientApiError.buildUnauthorized());
                }

            } else {
                // no secret for device
                logErrorAndRejectRequest("no one time secret could be found, secret has to be generated before",
                        ClientApiError.buildUnauthorized());
            }

        } else {
            // wrong data delivered
            logErrorAndRejectRequest("wrong auth data delivered for device "+deviceId,
                    ClientApiError.buildBadBodyParameter());
        }


        // nothing to respond if everything was okay,
        return Response.ok().build();
    }


    /**
     * Request example:
     * <p><pre>
     *  {
     *  	"appIdentifier": "sse"
     *  }
     *  </pre></p>
     * <p></p>
     * Response example:
     * <p><pre>
     *  {
     *		"appIdentifier": "sse",
     *  	"user": "user of devcie"
     *  }
     *  </pre></p>
     * <p></p>
     * On errors a detailed empty reason why this request was not accepted will be delivered.
     *
     * @param deviceId  - the deviceId to load the related device from
     * @param signature - the signature to validate the delivered data
     * @param data      - the delivered data as raw bytes, this data will be parsed to an json look alike structure
     * @return sending of data was accepted
     * @throws ClientApiOperationNoRollbackException if delivered data is not valid
     * @throws ClientApiOperationException           on errors
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getUserInformation(Long deviceId, String signature, byte[] data) throws ClientApiOperationNoRollbackException, ClientApiOperationException {

        Response response = Response.serverError().build();

        // check basic input
        validateInput(deviceId, signature, data);

        // load the device
        Device device = loadDevice(deviceId);

        // check the delivered signature
        validateSignature(device, data, signature);

        // The appIdentifier is echoed back as delivered; this method does not check it against the
        // known apps.
        UserInterfaceSimpleRequestJSON jsonData = parseData(data, device, UserInterfaceSimpleRequestJSON.class);

        // check if the user of device is valid
        if (device.getUser() == null || device.getUser().getDisplayName() == null) {
            logErrorAndRejectRequest("device has no valid user assigned, with app identifier \""+jsonData.getAppIdentifier()+"\"",
                    ClientApiError.buildReferenceNotFound());
        } else {
            // device has valid user assigned

            // create the response content
            UserInformationResponseJSON responseJson = new UserInformationResponseJSON();
            // This is the same value authenticateUser compares, exactly and case-sensitively,
            // against the delivered user name.
            responseJson.setUser(device.getUser().getDisplayName());
            responseJson.setAppIdentifier(jsonData.getAppIdentifier());

            // send the data
            response = Response.ok(responseJson).build();
        }
        return response;
    }



    /**
     * <p>Handles the generation and response for an one time secret request.</p>
     * <p>First, this code loads the device by delivered deviceId and validates the associated signature.</p>
     * <p>After this, the code generates a one time secret, which is encrypted with the client certificate for the
     * response. The secret, encrypted with the customer specific key, and the correlating timestamp will also be
     * stored to the incoming-request related database device property.</p>
     * <p>On errors, the error reason is only logged and a detailed empty answer will be delivered to client.</p>
     *
     * @param deviceId  - the deviceId to load the related device from
     * @param signature - the signature to validate the delivered data
     * @param data      - the delivered data as raw bytes, this data will be parsed to an json look alike structure
     * @return sending of data was accepted
     * @throws ClientApiOperationNoRollbackException if delivered data is not valid
     * @throws ClientApiOperationException           on errors
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Response getAuthUserSecret(Long deviceId, String signature, byte[] data) throws ClientApiOperationNoRollbackException, ClientApiOperationException {
        // check basic input
        validateInput(deviceId, signature, data);

        // load the device
        Device device = loadDevice(deviceId);

        // check the delivered signature
        validateSignature(device, data, signature);

        // Each app identifier gets its own property slot, so secrets requested by different apps
        // on one device don't overwrite each other.
        UserInterfaceSimpleRequestJSON jsonData = parseData(data, device, UserInterfaceSimpleRequestJSON.class);

        // decide the device property prefix based on the app identifier, to get the related one time secret
        String devicePropertyKeyPrefix = null;
        {

            //first check if we can decide the device property prefix
            devicePropertyKeyPrefix = getDevicePropertyPrefixForApp(jsonData);
            // Unknown or missing app identifiers are rejected before any secret is generated or
            // stored.
            if( devicePropertyKeyPrefix == null ) {
                //if not reject the request
                String error = "unknown app identifier";
                logger.warn(error);
                Response response = Response.ok(ClientApiError.buildBadBodyParameter(), MediaType.APPLICATION_JSON).build();
                throw new ClientApiOperationNoRollbackException(error, response);
            }
        }



        // prepare the default response
        Response response = Response.serverError().build();

        // generate the one time secret
        byte[] secret = generateEncryptionKey();
        // The finally block zeroes the plain secret even when encryption or storing throws.
        try {

            // Client copy: RSA-encrypted with the public key of the device certificate, so only
            // the holder of the matching private key can read it.
            byte[] secretForClient = encryptSecretForResponse(device, secret);
            // Server copy: AES-encrypted with the customer specific key; getPassword reverses this
            // with the same key and init vector.
            String secretForDeviceProps = encryptSecretForDeviceProperties(device, secret);

            // store the generated encrypted secret and the current timestamp to related property
            device.setProperty(devicePropertyKeyPrefix + "clientApi_authUserSecret", secretForDeviceProps, DevicePropertyType.server);
            // Stored as decimal millisecond text and read back by getSecretTimestamp. A new
            // request overwrites secret and timestamp of the same app and restarts the 30 second
            // window.
            device.setProperty(devicePropertyKeyPrefix + "clientApi_authUserSecretTimestamp",
                    String.valueOf(getCurrentMilliseconds()), DevicePropertyType.server);

            // create the response content
            AuthUserSecretResponseJSON responseJson = new AuthUserSecretResponseJSON();
            // The client uses the decrypted secret as the AES key for the password it sends to
            // authenticateUser, together with its own init vector.
            responseJson.setSecret(secretForClient);
            responseJson.setAppIdentifier(jsonData.getAppIdentifier());

            // send the data
            response = Response.ok(responseJson).build();

        } finally {
            // clear the generated secret
            Arrays.fill(secret, (byte) 0);
            secret = null;
        }

        return response;

    }

    @Override
    protected Logger getLogger() {
        return logger;
    }


    // One clock for both storing and checking the secret age; overriding it changes both sides
    // consistently.
    protected Long getCurrentMilliseconds() {
        return System.currentTimeMillis();
    }

    // Returns null when the property is absent or not a parseable long, since Long.valueOf throws
    // NumberFormatException for null and non-numeric text. Callers treat null as having no valid
    // timestamp.
    protected Long getSecretTimestamp(Device device, String devicePropertyKeyPrefix) {
        Long returner = null;
        // load the stored secret timestamp from the related device property
        String secretTimestamp = device.getPropertyValue(devicePropertyKeyPrefix+"clientApi_authUserSecretTimestamp");

        // parse the timestamp
        try {
            returner = Long.valueOf(secretTimestamp);
        } catch (Exception e) {}
        return returner;
    }



    // Two stages: the stored secret is decrypted with the customer key, then the delivered
    // password with that secret. Any failure, including invalid UTF-8, becomes an internal server
    // error rejection. The caller must clear the returned array.
    protected char[] getPassword(Device device, String encryptedSecret, byte[] encryptedPassword, byte[] passwordInitVector) throws ClientApiOperationNoRollbackException {
        byte[] decryptionKey = null;
        byte[] secret = null;
        byte[] passwordAsByteArray = null;
        char[] password = null;
        try {
            // create the customer specific key to decrypt the secret stored at device properties
            decryptionKey = mdmSystemConfig.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());

            // decrypt the secret stored at device properties with this customer specific key
            secret = AES.decodeAndDecrypt(encryptedSecret, decryptionKey, mdmSystemConfig.getAesInitVector());

            // decrypt the delivered password with the one time secret
            passwordAsByteArray = AES.decrypt(encryptedPassword, secret, passwordInitVector);

            Charset charset = Charset.forName("UTF-8");
            // A fresh decoder reports malformed bytes instead of replacing them, so a wrongly
            // decrypted password fails here rather than yielding replacement characters.
            CharsetDecoder decoder = charset.newDecoder();
            ByteBuffer srcBuffer = ByteBuffer.wrap(passwordAsByteArray);
            CharBuffer resBuffer = decoder.decode(srcBuffer);
            // the backing array may be larger than the decoded content
            password = Arrays.copyOfRange(resBuffer.array(), resBuffer.position(), resBuffer.limit());
            // Overwrites the decoder's buffer after the copy, so only the returned array holds the
            // plain password.
            Arrays.fill(resBuffer.array(), '*');
        } catch (Exception e) {
            String errorMessage = "error while decrypting the delivered password with the given one time key";
            logger.error(errorMessage, e);
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationNoRollbackException(errorMessage, response);
        } finally {
            // Runs on success and failure; the returned password characters are left for the
            // caller to clear.
            if (decryptionKey != null) {
                // clear the used secrets
                Arrays.fill(decryptionKey, (byte) 0);
                decryptionKey = null;
            }
            if (secret != null) {
                // clear the used secrets
                Arrays.fill(secret, (byte) 0);
                secret = null;
            }
            if (passwordAsByteArray != null) {
                // clear the decrypted password bytes
                Arrays.fill(passwordAsByteArray, (byte) 0);
                passwordAsByteArray = null;
            }
        }
        return password;
    }

    // Never returns normally, so code after a call is not reached. Logged at info level; the error
    // JSON travels in the exception's HTTP 200 response.
    protected void logErrorAndRejectRequest(String errorMessage, ClientApiError clientApiError) throws ClientApiOperationNoRollbackException {
        logger.info(errorMessage);

        Response response = Response.ok(clientApiError, MediaType.APPLICATION_JSON).build();
        throw new ClientApiOperationNoRollbackException(errorMessage, response);
    }


    // A new service per authentication; protected so a subclass can supply another lookup service.
    protected LdapLookupService generateLdapLookupService() {
        return new LdapLookupService();
    }

    // Closes a still open lookup service after an error; a failing close is ignored.
    private static void closeLdapServiceQuietly(LdapLookupService ldapService) {
        if (ldapService == null) {
            return;
        }
        try {
            ldapService.close();
        } catch (Exception e) {
            // nothing more to release
        }
    }

    // Resolves the entered name to a distinguished name, then binds with that DN and the password.
    // Lookup order: DN input, Active Directory fields, other LDAP fields, the customer's
    // alternative field; the first match wins. Returns false for unknown users, failed binds and
    // any exception, and never throws.
    protected boolean authenticateLdapUser(String username, Customer customer, char[] password) {

        byte[] aesKey = null;
        KeyStore sslTrustStore = null;
        KeyStore sslKeyStore = null;
        String sslKeyStorePwd = null;
        LdapServerConfig ldapServerConfig = null;
        LdapLookupService openLdapService = null;

        boolean authenticated = false;

        try {

            LdapLookupService ldapService = generateLdapLookupService();

            // initialize connection to LDAP, first generate the customer specific key to decrypt
            // the customer specific ldap server config
            aesKey = mdmSystemConfig.generateCustomerSpecificKey(customer.getCustomerId());

            // get the ssl trust store and key vault (standard store as used by all other claims)
            sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
            sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
            sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();

            // create and connect the ldap server config
            ldapServerConfig = CustomerUtils.getLdapServerConfig(customer, aesKey, mdmSystemConfig.getAesInitVector());
            ldapService.connect(ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore);
            openLdapService = ldapService;

            // A missing or Unknown type only warns; both the Active Directory and the other LDAP
            // lookups below are then tried.
            if (ldapServerConfig.getType() == null
                    || ldapServerConfig.getType().equals(LdapServerType.Unknown)) {
                logger.warn("The LDAP server type is unknown for "+customer+". Please choose a server type in the " +
                        "ldap configuration of the admin portal.");
            }

            // get the user name
            LdapLookupResult llr = null;

            // Case-insensitive check for DN input such as "uid=name,ou=people". If that DN lookup
            // finds nothing, false is returned at once and no other field is tried.
            if (username.toLowerCase().startsWith("uid=") ||
                    username.toLowerCase().startsWith("cn=")) {
                // user gave fully dn
                logger.debug("login with fully entered dn");
                llr = ldapService.getDetailedByDN(username);
                if (llr == null) {
                    ldapService.close();
                    return false;
                }
            }

            // try activeDirectory fields
            if (llr == null &&
                    (
                        ldapServerConfig.getType() == null
                        || ldapServerConfig.getType().equals(LdapServerType.Unknown)
                        || ldapServerConfig.getType().equals(LdapServerType.ActiveDirectory)
                    )
                ) {
                logger.debug("trying activeDirectory fields");
                // Same as contains("@"); lowercasing does not affect the match. "name@domain"
                // first tries userPrincipalName with the full value, then sAMAccountName=name.
                if (Pattern.matches(".*@.*",username.toLowerCase())) {
                    // login with dns
                    logger.debug("trying with dns");
                    llr = ldapService.getFreeSearchFirst("userPrincipalName="+escapeLdapFilterValue(username));

                    if (llr == null) {
                        // Only input with exactly one "@" and text on both sides gives two parts;
                        // "a@b@c" or "name@" skip the sAMAccountName fallback.
                        String[] splitted = username.split("@");
                        if( splitted.length == 2 ) {
                            llr = ldapService.getFreeSearchFirst("sAMAccountName="+escapeLdapFilterValue(splitted[0]));
                        }
                    }
                } else if (Pattern.matches(".*\\\\.*",username.toLowerCase())) {
                    // login with netbios
                    logger.debug("login with fully entered netbios");
                    // Splits on a single backslash: "DOMAIN\name" searches sAMAccountName=name;
                    // more than one backslash gives no search here.
                    String[] splitted = username.split("\\\\");
                    if( splitted.length == 2 ) {
                        llr = ldapService.getFreeSearchFirst("sAMAccountName="+escapeLdapFilterValue(splitted[1]));
                    }
                } else {
                    // maybe login only with username
                    llr = ldapService.getFreeSearchFirst("sAMAccountName=" + escapeLdapFilterValue(username));
                }
            }

            // try other LDAP fields
            if (llr == null &&
                    ( ldapServerConfig.getType() == null
                        || !ldapServerConfig.getType().equals(LdapServerType.ActiveDirectory) )
                    ) {
                // Runs for every type except ActiveDirectory, so null and Unknown types reach it
                // after the Active Directory fields found nothing.
                logger.debug("trying domino/edirectory/zimbra fields");

                if (Pattern.matches(".*\\\\.*",username.toLowerCase())) {
                    // login with netbios
                    logger.debug("login with fully entered netbios");
                    String[] splitted = username.split("\\\\");
                    if( splitted.length == 2 ) {
                        llr = ldapService.getFreeSearchFirst("uid="+escapeLdapFilterValue(splitted[1]));
                    }
                }

                // log @ if has not yet results
                if (llr == null && username.contains("@")) {
                    logger.debug("login with @");
                    String[] splitted = username.split("@");
                    if( splitted.length == 2 ) {
                        llr = ldapService.getFreeSearchFirst("uid="+escapeLdapFilterValue(splitted[0]));
                    }
                }

                // log with only name - if has not yet results
                if (llr == null) {
                    logger.debug("trying uid");
                    // uid and then cn are tried with the full input, even if it contains "@" or a
                    // backslash.
                    llr = ldapService.getFreeSearchFirst("uid="+escapeLdapFilterValue(username));
                }
                if (llr == null) {
                    logger.debug("trying cn");
                    llr = ldapService.getFreeSearchFirst("cn="+escapeLdapFilterValue(username));
                }
                // log with email - if has not yet results
                if (llr == null && ldapServerConfig.getFieldEmailAddress() != null
                        && !ldapServerConfig.getFieldEmailAddress().isEmpty()) {
                    // Only when the configuration names an email attribute. That attribute name
                    // goes in as configured; only the user value is escaped.
                    logger.debug("trying email");
                    llr = ldapService.getFreeSearchFirst(ldapServerConfig.getFieldEmailAddress()+"="+escapeLdapFilterValue(username));
                }
            }

            // if not yet found, the user entered something else
            if (llr == null) {
                // Last attempt for every server type: a customer-defined attribute matched against
                // the full input.
                String alternativeField = customer.getPropertyValue("ldap.AlternativeLoginField");
                if (alternativeField != null && !alternativeField.isEmpty()) {
                    llr = ldapService.getFreeSearchFirst(alternativeField + "=" + escapeLdapFilterValue(username));
                }
            }

            if (llr == null) {
                // unknown user
                ldapService.close();
                return false;
            }

            // The lookup connection is closed before the bind; authenticateUser is given the
            // config and stores again rather than this connection.
            openLdapService = null;
            ldapService.close();

            // log in as user
            authenticated = ldapService.authenticateUser(
                    ldapServerConfig,
                    llr.getDistinguishedName(),
                    password,
                    sslKeyStore, sslKeyStorePwd,
                    sslTrustStore);
        } catch (LdapLookupException e) {
            // Lookup failures log at info and any other exception at fatal; both make the method
            // return false.
            String message = "could not lookup ldap user";
            logger.info(message, e);
            closeLdapServiceQuietly(openLdapService);
            authenticated = false;

        } catch (Exception e) {
            String message = "could not authenticate ldap user";
            logger.fatal(message, e);
            closeLdapServiceQuietly(openLdapService);
            authenticated = false;
        } finally {
            // Only the AES key array is overwritten; the other references are just dropped.
            if (aesKey != null) {
                // clear the used ldap credentials
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
            sslTrustStore = null;
            sslKeyStore = null;
            sslKeyStorePwd = null;
            ldapServerConfig = null;
        }
        return authenticated;
    }

    // Each filter special character becomes a backslash plus two hex digits, so user input cannot
    // change the filter structure. Example: "a*(b)" gives "a\2a\28b\29". Each input char is
    // handled once, so inserted backslashes are never escaped again.
    private static String escapeLdapFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // jsonData must be non-null. Returns null for any other identifier, including null. The prefix
    // ends with a dot, giving keys like "sse_app.clientApi_authUserSecret".
    protected String getDevicePropertyPrefixForApp(UserInterfaceSimpleRequestJSON jsonData) {
        String devicePropertyKeyPrefix = null;
        if ("ssw".equals(jsonData.getAppIdentifier())) {
            // smartphone is claiming for validation data
            devicePropertyKeyPrefix = "ssw_app.";
        } else if ("sse".equals(jsonData.getAppIdentifier())) {
            // enterprise Browser is claiming for data (before using for authentication, this claim has to be done)
            devicePropertyKeyPrefix = "sse_app.";
        } else if ("smsec".equals(jsonData.getAppIdentifier())) {
            // smsec is claiming for data (before using for authentication, this claim has to be done)
            devicePropertyKeyPrefix = "smsec_app.";
        }
        return devicePropertyKeyPrefix;
    }

    // The 32-byte secret fits in one PKCS#1 v1.5 block; a 2048-bit key holds up to 256 - 11 = 245
    // bytes. "ECB" is only the mode name given for RSA here.
    protected byte[] encryptSecretForResponse(Device device, byte[] secret) throws ClientApiOperationNoRollbackException, ClientApiOperationException {
        Certificate clientCert = loadClientCertificate(device);

        // try to get RSA/ECB/PKCS1Padding element for this task
        try {
            // Requests the "BC" provider by name; if it is not registered, NoSuchProviderException
            // leads to the internal server error below.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, clientCert.getPublicKey());
            return cipher.doFinal(secret);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException e) {
            String error = "could not create \"RSA/ECB/PKCS1Padding\" cipher";
            logger.error(error, e);
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationNoRollbackException(error, response);
        } catch (Exception e) {
            String error = "could not encrypt one time secret for device: "+device;
            logger.error(error, e);
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationNoRollbackException(error, response);
        }
    }

    // Uses the same key derivation and init vector as getPassword; changing either side breaks
    // decryption of stored secrets.
    protected String encryptSecretForDeviceProperties(Device device, byte[] secret) throws ClientApiOperationNoRollbackException {
        byte[] encryptionKey = mdmSystemConfig.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());
        try {
            // encrypt the secret to store with customer specific key to device properties
            return AES.encryptAndEncode(secret, encryptionKey, mdmSystemConfig.getAesInitVector());

        } catch (Exception e) {
            String error = "could not encrypt generated secret for related customer";
            logger.error(error, e);
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationNoRollbackException(error, response);
        } finally {
            if (encryptionKey != null) {
                // clear the used secrets
                Arrays.fill(encryptionKey, (byte) 0);
                encryptionKey = null;
            }
        }
    }

    // Returns 32 bytes: the SHA-256 digest of 64 random bytes. The caller owns the array and
    // clears it after use.
    protected byte[] generateEncryptionKey() throws ClientApiOperationNoRollbackException {
        try {
            byte[] generatedKey = new byte[64];
            new SecureRandom().nextBytes(generatedKey);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(generatedKey);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            String error = "could not generate secret";
            logger.error(error, e);
            Response response = Response.ok(ClientApiError.buildInternalServerError(), MediaType.APPLICATION_JSON).build();
            throw new ClientApiOperationNoRollbackException(error, response);
        }
    }

}
