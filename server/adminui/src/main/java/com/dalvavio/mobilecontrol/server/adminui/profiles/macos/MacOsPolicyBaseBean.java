package com.dalvavio.mobilecontrol.server.adminui.profiles.macos;

import com.dalvavio.mobilecontrol.server.adminui.template.CustomerAssignmentInterface;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.commons.appreputation.AppReputation;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicy;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsPolicyConfigType;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.session.service.appreputation.AppReputationService;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.session.service.managedobject.macospolicy.MacOsPolicyService;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;
import javax.inject.Inject;

/**
 * Base bean for the macOS policy pages: the policy, edit mode, the page shown, the payload chosen, the customer choice
 * of an MTA and the rights checks the UI uses, as the other profile pages have them.
 */
public class MacOsPolicyBaseBean implements CustomerAssignmentInterface {

    @Inject
    protected SessionParams params;
    @Inject
    protected SessionInformation sessionInformation;
    @Inject
    protected UserBean userBean;
    @Inject
    protected CustomerService customerService;
    @Inject
    protected AppReputationService appReputationService;
    @Inject
    protected MdmSystemConfiguration mdmSystemConfiguration;
    @Inject
    protected MacOsPolicyService macOsPolicyService;

    protected List<Customer> customers;
    protected List<String> selectedCustomerIds;
    protected List<SelectItem> selectableCustomers;
    /**
     * Customers the policy is assigned to through its task bundles; shown disabled in the customer choice and kept
     * assigned on save.
     */
    protected List<Long> automaticallyAssignedCustomerIds;
    protected List<SelectItem> appReputationsMacOs;

    protected MacOsPolicy policy;
    protected MacOsPolicyType macOsPolicyType;
    /** The name typed in the page; copied onto the policy only on save, when it is not blank. */
    protected String tmpPolicyName;
    protected boolean editMode;
    protected String currentPage;
    protected String configOption;
    protected MacOsPolicyConfigType configType;
    /** True while an existing payload is edited, false while a new one is added. */
    protected boolean modifyPayload;

    /** The app reputations of macOS the customer keeps, as choices with a blank first entry. */
    protected void initAppReputation() {
        appReputationsMacOs = new ArrayList<>();
        appReputationsMacOs.add(new SelectItem(null, "---"));
        for (AppReputation appRep : appReputationService.listByPlatform(OsPlatform.macos)) {
            appReputationsMacOs.add(new SelectItem(appRep.getAppReputationId(), appRep.getName()));
        }
    }

    /**
     * For an MTA working in the MTA account: all non-MTA customers (those assigned through task bundles disabled) and,
     * for a stored policy, its own customers selected. Needs policy and automaticallyAssignedCustomerIds set.
     */
    public void initCustomersForMta(boolean createNew) {
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            customers = customerService.listAllNonMta();
            selectableCustomers = new ArrayList<>(customers.size());
            for (Customer cust : customers) {
                SelectItem selectItem = new SelectItem(String.valueOf(cust.getCustomerId()), cust.getName());
                selectItem.setDisabled(automaticallyAssignedCustomerIds.contains(cust.getCustomerId()));
                selectableCustomers.add(selectItem);
            }
            selectedCustomerIds = new ArrayList<>();
            if (!createNew) {
                for (Customer cust : policy.getAssignedCustomers()) {
                    selectedCustomerIds.add(String.valueOf(cust.getCustomerId()));
                }
            }
        }
    }

    /** Edit mode, the create or update right, and (outside the MTA account) a policy of the current customer. */
    public boolean checkSave(boolean methodCallByUi) {
        boolean createNew = policy != null && policy.getManagedObjectId() == null;
        boolean status = editMode
                && SecurityUtilities.hasUserSufficientRights(createNew ? "MACOS_PROFILE_CREATE" : "MACOS_PROFILE_UPDATE");
        if (status && !createNew) {
            status = sessionInformation.isMtaWorkingInMtaAccount()
                    || policy.getCustomer().getCustomerId().equals(sessionInformation.getCurrentCustomerId());
        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /** Only users who may create policies may duplicate one. */
    public boolean checkDuplicatePolicy(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("MACOS_PROFILE_CREATE");
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /** A stored policy shown read-only may be edited with the update right, by its own customer or the MTA. */
    public boolean checkSwitchToEditMode(boolean methodCallByUi) {
        boolean status = SecurityUtilities.hasUserSufficientRights("MACOS_PROFILE_UPDATE") && !editMode && policy != null
                && (sessionInformation.isMtaWorkingInMtaAccount()
                        || policy.getCustomer().getCustomerId().equals(sessionInformation.getCurrentCustomerId()));
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public String onSwitchToEditMode() {
        if (checkSwitchToEditMode(false)) {
            editMode = true;
        }
        return "";
    }

    public String onCancel() {
        return "/content/profiles/macos/listPolicies.xhtml?faces-redirect=true";
    }

    public MacOsPolicy getPolicy() {
        return policy;
    }

    public MacOsPolicyType getMacOsPolicyType() {
        return macOsPolicyType;
    }

    public String getTmpPolicyName() {
        return tmpPolicyName;
    }

    public void setTmpPolicyName(String tmpPolicyName) {
        this.tmpPolicyName = tmpPolicyName;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public String getConfigOption() {
        return configOption;
    }

    public void setConfigOption(String configOption) {
        this.configOption = configOption;
    }

    public List<SelectItem> getAppReputationsMacOs() {
        return appReputationsMacOs;
    }

    @Override
    public List<String> getSelectedCustomerIds() {
        return selectedCustomerIds;
    }

    @Override
    public void setSelectedCustomerIds(List<String> selectedCustomerIds) {
        this.selectedCustomerIds = selectedCustomerIds;
    }

    @Override
    public List<SelectItem> getSelectableCustomers() {
        return selectableCustomers;
    }

    @Override
    public void setSelectableCustomers(List<SelectItem> selectableCustomers) {
        this.selectableCustomers = selectableCustomers;
    }
}
