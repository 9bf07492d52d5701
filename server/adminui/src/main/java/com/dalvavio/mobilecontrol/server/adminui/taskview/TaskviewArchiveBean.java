package com.dalvavio.mobilecontrol.server.adminui.taskview;

import com.dalvavio.mobilecontrol.server.adminui.converters.TransitionStateToString;
import com.dalvavio.mobilecontrol.server.adminui.converters.TransitionTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.component.api.UIColumn;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.data.SortEvent;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

/**
 * The task view archive bean supports the management of archived transitions.
 *
 */
@Named("taskviewArchive")
@ViewScoped
public class TaskviewArchiveBean implements Serializable
{

    private static final long serialVersionUID = 9181012523962011440L;

    @Inject
    private Logger logger;

    @Inject
    private TransitionService transitionService;

    @Inject
    private SessionInformation sessionInfo;

    @Inject
    private SessionParams params;

    private List<Transition>   transitions;

    private List<Transition>   filteredTransitions;

    private List<Transition>   selectedTransitions;
    private List<SortMeta>     preSortOrder;
    private SelectItem[]       transitionTypesFilters;
    private boolean            showDeleteDialog;

    private boolean            currentlyFiltering;

    @PostConstruct
    public void init()
    {
        logger.debug("init()");
        // The first item has an empty value, so choosing it sends a blank filter, which
        // onFilterByTransitionType treats as matching every row.
        transitionTypesFilters = new SelectItem[]
        { new SelectItem("", Utilities.getLocalizedMessage("general_tblhdr_type")),
          new SelectItem(TransitionType.decommission, Utilities.getLocalizedMessage("inv_devices_decommissionDevice")),
          new SelectItem(TransitionType.enroll, Utilities.getLocalizedMessage("transition_types_enroll")),
          new SelectItem(TransitionType.install_app, Utilities.getLocalizedMessage("transition_types_install_app")),
          new SelectItem(TransitionType.install_profile,
                         Utilities.getLocalizedMessage("transition_types_install_profile")),
          new SelectItem(TransitionType.lock, Utilities.getLocalizedMessage("inv_devices_lock")),
          new SelectItem(TransitionType.send_msg, Utilities.getLocalizedMessage("transition_types_send_msg")),
          new SelectItem(TransitionType.sync, Utilities.getLocalizedMessage("transition_types_send_sync")),
          new SelectItem(TransitionType.taskbundle,
                         Utilities.getLocalizedMessage("transition_types_send_taskbundle")),
          new SelectItem(TransitionType.uninstall_app,
                         Utilities.getLocalizedMessage("transition_types_uninstall_app")),
          new SelectItem(TransitionType.uninstall_profile,
                         Utilities.getLocalizedMessage("transition_types_uninstall_profile")),
          new SelectItem(TransitionType.unlock, Utilities.getLocalizedMessage("transition_types_send_unlock")),
          new SelectItem(TransitionType.wipe, Utilities.getLocalizedMessage("inv_devices_wipe")),
          new SelectItem(TransitionType.locate, Utilities.getLocalizedMessage("transition_types_locate")),
          new SelectItem(TransitionType.reset_app_protection_password,
                         Utilities.getLocalizedMessage("transition_types_reset_app_protection_password")),
          new SelectItem(TransitionType.airplay, Utilities.getLocalizedMessage("transition_types_airplay")),
          new SelectItem(TransitionType.container_lock,
                         Utilities.getLocalizedMessage("transition_types_container_lock")),
          new SelectItem(TransitionType.container_unlock,
                         Utilities.getLocalizedMessage("transition_types_container_unlock")),
          new SelectItem(TransitionType.container_reset_password,
                         Utilities.getLocalizedMessage("transition_types_container_reset_password")),
          new SelectItem(TransitionType.container_remove_all_settings,
                         Utilities.getLocalizedMessage("transition_types_container_remove_all_settings")),
          new SelectItem(TransitionType.reconfigure_smc_app,
                         Utilities.getLocalizedMessage("transition_types_reconfigure_smc_app")) };

        // The default sort is by scheduled date, newest first. The column is looked up by its full
        // client id, so renaming the form, table or column breaks this lookup.
        preSortOrder = new ArrayList<>();
        UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
        UIComponent column = viewRoot.findComponent("transitionArchiveForm:taskviewArchive:sortByScheduledDate");
        SortMeta sm = new SortMeta();
        // If the column is not found, the cast of null still succeeds, leaving only the field name
        // to drive sorting.
        sm.setSortBy((UIColumn) column);
        sm.setSortField("sortByScheduledDate");
        sm.setSortOrder(SortOrder.DESCENDING);
        preSortOrder.add(sm);

        onRefreshTransitions();
    }

