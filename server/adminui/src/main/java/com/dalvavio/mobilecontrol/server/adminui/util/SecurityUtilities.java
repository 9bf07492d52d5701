package com.dalvavio.mobilecontrol.server.adminui.util;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

/**
 * Provides some utilites related to security.
 */
public class SecurityUtilities {
	private static Logger logger = Logger.getLogger(SecurityUtilities.class);

	/**
	 * Adopts for access control. Checks the current access rights and returns a boolean whether the caller has the rights to perform
	 * a task or not.
	 *
	 * @param right      Access right to check
	 * @param methodCall flag whether the call is done for ui or direct from another method.
	 * @return false if the user does not has the role, true otherwise
	 */
	public static boolean hasUserSufficientRights(final String right, final boolean methodCall) {
		// Starts as granted; only a failed role check turns it to false.
		boolean status = true;

		if (!FacesContext.getCurrentInstance().getExternalContext().isUserInRole(right)) {
			logger.debug("rejected former method call, user has insufficient rights. needed right: \"" + right + "\".");

			// When methodCall is true, no response is written and the caller only gets false. When
			// it is false, a 403 is sent as well.
			if (!methodCall) {
				rejectRequest();
			}
			status = false;
		}
		return status;
	}

	/**
	 * overloaded method, names the same as {@link #hasUserSufficientRights(String, boolean)} but for the ui set flag implicitly.
	 *
	 * @param right role to check
	 * @return false if the user does not has the role, true otherwise
	 */
	public static boolean hasUserSufficientRights(final String right) {
		// Passes true, so this overload never sends a 403; callers act on the returned boolean.
		return hasUserSufficientRights(right, true);
	}

	public static void rejectRequest() {
		HttpServletResponse resp = (HttpServletResponse) FacesContext.getCurrentInstance()
				.getExternalContext()
				.getResponse();
		try {
			// sendError commits the response, so nothing should be written to it afterwards. An
			// IOException is logged and not rethrown.
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (IOException e) {
			logger.error("Could not abort Faces request", e);
		}
	}
}
