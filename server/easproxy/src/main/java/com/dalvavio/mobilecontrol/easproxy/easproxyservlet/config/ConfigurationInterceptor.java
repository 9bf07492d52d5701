/*
 * Reloads the Configuration before an intercepted call once its last successful read is at least
 * five minutes old, then lets the call proceed. A reload is skipped if the last attempt was under
 * a minute ago.
 */
package com.dalvavio.mobilecontrol.easproxy.easproxyservlet.config;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.jboss.logging.Logger;

public class ConfigurationInterceptor {

	private Logger logger = Logger.getLogger(ConfigurationInterceptor.class);
	
	private static final long CONFIG_REFRESH_INTERVAL = 300000L; // 5 minutes
	private static final long CONFIG_MIN_REFRESH_ATTEMPT = 60000L; // 1 minute
	
	@AroundInvoke
	public Object intercept(final InvocationContext context) throws Exception {
		this.logger.debug("intercept()");
		Configuration config = (Configuration)context.getTarget();
		
		if (config.getLastConfigRefresh() <= System.currentTimeMillis() - CONFIG_REFRESH_INTERVAL) {
			this.logger.info("eas proxy configuration needs be reloaded");
			// After a failed read at time t, a call at t+30 s skips the reload and a call at t+61
			// s retries it.
			if (config.getLastRefreshAttempt() <= System.currentTimeMillis() - CONFIG_MIN_REFRESH_ATTEMPT) {
				config.readConfiguration();
			}
		}
		
		return context.proceed();
	}
	
}
