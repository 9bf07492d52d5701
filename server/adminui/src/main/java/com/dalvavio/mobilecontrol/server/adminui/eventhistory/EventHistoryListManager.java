package com.dalvavio.mobilecontrol.server.adminui.eventhistory;

import com.dalvavio.mobilecontrol.server.adminui.dashboard.EventHistoryFilter;
import com.dalvavio.mobilecontrol.server.adminui.facescontext.FacesContextService;
import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.eventhistory.EventHistory;
import com.dalvavio.mobilecontrol.server.commons.events.EventSeverity;
import com.dalvavio.mobilecontrol.server.commons.events.EventType;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.session.service.eventhistory.EventHistoryService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;
import org.primefaces.component.api.UIColumn;
import org.primefaces.context.RequestContext;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

/**
 * The managed bean which provides access to the view and backend service of the
 * eventHistoryList.
 * 
 * 
 */
@ViewScoped
@Named("eventHistoryListManager")
public class EventHistoryListManager implements Serializable {

    /**
     * The serial version id.
     */
    private static final long serialVersionUID = 920404996377402693L;
    
    /**
     * The logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(EventHistoryListManager.class);
    
    @Inject
    private EventHistoryService eventHistoryService;
    
    @Inject
    private EventHistoryFilter eventHistoryFilter;
    
    @Inject
    private LocaleChanger localeChanger;
    
    @Inject
    private FacesContextService contextService;
    
    @Inject
    private EventHistorySecurityContext eventHistorySecurityContext;
    
    /**
     * The list of eventHistories.
     */
    private List<EventHistory> eventHistories;
    
    /**
     * The list of filtered items
     */
    private List<EventHistory> filteredEvents;
    
    /**
     * The selected eventHistories.
     */
    private List<EventHistory> selectedEventHistories = new ArrayList<>();
    
    /**
     * The list of selectable event severities.
     */
    private List<SelectItem> selectableEventSeverities;
    
    private String selectedEventSeverity;

    private List<SortMeta> preSortOrder;
    
    /**
     * Flag indicating that some filter is active.
     */
    private boolean currentlyFiltering;

    /**
     * Values of the severity select box. ACK selects acknowledged events instead of a severity,
     * and ALL applies no severity.
     */
    protected static final String FILTER_EVENTHISTORY_ALL = "ALL";

    protected static final String FILTER_EVENTHISTORY_LOW = "LOW";

    protected static final String FILTER_EVENTHISTORY_MEDIUM = "MED";

    protected static final String FILTER_EVENTHISTORY_HIGH = "HIGH";
	
	protected static final String FILTER_EVENTHISTORY_ACKOWLEDGED = "ACK";
    
    /**
     * The initialisation logic.
     */
    @PostConstruct
    public void init() {
       LOGGER.debug("init()");
       
       try {
	        // ALL must stay the first item, because index 0 is used as the default selection
	        // below.
	        selectableEventSeverities = new ArrayList<SelectItem>();
	        selectableEventSeverities.add(new SelectItem(FILTER_EVENTHISTORY_ALL, Utilities
	              .getLocalizedMessage("filter_eventHistory_all")));
	        selectableEventSeverities.add(new SelectItem(FILTER_EVENTHISTORY_HIGH, Utilities
	                .getLocalizedMessage("filter_eventHistory_high")));
	        selectableEventSeverities.add(new SelectItem(FILTER_EVENTHISTORY_MEDIUM,Utilities
	                .getLocalizedMessage("filter_eventHistory_medium")));
	        selectableEventSeverities.add(new SelectItem(FILTER_EVENTHISTORY_LOW, Utilities
	                .getLocalizedMessage("filter_eventHistory_low")));
			selectableEventSeverities.add(new SelectItem(FILTER_EVENTHISTORY_ACKOWLEDGED,Utilities
					.getLocalizedMessage("filter_eventHistory_acknowledged")));
			
			// With no severity in the shared filter, ALL is selected. A severity other than LOW,
			// MEDIUM or HIGH leaves the selection null, which queries the same way as ALL.
			if(eventHistoryFilter.getSelectedSeverity() == null){
				selectedEventSeverity = selectableEventSeverities.get(0).getValue().toString();
			}else{
				EventSeverity severity = eventHistoryFilter.getSelectedSeverity();
				if(EventSeverity.LOW.equals(severity)){
					selectedEventSeverity = FILTER_EVENTHISTORY_LOW;
				}else if(EventSeverity.MEDIUM.equals(severity)){
					selectedEventSeverity = FILTER_EVENTHISTORY_MEDIUM;
				}else if(EventSeverity.HIGH.equals(severity))
				selectedEventSeverity = FILTER_EVENTHISTORY_HIGH;
			}
	
	        // The listing writes the mapped severity and acknowledged flag into
	        // eventHistoryFilter, and reset then clears them. A severity handed in through the
	        // filter is therefore used only once.
	        listEventHistories();
	        eventHistoryFilter.reset();
            
            preSortOrder = new ArrayList<>();
            // Default sort is the reported-at column, descending (newest first). If the listing
            // above throws, preSortOrder stays null.
            UIViewRoot viewRoot = contextService.getFacesContext().getViewRoot();
            UIComponent column = viewRoot.findComponent("listEventHistoriesForm:eventHistoryDataTable:colReportedAt");
            SortMeta sm1 = new SortMeta();
            sm1.setSortBy((UIColumn) column);
            sm1.setSortField("colReportedAt");
            sm1.setSortOrder(SortOrder.DESCENDING);
            preSortOrder.add(sm1);
            
	   }catch (PersistenceOperationException e) {
           // Database errors are only logged. The bean stays usable with whatever fields were set
           // before the failure.
           LOGGER.error(String.format("%s: %s", "could not load eventHistoryList - Database error", e.getMessage()));
           LOGGER.debug("Stacktrace of caught error", e);
       }
    }
    
