/*
 * Sends push notifications to a device's iOS app through an HTTP relay. Each public send method
 * reads the device's push token and builds a binary frame around a JSON payload. It then hands the
 * frame to one shared sender, which puts the Base64 form of the frame into a small XML document
 * with the customer id, the escaped customer name and the device UDID, and POSTs it to the
 * configured URL. Every call returns an AppApnsResult naming the failed precondition, or whether
 * the server answered 200. Calls share no state beyond the injected logger, configuration and
 * connection factory.
 */
package com.dalvavio.mobilecontrol.server.apns;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.Date;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Request scoped, so the container makes one instance per request. Methods only read the injected
 * fields, so calls need no particular order.
 */
@RequestScoped
@Interceptors({DebugMethodCallInterceptor.class})
public class APNSConnectionManagerForApp {

    // Values for the alert's loc-key field, so the payloads carry a key rather than alert text.
    private static final String APNS_LOC_KEY_TEXT_MESSAGE = "TXT";
    private static final String APNS_LOC_KEY_NOW_COMPLIANT_MESSAGE = "NOW_COMPLIANT";
    private static final String APNS_LOC_KEY_NOW_NONCOMPLIANT_MESSAGE = "NOW_NONCOMPLIANT";

    // Short field names used in the custom part of the payloads, next to the aps dictionary.
    private static final String APNS_KEY_TIMESTAMP = "ts";
    private static final String APNS_KEY_MESSAGE = "msg";
    private static final String APNS_KEY_COMMAND = "cmd";
    private static final String APNS_KEY_TRANSITIONREF = "tref";
    private static final String APNS_KEY_COMMANDREF = "cref";
    private static final String APNS_KEY_CERTIFICATE_HASH = "ch";

    private static final String APS_PUSH_COMMAND = "aps";

    // First byte of every frame written by the create methods.
    private static final byte COMMAND_TYPE_PUSH = 0;

    // Size of every parameter array. Indices 0 to 9 cover each PARAM_ constant below, and slots a
    // template does not use stay null.
    private static final int MAX_PARAM = 10;

    // Indices 0 to 3 fill APNS_XML and 4 to 9 fill the JSON templates. The templates are
    // concatenated from these constants, so changing a value here also moves the matching {n}
    // placeholder.
    private static final int PARAM_CUSTOMER_ID = 0;
    private static final int PARAM_CUSTOMER_NAME = 1;
    private static final int PARAM_TOKEN = 2;
    private static final int PARAM_PUSH_MESSAGE = 3;
    private static final int PARAM_UTC_TIMESTAMP = 4;
    private static final int PARAM_TEXT_MESSAGE = 5;
    private static final int PARAM_COMMAND = 6;
    private static final int PARAM_TRANSITIONREF = 7;
    private static final int PARAM_COMMANDREF = 8;
    private static final int PARAM_CERTIFICATE_HASH = 9;

    // Request body for the relay: {0}.{1} becomes the customer id and customer name joined by a
    // dot, {2} the UDID and {3} the Base64-encoded frame.
    private static final String APNS_XML = "<?xml version=\"1.0\"?>\n" +
            "<smsdc>\n" +
            "<header>\n" +
            "<Account>{0}.{1}</Account>\n" +
            "</header>\n" +
            "<apns>\n" +
            "<AdC>{2}</AdC>\n" +
            "<aMsg>{3}</aMsg>\n" +
            "</apns>\n" +
            "</smsdc>\n";

    // A MessageFormat pattern, not literal JSON: '{' and '}' in single quotes give literal braces,
    // while bare {n} are placeholders. For example, "{" + PARAM_TEXT_MESSAGE + "}" becomes {5}.
    // The output is an alert with loc-key TXT and the default sound, plus msg, ts and ch fields.
    private static final String APNS_TEXT_PUSH_MESSAGE = "'{'" +
            "\"aps\":'{'" +
            "\"alert\":'{'" +
            "\"loc-key\":\"" + APNS_LOC_KEY_TEXT_MESSAGE + "\"" +
            "'}',\"sound\":\"default\"" +
            "'}'," +
            "\"" + APNS_KEY_MESSAGE + "\":\"{" + PARAM_TEXT_MESSAGE + "}\"," +
            "\"" + APNS_KEY_TIMESTAMP + "\":\"{" + PARAM_UTC_TIMESTAMP + "}\"," +
            "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\"" +
            "'}'";

