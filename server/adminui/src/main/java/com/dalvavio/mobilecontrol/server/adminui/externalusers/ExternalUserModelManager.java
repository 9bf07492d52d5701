/*
 * Backs a view for one external user and the devices assigned to it. On construction it loads the
 * user whose id the session holds, then turns away any customer whose user management mode is not
 * "external". Edit mode is off by default and is switched on only through onSwitchToEditMode.
 * onSave passes the actual submit to the Apple VPP user bean and then redirects to the external
 * user list.
 */
package com.dalvavio.mobilecontrol.server.adminui.externalusers;

import com.dalvavio.mobilecontrol.server.adminui.applevpp.AppleVppUserManager;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@Named("externalUserModelManager")
@ViewScoped
public class ExternalUserModelManager implements Serializable {
	
	private static final long serialVersionUID = -1539476159897533376L;

	@Inject
	private Logger logger;
	
	@Inject
	private ExternalUserService externalUserService;
	/**
	 * Holds null when the lookup in init fails, and onCancel sets it back to null.
	 */
	private ExternalUser externalUser;

	@Inject
	private CustomerService customerService;
	@Inject
	private AppleVppService appleVppService;
	
	@Inject
	private SessionInformation sessionInfo;
	
	/**
	 * Holds the device list of the loaded user, and stays null when the lookup fails.
	 */
	private List<Device> devices;
	
	/**
	 * true if the model is in edit mode
	 */
	boolean editMode;
	
	private Customer customer;
	
	@PostConstruct
	public void init() {
		logger.debug("init()");
		Long userId = sessionInfo.getUserManagementId();
		try {
			// The id comes from the session, so the page that opens this view must store it there
			// first.
			externalUser = externalUserService.find(userId);
			devices = externalUser.getDevices();
		} catch (ObjectNotFoundException ex) {
			logger.error("could not find external user with id " + userId);
			logger.debug(ex);
			// After this redirect, init still goes on to the customer mode check below, so both
			// checks run on every construction.
			Utilities.navigateToPage("/content/externalusers/listExternalUsers.xhtml");
		} catch (PersistenceOperationException | NonUniqueException e) {
			logger.error("could not find external user with id " + userId + " - database error", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		} catch (ConcurrentModificationException e) {
			logger.error("could not find external user with id " + userId + " - concurrency issue", e);
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
		}

		customer = customerService.get(sessionInfo.getCustomerId());
		// Any value other than exactly "external", null included, sends the request to the index
		// page with an error message.
		String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");
		if (!"external".equals(userManagementMode)) {
			logger.error("wrong management mode view requested. rejecting access.");
			Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);		
			Utilities.navigateToPage("/content/index.xhtml");
			return;
		}
	}

	@PreDestroy
	public void destroy() {
		logger.debug("destroy()");
		
		// Every injected service is released when the view ends.
		externalUserService.destroy();
		customerService.destroy();
		appleVppService.destroy();
	}
	
	public boolean checkSwitchToEditMode(boolean methodCallByUi) {
		// All three conditions must hold, so a second switch while already editing is refused just
		// like a missing right or a missing VPP token.
		boolean status = 
						SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE") 
					&& !editMode
					&& appleVppService.hasStoken();
		// When methodCallByUi is true the result is only reported, with no side effect; when it is
		// false, a refusal also rejects the request.
		if ( ! status && ! methodCallByUi) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}
	
	public String onSwitchToEditMode() {
		logger.debug("switchToEditMode()");
		
		if ( ! checkSwitchToEditMode(false)) {
			return "";
		}
		
		editMode = true;
		// An empty outcome keeps the user on the current view, whether or not the switch happened.
		return "";
	}

	public boolean checkSave(boolean methodCallByUi) {
		boolean status = false;
		if (editMode && SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE")) {
			status = true;
		}
		if ( ! status
			&& ! methodCallByUi ) {
			SecurityUtilities.rejectRequest();
		}
		return status;
	}
	
	public String onSave() {
		logger.debug("onSave()");
		
		if ( ! checkSave(false)) {
			return "";
		}
		
		FacesContext ctx = FacesContext.getCurrentInstance();
		// Resolves the VPP user bean by its EL name, so the submit uses the same instance the page
		// has been editing.
		AppleVppUserManager vppBean =  ctx.getApplication().evaluateExpressionGet(ctx, "#{appleVppUserManager}", AppleVppUserManager.class);
		
		String returnString = "";
		// If there is no token or no VPP user, nothing is submitted and returnString stays empty.
		if (vppBean.isHasStoken() && vppBean.isHasVppUser()) {
			returnString = vppBean.onSubmit();
		}
		
		// An empty outcome from the submit, or no submit at all, means a redirect to the list; any
		// other outcome is returned unchanged.
		return (returnString.equals("")) ? "/content/externalusers/listExternalUsers.xhtml?faces-redirect=true" : returnString;
	}
	
	public String onCancel() {
		logger.debug("onCancel()");
		
		externalUser = null;
		return "/content/externalusers/listExternalUsers.xhtml?faces-redirect=true";
	}
	
	public ExternalUser getExternalUser() {
		return externalUser;
	}
	
	public List<Device> getDevices() {
		return devices;
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
}
