package com.dalvavio.mobilecontrol.server.adminui.util;

import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

/**
 * Request-scoped bean whose getters expose parameter names and tab values to EL pages; the static
 * helpers read the current JSF request.
 */
@Named("requestParameter")
@RequestScoped
public class RequestParameter {
    public static final String ID = "id";
    public static final String NEW = "new";
    public static final String VALUE_TRUE = "true";
    public static final String TAB = "tab";
    public static final String TAB_VALUE_COMPLIANCE = "compliance";
    public static final String TAB_VALUE_TASK = "task";
    public static final String TAB_VALUE_ANDROID_POLICIES = "androidPolicies";
    public static final String TAB_VALUE_ANDROID_IOT_POLICIES = "androidIotPolicies";
    public static final String TAB_VALUE_IOS_POLICIES = "iosPolicies";
    public static final String TAB_VALUE_MACOS_POLICIES = "macosPolicies";
    public static final String TAB_VALUE_WINDOWSMOBILE_POLICIES = "windowsMobilePolicies";
    public static final String TAB_VALUE_WINDOWSDESKTOP_POLICIES = "windowsDesktopPolicies";
    public static final String TAB_VALUE_WINDOWSIOT_POLICIES = "windowsIotPolicies";
    public static final String TAB_VALUE_SCANRESULT = "scanResultTab";
    public static final String TAB_VALUE_CERTIFICATES = "installedCertificatesTab";
    public static final String EDIT = "edit";
    public static final String FACES_REDIRECT = "faces-redirect";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String REDIRECT_TO_REFERER = "redirectToReferer";
    public static final String AFW_ENTERPRISE_TOKEN = "enterpriseToken";

    /**
     * @return "id"
     */
    public String getId() {
        return "id";
    }

    /**
     * @return "new"
     */
    public String getNew() {
        return "new";
    }

    /**
     * @return "tab"
     */
    public String getTab() {
        return "tab";
    }

    /**
     * @return "compliance"
     */
    public String getTabValueCompliance() {
        return "compliance";
    }

    /**
     * @return "task"
     */
    public String getTabValueTask() {
        return "task";
    }

    /**
     * @return "androidPolicies"
     */
    public String getTabValueAndroidPolicies() {
        return "androidPolicies";
    }

    /**
     * @return "iosPolicies"
     */
    public String getTabValueIosPolicies() {
        return "iosPolicies";
    }

    /**
     * @return "macosPolicies"
     */
    public String getTabValueMacOsPolicies() {
    	return "macosPolicies";
    }
    
    /**
     * @return "androidIotPolicies"
     */
	public String getTabValueAndroidIotPolicies() {
		return "androidIotPolicies";
	}

    /**
     * @return "edit"
     */
    public String getEdit() {
        return "edit";
    }

    /**
     * @return "true"
     */
    public String getValueTrue() {
        return "true";
    }

    /**
     * @return "faces-redirect"
     */
    public String getFacesRedirect() {
        return "faces-redirect";
    }

    /**
     * @return "serialNumber"
     */
    public String getSerialNumber() {
        return "serialNumber";
    }

    /**
     * @param key
     *            the key of the http request parameter to get
     * @return the http request parameter
     */
    public static String getRequestParameter(String key) {
        // Only usable during a JSF request, because the request comes from the current
        // FacesContext; an absent parameter yields null, as the servlet API specifies.
        HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
        return request.getParameter(key);
    }

    /**
     * @param key
     *            the key of the http request parameter to get
     * @return the http request parameter as a Long or null in case of an
     *         exception
     */
    public static Long getRequestParameterAsLong(String key) {
        try {
            // An absent, empty or non-numeric value makes Long.valueOf throw, so the caller gets
            // null; "42" gives 42L, "abc" gives null.
            return Long.valueOf(getRequestParameter(key));
        }
        catch (Exception e) {
            return null;
        }
    }

	/**
	 * @param key
	 *            the key of the http request parameter to get
	 * @return the http request parameter as a Boolean or false in case of an
	 *         exception
	 */
	public static Boolean getRequestParameterAsBoolean(final String key) {
		try {
			// Boolean.valueOf is true only for "true" in any case; null or any other text gives
			// false without an exception.
			return Boolean.valueOf(getRequestParameter(key));
		}
		catch (Exception e) {
			return false;
		}
	}
    
    /**
     * @param key
     *            the key of the http request parameter to get
     * @return the http request parameter as an OsPlatform or null in case of an
     *         exception
     */
    public static OsPlatform getRequestParameterAsOs(String key) {
        try {
            // The value must match an OsPlatform constant name exactly; a null parameter or an
            // unknown name both throw and become null.
            return OsPlatform.valueOf(getRequestParameter(key));
        }
        catch (Exception e) {
            return null;
        }
    }

    public static final String OS = "os";

    public String getOs() {
        return OS;
    }
}