    // Same layout as the text payload without the msg field, so only ts and ch are filled.
    private static final String APNS_NOW_COMPLIANT_PUSH_MESSAGE = "'{'" +
            "\"aps\":'{'" +
            "\"alert\":'{'" +
            "\"loc-key\":\"" + APNS_LOC_KEY_NOW_COMPLIANT_MESSAGE + "\"" +
            "'}'," +
            "\"sound\":\"default\"" +
            "'}'," +
            "\"" + APNS_KEY_TIMESTAMP + "\":\"{" + PARAM_UTC_TIMESTAMP + "}\"," +
            "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\"" +
            "'}'";

    // Differs from the compliant payload only by the extra action-loc-key "View" inside the alert.
    private static final String APNS_NOW_NONCOMPLIANT_PUSH_MESSAGE = "'{'" +
            "\"aps\":'{'" +
            "\"alert\":'{'" +
            "\"action-loc-key\":\"View\"," +
            "\"loc-key\":\"" + APNS_LOC_KEY_NOW_NONCOMPLIANT_MESSAGE + "\"" +
            "'}'," +
            "\"sound\":\"default\"" +
            "'}'," +
            "\"" + APNS_KEY_TIMESTAMP + "\":\"{" + PARAM_UTC_TIMESTAMP + "}\"," +
            "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\"" +
            "'}'";

    // content-available 1 with no alert or sound makes this a background push. cmd, tref and cref
    // carry the command and its two references as strings.
    private static final String APNS_SILENT_COMMAND_PUSH_MESSAGE = "'{'" +
            "\"aps\":'{'" +
            "\"content-available\":1" +
            "'}'," +
            "\"" + APNS_KEY_COMMAND + "\":\"{" + PARAM_COMMAND + "}\"," +
            "\"" + APNS_KEY_TRANSITIONREF + "\":\"{" + PARAM_TRANSITIONREF + "}\"," +
            "\"" + APNS_KEY_COMMANDREF + "\":\"{" + PARAM_COMMANDREF + "}\"," +
            "\"" + APNS_KEY_TIMESTAMP + "\":\"{" + PARAM_UTC_TIMESTAMP + "}\"," +
            "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\"" +
            "'}'";

    // Holds only the certificate hash besides the content-available flag. Unlike the other
    // payloads it has no ts field.
    private static final String APNS_CERTIFICATE_HASH_PUSH_MESSAGE = "'{'" +
            "\"aps\":'{'" +
            "\"content-available\":1" +
            "'}'," +
            "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\"" +
            "'}'";

    @Inject
    private Logger logger;
    @Inject
    private MdmSystemConfiguration config;
    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    // Outcome of a send. noDeviceAppApnsToken comes from the public methods, and noAppApnsData and
    // noDeviceUdid from the sender's checks. connectionFailed comes from a non-200 answer or any
    // exception, and successful only from a 200.
    public static enum AppApnsResult {
        successful,
        noDeviceAppApnsToken,
        noDeviceUdid,
        noAppApnsData,
        connectionFailed
    }

    // Sends a TXT alert whose msg is the fixed text "New Message available". The token check comes
    // before the frame is built, so a device without a token never reaches the configuration or
    // the network. An empty property counts the same as a missing one.
    public AppApnsResult sendMessageNotification(Device device) {

        String pushToken = device.getPropertyValue("APNS Device Token");
        if (pushToken == null || pushToken.isEmpty()) {
            logger.info("cannot send ios app apns message, because " + device + " has no apns device token");
            return AppApnsResult.noDeviceAppApnsToken;
        }

        return sendAppPushNotification(device, createAppPushNotificationTextMessage(pushToken));
    }

    // Same token check, then a payload for the NOW_NONCOMPLIANT alert.
    public AppApnsResult sendNowNonCompliantPushNotification(Device device) {

        String pushToken = device.getPropertyValue("APNS Device Token");
        if (pushToken == null || pushToken.isEmpty()) {
            logger.info("cannot send ios app apns message, because " + device + " has no apns device token");
            return AppApnsResult.noDeviceAppApnsToken;
        }

        return sendAppPushNotification(device, createAppPushNotificationNowNonCompliantMessage(pushToken));
    }

    // Same flow with the NOW_COMPLIANT alert.
    public AppApnsResult sendNowCompliantPushNotification(Device device) {

        String pushToken = device.getPropertyValue("APNS Device Token");
        if (pushToken == null || pushToken.isEmpty()) {
            logger.info("cannot send ios app apns message, because " + device + " has no apns device token");
            return AppApnsResult.noDeviceAppApnsToken;
        }

        return sendAppPushNotification(device, createAppPushNotificationNowCompliantMessage(pushToken));
    }

