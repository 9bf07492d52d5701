/*
 * Serves the /windowsdesktoptaskbundle resource by reusing AbstractTaskBundle fixed to
 * OsPlatform.windowsdesktop, marked as requiring the customer property
 * PLATFORM_WINDOWSDESKTOP_ENABLED to be true.
 */
package com.dalvavio.mobilecontrol.server.rs.taskbundle;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Path;

@Path("/windowsdesktoptaskbundle")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_WINDOWSDESKTOP_ENABLED")
public class WindowsDesktopTaskBundle extends AbstractTaskBundle {

    public WindowsDesktopTaskBundle() {
        super(OsPlatform.windowsdesktop);
    }

}
