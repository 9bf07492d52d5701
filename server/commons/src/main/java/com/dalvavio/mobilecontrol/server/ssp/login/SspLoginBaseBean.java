package com.dalvavio.mobilecontrol.server.ssp.login;

import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;

import java.io.Serializable;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jboss.logging.Logger;

/**
 * What the login beans of the self service portal share: the customer to log in at, the
 * configuration, the current request and the session handling.
 */
public abstract class SspLoginBaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(SspLoginBaseBean.class);

	@Inject
	protected MdmSystemConfiguration mdmSystemConfig;

	/** The name of the customer to log in at */
	protected String customerName;

	/** false if the customer is taken from the configuration and cannot be changed */
	protected boolean customerVisibleAndEditable;

	protected transient ExternalContext externalContext;

	protected transient Map<String, String> requestParamMap;

	protected transient HttpServletRequest request;

	/**
	 * Shows the session timeout message if the login page was called with timeout=true.
	 */
	public void init() {
		externalContext = FacesContext.getCurrentInstance().getExternalContext();
		requestParamMap = externalContext.getRequestParameterMap();
		if (Boolean.parseBoolean(requestParamMap.get("timeout"))) {
			Utilities.addMessageToContext(null, "login_sessiontimedout", FacesMessage.SEVERITY_ERROR);
		}
	}

	/**
	 * Drops the given session (if any) so that nothing from before the login carries over.
	 */
	protected void invalidateSession(HttpSession session) {
		if (session == null) {
			return;
		}
		try {
			session.invalidate();
		} catch (IllegalStateException e) {
			LOGGER.debug("session already invalidated", e);
		}
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public boolean isCustomerVisibleAndEditable() {
		return customerVisibleAndEditable;
	}
}
