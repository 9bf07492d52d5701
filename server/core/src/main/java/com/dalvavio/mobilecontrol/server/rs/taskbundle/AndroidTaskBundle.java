/*
 * Serves the task bundle endpoints for the Android platform at /androidtaskbundle, only for
 * customers whose PLATFORM_ANDROID_ENABLED property is true.
 */
package com.dalvavio.mobilecontrol.server.rs.taskbundle;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Path;

@RequestScoped
@Path("/androidtaskbundle")
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_ANDROID_ENABLED")
public class AndroidTaskBundle extends AbstractTaskBundle {

    public AndroidTaskBundle() {
        super(OsPlatform.android);
    }

}
