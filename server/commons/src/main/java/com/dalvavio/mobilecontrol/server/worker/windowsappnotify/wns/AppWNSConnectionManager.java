package com.dalvavio.mobilecontrol.server.worker.windowsappnotify.wns;

import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.wns.WNSTriggerResult;
import com.dalvavio.mobilecontrol.server.worker.wns.WNSConnectionManager;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * WNS notifications to the Windows app: the app reports its own channel ("App Push channel URI"),
 * apart from the MDM channel that WNSConnectionManager triggers.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class AppWNSConnectionManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(AppWNSConnectionManager.class);

	private static final String APP_PUSH_CHANNEL_URI = "App Push channel URI";

	@Inject
	private WNSConnectionManager wnsConnectionManager;

	/**
	 * A device whose app has not reported a WNS channel gets nothing and
	 * FAILURE_DEVICE_NOT_REGISTERED.
	 */
	public WNSTriggerResult sendWnsRawNotificationSyncTrigger(Device device) {
		String channelUri = device.getPropertyValue(APP_PUSH_CHANNEL_URI);
		if (channelUri == null || channelUri.isEmpty()) {
			LOGGER.debug("no app WNS channel for " + device);
			return WNSTriggerResult.FAILURE_DEVICE_NOT_REGISTERED;
		}
		return wnsConnectionManager.sendRawNotification(device, channelUri);
	}
}
