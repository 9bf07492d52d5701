/*
 * Lets subclasses check the logged-in user's container roles and answer a request with HTTP 403. A
 * failed send is logged and does not propagate.
 */
package com.dalvavio.mobilecontrol.server.adminui.facescontext;

import java.io.IOException;
import java.io.Serializable;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

public abstract class SecurityContext implements Serializable {

    private static final long serialVersionUID = -6115909508866460492L;

    @Inject
    private Logger logger;

    @Inject
    private FacesContextService facesContextService;

	public boolean hasUserSufficientRights(String right) {
		// The right name is checked as a servlet container role of the current request's user.
		return facesContextService.getFacesContext().getExternalContext().isUserInRole(right);
	}
	
	public void rejectRequest() {
		HttpServletResponse resp = (HttpServletResponse) facesContextService.getFacesContext().getExternalContext().getResponse();
		try {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (IOException e) {
		    logger.error("Could not abort Faces request", e);
		}
	}
}
