/*
 * Backs a JSF page that lists Azure managed app protection (MAM) policies and runs the delete,
 * assign-apps and assign-groups dialogs on that list, all through the Microsoft Graph API wrapper.
 * init loads the list once per view after a session and account check. Each action checks the
 * user's rights, calls the wrapper with the session's admin token, and turns throttling, Graph
 * response-code and I/O failures into logged errors plus localized global messages. The dialogs
 * share state: tmpPolicy holds the policy an open dialog works on, and the show flags tell the
 * page which dialog to render. For that reason each show call must come before its matching
 * confirm call in the same view.
 */
package com.dalvavio.mobilecontrol.server.adminui.azure;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.azure.MicrosoftGraphAPI;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.Group;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.GroupAssignment;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.ManagedAppPolicy;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.MobileApp;
import com.dalvavio.mobilecontrol.server.commons.azure.entities.MobileAppAssignment;
import com.dalvavio.mobilecontrol.server.commons.exception.MicrosoftGraphApiException;
import com.dalvavio.mobilecontrol.server.commons.exception.MicrosoftGraphApiThrottlingException;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.PrimeFaces;

/**
 * View-scoped, so the policy list, the loaded apps and groups, and tmpPolicy survive the ajax
 * requests of one page and are dropped when the user leaves it.
 */
@ViewScoped
@Named("microsoftAzureMamPolicyListManager")
public class MicrosoftAzureMamPolicyListManager implements Serializable {
    private static final long serialVersionUID = -8819873567032888527L;

    private static final Logger LOGGER = Logger.getLogger(MicrosoftAzureMamPolicyListManager.class);

    /**
     * Browser-side scripts that reset the PrimeFaces widget filters of the group and app tables
     * when their dialog is confirmed or cancelled, so a reopened dialog starts unfiltered.
     */
    protected static final String PF_GROUP_TABLE_CLEAR_FILTERS = "PF('groupTable').clearFilters()";
    protected static final String PF_APP_TABLE_CLEAR_FILTERS = "PF('appTable').clearFilters()";
    /**
     * Right name checked before editing a policy and before either kind of assignment is saved.
     */
    protected static final String MS_AZURE_MAM_POLICY_UPDATE = "MS_AZURE_MAM_POLICY_UPDATE";
    /**
     * Client id of the policy table, re-rendered after an app assignment so its deployed app count
     * shows the new value.
     */
    protected static final String LIST_MAM_POLICIES_AZURE_MAM_POLICY_DATA_TABLE = "listMamPolicies:azureMamPolicyDataTable";

    /**
     * Selection states of a GroupViewModel, kept as strings. onShowAssignGroups derives them from
     * the current assignments and onConfirmAssignGroups maps them back: "1" becomes an assignment,
     * "2" an exclusion, and "0" is left out of the request.
     */
    protected static final String GROUP_ASSIGNMENT_UNCONSIDERED = "0";
    protected static final String GROUP_ASSIGNMENT_EXCLUDE = "2";
    protected static final String GROUP_ASSIGNMENT_INCLUDE = "1";
    /**
     * Log prefixes; the logged-in user name is appended directly after them.
     */
    private static final String COULD_NOT_LOAD_POLICIES = "could not load azure policies for ";
    private static final String COULD_NOT_LOAD_POLICY_TO_DELETE = "could not load azure policy to delete for ";
    private static final String COULD_NOT_DELETE_POLICIES = "could not delete azure policy for ";

    @Inject
    private SessionParams params;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MicrosoftAzureSessionBean azureSession;

    @Inject
    private MicrosoftGraphAPI graphApi;

    @Inject
    private FacesContextService facesContextService;

    // PrimeFaces is not serializable; a view-scoped bean can only hold it as a transient field.
    @Inject
    protected transient PrimeFaces primeFaces;

    /**
     * Result of the last loadListOfPolicies. It is an empty list after a failed load, but stays
     * null if init returned before loading.
     */
    private List<ManagedAppPolicy> policies;
    /**
     * The three filtered lists are only stored and returned through their getter and setter; no
     * method of this bean reads them.
     */
    private List<ManagedAppPolicy> filteredPolicies;

