/*
 * Holds two kinds of platform flags for settings beans. The user's own GUI switches are read once
 * by init into fields. Customer availability is asked of the injected CustomerProvider on every
 * call. The switch getters therefore return false until init has run, while the availability
 * getters follow whatever customer the provider holds at the moment. Cloud mode comes from the
 * system configuration.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUserDAO;
import com.dalvavio.mobilecontrol.server.commons.mdmuser.MdmUser_;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.Serializable;

import javax.inject.Inject;

/**
 * Base of the settings tab beans: the current customer, the user bean and which platforms the
 * customer has (available) and the logged-in user has switched on in the GUI.
 */
public abstract class AbstractSettingsBean implements Serializable {

    private static final long serialVersionUID = -6130945311416152017L;

    @Inject
    protected CustomerProvider customerProvider;

    @Inject
    protected UserBean userBean;

    @Inject
    protected SystemProperties systemProperties;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private MdmUserDAO mdmUserDAO;

    @Inject
    private MdmSystemConfiguration mdmSystemConfig;

    /**
     * All four default to false, and only init sets them.
     */
    private boolean platformAndroid;
    private boolean platformIos;
    private boolean platformWinPhone;
    private boolean platformMacOs;

    /** Reads the user's platform switches; subclasses call it first from their own init. */
    public void init() {
        // The user is fetched by the session's logged-in id, with the properties attribute passed
        // along, because every read below goes through the user's properties.
        final MdmUser user = mdmUserDAO.getById(sessionInfo.getLoggedInUserId(), MdmUser_.mdmUserProperties);
        // Each key is read on its own, so an absent switch affects only its own flag.
        platformAndroid = BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_android"));
        platformIos = BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_ios"));
        platformWinPhone = BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_winphone"));
        platformMacOs = BooleanParser.isValueTrue(user.getPropertyValue("gui_platform_enabled_macos"));
    }

    public boolean isRunningInCloudMode() {
        // Boolean.TRUE.equals gives false for a null configuration value instead of failing on
        // unboxing.
        return Boolean.TRUE.equals(mdmSystemConfig.getCoreSMCaaS());
    }

    public boolean isPlatformAndroid() {
        return platformAndroid;
    }

    /** Android IoT has no switch of its own; it follows the user's Android switch. */
    public boolean isPlatformAndroidIot() {
        return platformAndroid;
    }

    public boolean isPlatformIos() {
        return platformIos;
    }

    public boolean isPlatformWinPhone() {
        return platformWinPhone;
    }

    public boolean isPlatformMacOs() {
        return platformMacOs;
    }

    public boolean isPlatformAndroidAvailable() {
        return CustomerUtils.isPlatformAndroidActive(customer());
    }

    public boolean isPlatformAndroidIotAvailable() {
        return CustomerUtils.isPlatformAndroidIotActive(customer());
    }

    public boolean isPlatformIosAvailable() {
        return CustomerUtils.isPlatformIosActive(customer());
    }

    public boolean isPlatformWinPhoneAvailable() {
        return CustomerUtils.isPlatformWindowsPhoneActive(customer());
    }

    public boolean isPlatformMacOsAvailable() {
        // Unlike the other availability checks, macOS reads the customer property directly rather
        // than going through CustomerUtils.
        return BooleanParser.isValueTrue(customer().getPropertyValue("PLATFORM_MACOS_ENABLED"));
    }

    private Customer customer() {
        // Asks the provider on each call, so after a reloadCustomer on the provider the next check
        // sees the freshly loaded customer.
        return customerProvider.get();
    }
}
