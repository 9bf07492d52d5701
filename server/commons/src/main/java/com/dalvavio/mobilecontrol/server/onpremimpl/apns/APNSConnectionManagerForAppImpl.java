/*
 * Sends push notifications to an iOS app by POSTing them to a configured HTTP endpoint. Each
 * public send method reads the device's APNS token, renders one of five JSON payloads from a
 * MessageFormat template, and packs token and payload into a length-prefixed binary frame.
 * sendAppPushNotification Base64-encodes that frame, places it with the customer account and
 * device UDID in a small XML document, and sends it. Every outcome, including failures, comes back
 * as an AppApnsResult value rather than an exception. The injected configuration supplies the
 * endpoint URL, server identity headers and certificate hashes, and the injected factory opens the
 * connection.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.apns;

import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForApp;
import com.dalvavio.mobilecontrol.server.commons.apns.AppApnsResult;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.StringUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * A single instance serves the whole application, so nothing per call is kept in fields; each call
 * builds its own param array and its own MessageFormat, which matters because MessageFormat
 * instances are not thread-safe.
 */
@ApplicationScoped
@Interceptors({DebugMethodCallInterceptor.class})
public class APNSConnectionManagerForAppImpl implements APNSConnectionManagerForApp {

  private static final Logger LOGGER = Logger.getLogger(APNSConnectionManagerForAppImpl.class);

  // Values for the APNS "loc-key", which the app looks up in its own localized strings to produce
  // the alert text shown to the user.
  private static final String APNS_LOC_KEY_TEXT_MESSAGE = "TXT";
  private static final String APNS_LOC_KEY_NOW_COMPLIANT_MESSAGE = "NOW_COMPLIANT";
  private static final String APNS_LOC_KEY_NOW_NONCOMPLIANT_MESSAGE = "NOW_NONCOMPLIANT";
  // Short keys of the custom fields placed next to "aps" in the JSON payload; the app reads these
  // names, so the keys must stay in step with it.
  private static final String APNS_KEY_TIMESTAMP = "ts";
  private static final String APNS_KEY_MESSAGE = "msg";
  private static final String APNS_KEY_COMMAND = "cmd";
  private static final String APNS_KEY_TRANSITIONREF = "tref";
  private static final String APNS_KEY_COMMANDREF = "cref";
  private static final String APNS_KEY_CERTIFICATE_HASH = "ch";
  private static final String APS_PUSH_COMMAND = "aps";

  // Written as the first byte of every binary frame built by the create methods below.
  private static final byte COMMAND_TYPE_PUSH = 0;
  // Indices 0 to 3 fill the XML envelope and 4 to 9 fill the JSON templates, which concatenate
  // these ints into placeholders, so "{" + PARAM_TEXT_MESSAGE + "}" becomes "{5}"; each param
  // array is sized MAX_PARAM so that index 9 fits.
  private static final int MAX_PARAM = 10;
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

  // Envelope sent to the endpoint: {0}.{1} forms the account from customer id and escaped customer
  // name, {2} is the UDID and {3} the Base64 frame.
  private static final String APNS_XML =
          "<?xml version=\"1.0\"?>\n"
          + "<smsdc>\n"
          + "<header>\n"
          + "<Account>{0}.{1}</Account>\n"
          + "</header>\n"
          + "<apns>\n"
          + "<AdC>{2}</AdC>\n"
          + "<aMsg>{3}</aMsg>\n"
          + "</apns>\n"
          + "</smsdc>\n";

  // In MessageFormat a quoted '{' or '}' is a literal brace while an unquoted {n} is a
  // placeholder, so this renders as
  // {"aps":{"alert":{"loc-key":"TXT"},"sound":"default"},"msg":"<text>","ts":"<millis>","ch":"<hashes>"}.
  private static final String APNS_TEXT_PUSH_MESSAGE =
          "'{'"
          + "\"" + APS_PUSH_COMMAND + "\":'{'\"alert\":'{'\"loc-key\":\"" + APNS_LOC_KEY_TEXT_MESSAGE + "\"'}',\"sound\":\"default\"'}',"
          + "\"" + APNS_KEY_MESSAGE + "\":\"{" + PARAM_TEXT_MESSAGE + "}\","
          + "\"" + APNS_KEY_TIMESTAMP + "\":\"{" + PARAM_UTC_TIMESTAMP + "}\","
          + "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\""
          + "'}'";