    private List<MobileApp> mobileApps;
    /**
     * Apps ticked in the assign dialog. It starts as the apps already assigned to tmpPolicy, and
     * on confirm it is sent as the complete new app list.
     */
    protected List<MobileApp> selectedMobileApps;
    private List<MobileApp> filteredMobileApps;

    private List<GroupViewModel> groups;
    private List<GroupViewModel> filteredGroups;

    /**
     * Set by onDeletePolicy, onShowAssignApps and onShowAssignGroups, then read by the matching
     * confirm method. It is cleared only after a confirmed delete.
     */
    protected ManagedAppPolicy tmpPolicy;
    /**
     * Flags the page reads to decide which dialog is open; each show method sets one and its
     * confirm or cancel method clears it.
     */
    private boolean showDeleteDialog;
    private boolean showAssignAppsDialog;
    private boolean showAssignGroupsDialog;

    @PostConstruct
    public void init() {
        LOGGER.debug("init()");
        // Without a valid Azure session nothing further is done and policies stays null.
        if (!azureSession.checkSession()) {
            return;
        }

        // Working in an MTA account is refused before any Graph call: an error message is shown
        // and the user is sent to the index page.
        if (sessionInformation.isMtaWorkingInMtaAccount()) {
            LOGGER.error("user has insufficient rights. rejecting access.");
            facesContextService.displayErrorOccuredMessage();
            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }

        loadListOfPolicies();

    }

