/*
 * Gives the Dalvavio setup page the index of its active tab. The enum lists the tabs with their
 * URL parameters and the view they share, and init hands that enum and the tab view's component id
 * to a TabCalculator, which getActiveTabIndex then asks.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup;

import com.dalvavio.mobilecontrol.server.adminui.util.TabCalculator;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * Dalvavio setup tabs bean
 */
@ViewScoped
@Named("dalvavioSetupTabsBean")
public class DalvavioSetupTabsBean implements Serializable {
    private static final long serialVersionUID = 3519480366213790144L;

    private TabCalculator<DalvavioSetupTabs> tabCalculator;

    /** The tabs of the page in their order there; each tab's id is its url parameter. */
    public enum DalvavioSetupTabs implements TabCalculator.TabCalculatorEnum {
        HTTP_PROXY("setupproxy"),
        SCEP("setupscep"),
        NAC("setupnac"),
        SGN("setupsgn"),
        TEAMVIEWER("setupteamviewer"),
        CENTRAL_EXPORT("setupcentralexport"),
        CENTRAL_IMPORT("setupcentralimport");

        private String urlParam;

        private DalvavioSetupTabs(String urlParam) {
            this.urlParam = urlParam;
        }

        @Override
        public String getUrlParam() {
            return urlParam;
        }

        @Override
        public String getViewId() {
            // Every tab returns the same view, so all seven tabs sit on one page and differ only
            // by their URL parameter.
            return "/content/settings/dalvavio_setup/showDalvavioSettingTabs.xhtml";
        }
    }

    @PostConstruct
    public void init() {
        // The first argument is the client id of the tab view inside the page's form, so the
        // TabCalculator can address that component.
        tabCalculator = new TabCalculator<>("dalvavioSettingsForm:dalvavioSetupTabView", DalvavioSetupTabs.class);
    }

    public int getActiveTabIndex() {
        return tabCalculator.getActiveTabIndex();
    }
}
