package com.dalvavio.mobilecontrol.server.worker.windowsappnotify;

import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.mpns.MPNSNotification;
import com.dalvavio.mobilecontrol.server.mpns.MPNSToastNotification;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.Date;
import java.util.UUID;

import javax.ejb.DependsOn;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * Notifications to the Windows phone app. Stateless bean that wraps a push notification in the MPNS_XML envelope and POSTs it to the
 * configured core MPNS URL. It runs without a transaction, and failures during a send come back as
 * WindowsAppNotificationResult values plus an ErrorEvent rather than as exceptions.
 */
@Stateless
@DependsOn("MdmSystemConfiguration")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class WindowsAppNotificationService implements Serializable {

	private static final long serialVersionUID = 3735657539755625005L;

	private static final String COMPLIANCE_NOTIFICATION_TITLE = "Compliance changed";
	
	private static final String COMPLIANCE_NOTIFICATION_SUBTITLE = "";
	
	private static final String MSG_KEY_SYNC_TITLE = "winPhone_mpns_sync_trigger_title";
	
	private static final String MSG_KEY_SYNC_SUBTITLE = "winPhone_mpns_sync_trigger_subtitle";
	
	private static final String MPNS_KEY_TYPE = "t";

	private static final String MPNS_KEY_COMPLIANT = "c";

	private static final String MPNS_KEY_NON_COMPLIANT = "nc";

	private static final String MPNS_KEY_SYNC_TRIGGER = "s";
	
	/**
	 * Must stay one above the highest PARAM_* index: the argument array is sized by it, and
	 * MPNS_XML uses placeholders {0} to {5}.
	 */
	private static final int MAX_PARAM = 6;
	
	private static final int PARAM_CUSTOMER_ID = 0;

	private static final int PARAM_CUSTOMER_NAME = 1;

	private static final int PARAM_MPNS_URL = 2;

	private static final int PARAM_HEADER_TYPE = 3;

	private static final int PARAM_HEADER_CLASS = 4;

	private static final int PARAM_PUSH_MESSAGE = 5;

	/**
	 * MessageFormat pattern whose placeholders match the PARAM_* indexes. {0}.{1} makes the
	 * Account value "customer id.customer name". A single quote added here would be read by
	 * MessageFormat as quoting and would stop the placeholders after it from being filled.
	 */
	private static final String MPNS_XML =

	"<?xml version=\"1.0\"?>\n" + "<smsdc>\n" + "<header>\n" + "<Account>{0}.{1}</Account>\n" + "</header>\n"
			+ "<mpns>\n" + "<destinationUrl>{2}</destinationUrl>\n" + "<typeHeader>\n"
			+ "<name>X-WindowsPhone-Target</name>\n" + "<value>{3}</value>\n" + "</typeHeader>\n" + "<classHeader>\n"
			+ "<name>X-NotificationClass</name>\n" + "<value>{4}</value>\n" + "</classHeader>" + "<mMsg>{5}</mMsg>\n"
			+ "</mpns>\n" + "</smsdc>\n";

	private static final Logger LOGGER = Logger.getLogger(WindowsAppNotificationService.class);

	@Inject
	private Event<ErrorEvent> errorEvents;

	@Inject
	private MdmSystemConfiguration config;

	@Inject
	private HttpConnectionFactory httpConnectionFactory;

	/**
	 * Sends the parameter "?t=c" when the device is compliant and "?t=nc" otherwise (also when its
	 * state is unknown), with a fixed English title and an empty subtitle.
	 */
	public WindowsAppNotificationResult sendToastNotificationCompliance(Device device) {
		boolean compliant = Boolean.TRUE.equals(device.getCompliant());

		// generate message for parameter field
		String parameter = "?" + MPNS_KEY_TYPE + "=";
		if (compliant) {
			parameter += MPNS_KEY_COMPLIANT;
		} else {
			parameter += MPNS_KEY_NON_COMPLIANT;
		}

		// setup toast notification
		MPNSToastNotification toast = new MPNSToastNotification();
		toast.setTitle(COMPLIANCE_NOTIFICATION_TITLE);
		toast.setSubtitle(COMPLIANCE_NOTIFICATION_SUBTITLE);
		toast.setParameter(parameter);

		// setup generic notification for sending
		MPNSNotification pushNotification = new MPNSNotification();
		pushNotification.setMpnsToastNotification(toast);

		// return sending result
		return sendMPNSPushNotification(device, pushNotification);
	}
	
	/**
	 * This is the only toast with a localized title and subtitle, looked up in the device's
	 * language.
	 */
	public WindowsAppNotificationResult sendNotificationSyncTrigger(Device device) {
	
		// generate message for parameter field
		String parameter = "?" + MPNS_KEY_TYPE + "=";
		parameter += MPNS_KEY_SYNC_TRIGGER;
		
		// get localized strings from message properties
		String devLang = device.getPropertyValue("Device language");
		// A device without a language property gets the en-US texts.
		if (devLang == null) {
			devLang = "en-US";
		}
		MessageUtils msgUtils = new MessageUtils(devLang);
		String title = msgUtils.getLocalizedMessage(MSG_KEY_SYNC_TITLE);
		String subtitle = msgUtils.getLocalizedMessage(MSG_KEY_SYNC_SUBTITLE);
		
		// setup toast notification
		MPNSToastNotification toast = new MPNSToastNotification();
		toast.setTitle(title);
		toast.setSubtitle(subtitle);
		toast.setParameter(parameter);

		// setup generic notification for sending
		MPNSNotification pushNotification = new MPNSNotification();
		pushNotification.setMpnsToastNotification(toast);

		// return sending result
		return sendMPNSPushNotification(device, pushNotification);
	}

	/**
	 * Sends an MPNS notification to a device. The device must have a property that contains its MPNS URI. When the
	 * property does not exist or is empty, the function will return WindowsAppNotificationResult.NO_CONNECTION_DATA.
	 * 
	 * Failures are reported to the caller by returning the result as value.
	 * 
	 * @param device
	 *            Device as target of push notification.
	 * @param pushNotification
	 *            Notification holding a tile or toast notification.
	 * @return Result of operation (SUCCESSFUL, NO_CONNECTION_DATA, CONNECTION_FAILED, INTERNAL_ERROR).
	 */
	private WindowsAppNotificationResult sendMPNSPushNotification(Device device, MPNSNotification pushNotification) {

		OutputStream out = null;

		// check if the notification message is empty
		if (pushNotification.getMpnsTileNotification() == null && pushNotification.getMpnsToastNotification() == null) {

			String errid = UUID.randomUUID().toString();

			String msg = "could not send MPNS app notification because no notification type is given";

			errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.MPNS, errid));

			LOGGER.error("[id=" + errid + "] " + msg);

			return WindowsAppNotificationResult.INTERNAL_ERROR;
		}

		// get device URI and return directly when no URI can be found
		String mpnsURI = device.getPropertyValue("MPNS Device URI");
		// A missing or empty URI is reported at LOW severity and logged at info, unlike the other
		// failures. The caller gets NO_CONNECTION_DATA, not CONNECTION_FAILED.
		if (mpnsURI == null || mpnsURI.isEmpty()) {

			String errid = UUID.randomUUID().toString();

			String msg = "could not send MPNS app notification because \"" + device
					+ "\" has no MPNS URI";

			errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.LOW, msg,
					ErrorEvent.ErrorCategory.MPNS, errid));

			LOGGER.info("[id=" + errid + "] " + msg);

			return WindowsAppNotificationResult.NO_CONNECTION_DATA;
		}

		BufferedWriter bufferedOutWriter = null;

		try {

			// take all necessary information to fill up message
			Object[] param = new Object[MAX_PARAM];

			Customer customer = device.getDeviceGroup().getCustomer();

			param[PARAM_CUSTOMER_ID] = customer.getCustomerId();
			param[PARAM_CUSTOMER_NAME] = escapeXml(customer.getName());
			param[PARAM_MPNS_URL] = escapeXml(mpnsURI);

			// setup header type and class according to push notification type
			if (pushNotification.getMpnsTileNotification() != null) {
				param[PARAM_HEADER_TYPE] = "token";
				param[PARAM_HEADER_CLASS] = "1";
			} else if (pushNotification.getMpnsToastNotification() != null) {
				param[PARAM_HEADER_TYPE] = "toast";
				param[PARAM_HEADER_CLASS] = "2";
			}

			// encode generated XML notification object with base64
			param[PARAM_PUSH_MESSAGE] = Base64.encodeBase64String(pushNotification.toXml().getBytes("UTF-8"));

			MessageFormat form = new MessageFormat(MPNS_XML);

			String data = form.format(param);

			LOGGER.debug("generated mpns message: " + data);

			String mpnsURL = config.getCoreMpnsUrl();

			HttpURLConnection conn = httpConnectionFactory.openHttpConnection(mpnsURL, false);

			// All request settings must come before connect(); HttpURLConnection rejects most of
			// them once connected. Because redirects are not followed, a 3xx reply ends as a
			// non-200 failure below.
			conn.setUseCaches(false);

			conn.setDefaultUseCaches(false);

			conn.setInstanceFollowRedirects(false);

			conn.setAllowUserInteraction(false);

			conn.setDoOutput(true);

			conn.setDoInput(true);

			conn.setRequestProperty("Content-Type", "text/xml");

			conn.setRequestMethod("POST");

			conn.connect();

			out = conn.getOutputStream();

			// The writer encodes the envelope as UTF-8, which the XML declaration implies.
			bufferedOutWriter = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

			bufferedOutWriter.write(data);

			// Flush before getResponseCode() so the whole body reaches the connection before the
			// response is read.
			bufferedOutWriter.flush();

			int httpStatusCode = conn.getResponseCode();

			// Any status other than 200, including other 2xx codes, yields CONNECTION_FAILED.
			if (httpStatusCode != HttpURLConnection.HTTP_OK) {

				conn.disconnect();

				String errid = UUID.randomUUID().toString();

				String msg = "could not send MPNS push notification, status code = \"" + httpStatusCode + "\"";

				errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH, msg,
						ErrorEvent.ErrorCategory.MPNS, errid));

				LOGGER.error("[id=" + errid + "] " + msg);

				return WindowsAppNotificationResult.CONNECTION_FAILED;

			}
			conn.disconnect();

		} catch (Exception e) {

			// Every exception in the send lands here, including a device without a group or
			// customer, and is reported as CONNECTION_FAILED rather than INTERNAL_ERROR.
			String errid = UUID.randomUUID().toString();

			String msg = "could not send app MPNS push notification for " + device;

			errorEvents.fire(new ErrorEvent(null, new Date(), null, null, device, ErrorEvent.Severity.HIGH, msg,
					ErrorEvent.ErrorCategory.MPNS, errid));

			LOGGER.error("[id=" + errid + "] " + msg, e);

			return WindowsAppNotificationResult.CONNECTION_FAILED;

		} finally {

			// Closing the writer also closes the connection's output stream.
			if (bufferedOutWriter != null) {

				try {
					bufferedOutWriter.close();
				} catch (IOException e) {
					LOGGER.warn("could not close app MPNS output stream", e);
				}

			}

		}

		return WindowsAppNotificationResult.SUCCESSFUL;
	}

	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
