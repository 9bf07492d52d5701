package com.dalvavio.mobilecontrol.server.adminui.util;

import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

/**
 * Class to datasync with forms via GET parameters in URLs
 */
@Named("requestParameter")
@RequestScoped
public class RequestParameter {
	/**
	 * These names and values are also returned by the getters below, so views can reach them
	 * through the bean named "requestParameter".
	 */
	public static final String ID = "id";
	public static final String NEW = "new";
	public static final String VALUE_TRUE = "true";
	public static final String TAB = "tab";
	public static final String TAB_VALUE_COMPLIANCE = "compliance";
	public static final String TAB_VALUE_TASK = "task";
	public static final String TAB_VALUE_ANDROID_POLICIES = "androidPolicies";
	public static final String TAB_VALUE_IOS_POLICIES = "iosPolicies";
	public static final String TAB_VALUE_WINDOWSMOBILE_POLICIES = "windowsMobilePolicies";
	public static final String TAB_VALUE_WINDOWSDESKTOP_POLICIES = "windowsDesktopPolicies";
	public static final String EDIT = "edit";
	public static final String FACES_REDIRECT = "faces-redirect";
	public static final String OS = "os";
	public static final String SERIAL_NUMBER = "serialNumber";

	public String getId() {
		return ID;
	}

	public String getNew() {
		return NEW;
	}

	public String getTab() {
		return TAB;
	}

	public String getTabValueCompliance() {
		return TAB_VALUE_COMPLIANCE;
	}

	public String getTabValueTask() {
		return TAB_VALUE_TASK;
	}

	public String getTabValueAndroidPolicies() {
		return TAB_VALUE_ANDROID_POLICIES;
	}

	public String getTabValueIosPolicies() {
		return TAB_VALUE_IOS_POLICIES;
	}

	public String getEdit() {
		return EDIT;
	}

	public String getValueTrue() {
		return VALUE_TRUE;
	}

	public String getFacesRedirect() {
		return FACES_REDIRECT;
	}

	public String getOs() {
		return OS;
	}

	public String getSerialNumber() {
		return SERIAL_NUMBER;
	}

	/**
	 * read a GET parameter value from the client request.
	 *
	 * @param name the name of the GET parameter.
	 * @return the value of the GET parameter, null if parameter is not found.
	 */
	public static String getRequestParameter(String name) {
		// Needs a current FacesContext, so this works only inside a Faces request. The servlet
		// getParameter also returns values from a posted form body, not only from the query
		// string, and gives null when the name is absent.
		HttpServletRequest request = (HttpServletRequest) FacesContext.getCurrentInstance()
				.getExternalContext().getRequest();
		return request.getParameter(name);
	}

	/**
	 * read a GET parameter value from the client request as Long.
	 *
	 * @param name the name of the GET parameter.
	 * @return the value of the GET parameter as decimal, otherwise null.
	 */
	public static Long getRequestParameterAsLong(String name) {
		// A missing parameter or non-numeric text gives null instead of an exception. For example,
		// "42" gives 42, while "4x" or an absent name gives null.
		try {
			return Long.valueOf(getRequestParameter(name));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * read a GET parameter value from the client request as Boolean.
	 *
	 * @param name the name of the GET parameter.
	 * @return the value of the GET parameter as boolean. If the parameter was set to {@code "true"} the method returns {@code true}, otherwise {@code false}.
	 */
	public static Boolean getRequestParameterAsBoolean(String name) {
		// Gives true only for "true", ignoring case. "TRUE" gives true; "yes", "1" or an absent
		// name give false.
		try {
			return Boolean.valueOf(getRequestParameter(name));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Any value that cannot be mapped, including an absent parameter, gives null.
	 */
	public static OsPlatform getRequestParameterAsOs(String name) {
		try {
			return OsPlatform.valueOf(getRequestParameter(name));
		} catch (Exception e) {
			return null;
		}
	}

}
