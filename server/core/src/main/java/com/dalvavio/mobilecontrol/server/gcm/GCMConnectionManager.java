/*
 * Sends a push trigger to one Android device through the GCM HTTP endpoint and turns the outcome
 * into a GCMTriggerResult. sendGCMessage checks that a server key and the device's registration id
 * exist, builds a GCMMessage with the command and optional certificate hashes, and hands it to
 * sendGCMMessage. sendGCMMessage calls sendMessage up to three times while GCM answers 503 or the
 * connection throws an IOException. sendMessage posts a form-encoded body and parses GCM's
 * plain-text reply into a GCMResult. Back in sendGCMessage, the result updates device properties:
 * a new canonical registration id, or a flag asking the device to re-register.
 */
package com.dalvavio.mobilecontrol.server.gcm;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.ejb.DependsOn;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;

import org.jboss.logging.Logger;

/**
 * A single shared instance, created only after the MdmSystemConfiguration bean; no method joins a
 * caller's transaction.
 */
@Singleton
@DependsOn(value = "MdmSystemConfiguration")
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@LocalBean
public class GCMConnectionManager {

    /**
     * Two days in seconds: 2 * 24 * 60 * 60 = 172800, sent as time_to_live.
     */
    private static final int TIME_TO_LIVE = 2 * 24 * 60 * 60;

    /**
     * Counts attempts in total, not extra retries: with 3 attempts and THREAD_SLEEP_TIME of 5000
     * ms, a send that keeps failing waits at most 2 * 5 s before giving up.
     */
    private static final int NUMBER_OF_RETRIES = 3;

    public static final String CMD_KEY = "cmd";

    public static final String CMD_SYNC = "sync";

    public static final String CREATEDBY_SYSTEM = "system";

    public static final String CERT_HASH_KEY = "ch";

    private static final String GCM_ENDPOINT_URL = "https://android.googleapis.com/gcm/send";
    private static final long THREAD_SLEEP_TIME = 5000l;
    private static final String PARAM_TIME_TO_LIVE = "time_to_live";
    /**
     * Prepended to every message data key, so the cmd entry is sent as data.cmd.
     */
    private static final String PARAM_PAYLOAD_PREFIX = "data.";
    private static final String PARAM_DELAY_WHILE_IDLE = "delay_while_idle";
    private static final String PARAM_COLLAPSE_KEY = "collapse_key";
    private static final String PARAM_REGISTRATION_ID = "registration_id";
    private static final String TOKEN_MESSAGE_ID = "id";
    /**
     * A response-side token; it shares its text with PARAM_REGISTRATION_ID but marks a canonical
     * id on the second reply line.
     */
    private static final String TOKEN_CANONICAL_REG_ID = "registration_id";
    private static final String TOKEN_ERROR = "Error";

    /**
     * noGcmData means the server key or registration id is missing; gcmError means GCM answered
     * with an Error line; connectionFailed means no result after all attempts, a rejected status
     * or an unreadable reply.
     */
    public enum GCMTriggerResult {
        successful,
        noGcmData,
        gcmError,
        connectionFailed
    }

    @Inject
    private Logger logger;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    @MdmSystemConfiguration.MDMConfig
    private MdmSystemConfiguration config;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    @PostConstruct
    public void init() {
        logger.debug("GCMConnectionManager()");
    }