    /**
     * Listener function for the filter completion within the table.
     *
     * @param event
     *            The filter event
     */

    public void onDataTableFilter(AjaxBehaviorEvent event)
    {
        // Any row selection made before the filter changed may point at rows that are now hidden,
        // so it is cleared to keep a later delete from touching rows the user no longer sees. This
        // completion listener marks filtering as finished.
        selectedTransitions = null;
        currentlyFiltering = false;
    }

    public void onHandleDataTableFilter()
    {
        selectedTransitions = null;
        // Clears the selection for the same reason as onDataTableFilter, but marks filtering as in
        // progress. The two listeners are the only places in this bean that toggle the flag.
        currentlyFiltering = true;
    }

    /**
     * Checks if the user has got sufficient rights to delete one transition
     * from table. If methodCallByUi is true, the request will not be rejected
     * if the rights are not given.
     *
     * @param methodCallByUi A flag whether the call has been initiated by the UI
     * @param transition The transition to check
     *
     * @return the method authorization status
     */
    public boolean checkDeleteTransition(boolean methodCallByUi, Transition transition)
    {
        // A transition linked to a task bundle task can never be deleted on its own, whatever the
        // user's rights. A null transition is also refused.
        boolean status = SecurityUtilities.hasUserSufficientRights("TRANSITION_DELETE")
                && transition != null
                && transition.getAssociatedTaskBundleTask() == null;
        // UI callers only use the result to enable or disable controls. Action calls
        // (methodCallByUi false) are rejected outright.
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Checks if the user has got sufficient rights to delete the selected
     * transitions and whether any are selected. If methodCallByUi is true, the
     * request will not be rejected if the check fails.
     *
     * @param methodCallByUi A flag whether the call has been initiated by the UI
     *
     * @return the method authorization status
     */
    public boolean checkDeleteTransitions(boolean methodCallByUi)
    {
        // This passes true so the general check does not reject on its own. Rejection then happens
        // at most once, below, and only after the selection has also been checked.
        boolean status = checkDeleteTransitionsGenerally(true)
                && selectedTransitions != null
                && !selectedTransitions.isEmpty();
        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * Checks general method rights only
     *
     * @param methodCallByUi A flag whether the call has been initiated by the UI
     *
     * @return the method authorization status
     */
    public boolean checkDeleteTransitionsGenerally(boolean methodCallByUi)
    {
        return SecurityUtilities.hasUserSufficientRights("TRANSITION_DELETE", methodCallByUi);
    }

    /**
     * Checks if the user has got sufficient rights to view the transition
     * history.
     *
     * @param methodCallByUi A flag whether the call has been initiated by the UI
     *
     * @return the method authorization status
     */
    public boolean checkShowHistory(boolean methodCallByUi)
    {
        return SecurityUtilities.hasUserSufficientRights("TRANSITION_SHOW", methodCallByUi);
    }

    /**
     * This method selects the right image to display by transition state.
     *
     * @param status The transition status
     * @return string for displaying the right image.
     */
    public String checkTransitionSatusIcon(Integer status)
    {
        return TransitionState.getTransitionImageNameForStatus(status);
    }

    /**
     * Creates a list for the transitions table.
     *
     * @return Empty string
     */
    public String onRefreshTransitions()
    {
        logger.debug("onRefreshTransitions()");
        try
        {
            // If loading fails, transitions keeps its previous value, which is null before the
            // first successful load.
            transitions = transitionService.list();
        }
        catch (PersistenceOperationException exc)
        {
            logger.error("could not load transition list for customer with name " + sessionInfo.getCustomerName()
                                 + "- database error",
                         exc);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
        catch (ConcurrentModificationException exc)
        {
            logger.error("could not load transition list for customer with name " + sessionInfo.getCustomerName()
                                 + "- concurrency issue",
                         exc);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }

        // An empty outcome keeps the user on the current view.
        return "";
    }

    /**
     * This method saves the actual sort order.
     *
     * @param event The sort event
     */
    public void onSort(SortEvent event)
    {
        logger.debug("onSort");

        UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
        UIComponent tableComp = viewRoot.findComponent("transitionArchiveForm:taskviewArchive");
        DataTable table = (DataTable) tableComp;
        // Keeps the table's current multi-column sort, so later renders of this view show the same
        // order instead of the default.
        preSortOrder = table.getMultiSortMeta();
    }

    /**
     * Destroy bean data while leaving the view scope.
     */
    @PreDestroy
    public void destroy()
    {
        logger.debug("destroy()");
        // Drops the list held by the view-scoped bean before the service's own destroy is called.
        transitions = null;
        transitionService.destroy();
    }

    /**
     * Shows the transition history view by leaving the taskview.
     *
     * @return Transition history view
     */
    public String onShowHistory()
    {
        logger.debug("onShowHistory()");

        // Request parameters are copied into the session before the rights check, so they are
        // stored even when the check rejects the request.
        params
              .copyRequestParameters(FacesContext
                    .getCurrentInstance().getExternalContext().getRequestParameterMap());
        if (!checkShowHistory(false))
            return "";
        return "/content/taskview/showHistory.xhtml?faces-redirect=true";
    }

    /**
     * Shows the delete dialog for the selected transitions.
     *
     * @return Empty string
     */
    public String onDeleteTransitions()
    {
        logger.debug("onDeleteTransitions()");

        if (!checkDeleteTransitions(false))
            return "";

        showDeleteDialog = true;

        return "";
    }

    /**
     * Deletes the selected transitions when delete action is confirmed.
     *
     * @return Empty string or showing Transition archive view.
     */
    public String onConfirmDeleteTransitions()
    {
        logger.info("onConfirmDeleteTransitions()");

        // The dialog flag is reset before the rights check, so the dialog closes even when the
        // check fails and the method returns early.
        showDeleteDialog = false;

        // Confirming is a separate request from opening the dialog, so rights and a non-empty
        // selection are checked again here.
        if (!checkDeleteTransitions(false))
            return "";

        try
        {
            // The ids are taken in selection order, and duplicates are passed on unchanged.
            List<Long> ids = new ArrayList<>(selectedTransitions.size());

            for (Transition transition : selectedTransitions)
            {
                // Transitions linked to a task bundle task are never deleted on their own.
                if (transition.getAssociatedTaskBundleTask() == null)
                {
                    ids.add(transition.getTransitionId());
                }
            }

            // A database error during deletion is only logged and reported. The selection is still
            // cleared, the list reloaded and the archive view shown, so some of the selected rows
            // may remain in the table.
            try
            {
                transitionService.deleteTransitions(ids);
            }
            catch (PersistenceOperationException exc)
            {
                logger.error("could not delete transitions for customer with name " + sessionInfo.getCustomerName()
                                     + "- database error",
                             exc);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            }

            selectedTransitions.clear();

            onRefreshTransitions();

            // The redirect makes the browser request the archive view again, so it is shown
            // freshly after the delete.
            return "/content/taskview/showArchive.xhtml?faces-redirect=true";
        }
        catch (ConcurrentModificationException cme)
        {
            logger.warn("could not delete selected transitions", cme);

            Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR);

            return "";
        }
    }

    /**
     * Shows the delete dialog for the selected transition.
     *
     * @param transitionId The identifier of the transition to delete
     *
     * @return Empty string
     */
    public String onDeleteTransition(Long transitionId)
    {
        logger.debug("onDeleteTransition()");

        if (transitionId == null)
        {
            return "";
        }

        try
        {
            // The selection is replaced before the lookup. If the lookup or the check fails, the
            // selection is left empty, so a later confirm is refused by checkDeleteTransitions.
            selectedTransitions = new ArrayList<>();
            Transition transition = transitionService.get(transitionId);

            if (!checkDeleteTransition(false, transition))
            {
                return "";
            }

            selectedTransitions.add(transition);
        }
        catch (ObjectNotFoundException e1)
        {
            logger.error("could not find transition with id " + transitionId, e1);

            Utilities.addGlobalMessageToContext("could_not_delete_item",
                                                "could_not_delete_item",
                                                FacesMessage.SEVERITY_ERROR);

            return "";
        }
        catch (PersistenceOperationException | NonUniqueException e)
        {
            logger.error("could not delete transition with id " + transitionId + " - database error", e);

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);

            return "";
        }
        catch (ConcurrentModificationException e1)
        {
            logger.error("could not delete transition with id " + transitionId + " - concurrency issue", e1);

            Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR);

            return "";
        }

        // The dialog is shown only after the single transition has passed the check and become the
        // whole selection.
        showDeleteDialog = true;

        return "";
    }

