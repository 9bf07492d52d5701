/*
 * Binds the app group endpoints to /androidappgroup with the platform fixed to Android, under the
 * PLATFORM_ANDROID_ENABLED customer property annotation.
 */
package com.dalvavio.mobilecontrol.server.rs.appgroup;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.faces.bean.RequestScoped;
import javax.ws.rs.Path;

@Path("/androidappgroup")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_ANDROID_ENABLED")
public class AndroidAppGroup extends AbstractAppGroup {

    public AndroidAppGroup() {
        super(OsPlatform.android);
    }

}
