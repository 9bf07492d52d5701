package com.dalvavio.mobilecontrol.server.rs.app;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.faces.bean.RequestScoped;
import javax.ws.rs.Path;

/**
 * Class that provides access to the Android apps. All API calls are inherited
 * from {@link AbstractApp}.
 */
@Path("/androidapp")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_ANDROID_ENABLED")
public class AndroidApp extends AbstractApp {

    /**
     * Binds every inherited endpoint to Android. Access is guarded by the PLATFORM_ANDROID_ENABLED
     * customer property.
     */
    public AndroidApp() {
        super(OsPlatform.android);
    }
}