    /**
     * Cancels the current action.
     */
    public void onCancelDialogAction()
    {
        showDeleteDialog = false;
    }

    /**
     * Converts the transitions backend type name into the localized form.
     *
     * @param transition The transition to convert the type for
     *
     * @return The localized transition type name
     */
    public String transitionTypeFilter(Transition transition)
    {
        // The converter is called with no FacesContext and no component, so it must work from the
        // value alone.
        TransitionTypeToString converter = new TransitionTypeToString();
        return converter.getAsString(null, null, transition);
    }

    /**
     * Converts a transitions backend state into the localized form.
     *
     * @param status The transition status
     * @return The transitions localized state
     */
    public String transitionStateFilter(Integer status)
    {
        TransitionStateToString converter = new TransitionStateToString();
        return converter.getAsString(null, null, status);
    }

    /**
     * Simple primefaces filter function.
     *
     * @param value The value to filter
     * @param filter The filter value
     * @param locale Actual Locale
     *
     * @return True for match
     */
    public boolean onFilterByTransitionState(Object value, Object filter, Locale locale)
    {
        logger.debug("onFilterByTransitionState()");
        // A null or blank filter matches every row, including rows with a null value. Any other
        // filter rejects null values.
        String filterText = (filter == null) ? null : filter.toString().trim();
        if (filterText == null || filterText.isEmpty())
        {
            return true;
        }
        if (value == null)
        {
            return false;
        }

        // The value is the localized state text shown in the column, not the raw code, so each raw
        // code is converted before comparing. A code not listed in any group never matches a
        // non-blank filter.
        String state = value.toString();
        // raw transition state codes grouped into the filter categories
        if (filterText.equals(TaskviewBean.TRANSITION_STATE_SCHEDULED.toString())
                && (state.equals(transitionStateFilter(0))
                || state.equals(transitionStateFilter(1))
                || state.equals(transitionStateFilter(-1))
                || state.equals(transitionStateFilter(12))))
        {
            return true;
        }
        if (filterText.equals(TaskviewBean.TRANSITION_STATE_INPROGRESS.toString())
                && (state.equals(transitionStateFilter(107))
                || state.equals(transitionStateFilter(7))
                || state.equals(transitionStateFilter(6))
                || state.equals(transitionStateFilter(8))
                || state.equals(transitionStateFilter(106))
                || state.equals(transitionStateFilter(2))
                || state.equals(transitionStateFilter(10))
                || state.equals(transitionStateFilter(11))))
        {
            return true;
        }
        if (filterText.equals(TaskviewBean.TRANSITION_STATE_SUCCESSFUL.toString())
                && state.equals(transitionStateFilter(100)))
        {
            return true;
        }
        if (filterText.equals(TaskviewBean.TRANSITION_STATE_FAILED.toString())
                && state.equals(transitionStateFilter(-3)))
        {
            return true;
        }
        return false;
    }

