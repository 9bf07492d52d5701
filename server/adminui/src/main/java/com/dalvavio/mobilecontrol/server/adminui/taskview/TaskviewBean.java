/*
 * Backs a view-scoped task table that lists device transitions, either all recent ones on the task
 * view page or those of one device on its task tab. init builds the filter choices and a default
 * descending sort on the scheduled date, decides which page it is on by looking up a column id,
 * and then loads data through refreshTaskview. Deleting takes two steps: a delete action fills
 * selectedTransitions and raises showDeleteDialog, then onConfirmDeleteTransitions deletes the
 * selection and redirects. Each action re-checks user rights first, and transitions tied to a task
 * bundle task are never deleted.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskview;

import com.dalvavio.mobilecontrol.server.adminui.converters.TransitionStateToString;
import com.dalvavio.mobilecontrol.server.adminui.converters.TransitionTypeToString;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestParameter;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionService;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.transition.TransitionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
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
 * View-scoped, so the lists, the selection, the sort order and the dialog flag persist across
 * requests to the same view and are reset on navigation.
 */
@Named("taskview")
@ViewScoped
public class TaskviewBean implements Serializable {
	/**
	 * Required because view-scoped beans are serializable and may be passivated with the view
	 * state.
	 */
	private static final long serialVersionUID = -687271505343039602L;

	/**
	 * Maximum age in days of finished transitions shown in the task view
	 */
	private static final int MAX_AGE_OF_FINISHED_TRANSITIONS = 3;

	/**
	 * Filter keys offered in the status filter; onFilterByTransitionState maps each key to a group
	 * of raw state codes.
	 */
	public static final Integer TRANSITION_STATE_SCHEDULED = 1;
	public static final Integer TRANSITION_STATE_INPROGRESS = 2;
	public static final Integer TRANSITION_STATE_SUCCESSFUL = 3;
	public static final Integer TRANSITION_STATE_FAILED = 4;
	public static final Integer TRANSITION_STATE_SKIPPED = 5;

	@Inject
    private Logger logger;
	
	@Inject
    private TransitionService transitionService;

	@Inject
    private SessionParams params;
	
	@Inject
	private SessionInformation sessionInfo;
	
	/**
	 * Full list loaded by refreshTaskview; it keeps its previous value when loading fails.
	 */
	private List<Transition> transitions;
	
    /**
     * Filtered subset kept by the data table through the setter while a column filter is active.
     */
    private List<Transition> filteredTransitions;
    /**
     * Rows picked for deletion; the filters reset it to null, and the delete actions replace it.
     */
    private List<Transition> selectedTransitions;

    /**
     * Sort state handed to the table; init seeds it, and onSort replaces it with whatever the
     * table reports.
     */
    private List<SortMeta> preSortOrder;

    private SelectItem[] transitionTypesFilters;

    private SelectItem[] transitionStatusFilters;

    /**
     * Bound to the confirmation dialog's visibility; only the two delete actions set it to true.
     */
    private boolean showDeleteDialog;

    /**
     * True on the standalone task view page and false on a device page; it selects both the data
     * query in refreshTaskview and the table id in onSort.
     */
    private boolean taskview;
    
    /**
     * Set to true by onHandleDataTableFilter and back to false by onDataTableFilter.
     */
    private boolean currentlyFiltering;
    
    @PreDestroy
    public void destroy() {
        logger.debug("destroy()");
        transitions = null;
        // Releases the service along with the view, so the bean must not be used after
        // destruction.
        transitionService.destroy();
    }

