/*
 * Holds the service URLs read from a JSON service configuration reply, one String per operation:
 * invitation email, user register, edit, get, retire and list, and license list, associate and
 * disassociate. Jackson fills it from the reply. Because unknown properties are ignored, extra
 * keys in the reply do not make deserialization fail. The class exposes only getters, so callers
 * read each endpoint URL from it after it has been deserialized.
 */
package com.dalvavio.mobilecontrol.server.tools.applevpp.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Contains the service configuration object which is returned from the service configuration call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VPPServiceConfig
{

    /** The invitationEmailUrl. */
    private String invitationEmailUrl;

    /** The registerUserSrvUrl. */
    private String registerUserSrvUrl;

    /** The editUserSrvUrl. */
    private String editUserSrvUrl;

    /** The getUserSrvUrl. */
    private String getUserSrvUrl;

    /** The retireUserSrvUrl. */
    private String retireUserSrvUrl;

    /** The getUsersSrvUrl. */
    private String getUsersSrvUrl;

    /** The getLicensesSrvUrl. */
    private String getLicensesSrvUrl;

    /** The associateLicenseSrvUrl. */
    private String associateLicenseSrvUrl;

    /** The disassociateLicenseSrvUrl. */
    private String disassociateLicenseSrvUrl;


    /**
     * Any URL absent from the JSON stays null, so a missing endpoint reaches callers as null
     * rather than as an empty string.
     */
    public String getInvitationEmailUrl()
    {
        return invitationEmailUrl;
    }


    public String getRegisterUserSrvUrl()
    {
        return registerUserSrvUrl;
    }


    public String getEditUserSrvUrl()
    {
        return editUserSrvUrl;
    }


    public String getGetUserSrvUrl()
    {
        return getUserSrvUrl;
    }


    public String getRetireUserSrvUrl()
    {
        return retireUserSrvUrl;
    }


    public String getGetUsersSrvUrl()
    {
        return getUsersSrvUrl;
    }


    public String getGetLicensesSrvUrl()
    {
        return getLicensesSrvUrl;
    }


    public String getAssociateLicenseSrvUrl()
    {
        return associateLicenseSrvUrl;
    }


    public String getDisassociateLicenseSrvUrl()
    {
        return disassociateLicenseSrvUrl;
    }


    @Override
    public String toString()
    {
        // Prints every URL in field order, showing an absent one as the text null, so the whole
        // configuration can be logged in one line.
        return "VPPServiceConfig [invitationEmailUrl=" + invitationEmailUrl + ", registerUserSrvUrl="
                + registerUserSrvUrl + ", editUserSrvUrl=" + editUserSrvUrl + ", getUserSrvUrl=" + getUserSrvUrl
                + ", retireUserSrvUrl=" + retireUserSrvUrl + ", getUsersSrvUrl=" + getUsersSrvUrl
                + ", getLicensesSrvUrl=" + getLicensesSrvUrl + ", associateLicenseSrvUrl=" + associateLicenseSrvUrl
                + ", disassociateLicenseSrvUrl=" + disassociateLicenseSrvUrl + "]";
    }

}
