package com.dalvavio.mobilecontrol.server.rs.app;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.faces.bean.RequestScoped;
import javax.ws.rs.Path;

/**
 * Class that provides access to the iOS apps. All API calls are inherited
 * from {@link AbstractApp}.
 */
@Path("/iosapp")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_IOS_ENABLED")
public class IosApp extends AbstractApp {

    /**
     * Binds every inherited endpoint to iOS. Access is guarded by the PLATFORM_IOS_ENABLED
     * customer property.
     */
    public IosApp() {
        super(OsPlatform.ios);
    }

}
