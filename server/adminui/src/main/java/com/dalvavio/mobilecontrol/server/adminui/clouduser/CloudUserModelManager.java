/*
 * Backs the JSF detail view of one cloud user, whose id comes from the session's user management
 * id. init loads the customer and leaves for the index page unless its user management mode is
 * "cloud", then checks show rights and loads the user with its devices, falling back to the list
 * page on failure. Edit mode is entered through onSwitchToEditMode, and saving is delegated to the
 * appleVppUserManager bean, looked up by EL expression on each check and save, which must report
 * both an s-token and a VPP user.
 */
package com.dalvavio.mobilecontrol.server.adminui.clouduser;

import com.dalvavio.mobilecontrol.server.adminui.applevpp.AppleVppUserManager;
import com.dalvavio.mobilecontrol.server.adminui.internalusers.InternalUserModelManager;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser;
import com.dalvavio.mobilecontrol.server.commons.user.cloud.CloudUser_;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.user.cloud.CloudUserService;

import java.io.Serializable;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

@ViewScoped
@Named("cloudUserModelManager")
public class CloudUserModelManager implements Serializable {

    private static final long serialVersionUID = 3085135183276345041L;
    private static final Logger LOGGER = Logger.getLogger(InternalUserModelManager.class);
    
    @Inject
    private CloudUserService cloudUserService;
    
    /**
     * The displayed user, null until init loads it and cleared again by onCancel.
     */
    protected CloudUser cloudUser;
    
    @Inject
    private SessionInformation sessionInformation;
    
    @Inject
    private CustomerService customerService;
    
    @Inject
    private AppleVppService appleVppService;
    
    /**
     * Devices of the shown user, taken from the user loaded together with its devices association.
     */
    private List<Device> devices;
    
    Customer customer;
    
    /**
     * Starts false and is only set to true by onSwitchToEditMode; checkSwitchToEditMode refuses
     * while it is already true.
     */
    boolean editMode;
    
    /**
     * The customer mode check runs before any user is loaded, so a non-cloud customer never
     * reaches the rights check or the user lookup.
     */
    @PostConstruct
    public void init() {
        LOGGER.debug("init()");

        Long cloudUserId = sessionInformation.getUserManagementId();

        try {
            //check if we're in the correct view:
            this.customer = customerService.get(this.sessionInformation.getCurrentCustomerId(),
                                                 Customer_.customerProperties);
            String userManagementMode = this.customer.getPropertyValue("general.usermanagement.mode");
            if (!"cloud".equals(userManagementMode)) {
                LOGGER.error("wrong management mode view requested. rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/index.xhtml");
                return;
            }
        }
        catch (ObjectNotFoundException ex) {
            LOGGER.error("could not find customer with id " + this.sessionInformation.getCurrentCustomerId(), ex);
            Utilities.addGlobalMessageToContext("could_not_find", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            // A missing customer also ends the HTTP session, unlike the database error case below,
            // which only navigates away.
            FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            return;
        }
        catch (PersistenceOperationException pse) {
            LOGGER.error("could not find customer with id " + this.sessionInformation.getCurrentCustomerId() + " - database error", pse);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }
        // A null id means no user was chosen, which is treated as an invalid request and sent back
        // to the list.
        if (cloudUserId != null) {
            // Called with true, so the rights check only returns false and this method adds its
            // own message and redirect.
            if (!SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_SHOW", true)) {
                LOGGER.error("user has insufficient rights. could not start user show mode.");
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/clouduser/listCloudUser.xhtml");
                return;
            }
            try {
                // Fetches the devices association together with the user so getDevices can read
                // it. On a not-found error only navigation happens, with no message added.
                this.cloudUser = cloudUserService.get(cloudUserId, CloudUser_.devices);
                devices = cloudUser.getDevices();
            } catch (ObjectNotFoundException e) {
                LOGGER.error("could not find internal user with id " + cloudUserId, e);
                Utilities.navigateToPage("/content/clouduser/listCloudUser.xhtml");
            } catch (PersistenceOperationException pse) {
                LOGGER.error("could not find internalUser with id + " + cloudUserId + " - database error", pse);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/clouduser/listCloudUser.xhtml");
            }
        } else {
            LOGGER.error("could not determine which mode is requested, rejecting access.");
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/clouduser/listCloudUser.xhtml");
        }
    }
    
    public boolean checkSwitchToEditMode(boolean methodCallByUi) {
        // Requires update rights and an s-token, and is false while already editing, so the switch
        // can only happen once per view.
        boolean status = SecurityUtilities.hasUserSufficientRights("VPP_USER_UPDATE") && !editMode;
        status = status && this.appleVppService.hasStoken();
        
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }
    
    public String onSwitchToEditMode() {
        LOGGER.debug("switchToEditMode()");
        if (!checkSwitchToEditMode(false)) {
            return "";
        }
        this.editMode = true;
        return "";
    }
    
    public boolean checkSave(boolean methodCallByUi) {
        boolean status = false;
        FacesContext ctx = FacesContext.getCurrentInstance();
        // Looks up the VPP user bean by its EL name; this check and onSave each resolve it
        // separately.
        AppleVppUserManager vppBean = ctx.getApplication().evaluateExpressionGet(ctx, "#{appleVppUserManager}", AppleVppUserManager.class);
        if (hasStokenAndVppUser(vppBean)) {
           status = true; 
        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }
    
    public String onSave() {
        LOGGER.debug("save()");
        if (!checkSave(false)) {
            return "";
        }
        FacesContext ctx = FacesContext.getCurrentInstance();
        AppleVppUserManager vppBean = ctx.getApplication().evaluateExpressionGet(ctx, "#{appleVppUserManager}", AppleVppUserManager.class);
        String returnString = "";
        if (hasStokenAndVppUser(vppBean)) {
            returnString = vppBean.onSubmit();
        }
        Utilities.addGlobalMessageToContext("general_modifications_saved", FacesMessage.SEVERITY_INFO);
        // An empty outcome from onSubmit becomes a redirect to the list; any other outcome is
        // returned as is. The saved message is added whatever onSubmit returned.
        return returnString.isEmpty() ? "/content/clouduser/listCloudUser.xhtml?faces-redirect=true": returnString;
    }

    /**
     * Both conditions come from the VPP user bean, not from this class's own appleVppService.
     */
    protected boolean hasStokenAndVppUser(AppleVppUserManager vppBean) {
        return vppBean.isHasStoken() && vppBean.isHasVppUser();
    }
    
    /**
     * Drops the shown user and redirects to the list without saving.
     */
    public String onCancel() {
        LOGGER.debug("onCancel()");
        this.cloudUser = null;
        return "/content/clouduser/listCloudUser.xhtml?faces-redirect=true";
    }

    public CloudUser getCloudUser() {
        return cloudUser;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public boolean isEditMode() {
        return editMode;
    }
}