    /**
     * This method calls the eventHistory service, which configure and execute the database query.
     * 
     * @throws PersistenceOperationException
     */
    protected void listEventHistories() {
    	// Arguments are evaluated left to right, so the acknowledged flag is mapped before the
    	// severity. Both calls also store their result in eventHistoryFilter.
    	eventHistories = eventHistoryService.list(mapSelectedAckwoledged(),mapSelectedEventSeverity());
    }
	    
    //Trigger event for filtering severity
    public void onChangeSeverity(AjaxBehaviorEvent e) {
    	listEventHistories();
		if(FILTER_EVENTHISTORY_ACKOWLEDGED.equals(selectedEventSeverity)){
			RequestContext.getCurrentInstance().execute("$('.column_checkbox').addClass('hide-select-all-chkbox');");
		}else{
    		RequestContext.getCurrentInstance().execute("$('.column_checkbox').removeClass('hide-select-all-chkbox');");
    	}
	}
    
    /**
     * Acknowledge selected eventHistories
     * @throws PersistenceOperationException 
     */
    public void onAcknowledgeEventHistories() {
    	// Without the right, the method returns without rejecting the request, unlike
    	// checkAcknowledgeEventHistory(false).
    	if (!checkAcknowledgeEventHistoryGenerally()) {
            return;
        }

        if (selectedEventHistories == null || selectedEventHistories.isEmpty()) {
            return;
        }

		List<Long> ids = new ArrayList<>();
		
		for(EventHistory eventHistory : selectedEventHistories){
			ids.add(eventHistory.getEventHistoryId());
		}
		
    	// The selection is cleared and the list reloaded, so the view shows the state after
    	// acknowledging.
    	eventHistoryService.setAcknowledged(ids);
    	
    	selectedEventHistories.clear();
    	listEventHistories();
    }
    
    /**
     * Check general right to acknowledge EventHistories right without checking
     * any preconditions.
     * 
     * @return True if you have right to acknowledge eventHistories, else false.
     */
    public boolean checkAcknowledgeEventHistoryGenerally() {
        return eventHistorySecurityContext
        	.hasEventHistoryAcknowledgeRight();
    }
    
    /**
     * Check whether user has sufficient rights to acknowledge EventHistories and
     * whether at least one EventHistory is selected.
     * 
     * @param methodCallByUi If method is called by UI methodCallByUi = true also disables buttons for acknowledge eventHistory 
     * @return Has rights or not and check whether at least one EventHistory is selected.
     */
    public boolean checkAcknowledgeEventHistory(boolean methodCallByUi) {
        // Null is checked because onHandleDataTableFilter sets the selection to null.
        boolean status = checkAcknowledgeEventHistoryGenerally() && selectedEventHistories != null
                        && !selectedEventHistories.isEmpty();

        // Only non-UI callers get the request rejected. UI callers just receive false, which
        // disables the buttons.
        if (!status && !methodCallByUi) {
            // Missing rights
            SecurityUtilities.rejectRequest();
        }

        return status;
    }
    
    /**
     * Map selectedEventSeverity as a string value to a EventSeverity enum value.
     * @return Corresponding enum value to represented by the string.
     */
    private EventSeverity mapSelectedEventSeverity(){
    	// ALL, ACK and any unknown value map to null. The result is also stored in
    	// eventHistoryFilter.
    	EventSeverity eventSeverity = null;
		
		if(FILTER_EVENTHISTORY_LOW.equals(selectedEventSeverity)){
			eventSeverity = EventSeverity.LOW;
		}else if(FILTER_EVENTHISTORY_MEDIUM.equals(selectedEventSeverity)){
			eventSeverity = EventSeverity.MEDIUM;
		}else if(FILTER_EVENTHISTORY_HIGH.equals(selectedEventSeverity)){
			eventSeverity = EventSeverity.HIGH;
		}
		
		eventHistoryFilter.setSelectedSeverity(eventSeverity);
		
		return eventSeverity;
    }
    
