/*
 * Binds the app group endpoints to /iosappgroup with the platform fixed to iOS, under the
 * PLATFORM_IOS_ENABLED customer property annotation.
 */
package com.dalvavio.mobilecontrol.server.rs.appgroup;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.faces.bean.RequestScoped;
import javax.ws.rs.Path;

@Path("/iosappgroup")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_IOS_ENABLED")
public class IosAppGroup extends AbstractAppGroup {

    public IosAppGroup() {
        super(OsPlatform.ios);
    }

}
