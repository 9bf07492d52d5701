/*
 * Sends Apple push notification service (APNS) MDM wake-up messages to iOS and macOS devices over
 * TLS sockets that are cached per customer id and reused until they go idle. Each send entry point
 * checks, in order, the trigger gap (iOS only), the customer's stored PKCS12 keystore, its expiry
 * date and its revoked flag. It then calls handleSocket while holding a lock on the socket map,
 * and handleSocket gets a socket from getSocket and writes the message bytes. getSocket builds a
 * TLS socket factory from the customer's decrypted keystore and the configured trust store, then
 * connects either directly or through an HTTP CONNECT proxy tunnel, recording in connectionType
 * which route worked. Failures are mapped to a TriggerResult, and revoked or expired certificates
 * are recorded on the customer and announced through events; an interval timer closes idle sockets
 * and destroy closes all of them at shutdown.
 */
package com.dalvavio.mobilecontrol.server.worker.apns;

import com.dalvavio.mobilecontrol.server.apns.APNSConnectionException;
import com.dalvavio.mobilecontrol.server.apns.SSLSocketWithTimestamp;
import com.dalvavio.mobilecontrol.server.commons.apns.APNSTools;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.events.CentralEvent;
import com.dalvavio.mobilecontrol.server.commons.events.EventData;
import com.dalvavio.mobilecontrol.server.commons.events.EventGenerator;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.commons.events.OnPremEvent;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.APNSKeystoreTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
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
import javax.ejb.Singleton;
import javax.ejb.Timeout;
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

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Class handles ssl connection to apns servers.
 * The connection will be reused within an inactivity window.
 */
