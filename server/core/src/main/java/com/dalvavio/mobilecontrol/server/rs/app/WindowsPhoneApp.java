package com.dalvavio.mobilecontrol.server.rs.app;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.faces.bean.RequestScoped;
import javax.ws.rs.Path;

/**
 * Class that provides access to the Windows Phone apps. All API calls are inherited
 * from {@link AbstractApp}.
 */
@Path("/windowsphoneapp")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_WINDOWSPHONE_ENABLED")
public class WindowsPhoneApp extends AbstractApp {

    /**
     * Binds every inherited endpoint to Windows Phone. Access is guarded by the
     * PLATFORM_WINDOWSPHONE_ENABLED customer property.
     */
    public WindowsPhoneApp() {
        super(OsPlatform.windowsphone);
    }
}
