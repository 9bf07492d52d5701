/*
 * Serves the task bundle endpoints for the iOS platform at /iostaskbundle, only for customers
 * whose PLATFORM_IOS_ENABLED property is true.
 */
package com.dalvavio.mobilecontrol.server.rs.taskbundle;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Path;

@RequestScoped
@Path("/iostaskbundle")
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_IOS_ENABLED")
public class IosTaskBundle extends AbstractTaskBundle {

    public IosTaskBundle() {
        super(OsPlatform.ios);
    }

}