    @PostConstruct
    public void init() {
        logger.debug("init()");

        // The empty-string first entry stands for no filter: onFilterByTransitionType treats a
        // blank filter as matching every row, and the other values are enum constants compared by
        // name.
        transitionTypesFilters = new SelectItem[]{
                new SelectItem("", Utilities.getLocalizedMessage("general_tblhdr_type")),
                new SelectItem(TransitionType.decommission, Utilities.getLocalizedMessage("inv_devices_decommissionDevice")),
                new SelectItem(TransitionType.enroll, Utilities.getLocalizedMessage("transition_types_enroll")),
                new SelectItem(TransitionType.install_app, Utilities.getLocalizedMessage("transition_types_install_app")),
                new SelectItem(TransitionType.install_profile, Utilities.getLocalizedMessage("transition_types_install_profile")),
                new SelectItem(TransitionType.lock, Utilities.getLocalizedMessage("inv_devices_lock")),
                new SelectItem(TransitionType.send_msg, Utilities.getLocalizedMessage("transition_types_send_msg")),
                new SelectItem(TransitionType.sync, Utilities.getLocalizedMessage("transition_types_send_sync")),
                new SelectItem(TransitionType.taskbundle, Utilities.getLocalizedMessage("transition_types_send_taskbundle")),
                new SelectItem(TransitionType.uninstall_app, Utilities.getLocalizedMessage("transition_types_uninstall_app")),
                new SelectItem(TransitionType.uninstall_profile, Utilities.getLocalizedMessage("transition_types_uninstall_profile")),
                new SelectItem(TransitionType.unlock, Utilities.getLocalizedMessage("transition_types_send_unlock")),
                new SelectItem(TransitionType.wipe, Utilities.getLocalizedMessage("inv_devices_wipe")),
                new SelectItem(TransitionType.locate, Utilities.getLocalizedMessage("transition_types_locate")),
                new SelectItem(TransitionType.reset_app_protection_password, Utilities.getLocalizedMessage("transition_types_reset_app_protection_password")),
                new SelectItem(TransitionType.airplay, Utilities.getLocalizedMessage("transition_types_airplay")),
                new SelectItem(TransitionType.container_lock, Utilities.getLocalizedMessage("transition_types_container_lock")),
                new SelectItem(TransitionType.container_unlock, Utilities.getLocalizedMessage("transition_types_container_unlock")),
                new SelectItem(TransitionType.container_reset_password, Utilities.getLocalizedMessage("transition_types_container_reset_password")),
                new SelectItem(TransitionType.container_remove_all_settings, Utilities.getLocalizedMessage("transition_types_container_remove_all_settings")),
                new SelectItem(TransitionType.reconfigure_smc_app, Utilities.getLocalizedMessage("transition_types_reconfigure_smc_app"))
        };

        // Only four status groups are offered; their Integer values come back as filter text and
        // are compared through toString.
        transitionStatusFilters = new SelectItem[]{
                new SelectItem("", Utilities.getLocalizedMessage("general_tblhdr_status")),
                new SelectItem(TRANSITION_STATE_SCHEDULED, Utilities.getLocalizedMessage("transition_states_scheduled")),
                new SelectItem(TRANSITION_STATE_INPROGRESS, Utilities.getLocalizedMessage("transition_states_inprogress")),
                new SelectItem(TRANSITION_STATE_SUCCESSFUL, Utilities.getLocalizedMessage("transition_states_resultreceivedsucc")),
                new SelectItem(TRANSITION_STATE_FAILED, Utilities.getLocalizedMessage("transition_states_completelyfailed"))
        };

        preSortOrder = new ArrayList<>();
        
        // Needs an active FacesContext, so init only works inside a JSF request.
        UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
        UIComponent column=null;
        // The column id is only found when the standalone task view form is rendered; otherwise
        // the bean assumes the nested device-page table.
        if (viewRoot.findComponent("taskviewForm:taskview:sortByScheduledDate") != null) {
        	column = viewRoot.findComponent("taskviewForm:taskview:sortByScheduledDate");
        	taskview=true;
        }
        else { //tasks panel on device page
        	column = viewRoot.findComponent("showDeviceForm:deviceModelTabView:taskview:sortByScheduledDate");
        	taskview=false;
        }
        // Default order: newest scheduled date first.
        SortMeta sm1 = new SortMeta();
        sm1.setSortBy((UIColumn) column);
        sm1.setSortField("sortByScheduledDate");
        sm1.setSortOrder(SortOrder.DESCENDING);
        preSortOrder.add(sm1);
        
        // Must run after taskview is set, because refreshTaskview picks its query from that flag.
        refreshTaskview();
    }