  // Same shape as the text message minus the "msg" field, with the NOW_COMPLIANT localization key.
  private static final String APNS_NOW_COMPLIANT_PUSH_MESSAGE =
          "'{'"
          + "\"" + APS_PUSH_COMMAND + "\":'{'\"alert\":'{'\"loc-key\":\"" + APNS_LOC_KEY_NOW_COMPLIANT_MESSAGE + "\"'}',\"sound\":\"default\"'}',"
          + "\"" + APNS_KEY_TIMESTAMP + "\":\"{" + PARAM_UTC_TIMESTAMP + "}\","
          + "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\""
          + "'}'";

  // Like the compliant message, but the alert also names "View" as its action-loc-key, which in
  // APNS sets the title of the alert's action button.
  private static final String APNS_NOW_NONCOMPLIANT_PUSH_MESSAGE =
          "'{'"
          + "\"" + APS_PUSH_COMMAND + "\":'{'\"alert\":'{'\"action-loc-key\":\"View\",\"loc-key\":\"" + APNS_LOC_KEY_NOW_NONCOMPLIANT_MESSAGE + "\"'}',\"sound\":\"default\"'}',"
          + "\"" + APNS_KEY_TIMESTAMP + "\":\"{" + PARAM_UTC_TIMESTAMP + "}\","
          + "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\""
          + "'}'";

  // "content-available":1 with no alert makes this a background push that shows nothing to the
  // user; the app receives the command and both references as strings.
  private static final String APNS_SILENT_COMMAND_PUSH_MESSAGE = "'{'"
          + "\"" + APS_PUSH_COMMAND + "\":'{'\"content-available\":1'}',"
          + "\"" + APNS_KEY_COMMAND + "\":\"{" + PARAM_COMMAND + "}\","
          + "\"" + APNS_KEY_TRANSITIONREF + "\":\"{" + PARAM_TRANSITIONREF + "}\","
          + "\"" + APNS_KEY_COMMANDREF + "\":\"{" + PARAM_COMMANDREF + "}\","
          + "\"" + APNS_KEY_TIMESTAMP + "\":\"{" + PARAM_UTC_TIMESTAMP + "}\","
          + "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\""
          + "'}'";

  // Smallest background push, carrying only the server certificate hashes and no timestamp.
  private static final String APNS_CERTIFICATE_HASH_PUSH_MESSAGE = "'{'"
          + "\"" + APS_PUSH_COMMAND + "\":'{'\"content-available\":1'}',"
          + "\"" + APNS_KEY_CERTIFICATE_HASH + "\":\"{" + PARAM_CERTIFICATE_HASH + "}\""
          + "'}'";

  // Provides the endpoint URL, the FQDN and version headers, and the certificate hashes put into
  // every payload.
  @Inject
  private MdmSystemConfiguration config;

  @Inject
  private HttpConnectionFactory httpConnectionFactory;

  // All five public methods share one pattern: the token is checked before anything else, so a
  // device without a token yields noDeviceAppApnsToken even when no endpoint URL is configured.
  @Override
  public AppApnsResult sendMessageNotification(Device device) {
    String pushToken = getPushToken(device);
    if (pushToken != null && !pushToken.isEmpty()) {
      return sendAppPushNotification(device, createAppPushNotificationTextMessage(pushToken));
    }
    this.LOGGER.info("cannot send ios app apns message, because " + device
                     + " has no apns device token");
    return AppApnsResult.noDeviceAppApnsToken;
  }

  // Same flow as sendMessageNotification, differing only in the payload template.
  @Override
  public AppApnsResult sendNowNonCompliantPushNotification(Device device) {
    String pushToken = getPushToken(device);
    if (pushToken != null && !pushToken.isEmpty()) {
      return sendAppPushNotification(device, createAppPushNotificationNowNonCompliantMessage(pushToken));
    }
    this.LOGGER.info("cannot send ios app apns message, because " + device
                     + " has no apns device token");
    return AppApnsResult.noDeviceAppApnsToken;
  }

  @Override
  public AppApnsResult sendNowCompliantPushNotification(Device device) {
    String pushToken = getPushToken(device);
    if (pushToken != null && !pushToken.isEmpty()) {
      return sendAppPushNotification(device, createAppPushNotificationNowCompliantMessage(pushToken));
    }
    this.LOGGER.info("cannot send ios app apns message, because " + device
                     + " has no apns device token");
    return AppApnsResult.noDeviceAppApnsToken;
  }

  // A null transitionRef or commandRef does not stop the send; it arrives in the payload as the
  // string "null".
  @Override
  public AppApnsResult sendSilentCommandPushNotification(Device device, String command, Long transitionRef, Long commandRef) {
    String pushToken = getPushToken(device);
    if (pushToken != null && !pushToken.isEmpty()) {
      return sendAppPushNotification(device, createAppPushNotificationSilentCommandMessage(pushToken, command, transitionRef, commandRef));
    }
    this.LOGGER.info("cannot send ios app apns message, because " + device
                     + " has no apns device token");
    return AppApnsResult.noDeviceAppApnsToken;
  }

