/*
 * Holds the view paths of the self-service pages as constants. Most of them are exposed through
 * getters, so page expressions can reach them under the bean name sspPages, while Java code such
 * as ViewIdConverter and SspUserBean reads the constants directly.
 */
package com.dalvavio.mobilecontrol.server.ssp.util;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

/**
 * Collection of the name and links of the pages
 */

@Named("sspPages")
@RequestScoped
public class Pages {

    /**
     * Appending this to a navigation outcome makes JSF send a redirect instead of a forward.
     */
    public final static String FACES_REDIRECT = "?faces-redirect=true";

    public final static String USER_HOME ="/content/index.xhtml";
    public final static String REGISTER_DEVICE_WIZARD = "/content/registerDevice/wizard.xhtml";
    public final static String LOGIN = "/login.xhtml";
    public final static String CHANGE_PASSWORD = "/content/changePassword.xhtml";
    /**
     * This path lies outside /content, unlike CHANGE_PASSWORD, and it has no getter.
     */
    public final static String CHANGE_PASSWORD_GLOBAL = "/changePassword.xhtml";
    public final static String RECONFIGURE_SMC_APP = "/content/reconfigureSmcApp/instructions.xhtml";    
    
    public final static String INSTRUCTIONS_TEMPLATE ="/content/template/instructionsTemplate.xhtml";

	public String getLogin() {
		return LOGIN;
	}

	public String getFacesRedirect() {
		return FACES_REDIRECT;
	}

	public String getUserHome() {
		return USER_HOME;
	}

	public String getRegisterDeviceWizard() {
		return REGISTER_DEVICE_WIZARD;
	}

	public String getChangePassword() {
		return CHANGE_PASSWORD;
	}

	public String getReconfigureSmcApp() {
	    return RECONFIGURE_SMC_APP;
	}
	
	public String getInstructionsTemplate() {
		return INSTRUCTIONS_TEMPLATE;
	}

}