    /**
     * @see SecurityUtilities#hasUserSufficientRights(String, boolean)
     * @see Transition#getAssociatedTaskBundleTask()
     */
    public boolean checkDeleteTransition(boolean methodCallByUi, Transition transition) {
        // Denies the deletion when the user lacks the right, when there is no transition, or when
        // the transition belongs to a task bundle task; the UI uses this to enable a row's delete
        // control.
        boolean status = SecurityUtilities.hasUserSufficientRights("TRANSITION_DELETE")
                && transition != null && transition.getAssociatedTaskBundleTask() == null;

        // Only non-UI callers (actions) reject the request; UI callers just get false.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    /**
     * Requires the general delete right and a non-empty selection; the rights lookup always runs
     * in UI mode, and methodCallByUi only decides whether a failure below rejects the request.
     */
    public boolean checkDeleteTransitions(boolean methodCallByUi) {
        boolean status = checkDeleteTransitionsGenerally(true)
				&& selectedTransitions != null && !selectedTransitions.isEmpty();

        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }

        return status;
    }

    public boolean checkDeleteTransitionsGenerally(boolean methodCallByUi) { 
    	return SecurityUtilities.hasUserSufficientRights("TRANSITION_DELETE", methodCallByUi);
    }

    public boolean checkShowHistory(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("TRANSITION_SHOW", methodCallByUi);
    }

    public boolean checkShowTransitionArchive(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("TRANSITIONHISTORY_BROWSE", methodCallByUi);
    }

    /**
     * checks the status image for a transition state
     *
     * @param status Integer
     * @return String
     */
    public String checkTransitionSatusIcon(Integer status) {
        // Delegates the mapping from status code to image name entirely to TransitionState.
        return TransitionState.getTransitionImageNameForStatus(status);
    }

    /**
     * Both filter callbacks drop the selection so hidden rows cannot stay selected for deletion;
     * they differ only in the currentlyFiltering flag they set.
     */
    public void onDataTableFilter(AjaxBehaviorEvent event) {
        selectedTransitions = null;
        currentlyFiltering=false;
    }