    // Background push carrying the command and both references. A null reference reaches the
    // payload as the text "null", because the builder uses String.valueOf.
    public AppApnsResult sendSilentCommandPushNotification(Device device, String command, Long transitionRef, Long commandRef) {

        String pushToken = device.getPropertyValue("APNS Device Token");
        if (pushToken == null || pushToken.isEmpty()) {
            logger.info("cannot send ios app apns message, because " + device + " has no apns device token");
            return AppApnsResult.noDeviceAppApnsToken;
        }

        return sendAppPushNotification(device, createAppPushNotificationSilentCommandMessage(pushToken, command, transitionRef, commandRef));
    }

    // Background push carrying only the server certificate hashes, without a timestamp.
    public AppApnsResult sendCertificateHashNotification(Device device) {

        String pushToken = device.getPropertyValue("APNS Device Token");
        if (pushToken == null || pushToken.isEmpty()) {
            logger.info("cannot send ios app apns message, because " + device + " has no apns device token");
            return AppApnsResult.noDeviceAppApnsToken;
        }

        return sendAppPushNotification(device, createAppPushMessageCertificate(pushToken));
    }

    // Shared sender. The URL is checked before the UDID, so a missing URL is reported even for a
    // device without a UDID. The binary frame travels Base64-encoded inside the XML text. The
    // Base64 alphabet has no &, < or >, so only the customer name is escaped.
    private AppApnsResult sendAppPushNotification(Device device, byte[] pushNotification) {

        logger.debug("sendAppPushNotification()");

        String apnsUrl = config.getCoreAppApplePushServerUrl();
        if (apnsUrl == null || apnsUrl.isEmpty()) {
            logger.info("cannot send ios app apns message because app apns url is not set");
            return AppApnsResult.noAppApnsData;
        }

        String udid = device.getPropertyValue("UDID");
        if (udid == null || udid.isEmpty()) {
            logger.info("cannot send ios app apns message because " + device + " has no udid");
            return AppApnsResult.noDeviceUdid;
        }

        BufferedWriter bufferedOutWriter = null;
        try {
            String data = null;
            // Only slots 0 to 3 are set; APNS_XML references no others.
            Object[] param = new Object[MAX_PARAM];
            // A device without a group, or a group without a customer, throws here, and the catch
            // below turns that into connectionFailed.
            Customer cutomer = device.getDeviceGroup().getCustomer();

            param[PARAM_CUSTOMER_ID] = cutomer.getCustomerId();
            // Escaped because the name lands in element text. The UDID at index 2 goes in as it
            // is.
            param[PARAM_CUSTOMER_NAME] = escapeXml(cutomer.getName());
            param[PARAM_TOKEN] = udid;
            param[PARAM_PUSH_MESSAGE] = Base64.encodeBase64String(pushNotification);

            // format the xml request body
            MessageFormat form = new MessageFormat(APNS_XML);
            // Argument values are inserted as text and not parsed as a pattern, so braces or
            // quotes in the name or UDID do not disturb the format.
            data = form.format(param);

            // create http connection
            HttpURLConnection conn = this.httpConnectionFactory.openHttpConnection(apnsUrl, false);

            // Caching is off so each call reaches the server.
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            // Redirects are not followed, so a 3xx answer ends as a non-200 status and
            // connectionFailed.
            conn.setInstanceFollowRedirects(false);
            conn.setAllowUserInteraction(false);
            // Must be set before connect, or HttpURLConnection refuses to hand out the output
            // stream for the body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "text/xml");
            // The content type names no charset, and the writer below encodes the XML with the
            // platform default charset.
            conn.setRequestMethod("POST");

            // connect
            conn.connect();

            // write data
            bufferedOutWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            bufferedOutWriter.write(data);
            // Flushing pushes the buffered XML into the connection before getResponseCode sends
            // the request and reads the status line.
            bufferedOutWriter.flush();

            // get response and disconnect
            int httpStatusCode = conn.getResponseCode();
            // Only 200 counts as success; other 2xx codes such as 204 also return
            // connectionFailed.
            if (httpStatusCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                logger.error("Could not send app apns push notification, status code = \"" + httpStatusCode + "\"");
                return  AppApnsResult.connectionFailed;
            }

            conn.disconnect();
        } catch (Exception e) {
            // Catches checked and runtime exceptions alike, so callers get a result instead of an
            // exception.
            logger.error("Could not send app apns push notification for " + device, e);
            return AppApnsResult.connectionFailed;
        } finally {
            // The writer is still null when the failure came before the output stream was opened.
            // On success it is closed here, after disconnect.
            if (bufferedOutWriter != null) {
                try {
                    bufferedOutWriter.close();
                } catch (IOException e) {
                    logger.warn("could not close app apns output stream", e);
                }
            }
        }

        // Reached only after a 200 answer.
        return AppApnsResult.successful;
    }

