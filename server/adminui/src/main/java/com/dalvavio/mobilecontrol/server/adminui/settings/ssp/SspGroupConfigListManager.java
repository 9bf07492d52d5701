package com.dalvavio.mobilecontrol.server.adminui.settings.ssp;

import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerPropertyKeys;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServiceIOException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExternalServicePreconditionException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.ResolveCentralUserGroupNameService;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroup;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfiguration;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfigurationDAO;
import com.dalvavio.mobilecontrol.server.commons.sspgroupconfig.SspGroupConfigurationUtils;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Manages all actions on the ssp group config list page
 */
@Named("sspGroupConfigListManager")
@ViewScoped
public class SspGroupConfigListManager implements Serializable {

    private static final long serialVersionUID = -312572302755421386L;

    private static final Logger LOGGER = Logger.getLogger(SspGroupConfigListManager.class);

    @Inject
    protected UserBean userBean;

    @Inject
    protected SessionInformation sessionInformation;

    @Inject
    protected SessionParams params;

    @Inject
    protected SspGroupConfigSecurityContext securityContext;

    @Inject
    protected SspGroupConfigurationDAO dao;

    @Inject
    protected FacesContextService facesContextService;

    @Inject
    protected ResolveCentralUserGroupNameService resolveUserGroupsService;

    protected List<SspGroupConfiguration> configs;

    protected SspGroupConfiguration tmpConfig;

    protected boolean showDeleteDialog;

    protected boolean migrationNeeded;
    protected boolean showMigrationNeededDialog;
    protected boolean migrationInProgress;
    protected boolean migrationFinished;
    protected Map<String, String> notMigratedConfigs;

    protected boolean initalMigrationNotDone;

    public SspGroupConfigListManager() {
        /* Constructor only */
    }

    @PostConstruct
    public void init() {
        // The list order is relied on by the priority moves below: index 0 holds the highest
        // priority and a priority-0 entry sits last.
        configs = dao.list(sessionInformation.getCurrentCustomerId());

        if (configs.isEmpty()) {
            initalMigrationNotDone = true;
        }

        // The flag stays true only when the customer has no configs and the legacy SSP property is
        // set; otherwise a default config is stored under the "system" user and the list is
        // reloaded so it contains that entry.
        if (initalMigrationNotDone && StringUtils.isBlank(
                sessionInformation.getCurrentCustomerWithProperties().getPropertyValue(CustomerPropertyKeys.SSP_LEGACY_PROPERTY))) {
            SspGroupConfiguration newConf = SspGroupConfigurationUtils.createDefaultSspGroupConfiguration(sessionInformation.getCurrentCustomer());
            dao.persistOrMerge(newConf, "system");
            configs = dao.list(sessionInformation.getCurrentCustomerId());
            initalMigrationNotDone = false;
        }

        // The check runs only when a cloud user is available. The loop stops at the first config
        // with a non-blank external group DN, so a later config without one cannot reset the flag
        // to false.
        if (userBean.isCloudUserAvailable()) {
            for (SspGroupConfiguration config : configs) {
                migrationNeeded = config.getSspGroups().stream().anyMatch(g -> StringUtils.isNotBlank(g.getExternalUserGroupDn()));
                if (migrationNeeded) {
                    break;
                }
            }
        }
    }

    /**
     * Triggers the shown of the dialog but doesn't trigger actual migration and resolving of cloud
     * groups
     */
    public void onMigrateStart() {
        migrationInProgress = true;
    }

