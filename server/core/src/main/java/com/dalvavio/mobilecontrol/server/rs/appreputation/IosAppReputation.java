/*
 * Deprecated iOS variant of the app reputation resource. It serves the inherited endpoints under
 * /iosappreputation with the platform fixed to ios, behind the PLATFORM_IOS_ENABLED customer
 * property check.
 */
package com.dalvavio.mobilecontrol.server.rs.appreputation;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.rs.RequiredTrueCustomerProperty;

import javax.faces.bean.RequestScoped;
import javax.ws.rs.Path;

@Deprecated
@Path("/iosappreputation")
@RequestScoped
@RequiredTrueCustomerProperty(propertyKey = "PLATFORM_IOS_ENABLED")
public class IosAppReputation extends AbstractAppReputation
{
    public IosAppReputation()
    {
        super(OsPlatform.ios);
    }
}