  // Sends the current certificate hashes without any visible alert.
  @Override
  public AppApnsResult sendCertificateHashNotification(Device device) {
    String pushToken = getPushToken(device);
    if (pushToken != null && !pushToken.isEmpty()) {
      return sendAppPushNotification(device, createAppPushMessageCertificate(pushToken));
    }
    this.LOGGER.info("cannot send ios app apns message, because " + device
                     + " has no apns device token");
    return AppApnsResult.noDeviceAppApnsToken;
  }

  // The device property holding the app's APNS token; other apps keep theirs under their own prefix.
  protected String getPushToken(Device device) {
    return device.getPropertyValue("APNS Device Token");
  }

  private AppApnsResult sendAppPushNotification(Device device, byte[] pushNotification) {

    this.LOGGER.debug("sendAppPushNotification()");
    // An unset or empty URL ends the call with noAppApnsData before any connection is opened.
    String apnsUrl = this.config.getCoreAppApplePushServerUrl();
    if (apnsUrl != null && !apnsUrl.isEmpty()) {
      String udid = device.getPropertyValue("UDID");
      // The XML always gets a non-empty UDID; a device lacking one is sent with the literal
      // "not_available".
      if (udid == null || udid.isEmpty()) {
        this.LOGGER.debug(device + " has no udid, using placeholder");
        udid = "not_available";
      }
      BufferedWriter bufferedOutWriter = null;
      try {
        String data = null;
        Object[] param = new Object[MAX_PARAM];
        // A device whose group or customer is missing throws here, and the catch below turns that
        // into connectionFailed.
        final Customer cutomer = device.getDeviceGroup().getCustomer();
        param[PARAM_CUSTOMER_ID] = cutomer.getCustomerId();
        // The name is escaped because it lands inside the XML; "A&B <x>" becomes "A&amp;B
        // &lt;x&gt;".
        param[PARAM_CUSTOMER_NAME] = escapeXml(cutomer.getName());
        param[PARAM_TOKEN] = udid;
        // The frame holds raw bytes, such as the zero command byte, that cannot appear as XML
        // text, so it is carried as Base64.
        param[PARAM_PUSH_MESSAGE] = Base64.encodeBase64String(pushNotification);
        final MessageFormat xmlFormat = new MessageFormat(APNS_XML);
        data = xmlFormat.format(param);

        // The URL and the two name strings are passed to the injected factory, which decides how
        // the connection is set up.
        final HttpURLConnection conn = this.httpConnectionFactory.openHttpConnection(apnsUrl, false, "push.relay.example (dialogs certificate authority)", "CN=push.relay.example");
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        // A 3xx reply is not followed, so it reaches the status check below as a non-200 code and
        // yields connectionFailed.
        conn.setInstanceFollowRedirects(false);

        conn.setAllowUserInteraction(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Content-Type", "text/xml");
        // Tells the endpoint which server sent the push and which version it runs.
        conn.setRequestProperty("X-Dalvavio-MC-Server", this.config.getCoreServerFqdn());
        conn.setRequestProperty("X-Dalvavio-MC-Server-Version", MdmSystemConfiguration.getSmcVersion());
        conn.setRequestMethod("POST");

        conn.connect();

        // The XML declaration names no encoding, which XML reads as UTF-8, so the body is written
        // as UTF-8 to match.
        bufferedOutWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));

        // write xml data to the connection
        bufferedOutWriter.write(data);
        // The body has to be flushed before the response code is read; once HttpURLConnection
        // reads the response, no more output can be written.
        bufferedOutWriter.flush();

        // Reading the code sends the request and waits for the reply; it throws on I/O failure,
        // which the catch handles.
        final int httpStatusCode = conn.getResponseCode();

        // Any status other than 200, including other 2xx codes, counts as a failure.
        if (httpStatusCode != HttpURLConnection.HTTP_OK) {
          conn.disconnect();
          this.LOGGER.error("Could not send app apns push notification, status code = \"" + httpStatusCode
                            + "\"");
          return AppApnsResult.connectionFailed;
        }
        conn.disconnect();
      } catch (Exception e) {
        // Catches every exception, including runtime ones from missing data, so callers only ever
        // see a result value.
        this.LOGGER.error("Could not send app apns push notification for " + device, e);
        return AppApnsResult.connectionFailed;
      } finally {
        // Runs before each return inside the try as well, so the writer is closed on success, on a
        // bad status and on an exception.
        if (bufferedOutWriter != null) {
          try {
            bufferedOutWriter.close();
          } catch (IOException e) {
            this.LOGGER.warn("could not close app apns output stream", e);
          }
        }
      }
      // Success means only that the endpoint answered 200; the response body is never read.
      return AppApnsResult.successful;
    } else {
      this.LOGGER.info("cannot send ios app apns message because app apns url is not set");
      return AppApnsResult.noAppApnsData;
    }
  }

  // Frame layout: one command byte, a two-byte big-endian token length, the token bytes, a
  // two-byte big-endian payload length, then the UTF-8 payload; a 32-byte token and a 300-byte
  // payload give 00 | 00 20 | token | 01 2C | payload, 337 bytes in all.
  private byte[] createAppPushNotificationTextMessage(String pushToken) {

    this.LOGGER.debug("createAppPushNotificationTextMessage()");

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    try {
      byteStream.write(COMMAND_TYPE_PUSH);

      // The length written below is that of the converted bytes, not of the token string.
      byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);
      int tokenLength = tokenBytes.length;
      // High byte first: 300 is 0x012C, so 0x01 is written and then 0x2C; only the low 16 bits of
      // the length reach the frame.
      byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
      byteStream.write((byte) (tokenLength & 0xff));
      byteStream.write(tokenBytes);

      Object[] param = new Object[MAX_PARAM];
      param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
      // Fixed text for the "msg" field; the alert shown to the user comes from the loc-key
      // instead.
      param[PARAM_TEXT_MESSAGE] = "New Message available";
      param[PARAM_UTC_TIMESTAMP] = getUTCTimestamp();
      String pushMessage =
              new MessageFormat(APNS_TEXT_PUSH_MESSAGE).format(param);

      // The prefix counts UTF-8 bytes rather than characters, so a multi-byte character in the
      // hashes or text adds more than one to the length.
      byte[] pushMessageBytes = pushMessage.getBytes(StandardCharsets.UTF_8);
      int pushMessageLength = pushMessageBytes.length;
      byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
      byteStream.write((byte) (pushMessageLength & 0xff));
      byteStream.write(pushMessageBytes);

      return byteStream.toByteArray();
    } catch (IOException e) {
      // ByteArrayOutputStream.write(byte[]) comes from OutputStream and declares IOException, so
      // the catch is needed; if it fires, execution falls through to return null.
      this.LOGGER.error("could not create app apns push notification message", e);
    } finally {
      try {
        byteStream.close();
      } catch (IOException e) {
        this.LOGGER.error("could not close byte array output stream", e);
      }
    }
    // Reached only after an IOException; a successful build returns from inside the try.
    return null;
  }

  // Same frame layout as the text message; the template has no "msg" placeholder, so index 5 is
  // left null and unused.
  private byte[] createAppPushNotificationNowCompliantMessage(String pushToken) {

    this.LOGGER.debug("createAppPushNotificationNowCompliantMessage()");

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    try {
      byteStream.write(COMMAND_TYPE_PUSH);

      byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);
      int tokenLength = tokenBytes.length;
      byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
      byteStream.write((byte) (tokenLength & 0xff));
      byteStream.write(tokenBytes);

      Object[] param = new Object[MAX_PARAM];
      param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
      param[PARAM_UTC_TIMESTAMP] = getUTCTimestamp();
      String pushMessage =
              new MessageFormat(APNS_NOW_COMPLIANT_PUSH_MESSAGE).format(param);

      byte[] pushMessageBytes = pushMessage.getBytes(StandardCharsets.UTF_8);
      int pushMessageLength = pushMessageBytes.length;
      byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
      byteStream.write((byte) (pushMessageLength & 0xff));
      byteStream.write(pushMessageBytes);

      return byteStream.toByteArray();
    } catch (IOException e) {
      this.LOGGER.error("could not create app apns push notification message", e);
    } finally {
      try {
        byteStream.close();
      } catch (IOException e) {
        this.LOGGER.error("could not close byte array output stream", e);
      }
    }
    return null;
  }

  // Same frame layout, rendered with the non-compliant template.
  private byte[] createAppPushNotificationNowNonCompliantMessage(String pushToken) {

    this.LOGGER.debug("createAppPushNotificationNowNonCompliantMessage()");

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    try {
      byteStream.write(COMMAND_TYPE_PUSH);

      byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);
      int tokenLength = tokenBytes.length;
      byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
      byteStream.write((byte) (tokenLength & 0xff));
      byteStream.write(tokenBytes);

      Object[] param = new Object[MAX_PARAM];
      param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
      param[PARAM_UTC_TIMESTAMP] = getUTCTimestamp();
      String pushMessage =
              new MessageFormat(APNS_NOW_NONCOMPLIANT_PUSH_MESSAGE).format(param);

      byte[] pushMessageBytes = pushMessage.getBytes(StandardCharsets.UTF_8);
      int pushMessageLength = pushMessageBytes.length;
      byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
      byteStream.write((byte) (pushMessageLength & 0xff));
      byteStream.write(pushMessageBytes);

      return byteStream.toByteArray();
    } catch (IOException e) {
      this.LOGGER.error("could not create app apns push notification message", e);
    } finally {
      try {
        byteStream.close();
      } catch (IOException e) {
        this.LOGGER.error("could not close byte array output stream", e);
      }
    }
    return null;
  }

  // Same frame layout; the command goes into the JSON exactly as passed, while the references pass
  // through String.valueOf, so null becomes "null".
  private byte[] createAppPushNotificationSilentCommandMessage(String pushToken, String command, Long transitionRef, Long commandRef) {

    this.LOGGER.debug("createAppPushNotificationSilentCommandMessage()");

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    try {
      byteStream.write(COMMAND_TYPE_PUSH);

      byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);
      int tokenLength = tokenBytes.length;
      byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
      byteStream.write((byte) (tokenLength & 0xff));
      byteStream.write(tokenBytes);

      Object[] param = new Object[MAX_PARAM];
      param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
      param[PARAM_COMMAND] = command;
      // String.valueOf gives plain digits; a Long handed straight to MessageFormat would be
      // formatted with locale grouping, such as 1,234.
      param[PARAM_TRANSITIONREF] = String.valueOf(transitionRef);
      param[PARAM_COMMANDREF] = String.valueOf(commandRef);
      param[PARAM_UTC_TIMESTAMP] = getUTCTimestamp();
      String pushMessage =
              new MessageFormat(APNS_SILENT_COMMAND_PUSH_MESSAGE).format(param);

      byte[] pushMessageBytes = pushMessage.getBytes(StandardCharsets.UTF_8);
      int pushMessageLength = pushMessageBytes.length;
      byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
      byteStream.write((byte) (pushMessageLength & 0xff));
      byteStream.write(pushMessageBytes);

      return byteStream.toByteArray();
    } catch (IOException e) {
      this.LOGGER.error("could not create app apns push notification message", e);
    } finally {
      try {
        byteStream.close();
      } catch (IOException e) {
        this.LOGGER.error("could not close byte array output stream", e);
      }
    }
    return null;
  }

  // Same frame layout; only index 9 is filled because the template uses no timestamp.
  private byte[] createAppPushMessageCertificate(String pushToken) {

    this.LOGGER.debug("createAppPushMessageCertificate()");

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    try {
      byteStream.write(COMMAND_TYPE_PUSH);

      byte[] tokenBytes = StringUtils.hexStringToByteArray(pushToken);
      int tokenLength = tokenBytes.length;
      byteStream.write((byte) ((tokenLength & 0xff00) >> 8));
      byteStream.write((byte) (tokenLength & 0xff));
      byteStream.write(tokenBytes);

      Object[] param = new Object[MAX_PARAM];
      param[PARAM_CERTIFICATE_HASH] = this.config.getCoreServerSSLCertificateHashes();
      String pushMessage =
              new MessageFormat(APNS_CERTIFICATE_HASH_PUSH_MESSAGE).format(param);

      byte[] pushMessageBytes = pushMessage.getBytes(StandardCharsets.UTF_8);
      int pushMessageLength = pushMessageBytes.length;
      byteStream.write((byte) ((pushMessageLength & 0xff00) >> 8));
      byteStream.write((byte) (pushMessageLength & 0xff));
      byteStream.write(pushMessageBytes);

      return byteStream.toByteArray();
    } catch (IOException e) {
      this.LOGGER.error("could not create app apns push notification message", e);
    } finally {
      try {
        byteStream.close();
      } catch (IOException e) {
        this.LOGGER.error("could not close byte array output stream", e);
      }
    }
    return null;
  }

  // Escapes only &, < and >, which is enough for text between tags such as <Account>; null passes
  // through and MessageFormat later prints it as "null".
  private static String escapeXml(String value) {
    if (value == null) {
      return null;
    }
    // & is replaced first so that the & in the "&lt;" and "&gt;" added afterwards is not escaped a
    // second time.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  // Milliseconds since the Unix epoch as a decimal string; epoch time has no time zone, which
  // makes it a UTC value.
  private String getUTCTimestamp() {
    Date date = new Date();
    return Long.toString(date.getTime());
  }
}