    /**
     * Migrates the old cloud group name configuration to the new one by querying central and
     * updates the customer ssp groups .
     */
    public void onMigrateStartRemote() {
        try {
            // The returned configs are the ones the service could not migrate. The map is rebuilt
            // on every call, so earlier results never carry over.
            List<SspGroupConfiguration> tmpConfigs = resolveUserGroupsService
                    .migrateExistingCentralGroupNames(sessionInformation.getCurrentCustomerId());

            notMigratedConfigs = new HashMap<>();
            if (CollectionUtils.isNotEmpty(tmpConfigs)) {
                for (SspGroupConfiguration config : tmpConfigs) {
                    String tmpConfigName = config.getName();
                    // Only the first group's external DN is shown per config. A config with no
                    // groups maps to "", and a repeated config name keeps only the last value.
                    Optional<SspGroup> opt = config.getSspGroups().stream().findFirst();
                    String tmpGroupName = "";
                    if (opt.isPresent()) {
                        tmpGroupName = opt.get().getExternalUserGroupDn();
                    }
                    notMigratedConfigs.put(tmpConfigName, tmpGroupName);
                }
            } else {
                // Nothing left unmigrated, so the dialog is closed. The state below still marks
                // the migration as finished.
                onMigrateCancel();
            }

            migrationInProgress = false;
            migrationFinished = true;
            migrationNeeded = false;
            // The list is reloaded so the page shows the groups as migrated.
            configs = dao.list(sessionInformation.getCurrentCustomerId());
            facesContextService.displayGeneralModificationsSavedMessage();
        } catch (ExternalServiceIOException | ExternalServicePreconditionException e) {
            LOGGER.error(String.format("%s: %s",
                    "could not migrate cloud SSP groups for customer with id " + sessionInformation.getCurrentCustomerId(),
                    e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            // Restoring these flags keeps the migration pending so it can be started again.
            migrationInProgress = false;
            migrationFinished = false;
            migrationNeeded = true;

            facesContextService.displayErrorOccuredMessage();
        }
    }

    /**
     * Triggers the shown of the dialog
     */
    public void onMigrate() {
        showMigrationNeededDialog = true;
        migrationInProgress = false;
        migrationFinished = false;
    }

    /**
     * Reset values when dialog is cancelled
     */
    public void onMigrateCancel() {
        showMigrationNeededDialog = false;
        migrationInProgress = false;
        migrationFinished = false;
    }

    /**
     * Opens the page to display/edit the ssp group config entry. Redirect the user there
     * accordingly if he has the needed rights
     *
     * @return navigation outcome
     */
    public String onShow() {
        LOGGER.debug("onShow()");

        // Request parameters must be copied into the session params before the flags below are
        // read.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        // createNew is tested before editMode, so a request carrying both needs create rights. An
        // empty outcome triggers no redirect.
        if (params.getParamAsBoolean("smc_param_createNew")) {
            if (!securityContext.checkGroupConfigSettingsCreate(false)) {
                return "";
            }
        } else if (params.getParamAsBoolean("smc_param_editMode")) {
            if (!securityContext.checkGroupConfigSettingsEdit(false)) {
                return "";
            }
        } else if (!securityContext.checkGroupConfigSettingsShow(false)) {
            return "";
        }

        return "/content/settings/ssp/showSspGroupConfig.xhtml?faces-redirect=true";
    }

    /**
     * Opens the list of existing text templates. Redirects to error page if the user doesnt have
     * the needed rights
     *
     * @return navigation outcome
     */
    public String onShowTextTemplates() {
        LOGGER.debug("onShowTextTemplates()");

        if (!securityContext.checkTextTemplateBrowse(false)) {
            return "";
        }

        return "/content/settings/ssp/listSspTextPresets.xhtml?faces-redirect=true";
    }

    /**
     * Checks if the delete should be executed
     *
     * @param methodCallByUi true if the method was called from the UI, otherwise false
     * @return true if the delete can be executed, otherwise false
     */
    public boolean checkDelete(boolean methodCallByUi) {
        // The permission check runs first, and the null test guards the customer lookup. The
        // customer comparison stops a config of another customer from being deleted.
        boolean status = securityContext.checkGroupConfigSettingsDelete(methodCallByUi) && tmpConfig != null
                && tmpConfig.getCustomer().getCustomerId().equals(sessionInformation.getCurrentCustomerId());

        // A failed check from the UI only hides the action; any other caller gets the request
        // rejected.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Checks if the deletion can be executed. If it can, just the dialog will be opened. The actual
     * deletion is done in {@link #onDeleteConfirm()}
     *
     * @param config the SspGroupConfiguration to delete
     * @return an empty string
     */
    public String onDelete(SspGroupConfiguration config) {
        LOGGER.debug("onDelete()");

        // The selection must be stored before the check, because checkDelete reads tmpConfig.
        tmpConfig = config;

        if (!checkDelete(false)) {
            return "";
        }

        showDeleteDialog = true;
        return "";
    }

    /**
     * Deletes the ssp group config which was previously set to the tmp variable with
     * {@link #onDelete(SspGroupConfiguration)}
     *
     * @return an empty string
     */
    public String onDeleteConfirm() {
        LOGGER.debug("onDeleteConfirm()");

        // The check runs again because the view-scoped selection can change between opening the
        // dialog and confirming it.
        if (!checkDelete(false)) {
            return "";
        }

        try {
            dao.deleteSspGroupConfiguration(tmpConfig, sessionInformation.getLoggedInUserName());

            facesContextService.displayObjectDeletedMessage();
            showDeleteDialog = false;
            configs = dao.list(sessionInformation.getCurrentCustomerId());
            return "";
        } catch (PersistenceOperationException e) {
            LOGGER.error(String.format("%s: %s", "could not delete ssp group config with name " + tmpConfig.getName()
                    + " - database error", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            // On failure the dialog stays open and the list is not reloaded.
            facesContextService.addGlobalMessageToContext("could_not_delete", FacesMessage.SEVERITY_ERROR);
            return "";

        } catch (ConcurrentModificationException e) {
            LOGGER.error(String.format("%s: %s", "could not delete ssp group config with name " + tmpConfig.getName()
                    + " - concurrency issue", e.getMessage()));
            LOGGER.debug("Stacktrace of caught error", e);
            facesContextService.addGlobalMessageToContext("could_not_delete", FacesMessage.SEVERITY_ERROR);
            return "";
        }
    }

    /**
     * Do nothing and close the dialog
     */
    public void onDeleteCancel() {
        LOGGER.debug("onDeleteCancel()");

        tmpConfig = null;
        showDeleteDialog = false;
    }

    /**
     * This is a plain substring test on the raw string, not a token match. If either value is
     * blank the result is false.
     */
    public boolean isPlatformConfigured(String configuredPlatforms, String sspPlatformConfigration) {
        if (StringUtils.isNotBlank(configuredPlatforms) && StringUtils.isNotBlank(sspPlatformConfigration)) {
            return configuredPlatforms.contains(sspPlatformConfigration);
        }
        return false;
    }

    public boolean renderPrioSwitchButtonColumn(boolean methodCallByUi) {
        // The column needs more than two configs and is hidden while a cloud group migration is
        // pending.
        return securityContext.checkGroupConfigSettingsEdit(methodCallByUi) && configs.size() > 2 && !migrationNeeded;
    }

    /**
     * Helper method for moving entries one up or down. Saves the changed list to the database
     *
     * @param prioUp   config entry to increase the prio of
     * @param prioDown config entry to decrease the prio of
     */
    protected void switchPrio(SspGroupConfiguration prioUp, SspGroupConfiguration prioDown) {
        //do not change prio of a group with priority 0
        if (prioUp.getPriority() == 0) {
            return;
        }
        // This swap assumes adjacent priorities differ by exactly 1. For example, prioUp 3 and
        // prioDown 4 become 4 and 3. The priority-0 guard above keeps the fixed last entry in
        // place.
        prioUp.setPriority(prioUp.getPriority() + 1);
        prioDown.setPriority(prioDown.getPriority() - 1);

        // Both entries are saved in one merge call.
        dao.merge(Arrays.asList(prioDown, prioUp), sessionInformation.getLoggedInUserName());

        configs = dao.list(sessionInformation.getCurrentCustomerId());
        facesContextService.displayGeneralModificationsSavedMessage();
    }

    /**
     * Moves the given index item up one row
     *
     * @param index index of the item to move up
     */
    public void onPrioMoveOneUp(Integer index) {
        LOGGER.debug("onPrioMoveOneUp()");

        // index must be at least 1, because index 0 has no entry above it.
        SspGroupConfiguration prioUp = configs.get(index);
        SspGroupConfiguration prioDown = configs.get(index - 1);

        switchPrio(prioUp, prioDown);
    }

    /**
     * Moves the given index item down one row
     *
     * @param index index of the item to move down
     */
    public void onPrioMoveOneDown(Integer index) {
        LOGGER.debug("onPrioMoveOneDown()");

        SspGroupConfiguration prioDown = configs.get(index);
        // index must be at most size - 2. If the entry below is the priority-0 one, switchPrio
        // leaves both unchanged.
        SspGroupConfiguration prioUp = configs.get(index + 1);

        switchPrio(prioUp, prioDown);
    }

    /**
     * Moves the given item to the top. All items above will be moved down. Will do nothing if the
     * item has priority 0
     *
     * @param index index of the entry to move to top
     */
    public void onPrioMoveToTop(Integer index) {
        LOGGER.debug("onPrioMoveToTop()");

        List<SspGroupConfiguration> changedGroups = new ArrayList<>();

        // The highest priority is read before any entry is changed.
        Integer highestPrio = configs.get(0).getPriority();

        SspGroupConfiguration itemToMove = configs.get(index);
        if (itemToMove.getPriority() == 0) {
            return;
        }
        // Example: with priorities [5,4,3,2,1,0] and index 3, the moved entry gets 5 and indices
        // 0..2 become 4,3,2. This assumes consecutive priorities. Index 0 ends up with no change.
        itemToMove.setPriority(highestPrio);
        changedGroups.add(itemToMove);

        for (int i = 0; i < index; i++) {
            SspGroupConfiguration tmp = configs.get(i);
            tmp.setPriority(tmp.getPriority() - 1);
            changedGroups.add(tmp);
        }

        dao.merge(changedGroups, sessionInformation.getLoggedInUserName());

        configs = dao.list(sessionInformation.getCurrentCustomerId());
        facesContextService.displayGeneralModificationsSavedMessage();
    }

    /**
     * Moves the given item to priority 1, just above the last entry. All items below it except the
     * last one will be moved up
     *
     * @param index index of the entry to move to bottom
     */
    public void onPrioMoveToBottom(Integer index) {
        LOGGER.debug("onPrioMoveToBottom()");

        List<SspGroupConfiguration> changedGroups = new ArrayList<>();

        // Priority 1 places the entry just above the last entry, which holds priority 0.
        Integer lowestPrio = 1;

        SspGroupConfiguration itemToMove = configs.get(index);

        itemToMove.setPriority(lowestPrio);
        changedGroups.add(itemToMove);

        int indexToStart = index + 1;
        // The loop stops before the last entry, so the priority-0 entry is never changed. Example:
        // with [5,4,3,2,1,0] and index 1, the moved entry gets 1 and indices 2..4 become 4,3,2.
        for (int i = indexToStart; i < configs.size() - 1; i++) {
            SspGroupConfiguration tmp = configs.get(i);
            tmp.setPriority(tmp.getPriority() + 1);
            changedGroups.add(tmp);
        }

        dao.merge(changedGroups, sessionInformation.getLoggedInUserName());

        configs = dao.list(sessionInformation.getCurrentCustomerId());
        facesContextService.displayGeneralModificationsSavedMessage();
    }

    /**
     * Sorts all provided groups and maps them to separate them by a semicolon for display purposes
     *
     * @param userGroups set of appllies groups of a SspGroupConfiguration
     * @return Sorted, separated by semicolon string
     */
    public String onGetSortedGroups(Set<SspGroup> userGroups) {
        // Internal users take precedence over external and Azure users. An empty set shows "*". A
        // non-empty set with no matching groups yields "". Names are sorted case-insensitively and
        // joined with "; ".
        if (userBean.isInternalUserAvailable()) {
            if (userGroups.isEmpty()) {
                return "*";
            }
            List<String> toReturn = userGroups.stream().filter(group -> group.getInternalUserGroup() != null).map(
                    group -> group.getInternalUserGroup().getName()).collect(Collectors.toList());
            toReturn.sort(String::compareToIgnoreCase);
            return String.join("; ", toReturn);
        } else if (userBean.isExternalUserAvailable() || userBean.isAzureUserAvailable()) {
            if (userGroups.isEmpty()) {
                return "*";
            }
            List<String> toReturn = userGroups.stream().filter(group -> StringUtils.isNotBlank(group.getExternalUserGroupDn()))
                    .map(group -> group.getExternalUserGroupDn()).collect(Collectors.toList());
            toReturn.sort(String::compareToIgnoreCase);
            return String.join("; ", toReturn);
        } else {
            // No supported user type is available, so nothing is shown.
            return StringUtils.EMPTY;
        }
    }

    //GETTER & SETTER

    public List<SspGroupConfiguration> getConfigs() {
        return configs;
    }

    public void setConfigs(List<SspGroupConfiguration> configs) {
        this.configs = configs;
    }

    public SspGroupConfiguration getTmpConfig() {
        return tmpConfig;
    }

    public void setTmpConfig(SspGroupConfiguration tmpConfig) {
        this.tmpConfig = tmpConfig;
    }

    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }

    public void setShowDeleteDialog(boolean showDeleteDialog) {
        this.showDeleteDialog = showDeleteDialog;
    }

    public boolean isMigrationNeeded() {
        return migrationNeeded;
    }

    public void setMigrationNeeded(boolean migrationNeeded) {
        this.migrationNeeded = migrationNeeded;
    }

    public boolean isShowMigrationNeededDialog() {
        return showMigrationNeededDialog;
    }

    public void setShowMigrationNeededDialog(boolean showMigrationNeededDialog) {
        this.showMigrationNeededDialog = showMigrationNeededDialog;
    }

    public boolean isMigrationInProgress() {
        return migrationInProgress;
    }

    public void setMigrationInProgress(boolean migrationInProgress) {
        this.migrationInProgress = migrationInProgress;
    }

    public boolean isMigrationFinished() {
        return migrationFinished;
    }

    public void setMigrationFinished(boolean migrationFinished) {
        this.migrationFinished = migrationFinished;
    }

    public List<Map.Entry<String, String>> getNotMigratedConfigs() {
        // Returns a copy of the entries as a list so the view can iterate it. Changes to the list
        // do not affect the map.
        return new ArrayList<>(notMigratedConfigs.entrySet());
    }

    public boolean isInitalMigrationNotDone() {
        return initalMigrationNotDone;
    }

    public void setInitalMigrationNotDone(boolean initalMigrationNotDone) {
        this.initalMigrationNotDone = initalMigrationNotDone;
    }
}