    /**
     * Sends a GCM message
     */
    public GCMTriggerResult sendGCMessage(Device device, String cmd, String messageId) {
        logger.debug("sendGCMessageWithCertificateHash()");

        String serverKey = config.getCoreGCMServerKey();

        // Checked before anything is built, so a missing key returns noGcmData without any network
        // call.
        if (serverKey == null || serverKey.length() == 0) {
            logger.error("cannot send android GCM message for " + device
                    + ", because GCM server key is unknown");
            return GCMTriggerResult.noGcmData;
        }

        // The registration id is read from the same device property that a canonical id from GCM
        // overwrites further down.
        String registrationId = device.getPropertyValue("GCM Registration ID");
        logger.info("sending GCM trigger for device \"" + device
                + "\" with registrationId \"" + registrationId + "\"");
        if (registrationId == null || registrationId.length() == 0) {
            logger.error("cannot send android GCM message for " + device
                    + ", because registrationId is empty");
            return GCMTriggerResult.noGcmData;
        }

        GCMResult result = null;
        // The messageId becomes the collapse key, so GCM keeps only the newest pending message
        // with the same key.
        GCMMessage message = new GCMMessage(TIME_TO_LIVE, false, messageId);
        message.addMessageData(CMD_KEY, cmd);
        String certHashes = config.getCoreServerSSLCertificateHashes();
        if (certHashes != null && !certHashes.isEmpty()) {
            message.addMessageData(CERT_HASH_KEY, certHashes);
        }

        try {
            // try to send message and receive result
            result = sendGCMMessage(message, registrationId, NUMBER_OF_RETRIES, serverKey);
        } catch (GCMConnectionException e) {
            // A fresh UUID tags both the fired ErrorEvent and the log line so the two can be
            // matched.
            String errid = UUID.randomUUID().toString();
            String msg = "could not send android GCM message";
            errorEvents.fire(new ErrorEvent(e, new Date(), null, null, device,
                    ErrorEvent.Severity.HIGH,
                    msg, ErrorEvent.ErrorCategory.GCM, errid));
            logger.error("[id="+errid+"] " + msg +" for " + device, e);
            return GCMTriggerResult.connectionFailed;
        }
        if (result != null) {
            // A canonical id reported by GCM replaces the stored registration id before any error
            // check.
            String newRegistrationId = result.getCanonicalRegistrationId();
            if (newRegistrationId != null && newRegistrationId.length() > 0) {
                logger.info("received new canonical registration id for device \"" + device
                        + "\"");

                device.setProperty("GCM Registration ID", newRegistrationId, DevicePropertyType.device);
            }

            if (result.getErrorCode() != null && !result.getErrorCode().isEmpty()) {
                logger.error("could not send GCM trigger to device \"" + device + "\", result=\""
                        + result + "\"");

                // Only these two codes mark the device for re-registration; any other error code
                // just returns gcmError and leaves the flag as it was.
                if (GCMResult.ERROR_MISMATCH_SENDER_ID.equalsIgnoreCase(result.getErrorCode())
                        || GCMResult.ERROR_INVALID_REGISTRATION.equalsIgnoreCase(result.getErrorCode())) {
                    logger.info("device will be told to re-register GCM on next sync \""
                            + device + "\"");
                    device.setProperty("GCM Re-registration needed", "1", DevicePropertyType.server);
                }

                return GCMTriggerResult.gcmError;
            }
        }
        // Reached only on success, so a re-registration flag left from an earlier failure is
        // cleared.
        device.removeProperty("GCM Re-registration needed");
        return GCMTriggerResult.successful;
    }

    /**
     * Sends a message to one device, retrying when no result was received or an IOException occurred.
     *
     * @param message message to be sent.
     * @param registrationId device where the message will be sent.
     * @param numberOfRetries maximum number of attempts.
     * @param serverKey GCM server key.
     *
     * @return GCM result
     *
     * @throws GCMConnectionException If sending the message failed for some reason
     */
    private GCMResult sendGCMMessage(GCMMessage message, String registrationId, int numberOfRetries, String serverKey)
            throws GCMConnectionException {
        logger.debug("sendGCMMessage()");

        GCMResult gcmResult = null;
        int attempts = 0;

        // Each pass sends once, and an IOException is logged and treated like a 503 (null result).
        // A GCMConnectionException from sendMessage is not caught here and ends the loop at once,
        // without retrying.
        do {
            attempts++;
            try {
                gcmResult = sendMessage(message, registrationId, serverKey);
            } catch (IOException ioex) {
                logger.warn("could not send gcm message, io exception \""
                        + ioex.getMessage() + "\"");
            }

            // if we have not a result, the gcm service is temporary not available
            if (gcmResult == null && (attempts < numberOfRetries)) {
                logger.debug("could not receive a gcm result, waiting "
                        + THREAD_SLEEP_TIME + "ms and try again");
                try {
                    // Sleeps only between attempts, not after the last one.
                    Thread.sleep(THREAD_SLEEP_TIME);
                } catch (InterruptedException e1) {
                    // handle interrupt, ignore
                }
            }

        } while (gcmResult == null && (attempts < numberOfRetries));

        // gcmResult is non-null only when a 200 reply was parsed, so null here means every attempt
        // hit 503 or an IOException.
        if (gcmResult == null) {
            throw new GCMConnectionException("could not receive a gcm result after "
                    + numberOfRetries + " attempts for gcm message \""
                    + message + "\"");
        }

        return gcmResult;
    }

