package com.dalvavio.mobilecontrol.server.adminui.azure;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.faces.application.FacesMessage;
import javax.inject.Named;

/**
 * The admin's session with Microsoft Azure: the access token the Graph API calls of the Azure pages send. The tree
 * holds no Azure sign-in, so nothing sets the token here and the pages report that there is no Azure session.
 */
@Named
@SessionScoped
public class MicrosoftAzureSessionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String adminToken;

    /** Whether the admin has an Azure session; if not, the page gets a message and loads nothing. */
    public boolean checkSession() {
        if (adminToken == null) {
            Utilities.addGlobalMessageToContext("azure_no_session", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    public String getAdminToken() {
        return adminToken;
    }
}
