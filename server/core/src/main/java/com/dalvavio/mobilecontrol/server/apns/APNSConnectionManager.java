/*
 * Keeps at most one TLS connection per customer to the Apple push service and writes binary MDM
 * wake-up frames to it, either at once or when an EJB timer fires. A send first runs checks on
 * device and customer properties (trigger gap, keystore, token and magic value, expiry, revoked
 * flag), then takes the lock on the sockets map, gets or opens a socket through getSocket, writes
 * the frame and records the send time on the device. getSocket builds an SSL factory from the
 * customer's encrypted PKCS12 keystore and tries a direct connection, falling back to an HTTP
 * CONNECT proxy tunnel, and remembers in connectionType which route worked. A recurring timer
 * created in init closes sockets idle longer than the configured inactivity timeout, and
 * single-action timers carry ScheduledTrigger or ScheduledTriggerWithMessage payloads that timeout
 * feeds back into the send path. Because the bean uses bean-managed concurrency, every path that
 * touches the shared sockets map synchronizes on it.
 */
package com.dalvavio.mobilecontrol.server.apns;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreTools;
import com.dalvavio.mobilecontrol.server.tools.x509.CertTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.AccessTimeout;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * This Singleton is responsible for connections to the Apple Push Notification Service.
 * It holds n open connections to the APNS for 'n' customers.
 *
 */
@Singleton
@DependsOn("MdmSystemConfiguration")
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = DebugMethodCallInterceptor.class)
@ConcurrencyManagement(value = ConcurrencyManagementType.BEAN)
public class APNSConnectionManager implements Serializable {

    private static final long serialVersionUID = 4314449883371045277L;

    /**
     * Info string of the recurring purge timer; timeout compares each timer's info against it with
     * equals to choose the purge branch.
     */
    private static final String PURGE_UNUSED_SOCKETS = "PURGE_UNUSED_SOCKETS";
    /**
     * Purge interval in milliseconds (two minutes), used as both the initial delay and the period
     * of the interval timer.
     */
    private static final long PURGE_UNUSED_SOCKETS_INTERVAL = 120000L;

    /**
     * Description that identifies revoked certificates
     */
    private static final String APNS_CERT_REVOKED = "certificate_revoked";

    /**
     * description that identifies ssl handshake exceptions
     */
    private static final String APNS_SSL_EXCEPTION = "sslhandshakeexception";

    /**
     * Read timeout in milliseconds applied to each socket right after it is created.
     */
    private static final int SOCKET_TIMEOUT = 30000;

    /**
     * First byte of every frame built by createMDMPushNotificationMessage.
     */
    private static final byte COMMAND_TYPE_PUSH = 0;

    /**
     * JSON key under which the device's magic value is placed in the payload.
     */
    private static final String MDM_PUSH_COMMAND = "mdm";

    private static final String KEY_MANAGER_ALGORITHM = "sunx509";

    @Inject
    private Logger logger;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Resource
    private TimerService timerService;

    @Resource
    private SessionContext sc;

    @PersistenceContext
    private EntityManager em;

    @Inject
    private MdmSystemConfiguration config;

    /**
     * Cache of open sockets keyed by customer id. The two socket creators fill it, and failed
     * writes, zero-timeout sends and the purge timer remove from it. After init, every read and
     * write in this class happens while holding this map's monitor.
     */
    Map<Long, SSLSocketWithTimestamp> sockets;

    /**
     * What kind of connection to APNS was successful at last?
     */
    private ConnectionType connectionType;

    /**
     * Starts in the unkown state so the first cache miss in getSocket runs route discovery. The
     * interval timer is non-persistent (false), so it belongs to this running instance and is
     * created again by init on each start.
     */
    @PostConstruct
    public void init() {
        connectionType = ConnectionType.unkown;
        sockets = new HashMap<>();

        // create interval timeout to purge unused sockets
        timerService.createIntervalTimer(
                PURGE_UNUSED_SOCKETS_INTERVAL,
                PURGE_UNUSED_SOCKETS_INTERVAL,
                new TimerConfig(PURGE_UNUSED_SOCKETS, false));
    }

    /**
     * possible return values of sendIosMDMPushNotification
     */
    public enum TriggerResult {
        successful,
        apnsCertRevoked,
        apnsCertExpired,
        noApnsCert,
        /**
         * Device lacks a push token or magic value; this is only reachable when no predefined
         * message was given.
         */
        noApnsDeviceData,
        /**
         * Returned when a non-enforced send is skipped because the device's last recorded trigger
         * falls within the configured minimum gap.
         */
        lastApnsNotLongEnoughAgo,
        /**
         * Any other failure while opening or writing the socket, once a fresh read of the
         * certificate expiry did not show the certificate as expired.
         */
        connectionFailed
    }

    /**
     * Sends an iOS MDM Push notification to the Apple Push Notification Service.
     *
     * @return the result of the trigger attempt
     */
    public TriggerResult sendIosMDMPushNotification(Device device, boolean enforce) {
        // Passing null as the message makes the overload build the frame from the device's token
        // and magic value.
        return sendIosMDMPushNotification(device, enforce, null);
    }

