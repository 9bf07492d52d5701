/*
 * Builds an smc-scheme configuration link for one transition, but only when the transition exists,
 * is an active enroll or reconfigure_smc_app transition, and its stored enrollment token equals
 * the token supplied by the caller. Every rejection or failure is logged and returns an empty
 * string rather than throwing. The link is built from the customer's server address, the token and
 * the enrollment email. Windows Phone devices get no certificate hashes in the link; all other
 * platforms get the core server's certificate hashes.
 */
package com.dalvavio.mobilecontrol.server.ssp.configredirect;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.enrollment.EnrollmentUtils;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.Serializable;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jboss.logging.Logger;

/**
 * With NOT_SUPPORTED as the class default, only getConfigRedirectUrl runs in a transaction, and
 * REQUIRES_NEW gives it one of its own, separate from any transaction the caller holds.
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
public class EnrollmentConfigRedirectBean implements Serializable {

	private static final long serialVersionUID = 3275120564893087684L;

	@Inject
	private Logger logger;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private MdmSystemConfiguration config;

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public String getConfigRedirectUrl(Long transitionId, String enrollmentToken) {
		Transition transition = null;
		try {
			// JPA throws IllegalArgumentException for a null id, so a missing id takes the catch
			// branch and returns "".
			transition = em.find(Transition.class, transitionId);
		} catch (Exception e) {
			logger.info("could not find transition with id " + transitionId, e);
			return "";
		}
		if (transition == null) {
			logger.info("could not find transition with id " + transitionId);
			return "";
		}
		// Both tests must pass: the type must be enroll or reconfigure_smc_app, and the status
		// must be in ACTIVE_TRANSITION_STATES.
		if (!(TransitionType.enroll.equals(transition.getTransitionType()) || TransitionType.reconfigure_smc_app.equals(transition
				.getTransitionType()))
				|| !TransitionUtils.ACTIVE_TRANSITION_STATES.contains(transition.getStatus())) {
			logger.info(transition + " is not an active enrollment transition");
			return "";
		}
		String transitionToken = transition.getPropertyValue("enrollmentToken");
		// If the transition has no stored token, transitionToken is null and equals returns false,
		// so the request is rejected.
		if (!enrollmentToken.equals(transitionToken)) {
			logger.info("transition enrollment token does not match to parameter token");
			return "";
		}

		// Any exception here, such as a transition with no customer or device, is logged and
		// turned into "".
		try {
			Customer customer = transition.getCustomer();
			String customerFqdn = config.getCustomerizedServerUrl(customer.getPropertyValue("core.ServerFqdn"));
			String url = null;
			// Passing null hashes means Windows Phone links carry no certificate hashes.
			if (transition.getDevice().getOs().isWinPhonePlatform())
				url = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transitionToken,
						transition.getPropertyValue("enrollmentEmail"), null);

			else
				url = EnrollmentUtils.generateEnrollmentUrl(customerFqdn, transitionToken,
						transition.getPropertyValue("enrollmentEmail"), config.getCoreServerSSLCertificateHashes());

			/* replace the https scheme with smc */
			url = url.replaceFirst("https", "smc");
			return url;
		} catch (Exception e) {
			logger.error("could not create client configuration link", e);
			return "";
		}
	}

}
