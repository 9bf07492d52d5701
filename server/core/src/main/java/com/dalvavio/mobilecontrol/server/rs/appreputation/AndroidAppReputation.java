/*
 * Deprecated Android variant of the app reputation resource. It serves the inherited endpoints
 * under /androidappreputation with the platform fixed to android, behind the
 * PLATFORM_ANDROID_ENABLED customer property check.
 */
package com.dalvavio.mobilecontrol.server.rs.appreputation;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.faces.bean.RequestScoped;
import javax.ws.rs.Path;

@Deprecated
@Path("/androidappreputation")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_ANDROID_ENABLED")
public class AndroidAppReputation extends AbstractAppReputation
{
    public AndroidAppReputation()
    {
        super(OsPlatform.android);
    }
}