    /**
     * Sends a frame prepared by the caller. The device's token and magic value are neither checked
     * nor used, but the trigger gap, keystore, expiry and revoked checks still apply.
     */
    public TriggerResult sendIosMDMPushNotificationWithPredefinedMessage(byte[] pushMessage,
                                                                         Device device,
                                                                         boolean enforce) {
        return sendIosMDMPushNotification(device, enforce, pushMessage);
    }

    /**
     * Creates a non-persistent single-action timer that fires after delay milliseconds and
     * re-enters the send path through timeout. If any timer already carries a trigger for this
     * device id, nothing is scheduled, so repeated calls within the delay collapse into one send
     * that keeps the first call's enforce flag.
     */
    public void scheduleMDMPushNotification(Long deviceId, boolean enforce, Long delay) {
        if (!isTriggerAlreadyScheduled(deviceId)) {
            timerService.createSingleActionTimer(
                    delay,
                    new TimerConfig(new ScheduledTrigger(deviceId, enforce), false));
        }
    }

    /**
     * Always creates a new timer, even when triggers for this device are pending, because each one
     * carries its own predefined message.
     */
    public void scheduleMDMPushNotificationWithoutRegardingAlreadyScheduledTriggers(byte[] pushMessage,
                                                                                    Long deviceId,
                                                                                    boolean enforce,
                                                                                    Long delay) {
        timerService.createSingleActionTimer(
                delay,
                new TimerConfig(new ScheduledTriggerWithMessage(pushMessage, deviceId, enforce),
                        false));
    }

    /**
     * Cheap property checks run before the certificate work, and the socket lock is taken only
     * after every check passes, so skipped or rejected sends do not wait on other senders.
     * Example: with a minimum gap of 300000 and a stored trigger of now minus 120000, the gap of
     * 120000 is below the limit, and lastApnsNotLongEnoughAgo is returned unless enforce is set.
     */
    TriggerResult sendIosMDMPushNotification(Device device, boolean enforce, byte[] pushMessage) {
        logger.debug("sendIosMDMPushNotification()");

        /*
        If this is not an enforced trigger, we decide first,
        if it is necessary to send this trigger,
        because the last successful APNS trigger is not longer ago than X minutes
        */
        String lastTriggerString = device.getPropertyValue("Last Sync Trigger");
        // The gap check runs only for non-enforced sends that have a stored timestamp; a missing
        // or empty value means no previous successful send, so the send goes ahead.
        if (!enforce && !(lastTriggerString == null || lastTriggerString.isEmpty())) {
            try {
                // A malformed stored value is logged below and treated as if no trigger had been
                // recorded.
                long lastTrigger = Long.parseLong(lastTriggerString);
                long lastTriggerGap = System.currentTimeMillis() - lastTrigger;

                if (lastTriggerGap < config.getCoreMinApnsTriggerAttemptGap()) {
                    logger.info("skipping ios mdm apns trigger, because last trigger was sent at "
                            + new Date(lastTrigger)
                            + " for device " + device);
                    return TriggerResult.lastApnsNotLongEnoughAgo;
                }
            } catch (NumberFormatException e) {
                logger.error("could not parse last trigger timestamp", e);
            }
        }

        // The customer that owns the device's group supplies the keystore, the expiry and revoked
        // flags, and the key into the socket cache.
        Customer customer = device.getDeviceGroup().getCustomer();

        // check, if customer has a apns keystore configured
        String apnsKeyStoreProp =
                customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
        // The keystore is checked first because the later steps, including expiry recovery and
        // socket creation, all read it.
        if (apnsKeyStoreProp == null || apnsKeyStoreProp.isEmpty()) {
            logger.info("cannot send ios mdm apns message for " + device
                    + ", because " + customer + " has no apns keystore configured");
            return TriggerResult.noApnsCert;
        }

        // A predefined frame is sent unchanged; device data is read only when the frame has to be
        // built here.
        byte[] pushNotification = pushMessage;
        if (pushMessage == null) {
            // get push token from device
            String token = device.getPropertyValue("Apple push server token");
            if (token == null || token.isEmpty()) {
                logger.info("cannot send ios mdm apns message, because " + device
                        + " has no apns token");
                return TriggerResult.noApnsDeviceData;
            }

            // get magic value from device
            String magicValue = device.getPropertyValue("iOS MDM Magic Value");
            if (magicValue == null || magicValue.isEmpty()) {
                logger.info("cannot send ios mdm apns message, because " + device
                        + " has no magic value");
                return TriggerResult.noApnsDeviceData;
            }

            pushNotification = createMDMPushNotificationMessage(token, magicValue);
        }

        // Fills in a missing expiry date from the keystore before the expiry test; if recovery
        // fails, the stored date stays missing.
        recoverExpiryDate(customer);

        // check, if certificate is still usable
        if (CertTools.isCertExpired(customer)) {
            logger.info("cannot send ios mdm apns message for " + device
                    + ", because apns certificate from " + customer + " is expired");
            return TriggerResult.apnsCertExpired;
        }

        // check if certificate is revoked
        if (BooleanParser.isValueTrue(customer.getPropertyValue("APNS revoked"))) {
            // This method sets the revoked flag itself when a TLS failure names a revoked
            // certificate, so once the flag is set, sends for this customer stop here without
            // touching the network.
            logger.info("cannot send ios mdm apns message for " + device
                    + ", because apns certificate from " + customer + " is revoked");
            return TriggerResult.apnsCertRevoked;
        }

        SSLSocketWithTimestamp socket;

        // The lock covers lookup, connect, write and possible removal, so two sends for the same
        // customer do not interleave bytes on one socket or both open a connection. There is a
        // single lock, so sends for different customers are serialized as well.
        synchronized (sockets) {
            // send push notification
            try {
                // Reuses a cached, connected socket or opens a new one, which the creator methods
                // also store in the cache; throws APNSConnectionException when no connection can
                // be made.
                socket = getSocket(customer);
                try {
                    OutputStream out = socket.getOutputStream();
                    out.write(pushNotification);
                    out.flush();
                } catch (IOException e) {
                    // a broken socket must not be reused by getSocket
                    sockets.remove(customer.getCustomerId());
                    try {
                        socket.close();
                    } catch (IOException closeEx) {
                        // The close failure is attached to the write failure, so the outer catch
                        // still inspects the original IOException.
                        e.addSuppressed(closeEx);
                    }
                    // Rethrown so the outer catch classifies it as a revoked certificate, an
                    // expired certificate or a connection failure.
                    throw e;
                }
                // handlePurgeUnusedSockets compares this timestamp against the inactivity timeout.
                socket.setLastActivity(System.currentTimeMillis());
                if (config.getCoreApplePushServerSocketInactivityTimeout() == 0) {
                    /* if apns server timeout is disabled (no connection reuse) we close and remove
                    the socket */
                    sockets.remove(customer.getCustomerId());
                    // If close throws here, the outer catch reports a failure even though the
                    // frame was written, and Last Sync Trigger is not updated.
                    socket.close();
                }

                // remember, when we successfully sent an apns trigger for this device last
                device.setProperty(
                        "Last Sync Trigger",
                        String.valueOf(System.currentTimeMillis()),
                        DevicePropertyType.server);

                // Only this success path writes Last Sync Trigger in this class, so failed or
                // rejected attempts do not push back the next non-enforced send.
                return TriggerResult.successful;
            } catch (Exception e) {
                // Walks the cause chain for an SSL handshake exception whose message names a
                // revoked certificate; if one is found, the customer is flagged so later sends
                // stop at the revoked check.
                if (isAPNSCertificateRevokedException(e)) {
                    logger.error("APNS certificate for " + customer + " is revoked", e);

                    // mark customer whith "apns revoked"
                    customer.setProperty("APNS revoked", "1");
                    return TriggerResult.apnsCertRevoked;
                } else {
                    // clear expiry date and try to set a new one
                    customer.setProperty("APNS expiry date", null);
                    // Clearing the date first makes recoverExpiryDate read the certificate again,
                    // because it acts only when the stored date is missing; the expiry test below
                    // then uses the certificate's current end of validity.
                    recoverExpiryDate(customer);

                    // check, if certificate is still usable in order to prevent log spam
                    if (CertTools.isCertExpired(customer)) {
                        logger.info("cannot send ios mdm apns message for " + device
                                + ", because apns certificate from " + customer + " is expired.");
                        return TriggerResult.apnsCertExpired;
                    } else {
                        logger.error("could not send ios mdm apns trigger for " + device, e);
                        return TriggerResult.connectionFailed;
                    }
                }
            }
        }
    }