    public void onHandleDataTableFilter(){
        selectedTransitions = null;
        currentlyFiltering=true;
    }
    
    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }
    
    public boolean isTaskview() {
        return taskview;
    }

    /**
     * Closes the dialog but keeps the selection; the next filter or delete action replaces it.
     */
    public void onCancelDeleteTransition() {
        logger.debug("onCancelDeleteTransition()");
        showDeleteDialog = false;
    }

    /**
     * Final step of both delete flows, called from the confirmation dialog; fromDevice, deviceId
     * and platform only shape the redirect target.
     */
    public String onConfirmDeleteTransitions(boolean fromDevice, Long deviceId, OsPlatform platform) {
        logger.info("onConfirmDeleteTransitions()");
        // Clears the dialog flag before the rights check, so the dialog also closes when the check
        // rejects.
        showDeleteDialog = false;
        if (!checkDeleteTransitions(false)) {
            return "";
        }

        try {
            // Filters out task bundle tasks again, since the selection may have been set through
            // the setter after onDeleteTransitions filtered it.
            List<Long> ids = new ArrayList<>( selectedTransitions.size() );
            for (Transition transition : selectedTransitions) {
                if ( transition.getAssociatedTaskBundleTask() == null ) {
                    ids.add(transition.getTransitionId());
                }
            }
            transitionService.deleteTransitions(ids);
            selectedTransitions.clear();
            // Reloads so the table no longer shows the deleted rows if the redirect is not
            // followed.
            refreshTaskview();

        } catch (PersistenceOperationException e) {
        	logger.error("could not delete transitions - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException e) {
        	logger.error("could not delete transitions - concurrency issue", e);
            Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        if (fromDevice){
        	String base = null;        	
        	// Each listed platform has its own device page; the builder then appends id, tab=task
        	// and faces-redirect=true, so for android and device 42 the user returns to the
        	// Android device page with id 42 on the task tab.
        	switch (platform) {
        		case android: base="/content/devices/showDevice/androidDevice.xhtml";break;
        		case ios: base="/content/devices/showDevice/iosDevice.xhtml";break;
        		case windowsphone: base="/content/devices/showDevice/windowsMobileDevice.xhtml";break;
        		case windowsdesktop: base = "/content/devices/showDevice/windowsDesktopDevice.xhtml"; break;
        		case androidiot: base = "/content/devices/showDevice/androidIotDevice.xhtml"; break;
			default:
				break;
        	}
        	RequestUrlBuilder rub = new RequestUrlBuilder(base);
        	rub.addParameter("id", String.valueOf(deviceId));
        	rub.addParameter("tab", "task");
        	rub.addParameter("faces-redirect", "true");
        	return rub.buildUrl();
        }
        // The standalone page reloads through a redirect, which creates a new view and a new bean.
        return "/content/taskview/taskview.xhtml?faces-redirect=true";
    }


    /**
     * Deletes nothing itself: it validates one row, makes it the only selected transition and
     * opens the confirmation dialog.
     */
    public String onDeleteTransition(Long transitionId) {
        logger.debug("onDeleteTransition()");

        if (transitionId == null) {
            return "";
        }

        try {
        	// Resets the selection before the lookup, so any failure below leaves an empty
        	// selection rather than an older one.
        	selectedTransitions = new ArrayList<>();
            Transition transition = transitionService.get(transitionId);
            // The non-UI check rejects the request when rights are missing or the transition is
            // part of a task bundle task.
            if (!checkDeleteTransition(false, transition)) {
                return "";
            }
             selectedTransitions.add(transition);

        } catch (ObjectNotFoundException e) {
            logger.error("could not find transition with id " + transitionId, e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
            return "";

        } catch (PersistenceOperationException | NonUniqueException e) {
            logger.error("could not delete transition with id " + transitionId +
                    " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException e) {
            logger.error("could not delete transition with id " + transitionId +
                    " - concurrency issue", e);
            Utilities.addGlobalMessageToContext("could_not_delete", "could_not_delete", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // Only reached after a successful lookup and check; returning an empty outcome keeps the
        // user on the current view so the dialog can open.
        showDeleteDialog = true;

        return "";
    }

    /**
     * Bulk variant: narrows the current selection to deletable rows and then opens the same
     * confirmation dialog.
     */
    public String onDeleteTransitions() {
        logger.debug("onDeleteTransitions()");

        if (!checkDeleteTransitions(false)) {
            return "";
        }

		// prevent TaskBundleTasks to be deleted
		List<Transition> realSelectedTransitionList = new ArrayList<>();

		for (Transition transition : selectedTransitions) {
			if (transition.getAssociatedTaskBundleTask() == null) {
				realSelectedTransitionList.add(transition);
			}
		}
		// Replaces the selection so the dialog shows only the rows that will actually be deleted.
		selectedTransitions = realSelectedTransitionList;
        showDeleteDialog = true;

        return "";
    }

    /**
     * Column filter for the state column: value is the cell's display text and filter is one of
     * the status keys. Each key maps to a fixed group of raw codes, and a row matches when its
     * text equals the converted label of any code in that group; for example filter "3" matches
     * only text equal to transitionStateFilter(100).
     */
    public boolean onFilterByTransitionState(Object value, Object filter, Locale locale) {
        logger.debug("onFilterByTransitionState()");

        String filterText = (filter == null) ? null : filter.toString().trim();
        // A blank filter means no filtering, so every row passes.
        if (filterText == null || filterText.isEmpty()) {
            return true;
        } else {
            // Null cells never match a non-blank filter.
            if (value == null) {
                return false;
            }

            String state = value.toString();
            if (filterText.equals(TRANSITION_STATE_SCHEDULED.toString()) &&
                    (state.equals(transitionStateFilter(0)) ||
                            state.equals(transitionStateFilter(1)) ||
                            state.equals(transitionStateFilter(-1)) ||
                            state.equals(transitionStateFilter(12)))) {
                return true;
            } else if (filterText.equals(TRANSITION_STATE_INPROGRESS.toString()) &&
                    (state.equals(transitionStateFilter(107)) ||
                            state.equals(transitionStateFilter(7)) ||
                            state.equals(transitionStateFilter(6)) ||
                            state.equals(transitionStateFilter(8)) ||
                            state.equals(transitionStateFilter(106)) ||
                            state.equals(transitionStateFilter(2)) ||
                            state.equals(transitionStateFilter(10)) ||
                            state.equals(transitionStateFilter(11)))) {
                return true;
            } else if (filterText.equals(TRANSITION_STATE_SUCCESSFUL.toString()) &&
                    (state.equals(transitionStateFilter(100)))) {
                return true;
            } else if (filterText.equals(TRANSITION_STATE_FAILED.toString()) &&
                    (state.equals(transitionStateFilter(-3)))) {
                return true;
            }

            // Keys outside the four groups, or text matching none of a group's labels, exclude the
            // row.
            return false;
        }
    }

    /**
     * Column filter for the type column: filter holds an enum constant name from
     * transitionTypesFilters and value holds localized display text. The row matches only when the
     * filter names some TransitionType and the text equals that type's localized message, so
     * filter "lock" matches cells showing the message for
     * TransitionTypeToString.getMessageKey(lock).
     */
    public boolean onFilterByTransitionType(Object value, Object filter, Locale locale) {
        logger.debug("onFilterByTransitionType()");

        String filterText = (filter == null) ? null : filter.toString().trim();
        if (filterText == null || filterText.isEmpty()) {
            return true;
        } else {
            if (value == null) {
                return false;
            }

            String type = value.toString();
            // Loops over every enum value instead of using valueOf, so unknown filter text simply
            // yields false rather than an exception.
            for (TransitionType transitionType : TransitionType.values()) {
                if (filterText.equals(String.valueOf(transitionType)) &&
                        type.equals(Utilities.getLocalizedMessage(TransitionTypeToString.getMessageKey(transitionType)))) {
                    return true;
                }
            }

            return false;
        }
    }

    public String onShowHistory() {
        logger.debug("onShowHistory()");

        // Copies the request parameters into the session parameters before the rights check, so
        // they are stored even when the check then rejects.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

        if (!checkShowHistory(false)) {
            return "";
        }

        return "/content/taskview/showHistory.xhtml?faces-redirect=true";
    }
    
    public String onShowTransitionArchive() {
        logger.debug("onShowTransitionArchive()");
        
        if (!checkShowTransitionArchive(false)) {
            return "";
        }

        return "/content/taskview/showArchive.xhtml?faces-redirect=true";
    }

    /*
     * This method is called when the table is sorted by one of the columns
     */
    public void onSort(SortEvent event) {
    	logger.debug("onSort");
        UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
        UIComponent tableComp = null;
        // Must look up the same table id that init used for its column, or the cast and the
        // getMultiSortMeta call would fail on a null component.
        if (taskview) tableComp = viewRoot.findComponent("taskviewForm:taskview");
        else tableComp = viewRoot.findComponent("showDeviceForm:deviceModelTabView:taskview");
        DataTable table = (DataTable)tableComp;
        preSortOrder = table.getMultiSortMeta();
    }

    public void refreshTaskview(){
    	logger.debug("refreshTaskview()");
		// Finished transitions older than this date are excluded in the task view mode; the device
		// mode ignores it.
		Date maxAgeOfFinishedTransitionsDate = new Date(System.currentTimeMillis() - MAX_AGE_OF_FINISHED_TRANSITIONS * 24 * 60 * 60
				* 1000);
		if (taskview) {
			try {
				// Loading errors are logged and reported as a global message, and the previous
				// list stays in place.
				transitions = transitionService.list(maxAgeOfFinishedTransitionsDate);
			} catch (PersistenceOperationException e) {
				logger.error("could not load transition list for customer with name " + sessionInfo.getCustomerName() +
		                " - database error", e);
	            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
	        } catch (ConcurrentModificationException e) {
	        	logger.error("could not load transition list for customer with name " + sessionInfo.getCustomerName() +
	                    " - concurrency issue", e);
	            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
	        }
		}
		else {
			try {
				// Device mode takes the device id from the current request's "id" parameter, so a
				// refresh needs that parameter in the request.
				transitions = transitionService.list(RequestParameter.getRequestParameterAsLong("id"));
			} catch (PersistenceOperationException e) {
				logger.error("could not load transition list for customer with name " + sessionInfo.getCustomerName() +
		                " - database error", e);
	            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
	        } catch (ConcurrentModificationException e) {
	        	logger.error("could not load transition list for customer with name " + sessionInfo.getCustomerName() +
	                    " - concurrency issue", e);
	            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
	        }
		}
    }
    
    
    /**
     * Same effect as onCancelDeleteTransition, without logging.
     */
    public void onCancelDialogAction() {
    	showDeleteDialog = false;
    }

    /**
     * to filter transitiontype
     */
    public String transitionTypeFilter(Transition transition) {
        // A new converter is created on each call and given no context or component, so its
        // getAsString must work with only the value.
        TransitionTypeToString converter = new TransitionTypeToString();
        return converter.getAsString(null, null, transition);
    }

    /**
     * to filter transitionState
     *
     * @param status int
     * @return String
     */
    public String transitionStateFilter(Integer status) {
        // Used by onFilterByTransitionState to turn raw state codes into the same labels the table
        // displays, so filtering compares display texts.
        TransitionStateToString converter = new TransitionStateToString();
        return converter.getAsString(null, null, status);
    }
    
    
	/**
	 * Called by the data table to store its filtered subset.
	 */
	public void setFilteredTransitions(List<Transition> filteredTransitions) {
		this.filteredTransitions = filteredTransitions;
	}
    
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setParams(SessionParams params) {
		this.params = params;
	}
	
    public void setPreSortOrder(List<SortMeta> preSortOrder) {
		this.preSortOrder = preSortOrder;
	}
    
	/**
	 * Called by the table when rows are ticked; onConfirmDeleteTransitions filters out task bundle
	 * tasks again.
	 */
	public void setSelectedTransitions(List<Transition> selectedTransitions) {
		this.selectedTransitions = selectedTransitions;
	}

	public void setSessionInfo(SessionInformation sessionInfo) {
		this.sessionInfo = sessionInfo;
	}

	/**
	 * Lets the view close the dialog directly.
	 */
	public void setShowDeleteDialog(boolean showDeleteDialog) {
		this.showDeleteDialog = showDeleteDialog;
	}

	public void setTaskview(boolean taskview) {
		this.taskview = taskview;
	}

	public void setTransitions(List<Transition> transitions) {
		this.transitions = transitions;
	}

	public void setTransitionService(TransitionService transitionService) {
		this.transitionService = transitionService;
	}
	
	public void setTransitionStatusFilters(SelectItem[] transitionStatusFilters) {
		this.transitionStatusFilters = transitionStatusFilters;
	}

	public void setTransitionTypesFilters(SelectItem[] transitionTypesFilters) {
		this.transitionTypesFilters = transitionTypesFilters;
	}
	
	public boolean isCurrentlyFiltering() {
		return currentlyFiltering;
	}

	public void setCurrentlyFiltering(boolean currentlyFiltering) {
		this.currentlyFiltering = currentlyFiltering;
	}

	public List<Transition> getFilteredTransitions() {
		return filteredTransitions;
	}
	
	public Logger getLogger() {
		return logger;
	}

	public SessionParams getParams() {
		return params;
	}
	
	/**
	 * Read by the table as its sort definition: init seeds it with the scheduled-date entry, and
	 * later sorting events replace it.
	 */
	public List<SortMeta> getPreSortOrder() {
		return preSortOrder;
	}
	
	public List<Transition> getSelectedTransitions() {
		return selectedTransitions;
	}
	
	public SessionInformation getSessionInfo() {
		return sessionInfo;
	}
	
	public List<Transition> getTransitions() {
		return transitions;
	}
	
	public TransitionService getTransitionService() {
		return transitionService;
	}
	
	public SelectItem[] getTransitionStatusFilters() {
		return transitionStatusFilters;
	}
	
	public SelectItem[] getTransitionTypesFilters() {
		return transitionTypesFilters;
	}


}
