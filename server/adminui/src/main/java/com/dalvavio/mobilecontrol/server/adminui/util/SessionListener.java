/*
 * Makes the admin UI's HTTP session listener override the hooks of a shared base session listener,
 * supplying its own logger, a fixed security domain name and an inactivity timeout taken from the
 * injected system configuration. On each new session it also initializes the injected faces
 * context service.
 */
package com.dalvavio.mobilecontrol.server.adminui.util;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.DefaultHttpSessionListener;

import javax.inject.Inject;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSessionEvent;

import org.jboss.logging.Logger;

@WebListener
public class SessionListener extends DefaultHttpSessionListener {

    private static final Logger LOGGER = Logger.getLogger(SessionListener.class);

    @Inject
    private FacesContextService facesContextService;
    
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.commons.tools.DefaultHttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
     */
    @Override
    public void sessionCreated(HttpSessionEvent event) {
        // The base listener's session handling runs first, then the admin-specific initialization
        // follows.
        super.sessionCreated(event);
        facesContextService.init();
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.commons.tools.DefaultHttpSessionListener#getLogger()
     */
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    /* (non-Javadoc)
     * @see com.dalvavio.mobilecontrol.server.commons.tools.DefaultHttpSessionListener#getSecurityDomain()
     */
    @Override
    protected String getSecurityDomain() {
        return "smcAdminJaas";
    }

	/* (non-Javadoc)
	 * @see com.dalvavio.mobilecontrol.server.commons.tools.DefaultHttpSessionListener#getMaxInactiveInterval()
	 */
	@Override
	protected int getMaxInactiveInterval() {
		// The configured timeout is unboxed with intValue(), so a null setting here would throw a
		// NullPointerException rather than fall back to a default.
		return mdmSystemConfiguration.getGuiSessionTimeout().intValue();
	}
    
}
