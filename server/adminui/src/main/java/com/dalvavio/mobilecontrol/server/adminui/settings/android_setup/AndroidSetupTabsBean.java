/*
 * Connects the Android setup page's tab view to URL parameters through TabCalculator and gives the
 * page the index of the active tab. Each enum constant pairs one tab with its URL parameter.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.android_setup;

import com.dalvavio.mobilecontrol.server.adminui.util.TabCalculator;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * Android setup tabs bean
 */

@ViewScoped
@Named("androidSetupTabsBean")
public class AndroidSetupTabsBean implements Serializable {
    private static final long serialVersionUID = -7530820106466264462L;

    private TabCalculator<AndroidSetupTabs> tabCalculator;

    public enum AndroidSetupTabs implements TabCalculator.TabCalculatorEnum {
        CLIENT_CONFIG("setupandroidclient"),
        AFW("setupafw"),
        KNOX("setupknox"),
        KNOX_ME("setupkme"),
        ZERO_TOUCH("setupzerotouch");

        private String urlParam;

        private AndroidSetupTabs(String urlParam) {
            this.urlParam = urlParam;
        }

        @Override
        public String getUrlParam() {
            return urlParam;
        }

        @Override
        public String getViewId() {
            // All five tabs return the same view id, so they differ only by urlParam.
            return "/content/settings/android_setup/showAndroidSettingTabs.xhtml";
        }
    }

    @PostConstruct
    public void init() {
        // The tab view id is the same form and tab view prefix used for the component ids in the
        // other Android settings beans.
        tabCalculator = new TabCalculator<>("androidSettingsForm:androidSetupTabView", AndroidSetupTabs.class);
    }

    public int getActiveTabIndex() {
        return tabCalculator.getActiveTabIndex();
    }
}
