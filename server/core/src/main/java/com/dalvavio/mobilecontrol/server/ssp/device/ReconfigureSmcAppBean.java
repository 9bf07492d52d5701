/*
 * View-scoped bean for the page that waits for a device's reconfigure_smc_app transition. init
 * reads the device id from SspUserBean and picks the device's pending reconfigure transition. The
 * page then calls onPollWaitForTransition repeatedly, and two flags step it through two phases. In
 * the ready phase, polling at interval 2, it waits for the transition to become active, then fills
 * the app links from EnrollmentUrlFactoryBean. In the completed phase, at interval 5, it waits for
 * the final state. A success or failure sets renderSuccess or renderError and re-renders
 * reconfigureSmcAppForm through PrimeFaces.
 */
package com.dalvavio.mobilecontrol.server.ssp.device;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.ssp.enrollment.EnrollmentUrlFactoryBean;
import com.dalvavio.mobilecontrol.server.ssp.util.BrowserDetection;
import com.dalvavio.mobilecontrol.server.ssp.util.SspUserBean;
import com.dalvavio.mobilecontrol.server.ssp.util.Utilities;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.transition.TransitionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;

@Named(value = "reconfigureSmcAppBean")
@ViewScoped
public class ReconfigureSmcAppBean implements Serializable {

	private static final long serialVersionUID = 7487411092732323123L;
	private static final String RECONFIGURE_SMC_APP_FORM = "reconfigureSmcAppForm";
	private static final String ACTIVE_TAB_SCRIPT_MOBILE = "activeTab('mobile')";
	private static final String ACTIVE_TAB_SCRIPT_PC = "activeTab('pc')";
	private static final String GENERAL_ERROR = "general_error";
	/**
	 * These are the two values pollInterval takes. It starts at the first and switches to the
	 * second, exposed through getPollInterval, once the links are ready.
	 */
	private static final int POLL_INTERVAL_WAIT_FOR_READY = 2;
	private static final int POLL_INTERVAL_WAIT_FOR_COMPLETED = 5;

	@Inject
	private Logger logger;

	@Inject
	private SessionInformation sessionInfo;

	@Inject
	private TransitionService transitionService;

	@Inject
	private SspUserBean sspUserBean;

	@Inject
	private EnrollmentUrlFactoryBean enrollmentUrlFactoryBean;

	private Long deviceId;
	private boolean renderSuccess;
	private boolean renderError;
	/**
	 * This class never sets both poll flags true at once, and when both are false,
	 * onPollWaitForTransition does nothing.
	 */
	private boolean pollWaitForTransitionToBeReady;
	private boolean pollWaitForTransitionToBeCompleted;
	private boolean isMobile;
	/**
	 * The id of the transition chosen in init. Every poll reloads the transition by this id, so
	 * the page always sees its current state.
	 */
	private long reconfigureSmcAppTransitionId;
	private String errorMessage;
	private String configureAppLink;
	private String appLink;
	private int pollInterval;

