/*
 * Serves hard-coded dashboard figures to JSF views as a named, view-scoped CDI bean. Each getter
 * builds and returns a fresh collection on every call, so nothing is kept between calls and a
 * caller may change a result without affecting the next one. Only the logger is injected, and init
 * and destroy do nothing but log when the container sets the bean up and when it discards it.
 * Chart labels come from Utilities.getLocalizedMessage at call time, while version strings and
 * group names are literals. There are no reverse lookups and no generation step to call first.
 */
package com.dalvavio.mobilecontrol.server.adminui.dashboard;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * This class holds fake dashboard data.
 */
@Named("dashboardFakeDataAdapter")
@ViewScoped
public class DashboardFakeDataAdapter implements Serializable {
    private static final long serialVersionUID = 1738660530643206572L;

    @Inject
    private Logger logger;

    @PostConstruct
    public void init() {
        logger.debug("init()");
    }

    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
    }

    /**
     * Get platform total data
     * @return Map
     */
    public Map<String, Number> getPlatformsTotalData() {
        // A new HashMap per call, so its iteration order need not follow these puts. The four
        // entries include Windows desktop with 17.
        Map<String, Number> data = new HashMap<>();
        data.put(Utilities.getLocalizedMessage("general_tblhdr_android_short"), 45);
        data.put(Utilities.getLocalizedMessage("general_tblhdr_ios_short"), 90);
        data.put(Utilities.getLocalizedMessage("general_tblhdr_windowsMobile_short"), 15);
        data.put(Utilities.getLocalizedMessage("general_tblhdr_windowsDesktop_short"), 17);
        return data;
    }

    /**
     * Get android OS version data
     * @return Map
     */
    public Map<String, Number> getPlatformsAndroidData() {
        // Keys are literal version strings and do not pass through getLocalizedMessage, so they
        // are the same in every locale.
        Map<String, Number> data = new HashMap<>();
        data.put("2.2", 1);
        data.put("2.3.3", 2);
        data.put("2.3.4", 1);
        data.put("3.0", 3);
        data.put("3.1", 4);
        data.put("4.0.0", 3);
        data.put("4.0.1", 2);
        data.put("4.0.3", 5);
        data.put("4.1", 2);
        data.put("4.1.1", 2);
        data.put("4.2.0", 1);
        data.put("4.2.2", 5);
        data.put("4.4.0", 4);
        data.put("4.4.1", 11);
        data.put("4.4.2", 5);
        return data;
    }

    /**
     * Get iOS OS version data
     * @return Map
     */
    public Map<String, Number> getPlatformsIosData() {
        // 20 + 15 + 10 + 20 + 25 = 90, which equals the iOS entry of getPlatformsTotalData.
        Map<String, Number> data = new HashMap<>();
        data.put("7.0.0", 20);
        data.put("7.0.1", 15);
        data.put("7.0.6", 10);
        data.put("7.1", 20);
        data.put("7.1.1", 25);
        return data;
    }

    /**
     * Get WindowsPhone OS version data
     * @return Map
     */
    public Map<String, Number> getPlatformsWindowsPhoneData() {
        // 6 + 4 + 5 = 15, which equals the Windows Mobile entry of getPlatformsTotalData.
        Map<String, Number> data = new HashMap<>();
        data.put("8.0.1234", 6);
        data.put("8.1.654", 4);
        data.put("8.1.1757", 5);
        return data;
    }

    /**
     * Get Windows Desktop OS version data
     * @return Map
     */
    public Map<String, Number> getPlatformsWindowsDesktopData() {
        // 3 + 5 + 9 = 17, which equals the Windows desktop entry of getPlatformsTotalData.
        Map<String, Number> data = new HashMap<>();
        data.put("10.0.1234", 3);
        data.put("10.0.654", 5);
        data.put("10.0.1757", 9);
        return data;
    }

    /**
     * Get total managed data
     * @return Map
     */
    public Map<String, Number> getManagedTotalData() {
        Map<String, Number> data = new HashMap<>();
        // 144 + 6 = 150, matching the strings getManagedTotalNumber and getUnmanagedTotalNumber
        // return.
        data.put(Utilities.getLocalizedMessage("general_managed"), 144);
        data.put(Utilities.getLocalizedMessage("general_not_managed"), 6);
        return data;
    }

    /**
     * Get android managed data
     * @return Map
     */
    public Map<String, Number> getManagedAndroidData() {
        Map<String, Number> data = new HashMap<>();
        data.put(Utilities.getLocalizedMessage("general_managed"), 44);
        // 44 + 1 = 45, equal to the Android entry of getPlatformsTotalData.
        data.put(Utilities.getLocalizedMessage("general_not_managed"), 1);
        return data;
    }

    /**
     * Get iOS managed data
     * @return Map
     */
    public Map<String, Number> getManagedIosData() {
        Map<String, Number> data = new HashMap<>();
        data.put(Utilities.getLocalizedMessage("general_managed"), 88);
        // 88 + 2 = 90, equal to the iOS platform total.
        data.put(Utilities.getLocalizedMessage("general_not_managed"), 2);
        return data;
    }

    /**
     * Get WindowsPhone managed data
     * @return Map
     */
    public Map<String, Number> getManagedWindowsPhoneData() {
        Map<String, Number> data = new HashMap<>();
        data.put(Utilities.getLocalizedMessage("general_managed"), 12);
        // 12 + 3 = 15, equal to the Windows Mobile platform total.
        data.put(Utilities.getLocalizedMessage("general_not_managed"), 3);
        return data;
    }

    /**
     * Get total compliant data
     * @return Map
     */
    public Map<String, Number> getCompliantTotalData() {
        Map<String, Number> data = new HashMap<>();
        data.put(Utilities.getLocalizedMessage("general_compliant"), 120);
        // 120 + 30 = 150, the figures getCompliantTotalNumber and getNotCompliantTotalNumber
        // return.
        data.put(Utilities.getLocalizedMessage("general_not_compliant"), 30);
        return data;
    }

    /**
     * Get android compliant data
     * @return Map
     */
    public Map<String, Number> getCompliantAndroidData() {
        Map<String, Number> data = new HashMap<>();
        data.put(Utilities.getLocalizedMessage("general_compliant"), 35);
        // 35 + 10 = 45 and, in the next two methods, 80 + 10 = 90 and 5 + 10 = 15 match the
        // platform totals.
        data.put(Utilities.getLocalizedMessage("general_not_compliant"), 10);
        return data;
    }

    /**
     * Get iOS compliant data
     * @return Map
     */
    public Map<String, Number> getCompliantIosData() {
        Map<String, Number> data = new HashMap<>();
        data.put(Utilities.getLocalizedMessage("general_compliant"), 80);
        data.put(Utilities.getLocalizedMessage("general_not_compliant"), 10);
        return data;
    }

    /**
     * Get WindowsPhone compliant data
     * @return Map
     */
    public Map<String, Number> getCompliantWindowsPhoneData() {
        Map<String, Number> data = new HashMap<>();
        data.put(Utilities.getLocalizedMessage("general_compliant"), 5);
        data.put(Utilities.getLocalizedMessage("general_not_compliant"), 10);
        return data;
    }

    /**
     * Get devices per group data
     * @return List&lt;Object[]&gt;
     */
    public List<Object[]> getDevicesPerGroupData() {
        // Each row is an Object array of name and Integer count. The ArrayList keeps add order, so
        // rows come out exactly in this order, including "Test2" with zero.
        List<Object[]> data = new ArrayList<>();
        data.add(new Object[] { "Executives", 12 });
        data.add(new Object[] { "Support", 10 });
        data.add(new Object[] { "Engineering", 20 });
        data.add(new Object[] { "Sales EMEA", 40 });
        data.add(new Object[] { "Sales NA", 50 });
        data.add(new Object[] { "Sales APAC", 13 });
        data.add(new Object[] { "Test", 3 });
        data.add(new Object[] { "Test2", 0 });
        data.add(new Object[] { "Test3", 1 });
        return data;
    }

    /**
     * Constant string; it equals managed 144 plus unmanaged 6.
     */
    public String getDevicesTotalNumber() {
        return "150";
    }

    public String getManagedTotalNumber() {
        return "144";
    }

    public String getUnmanagedTotalNumber() {
        return "6";
    }

    public String getCompliantTotalNumber() {
        return "120";
    }

    public String getNotCompliantTotalNumber() {
        return "30";
    }
}
