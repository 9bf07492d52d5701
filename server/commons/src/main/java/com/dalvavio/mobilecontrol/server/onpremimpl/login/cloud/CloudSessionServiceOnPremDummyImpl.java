package com.dalvavio.mobilecontrol.server.onpremimpl.login.cloud;

import com.dalvavio.mobilecontrol.server.commons.login.BasicCloudSessionInformation;
import com.dalvavio.mobilecontrol.server.commons.login.CloudSessionInformation;
import com.dalvavio.mobilecontrol.server.commons.login.CloudSessionService;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;

/**
 * On premises there is no central (cloud) login, so no session id has cloud session information: the central login
 * servlet refuses every request (it is only allowed on a central backend anyway).
 */
@ApplicationScoped
@BasicCloudSessionInformation
public class CloudSessionServiceOnPremDummyImpl implements CloudSessionService, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public CloudSessionInformation getCloudSessionInformation(String uniqueSessionId) {
        return null;
    }
}