    /**
     * Maps the selectedEventSeverity string to a boolean value for acknowledged flag.
     * @return boolean checks if eventHistory is acknowledged
     */
    private boolean mapSelectedAckwoledged(){
    	boolean acknowledged = false;
    	
    	if(FILTER_EVENTHISTORY_ACKOWLEDGED.equals(selectedEventSeverity)){
    		acknowledged = true;
    	}
    	eventHistoryFilter.setAcknowledged(acknowledged);
    	
    	return acknowledged;
    }

    /**
     * show multiselect check box if acknowledge filter is not active
     */
    public boolean showMultiSelectChkBox() {
        if (FILTER_EVENTHISTORY_ACKOWLEDGED.equals(selectedEventSeverity)) {
            return false;
        }
        return true;
    }

    /**
     * show link instead of text description
     */
    public boolean showDescriptionAsLink(EventType type) {
        // Only the listed event types are shown as links; every other type is shown as plain text.
        // A null type throws NullPointerException in the switch.
        boolean showDescriptionAsLink = false;

        switch (type) {
            case CUSTOMER_NO_APNS_CERTIFICATE:
            case CUSTOMER_RENEW_APNS_CERTIFICATE:
            case CUSTOMER_RENEW_SMC_LICENSE:
            case CUSTOMER_RENEW_APPLE_DEP_TOKEN:
            case CUSTOMER_RENEW_APPLE_VPP_TOKEN:
            case CUSTOMER_RENEW_KNOX_LICENSE:
            case CUSTOMER_RENEW_SSL_SERVER_CERT:
            case CUSTOMER_APNS_EXPIRED:
            case CUSTOMER_APNS_RENEWED:
            case CUSTOMER_APNS_REVOKED:
			case CUSTOMER_AFW_ENTERPRISE_NOT_ENROLLED:
            case PROFILE_RENEW_INSTALLED_CERTIFICATE:
                showDescriptionAsLink = true;
                break;
            }

        return showDescriptionAsLink;
    }

    /**
     * reportedAt is milliseconds for java.util.Date; a null value throws NullPointerException when
     * unboxed. The text is formatted with the locale's combined date and time pattern.
     */
    public String reportedAtFilter(Long reportedAt) {
        return Utilities.getLocalizedDate(new Date(reportedAt), localeChanger.getPatternBoth(), localeChanger
                .getCurrentLocale());
    }
    
    /**
     * Called when something in the table is filtered. Resets the state of the
     * bean, since calculated properties depend on the filters, and no more rows
     * may be present, so the given indexes must be reset to get the correct element.
     */
    public void onHandleDataTableFilter() {
        // The selection becomes null, not an empty list, so callers must handle null.
        this.selectedEventHistories = null;
        this.setCurrentlyFiltering(true);
    }

    public List<EventHistory> getEventHistories() {
        return eventHistories;
    }

    public List<EventHistory> getSelectedEventHistories() {
        return selectedEventHistories;
    }

    public void setSelectedEventHistories(List<EventHistory> selectedEventHistories) {
        this.selectedEventHistories = selectedEventHistories;
    }

    public String getDescription(EventHistory eventHistory) {

       // Uses the date-only pattern, unlike reportedAtFilter, which formats with date and time.
       return MessageUtils.mapEventHistoryTypeToDescription(
             eventHistory, 
             localeChanger.getPatternDate(),
             localeChanger.getCurrentLocale(),
             Utilities::getLocalizedMessage);
    }

    public boolean isCurrentlyFiltering() {
        return currentlyFiltering;
    }

    public void setCurrentlyFiltering(boolean currentlyFiltering) {
        this.currentlyFiltering = currentlyFiltering;
    }
    

    public List<SelectItem> getSelectableEventSeverities() {
        return selectableEventSeverities;
    }

    public void setSelectableEventSeverities(List<SelectItem> selectableEventSeverities) {
        this.selectableEventSeverities = selectableEventSeverities;
    }

    public String getSelectedEventSeverity() {
        return selectedEventSeverity;
    }

    public void setSelectedEventSeverity(String selectedEventSeverity) {
        this.selectedEventSeverity = selectedEventSeverity;
    }

    public List<SortMeta> getPreSortOrder() {
        return preSortOrder;
    }

    public void setEventHistories(List<EventHistory> eventHistories) {
        this.eventHistories = eventHistories;
    }

    public List<EventHistory> getFilteredEvents() {
        return filteredEvents;
    }

    public void setFilteredEvents(List<EventHistory> filteredEvents) {
        this.filteredEvents = filteredEvents;
    }
}
