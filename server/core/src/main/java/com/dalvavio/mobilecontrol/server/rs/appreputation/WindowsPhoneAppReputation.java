/*
 * Binds the app reputation REST resource to the windowsphoneappreputation path and hands the
 * Windows Phone platform to the shared superclass through its constructor.
 */
package com.dalvavio.mobilecontrol.server.rs.appreputation;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.faces.bean.RequestScoped;
import javax.ws.rs.Path;

/**
 * Ressource for app reputation with current platform Windows Phone
 * 
 *
 */
@Path("/windowsphoneappreputation")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_WINDOWSPHONE_ENABLED")
@Deprecated
public class WindowsPhoneAppReputation extends AbstractAppReputation {

    /**
     * default construcor
     */
    public WindowsPhoneAppReputation() {
        // Passes the Windows Phone platform up once at construction, as this class adds no other
        // state or methods.
        super(OsPlatform.windowsphone);
    }

}