    /**
     * Recover the expiry date from the apns certificate if it is missing
     */
    private void recoverExpiryDate(Customer customer) {
        // Runs only when the date is missing and a keystore exists, so calls for customers with a
        // stored date do no keystore work.
        if (customer.getPropertyValue("APNS expiry date") == null &&
                customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null) {

            // The customer-specific AES key decrypts the keystore inside APNSKeystoreTools; the
            // finally block zero-fills it whether or not reading the certificate succeeds.
            byte[] aesKey = config.generateCustomerSpecificKey(customer.getCustomerId());

            try {
                // get keystore from customer object
                APNSKeystoreTools apnsTools =
                        new APNSKeystoreTools(customer, aesKey, config.getAesInitVector());

                // get expiry date from certificate
                long apnsExpireDate = apnsTools.getValidTo().getTime();
                // Stored as the decimal string of the epoch milliseconds at which the certificate
                // stops being valid.
                customer.setProperty("APNS expiry date",
                        String.valueOf(apnsExpireDate));

            } catch (Exception e) {
                // exception is discarded here, since in case of failure some lines later
                // the method will be called again in order to properly handle such failure
                logger.info("Could not recover APNS expiry date from apns certificate", e);
            } finally {
                // clear aes key
                Arrays.fill(aesKey, (byte) 0);
                aesKey = null;
            }
        }
    }

