/*
 * Serves the /macostaskbundle resource by reusing AbstractTaskBundle fixed to OsPlatform.macos,
 * marked as requiring the customer property PLATFORM_MACOS_ENABLED to be true.
 */
package com.dalvavio.mobilecontrol.server.rs.taskbundle;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Path;

@Path("/macostaskbundle")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_MACOS_ENABLED")
public class MacOsTaskBundle extends AbstractTaskBundle {

    public MacOsTaskBundle() {
        super(OsPlatform.macos);
    }

}
