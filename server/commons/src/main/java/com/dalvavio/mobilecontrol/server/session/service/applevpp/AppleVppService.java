package com.dalvavio.mobilecontrol.server.session.service.applevpp;

import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;

import java.io.Serializable;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * Apple VPP service of the session services (the older one is server.applevpp.AppleVppService): registering and
 * inviting users always fails as the VPP service being unavailable.
 */
@Dependent
public class AppleVppService implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private SessionInformation sessionInformation;

    /** Whether the current customer has a VPP sToken. */
    public boolean hasStoken() {
        return StringUtils.isNotEmpty(sessionInformation.getCurrentCustomerWithProperties()
                .getPropertyValue("apple.vpp.stoken"));
    }

    public void registerAndInviteUserList(List<?> userList)
            throws OperationFailedException, AppleVPPWebserviceInterfaceException, AppleVPPException, MailerException {
        throw new AppleVPPWebserviceInterfaceException("VPP not available");
    }
}
