/*
 * Sends a sync command to one Android device through the Baidu push gateway over HTTP and maps the
 * outcome to an AndroidNotificationResult. sendSyncCommand rechecks the configured service URL,
 * the API key and the device's channel ID, then builds a JSON message holding the command, the
 * timestamp and, if configured, the certificate hashes. It POSTs that message and checks both the
 * HTTP status and the parsed body. readResponse turns the body into a BaiduPushResponse. Every
 * failure path logs, fires an ErrorEvent tagged with a fresh random UUID and returns its own
 * result code, and both streams are closed in the finally block.
 */
package com.dalvavio.mobilecontrol.server.androidnotify.baidu;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.androidnotify.AbstractNotificationService;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.androidnotify.baidu.request.BaiduMessageBuilder;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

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

@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class BaiduNotificationService extends AbstractNotificationService {

	private static final long serialVersionUID = 4538493257782424367L;
	/**
	 * Sent on every request with the server's FQDN as its value, so the gateway can tell which
	 * server sent the message.
	 */
	public static final String HEADER_SMC_SERVER = "X-Dalvavio-MC-Server";
	
	@Inject
	protected Logger logger;

	/**
	 * Repeats the checks from AndroidNotificationService.isBaiduPushAvailable, so a direct call
	 * without that setup returns NO_SERVICE_DATA before any connection is opened.
	 */
	@Override
	public AndroidNotificationResult sendSyncCommand(final Device device, final String esid, final String cert,
			final Long timestamp) {

		// get baidu server data from system configuration
		final String baiduServiceUrl = config.getCoreBaiduPushServiceUrl();
		if (baiduServiceUrl == null || baiduServiceUrl.isEmpty()) {
			final String errid = UUID.randomUUID().toString();
			final String msg = "could not send baidu push message to " + device
					+ ", because server configuration is incomplete (service url is missing)";
			logger.error(msg);
			errorEvents.fire(new ErrorEvent(null, new Date(),
					null, null, device, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.GCM, errid));
			return AndroidNotificationResult.NO_SERVICE_DATA;
		}

		final String baiduApiKey = config.getCoreBaiduPushApiKey();
		if (baiduApiKey == null || baiduApiKey.isEmpty()) {
			final String errid = UUID.randomUUID().toString();
			final String msg = "could not send baidu push message to " + device
					+ ", because server configuration is incomplete (api key is missing)";
			logger.error(msg);
			errorEvents.fire(new ErrorEvent(null, new Date(),
					null, null, device, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.GCM, errid));
			return AndroidNotificationResult.NO_SERVICE_DATA;
		}

		// get device's baidu push channel id
		final String channelId = device
				.getPropertyValue(esid + "Baidu Push Channel ID");

		// The property name is esid followed by a fixed suffix, so esid "app1" looks up "app1Baidu
		// Push Channel ID".
		if (channelId == null || channelId.isEmpty()) {
			final String errid = UUID.randomUUID().toString();
			final String msg = "could not send baidu push message to " + device
					+ ", because device has no baidu channel id";
			logger.error(msg);
			errorEvents.fire(new ErrorEvent(null, new Date(),
					null, null, device, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.GCM, errid));
			return AndroidNotificationResult.NO_SERVICE_DATA;
		}

		final BaiduMessageBuilder messageBuilder = new BaiduMessageBuilder();
		messageBuilder.apiKey(baiduApiKey);
		messageBuilder.channelId(channelId);
		messageBuilder.addMessageData(CMD_KEY, CMD_SYNC);
		// AndroidNotificationService passes the same timestamp to the Baidu and GCM services, so
		// both pushes for one sync carry an identical ts value.
		messageBuilder.addMessageData(MSG_TIMESTAMP_KEY, timestamp);

		// Put cert hashes in data, if there are some

		final String certHashes = config.getCoreServerSSLCertificateHashes();

		// With no hashes configured, the message simply has no CERT_HASH_KEY entry.
		if (certHashes != null && !certHashes.isEmpty()) {

			messageBuilder.addMessageData(CERT_HASH_KEY, certHashes);
			
		}

		// Declared outside the try so the finally block can close them; they stay null if opening
		// the connection throws, which IOUtils.closeQuietly tolerates.
		OutputStream out = null;
		InputStream in = null;
		try {
			final HttpURLConnection conn = httpConnectionFactory.openHttpConnection(baiduServiceUrl, false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			// Redirects are not followed, so a 3xx reply reaches the status check below and counts
			// as a failure.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			conn.setRequestProperty(HEADER_SMC_SERVER, config.getCoreServerFqdn());
			
			out = conn.getOutputStream();
			// Encoded as UTF-8 to match the charset declared in the Content-Type header.
			out.write(StringUtils.getBytesUtf8(messageBuilder.buildBaiduMessageJson()));
			final int status = conn.getResponseCode();

			// Only 200 counts as success; 201 or 204 also return SERVICE_ERROR, and the body is
			// not read.
			if (HttpURLConnection.HTTP_OK != status) {
				final String errid = UUID.randomUUID().toString();
				final String msg = "could not send baidu push notification, received status code " + status
						+ " from services gateway";
				logger.error(msg);
				errorEvents.fire(new ErrorEvent(null, new Date(),
						null, null, device,
						ErrorEvent.Severity.HIGH, msg,
						ErrorEvent.ErrorCategory.GCM, errid));
				return AndroidNotificationResult.SERVICE_ERROR;
			}

			in = conn.getInputStream();
			final BaiduPushResponse response = readResponse(in);

			// Success needs both send_time and msg_id. A reply holding only error_code and
			// error_message, or an empty JSON object, leaves them null, and toString on the next
			// line puts those error fields into the log message.
			if (response.getSendTime() == null || response.getMessageId() == null) {
				final String errid = UUID.randomUUID().toString();
				final String msg = "failed to send baidu push notification, " + response;
				logger.error(msg);
				errorEvents.fire(new ErrorEvent(null, new Date(),
						null, null, device,
						ErrorEvent.Severity.HIGH, msg,
						ErrorEvent.ErrorCategory.GCM, errid));
				return AndroidNotificationResult.SERVICE_ERROR;
			}

			logger.info("baidu push notfication for " + device + " successful");

			return AndroidNotificationResult.SUCCESSFUL;
		} catch (final JsonParsingException e) {
			final String errid = UUID.randomUUID().toString();
			final String msg = "could not read baidu response";
			logger.error(msg, e);
			errorEvents.fire(new ErrorEvent(e, new Date(), null, null, device,
					ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.GCM, errid));
			return AndroidNotificationResult.INTERNAL_ERROR;
		} catch (HttpConnectionException | IOException e) {
			final String errid = UUID.randomUUID().toString();
			final String msg = "could not connect to baidu push service";
			logger.error(msg, e);
			errorEvents
					.fire(new ErrorEvent(e, new Date(),
							null, null, device,
							ErrorEvent.Severity.HIGH, msg,
							ErrorEvent.ErrorCategory.GCM, errid));
			return AndroidNotificationResult.CONNECTION_FAILED;
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Any exception from Jackson, including an empty or malformed body, is rethrown as
	 * JsonParsingException with no location, so sendSyncCommand handles it in one catch. Unknown
	 * JSON fields are ignored because of the annotation on BaiduPushResponse.
	 */
	protected BaiduPushResponse readResponse(final InputStream in) throws JsonParsingException {
		logger.debug("readResponse()");

		try {

			final ObjectMapper om = new ObjectMapper();
			return om.readValue(in, BaiduPushResponse.class);
			
		} catch (final Exception e) {
			throw new JsonParsingException("could not read baidu response object", e, null);
		}
	}

}