    /**
     * @return socket, which is already connected to apns.
     */
    private SSLSocketWithTimestamp getSocket(Customer customer)
            throws APNSConnectionException {
        // Must be called while holding the sockets monitor, as sendIosMDMPushNotification does,
        // because it reads the cache here and the creator methods write to it. On a cache miss, a
        // new SSL factory is built from the customer's keystore, and connectionType then decides
        // which routes are tried.
        logger.debug("getSocket()");

        Long customerId = customer.getCustomerId();

        // check if socket exists for customer
        if (sockets.containsKey(customerId) && sockets.get(customerId).isConnected() &&
                !sockets.get(customerId).isClosed()) {
            // A cached socket is reused only while it is still connected and not closed; a dead
            // entry stays in place until the put in a creator method replaces it for the same
            // customer id.
            logger.debug("found open an open apns connection for " + customer);
            return sockets.get(customerId);
        } else {
            // open ssl socket for customer
            logger.info("opening new apns connection for " + customer);
        }

        // Declared outside the try so the finally block can zero the password and key whether
        // building the factory succeeds or fails.
        char[] keyStorePwd = null;

        byte[] aesKey = null;

        SSLSocketFactory sslSocketFactory = null;

        // load keystore for customer and create ssl context
        try {
            // generate customer specific aes key
            aesKey = config.generateCustomerSpecificKey(customerId);
            String keystorePwdEncrypted =
                    customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
            // The stored password is AES-encrypted with the customer key and the configured IV,
            // and the decrypted bytes are read as UTF-8.
            keyStorePwd =
                    new String(
                            AES.decodeAndDecrypt(keystorePwdEncrypted, aesKey,
                                    config.getAesInitVector()),
                            "UTF-8").toCharArray();

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KEY_MANAGER_ALGORITHM);

            // The keystore property holds a PKCS12 file as Base64 text; the same password opens
            // the store and its private key.
            APNSKeystoreTools apnsTools =
                    new APNSKeystoreTools(
                            Base64.decodeBase64(
                                    customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE")),
                            keyStorePwd);
            keyManagerFactory.init(apnsTools.getKeystore(), keyStorePwd);

            // Server certificates are checked against the KeyStore supplied by the configuration.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            trustManagerFactory.init(config.getCoreSSLTrustStoreKeyStore());

            SSLContext sslContext = SSLContext.getInstance("TLS");

            // The client key managers together with the trust managers give mutual TLS. On the
            // directly created sockets the handshake starts with the first write in
            // sendIosMDMPushNotification, which is why certificate errors such as revocation show
            // up there.
            sslContext.init(
                    keyManagerFactory.getKeyManagers(),
                    trustManagerFactory.getTrustManagers(),
                    new SecureRandom());

            sslSocketFactory = sslContext.getSocketFactory();

        } catch (Exception e) {
            // Each failure path gives the error event and the exception message the same random
            // id, so log lines and events can be matched.
            String errid = UUID.randomUUID().toString();
            String msg = "could not create ssl socket factory for apns connection for " + customer;
            errorEvents.fire(new ErrorEvent(
                    e,
                    new Date(),
                    customer.getName(),
                    null,
                    null,
                    ErrorEvent.Severity.HIGH,
                    msg,
                    ErrorEvent.ErrorCategory.APNS,
                    errid));

            throw new APNSConnectionException("[id=" + errid + "] " + msg, e);

        } finally {
            // Cleared on success and on failure alike, before any connection attempt.
            if (keyStorePwd != null) {
                Arrays.fill(keyStorePwd, (char) 0);
            }

            if (aesKey != null) {
                Arrays.fill(aesKey, (byte) 0);
            }
        }

        // The production host and port are used for both direct and tunneled connections.
        String apnsHost = config.getCoreApplePushServerProductionHost();
        int apnsPort = config.getCoreApplePushServerProductionPort();

        // load connection type from cache

        /*
        if we already know an apns connection was successfully established with a specific method,
        try only that one in order to speed up the process
         */
        if (connectionType == ConnectionType.direct) {
            // connectionType changes only in the discovery branch below, which runs only while it
            // is unkown, so after a direct success the proxy is not tried again in this instance,
            // and a failure here is thrown at once.
            try {
                return createSSLSocketForCustomer(customer, apnsHost, apnsPort, sslSocketFactory);
            } catch (Exception e) {
                String errid = UUID.randomUUID().toString();
                String msg = "could not open direct apns connection";
                errorEvents.fire(new ErrorEvent(
                        e,
                        new Date(),
                        customer.getName(),
                        null,
                        null,
                        ErrorEvent.Severity.HIGH,
                        msg,
                        ErrorEvent.ErrorCategory.APNS,
                        errid));
                throw new APNSConnectionException("[id=" + errid + "] " + msg, e);
            }
        } else if (connectionType == ConnectionType.httpProxy) {

            // In proxy mode, two tunnel attempts are made. retries counts failures, so after two
            // failures the message reports retries - 1, that is 1 retry.
            int retries = 0;

            while (true) {
                try {
                    return getSSLSocketForCustomerProxyTunnel(
                            customer,
                            apnsHost,
                            apnsPort,
                            sslSocketFactory);
                } catch (Exception e) {
                    logger.warn("could not open proxy apns connection. " + e.getMessage());
                    /*  try twice */
                    retries++;
                    if (retries >= 2) {
                        String errid = UUID.randomUUID().toString();
                        String msg = "could not open proxy apns connection after " + (retries - 1) + " retries";
                        errorEvents.fire(new ErrorEvent(
                                e,
                                new Date(),
                                customer.getName(),
                                null,
                                null,
                                ErrorEvent.Severity.HIGH,
                                msg,
                                ErrorEvent.ErrorCategory.APNS,
                                errid));
                        throw new APNSConnectionException("[id=" + errid + "] " + msg, e);
                    }
                }
            } // while true
        }

        else {
            // try direct connection

            try {
                // Discovery starts with a direct attempt; its exception is dropped so the proxy
                // route can be tried next.
                SSLSocketWithTimestamp socket =
                        createSSLSocketForCustomer(customer, apnsHost, apnsPort, sslSocketFactory);

                // Stored so later cache misses skip discovery and go straight to a direct
                // connection.
                connectionType = ConnectionType.direct;
                return socket;
            } catch (Exception e) {
                logger.info("could not open direct apns connection, trying to open proxied connection");
            }

            // The proxy is tried only if it is enabled and has a non-empty host and a port.
            if (config.getCoreHttpProxyActive() && config.getCoreHttpProxyHost() != null &&
                    !config.getCoreHttpProxyHost().isEmpty() && config.getCoreHttpProxyPort() != null) {

                /*
                try to establish http tunnel for connection '2' times
                 */

                int retries = 0;

                // Starts as null and stays null after a failed attempt, so the null check below
                // tells whether an attempt succeeded.
                SSLSocketWithTimestamp socket = null;

                while (true) {

                    try {
                        socket = getSSLSocketForCustomerProxyTunnel(customer,
                                apnsHost,
                                apnsPort,
                                sslSocketFactory);
                    } catch (Exception e) {
                        logger.warn("could not open proxied apns connection. " + e.getMessage());
                        logger.debug("could not open proxied apns connection", e);
                        /*
                        this exception is discarded right here, since this code is tried to run as
                        long as defined in 'retries'
                         */
                    }
                    if (socket != null) {
                        // Once httpProxy is stored, later cache misses do not attempt a direct
                        // connection.
                        connectionType = ConnectionType.httpProxy;
                        return socket;
                    }
                    retries++;

                    /*
                    give up after 2 attempts
                     */
                    if (retries >= 2) {
                        String errid = UUID.randomUUID().toString();
                        String msg = "could not open proxied apns connection after " + (retries - 1) + " retries";
                        // No cause is attached here; each failed attempt already logged its
                        // exception and fired its own error event inside
                        // getSSLSocketForCustomerProxyTunnel.
                        errorEvents.fire(new ErrorEvent(
                                null,
                                new Date(),
                                customer.getName(),
                                null,
                                null,
                                ErrorEvent.Severity.HIGH,
                                msg,
                                ErrorEvent.ErrorCategory.APNS,
                                errid));
                        throw new APNSConnectionException("[id=" + errid + "] " + msg);
                    }
                }

            } else {
                /*
                Could not establish direct connection and no http proxy configured
                 */

                String errid = UUID.randomUUID().toString();
                String msg = "could not open direct apns connection and proxy is not configured";
                errorEvents.fire(new ErrorEvent(
                        null,
                        new Date(),
                        customer.getName(),
                        null,
                        null,
                        ErrorEvent.Severity.HIGH,
                        msg,
                        ErrorEvent.ErrorCategory.APNS,
                        errid));
                throw new APNSConnectionException("[id=" + errid + "] " + msg);
            }
        }
    }