    /**
     * Simple primefaces filter function.
     *
     * @param value The value to filter
     * @param filter The filter value
     * @param locale Actual Locale
     *
     * @return True for match
     */
    public boolean onFilterByTransitionType(Object value, Object filter, Locale locale)
    {
        logger.debug("onFilterByTransitionType()");
        String filterText = (filter == null) ? null : filter.toString().trim();
        if (filterText == null || filterText.isEmpty())
        {
            return true;
        }
        if (value == null)
        {
            return false;
        }

        // The filter text must equal the enum constant's String.valueOf form, and the cell text
        // must equal the localized message from that constant's getMessage key. The dropdown
        // labels built in init play no part in matching.
        String type = value.toString();
        for (TransitionType transitionType : TransitionType.values())
        {
            if (filterText.equals(String.valueOf(transitionType))
                    && type.equals(Utilities.getLocalizedMessage(TransitionTypeToString.getMessageKey(transitionType))))
            {
                return true;
            }
        }
        return false;
    }

    public List<Transition> getTransitions()
    {
        return transitions;
    }

    public void setTransitions(List<Transition> transitions)
    {
        this.transitions = transitions;
    }

    public List<Transition> getFilteredTransitions()
    {
        return filteredTransitions;
    }

    public void setFilteredTransitions(List<Transition> filteredTransitions)
    {
        this.filteredTransitions = filteredTransitions;
    }

    public List<SortMeta> getPreSortOrder()
    {
        return preSortOrder;
    }

    public void setPreSortOrder(List<SortMeta> preSortOrder)
    {
        this.preSortOrder = preSortOrder;
    }

    public SelectItem[] getTransitionTypesFilters()
    {
        return transitionTypesFilters;
    }

    public void setTransitionTypesFilters(SelectItem[] transitionTypesFilters)
    {
        this.transitionTypesFilters = transitionTypesFilters;
    }

    public boolean isShowDeleteDialog()
    {
        return showDeleteDialog;
    }

    public void setShowDeleteDialog(boolean showDeleteDialog)
    {
        this.showDeleteDialog = showDeleteDialog;
    }

    public List<Transition> getSelectedTransitions()
    {
        return selectedTransitions;
    }

    public void setSelectedTransitions(List<Transition> selectedTransitions)
    {
        this.selectedTransitions = selectedTransitions;
    }

    /**
     * Returns whether or not the user is currently filtering the UI table
     *
     * @return if filtering is active
     */
    public boolean isCurrentlyFiltering()
    {
        return currentlyFiltering;
    }

    public void setCurrentlyFiltering(boolean currentlyFiltering)
    {
        this.currentlyFiltering = currentlyFiltering;
    }

    public String onCancel()
    {
        // Leaves the archive and returns to the main task view with a redirect.
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }
}