    // Builds the frame: command byte 0, a two-byte big-endian token length, the decoded token
    // bytes, a two-byte big-endian payload length, then the UTF-8 payload. The other create
    // methods share this layout, and each returns null if writing fails.
    private byte[] createAppPushNotificationTextMessage(String pushToken) {
        logger.debug("createAppPushNotificationTextMessage()");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            byteStream.write(COMMAND_TYPE_PUSH);

            byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);

            // write token length
            int tokenLength = tokenBytes.length;
            // Keeps the low 16 bits, high byte first. A 32-byte token writes 0x00 then 0x20, and a
            // 300-byte payload writes 0x01 then 0x2C. Only lengths 0 to 65535 fit the two bytes.
            byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
            byteStream.write((byte) (tokenLength & 0xff));

            // write token
            byteStream.write(tokenBytes);

            Object[] param = new Object[MAX_PARAM];
            param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
            param[PARAM_TEXT_MESSAGE] = "New Message available";
            // Passed as a String so MessageFormat applies no locale number grouping; under an
            // English locale a Long 1234567 would appear as "1,234,567".
            param[PARAM_UTC_TIMESTAMP] = getUTCTimestamp();

            String pushMessage = new MessageFormat(APNS_TEXT_PUSH_MESSAGE).format(param);

            // The length prefix below counts these encoded bytes, not characters, so a non-ASCII
            // character adds more than one.
            byte[] pushMessageBytes = pushMessage.getBytes("UTF-8");

            // write push message length
            int pushMessageLength = pushMessageBytes.length;
            byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
            byteStream.write((byte) (pushMessageLength & 0xff));

            // write push message
            byteStream.write(pushMessageBytes);