	@PostConstruct
	public void init() {
		logger.debug("init()");
		pollInterval = POLL_INTERVAL_WAIT_FOR_READY;
		renderSuccess = false;
		renderError = false;
		pollWaitForTransitionToBeReady = false;
		pollWaitForTransitionToBeCompleted = false;
		isMobile = false;

		// The factory is cleared before this view gives it this transition's token, email and hash
		// setting.
		enrollmentUrlFactoryBean.clear();
		String userAgent = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().get("User-Agent");
		// The browser type is worked out once here; it later decides which tab script runs when
		// the links become available.
		isMobile = BrowserDetection.isMobile(userAgent);
		try {
			// Without a device id, a redirect to the index page is issued, and init then carries
			// on with the remaining steps.
			if (sspUserBean.getDeviceIdForReconfigureSmcApp() == null)
				FacesContext.getCurrentInstance().getExternalContext().redirect(FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath() + "/content/index.xhtml");
		} catch (IOException e) {
			logger.debug(e);
			logger.error(e.getMessage());
		}

		deviceId = sspUserBean.getDeviceIdForReconfigureSmcApp();
		// Polling starts in the ready phase.
		pollWaitForTransitionToBeReady = true;

		List<Transition> tlist = transitionService.list(deviceId);
		Transition found = null;
		// pick the first reconfigure transition that has neither failed (-3) nor finished (100)
		for (Transition t : tlist) {
			if (t.getTransitionType().equals(TransitionType.reconfigure_smc_app) && !t.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)
					&& !t.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL)) {
				found = t;
				break;
			}
		}

		// If no matching transition is found, the error is shown at once and
		// reconfigureSmcAppTransitionId keeps its default of 0.
		if (found == null) {
			logger.error("could not find reconfigure app transition");
			renderError = true;
			errorMessage = Utilities.getLocalizedMessage(GENERAL_ERROR);
		} else {
			reconfigureSmcAppTransitionId = found.getTransitionId();
		}
	}

	@PreDestroy
	public void destroy() {
		transitionService.destroy();
	}

	/**
	 * The ready phase is checked first, so the completed check runs only after the ready phase has
	 * switched itself off.
	 */
	public void onPollWaitForTransition() {
		if (pollWaitForTransitionToBeReady) {
			onPollWaitForTransitionToBeReady();
		} else if (pollWaitForTransitionToBeCompleted) {
			onPollWaitForTransitionToBeCompleted();
		}
	}

	/**
	 * In the completed phase, a load exception leaves the transition null and falls into the error
	 * branch. A transition that is neither failed nor successful changes nothing, so polling goes
	 * on.
	 */
	private void onPollWaitForTransitionToBeCompleted() {
		logger.debug("waitForReconfigureSmcAppTransitionToBeCompleted()");

		Transition reconfigurationTransition = null;
		try {
			reconfigurationTransition = transitionService.get(reconfigureSmcAppTransitionId);
		} catch (Exception e) {
			logger.error("failed to load transition for " + sessionInfo.getUserName() + " of customer " + sessionInfo.getCustomerName());
			logger.debug(e);
		}
		if (reconfigurationTransition == null || reconfigurationTransition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
			pollWaitForTransitionToBeCompleted = false;
			renderError = true;
			errorMessage = Utilities.getLocalizedMessage(GENERAL_ERROR);
			RequestContext.getCurrentInstance().update(RECONFIGURE_SMC_APP_FORM);
		} else if (reconfigurationTransition.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL)) {
			pollWaitForTransitionToBeCompleted = false;
			renderSuccess = true;
			RequestContext.getCurrentInstance().update(RECONFIGURE_SMC_APP_FORM);
		}
	}

	/**
	 * The outcomes are: a load exception ends both phases with an error; null or completely failed
	 * shows an error; successful shows success without building links; any state in
	 * ACTIVE_TRANSITION_STATES builds the links and moves to the completed phase. Any other state
	 * leaves everything unchanged until the next poll.
	 */
	private void onPollWaitForTransitionToBeReady() {
		logger.debug("waitForReconfigureSmcAppTransitionToBeReady()");

		Transition reconfigurationTransition = null;
		try {
			reconfigurationTransition = transitionService.get(reconfigureSmcAppTransitionId);
		} catch (Exception e) {
			logger.error("failed to load transition for " + sessionInfo.getUserName() + " of customer " + sessionInfo.getCustomerName());
			logger.debug(e);
			pollWaitForTransitionToBeCompleted = false;
			pollWaitForTransitionToBeReady = false;
			renderError = true;
			errorMessage = Utilities.getLocalizedMessage(GENERAL_ERROR);
			RequestContext.getCurrentInstance().update(RECONFIGURE_SMC_APP_FORM);
			return;
		}

		if (reconfigurationTransition == null || reconfigurationTransition.getStatus().equals(TransitionState.STATE_COMPLETELY_FAILED)) {
			pollWaitForTransitionToBeReady = false;
			renderError = true;
			errorMessage = Utilities.getLocalizedMessage(GENERAL_ERROR);
			RequestContext.getCurrentInstance().update(RECONFIGURE_SMC_APP_FORM);
		} else if (reconfigurationTransition.getStatus().equals(TransitionState.STATE_RESULT_SUCCESSFUL)) {
			pollWaitForTransitionToBeReady = false;
			renderSuccess = true;
			RequestContext.getCurrentInstance().update(RECONFIGURE_SMC_APP_FORM);
		} else if (TransitionUtils.ACTIVE_TRANSITION_STATES.contains(reconfigurationTransition.getStatus())) {
			String enrollmentToken = reconfigurationTransition.getPropertyValue("enrollmentToken");
			String mail = reconfigurationTransition.getPropertyValue("enrollmentEmail");
			enrollmentUrlFactoryBean.setDeviceEmail(mail);
			enrollmentUrlFactoryBean.setEnrollmentToken(enrollmentToken);
			// The flag is reset to false before the Windows Phone check, so every pass sets it
			// explicitly instead of inheriting an earlier value.
			enrollmentUrlFactoryBean.setSkipHashInQrCode(false);
			if (reconfigurationTransition.getDevice().getOs().isWinPhonePlatform()) {
				enrollmentUrlFactoryBean.setSkipHashInQrCode(true);
			}
			// iOS devices get the native client URL; every other platform gets the generic app
			// link.
			if (reconfigurationTransition.getDevice().getOs().isIosPlatform()) {
				appLink = enrollmentUrlFactoryBean.getNativeIosClientUrl();
			} else {
				appLink = enrollmentUrlFactoryBean.getAppLink();
			}
			// Read only after the factory has been given this transition's token, email and hash
			// flag.
			configureAppLink = enrollmentUrlFactoryBean.getSmcLink();
			pollWaitForTransitionToBeReady = false;
			// The phase switch and the interval change from 2 to 5 happen together, so the next
			// poll goes straight to the completed check.
			pollWaitForTransitionToBeCompleted = true;
			pollInterval = POLL_INTERVAL_WAIT_FOR_COMPLETED;
			// The form is updated before the tab script runs, so the script acts on the
			// re-rendered links.
			RequestContext.getCurrentInstance().update(RECONFIGURE_SMC_APP_FORM);
			if (isMobile) {
				RequestContext.getCurrentInstance().execute(ACTIVE_TAB_SCRIPT_MOBILE);
			} else {
				RequestContext.getCurrentInstance().execute(ACTIVE_TAB_SCRIPT_PC);
			}
		}
	}

	/**
	 * These accessors bind the state to the view; the setters change the fields directly, outside
	 * the poll logic.
	 */
	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isRenderSuccess() {
		return renderSuccess;
	}

	public void setRenderSuccess(boolean renderSuccess) {
		this.renderSuccess = renderSuccess;
	}

	public boolean isRenderError() {
		return renderError;
	}

	public void setRenderError(boolean renderError) {
		this.renderError = renderError;
	}

	public boolean isPollWaitForTransitionToBeReady() {
		return pollWaitForTransitionToBeReady;
	}

	public void setPollWaitForTransitionToBeReady(boolean pollWaitForTransitionToBeReady) {
		this.pollWaitForTransitionToBeReady = pollWaitForTransitionToBeReady;
	}

	public boolean isPollWaitForTransitionToBeCompleted() {
		return pollWaitForTransitionToBeCompleted;
	}

	public void setPollWaitForTransitionToBeCompleted(boolean pollWaitForTransitionToBeCompleted) {
		this.pollWaitForTransitionToBeCompleted = pollWaitForTransitionToBeCompleted;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isMobile() {
		return isMobile;
	}

	public void setMobile(boolean isMobile) {
		this.isMobile = isMobile;
	}

	public String getConfigureAppLink() {
		return configureAppLink;
	}

	public void setConfigureAppLink(String configureAppLink) {
		this.configureAppLink = configureAppLink;
	}

	public String getAppLink() {
		return appLink;
	}

	public void setAppLink(String appLink) {
		this.appLink = appLink;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

}
