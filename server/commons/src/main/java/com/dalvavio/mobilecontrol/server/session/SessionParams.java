package com.dalvavio.mobilecontrol.server.session;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.StringUtils;

/**
 * Session scoped bean that holds request parameters having a given prefix, so that
 * other beans can access them.
 */
@Named("params")
@SessionScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class SessionParams implements Serializable {

	private static final long serialVersionUID = -4966193696446869852L;

	/**
	 * The naming prefix of the parameters to copy into the session map
	 */
	public static final String PARAM_PREFIX = "smc_param_";

	public static final String PARAM_OBJECT_ID = PARAM_PREFIX + "objectId";
	public static final String PARAM_EDIT_MODE = PARAM_PREFIX + "editMode";
	public static final String PARAM_CREATE_NEW = PARAM_PREFIX + "createNew";
	public static final String PARAM_APP_TYPE = PARAM_PREFIX + "appType";
	public static final String PARAM_IOS_PROFILE_TYPE = PARAM_PREFIX + "iosProfileType";
	public static final String PARAM_MACOS_POLICY_TYPE = PARAM_PREFIX + "macOsPolicyType";
	public static final String PARAM_ANDROID_PROFILE_TYPE = PARAM_PREFIX + "androidProfileType";
	public static final String PARAM_TRANSITION_HISTORY_FOR_TASKVIEW = PARAM_PREFIX + "transitionHistoryForTaskview";
	public static final String PARAM_PROFILE_CONFIG_TYPE = PARAM_PREFIX + "profileConfigType";
	public static final String PARAM_SHOW_COMPLIANCE = PARAM_PREFIX + "showCompliance";
	public static final String PARAM_COMPLIANCE_TEMPLATE = PARAM_PREFIX + "complianceTemplate";
	
	/**
	 * Param, that identifies the selected detail view for sub tasks
	 */
	public static final String PARAM_SUB_TASK_DETAIL_VIEW = PARAM_PREFIX + "subTaskDetailView";

	/**
	 * Holds all session parameters passed by web-request
	 */
	private Map<String, String> sessionParamsMap = new HashMap<String, String>();

	/**
	 * Copies from the provided parameter list any parameter prefixed with
	 * {@code SessionParams.PARAM_PREFIX}. The existing session parameters will be cleared!
	 * @param parameters
	 * 		the request parameters
	 */
	public void copyRequestParameters(final Map<String, String> parameters) {
		// Clearing first means values from an earlier request cannot survive. addRequestParameters
		// alone keeps existing entries and only overwrites matching keys.
		sessionParamsMap.clear();
		addRequestParameters(parameters);
	}

	/**
	 * Copies from the provided parameter list any parameter prefixed with
	 * {@code SessionParams.PARAM_PREFIX}
	 *
	 * @param parameters
	 *            the request parameters
	 */
	public void addRequestParameters(final Map<String, String> parameters) {
		for (final Map.Entry<String, String> param : parameters.entrySet()) {
			// Keys are stored with their prefix, so lookups must use the full name such as
			// "smc_param_objectId". Keys without the prefix are dropped.
			if (param.getKey().startsWith(PARAM_PREFIX)) {
				sessionParamsMap.put(param.getKey(), param.getValue());
			}
		}
	}

	public void addRequestParameter(final String key, final String value) {
		// No prefix check here. Any key is stored as given and replaces an existing value.
		sessionParamsMap.put(key, value);
	}

	/**
	 * Empties the params map. This method is bound to the {@link PreDestroy} phase of the bean
	 */
	@PreDestroy
	public void clearData() {
		// Runs when the session bean is destroyed, and drops every stored parameter.
		sessionParamsMap.clear();
	}

	/**
	 * Gets the parameter as a String
	 *
	 * @param paramKey
	 *            the parameter key
	 * @return the value of the parameter if present; null otherwise
	 */
	public String getAsStringParam(final String paramKey) {
		return sessionParamsMap.get(paramKey);
	}

	/**
	 * Gets the parameter as a Long
	 *
	 * @param key
	 *            the parameter key
	 * @return the value of the parameter if present; null otherwise
	 * @throws NumberFormatException
	 *             if the parameter is present but not a long
	 */
	public Long getParamAsLong(final String key) {
		final String value = sessionParamsMap.get(key);
		// Both a missing key and an empty string give null. A value such as " 5" or "abc" throws
		// NumberFormatException.
		if (StringUtils.isNotEmpty(value)) {
			return Long.valueOf(value);
		}
		return null;
	}

	/**
	 * Gets the parameter as an Integer
	 *
	 * @param key
	 *            the parameter to extract the value for
	 * @return the value of the parameter if present; null otherwise
	 * @throws NumberFormatException
	 *             if the parameter is present but not an integer
	 */
	public Integer getParamAsInteger(final String key) {
		final String value = sessionParamsMap.get(key);
		// Same rule as getParamAsLong. A value outside the int range also throws
		// NumberFormatException.
		if (StringUtils.isNotEmpty(value)) {
			return Integer.valueOf(value);
		}
		return null;
	}

	/**
	 * Gets the parameter as a Boolean
	 *
	 * @param key
	 *            the parameter to extract the value for
	 * @return whether the value of the parameter is parsed as true
	 */
	public Boolean getParamAsBoolean(final String key) {
		final String value = sessionParamsMap.get(key);
		// A missing key passes null to BooleanParser.isValueTrue.
		return BooleanParser.isValueTrue(value);
	}

	/**
	 * These getters return key names, not values, so a page can write #{params.objectId} to obtain
	 * "smc_param_objectId".
	 */
	public String getObjectId() {
		return PARAM_OBJECT_ID;
	}

	public String getEditMode() {
		return PARAM_EDIT_MODE;
	}

	public String getCreateNew() {
		return PARAM_CREATE_NEW;
	}

	public String getAppType() {
		return PARAM_APP_TYPE;
	}

	public String getIosProfileType() {
		return PARAM_IOS_PROFILE_TYPE;
	}

	public String getMacOsPolicyType() {
		return PARAM_MACOS_POLICY_TYPE;
	}

	public String getProfileConfigType() {
		return PARAM_PROFILE_CONFIG_TYPE;
	}
	
	public String getTransitionHistoryForTaskview() {
		return PARAM_TRANSITION_HISTORY_FOR_TASKVIEW;
	}
	
	public String getAndroidProfileType() {
		return PARAM_ANDROID_PROFILE_TYPE;
	}
	
	public String getShowCompliance() {
		return PARAM_SHOW_COMPLIANCE;
	}
	
	public String getComplianceTemplate() {
		return PARAM_COMPLIANCE_TEMPLATE;
	}
	
	public String getSubTaskDetailView() {
		return PARAM_SUB_TASK_DETAIL_VIEW;
	}
}