    /**
     * Opens the connection through the factory, wraps it with an activity timestamp and caches it
     * at once, replacing any stale entry for the customer.
     */
    private SSLSocketWithTimestamp createSSLSocketForCustomer(
            Customer customer,
            String apnsHost,
            int apnsPort,
            SSLSocketFactory sslSocketFactory)
            throws Exception {
        logger.debug("createSSLSocketForCustomer()");

        logger.info("open new direct apns connection for " + customer);
        SSLSocketWithTimestamp socket = null;

        socket = new SSLSocketWithTimestamp(
                (SSLSocket) sslSocketFactory.createSocket(
                        apnsHost,
                        apnsPort
                )
        );

        // Bounds blocking reads on this socket, including reads done by the TLS handshake during
        // the first write.
        socket.setSoTimeout(SOCKET_TIMEOUT);

        // store socket in socket cache
        sockets.put(customer.getCustomerId(), socket);

        // return open socket to the apns service
        return socket;
    }

    /**
     * Proxy route: a plain TCP socket to the proxy, a CONNECT handshake, then TLS layered over the
     * tunnel with autoClose true, so closing the SSL socket also closes the tunnel.
     */
    private SSLSocketWithTimestamp getSSLSocketForCustomerProxyTunnel(
            Customer customer,
            String apnsHost,
            int apnsPort,
            SSLSocketFactory sslSocketFactory)
            throws APNSConnectionException {
        logger.debug("getSSLSocketForCustomerProxyTunnel()");

        // Checked here because the httpProxy branch of getSocket calls this method without
        // rechecking the setting; if the proxy is disabled after discovery, each attempt fails
        // with this error.
        if (!config.getCoreHttpProxyActive()) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not open apns connection through http proxy, "
                    + "because proxy is deactivated in settings";
            errorEvents.fire(new ErrorEvent(
                    null,
                    new Date(),
                    customer.getName(),
                    null,
                    null,
                    ErrorEvent.Severity.HIGH,
                    msg,
                    ErrorEvent.ErrorCategory.APNS,
                    errid));
            throw new APNSConnectionException("[id=" + errid + "] " + msg);
        }