    /**
     * Sends a message without retrying in case of service unavailability.
     *
     * @return result of the post, or {@literal null} if the GCM service was unavailable.
     *
     * @throws GCMConnectionException if GCM rejected the request or answered with an invalid response.
     * @throws IOException if message could not be sent.
     */
    private GCMResult sendMessage(GCMMessage message, String registrationId, String serverKey)
            throws IOException, GCMConnectionException {

        logger.debug("sendMessage()");
        GCMResult gcmResult = null;

        // build request

        StringBuilder sb = new StringBuilder();

        // The body starts with registration_id, and each further field is appended as &name=value,
        // e.g.
        // registration_id=R&delay_while_idle=0&collapse_key=M&time_to_live=172800&data.cmd=sync.
        sb.append(PARAM_REGISTRATION_ID);
        sb.append("=");
        sb.append(registrationId);

        // delay while idle
        addParam(sb, PARAM_DELAY_WHILE_IDLE, message.isDelayWhileIdle() ? "1" : "0");

        // collapse key
        String collapseKey = message.getCollapseKey();
        if (collapseKey != null) {
            addParam(sb, PARAM_COLLAPSE_KEY, collapseKey);
        }

        // time to live
        Integer timeToLive = message.getTimeToLive();
        if (timeToLive != null) {
            addParam(sb, PARAM_TIME_TO_LIVE, Integer.toString(timeToLive));
        }

        // message data
        for (Map.Entry<String, String> e : message.getMessageData().entrySet()) {
            // Data values are URL-encoded as UTF-8 so characters such as & or = inside them cannot
            // split the form fields.
            addParam(sb, PARAM_PAYLOAD_PREFIX + e.getKey(), URLEncoder.encode(e.getValue(), "UTF-8"));
        }

        byte[] messageAsBytes = sb.toString().getBytes("UTF-8");

        HttpURLConnection connection = null;
        OutputStream out = null;
        BufferedReader bufferedReader = null;
        try {
            connection = httpConnectionFactory.openHttpConnection(GCM_ENDPOINT_URL);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // The length is taken from the byte array, not the string, since multi-byte UTF-8
            // characters make the two differ.
            connection.setFixedLengthStreamingMode(messageAsBytes.length);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Authorization", "key=" + serverKey);

            // send request
            out = connection.getOutputStream();
            out.write(messageAsBytes);

            // 503 returns null so the caller retries; 200 is parsed; any other status throws and
            // is not retried.
            int status = connection.getResponseCode();

            // check status code
            if (HttpURLConnection.HTTP_UNAVAILABLE == status) { // unavailable
                logger.warn("gcm service at \"" + GCM_ENDPOINT_URL + "\" not available");
                return null;

            } else if (HttpURLConnection.HTTP_OK == status) { // ok (but message may still have failed
                // for the specified device, see later)

                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // read first line
                String responseLine = bufferedReader.readLine();
                if (responseLine == null || responseLine.isEmpty()) {
                    throw new GCMConnectionException("received empty response from gcm service");
                }
                // A limit of 2 splits only at the first '=', so id=0:abc=1 gives token id and
                // value 0:abc=1.
                String[] responseParts = responseLine.split("=", 2);
                if (responseParts == null || responseParts.length != 2) {
                    throw new GCMConnectionException(
                            "received invalid response from gcm server \"" + responseLine + "\""
                    );
                }
                String token = responseParts[0];
                String value = responseParts[1];
                String messageId = null;
                String errorCode = null;
                String canonicalRegistrationId = null;

                // An Error line ends the reply and leaves the message and canonical ids null; an
                // id line may be followed by a registration_id line.
                if (TOKEN_ERROR.equals(token)) {
                    errorCode = value;
                } else if (TOKEN_MESSAGE_ID.equals(token)) {
                    messageId = value;
                    // read optional second line
                    responseLine = bufferedReader.readLine();
                    // A missing or empty second line is allowed; an unknown token there is only
                    // logged, but a line without '=' throws.
                    if (responseLine != null && !responseLine.isEmpty()) {
                        responseParts = responseLine.split("=", 2);
                        if (responseParts == null || responseParts.length != 2) {
                            throw new GCMConnectionException(
                                    "received invalid response from gcm server \"" + responseLine + "\""
                            );
                        }
                        token = responseParts[0];
                        value = responseParts[1];
                        if (TOKEN_CANONICAL_REG_ID.equals(token)) {
                            canonicalRegistrationId = value;
                        } else {
                            logger.warn("received invalid second line from gcm service \"" + responseLine + "\"");
                        }
                    }
                } else {
                    throw new GCMConnectionException(
                            "received invalid response from gcm server \"" + responseLine + "\""
                    );
                }
                gcmResult = new GCMResult(errorCode, canonicalRegistrationId, messageId);
            } else { // not ok / not unavailable
                // Statuses such as 400 or 401 land here and are reported as connectionFailed by
                // sendGCMessage.
                throw new GCMConnectionException("request to gcm is invalid, received status code: " + status);
            }
        } catch (GCMConnectionException e) {
            // GCMConnectionException and IOException are rethrown unchanged so the IOException can
            // reach the retry loop; any other exception, such as a runtime one, is wrapped as
            // GCMConnectionException and is not retried.
            throw e;
        } catch (IOException e) {
            throw e; // throw again and let parent method retry
        } catch (Exception e) {
            throw new GCMConnectionException("could not send gcm message \"" + message + "\"", e);
        } finally {
            // close request output stream
            if (out != null) {
                // Close and disconnect failures are logged, not thrown, so they do not replace the
                // result or an exception already on its way out.
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error("could not close gcm outputstream", e);
                }
            }

            // close Buffered Reader out stream
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.error("could not close gcm buffered reader", e);
                }
            }

            // disconnect http connection
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // no throw
                    logger.error("could not disconnect from gcm service", e);
                }
            }
        }
        return gcmResult;
    }

    /**
     * Add a parameter to a string builder, used to build the URL.
     * @param sb String builder to append parameter
     * @param paramName name of parameter
     * @param paramValue value of parameter
     */
    private static void addParam(StringBuilder sb, String paramName, String paramValue) {
        // Always prefixes '&', so the builder must already hold a field, as the registration_id
        // written first in sendMessage does.
        sb.append("&");
        sb.append(paramName);
        sb.append("=");
        sb.append(paramValue);
    }

}