    /**
     * Replaces policies with a fresh list fetched with the admin token. On every failure it logs
     * with the user name, adds a localized error and sets an empty list, so the table renders
     * empty rather than stale or null. It is called from init and again after each delete attempt.
     */
    protected void loadListOfPolicies() {
        try {
            policies = graphApi.listManagedAppPolicies(azureSession.getAdminToken());
        }
        catch (MicrosoftGraphApiThrottlingException e) {
            // Seconds until Graph accepts requests again, shown as the throttling message
            // parameter. For example, a retry time 45,000 ms after now gives 45.
            long retryAfterDate = e.getRetryAfterDateMillis();
            int seconds = (int) (retryAfterDate - System.currentTimeMillis()) / 1000;
            LOGGER.error(COULD_NOT_LOAD_POLICIES + sessionInformation.getLoggedInUserName() + " - retry after " +
                    seconds + " seconds", e);

            Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_throttling",
                    new String[] {String.valueOf(seconds)}, FacesMessage.SEVERITY_ERROR);
            policies = new ArrayList<>();
        }
        catch (MicrosoftGraphApiException e) {
            int responseCode = e.getResponseCode();
            LOGGER.error(COULD_NOT_LOAD_POLICIES + sessionInformation.getLoggedInUserName()
                    + " - graph api exception with responsecode " + responseCode, e);

            Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_withResponseCode",
                    new String[] {String.valueOf(responseCode)}, FacesMessage.SEVERITY_ERROR);
            policies = new ArrayList<>();
        }
        catch (IOException e) {
            LOGGER.error(COULD_NOT_LOAD_POLICIES + sessionInformation.getLoggedInUserName() + " - io exception", e);

            // The I/O path adds the specific I/O message and also the generic error message.
            Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_io", FacesMessage.SEVERITY_ERROR);
            facesContextService.displayErrorOccuredMessage();
            policies = new ArrayList<>();
        }
    }

    /**
     * checks if the current user owns the right to create a new managed app policy.
     */
    public boolean checkCreateNewAzurePolicy(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("MS_AZURE_MAM_POLICY_CREATE", methodCallByUi);
    }

    /**
     * navigates to the MAM Policy show page depending on the given os.
     *
     * @param os
     *            the os to display
     * @return the navigation string
     */
    public String onCreateNewAzurePolicy(String os) {
        LOGGER.debug("onCreateNewDevice()");

        // Passing false treats the check as a non-UI call. If the right is missing the method
        // returns "", which keeps the user on this page.
        if (!checkCreateNewAzurePolicy(false)) {
            return "";
        }

        // Request parameters are copied into params before the redirect. A faces-redirect starts a
        // new request that does not carry this request's parameters.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        // The os argument is compared with the enum names ignoring case; for example "IOS" leads
        // to the iOS page, and any unmatched value returns "".
        if (OsPlatform.ios.toString().equalsIgnoreCase(os)) {
            return "/content/azure/mam/ios/showPolicy.xhtml?faces-redirect=true";
        }
        else if (OsPlatform.android.toString().equalsIgnoreCase(os)) {
            return "/content/azure/mam/android/showPolicy.xhtml?faces-redirect=true";
        }
        else {
            return "";
        }
    }

    /**
     * checks if the current user owns the right to show a mam policy. returns TRUE if the user own the right and FALSE
     * if not.
     */
    public boolean checkShowPolicy(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("MS_AZURE_MAM_POLICY_SHOW", methodCallByUi);
    }

    /**
     * checks if the user has sufficient rights to view this policy and navigates to the policy show page depending on
     * the given policy. if the user has not sufficient rights, an empty string will be returned and the user stays on
     * the current page.
     *
     * @param policy
     *            the selected managed app policy
     * @return a navigation string
     */
    public String onShowPolicy(ManagedAppPolicy policy) {
        LOGGER.debug("onShowPolicy()");

        // The copy must come first because both checks below read smc_param_editMode and
        // smc_param_createNew from params.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        //reject if edit mode is true but this page is called
        if (params.getParamAsBoolean("smc_param_editMode")) {
            SecurityUtilities.rejectRequest();
        }
        //only if user has not just created the policy, check if the user has sufficient rights to show a policy
        else if (!params.getParamAsBoolean("smc_param_createNew") && !checkShowPolicy(false)) {
            return "";
        }

        return generateNavigationString(policy);
    }

    /**
     * checks if the user has sufficient rights to edit this policy and navigates to the policy show page, where the
     * modification are possible. if the user has not sufficient rights, an empty string will be returned and the user
     * stays on the current page.
     *
     * @param policy
     *            the selected policy
     * @return a navigation string
     */
    public String onEditPolicy(ManagedAppPolicy policy) {
        LOGGER.debug("onEditPolicy()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // Editing needs the edit-mode parameter set to true, plus the update right and a non-null
        // policy as checked by checkEditPolicy.
        if (params.getParamAsBoolean("smc_param_editMode")) {
            if (!checkEditPolicy(false, policy)) {
                return "";
            }
        }
        else {
            SecurityUtilities.rejectRequest();
        }

        return generateNavigationString(policy);
    }

    /**
     * checks if the user has sufficient rights to edit the given policy. if not and the call does not come from the
     * ui, the request is rejected.
     *
     * @param policy
     *            the selected policy
     * @return true if the policy may be edited
     */
    public boolean checkEditPolicy(boolean methodCallByUi, ManagedAppPolicy policy) {
        // A null policy counts as not permitted, so a missing policy is handled exactly like a
        // missing right.
        boolean status = SecurityUtilities.hasUserSufficientRights(MS_AZURE_MAM_POLICY_UPDATE) && policy != null;
        // UI calls only receive false; calls from other code are also passed to rejectRequest.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * loads the policy with the given id and, if the user has sufficient rights to delete it, shows the delete
     * dialog. otherwise the user stays on this page an nothing happens.
     *
     * @param id
     *            the policy id
     * @param odata
     *            the odata type of the policy
     * @return an empty navigation string
     */
    public String onDeletePolicy(String id, String odata) {
        LOGGER.debug("onDeletePolicy");

        // If id or odata is null, the method returns "" without loading anything or opening the
        // dialog.
        if (id != null && odata != null) {

            try {
                // The policy is fetched again by id through the platform-specific call. The type
                // is lowercased and "ios" is tested before "android", so a type matching neither
                // returns "" with no dialog.
                if (odata.toLowerCase().contains("ios")) {
                    this.tmpPolicy = graphApi.getIosManagedAppProtection(azureSession.getAdminToken(), id);
                }
                else if (odata.toLowerCase().contains("android")) {
                    this.tmpPolicy = graphApi.getAndroidManagedAppProtection(azureSession.getAdminToken(), id);
                }
                else {
                    return "";
                }

                // The delete right is checked after loading, so a loaded policy that is null also
                // fails the check.
                if (!checkDeletePolicy(false, this.tmpPolicy)) {
                    return "";
                }
            }
            catch (MicrosoftGraphApiThrottlingException e) {
                long retryAfterDate = e.getRetryAfterDateMillis();
                int seconds = (int) (retryAfterDate - System.currentTimeMillis()) / 1000;
                LOGGER.error(COULD_NOT_LOAD_POLICY_TO_DELETE + sessionInformation.getLoggedInUserName() +
                        " - retry after " + seconds + " seconds", e);

                Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_throttling",
                        new String[] {String.valueOf(seconds)}, FacesMessage.SEVERITY_ERROR);
                return "";
            }
            catch (MicrosoftGraphApiException e) {
                int responseCode = e.getResponseCode();
                LOGGER.error(COULD_NOT_LOAD_POLICY_TO_DELETE + sessionInformation.getLoggedInUserName() +
                        " - graph api exception with responsecode " + responseCode, e);

                // A 404 from Graph gets the generic not-found message instead of the message that
                // shows the response code.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    facesContextService.displayCouldNotFindMessage();
                }
                else {
                    Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_withResponseCode",
                            new String[] {String.valueOf(responseCode)}, FacesMessage.SEVERITY_ERROR);
                }

                return "";
            }
            catch (IOException e) {
                LOGGER.error(COULD_NOT_LOAD_POLICY_TO_DELETE + sessionInformation.getLoggedInUserName() +
                        " - io exception", e);

                Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_io", FacesMessage.SEVERITY_ERROR);
                facesContextService.displayErrorOccuredMessage();
                return "";
            }

            // Reached only when the load succeeded and the user holds the delete right for the
            // loaded policy.
            this.showDeleteDialog = true;
        }

        return "";
    }

    /**
     * Deletes tmpPolicy after the dialog is confirmed and, whatever the outcome, reloads the list
     * and redirects back to it.
     */
    public String onConfirmDeletePolicy() {
        LOGGER.debug("onConfirmDeletePolicy()");

        this.showDeleteDialog = false;
        // Rights are checked again because the confirm arrives in a separate request from the one
        // that opened the dialog. This check also stops the delete when tmpPolicy is null.
        if (!checkDeletePolicy(false, this.tmpPolicy)) {
            return "";
        }

        try {
            graphApi.deleteManagedAppPolicy(azureSession.getAdminToken(), this.tmpPolicy.getId());
            Utilities.addGlobalMessageToContext("general_object_deleted", FacesMessage.SEVERITY_INFO);
        }
        catch (MicrosoftGraphApiThrottlingException e) {
            long retryAfterDate = e.getRetryAfterDateMillis();
            int seconds = (int) (retryAfterDate - System.currentTimeMillis()) / 1000;
            LOGGER.error(COULD_NOT_DELETE_POLICIES + sessionInformation.getLoggedInUserName() + " and policyId: "
                    + this.tmpPolicy.getId()
                    + " - retry after " + seconds + " seconds", e);

            Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_throttling",
                    new String[] {String.valueOf(seconds)}, FacesMessage.SEVERITY_ERROR);
            this.policies = new ArrayList<>();
        }
        catch (MicrosoftGraphApiException e) {
            int responseCode = e.getResponseCode();
            LOGGER.error(COULD_NOT_DELETE_POLICIES + sessionInformation.getLoggedInUserName() + " and policyId: "
                    + this.tmpPolicy.getId()
                    + " - graph api exception with responsecode " + responseCode, e);

            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                this.facesContextService.displayCouldNotFindMessage();
            }
            else {
                Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_withResponseCode",
                        new String[] {String.valueOf(responseCode)}, FacesMessage.SEVERITY_ERROR);
            }
            this.policies = new ArrayList<>();
        }
        catch (IOException e) {
            LOGGER.error(COULD_NOT_DELETE_POLICIES + sessionInformation.getLoggedInUserName() + " and policyId: "
                    + this.tmpPolicy.getId()
                    + " - io exception", e);

            Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_io", FacesMessage.SEVERITY_ERROR);
            facesContextService.displayErrorOccuredMessage();
            this.policies = new ArrayList<>();
        }

        this.tmpPolicy = null; // remove temporary policy because it is not needed anymore
        // The list is reloaded on success and on failure, so the redirected page shows what Graph
        // now holds.
        loadListOfPolicies();
        return "/content/azure/mam/listMamPolicies.xhtml?faces-redirect=true"; // forward user to policy list
    }

    /**
     * Same pattern as checkEditPolicy, but for the delete right: a null policy fails, and a failed
     * non-UI call is rejected.
     */
    public boolean checkDeletePolicy(boolean methodCallByUi, ManagedAppPolicy policy) {
        boolean status = SecurityUtilities.hasUserSufficientRights("MS_AZURE_MAM_POLICY_DELETE") && policy != null;
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * returns a localized message to display which os platform a policy is assigned.
     *
     * @param odata
     *            the odata policy string
     * @return the localized short platform name for ios and android policies and a empty string for unknown policies
     */
    public String getPlatformMessageFromOdataType(String odata) {
        // odata must not be null. "ios" is tested first, so a type containing both words is shown
        // as iOS.
        if (odata.toLowerCase().contains("ios")) {
            return Utilities.getLocalizedMessage("platform_ios_short");
        }
        else if (odata.toLowerCase().contains("android")) {
            return Utilities.getLocalizedMessage("platform_android_short");
        }
        else {
            return "";
        }
    }

    /**
     * Picks the show page from the policy's OData type. A null policy, a null type or an
     * unrecognised type gives "", which keeps the user on the list.
     */
    protected String generateNavigationString(ManagedAppPolicy policy) {
        if (policy == null || policy.getOdataType() == null) {
            return "";
        }

        if (policy.getOdataType().toLowerCase().contains("ios")) {
            return "/content/azure/mam/ios/showPolicy.xhtml?faces-redirect=true";
        }
        else if (policy.getOdataType().toLowerCase().contains("android")) {
            return "/content/azure/mam/android/showPolicy.xhtml?faces-redirect=true";
        }
        else {
            return "";
        }
    }

    /**
     * Loads every app of the policy's platform together with the policy's current app assignments,
     * then preselects the assigned ones. For example, apps A, B and C with only B assigned give
     * selectedMobileApps [B].
     */
    public void onShowAssignApps(ManagedAppPolicy policy) {
        try {
            if (checkShowPolicy(false)) {
                tmpPolicy = policy;
                // The defaults are empty lists, so a policy that is neither iOS nor Android opens
                // the dialog with no apps and no selection.
                mobileApps = Collections.emptyList();
                List<MobileAppAssignment> assignedApps = Collections.emptyList();
                selectedMobileApps = Collections.emptyList();

                if (tmpPolicy.isIos()) {
                    mobileApps = graphApi.getIosMobileApps(azureSession.getAdminToken());
                    assignedApps = graphApi
                            .getIosManagedAppProtectionPolicyApps(azureSession.getAdminToken(), tmpPolicy.getId());
                }
                else if (tmpPolicy.isAndroid()) {
                    mobileApps = graphApi.getAndroidMobileApps(azureSession.getAdminToken());
                    assignedApps = graphApi
                            .getAndroidManagedAppProtectionPolicyApps(azureSession.getAdminToken(), tmpPolicy.getId());
                }

                // Matching is done on app identifiers, because assignments and apps are different
                // types returned by separate calls.
                Set<String> assignedSet = assignedApps.stream().map(MobileAppAssignment::getAppIdentifier)
                        .collect(Collectors.toSet());

                selectedMobileApps = mobileApps.stream().filter(c -> assignedSet.contains(c.getAppIdentifier()))
                        .collect(Collectors.toList());

                // The dialog opens only when both loads succeed; on failure handleExceptions
                // reports the error and the flag stays unchanged.
                this.showAssignAppsDialog = true;
            }
        }
        catch (IOException | MicrosoftGraphApiException | MicrosoftGraphApiThrottlingException e) {
            handleExceptions(e, "Could not load MobileApps", tmpPolicy.getId());
        }
    }

    /**
     * Turns the current selection into platform-tagged assignments and sends the whole list to the
     * platform's endpoint for tmpPolicy. It then updates the displayed count and table.
     */
    public void onConfirmAssignApps() {
        showAssignAppsDialog = false;

        // Without the update right the dialog simply closes and nothing is sent.
        if (SecurityUtilities.hasUserSufficientRights(MS_AZURE_MAM_POLICY_UPDATE)) {
            try {
                List<MobileAppAssignment> assignList = new ArrayList<>();
                // Every selected app becomes one assignment tagged with the policy's platform. An
                // empty selection sends an empty list.
                for (MobileApp ma : selectedMobileApps) {
                    MobileAppAssignment mobileAppAssignment = new MobileAppAssignment();
                    mobileAppAssignment.setAppIdentifier(ma.getAppIdentifier());
                    if (tmpPolicy.isAndroid()) {
                        mobileAppAssignment.setAndroid();
                    }
                    else if (tmpPolicy.isIos()) {
                        mobileAppAssignment.setIos();
                    }
                    assignList.add(mobileAppAssignment);
                }

                if (tmpPolicy.isAndroid()) {
                    graphApi.androidAppProtectionAppAssignment(azureSession.getAdminToken(), tmpPolicy.getId(),
                            assignList);
                }
                else if (tmpPolicy.isIos()) {
                    graphApi
                            .iosAppProtectionAppAssignment(azureSession.getAdminToken(), tmpPolicy.getId(), assignList);
                }

                // The count is set locally from the list that was sent instead of reloading the
                // policy; for example, three selected apps give a count of 3.
                tmpPolicy.setDeployedAppCount(assignList.size());

                this.primeFaces.ajax().update(LIST_MAM_POLICIES_AZURE_MAM_POLICY_DATA_TABLE);
                this.primeFaces.executeScript(PF_APP_TABLE_CLEAR_FILTERS);
                this.facesContextService.displayGeneralModificationsSavedMessage();
            }
            catch (IOException | MicrosoftGraphApiException | MicrosoftGraphApiThrottlingException e) {
                handleExceptions(e, "Could not assign MobileApps", tmpPolicy.getId());
            }
        }
    }

    /**
     * Only the filters and the flag are reset; selectedMobileApps is rebuilt from Graph the next
     * time onShowAssignApps runs.
     */
    public void onCancelAssignApps() {
        this.primeFaces.executeScript(PF_APP_TABLE_CLEAR_FILTERS);

        this.showAssignAppsDialog = false;
    }

    /**
     * Wraps every group returned by getGroups in a GroupViewModel whose state reflects the
     * policy's current include and exclude assignments. The dialog then lets the user change those
     * states.
     */
    public void onShowAssignGroups(ManagedAppPolicy policy) {
        try {
            if (checkShowPolicy(false)) {
                tmpPolicy = policy;
                List<GroupAssignment> groupAssignments = Collections.emptyList();
                groups = new ArrayList<>();

                if (policy.isAndroid()) {
                    groupAssignments = graphApi
                            .getAndroidAppProtectionGroupAssignments(azureSession.getAdminToken(), tmpPolicy.getId());
                }
                else if (policy.isIos()) {
                    groupAssignments = graphApi
                            .getIosAppProtectionGroupAssignments(azureSession.getAdminToken(), tmpPolicy.getId());
                }

                // Included and excluded group ids are collected separately. A group id found in
                // both sets is shown as included, because the include test runs first.
                Set<String> includedGroups = groupAssignments.stream().filter(GroupAssignment::isAssignment)
                        .map(GroupAssignment::getGroupId).collect(Collectors.toSet());

                Set<String> excludedGroups = groupAssignments.stream().filter(GroupAssignment::isExclusion)
                        .map(GroupAssignment::getGroupId).collect(Collectors.toSet());

                // The list lists every group, not only assigned ones; groups without an assignment
                // start in state "0".
                for (Group g : graphApi.getGroups(azureSession.getAdminToken())) {
                    if (includedGroups.contains(g.getId())) {
                        groups.add(new GroupViewModel(GROUP_ASSIGNMENT_INCLUDE, g));
                    }
                    else if (excludedGroups.contains(g.getId())) {
                        groups.add(new GroupViewModel(GROUP_ASSIGNMENT_EXCLUDE, g));
                    }
                    else // not included or excluded
                    {
                        groups.add(new GroupViewModel(GROUP_ASSIGNMENT_UNCONSIDERED, g));
                    }
                }

                this.showAssignGroupsDialog = true;
            }
        }
        catch (IOException | MicrosoftGraphApiException | MicrosoftGraphApiThrottlingException e) {
            handleExceptions(e, "Could not load groups", tmpPolicy.getId());
        }
    }

    /**
     * Rebuilds the policy's group assignments from the states chosen in the dialog and sends them
     * to the platform's endpoint. Groups left in state "0" are sent as neither included nor
     * excluded.
     */
    public void onConfirmAssignGroups() {
        showAssignGroupsDialog = false;

        if (SecurityUtilities.hasUserSufficientRights(MS_AZURE_MAM_POLICY_UPDATE)) {
            try {
                List<GroupAssignment> assignList = new ArrayList<>();
                for (GroupViewModel gv : groups) {
                    // For example, three groups in states "1", "0" and "2" produce two entries:
                    // one assignment and one exclusion.
                    if (GROUP_ASSIGNMENT_UNCONSIDERED.equals(gv.getSelectionState())) {
                        continue;
                    }
                    GroupAssignment ga = new GroupAssignment();
                    ga.setGroupId(gv.getGroup().getId());
                    if (GROUP_ASSIGNMENT_INCLUDE.equals(gv.getSelectionState())) {
                        ga.setAssignment();
                    }
                    else // GROUP_ASSIGNMENT_EXCLUDE
                    {
                        ga.setExclusion();
                    }
                    assignList.add(ga);
                }

                // A policy that is neither Android nor iOS sends nothing, yet the saved message
                // below is still shown.
                if (tmpPolicy.isAndroid()) {
                    graphApi.androidAppProtectionGroupAssignment(azureSession.getAdminToken(), tmpPolicy.getId(),
                            assignList);
                }
                else if (tmpPolicy.isIos()) {
                    graphApi.iosAppProtectionGroupAssignment(azureSession.getAdminToken(), tmpPolicy.getId(),
                            assignList);
                }

                // Unlike app assignment, no table update is triggered here because the list
                // displays no group count.
                this.primeFaces.executeScript(PF_GROUP_TABLE_CLEAR_FILTERS);
                this.facesContextService.displayGeneralModificationsSavedMessage();
            }
            catch (IOException | MicrosoftGraphApiException | MicrosoftGraphApiThrottlingException e) {
                handleExceptions(e, "Could not assign groups", tmpPolicy.getId());
            }
        }
    }

    public void onCancelAssignGroups() {
        this.primeFaces.executeScript(PF_GROUP_TABLE_CLEAR_FILTERS);

        this.showAssignGroupsDialog = false;
    }

    /**
     * Converts an ISO-8601 date-time string with offset or zone, as accepted by
     * ZonedDateTime.parse, to a Date for display. Empty or null input gives null.
     */
    public Date getDateFromPolicy(String datetimeOffset) {
        if (StringUtils.isEmpty(datetimeOffset)) {
            return null;
        }
        try {
            ZonedDateTime zdt = ZonedDateTime.parse(datetimeOffset);
            return Date.from(zdt.toInstant());
        }
        catch (Exception e) {
            LOGGER.error("could not parse dateTime for string " + datetimeOffset, e);
            return null;
        }
    }

    /**
     * Shared error reporting for the assignment dialogs. It logs the description, user name and
     * policy id, then adds the same localized messages as the other handlers: the retry seconds
     * for throttling, not-found for a 404, the response code otherwise, and the I/O message. Any
     * other exception type produces neither a log entry nor a message.
     */
    protected void handleExceptions(Exception e, String errorDescription, String policyId) {
        if (e instanceof MicrosoftGraphApiThrottlingException) {
            long retryAfterDate = ((MicrosoftGraphApiThrottlingException) e).getRetryAfterDateMillis();
            int seconds = (int) (retryAfterDate - System.currentTimeMillis()) / 1000;
            LOGGER.error(errorDescription + sessionInformation.getLoggedInUserName() + " and policyId: "
                    + policyId
                    + " - retry after " + seconds + " seconds", e);

            Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_throttling",
                    new String[] {String.valueOf(seconds)}, FacesMessage.SEVERITY_ERROR);
        }
        else if (e instanceof MicrosoftGraphApiException) {
            int responseCode = ((MicrosoftGraphApiException) e).getResponseCode();
            LOGGER.error(errorDescription + sessionInformation.getLoggedInUserName() + " and policyId: "
                    + policyId
                    + " - graph api exception with responsecode " + responseCode, e);

            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                this.facesContextService.displayCouldNotFindMessage();
            }
            else {
                Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_withResponseCode",
                        new String[] {String.valueOf(responseCode)}, FacesMessage.SEVERITY_ERROR);
            }
        }
        else if (e instanceof IOException) {
            LOGGER.error(errorDescription + sessionInformation.getLoggedInUserName() + " and policyId: "
                    + policyId
                    + " - io exception", e);

            Utilities.addGlobalMessageToContext("microsoft_azure_policy_error_io", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Only hides the dialog; tmpPolicy keeps the loaded policy until the next dialog replaces it.
     */
    public void onCancelDeleteDialog() {
        this.showDeleteDialog = false;
    }

    public List<ManagedAppPolicy> getFilteredPolicies() {
        return filteredPolicies;
    }

    public void setFilteredPolicies(List<ManagedAppPolicy> filteredPolicies) {
        this.filteredPolicies = filteredPolicies;
    }

    public ManagedAppPolicy getTmpPolicy() {
        return tmpPolicy;
    }

    /**
     * Lets the page set the dialog policy directly. The confirm methods act on whatever policy is
     * held here.
     */
    public void setTmpPolicy(ManagedAppPolicy tmpPolicy) {
        this.tmpPolicy = tmpPolicy;
    }

    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }

    public void setShowDeleteDialog(boolean showDeleteDialog) {
        this.showDeleteDialog = showDeleteDialog;
    }

    public List<ManagedAppPolicy> getPolicies() {
        return policies;
    }

    public void setPolicies(List<ManagedAppPolicy> policies) {
        this.policies = policies;
    }

    public boolean isShowAssignAppsDialog() {
        return showAssignAppsDialog;
    }

    public void setShowAssignAppsDialog(boolean showAssignAppsDialog) {
        this.showAssignAppsDialog = showAssignAppsDialog;
    }

    public List<MobileApp> getMobileApps() {
        return mobileApps;
    }

    public void setMobileApps(List<MobileApp> mobileApps) {
        this.mobileApps = mobileApps;
    }

    public List<MobileApp> getFilteredMobileApps() {
        return filteredMobileApps;
    }

    public void setFilteredMobileApps(List<MobileApp> filteredMobileApps) {
        this.filteredMobileApps = filteredMobileApps;
    }

    public List<MobileApp> getSelectedMobileApps() {
        return selectedMobileApps;
    }

    public void setSelectedMobileApps(List<MobileApp> selectedMobileApps) {
        this.selectedMobileApps = selectedMobileApps;
    }

    public boolean isShowAssignGroupsDialog() {
        return showAssignGroupsDialog;
    }

    public void setShowAssignGroupsDialog(boolean showAssignGroupsDialog) {
        this.showAssignGroupsDialog = showAssignGroupsDialog;
    }

    public List<GroupViewModel> getGroups() {
        return groups;
    }

    /**
     * Replaces the view models that onConfirmAssignGroups reads, so a list set here defines what
     * is sent on the next confirm.
     */
    public void setGroups(List<GroupViewModel> groups) {
        this.groups = groups;
    }

    public List<GroupViewModel> getFilteredGroups() {
        return filteredGroups;
    }

    public void setFilteredGroups(List<GroupViewModel> filteredGroups) {
        this.filteredGroups = filteredGroups;
    }
}
