/*
 * Sends one "sync" push message to an Android device through the GCM HTTP endpoint and turns the
 * outcome into an AndroidNotificationResult. The server key comes from the configuration and the
 * registration id from a device property; if either is missing, an error event is fired and no
 * request is made. Otherwise the JSON message is POSTed with the server key, and on HTTP 200 the
 * body is parsed by readGCMResponse. The parsed result can write a canonical registration id or a
 * re-registration flag back onto the device. Other statuses, connection failures and parse
 * failures fire a HIGH GCM error event and each map to their own result.
 */
package com.dalvavio.mobilecontrol.server.worker.androidnotify.gcm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.worker.androidnotify.AbstractNotificationService;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.androidnotify.gcm.request.GCMMessageBuilder;
import com.dalvavio.mobilecontrol.server.androidnotify.gcm.GCMResult;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent.ErrorCategory;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent.Severity;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.UUID;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.json.stream.JsonParsingException;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;

/**
 * Service to send messages to GCM.
 */
@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class GCMNotificationService extends AbstractNotificationService {

  private static final long serialVersionUID = 4780442309920898943L;

  private static final String GCM_ENDPOINT_URL = "https://gcm-http.googleapis.com/gcm/send";

  private static final String ERROR_MISMATCH_SENDER_ID = "MismatchSenderId";

  private static final String ERROR_INVALID_REGISTRATION = "InvalidRegistration";

  private static final Logger LOGGER = Logger.getLogger(GCMNotificationService.class);

  /**
   * The second argument prefixes the device property names that are read and written, and the
   * third becomes the GCM collapse key, so GCM may deliver only the latest pending message with
   * the same id.
   */
  @Override
  public AndroidNotificationResult sendSyncCommand(Device device, String appIdentifier, String messageId, Long messageTimestamp) {
    String serverKey = config.getCoreGCMServerKey();
    // A null or empty key stops the send for every device before anything device specific is read,
    // so no HTTP request is made and NO_SERVICE_DATA is returned.
    if (serverKey == null || serverKey.length() == 0) {
      // Each error event gets a fresh random id, so separate failures for the same device can be
      // told apart.
      String errid = UUID.randomUUID().toString();
      String msg = "cannot send gcm message to " + device + ", because gcm server key is unknown";
      LOGGER.error(msg);
      errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, Severity.HIGH, msg, ErrorCategory.GCM, errid));

      return AndroidNotificationResult.NO_SERVICE_DATA;
    }

    // The property name is the prefix followed directly by "GCM Registration ID", e.g. prefix "p."
    // reads "p.GCM Registration ID"; the same name is written at the canonical id update below.
    String gcmRegistrationId = device.getPropertyValue(appIdentifier + "GCM Registration ID");
    if (gcmRegistrationId == null || gcmRegistrationId.isEmpty()) {
      String errid = UUID.randomUUID().toString();
      String msg = "could not send gcm message to " + device + ", because device has no gcm registration id";
      LOGGER.error(msg);
      errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, Severity.HIGH, msg, ErrorCategory.GCM, errid));
      return AndroidNotificationResult.NO_SERVICE_DATA;
    }

    final GCMMessageBuilder messageBuilder = new GCMMessageBuilder();
    messageBuilder.to(gcmRegistrationId);
    // These literals equal CMD_KEY, CMD_SYNC and MSG_TIMESTAMP_KEY of the base class, so the
    // device reads the command under "cmd" and the timestamp under "ts".
    messageBuilder.addData("cmd", "sync");
    messageBuilder.addData("ts", messageTimestamp);
    messageBuilder.collapseKey(messageId);

    String httpxcertHashes = config.getCoreServerSSLCertificateHashes();
    // The certificate hashes are added under "ch" only when configured; otherwise the message
    // carries just the command and timestamp.
    if (httpxcertHashes != null && !httpxcertHashes.isEmpty()) {
      messageBuilder.addData("ch", httpxcertHashes);
    }

    OutputStream out = null;
    InputStream in = null;
    try {
      // prepare connection
      HttpURLConnection conn = httpConnectionFactory.openHttpConnection(GCM_ENDPOINT_URL, false);
      // Output must be enabled before getOutputStream is called, or the JSON body cannot be
      // written for the POST.
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Authorization", "key=" + serverKey);

      // send message
      out = conn.getOutputStream();
      // The message JSON is encoded as UTF-8 to match the application/json content type set above.
      out.write(StringUtils.getBytesUtf8(messageBuilder.buildGCMMessageJson()));

      // read result
      int respCode = conn.getResponseCode();

      // Only a 200 reply carries per-message results; a 200 does not by itself mean delivery,
      // which is decided by the success count below.
      if (respCode == HttpURLConnection.HTTP_OK) {
        LOGGER.debug("gcm message successfully send to gcm service, reading response");
        // sending ok, read response
        in = conn.getInputStream();

        GCMResult result = readGCMResponse(in);
        LOGGER.debug("result is " + result);

        // The message targets a single registration id, so a canonical count of 1 refers to the
        // first result entry. Its new id replaces the stored one, so later sends use it.
        if (result.getCanonicalIds() == 1) {
          LOGGER.info("update gcm registration id for " + device);

          // store the canonical registration id
          String newRegId = result.getResults().get(0).getRegistrationId();
          device.setProperty(appIdentifier + "GCM Registration ID", newRegId, DevicePropertyType.device);
        }

        // handle the result
        if (result.getSuccess() == 1) {
          LOGGER.info("gcm notfication for " + device + " successful");
          return AndroidNotificationResult.SUCCESSFUL;

        } else {
          // With one target, a success count other than 1 means the only result entry holds the
          // error text.
          String error = result.getResults().get(0).getError();

          LOGGER.error("could not send GCM trigger to device \"" + device + "\", error is\"" + error + "\"");

          // The two errors are compared ignoring case; for them a server-typed flag "1" is set so
          // the device re-registers on its next sync, while any other error only fails this send.
          if (ERROR_MISMATCH_SENDER_ID.equalsIgnoreCase(error) || ERROR_INVALID_REGISTRATION.equalsIgnoreCase(error)) {
            LOGGER.info("device will be told to re-register GCM on next sync \"" + device + "\"");
            device.setProperty(appIdentifier + "GCM Re-registration needed", "1", DevicePropertyType.server);
          }

          return AndroidNotificationResult.NOTIFICATION_FAILED;
        }

      } else if (respCode == HttpURLConnection.HTTP_BAD_REQUEST) {
        // Both 400 and 401 end as INTERNAL_ERROR with the same event text, which includes the
        // status.
        String errid = UUID.randomUUID().toString();
        String msg = "gcm service replied status " + respCode + " for " + device;
        LOGGER.error(msg);
        errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, Severity.HIGH, msg, ErrorCategory.GCM, errid));

        return AndroidNotificationResult.INTERNAL_ERROR;

      } else if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        String errid = UUID.randomUUID().toString();
        String msg = "gcm service replied status " + respCode + " for " + device;
        LOGGER.error(msg);
        errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, Severity.HIGH, msg, ErrorCategory.GCM, errid));

        return AndroidNotificationResult.INTERNAL_ERROR;

      } else if (respCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {// server error
        // Any status of 500 or above, e.g. 503, gives SERVICE_ERROR; a status not matched above,
        // e.g. 302 or 404, reaches the last branch and gives CONNECTION_FAILED.
        String errid = UUID.randomUUID().toString();
        String msg = "could not send gcm message for " + device + ", result from gcm service is " + respCode;
        LOGGER.error(msg);
        errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, Severity.HIGH, msg, ErrorCategory.GCM, errid));

        return AndroidNotificationResult.SERVICE_ERROR;

      } else {
        String errid = UUID.randomUUID().toString();
        String msg = "gcm service replied unkown status " + respCode + " for " + device;
        LOGGER.error(msg);
        errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, Severity.HIGH, msg, ErrorCategory.GCM, errid));

        return AndroidNotificationResult.CONNECTION_FAILED;
      }

    } catch (JsonParsingException e) {
      // Raised only from readGCMResponse after a 200 reply, so the request went out but its result
      // is unknown; the cause is attached to the event.
      String errid = UUID.randomUUID().toString();
      String msg = "could not read gcm response";
      LOGGER.error(msg, e);
      errorEvents.fire(new ErrorEvent(e, new Date(), null, null, device, Severity.HIGH, msg, ErrorCategory.GCM, errid));
      return AndroidNotificationResult.INTERNAL_ERROR;

    } catch (HttpConnectionException | IOException e) {
      // Covers failures from opening the connection, writing the body or reading the status and
      // stream.
      String errid = UUID.randomUUID().toString();
      String msg = "could not connect to gcm service";
      LOGGER.error(msg, e);
      errorEvents.fire(new ErrorEvent(e, new Date(), null, null, device, Severity.HIGH, msg, ErrorCategory.GCM, errid));
      return AndroidNotificationResult.CONNECTION_FAILED;

    } finally {
      // Runs on every return inside the try, including the early ones; a stream that was never
      // opened is still null and is skipped by closeQuietly.
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Reads the response of the GCM service as input stream and parses it for a GCMResult object.
   * 
   * @param in
   *          Input stream to read from.
   * @return GCMResult object parsed from the given stream.
   * @throws JsonParsingException
   *           Thrown if the JSON stream could not be parsed into a GCMResult object.
   */
  protected GCMResult readGCMResponse(InputStream in) throws JsonParsingException {
    LOGGER.debug("readGcmResponse()");

    // A new Jackson mapper is made per call; any failure, including an I/O error while reading, is
    // rethrown as JsonParsingException with no location, which the caller turns into
    // INTERNAL_ERROR.
    try {
      ObjectMapper om = new ObjectMapper();
      return om.readValue(in, GCMResult.class);

    } catch (Exception e) {
      throw new JsonParsingException("could not read gcm response", e, null);
    }
  }
}