@Singleton
@DependsOn("MdmSystemConfiguration")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class APNSConnectionManager implements Serializable {

    private static final long serialVersionUID = 4314449883371045277L;
    private static final Logger LOGGER = Logger.getLogger(APNSConnectionManager.class);
    private static final String PURGE_UNUSED_SOCKETS = "PURGE_UNUSED_SOCKETS";
    /**
     * Period of the purge timer: the first run is two minutes after init, and later runs follow
     * every two minutes.
     */
    private static final long PURGE_UNUSED_SOCKETS_INTERVAL = 120000L; // 2 min
    /**
     * Read timeout set on each new socket with setSoTimeout, so a blocking read on it fails after
     * 30 seconds instead of waiting forever.
     */
    private static final int SOCKET_TIMEOUT = 30000; // 30 sec
    /**
     * Algorithm name passed to KeyManagerFactory.getInstance when the customer's keystore is
     * turned into key managers.
     */
    private static final String KEY_MANAGER_ALGORITHM = "sunx509";
    @Inject
    private Event<ErrorEvent> errorEvents;
    @Resource
    private TimerService timerService;
    @Inject
    private MdmSystemConfiguration config;
    @Inject
    private CustomerDAO customerDAO;
    @Inject
    @OnPremEvent
    @CentralEvent
    Event<EventData> eventDataEvents;
    /**
     * Open sockets keyed by customer id, at most one per customer. Bean-managed concurrency means
     * the container does not serialize calls, so the send methods, the purge timer and destroy all
     * synchronize on this map object. getSocket, handleSocket and the socket creation helpers
     * depend on being called while that lock is held.
     */
    Map<Long, SSLSocketWithTimestamp> sockets;
    /**
     * Route learned on the first successful connection. It starts as unknown, becomes direct or
     * httpProxy in getSocket, and is shared by every customer, so once it is set, later
     * connections for all customers try only that route.
     */
    private ConnectionType connectionType;

    @PostConstruct
    public void init() {
        // Starting at unknown makes the first connection try direct before proxy.
        connectionType = ConnectionType.unknown;
        sockets = new HashMap<Long, SSLSocketWithTimestamp>();

        // Non-persistent interval timer (the false in TimerConfig), so the container does not
        // store it and init creates it again on each bean start; each expiry calls timeout.
        timerService.createIntervalTimer(PURGE_UNUSED_SOCKETS_INTERVAL, PURGE_UNUSED_SOCKETS_INTERVAL, new TimerConfig(PURGE_UNUSED_SOCKETS, false));
    }

    /**
     * Public iOS entry point that always builds the message from the device's stored token and
     * magic value; enforce true skips the minimum gap check.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public TriggerResult sendIosMDMPushNotification(final Device device, final boolean enforce) {
        //if push message is null, the method needs to generate one.
        return sendIosMDMPushNotification(device, enforce, null);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public TriggerResult sendIosMDMPushNotificationWithPredefinedMessage(byte[] pushMessage, final Device device, final boolean enforce) {
        // Uses a payload supplied by the caller, so the device token and magic value properties
        // are not read; the keystore, expiry and revoked checks still apply.
        return sendIosMDMPushNotification(device, enforce, pushMessage);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public TriggerResult sendMacOsMDMPushNotification(final Device device, final String magicValue, final String deviceToken) {
        // On the macOS path the token and magic value come from the caller, not from device
        // properties, and blank means null, empty or whitespace only. Unlike the iOS path, there
        // is no minimum gap check and "Last Sync Trigger" is not updated.
        if (StringUtils.isBlank(magicValue) || StringUtils.isBlank(deviceToken)) {
            LOGGER.warn("cannot send mac os apns message, because " + device + " has no magic value or deviceToken token");
            return TriggerResult.noApnsDeviceData;
        }

        final Long customerId = device.getDeviceGroup().getCustomer().getCustomerId();
        // Loads the customer together with its properties, so the keystore, expiry and revoked
        // properties below can be read.
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        final String apnsKeyStoreProp = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
        // Returns before any message is built; validateApnsKeystore has already fired the
        // no-certificate event.
        if (!validateApnsKeystore(apnsKeyStoreProp, device, customer)) {
            return TriggerResult.noApnsCert;
        }

        final byte[] pushNotification = APNSTools.createMDMPushNotificationMessage(deviceToken, magicValue, LOGGER);

        // re-calculate apns expiry date if not yet there (after restore)
        recoverExpiryDate(customer);

        // Reads the expiry property that recoverExpiryDate may just have filled in; the revoked
        // flag checked next can be set by handleTriggerException after an earlier failed send.
        if (APNSKeystoreTools.isCertExpired(customer)) {
            LOGGER.warn("cannot send mac os mdm apns message for " + device + ", "
                    + "because apns certificate from " + customer + " is expired");
            fireEventIfNeeded(customer, EventType.CUSTOMER_APNS_EXPIRED);

            return TriggerResult.apnsCertExpired;
        }

        if (BooleanParser.isValueTrue(customer.getPropertyValue("APNS revoked"))) {
            LOGGER.warn("cannot send mac os mdm apns message for " + device + ", "
                    + "because apns certificate from " + customer + " is revoked");
            fireEventIfNeeded(customer, EventType.CUSTOMER_APNS_REVOKED);

            return TriggerResult.apnsCertRevoked;
        }

        // The lock covers socket lookup, creation, the write and the exception mapping. Two sends
        // for the same customer therefore never use a socket at the same time, and the purge timer
        // cannot close a socket in the middle of a write.
        synchronized (sockets) {
            try {
                handleSocket(customer, pushNotification);
                return TriggerResult.successful;
            } catch (Exception e) {
                // Any failure, including an APNSConnectionException from getSocket or an
                // IOException from the write, is turned into a TriggerResult instead of being
                // thrown to the caller.
                return handleTriggerException(device, customer, e);
            }
        }
    }

    /**
     * This method can handle the optional message as parameter or will generate it if not provided (null-value).
     *
     * @param device Target device
     * @param enforce If true, the minimum gap since the last trigger is not checked.
     * @param pushMessage The message payload, or null to generate one.
     * @return A result type object, describing whether the trigger was successfully sent or a reason code, why it didn't happen.
     */
    TriggerResult sendIosMDMPushNotification(final Device device, final boolean enforce, byte[] pushMessage) {
        LOGGER.debug("sendIosMDMPushNotification()");
        final String lastTriggerString = device.getPropertyValue("Last Sync Trigger");

        // The gap check runs only when enforce is false and a previous trigger timestamp exists.
        // Example: with a minimum gap of 60000 ms and a last trigger stored 10000 ms ago, the gap
        // is 10000 < 60000, so lastApnsNotLongEnoughAgo is returned without contacting APNS.
        if (!enforce && StringUtils.isNotEmpty(lastTriggerString)) {
            try {
                final long lastTrigger = Long.parseLong(lastTriggerString);
                final long lastTriggerGap = System.currentTimeMillis() - lastTrigger;
    
                if (lastTriggerGap < config.getCoreMinApnsTriggerAttemptGap()) {
                    LOGGER.debug("skipping ios mdm apns trigger, because last trigger was sent at " + new Date(lastTrigger)
                            + " for device " + device);
                    return TriggerResult.lastApnsNotLongEnoughAgo;
                }
            } catch (NumberFormatException e) {
                // An unparsable timestamp is only logged and treated like no previous trigger, so
                // the send goes on.
                LOGGER.error(String.format("%s: %s",
                        "could not parse last trigger timestamp", e.getMessage()));
            }
        }

        final Long customerId = device.getDeviceGroup().getCustomer().getCustomerId();
        Customer customer = customerDAO.getById(customerId, Customer_.customerProperties);

        final String apnsKeyStoreProp = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
        // The keystore is checked before the device data, so a customer without a keystore gets
        // noApnsCert even when the device also lacks a token.
        if (!validateApnsKeystore(apnsKeyStoreProp, device, customer)) {
            return TriggerResult.noApnsCert;
        }

        byte[] pushNotification = pushMessage;
        // A null payload means the message must be generated; this needs a non-empty push token
        // and a non-empty magic value, otherwise noApnsDeviceData is returned.
        if (pushNotification == null) {
            final String token = device.getPropertyValue("Apple push server token");
            if (StringUtils.isEmpty(token)) {
                LOGGER.info("cannot send ios mdm apns message, because " + device + " has no apns token");
                return TriggerResult.noApnsDeviceData;
            }
    
            final String magicValue = device.getPropertyValue("iOS MDM Magic Value");
            if (StringUtils.isEmpty(magicValue)) {
                LOGGER.info("cannot send ios mdm apns message, because " + device + " has no magic value");
                return TriggerResult.noApnsDeviceData;
            }
    
            pushNotification = APNSTools.createMDMPushNotificationMessage(token, magicValue, LOGGER);
        }

        // re-calculate apns expiry date if not yet there (after restore)
        recoverExpiryDate(customer);

        if (APNSKeystoreTools.isCertExpired(customer)) {
            LOGGER.warn("cannot send ios mdm apns message for " + device + ", "
                    + "because apns certificate from " + customer + " is expired");
            fireEventIfNeeded(customer, EventType.CUSTOMER_APNS_EXPIRED);

            return TriggerResult.apnsCertExpired;
        }

        if (BooleanParser.isValueTrue(customer.getPropertyValue("APNS revoked"))) {
            LOGGER.warn("cannot send ios mdm apns message for " + device + ", "
                    + "because apns certificate from " + customer + " is revoked");
            fireEventIfNeeded(customer, EventType.CUSTOMER_APNS_REVOKED);

            return TriggerResult.apnsCertRevoked;
        }

        synchronized (sockets) {
            try {
                handleSocket(customer, pushNotification);
                // The timestamp is written only after a successful write, so failed attempts do
                // not start the minimum gap window. It is stored as epoch milliseconds, the format
                // parsed at the top of this method.
                device.setProperty(
                        "Last Sync Trigger",
                        String.valueOf(System.currentTimeMillis()),
                        DevicePropertyType.server);
                return TriggerResult.successful;
            } catch (Exception e) {
                return handleTriggerException(device, customer, e);
            }
        }
    }

    void handleSocket(Customer customer, byte[] pushNotification) throws APNSConnectionException, IOException {
        // Either reuses the cached socket or opens and registers a new one; connection failures
        // come out as APNSConnectionException.
        final SSLSocketWithTimestamp socket = getSocket(customer);
        try {
            final OutputStream out = socket.getOutputStream();
            // The message is written and flushed but no reply is read, so success only means the
            // bytes were handed to the socket.
            out.write(pushNotification);
            out.flush();
        } catch (IOException e) {
            // a broken socket must not be reused by getSocket
            sockets.remove(customer.getCustomerId());
            try {
                socket.close();
            } catch (IOException closeEx) {
                // A failure while closing is attached to the original exception, so the write
                // error stays the one that is reported.
                e.addSuppressed(closeEx);
            }
            throw e;
        }

        // store last timestamp for purging the socket after the configured inactivity timeout
        socket.setLastActivity(System.currentTimeMillis());

        if (config.getCoreApplePushServerSocketInactivityTimeout() == 0L) {
            // if the inactivity timeout is set to 0
            // the socket must not be reused => close and remove socket directly after using it
            sockets.remove(customer.getCustomerId());
            socket.close();
        }
    }

    /**
     * Maps a send failure to a result. An error that APNSTools recognizes as a revocation marks
     * the customer revoked and saves it. Any other error clears and recomputes the expiry date, so
     * an expired certificate can be told apart from a plain connection failure.
     */
    TriggerResult handleTriggerException(Device device, Customer customer, Exception e) {
        if (APNSTools.isAPNSCertificateRevokedException(e)) {
            LOGGER.error(String.format("%s: %s", "APNS certificate for " + customer + " is revoked", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            // Later calls to the send paths read this property and return apnsCertRevoked before
            // connecting.
            customer.setProperty("APNS revoked", "1");

            //set apns_revoked for MTA too, in case the customer uses MTA's keystore
            final String keystoreMta = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(
                    Customer.MTA_CUSTOMER_ID,
                    "APPLE_PUSHSERVER_PKCS12_KEYSTORE");
            final String keystoreCustomer = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");
            // Compares the stored keystore strings; the MTA customer is flagged too only when the
            // customer's keystore equals the MTA customer's keystore. A null customer keystore
            // never matches.
            if (keystoreCustomer != null && keystoreCustomer.equals(keystoreMta)) {
                final Customer mta = customerDAO.getById(Customer.MTA_CUSTOMER_ID, Customer_.customerProperties);
                mta.setProperty("APNS revoked", "1");
            }

            customerDAO.save(customer, "system");
            fireEventIfNeeded(customer, EventType.CUSTOMER_APNS_REVOKED);

            return TriggerResult.apnsCertRevoked;
        } else {
            // If the cert expiry date changed (e.g. after a restore)
            // we try to set it again with values from the new cert
            customer.setProperty("APNS expiry date", null);
            recoverExpiryDate(customer);
            // If the recomputed date shows the certificate has expired, apnsCertExpired is
            // returned; otherwise the error is logged and the method falls through to
            // connectionFailed.
            if (APNSKeystoreTools.isCertExpired(customer)) {
                LOGGER.warn("cannot send mdm apns message for " + device + ", "
                        + "because apns certificate from " + customer + " is expired.");
                fireEventIfNeeded(customer, EventType.CUSTOMER_APNS_EXPIRED);

                return TriggerResult.apnsCertExpired;
            } else {
                LOGGER.error(String.format("%s: %s",
                        "could not send mdm apns trigger for " + device, e.getMessage()));
                LOGGER.error("Stacktrace of caught error", e);
            }
        }

        return TriggerResult.connectionFailed;
    }

    /**
     * Checks whether the apns keystore is provided.
     * @param apnsKeyStoreProp The keystore provided with the customer's properties.
     * @param device The device object.
     * @param customer The customer object.
     * @return True, if the keystore is present and false otherwise (it is blank).
     */
    boolean validateApnsKeystore(final String apnsKeyStoreProp, final Device device, final Customer customer) {
        // Only the presence of the property is checked here; whether it decodes and whether its
        // password matches is found out later in getSocket.
        if (StringUtils.isBlank(apnsKeyStoreProp)) {
            LOGGER.info("cannot send ios mdm apns message for " + device + ", "
                    + "because " + customer + " has no apns keystore configured");
            fireEventIfNeeded(customer, EventType.CUSTOMER_NO_APNS_CERTIFICATE);
            return false;
        }
        return true;
    }

    /**
     * Check if the given EventType is relevant for the customer, then generate eventdata and fire.
     *
     * @param customer  the customer
     * @param eventType event type to check
     */
    protected void fireEventIfNeeded(final Customer customer, final EventType eventType) {
        // CustomerUtils decides relevance per customer and event type; when the event is not
        // relevant, nothing is fired.
        if (CustomerUtils.isEventRelevant(customer, eventType)) {
            eventDataEvents.fire(EventGenerator.generateCustomerSpecificEventData(customer, eventType));
        }
    }

    /**
     * Fills in the APNS expiry date property from the keystore certificate when the property is
     * missing and a keystore exists, and returns at once otherwise. Failures are only logged,
     * which leaves the property absent so the next send tries again.
     */
    private void recoverExpiryDate(final Customer customer) {
        if (customer.getPropertyValue("APNS expiry date") != null
                || customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") == null) {
            // nothing to do
            return;
        }

        // The customer-specific key lets APNSKeystoreTools open the stored keystore. It is zeroed
        // in the finally block whether or not reading succeeds.
        byte[] aesKey = config.generateCustomerSpecificKey(customer.getCustomerId());
        try {
            final APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, aesKey);
            final long apnsExpireDate = apnsTools.getValidTo().getTime();

            // Stored as epoch milliseconds from getValidTo and saved right away, so later sends
            // skip this recovery.
            customer.setProperty("APNS expiry date", String.valueOf(apnsExpireDate));
            customerDAO.save(customer, "system");
        } catch (Exception e) {
            LOGGER.info(String.format("%s: %s", "Could not recover APNS expiry date from apns certificate", e.getMessage()));
            LOGGER.info("Stacktrace of caught error", e);
        } finally {
            Arrays.fill(aesKey, (byte)0);
            aesKey = null;
        }
    }

    /**
     * Returns the customer's cached socket when it is connected and not closed, and builds a new
     * one otherwise. Callers hold the lock on sockets, which guards the map reads and writes done
     * here and in the creation helpers.
     */
    private SSLSocketWithTimestamp getSocket(final Customer customer) throws APNSConnectionException {
        LOGGER.debug("getSocket()");

        final Long customerId = customer.getCustomerId();
        // A socket whose peer has gone away can still pass isConnected and isClosed; the write in
        // handleSocket then fails, and handleSocket removes and closes it.
        if (sockets.containsKey(customerId)
                && sockets.get(customerId).isConnected()
                && !sockets.get(customerId).isClosed()) {
            LOGGER.debug("found open an open apns connection for " + customer);

            return sockets.get(customerId);
        } else {
            LOGGER.info("opening new apns connection for " + customer);
        }

        char[] keyStorePwd = null;
        byte[] aesKey = null;
        SSLSocketFactory sslSocketFactory = null;
        try {
            aesKey = config.generateCustomerSpecificKey(customerId);

            final String keystorePwdEncrypted = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD");
            // The keystore password is stored encrypted. AES.decodeAndDecrypt with the
            // customer-specific key gives UTF-8 bytes, which are turned into a char array so they
            // can be wiped in finally.
            keyStorePwd = new String(AES.decodeAndDecrypt(keystorePwdEncrypted, aesKey), StandardCharsets.UTF_8).toCharArray();

            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KEY_MANAGER_ALGORITHM);

            final APNSKeystoreTools apnsTools = new APNSKeystoreTools(
                    Base64.decodeBase64(customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE")),
                    keyStorePwd);

            // The same password unlocks the PKCS12 keystore and its private key, which then serves
            // as the client certificate for TLS.
            keyManagerFactory.init(apnsTools.getKeystore(), keyStorePwd);

            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            // Server certificates are checked against the trust store from configuration, not
            // against the JVM default.
            trustManagerFactory.init(config.getCoreSSLTrustStoreKeyStore());

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // A new SSLContext and socket factory are built for each new connection, so a replaced
            // keystore takes effect the next time a socket is opened.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

            sslSocketFactory = sslContext.getSocketFactory();

        } catch(Exception e) {
            // Any failure above (bad password, corrupt keystore, unavailable algorithm) fires a
            // HIGH severity error event and is thrown again as APNSConnectionException, with the
            // same random id in its message.
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not create ssl socket factory for apns connection for " + customer;
            errorEvents.fire(new ErrorEvent(e, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.APNS, errid));
            throw new APNSConnectionException("[id=" + errid + "] " + msg, e);
        } finally {
            // clean up cleartext passwords etc after finishing creation of the socket factory
            if (keyStorePwd != null) {
                // The wipes run after both success and failure, once the factory no longer needs
                // the secrets.
                Arrays.fill(keyStorePwd,'\0');
            }
            if (aesKey != null) {
                Arrays.fill(aesKey, (byte)0);
            }
        }

        // Only the production host and port from configuration are used.
        final String apnsHost = config.getCoreApplePushServerProductionHost();
        final int apnsPort = config.getCoreApplePushServerProductionPort();

        // Once direct has worked, no proxy fallback is tried, and a failure here ends this call.
        if (connectionType == ConnectionType.direct) {
            try {
                return createSSLSocketForCustomer(customer, apnsHost, apnsPort, sslSocketFactory);
            } catch(Exception e) {
                final String errid = UUID.randomUUID().toString();
                final String msg = "could not open direct apns connection";
                errorEvents.fire(new ErrorEvent(e, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, "could not open direct apns connection", ErrorEvent.ErrorCategory.APNS, errid));
                throw new APNSConnectionException("[id=" + errid + "] " + "could not open direct apns connection", e);
            }
        } else if(connectionType == ConnectionType.httpProxy) {
            // With a learned proxy route there are two attempts. The first failure sets retries to
            // 1 and loops; the second sets it to 2 and throws, with the message reporting 1 retry.
            int retries = 0;
            while(true) { // for timeoutretries
                try {
                    return getSSLSocketForCustomerProxyTunnel(customer, apnsHost, apnsPort, sslSocketFactory);
                } catch(Exception e) {
                    LOGGER.warn("could not open proxy apns connection. " + e.getMessage());

                    retries++;
                    if (retries >= 2) {
                        final String errid = UUID.randomUUID().toString();
                        final String msg = "could not open proxy apns connection after " + (retries - 1) + " retries";
                        errorEvents.fire(new ErrorEvent(e, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.APNS, errid));
                        throw new APNSConnectionException("[id=" + errid + "] " + msg, e);
                    }
                }
            }
        } else {
            // With an unknown route, direct is tried first and remembered on success; on failure
            // the code falls through to the proxy if one is configured.
            try {
                SSLSocketWithTimestamp socket = createSSLSocketForCustomer(customer, apnsHost, apnsPort, sslSocketFactory);
                this.connectionType = ConnectionType.direct;
                return socket;
            } catch(Exception e) {
                LOGGER.info(String.format("%s: %s", "could not open direct apns connection, trying to open proxied connection", e.getMessage()));
            }

            // The proxy is used only when it is active and has a non-empty host and a positive
            // port. The loop makes up to two tunnel attempts, and the first success fixes
            // connectionType to httpProxy for later calls.
            if (config.getCoreHttpProxyActive() && config.getCoreHttpProxyHost() != null && !config.getCoreHttpProxyHost().isEmpty() && config.getCoreHttpProxyPort() > 0) {
                int retries = 0;
                do {
                    SSLSocketWithTimestamp socket = null;
                    try {
                        socket = getSSLSocketForCustomerProxyTunnel(customer, apnsHost, apnsPort, sslSocketFactory);
                    } catch(Exception e) {
                        LOGGER.warn(String.format("%s: %s", "could not open proxied apns connection. ", e.getMessage()));
                        LOGGER.debug("Stacktrace of caught error", e);
                    }

                    if(socket != null) {
                        this.connectionType = ConnectionType.httpProxy;
                        return socket;
                    }

                    retries += 1;
                } while(retries < 2);
                // After two failed attempts, an error event without a cause is fired and the call
                // fails; the individual causes were only logged.
                final String errid = UUID.randomUUID().toString();
                final String msg = "could not open proxied apns connection after " + (retries - 1) + " retries";
                errorEvents.fire(new ErrorEvent(null, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.APNS, errid));
                throw new APNSConnectionException("[id=" + errid + "] " + msg);
            }

            // Reached when direct failed and no usable proxy is configured. connectionType stays
            // unknown, so the next connection tries direct again.
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not open direct apns connection and proxy is not configured";
            errorEvents.fire(new ErrorEvent(null, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.APNS, errid));
            throw new APNSConnectionException("[id=" + errid + "] " + msg);
        }
    }

    /**
     * Opens a direct TLS socket and stores it in sockets under the customer id, replacing any
     * stale entry; a connection failure throws before anything is stored.
     */
    private SSLSocketWithTimestamp createSSLSocketForCustomer(
            final Customer customer,
            final String apnsHost,
            final int apnsPort,
            final SSLSocketFactory sslSocketFactory) throws IOException {
        LOGGER.debug("createSSLSocketForCustomer()");

        LOGGER.info("open new direct apns connection for " + customer);
        final SSLSocketWithTimestamp socket =
                new SSLSocketWithTimestamp((SSLSocket)sslSocketFactory.createSocket(apnsHost, apnsPort));
        socket.setSoTimeout(SOCKET_TIMEOUT);
        sockets.put(customer.getCustomerId(), socket);

        return socket;
    }

    /**
     * Opens a TCP connection to the configured proxy, asks it through CONNECT for a tunnel to the
     * APNS host, then starts TLS over that tunnel and registers the socket as the direct path
     * does.
     */
    private SSLSocketWithTimestamp getSSLSocketForCustomerProxyTunnel(
            final Customer customer,
            final String apnsHost,
            final int apnsPort,
            final SSLSocketFactory sslSocketFactory) throws APNSConnectionException {
        LOGGER.debug("getSSLSocketForCustomerProxyTunnel()");
        // Checked again here because the httpProxy branch of getSocket calls this method without
        // testing the proxy settings.
        if (!config.getCoreHttpProxyActive()) {
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not open apns connection through http proxy, because proxy is deactivated in settings";
            errorEvents.fire(new ErrorEvent(null, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, "could not open apns connection through http proxy, because proxy is deactivated in settings", ErrorEvent.ErrorCategory.APNS, errid));
            throw new APNSConnectionException("[id=" + errid + "] " + msg);
        }

        SSLSocketWithTimestamp socket = null;
        Socket tunnel = null;
        try {
            LOGGER.info("open new proxy apns connection for " + customer);
            tunnel = new Socket(config.getCoreHttpProxyHost(), config.getCoreHttpProxyPort());
            doTunnelHandshake(tunnel, apnsHost, apnsPort);

            socket = new SSLSocketWithTimestamp(
                    (SSLSocket) sslSocketFactory.createSocket(tunnel, apnsHost, apnsPort, true));
            socket.setSoTimeout(SOCKET_TIMEOUT);
            sockets.put(customer.getCustomerId(), socket);

            return socket;
        } catch (Exception e) {
            // On any failure the raw tunnel is closed and errors from closing are ignored, because
            // no TLS socket has taken ownership of it.
            if (tunnel != null) {
                try {
                    tunnel.close();
                } catch (IOException ignored) {
                }
            }
            final String errid = UUID.randomUUID().toString();
            final String msg = "could not open apns connection trough http proxy. ";
            LOGGER.warn("[id=" + errid + "] " + msg + e.getMessage());
            errorEvents.fire(new ErrorEvent(e, new Date(), customer.getName(), null, null, ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.APNS, errid));
            throw new APNSConnectionException(msg, e);
        }
    }

    /**
     * Sends an HTTP CONNECT request through the proxy and checks the proxy's reply.
     *
     * @param tunnel the tunnel socket
     * @param host   the hostname to tunnel to.
     * @param port   the port to tunnel to.
     * @throws IOException if the tunnel could not be encapsulated
     */
    private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
        // Sends a CONNECT request and reads the proxy's reply up to the blank line that ends its
        // headers; only the status line is kept for the check.
        LOGGER.debug("doTunnelHandshake()");

        OutputStream out = tunnel.getOutputStream();
        String msg = "CONNECT " + host + ':' + port + " HTTP/1.1\r\n" +
                "Host: " + host + ':' + port + "\r\n" +
                "User-Agent: com.dalvavio.mobilecontrol.server\r\n" +
                "\r\n";
        byte b[];
        try {
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException e) {
            throw new IOException("could not find ASCII7 charset", e);
        }
        out.write(b);
        out.flush();
        // Buffer for the status line; bytes beyond its 200-byte capacity are dropped.
        byte reply[] = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;
        InputStream in = tunnel.getInputStream();

        // Reads byte by byte until two line feeds follow each other, ignoring carriage returns.
        // Example: for "HTTP/1.1 200 Connection established\r\n\r\n", the first \n sets headerDone
        // and the count to 1, the \r is skipped, and the second \n makes the count 2, ending the
        // loop. A header line in between resets the count to 0.
        while (newlinesSeen < 2) {
            int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (i == '\n') {
                // headerDone becomes true at the first line feed, so only the bytes of the first
                // line are copied into reply.
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (java.io.UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen, StandardCharsets.UTF_8);
        }

        // A case-insensitive substring test, so any status line containing "200 connection
        // established" is accepted; any other reply is quoted in the IOException.
        if (replyStr.toLowerCase().indexOf(
                "200 connection established") == -1) {
            throw new IOException("Unable to tunnel through"
                    + ". Proxy returns \"" + replyStr + "\"");
        }
    }

    /**
     * Container callback for the purge interval timer; it runs in its own new transaction.
     */
    @Timeout
    @AccessTimeout(value=60L,unit = TimeUnit.SECONDS)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    private void timeout() {
        handlePurgeUnusedSockets();
    }

    /**
     * Closes and removes every socket whose last activity is older than the inactivity timeout.
     * Example: a timeout of 300000 ms at now 1000000 gives a cutoff of 700000, so a socket last
     * used at 650000 is closed and one used at 800000 stays.
     */
    private void handlePurgeUnusedSockets() {
        LOGGER.debug("handlePurgeUnusedSockets()");

        final Long maxLastActivityAge = System.currentTimeMillis() - config.getCoreApplePushServerSocketInactivityTimeout();

        // Uses the same lock as the send paths, so no socket is closed while it is being written.
        synchronized (sockets) {
            final Set<Map.Entry<Long, SSLSocketWithTimestamp>> entries = sockets.entrySet();
            final Set<Long> toRemove = new HashSet<Long>();
            for (Map.Entry<Long, SSLSocketWithTimestamp> entry : entries) {
                final SSLSocketWithTimestamp socket = entry.getValue();
                if (socket.getLastActivity() < maxLastActivityAge) {
                    LOGGER.info("closing apns connection for customer with id " + entry.getKey());

                    try {
                        socket.close();
                    } catch (Exception e) {
                        LOGGER.error(String.format("%s: %s",
                                "could not close apns connection for customer with id " + entry.getKey(), e.getMessage()));
                        LOGGER.error("Stacktrace of caught error", e);
                    }

                    // collect here (and delete outside of the iterator loop below)
                    toRemove.add(entry.getKey());
                }
            }

            // here outside of the loop!
            for (Long key : toRemove) {
                sockets.remove(key);
            }
        }
    }

    /**
     * Closes all cached sockets when the bean shuts down; a close error is logged and the loop
     * moves on to the next socket.
     */
    @PreDestroy
    public void destroy() {
        synchronized (sockets) {
            for (Map.Entry<Long, SSLSocketWithTimestamp> entry : sockets.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException e) {
                    LOGGER.error(String.format("%s: %s",
                            "could not close apns connection from customer with id " + entry.getKey(), e.getMessage()));
                    LOGGER.error("Stacktrace of caught error", e);
                }
            }
        }
    }

    /**
     * Inner enum for the connection used to send the message.
     */
    private enum ConnectionType {
        unknown,    //Whenever the connection type isn't determined on first connection.
        httpProxy,
        direct
    }

    /**
     * Possible results for the trigger.
     */
    public enum TriggerResult {
        successful, //Message has been sent to server over the configured connection.
        apnsCertRevoked,    //The used APNS certificate is revoked, an event has also been fired.
        apnsCertExpired,    //The used APNS certificate expired, an event has also been fired.
        noApnsCert,     //There's no certificate at all to be used for this customer.
        noApnsDeviceData,   //No device token or magic value in device properties.
        lastApnsNotLongEnoughAgo,   //The last message was sent recently, based on the configured minimum trigger attempt gap.
        connectionFailed    //Connection to the configured server was not established, for unknown reasons.
    }
}
