/*
 * Serves the task bundle endpoints for the Windows Phone platform at /windowsphonetaskbundle, only
 * for customers whose PLATFORM_WINDOWSPHONE_ENABLED property is true.
 */
package com.dalvavio.mobilecontrol.server.rs.taskbundle;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Path;

@RequestScoped
@Path("/windowsphonetaskbundle")
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_WINDOWSPHONE_ENABLED")
public class WindowsPhoneTaskBundle extends AbstractTaskBundle {

    public WindowsPhoneTaskBundle() {
        super(OsPlatform.windowsphone);
    }

}
