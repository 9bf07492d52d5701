/*
 * Wakes an Android device for a sync by checking which push channels are usable for the device and
 * app. It sends the sync through every usable channel with one shared timestamp and merges the
 * results into one AndroidNotificationResult. Baidu push needs a customer-level opt-in, server
 * settings and a per-app channel ID on the device. GCM needs a server key and a per-app
 * registration ID. The channel services check the same configuration and device property keys
 * again before sending, so the key strings here must stay in step with theirs.
 */
package com.dalvavio.mobilecontrol.server.worker.androidnotify;

import com.dalvavio.mobilecontrol.server.commons.customer.CustomerDAO;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.androidnotify.AndroidNotificationResult;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.worker.androidnotify.baidu.BaiduNotificationService;
import com.dalvavio.mobilecontrol.server.worker.androidnotify.gcm.GCMNotificationService;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class AndroidNotificationService implements Serializable {
   private static final long serialVersionUID = 3262380578865688506L;

   private final static Logger LOGGER = Logger.getLogger(AndroidNotificationService.class);

   public static final String CREATEDBY_SYSTEM = "system";

   @Inject
   private GCMNotificationService gcmService;

   @Inject
   private BaiduNotificationService baiduService;

   @Inject
   private MdmSystemConfiguration config;

   @Inject
   private CustomerDAO customerDAO;

   public AndroidNotificationResult sendSyncCommand(Device device, String appIdentifier, String messageId) {
      // Taken once so that both channels carry the same timestamp for this sync.
      Long messageTimestamp = System.currentTimeMillis();

      boolean baiduPushAvailable = isBaiduPushAvailable(device, appIdentifier);
      AndroidNotificationResult baiduResult = AndroidNotificationResult.NO_SERVICE_DATA;

      boolean gcmAvailable = isGcmAvailable(device, appIdentifier);
      AndroidNotificationResult gcmResult = AndroidNotificationResult.NO_SERVICE_DATA;

      // When both channels are usable, both are tried; a success on Baidu does not skip GCM.
      if (baiduPushAvailable) {
         LOGGER.debug("trying to trigger device via baidu push service");
         baiduResult = baiduService.sendSyncCommand(device, appIdentifier, messageId, messageTimestamp);
      }

      if (gcmAvailable) {
         LOGGER.debug("trying to trigger device via gcm");
         gcmResult = gcmService.sendSyncCommand(device, appIdentifier, messageId, messageTimestamp);
      }

      // When Baidu is not usable, the GCM result is returned as it is, which stays NO_SERVICE_DATA
      // if GCM was not usable either.
      if (!baiduPushAvailable) {
         LOGGER.debug("gcm notification result for " + device + " is " + gcmResult);
         return gcmResult;
      } else if (!gcmAvailable) {
         LOGGER.debug("baidu notification result for " + device + " is " + baiduResult);
         return baiduResult;
      }

      LOGGER.debug("result of baidu push is " + baiduResult);
      LOGGER.debug("result of gcm is " + gcmResult);

      // With both channels tried, one success is enough: GCM CONNECTION_FAILED plus Baidu
      // SUCCESSFUL gives SUCCESSFUL. Only when neither succeeded is NOTIFICATION_FAILED returned,
      // whatever the individual error kinds were.
      if (AndroidNotificationResult.SUCCESSFUL.equals(gcmResult)
          || AndroidNotificationResult.SUCCESSFUL.equals(baiduResult)) {
         return AndroidNotificationResult.SUCCESSFUL;
      }

      LOGGER.warn("notification for " + device + " failed. GCM result is " + gcmResult + ", baidu push result is "
                  + baiduResult);

      return AndroidNotificationResult.NOTIFICATION_FAILED;
   }

   /**
    * The checks run in order: customer opt-in, service URL, API key, then the device channel ID.
    * If getDeviceGroup() or getCustomer() returns null, this method throws NullPointerException
    * before any check.
    */
   protected boolean isBaiduPushAvailable(Device device, String appIdentifier) {
      LOGGER.debug("isBaiduPushAvailable()");

      // This flag is per customer
      final Long customerId = device.getDeviceGroup().getCustomer().getCustomerId();
      final String baiduPushEnabled = customerDAO.getCustomerPropertyValueByCustomerIdAndPropKey(customerId,
            "android.baiduPushEnabled");
      // Any property value that BooleanParser does not read as true disables Baidu for every
      // device of this customer.
      if (!BooleanParser.isValueTrue(baiduPushEnabled)) {
         return false;
      }

      String url = config.getCoreBaiduPushServiceUrl();
      if (StringUtils.isEmpty(url)) {
         return false;
      }

      String apiKey = config.getCoreBaiduPushApiKey();
      if (StringUtils.isEmpty(apiKey)) {
         return false;
      }

      // The key is the app identifier with the suffix appended directly, with no separator.
      String channelId = device.getPropertyValue(appIdentifier + "Baidu Push Channel ID");
      if (StringUtils.isEmpty(channelId)) {
         return false;
      }

      return true;
   }

   /**
    * GCM needs no customer opt-in; the null-or-empty test on the server key matches
    * StringUtils.isEmpty.
    */
   protected boolean isGcmAvailable(Device device, String appIdentifier) {
      LOGGER.debug("isGcmAvailable()");

      String serverKey = config.getCoreGCMServerKey();
      if (null == serverKey || 0 == serverKey.length()) {
         return false;
      }

      String registrationId = device.getPropertyValue(appIdentifier + "GCM Registration ID");
      return StringUtils.isNotEmpty(registrationId);
   }
}
