/*
 * Application-scoped bean that runs once after injection to record the server version and decide
 * whether the first-steps wizard should be shown. The wizard flag is derived from three parts of
 * the system configuration: a transition state entry, the SMTP settings and the SSL certificate
 * list. If any of these checks is missing or empty, the flag is raised. Any exception during this
 * setup is only logged, so the flag keeps its default of false. Afterwards the flag can be changed
 * through its setter.
 */
package com.dalvavio.mobilecontrol.server.cdi;

import com.dalvavio.mobilecontrol.server.cluster.ClusterNodeController;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;

/**
 * Bean to manage server information
 */

@ApplicationScoped
@Named("serverInformation")
@Interceptors(DebugMethodCallInterceptor.class)
public class ServerInformation implements Serializable {
	@Inject
	Logger logger;

	@Inject
	private MdmSystemConfiguration mdmSystemConfig;

	/**
	 * serialisierungs ID
	 */
	private static final long serialVersionUID = -9218853694647073935L;
	
	/**
	 * Stays null if reading the version throws during init.
	 */
	String serverVersion;

	boolean showFirstStepsWizard;

	@PostConstruct
	public void init() {
		try {
			serverVersion = ClusterNodeController.getSmcVersion();
			
			// The key is built from a byte array; the transition state is read twice, and the
			// wizard is needed when that state is null or empty, or SMTP or SSL settings are
			// incomplete.
			if (mdmSystemConfig.getTransitionState(new String(new byte[]{108, 105, 99, 95, 50})) == null
					|| mdmSystemConfig.getTransitionState(new String(new byte[]{108, 105, 99, 95, 50})).isEmpty() ||
				!smtpConfigured() || !sslCertificatesConfigured()) {
				showFirstStepsWizard = true;				
			}
		} catch (Exception e) {
			// A failure at any step leaves showFirstStepsWizard false, so the wizard is not
			// offered even if the configuration is incomplete.
			logger.error("could not init smc server info", e);
		}
	}
	
	/**
	 * SMTP counts as configured only when host and originator are non-empty and at least one
	 * exception recipient exists; an empty recipients array gives false.
	 */
	private boolean smtpConfigured() {
		boolean result = false;
		String host = mdmSystemConfig.getCoreSmtpHost();
		String originator = mdmSystemConfig.getCoreSmtpOriginator();
		String[] receipients = mdmSystemConfig.getEmailExceptionsRecipients();
		
		if (host != null && !host.isEmpty() && originator != null && !originator.isEmpty() && 
			receipients != null && receipients.length > 0) {
			result = true;
		}
		
		return result;
	}

	/**
	 * True only for a non-null, non-empty certificate list; the else branch just restates the
	 * initial false.
	 */
	private boolean sslCertificatesConfigured() {
		boolean result = false;

		List<String> values = mdmSystemConfig.getCoreServerSSLCertificates();
		if (values != null && !values.isEmpty()) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * get the version of the smc server
	 * 
	 * @return the smc server version
	 */
	public String getServerVersion() {
		return serverVersion;
	}

	public boolean isShowFirstStepsWizard() {
		return showFirstStepsWizard;
	}

	public void setShowFirstStepsWizard(boolean showFirstStepsWizard) {
		this.showFirstStepsWizard = showFirstStepsWizard;
	}

	
}
