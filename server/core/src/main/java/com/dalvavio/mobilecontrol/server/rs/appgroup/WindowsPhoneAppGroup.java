/*
 * Serves the app group operations inherited from AbstractAppGroup under /windowsphoneappgroup,
 * with the platform fixed to Windows Phone, behind the PLATFORM_WINDOWSPHONE_ENABLED customer
 * property check.
 */
package com.dalvavio.mobilecontrol.server.rs.appgroup;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.faces.bean.RequestScoped;
import javax.ws.rs.Path;

@Path("/windowsphoneappgroup")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_WINDOWSPHONE_ENABLED")
public class WindowsPhoneAppGroup extends AbstractAppGroup
{
    public WindowsPhoneAppGroup()
    {
        super(OsPlatform.windowsphone);
    }
}
