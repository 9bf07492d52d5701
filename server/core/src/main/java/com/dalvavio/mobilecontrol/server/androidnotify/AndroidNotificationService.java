package com.dalvavio.mobilecontrol.server.androidnotify;

import com.dalvavio.mobilecontrol.server.androidnotify.baidu.BaiduNotificationService;
import com.dalvavio.mobilecontrol.server.androidnotify.gcm.GCMNotificationService;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerGateway;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.Serializable;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

@RequestScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class AndroidNotificationService implements Serializable {

	private static final long serialVersionUID = 3262380578865688506L;

	/**
	 * Identifier for createdBy property
	 */
	public static final String CREATEDBY_SYSTEM = "system";

	@Inject
	private Logger logger;

	@Inject
	private GCMNotificationService gcmService;

	@Inject
	private BaiduNotificationService baiduService;

	@Inject
	private MdmSystemConfiguration config;

	@EJB
	private CustomerGateway customerGateway;

	/**
	 * Default constructor
	 */
	public AndroidNotificationService() {
	}

	@PreDestroy
	private void destroy() {
		customerGateway.destroy();
	}

	/**
	 * Try to send the sync command to the given device using all available
	 * services
	 * 
	 * @param device
	 *            the target device
	 * @param esid
	 *            app identifier used as prefix of the device's push properties
	 * @param cert
	 *            passed on to the notification services
	 * @return result of message sending
	 */
	public AndroidNotificationResult sendSyncCommand(final Device device, final String esid, final String cert) {
		// One timestamp is taken before either send, so a device reached through both Baidu and
		// GCM gets the same "ts" value from each.
		final Long timestamp = System.currentTimeMillis();
		final boolean isBaiduAvail = isBaiduPushAvailable(device, esid);
		AndroidNotificationResult baiduResult = AndroidNotificationResult.NO_SERVICE_DATA;
		final boolean isGCMAvail = isGcmAvailable(device, esid);
		AndroidNotificationResult gcmResult = AndroidNotificationResult.NO_SERVICE_DATA;

		// Both services are tried when available. A Baidu failure does not stop the GCM attempt.
		if (isBaiduAvail) {
			logger.debug("trying to trigger device via baidu push service");
			baiduResult = baiduService.sendSyncCommand(device, esid, cert, timestamp);
		}

		if (isGCMAvail) {
			logger.debug("trying to trigger device via gcm");
			gcmResult = gcmService.sendSyncCommand(device, esid, cert, timestamp);
		}

		// When Baidu is unavailable the GCM result is returned unchanged, which is NO_SERVICE_DATA
		// if neither service is available.
		if (!isBaiduAvail) {
			logger.debug("gcm notification result for " + device + " is " + gcmResult);
			return gcmResult;
		}

		if (!isGCMAvail) {
			logger.debug("baidu notification result for " + device + " is " + baiduResult);
			return baiduResult;
		}

		logger.debug("result of baidu push is " + baiduResult);
		logger.debug("result of gcm is " + gcmResult);

		// With both services available, success from either one counts as success. Only a failure
		// from both gives NOTIFICATION_FAILED.
		if (!AndroidNotificationResult.SUCCESSFUL.equals(gcmResult)
				&& !AndroidNotificationResult.SUCCESSFUL.equals(baiduResult)) {
			logger.warn("notification for " + device + " failed. GCM result is " + gcmResult
					+ ", baidu push result is " + baiduResult);
			return AndroidNotificationResult.NOTIFICATION_FAILED;
		}

		return AndroidNotificationResult.SUCCESSFUL;
	}

	/**
	 * Determine whether the device can be triggered by Baidu Push
	 * 
	 * @param device
	 * @param esid
	 * @return true, if Baidu is available
	 */
	protected boolean isBaiduPushAvailable(Device device, String esid) {
		// True only when the customer enables Baidu, the service URL and API key are configured,
		// and the device has a channel id. The customer flag is checked first, so customers
		// without Baidu never depend on the Baidu configuration.
		logger.debug("isBaiduPushAvailable()");

		// get baidu status from customer properties
		final Customer customer = device.getDeviceGroup().getCustomer();
		// Any value that BooleanParser does not accept as true disables Baidu for the whole
		// customer.
		final String val = customer.getPropertyValue("android.baiduPushEnabled");

		if (!BooleanParser.isValueTrue(val)) {
			// baidu push not enabled for customer, abort here and don't check
			// anything else
			return false;
		}

		// get baidu server data from system configuration
		final String baiduServUrl = config.getCoreBaiduPushServiceUrl();

		if (baiduServUrl == null || baiduServUrl.isEmpty()) {
			// can't perform any baidu request, missing server value
			return false;
		}

		final String baiduApiKey = config.getCoreBaiduPushApiKey();

		if (baiduApiKey == null || baiduApiKey.isEmpty()) {
			// can't perform any baidu request, missing baidu api key
			return false;
		}

		// baidu service url and api key are present, can be used for this
		// device

		// get device's baidu push channel id
		final String channelId = device.getPropertyValue(esid + "Baidu Push Channel ID");

		// The property key is esid followed directly by "Baidu Push Channel ID", with no
		// separator. An empty value counts as missing.
		if (channelId == null || channelId.isEmpty()) {
			// device has no baidu channel id, cannot send any message to the
			// device
			return false;
		}

		return true;

	}

	/**
	 * Determine whether the device can be triggered by GCM
	 * 
	 * @param device
	 * @param esid
	 * @return true, if GCM is available
	 */
	protected boolean isGcmAvailable(Device device, String esid) {
		// True only when a GCM server key is configured and the device has a non-empty property
		// named esid followed directly by "GCM Registration ID".
		logger.debug("isGcmAvailable()");

		final String serverKey = config.getCoreGCMServerKey();

		// no server key, can't send ANY messages
		if (serverKey == null || serverKey.length() == 0) {
			return false;
		}

		// no gcm registration, can't send any message
		final String regId = device.getPropertyValue(esid + "GCM Registration ID");

		if (regId == null || regId.isEmpty()) {
			return false;
		}

		return true;
	}
}