        SSLSocketWithTimestamp socket = null;
        Socket tunnel = null;
        try {
            // open new connection
            logger.info("open new proxy apns connection for " + customer);

            tunnel = new Socket(config.getCoreHttpProxyHost(), config.getCoreHttpProxyPort());

            // CONNECT must finish before the TLS layer is created, so that the TLS bytes reach the
            // push host and not the proxy.
            doTunnelHandshake(tunnel, apnsHost, apnsPort);

            socket =
                    new SSLSocketWithTimestamp((SSLSocket) sslSocketFactory.createSocket(tunnel,
                            apnsHost,
                            apnsPort,
                            true));

            socket.setSoTimeout(SOCKET_TIMEOUT);

            // store socket in socket cache
            sockets.put(customer.getCustomerId(), socket);

            return socket;

        } catch (Exception e) {
            // On any failure the raw tunnel is closed so the proxy connection does not stay open;
            // on this path the SSL wrapper never reaches the cache.
            if (tunnel != null) {
                try {
                    tunnel.close();
                } catch (IOException ignored) {
                }
            }
            String errid = UUID.randomUUID().toString();
            String msg = "could not open apns connection trough http proxy. ";
            logger.warn("[id=" + errid + "] " + msg + e.getMessage());
            errorEvents.fire(new ErrorEvent(
                    e,
                    new Date(),
                    customer.getName(),
                    null,
                    null,
                    ErrorEvent.Severity.HIGH,
                    msg,
                    ErrorEvent.ErrorCategory.APNS,
                    errid));
            throw new APNSConnectionException(msg, e);
        }
    }

    /**
     * Opens an HTTP CONNECT tunnel through the proxy to the apns host.
     */
    private void doTunnelHandshake(Socket tunnel, String apnsHost, int apnsPort) throws IOException {
        // Sends an HTTP/1.1 CONNECT request, then reads the proxy's reply one byte at a time up to
        // the blank line that ends the headers, so no bytes after the headers are taken from the
        // stream.
        logger.debug("doTunnelHandshake()");

        OutputStream out = tunnel.getOutputStream();

        String message =
                "CONNECT " + apnsHost + ":" + apnsPort + " HTTP/1.1\r\n" +
                        "Host: " + apnsHost + ":" + apnsPort + "\r\n" +
                        "User-Agent: com.dalvavio.mobilecontrol.server\r\n" +
                        "\r\n";

        byte b[] = null;
        try {
            // If the runtime does not know the ASCII7 charset name, the request is not sent and an
            // IOException is raised instead.
            b = message.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            throw new IOException("could not find ASCII7 charset", ignored);
        }
        out.write(b);
        out.flush();

        // At most 200 bytes of the status line are kept; the rest of a longer status line and all
        // header lines are read and dropped.
        byte reply[] = new byte[200];
        int replyLength = 0;
        // Counts consecutive line feeds and ignores carriage returns; any other byte resets the
        // count, so the loop ends at CRLF CRLF or LF LF. Example: for a status line ending in CRLF
        // followed by an empty CRLF line, the count is 1 after the first LF, stays 1 across the
        // CR, and reaches 2 at the second LF.
        int newlines = 0;
        boolean headerDone = false; /* Done on first newline */

        InputStream in = tunnel.getInputStream();
        while (newlines < 2) {
            int i = in.read();
            // A proxy that closes before the blank line makes the tunnel fail instead of leaving
            // the loop reading forever.
            if (i < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlines;
            } else if (i != '\r') {
                newlines = 0;
                if (!headerDone && replyLength < reply.length) {
                    reply[replyLength++] = (byte) i;
                }
            }
        }

        String replyStr;

        try {
            replyStr = new String(reply, 0, replyLength, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            // Falls back to the platform default charset when ASCII7 is not known.
            replyStr = new String(reply, 0, replyLength);
        }

        /* Only the status line is checked, all headers are ignored. */
        if (replyStr.toLowerCase().indexOf("200 connection established") == -1) {
            // The match is case-insensitive and may sit anywhere in the status line, so HTTP/1.0
            // 200 Connection established passes while HTTP/1.1 200 OK does not.
            throw new IOException("Unable to tunnel through. Proxy returns \"" + replyStr + "\"");
        }
    }

    /**
     * Determines if a certificate is revoked by searching for a special string in the exception
     * message.
     *
     * @param t Throwable
     * @return true if certificate is revoked
     */
    private boolean isAPNSCertificateRevokedException(Throwable t) {
        // sometimes there is more than one exception in the exception chain
        // so we must go deeper into the root cause of errors

        if (t.getClass().toString().toLowerCase().contains(APNS_SSL_EXCEPTION)) {
            // Class.toString gives "class " plus the full class name, lowercased here, so this
            // matches SSLHandshakeException from any package.
            if (t.getMessage().contains(APNS_CERT_REVOKED)) {
                return true;
            }
        }

        // Recursion follows getCause until it is null, so a match at any depth of the chain
        // returns true.
        if (t.getCause() != null) {
            return isAPNSCertificateRevokedException(t.getCause());
        }

        return false;
    }

    /**
     * Scans every timer of this bean, including the purge timer, whose String info matches neither
     * payload type. The loop stops at the first timer for the same device id, whether it carries a
     * message or not.
     */
    private boolean isTriggerAlreadyScheduled(Long deviceId) {
        boolean alreadyScheduled = false;
        Collection<Timer> timers = timerService.getTimers();
        // A null collection is skipped, and an empty one gives false.
        if (timers != null) {
            for (Timer timer : timers) {
                Serializable info = timer.getInfo();
                if (info instanceof ScheduledTriggerWithMessage) {
                    alreadyScheduled =
                            ((ScheduledTriggerWithMessage) info).getDeviceId().equals(deviceId);
                } else if (info instanceof ScheduledTrigger) {
                    alreadyScheduled = ((ScheduledTrigger) info).getDeviceId().equals(deviceId);
                }
                if (alreadyScheduled) {
                    break;
                }
            }
        }
        return alreadyScheduled;
    }

    /**
     * Creates Apple Push Notification payload for MDM Push messages.
     *
     * @param token      should contain device token
     * @param magicValue should contain magic value in json payload
     * @return byte array which can be sent to the Apple Push Notification Service
     */
    public byte[] createMDMPushNotificationMessage(String token, String magicValue) {

        // Builds a binary frame: command byte 0, two length bytes and the token decoded from hex,
        // then two length bytes and the JSON payload. Example: if the token decodes to 32 bytes
        // and the magic value is abc, the payload {"mdm":"abc"} is 13 bytes, and the frame is 1 +
        // 2 + 32 + 2 + 13 = 50 bytes, with 32 and 13 as the last byte of each length field.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            byteStream.write(COMMAND_TYPE_PUSH);

            byte[] tokenBytes = StringUtils.hexStringToByteArray(token);
            int tokenLength = tokenBytes.length;
            byteStream.write((byte) (tokenLength & 0xFF00) >> 8);
            byteStream.write((byte) (tokenLength & 0xFF));
            byteStream.write(tokenBytes);

            String pushMessage = "{\"" + MDM_PUSH_COMMAND + "\":\"" + magicValue + "\"}";
            // Encoded with the platform default charset; the length field counts these encoded
            // bytes, not characters.
            byte[] pushMessageBytes = pushMessage.getBytes();
            int pushMessageLength = pushMessageBytes.length;
            byteStream.write((byte) (pushMessageLength & 0xFF00) >> 8);
            byteStream.write((byte) (pushMessageLength & 0xFF));
            byteStream.write(pushMessageBytes);

            return byteStream.toByteArray();
        } catch (IOException e) {
            logger.error("could not create MDM push notification message", e);
        } finally {
            try {
                byteStream.close();
            } catch (IOException e) {
                logger.error("could not close byte array output stream", e);
            }
        }

        // Reached only if writing to the in-memory stream threw.
        return null;
    }

    /**
     * Runs inside the REQUIRES_NEW transaction of timeout. It loads the device by id and refreshes
     * the customer so keystore, expiry and revoked flags are current, then sends with the stored
     * enforce flag.
     */
    private void handleScheduledTrigger(ScheduledTrigger scheduledTrigger) {
        logger.debug("handleScheduledTrigger()");
        try {
            // find device
            Device device = em.find(Device.class, scheduledTrigger.getDeviceId());
            // em.find returns null for a missing device, and em.refresh throws
            // EntityNotFoundException for a customer that no longer exists; throwing here sends
            // both cases to the same info log.
            if (device == null) {
                throw new EntityNotFoundException();
            }
            em.refresh(device.getDeviceGroup().getCustomer());
            sendIosMDMPushNotification(device, scheduledTrigger.getEnforceAndForget());
        } catch (EntityNotFoundException e) {
            logger.info("could not find device with id " + scheduledTrigger.getDeviceId());
        }
    }

    /**
     * Same flow as handleScheduledTrigger, but sends the stored frame instead of building one from
     * device data.
     */
    private void handleScheduledTriggerWithMessage(ScheduledTriggerWithMessage scheduledTriggerWithMessage) {
        logger.debug("handleScheduledTriggerWithMessage()");
        try {
            // find device
            Device device = em.find(Device.class, scheduledTriggerWithMessage.getDeviceId());
            if (device == null) {
                throw new EntityNotFoundException();
            }
            em.refresh(device.getDeviceGroup().getCustomer());
            sendIosMDMPushNotificationWithPredefinedMessage(scheduledTriggerWithMessage.getPushMessage(),
                    device,
                    scheduledTriggerWithMessage.getEnforceAndForget());
        } catch (EntityNotFoundException e) {
            logger.info("could not find device with id " + scheduledTriggerWithMessage.getDeviceId());
        }
    }

    /**
     * Single entry point for all of this bean's timers; the timer info picks the branch. Errors
     * from trigger handling are caught and logged per timer, so the exception does not leave the
     * timeout callback.
     */
    @Timeout
    @AccessTimeout(value = 60L, unit = TimeUnit.SECONDS)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    private void timeout(Timer timer) {
        Serializable info = timer.getInfo();
        // A String info comes only from the interval timer created in init.
        if (PURGE_UNUSED_SOCKETS.equals(info)) {
            handlePurgeUnusedSockets();
        }
        // scheduled iOS MDM APNS trigger
        else if (info instanceof ScheduledTrigger) {
            ScheduledTrigger st = (ScheduledTrigger) info;
            try {
                handleScheduledTrigger(st);
            } catch (Exception e) {
                logger.error("could not handle scheduled apns trigger for device with id " +
                        st.getDeviceId(), e);
            }
        } else if (info instanceof ScheduledTriggerWithMessage) {
            ScheduledTriggerWithMessage stwm = (ScheduledTriggerWithMessage) info;
            try {
                handleScheduledTriggerWithMessage(stwm);
            } catch (Exception e) {
                logger.error("could not handle scheduled apns trigger for device with id " +
                        stwm.getDeviceId(), e);
            }
        }
    }

    /**
     * Closes and evicts every cached socket whose last activity is older than now minus the
     * inactivity timeout. Example: with a timeout of 600000 at now 1000000 the cutoff is 400000,
     * so a socket last used at 350000 is closed and one used at 450000 stays. With a timeout of 0
     * the cutoff is now, so any socket not written within this same millisecond is closed.
     */
    private void handlePurgeUnusedSockets() {
        logger.debug("handlePurgeUnusedSockets()");
        Long maxLastActivityAge = System.currentTimeMillis() -
                config.getCoreApplePushServerSocketInactivityTimeout();
        synchronized (sockets) {
            Set<Map.Entry<Long, SSLSocketWithTimestamp>> entries = sockets.entrySet();
            Set<Long> toRemove = new HashSet<>();
            for (Map.Entry<Long, SSLSocketWithTimestamp> entry : entries) {
                SSLSocketWithTimestamp socket = entry.getValue();
                if (socket.getLastActivity() < maxLastActivityAge) {
                    logger.info("closing apns connection for customer with id " + entry.getKey());
                    try {
                        // The socket is evicted even if close throws, so a socket that failed to
                        // close is not reused.
                        socket.close();
                    } catch (Exception e) {
                        logger.error("could not close apns connection for customer with id " +
                                entry.getKey(), e);
                    }
                    // removed after iterating to avoid modifying the map during iteration
                    toRemove.add(entry.getKey());
                }
            }
            for (Long key : toRemove) {
                sockets.remove(key);
            }
        }
    }

    /**
     * Closes every cached socket when the container destroys the bean; the map entries are not
     * removed.
     */
    @PreDestroy
    public void destroy() {
        synchronized (sockets) {
            for (Map.Entry<Long, SSLSocketWithTimestamp> entry : sockets.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException e) {
                    logger.error("could not close apns connection from customer with id " + entry.getKey(), e);
                }
            }
        }
    }

    /**
     * Route to the push service: unkown until the first successful connection, then fixed to
     * direct or httpProxy for this bean instance.
     */
    private enum ConnectionType {
        unkown, httpProxy, direct
    }

    /**
     * Timer payload for a deferred send built from device data; it is Serializable because it
     * travels as the TimerConfig info.
     */
    static class ScheduledTrigger implements Serializable {
        private static final long serialVersionUID = 4695790810248634671L;

        private Long deviceId;
        private Boolean enforceAndForget;

        public ScheduledTrigger(Long deviceId, Boolean enforceAndForget) {
            this.deviceId = deviceId;
            this.enforceAndForget = enforceAndForget;
        }

        public Long getDeviceId() {
            return deviceId;
        }

        public Boolean getEnforceAndForget() {
            return enforceAndForget;
        }
    }

    /**
     * Timer payload carrying a ready-made frame; isTriggerAlreadyScheduled also recognises it, so
     * a pending message trigger stops scheduleMDMPushNotification from scheduling another trigger
     * for the same device.
     */
    static class ScheduledTriggerWithMessage implements Serializable {
        private static final long serialVersionUID = 4695790810248634671L;

        private byte[] pushMessage;
        private Long deviceId;
        private Boolean enforceAndForget;

        public ScheduledTriggerWithMessage(byte[] pushMessage,
                                           Long deviceId,
                                           Boolean enforceAndForget) {
            this.pushMessage = pushMessage;
            this.deviceId = deviceId;
            this.enforceAndForget = enforceAndForget;
        }

        public byte[] getPushMessage() {
            return pushMessage;
        }

        public Long getDeviceId() {
            return deviceId;
        }

        public Boolean getEnforceAndForget() {
            return enforceAndForget;
        }
    }

}