            return byteStream.toByteArray();

        } catch (IOException ioex) {
            logger.error("could not create app apns push notification message", ioex);
            return null;
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, and toByteArray has already
                // copied the bytes.
                byteStream.close();
            } catch (IOException ioex) {
                logger.error("could not close byte array output stream", ioex);
            }
        }
    }

    // Same frame layout as the text message. The NOW_COMPLIANT payload fills only the timestamp
    // and certificate hash.
    private byte[] createAppPushNotificationNowCompliantMessage(String pushToken) {
        logger.debug("createAppPushNotificationNowCompliantMessage()");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            byteStream.write(COMMAND_TYPE_PUSH);

            byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);

            // write token length
            int tokenLength = tokenBytes.length;
            byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
            byteStream.write((byte) (tokenLength & 0xff));

            // write token
            byteStream.write(tokenBytes);

            Object[] param = new Object[MAX_PARAM];
            param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
            param[PARAM_UTC_TIMESTAMP] = getUTCTimestamp();
            String pushMessage = new MessageFormat(APNS_NOW_COMPLIANT_PUSH_MESSAGE).format(param);

            // Uses the platform default charset, unlike the UTF-8 text message. The length prefix
            // counts whatever bytes that charset produces.
            byte[] pushMessageBytes = pushMessage.getBytes();

            // write push message length
            int pushMessageLength = pushMessageBytes.length;
            byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
            byteStream.write((byte) (pushMessageLength & 0xff));

            // write push message
            byteStream.write(pushMessageBytes);

            return byteStream.toByteArray();

        } catch (IOException ioex) {
            logger.error("could not create app apns push notification message", ioex);
            return null;
        } finally {
            try {
                byteStream.close();
            } catch (IOException ioex) {
                logger.error("could not close byte array output stream", ioex);
            }
        }
    }

    // Same frame layout with the NOW_NONCOMPLIANT payload.
    private byte[] createAppPushNotificationNowNonCompliantMessage(String pushToken) {

        logger.debug("createAppPushNotificationNowNonCompliantMessage()");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            byteStream.write(COMMAND_TYPE_PUSH);

            byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);

            // write token length
            int tokenLength = tokenBytes.length;
            byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
            byteStream.write((byte) (tokenLength & 0xff));

            // write token
            byteStream.write(tokenBytes);

            Object[] param = new Object[MAX_PARAM];
            param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
            param[PARAM_UTC_TIMESTAMP] = getUTCTimestamp();
            String pushMessage = new MessageFormat(APNS_NOW_NONCOMPLIANT_PUSH_MESSAGE).format(param);

            byte[] pushMessageBytes = pushMessage.getBytes();

            // write push message length
            int pushMessageLength = pushMessageBytes.length;
            byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
            byteStream.write((byte) (pushMessageLength & 0xff));

            // write push message
            byteStream.write(pushMessageBytes);

            return byteStream.toByteArray();

        } catch (IOException ioex) {
            logger.error("could not create app apns push notification message", ioex);
            return null;
        } finally {
            try {
                byteStream.close();
            } catch (IOException ioex) {
                logger.error("could not close byte array output stream", ioex);
            }
        }
    }

    // Same frame layout. Command and references fill cmd, tref and cref next to the timestamp and
    // hash.
    private byte[] createAppPushNotificationSilentCommandMessage(String pushToken, String command, Long transitionRef, Long commandRef) {

        logger.debug("createAppPushNotificationSilentCommandMessage()");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            byteStream.write(COMMAND_TYPE_PUSH);

            byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);

            // write token length
            int tokenLength = tokenBytes.length;
            byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
            byteStream.write((byte) (tokenLength & 0xff));

            // write token
            byteStream.write(tokenBytes);

            Object[] param = new Object[MAX_PARAM];
            param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
            param[PARAM_COMMAND] = command;
            // String.valueOf keeps the references as plain digits without locale grouping, and
            // turns a null Long into "null".
            param[PARAM_TRANSITIONREF] = String.valueOf(transitionRef);
            param[PARAM_COMMANDREF] = String.valueOf(commandRef);
            param[PARAM_UTC_TIMESTAMP] = getUTCTimestamp();
            String pushMessage = new MessageFormat(APNS_SILENT_COMMAND_PUSH_MESSAGE).format(param);

            byte[] pushMessageBytes = pushMessage.getBytes();

            // write push message length
            int pushMessageLength = pushMessageBytes.length;
            byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
            byteStream.write((byte) (pushMessageLength & 0xff));

            // write push message
            byteStream.write(pushMessageBytes);

            return byteStream.toByteArray();

        } catch (IOException ioex) {
            logger.error("could not create app apns push notification message", ioex);
            return null;
        } finally {
            try {
                byteStream.close();
            } catch (IOException ioex) {
                logger.error("could not close byte array output stream", ioex);
            }
        }
    }

    // Same frame layout with a payload holding only the certificate hashes, so it has no
    // timestamp.
    private byte[] createAppPushMessageCertificate(String pushToken) {

        logger.debug("createAppPushMessageCertificate()");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            byteStream.write(COMMAND_TYPE_PUSH);

            byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);

            // write token length
            int tokenLength = tokenBytes.length;
            byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
            byteStream.write((byte) (tokenLength & 0xff));

            // write token
            byteStream.write(tokenBytes);

            Object[] param = new Object[MAX_PARAM];
            param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
            // Only index 9 is referenced; the other nine slots stay null and are ignored.
            String pushMessage = new MessageFormat(APNS_CERTIFICATE_HASH_PUSH_MESSAGE).format(param);

            byte[] pushMessageBytes = pushMessage.getBytes();

            // write push message length
            int pushMessageLength = pushMessageBytes.length;
            byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
            byteStream.write((byte) (pushMessageLength & 0xff));

            // write push message
            byteStream.write(pushMessageBytes);

            return byteStream.toByteArray();

        } catch (IOException ioex) {
            logger.error("could not create app apns push notification message", ioex);
            return null;
        } finally {
            try {
                byteStream.close();
            } catch (IOException ioex) {
                logger.error("could not close byte array output stream", ioex);
            }
        }
    }

    // Replaces & first, so the & added by &lt; and &gt; is not escaped again: "A&B<C" becomes
    // "A&amp;B&lt;C". Quotes stay as they are, which element text allows. Null stays null, and
    // MessageFormat then writes "null" into the Account element.
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Milliseconds since the epoch as a decimal string, which does not depend on the time zone. It
    // is returned as a String so MessageFormat applies no number grouping.
    private String getUTCTimestamp() {
        return Long.toString(new Date().getTime());
    }
}
