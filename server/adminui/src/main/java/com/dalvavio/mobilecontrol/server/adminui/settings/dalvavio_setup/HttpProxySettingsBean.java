/*
 * View-scoped JSF bean behind the HTTP proxy settings form. On construction it loads the proxy
 * host, port and active flag from the injected system configuration. The page edits these fields
 * through the accessors. onSaveProxySettings checks that host and port come as a pair and writes
 * them through the configuration service. Saving requires the EDIT_PROXY_SETTINGS right and an MTA
 * session working in the MTA account. A stored negative port means no port and is shown as an
 * empty field. Results and validation errors are reported as Faces messages rather than thrown.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup;

import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Bean to hold the http proxy settings
 */
@ViewScoped
@Named("httpProxySettingsBean")
public class HttpProxySettingsBean extends AbstractSettingsBean implements Serializable {
    private static final long serialVersionUID = 159563358276386693L;
    private static final Logger LOGGER = Logger.getLogger(HttpProxySettingsBean.class);

    // UI component ids
    private static final String CMP_PROXY_HOST = "dalvavioSettingsForm:dalvavioSetupTabView:systemSettingsHttpProxyHost";
    /**
     * Full client ids, including the form and tab view prefixes, so that errors appear next to the
     * matching inputs; both must change if the page's form or tab view ids change.
     */
    private static final String CMP_PROXY_PORT = "dalvavioSettingsForm:dalvavioSetupTabView:systemSettingsHttpProxyPort";

    /**
     * Source of the values read by refreshProxy; saves go through configService instead.
     */
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;


    @Inject
    private MdmSystemConfigurationService configService;

    @Inject
    private SessionInformation sessionInformation;

    private String httpProxyHost;
    /**
     * Integer rather than int so that an empty port field can be held as null.
     */
    private Integer httpProxyPort;
    private boolean httpProxyActive;

    @PostConstruct
    @Override
    public void init() {
        LOGGER.debug("init()");
        // Fields are filled once per view; later edits stay in the bean until saved or refreshed
        // again.
        refreshProxy();
    }

    /**
     * refreshes the fields from the backend
     */
    public void refreshProxy() {
        LOGGER.debug("refreshProxy()");
        this.httpProxyHost = mdmSystemConfiguration.getCoreHttpProxyHost();
        this.httpProxyPort = mdmSystemConfiguration.getCoreHttpProxyPort();
        this.httpProxyActive = mdmSystemConfiguration.getCoreHttpProxyActive();
        // Maps the -1 that a save stores for "no port" back to null, so the input shows empty; 0
        // and positive ports are kept as they are.
        if (this.httpProxyPort != null && this.httpProxyPort < 0) {
            this.httpProxyPort = null;
        }
    }

    /**
     * is called, when the http proxy save button is pressed
     */
    public void onSaveProxySettings() {
        LOGGER.debug("onSaveProxySettings()");
        // Passes false as methodCallByUi; when the rights or account check fails, nothing is
        // validated or written.
        if (!checkUpdateProxyTab(false)) {
            return;
        }

        // Host and port must be given together: host "proxy" with an empty port flags the port as
        // required, and port 8080 with an empty host flags the host, and both cases write nothing.
        if (StringUtils.isNotEmpty(httpProxyHost) && httpProxyPort == null) {
            Utilities.addErrorToComponent(CMP_PROXY_PORT, "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
            return;
        }
        if (httpProxyPort != null && StringUtils.isEmpty(httpProxyHost)) {
            Utilities.addErrorToComponent(CMP_PROXY_HOST, "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
            return;
        }

        try {
            // Reached only when host and port are both empty: an active proxy without a host is
            // switched off in the backend, both fields are flagged, and no success message is
            // shown.
            if (StringUtils.isEmpty(httpProxyHost) && httpProxyActive) {
                configService.setHttpProxyActive(false);
                Utilities.addErrorToComponent(CMP_PROXY_HOST, "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
                Utilities.addErrorToComponent(CMP_PROXY_PORT, "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
                return;
            } else {
                // Active flag, host and port are written in separate calls, so an exception part
                // way leaves the earlier values already stored.
                configService.setHttpProxyActive(httpProxyActive);
                configService.setHttpProxyHost(httpProxyHost);

                if (httpProxyPort == null) {
                    // -1 records "no port"; refreshProxy turns it back into null.
                    configService.setHttpProxyPort(-1);
                    httpProxyPort = null;
                } else {
                    configService.setHttpProxyPort(httpProxyPort);
                }
            }
            Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (Exception e) {
            // Only the exception message is logged, at debug level; the user sees a generic error.
            LOGGER.debug(e.getMessage());
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Both the named right and the account check from checkShowProxyTab must hold.
     */
    public boolean checkUpdateProxyTab(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("EDIT_PROXY_SETTINGS", methodCallByUi) && checkShowProxyTab();
    }

    /**
     * Tab visibility depends only on the session's account state, not on user rights.
     */
    public boolean checkShowProxyTab() {
        return sessionInformation.isMtaWorkingInMtaAccount();
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
    }

    public Integer getHttpProxyPort() {
        return this.httpProxyPort;
    }

    public void setHttpProxyPort(Integer httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
    }

    public boolean isHttpProxyActive() {
        return httpProxyActive;
    }

    public void setHttpProxyActive(boolean httpProxyActive) {
        this.httpProxyActive = httpProxyActive;
    }

}
