/*
 * Sends wake-up triggers to Windows devices through WNS. triggerDevice checks the device's push
 * properties and fetches a bearer token with client credentials if none is cached. It then posts a
 * raw notification to the device's channel URI, refreshing the token and retrying once on HTTP
 * 401. It maps the HTTP status and the X-WNS-STATUS header to a WNSTriggerResult. The token is
 * state shared by all callers of the singleton and is guarded by a read/write lock, and each
 * failure is logged with a random id that is also sent in an ErrorEvent.
 */
package com.dalvavio.mobilecontrol.server.wns;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionException;
import com.dalvavio.mobilecontrol.server.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * With bean-managed concurrency the container does not serialize calls, so concurrent access to
 * authToken relies only on rwLock; DependsOn makes the configuration singleton start first, since
 * refreshAuthToken reads credentials from it.
 */
@Singleton
@DependsOn("MdmSystemConfiguration")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class WNSConnectionManager implements Serializable {

	private static final long serialVersionUID = -5372909386507928979L;

	// Token endpoint posted to by refreshAuthToken.
	private static final String AUTHENTICATION_URI = "https://login.live.com/accesstoken.srf";

	// A channel host must equal this domain or be a subdomain of it, or postTrigger refuses to
	// send.
	private static final String WNS_CHANNEL_DOMAIN = "notify.windows.com";

	// Only this exact value of the "Push status" property counts as registered; null or any other
	// value fails the trigger.
	private static final String DEVICE_PUSH_STATUS_SUCCESS = "0";

	// Compared with equals, so the X-WNS-STATUS header must match these values exactly, including
	// case.
	private static final String WNS_STATUS_RECEIVED = "received";
	private static final String WNS_STATUS_DROPPED = "dropped";
	private static final String WNS_STATUS_CHANNELTHROTTLED = "channelthrottled";

	@Inject
	private Logger logger;

	@Inject
	private Event<ErrorEvent> errorEvents;

	@Inject
	private MdmSystemConfiguration config;

	// Bearer token sent with every trigger; null until the first refresh and written only in
	// refreshAuthToken under the write lock.
	private String authToken;

	private ReadWriteLock rwLock;

	@Inject
	private HttpConnectionFactory httpConnectionFactory;

	@PostConstruct
	private void init() {
		// false selects non-fair lock ordering.
		this.rwLock = new ReentrantReadWriteLock(false);
	}

	// Returns FAILURE_DEVICE_NOT_REGISTERED, FAILURE_INVALID_CREDENTIALS or FAILURE_UNKNOWN for
	// the failure paths, otherwise a result derived from the final post.
	public WNSTriggerResult triggerDevice(Device device) {
		String pushStatus = device.getPropertyValue("Push status");

		if (!DEVICE_PUSH_STATUS_SUCCESS.equals(pushStatus)) {
			String errid = UUID.randomUUID().toString();
			String msg = "device \"" + device + "\" is not registered with WNS service, push status is \"" + pushStatus
					+ "\"";
			this.logger.debug("[id=" + errid + "] " + msg);
			this.errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.WNS, errid));
			return WNSTriggerResult.FAILURE_DEVICE_NOT_REGISTERED;
		}

		String channelUri = device.getPropertyValue("Push channel URI");

		if (channelUri == null || channelUri.isEmpty()) {
			String errid = UUID.randomUUID().toString();
			String msg = "device \"" + device + "\" is not registered with WNS service, channelUri is \"" + channelUri
					+ "\"";
			this.logger.debug("[id=" + errid + "] " + msg);
			this.errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.WNS, errid));
			return WNSTriggerResult.FAILURE_DEVICE_NOT_REGISTERED;
		}

		this.logger.info("triggering device \"" + device + "\" using WNS");
		// Fetches a token lazily on first use; a 400 from the token endpoint arrives as
		// WNSUnauthorizedException and is reported as bad credentials, while any other refresh
		// failure is reported as unknown.
		if (checkAuthTokenNull()) {
			try {
				refreshAuthToken();
			} catch (WNSUnauthorizedException e) {
				String errid = UUID.randomUUID().toString();
				String msg = "could not refresh WNS auth token";
				this.logger.error("[id=" + errid + "] " + msg, e);
				this.errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH,
						msg, ErrorEvent.ErrorCategory.WNS, errid));
				return WNSTriggerResult.FAILURE_INVALID_CREDENTIALS;
			} catch (WNSConnectionException e) {
				String errid = UUID.randomUUID().toString();
				String msg = "could not refresh WNS auth token";
				this.logger.error("[id=" + errid + "] " + msg, e);
				this.errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH,
						msg, ErrorEvent.ErrorCategory.WNS, errid));
				return WNSTriggerResult.FAILURE_UNKNOWN;
			}
		}
		PostTriggerResult triggerResult = null;
		try {
			triggerResult = postTrigger(channelUri);
			// the token may have expired: refresh it once and retry
			if (HttpURLConnection.HTTP_UNAUTHORIZED == triggerResult.getHttpStatusCode()) {
				try {
					refreshAuthToken();
				} catch (WNSUnauthorizedException e) {
					String errid = UUID.randomUUID().toString();
					String msg = "could not refresh WNS auth token";
					this.logger.error("[id=" + errid + "] " + msg, e);
					this.errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device,
							ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.WNS, errid));
					return WNSTriggerResult.FAILURE_INVALID_CREDENTIALS;
				} catch (WNSConnectionException e) {
					String errid = UUID.randomUUID().toString();
					String msg = "could not refresh WNS auth token";
					this.logger.error("[id=" + errid + "] " + msg, e);
					this.errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device,
							ErrorEvent.Severity.HIGH, msg, ErrorEvent.ErrorCategory.WNS, errid));
					return WNSTriggerResult.FAILURE_UNKNOWN;
				}
				// The retry's result replaces the first one; if it is still 401, the check below
				// reports invalid credentials rather than looping.
				triggerResult = postTrigger(channelUri);
			}
		} catch (WNSConnectionException e) {
			String errid = UUID.randomUUID().toString();
			String msg = "could not post WNS trigger for device \"" + device + "\"";
			this.logger.error("[id=" + errid + "] " + msg, e);
			this.errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.WNS, errid));
			return WNSTriggerResult.FAILURE_UNKNOWN;
		}
		if (HttpURLConnection.HTTP_UNAUTHORIZED == triggerResult.getHttpStatusCode()) {
			return WNSTriggerResult.FAILURE_INVALID_CREDENTIALS;
		}
		// For example, 200 with "received" gives SUCCESS_NOTIFICATION_RECEIVED, while 404, or 200
		// with a missing header, falls through all checks to FAILURE_UNKNOWN.
		if (HttpURLConnection.HTTP_OK == triggerResult.getHttpStatusCode() && WNS_STATUS_DROPPED.equals(triggerResult.getXWnsStatus())) {
			return WNSTriggerResult.FAILURE_NOTIFICATION_DROPPED;
		}
		if (HttpURLConnection.HTTP_OK == triggerResult.getHttpStatusCode()
				&& WNS_STATUS_CHANNELTHROTTLED.equals(triggerResult.getXWnsStatus())) {
			return WNSTriggerResult.FAILURE_NOTIFICATION_CHANNELTHROTTLED;
		}
		if (HttpURLConnection.HTTP_OK == triggerResult.getHttpStatusCode() && WNS_STATUS_RECEIVED.equals(triggerResult.getXWnsStatus())) {
			return WNSTriggerResult.SUCCESS_NOTIFICATION_RECEIVED;
		}
		this.logger.info("encountered unexpected result for WNS trigger, result is \"" + triggerResult + "\"");
		return WNSTriggerResult.FAILURE_UNKNOWN;
	}

	// Reads under the read lock so the null test sees a token written by another thread's refresh.
	private boolean checkAuthTokenNull() {
		try {
			this.rwLock.readLock().lock();
			return this.authToken == null;
		} finally {
			this.rwLock.readLock().unlock();
		}
	}

	// Returns the response code even for error statuses such as 401, because getResponseCode
	// reports them instead of throwing; only transport or setup failures become
	// WNSConnectionException.
	private PostTriggerResult postTrigger(String channelUri) throws WNSConnectionException {

		HttpURLConnection connection = null;
		OutputStream out = null;

		try {
			// Checked before any connection is opened; this exception is caught below and
			// rewrapped as "could not send WNS trigger" with it as the cause.
			if (!isWnsChannelUri(channelUri)) {
				throw new WNSConnectionException("channel URI does not point to a WNS host");
			}
			connection = this.httpConnectionFactory.openSimpleHttpConnection(channelUri);
			// The body is a fixed placeholder; the request sends it as a wns/raw notification.
			byte[] message = "no content".getBytes("UTF-8");

			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty("X-WNS-Type", "wns/raw");
			connection.setRequestProperty("X-WNS-Cache-Policy", "cache");
			try {
				// The token is read under the read lock so a concurrent refresh cannot interleave
				// with this read.
				this.rwLock.readLock().lock();
				connection.setRequestProperty("Authorization", "Bearer " + this.authToken);
			} finally {
				this.rwLock.readLock().unlock();
			}

			out = connection.getOutputStream();
			out.write(message);

			PostTriggerResult result = new PostTriggerResult();
			// getResponseCode completes the request; the status header may be absent, leaving
			// xWnsStatus null.
			result.setHttpStatusCode(connection.getResponseCode());
			result.setXWnsStatus(connection.getHeaderField("X-WNS-STATUS"));

			return result;

		} catch (Exception e) {
			throw new WNSConnectionException("could not send WNS trigger", e);
		} finally {
			// Closing and disconnecting run on success and failure alike; errors here are only
			// logged so they cannot hide the real result or exception.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					this.logger.error("could not close WNS outputstream", e);
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					this.logger.error("could not disconnect from WNS service", e);
				}
			}
		}
	}

	private static boolean isWnsChannelUri(String channelUri) {
		try {
			URI uri = new URI(channelUri);
			String host = uri.getHost();
			if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) {
				return false;
			}
			// Locale.ROOT keeps lowercasing independent of the server's default locale.
			host = host.toLowerCase(Locale.ROOT);
			return host.equals(WNS_CHANNEL_DOMAIN) || host.endsWith("." + WNS_CHANNEL_DOMAIN);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	// Reads credentials from configuration on every call and replaces the cached token only after
	// a 200 response whose JSON body parses.
	private void refreshAuthToken() throws WNSConnectionException, WNSUnauthorizedException {
		String sid = this.config.getCoreWinPhonePushSID();
		String clientSecret = this.config.getCoreWinPhonePushClientSecret();

		HttpURLConnection connection = null;

		try {
			// Failure to open the connection is wrapped before the try below, so no cleanup is
			// needed for it.
			connection = this.httpConnectionFactory.openSimpleHttpConnection(AUTHENTICATION_URI);
		} catch (HttpConnectionException e1) {
			throw new WNSConnectionException(e1);
		}
		OutputStream out = null;

		try {
			StringBuilder content = new StringBuilder();
			content.append("grant_type=client_credentials");
			content.append("&");
			// Both credentials are URL-encoded so characters such as '&' or '=' cannot break the
			// form body; a null value makes encode throw, which is wrapped by the generic catch
			// below.
			content.append("client_id=" + URLEncoder.encode(sid, "UTF-8"));
			content.append("&");
			content.append("client_secret=" + URLEncoder.encode(clientSecret, "UTF-8"));
			content.append("&");
			content.append("scope=notify.windows.com");

			byte[] messageAsBytes = content.toString().getBytes("UTF-8");

			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			out = connection.getOutputStream();
			out.write(messageAsBytes);

			int status = connection.getResponseCode();
			// A 400 from the token endpoint is treated as rejected credentials, which
			// triggerDevice turns into FAILURE_INVALID_CREDENTIALS.
			if (HttpURLConnection.HTTP_BAD_REQUEST == status) {
				throw new WNSUnauthorizedException("could not refresh auth token, received status code: " + status);
			}
			// Any other non-200 status is treated as a connection problem and leaves the existing
			// token untouched.
			if (HttpURLConnection.HTTP_OK != status) {
				throw new WNSConnectionException("could not refresh auth token, received status code: " + status);
			}
			try {
				ObjectMapper mapper = new ObjectMapper();
				// Parsing happens before the write lock is taken, so readers are blocked only for
				// the assignment itself.
				WNSAuthResponse resp = mapper.readValue(connection.getInputStream(), WNSAuthResponse.class);
				try {
					this.rwLock.writeLock().lock();
					this.authToken = resp.getAccessToken();
				} finally {
					this.rwLock.writeLock().unlock();
				}
			} catch (Exception e) {
				throw new WNSConnectionException("could not read auth token refresh response", e);
			}
		} catch (WNSConnectionException | WNSUnauthorizedException e) {
			throw e;
		} catch (Exception e) {
			throw new WNSConnectionException("could not refresh auth token", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					this.logger.error("could not close WNS outputstream", e);
				}
			}
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					this.logger.error("could not disconnect from WNS service", e);
				}
			}
		}
	}

	// Holds one post's outcome; httpStatusCode stays 0 until it is set, and xWnsStatus stays null
	// if the header was missing.
	static class PostTriggerResult {
		private int httpStatusCode;
		private String xWnsStatus;

		public int getHttpStatusCode() {
			return this.httpStatusCode;
		}

		public void setHttpStatusCode(int httpStatusCode) {
			this.httpStatusCode = httpStatusCode;
		}

		public String getXWnsStatus() {
			return this.xWnsStatus;
		}

		public void setXWnsStatus(String xWnsStatus) {
			this.xWnsStatus = xWnsStatus;
		}

		@Override
		public String toString() {
			return "PostTriggerResult [httpStatusCode=" + this.httpStatusCode + ", xWnsStatus=" + this.xWnsStatus + "]";
		}

	}
}
