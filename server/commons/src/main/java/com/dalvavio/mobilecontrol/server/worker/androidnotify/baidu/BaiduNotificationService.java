/*
 * Sends a sync command to one Android device over Baidu push by POSTing a JSON message to the
 * configured service URL, and maps the outcome to an AndroidNotificationResult. sendSyncCommand
 * validates the configuration and the device channel ID, builds the message, performs the POST,
 * checks the HTTP status, then parses the body through readResponse. Every failure is logged and
 * fired as a HIGH-severity ErrorEvent with a fresh random error id before its result code is
 * returned. config, errorEvents and httpConnectionFactory are inherited from
 * AbstractNotificationService.
 */
package com.dalvavio.mobilecontrol.server.worker.androidnotify.baidu;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.worker.androidnotify.AbstractNotificationService;
import com.dalvavio.mobilecontrol.server.androidnotify.baidu.BaiduPushResponse;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.androidnotify.baidu.request.BaiduMessageBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import javax.enterprise.context.ApplicationScoped;
import javax.interceptor.Interceptors;
import javax.json.stream.JsonParsingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class BaiduNotificationService extends AbstractNotificationService {
   private static final long serialVersionUID = 4538493257782424367L;

   protected Logger LOGGER = Logger.getLogger(BaiduNotificationService.class);

   /**
    * Request header that names the sending server; its value is the configured server FQDN.
    */
   public static final String HEADER_SMC_SERVER = "X-Dalvavio-MC-Server";

   @Override
   public AndroidNotificationResult sendSyncCommand(Device device, String appIdentifier,
                                                    String messageId, Long messageTimestamp) {

      // These three checks repeat AndroidNotificationService's availability test, so a direct
      // caller with incomplete settings still gets NO_SERVICE_DATA instead of a failed request.
      String url = config.getCoreBaiduPushServiceUrl();
      if (StringUtils.isEmpty(url)) {
         String errid = UUID.randomUUID().toString();
         String msg = "could not send baidu push message to " + device
                      + ", because server configuration is incomplete (service url is missing)";
         LOGGER.error(msg);
         errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH,
               msg, ErrorEvent.ErrorCategory.GCM, errid));

         return AndroidNotificationResult.NO_SERVICE_DATA;
      }

      String apiKey = config.getCoreBaiduPushApiKey();
      if (StringUtils.isEmpty(apiKey)) {
         String errid = UUID.randomUUID().toString();
         String msg = "could not send baidu push message to " + device
                      + ", because server configuration is incomplete (api key is missing)";
         LOGGER.error(msg);
         errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH,
               msg, ErrorEvent.ErrorCategory.GCM, errid));

         return AndroidNotificationResult.NO_SERVICE_DATA;
      }

      // Must be the same property key that AndroidNotificationService reads, or the two checks
      // disagree.
      String channelId = device.getPropertyValue(appIdentifier + "Baidu Push Channel ID");
      if (StringUtils.isEmpty(channelId)) {
         String errid = UUID.randomUUID().toString();
         String msg = "could not send baidu push message to " + device
                      + ", because device has no baidu channel id";
         LOGGER.error(msg);
         errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH,
               msg, ErrorEvent.ErrorCategory.GCM, errid));

         return AndroidNotificationResult.NO_SERVICE_DATA;
      }

      BaiduMessageBuilder messageBuilder = new BaiduMessageBuilder();
      messageBuilder.apiKey(apiKey);
      messageBuilder.channelId(channelId);
      // "cmd" selects the sync command and "ts" carries the caller's timestamp, the same one used
      // for the GCM send.
      messageBuilder.addMessageData("cmd", "sync");
      messageBuilder.addMessageData("ts", messageTimestamp);

      // Certificate hashes are added under "ch" only when configured; an empty setting leaves the
      // key out instead of sending an empty value.
      String certHashes = config.getCoreServerSSLCertificateHashes();
      if (StringUtils.isNotEmpty(certHashes)) {
         messageBuilder.addMessageData("ch", certHashes);
      }

      // Declared outside the try so the finally block can close whatever was opened; closeQuietly
      // accepts null, which covers failures before either stream exists.
      InputStream in = null;
      OutputStream out = null;

      try {
         HttpURLConnection connection =
               httpConnectionFactory.openHttpConnection(url,
                                                        false,
                                                        "push-gateway.example (dialogs certificate authority)",
                                                        "CN=push-gateway.example");

         // Redirects are not followed, so a 3xx answer shows up below as a non-200 status and
         // yields SERVICE_ERROR. Caches are off so every push is a fresh request.
         connection.setDoOutput(true);
         connection.setDoInput(true);
         connection.setUseCaches(false);
         connection.setDefaultUseCaches(false);
         connection.setInstanceFollowRedirects(false);

         connection.setRequestMethod("POST");
         connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
         connection.setRequestProperty(HEADER_SMC_SERVER, config.getCoreServerFqdn());

         out = connection.getOutputStream();
         // The body must be fully written before getResponseCode, which sends the request and
         // waits for the status line.
         out.write(messageBuilder.buildBaiduMessageJson().getBytes(StandardCharsets.UTF_8));

         int status = connection.getResponseCode();
         // Any status other than 200 is treated as a service error without reading the body,
         // including other 2xx codes such as 204.
         if (HttpURLConnection.HTTP_OK != status) {
            String errid = UUID.randomUUID().toString();
            String msg = "could not send baidu push notification, received status code " +
                         status + " from services gateway";
            LOGGER.error(msg);
            errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH,
                  msg, ErrorEvent.ErrorCategory.GCM, errid));

            return AndroidNotificationResult.SERVICE_ERROR;
         }

         in = connection.getInputStream();
         BaiduPushResponse baiduResponse = readResponse(in);
         // A 200 response still counts as failed unless the parsed response carries both a send
         // time and a message id.
         if (null == baiduResponse.getSendTime() || null == baiduResponse.getMessageId()) {
            String errid = UUID.randomUUID().toString();
            String msg = "failed to send baidu push notification, " + baiduResponse;
            LOGGER.error(msg);
            errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH,
                  msg, ErrorEvent.ErrorCategory.GCM, errid));

            return AndroidNotificationResult.SERVICE_ERROR;
         }

         LOGGER.info("baidu push notfication for " + device + " successful");
         return AndroidNotificationResult.SUCCESSFUL;

      } catch (JsonParsingException e) {
         String errid = UUID.randomUUID().toString();
         String msg = "could not read baidu response";
         LOGGER.error(String.format("%s: %s", msg, e.getMessage()));
         LOGGER.debug("Stacktrace of caught error", e);
         errorEvents.fire(new ErrorEvent(e, new Date(), null, null, device, ErrorEvent.Severity.HIGH,
               msg, ErrorEvent.ErrorCategory.GCM, errid));

         return AndroidNotificationResult.INTERNAL_ERROR;
      } catch (HttpConnectionException | IOException e) {
         String errid = UUID.randomUUID().toString();
         String msg = "could not connect to baidu push service";
         LOGGER.error(String.format("%s: %s", msg, e.getMessage()));
         LOGGER.debug("Stacktrace of caught error", e);
         errorEvents.fire(new ErrorEvent(e, new Date(), null, null, device, ErrorEvent.Severity.HIGH,
               msg, ErrorEvent.ErrorCategory.GCM, errid));

         return AndroidNotificationResult.CONNECTION_FAILED;
      } finally {
         // Runs on every path, including the early returns inside the try.
         IOUtils.closeQuietly(out);
         IOUtils.closeQuietly(in);
      }
   }

   /**
    * Read a {@link BaiduPushResponse} object from a JSON in an {@link InputStream} and create
    * the associated {@link BaiduPushResponse} object.
    *
    * @param in the InputStream
    * @return {@link BaiduPushResponse} object
    * @see BaiduPushResponse
    */
   protected BaiduPushResponse readResponse(InputStream in) throws JsonParsingException {
      LOGGER.debug("readResponse()");

      // A new ObjectMapper is made on each call. Every exception, checked or not, is rethrown as
      // JsonParsingException with no parse location, so callers handle one exception type.
      try {
         final ObjectMapper om = new ObjectMapper();
         return om.readValue(in, BaiduPushResponse.class);
      } catch (Exception e) {
         throw new JsonParsingException("could not read baidu response object", e, null);
      }
   }
}
