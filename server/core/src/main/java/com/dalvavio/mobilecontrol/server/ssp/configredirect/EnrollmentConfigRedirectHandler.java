/*
 * Request-scoped JSF handler that reads the "token" and "tid" request parameters again on each
 * call. validateRequest guards the page: when the parameters are bad, it sends 404 and ends the
 * JSF response so nothing is rendered. getConfigRedirectUrl checks the same parameters on its own
 * and passes them to EnrollmentConfigRedirectBean, returning "" for any problem.
 */
package com.dalvavio.mobilecontrol.server.ssp.configredirect;

import javax.enterprise.context.RequestScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

@RequestScoped
@Named("enrollmentConfigRedirectHandler")
public class EnrollmentConfigRedirectHandler {

	@Inject
	private EnrollmentConfigRedirectBean enrollmentConfigRedirectBean;

	@Inject
	private Logger logger;

	public void validateRequest() {
		FacesContext context = FacesContext.getCurrentInstance();
		ExternalContext extContext = context.getExternalContext();
		String token = extContext.getRequestParameterMap().get("token");
		String transitionId = extContext.getRequestParameterMap().get("tid");

		if (requestParameterInvalid(token, transitionId)) {
			extContext.setResponseStatus(HttpServletResponse.SC_NOT_FOUND);
			// responseComplete stops the JSF lifecycle, so the 404 status is sent without
			// rendering the view.
			context.responseComplete();
		}
	}

	public String getConfigRedirectUrl() {
		FacesContext context = FacesContext.getCurrentInstance();
		ExternalContext extContext = context.getExternalContext();
		String token = extContext.getRequestParameterMap().get("token");
		String transitionId = extContext.getRequestParameterMap().get("tid");

		if (requestParameterInvalid(token, transitionId)) {
			logger.error("could not get config redirect url, parameters are wrong");
			return "";
		}
		
		try {
			// A string of digits passes validation yet can still exceed the Long range, for
			// example a 20-digit tid. Long.valueOf then throws NumberFormatException, which the
			// catch below turns into "".
			return enrollmentConfigRedirectBean.getConfigRedirectUrl(Long.valueOf(transitionId), token);
		} catch (Exception e) {
			logger.error("could not get smc app config redirect url", e);
			return "";
		}
	}

	/**
	 * Returns true for a null or empty parameter, or for a tid that contains anything other than
	 * ASCII digits. For example, tid "12a" is invalid, and "0042" is valid and is later parsed as
	 * 42.
	 */
	private boolean requestParameterInvalid(String token, String transitionId) {
		boolean invalid = false;
		if (token == null || transitionId == null)
			return true;
		invalid |= token.isEmpty();
		invalid |= transitionId.isEmpty();
		// "\\d*" also accepts an empty string, so the empty case is rejected only by the isEmpty
		// check above.
		invalid |= !transitionId.matches("\\d*");
		return invalid;
	}
}
