package com.dalvavio.mobilecontrol.server.onpremimpl.apns;

import com.dalvavio.mobilecontrol.server.commons.apns.APNSConnectionManagerForSmSecApp;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.device.DevicePropertyKeys;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Typed;
import javax.interceptor.Interceptors;

/**
 * Sends push notifications to the iOS SMSec app through the same relay as the SMC app, addressed with the token the
 * SMSec app reported (device property "smsec_app.APNS Device Token"). Typed to the SMSec interface only, so it does
 * not compete with {@link APNSConnectionManagerForAppImpl} for injections of the SMC app's manager.
 */
@ApplicationScoped
@Typed(APNSConnectionManagerForSmSecApp.class)
@Interceptors({DebugMethodCallInterceptor.class})
public class APNSConnectionManagerForSmSecAppImpl extends APNSConnectionManagerForAppImpl
    implements APNSConnectionManagerForSmSecApp {

  @Override
  protected String getPushToken(Device device) {
    return device.getPropertyValue(DevicePropertyKeys.SMSEC_APP_INFORMATION_PREFIX + "APNS Device Token");
  }
}
