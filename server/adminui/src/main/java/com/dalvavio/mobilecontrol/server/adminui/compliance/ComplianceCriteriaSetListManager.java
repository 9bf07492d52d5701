package com.dalvavio.mobilecontrol.server.adminui.compliance;

import com.dalvavio.mobilecontrol.server.adminui.user.UserBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSetService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUser;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Use this Bean to manage the compliance criteria set Pages.
 */
@Named("complianceCriteriaSetListManager")
@ViewScoped
public class ComplianceCriteriaSetListManager implements Serializable {

    private static final long serialVersionUID = -5876119315595237680L;

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;
    
    @Inject
    private ComplianceCriteriaSetService complianceCriteriaSetService;
    
    @Inject
    private CustomerService customerService;
    
    @Inject
    private MdmUserService mdmUserService;

    @Inject
    private DeviceGroupService deviceGroupService;
    
    private Customer customer;
    
    @Inject
    private SessionParams params;

    @SuppressWarnings("CdiInjectionPointsInspection")
    @Inject
    private UserBean userBean;
    
    private List<ComplianceCriteriaSet> complianceCriteriaSets = new ArrayList<>();

    private List<ComplianceCriteriaSet> filteredComplianceCriteriaSets;

    /** Hold the information about deviceGroups in the option panel <br>
     * <pre>tmpEmployeeDeviceGroups when deleting a ComplianceCriteriaSet</pre>
     * */
    List<DeviceGroup> tmpEmployeeDeviceGroups;

    /** Hold the information about deviceGroups in the option panel <br> 
     *  <pre>tmpCorporateDeviceGroups when deleting a ComplianceCriteriaSet</pre>
     */
    List<DeviceGroup> tmpCorporateDeviceGroups;

    /**
     * store a list of the other compliance criteria sets the device groups can be moved to on deletion
     */
    private List<SelectItem> selectableComplianceCriteriaSets;

    /**
     * the id of the compliance criteria set selected in the delete option panel.
     */
    private Long selectedComplianceCriteraSet;
    
    /**
     * The set currently handled by the delete dialog or by duplicate. It keeps its value between
     * opening the dialog and confirming it.
     */
    ComplianceCriteriaSet tmpComplianceCriteriaSet;

    /** If this boolean is true, the delete dialog is visible to the user, otherwise it gets invisible */
    private boolean showDeleteDialog = false;

    /**
     * Chosen admin mail addresses. In storage they are joined into one ';'-separated property.
     */
    private List<String> adminMailRecipients;

    /**
     * The time picked in the UI that onAddAdminMailTime adds to adminMailTimes.
     */
    private Date adminMailTime;

    /**
     * Send times for the admin mail. Only the hour and minute of each Date are used.
     */
    private List<Date> adminMailTimes;

    /**
     * All distinct user email addresses plus tc.email, sorted. The complete method searches this
     * list.
     */
    List<String> adminMailAddressSuggestions;
    
    @PostConstruct
    public void init() {
        logger.debug("init()");
        try {
            // The customer comes from the session's customer id and is the source of the admin
            // mail properties read below.
            customer = customerService.get(sessionInformation.getCustomerId());
        } catch (ObjectNotFoundException e) {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId(), e);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);

            // Check if the user is an MTA and switch back if needed
            if (sessionInformation.isMtaAccount()) {
                // An MTA is switched back to the MTA customer before leaving, so the session stays
                // usable.
                sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                Utilities.navigateToPage("/content/index.xhtml");
            } else {
                Utilities.navigateToPage("/content/index.xhtml");
                // Navigation is set up before the session is invalidated, so the redirect target
                // is known first.
                FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            }
            return;
        } catch (PersistenceOperationException e) {
            logger.error("could not find customer for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }
        
            try {
                // On failure the error is only logged and complianceCriteriaSets stays empty.
                complianceCriteriaSets = complianceCriteriaSetService.list();
            } catch (PersistenceOperationException e) {
                logger.error("could not load complianceList - Database error", e);
            } catch (ConcurrentModificationException e) {
                logger.error("could not load complianceList - Concurrency issue", e);
            }
        
        
        // get compliance.adminmail.recipients - Property
        adminMailRecipients = new ArrayList<>();
        String tmpRecipients = customer.getPropertyValue("compliance.adminmail.recipients");
        if(tmpRecipients != null && !tmpRecipients.isEmpty()){
            // if recipients end with ';', this must be removed for the next step
            if(tmpRecipients.endsWith(";")){
                tmpRecipients = tmpRecipients.substring(0, tmpRecipients.length() -1).replaceAll(" ", "");
            }
            adminMailRecipients = new ArrayList<>(Arrays.asList(tmpRecipients.split(";")));
        }
        
        // get compliance.adminmail.timetable  - Property
        adminMailTimes = new ArrayList<>();
        String tmpTimes = customer.getPropertyValue("compliance.adminmail.timetable");
        if(tmpTimes != null && !tmpTimes.isEmpty()){
            // if time table ends with ';' this must be removed for the next step
            if(tmpTimes.endsWith(";")){
                tmpTimes = tmpTimes.substring(0, tmpTimes.length() -1).replaceAll(" ", "");
            }
            String[] tmpTimesArray = tmpTimes.split(";");
            for (String string : tmpTimesArray) {
                String[] split = string.split(":");
                Calendar cal = new GregorianCalendar();
                // Each "HH:mm" entry becomes a Date on the epoch day in local time with seconds
                // set to 0. For example, "08:30" gives 08:30 on that day. Only the hour and minute
                // are used later, for the duplicate check and when saving.
                cal.set(1970, Calendar.JANUARY, 1, Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0);
                adminMailTimes.add(new Date(cal.getTimeInMillis()));
            }
        }
        
        // create a list of users of this customer for email suggestions
        adminMailAddressSuggestions = new ArrayList<>();
        List<MdmUser> mdmUserList;
        try{
            mdmUserList = mdmUserService.list();
        } catch(PersistenceOperationException e){
            logger.error("could not load mdmUser List for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            // On failure an empty list is used, so suggestions can still contain the customer's
            // tc.email.
            mdmUserList = new ArrayList<>();
        } catch(ConcurrentModificationException e){
            logger.error("could not load mdmUser List for " + sessionInformation.getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            mdmUserList = new ArrayList<>();
        }
        for(MdmUser mdmUser : mdmUserList){
            // Users sharing an address produce only one suggestion.
            if(!adminMailAddressSuggestions.contains(mdmUser.getEmail())){
                adminMailAddressSuggestions.add(mdmUser.getEmail());
            }
        }
        
        String tmpMail = customer.getPropertyValue("tc.email");
        // The customer's tc.email is added as a suggestion only when it is set and not already
        // listed.
        if(tmpMail != null && !adminMailAddressSuggestions.contains(tmpMail)){
            adminMailAddressSuggestions.add(customer.getPropertyValue("tc.email"));
        }
        
        // Suggestions are sorted in natural String order, so upper-case letters sort before
        // lower-case ones.
        Collections.sort(adminMailAddressSuggestions);
        
        
    }
    
    @PreDestroy
    public void destroy(){
        logger.debug("destroy()");
        // References are dropped when the view ends, so the bean does not hold them after destroy.
        complianceCriteriaSets = null;
        customer = null;

        // The injected services are closed together with this view-scoped bean.
        complianceCriteriaSetService.destroy();
        customerService.destroy();
        mdmUserService.destroy();
        deviceGroupService.destroy();
    }
    
    //             Status Functions
    /**
     * Get if the current user has sufficient rights to Update the ComplianceCriteriaSet
     */
    public boolean checkUpdateComplianceCriteriaSet(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_UPDATE", methodCallByUi);
    }
    
    //          Functions for Email-Admin settings UI-Control
    /**
     * Get the time selected before and adds this to the list of admin mail times
     */
    public void onAddAdminMailTime(){

        Calendar calendarTimeToSave = Calendar.getInstance();
        Calendar calendarTimeToCompare = Calendar.getInstance();
        boolean addToList = true;
        
        calendarTimeToSave.setTime(adminMailTime);
        
        for(Date dateToCompare : adminMailTimes){
            calendarTimeToCompare.setTime(dateToCompare);
            // Times count as equal when the hour and minute match, so the date part of the picked
            // value plays no role. If 08:30 is already listed, picking 08:30 again adds nothing.
            if(calendarTimeToCompare.get(Calendar.HOUR_OF_DAY) == calendarTimeToSave.get(Calendar.HOUR_OF_DAY)
                    && calendarTimeToCompare.get(Calendar.MINUTE) == calendarTimeToSave.get(Calendar.MINUTE)){
                addToList = false;
                break;
            }
        }
        
        if(addToList){
            adminMailTimes.add(adminMailTime);
        }
    }
    
    /**
     * Saves the admin mail properties to the customer
     */
    public void onSaveAdminMailSettings(){
        logger.debug("onSaveAdminMailSettings()");
        // Without the update right the method returns without saving and without a message.
        if(!checkUpdateComplianceCriteriaSet(false)){
            return;
        }

        // Convert List of mail recipients to single string
        StringBuilder sb = new StringBuilder();
        if(adminMailRecipients != null) {
            for (String recipient : adminMailRecipients) {
                sb.append(recipient);
                sb.append(';');
            }
        }
        // The recipients are stored as one string with a ';' after each address. For example,
        // "a@x" and "b@y" become "a@x;b@y;". On load, init removes the trailing ';' before
        // splitting.
        customer.setProperty("compliance.adminmail.recipients", sb.toString());

        sb = new StringBuilder();
        if(adminMailTimes != null) {
            for (Date time : adminMailTimes) {
                // The pattern pads to two digits, so 7:05 is stored as "07:05;". This matches the
                // split on ':' in init.
                SimpleDateFormat sdf = new SimpleDateFormat();
                sdf.applyPattern("HH:mm");
                sb.append(sdf.format(time));

                sb.append(";");
            }
        }
        customer.setProperty("compliance.adminmail.timetable", sb.toString());
        
         try{
             customerService.save(customer);
             Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
        } catch (ConcurrentModificationException cme){
            logger.warn("could not save customer \"" + customer + "\"", cme);
            try{
                // After a concurrent modification the customer is read again, so the next save
                // works on the current entity. The entered recipients and times stay in this
                // bean's lists, so saving again writes them anew.
                customer = customerService.get(sessionInformation.getCustomerId());
            } catch(ObjectNotFoundException ex){
                logger.error("could not find customer with id "+ sessionInformation.getCustomerId(), ex);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);

                // Check if the user is an MTA and switch back if needed
                if (sessionInformation.isMtaAccount()) {
                    sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                    Utilities.navigateToPage("/content/index.xhtml");
                } else {
                    Utilities.navigateToPage("/content/index.xhtml");
                    FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
                }
            } catch(PersistenceOperationException e){
                    logger.error("could not find customer with id "+ sessionInformation.getCustomerId() + " - database error");
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);     
            }
                // This message is added whether or not the reload succeeded.
                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
        }catch(NonUniqueException nue){
            logger.error("could not save customer with id " + sessionInformation.getCustomerId() + " - entity already exists");
            Utilities.addGlobalMessageToContext("customer_mgnt_customerAlreadyExists", "customer_mgnt_customerAlreadyExists", FacesMessage.SEVERITY_ERROR);
        }catch(PersistenceOperationException poe){
            logger.error("could not save customer with id " + sessionInformation.getCustomerId() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }
    
    /**
     * Search through the list of possible admin mail suggestions for all that contain the query.
     * @param query the text entered by the user
     * @return the query itself followed by all matching suggestions not yet selected as recipients
     */
    public List<String> complete(String query){
        logger.debug("complete()");
        List<String> results = new ArrayList<>();
        
        // Add the query first to be usable (given mail must not be in List of suggestions)
        if(adminMailRecipients == null || !adminMailRecipients.contains(query)){
            // The typed text is offered first, so an address that is not among the suggestions can
            // still be chosen. It is left out when it is already a recipient.
            results.add(query);
        }
        
        for(String mail : adminMailAddressSuggestions){
            // Matching is a case-insensitive substring test. For example, "ADM" matches "admin@x".
            if(mail.toLowerCase().contains(query.toLowerCase())){
                // This keeps the query from being listed twice when it equals a suggestion
                // exactly.
                if(!results.contains(mail)){
                    // Addresses already chosen as recipients are not suggested again.
                    if(adminMailRecipients == null || !adminMailRecipients.contains(mail)){
                        results.add(mail);
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * Get if the current user has sufficient rights to delete compliance criteria sets and more than one set exists.
     * @return true if a compliance criteria set may be deleted.
     */
    public boolean checkDeleteComplianceCriteriaSet(boolean methodCallByUi) {
        // Requiring more than one set means at least one always remains. It also guarantees
        // another set exists to take over the device groups of the deleted one.
        return SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_DELETE", methodCallByUi) && complianceCriteriaSets.size() > 1;
    }
    
    /**
     * Opens the delete dialog for the set with the given id. The return value is always empty, so
     * the page stays and shows the dialog. Device-group targets are only built when the set has
     * any groups.
     */
    public String onDeleteComplianceCriteriaSet(Long id){
        logger.debug("onDeleteComplianceCriteriaSet()");
        if(!checkDeleteComplianceCriteriaSet(false)){
            return "";
        }
        // The rights check runs before the null check, so a null id without rights also just
        // returns.
        if(id == null){
            return "";
        }
        try{
            // The set and its groups are kept in fields because the confirm step runs in a later
            // request of the same view and reads them from there.
            tmpComplianceCriteriaSet = complianceCriteriaSetService.get(id);
            tmpCorporateDeviceGroups = tmpComplianceCriteriaSet.getCorporateDeviceGroups();
            tmpEmployeeDeviceGroups = tmpComplianceCriteriaSet.getEmployeeDeviceGroups();

            selectableComplianceCriteriaSets = new ArrayList<>();

            // if tmpCorporateDeviceGroups and tmpEmployeeDeviceGroups are empty, do nothing
            if (!tmpCorporateDeviceGroups.isEmpty() || !tmpEmployeeDeviceGroups.isEmpty()) {
                // these values should only be used, if they will be needed
                for(ComplianceCriteriaSet set : complianceCriteriaSetService.list()){
                    // The set being deleted is left out, so it cannot be picked as the target for
                    // its own groups.
                    if(!tmpComplianceCriteriaSet.getComplianceCriteriaSetId().equals(set.getComplianceCriteriaSetId())){
                        selectableComplianceCriteriaSets.add(new SelectItem(set.getComplianceCriteriaSetId(),
                                set.getName()));
                    }
                }
                // The first remaining set is preselected as the target, so a value is set even if
                // the user does not change the selection.
                selectedComplianceCriteraSet = (Long)selectableComplianceCriteriaSets.get(0).getValue();
            }
            // open Dialog
            showDeleteDialog = true;
            // return empty string -> no page change so that the display does not disappear.
            return "";
        }catch(ObjectNotFoundException e){
            logger.error("could not find compliance criteria set with id " + id, e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
            return "";
        }catch(PersistenceOperationException | NonUniqueException poe){
            logger.error("could not find compliance criteria set with id " + id + ". There is something wrong with the database", poe);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
            return "";
        }catch (ConcurrentModificationException e) {
            logger.error("could not delete compliance criteria set with id " + id + ". Concurrency issue", e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
            return "";
        }
    }
    
    /**
     *
     * Delete the selected compliance criteria set.
     *
     * After having chosen an option in the option panel (if it is needed) and apply one, these Method
     * will be called
     *
     * @return The name of the list page, or an empty string if the set could not be deleted
     */
    public String onConfirmDeleteComplianceCriteriaSet() {
        logger.info("onConfirmDeleteComplianceCriteriaSet()");
        // The dialog flag is cleared first, so the dialog closes even when the rights check below
        // stops the delete.
        showDeleteDialog = false;

        // Rights and the minimum set count are checked again, because they may have changed since
        // the dialog was opened.
        if (!checkDeleteComplianceCriteriaSet(false)) {
            return "";
        }

        List<Long> corporateIds = new ArrayList<>();
        List<Long> employeeIds = new ArrayList<>();
        for (DeviceGroup group : tmpCorporateDeviceGroups) {
            corporateIds.add(group.getDeviceGroupId());
        }
        for (DeviceGroup group : tmpEmployeeDeviceGroups) {
            employeeIds.add(group.getDeviceGroupId());
        }

        try {
            // Groups are moved to the chosen set before the delete, so no device group still
            // points to the set being removed. An empty list skips the service call.
            if(!corporateIds.isEmpty()) {
                deviceGroupService.changeCorporateComplianceCriteriaSetForDeviceGroups(corporateIds, selectedComplianceCriteraSet);
            }
            if(!employeeIds.isEmpty()){
                deviceGroupService.changeEmployeeComplianceCriteriaSetForDeviceGroups(employeeIds, selectedComplianceCriteraSet);
            }
            // The set is loaded again after its groups have been moved, so delete gets an entity
            // read after those changes rather than the copy read when the dialog opened.
            tmpComplianceCriteriaSet = complianceCriteriaSetService.get(tmpComplianceCriteriaSet.getComplianceCriteriaSetId());
        } catch (ObjectNotFoundException onf) {
            logger.error("could not delete complianceCriteriaSet - the entity does not exist", onf);
            Utilities.addGlobalMessageToContext("action_not_executed", "action_not_executed", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException | NonUniqueException poe) {
            logger.error("could not delete complianceCriteriaSet - there is something wrong with the database", poe);
            Utilities.addGlobalMessageToContext("action_not_executed", "action_not_executed", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException e) {
            logger.error("could not delete compliance criteria set with id. Concurrency issue", e);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        try {
            complianceCriteriaSetService.delete(tmpComplianceCriteriaSet);
        } catch (ConcurrentModificationException cme) {
            logger.error("could not delete complianceCriteriaSet - already deleted in other transaction", cme);
            Utilities.addGlobalMessageToContext("could_not_delete_item", "could_not_delete_item", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (PersistenceOperationException poe) {
            logger.error("could not delete complianceCriteriaSet - there is something wrong with the database", poe);
            Utilities.addGlobalMessageToContext("action_not_executed", "action_not_executed", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        // The reference is dropped after a successful delete, so later views do not show the
        // removed set.
        tmpComplianceCriteriaSet = null;
            try {
                // A failed reload is only logged. In that case the list keeps its old contents,
                // including the deleted set.
                complianceCriteriaSets = complianceCriteriaSetService.list();
            } catch (PersistenceOperationException e) {
                logger.error("could not load complianceList - Database error", e);
            } catch (ConcurrentModificationException e) {
                logger.error("could not load complianceList - Concurrency issue", e);
            }
        Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted", FacesMessage.SEVERITY_INFO);
        // This redirect reloads the list page, so a browser refresh does not resubmit the delete.
        return "/content/compliance/listComplianceCriteriaSets.xhtml?faces-redirect=true";
    }

    /**
     * If the User chooses to cancel the deletion dialog, nothing should be deleted and the dialog disappears.
     * <pre>To go back, just set the boolean to false</pre>
     */
    public void onCancelDeleteDialog(){
        showDeleteDialog = false;
    }
    
    /**
     * Loads the set by id and stores a copy through the service. On success the list is reloaded
     * and the page is redirected.
     */
    public String onDuplicateComplianceCriteriaSet(Long id){
        logger.debug("onDuplicateTaskBundle()");
        if(!checkComplianceCriteriaSetCreate(false)){
            return "";
        }
        
        try{
            tmpComplianceCriteriaSet = complianceCriteriaSetService.get(id);
        } catch(ObjectNotFoundException e1){
            logger.error("could not find compliance criteria set with id "+ id);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch(PersistenceOperationException | NonUniqueException e1){
            logger.error("could not load compliance criteria set for " + sessionInformation.getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch(ConcurrentModificationException e1){
            logger.error("could not find compliance criteria set with id "+ id +" - concurrency issue");
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
            return "";
        }
        
        
        try{
            ComplianceCriteriaSet copied = complianceCriteriaSetService.duplicate(tmpComplianceCriteriaSet);
            // The copy's name is passed as a message parameter, so the user sees which name the
            // new set got.
            Utilities.addGlobalMessageToContext("compliance_criteria_set_duplicated", "compliance_criteria_set_duplicated", new String[] { copied.getName() }, FacesMessage.SEVERITY_INFO);
        } catch (NonUniqueException e) {
            Utilities.addGlobalMessageToContext("compliance_name_already_exists", "compliance_name_already_exists", FacesMessage.SEVERITY_ERROR);
            logger.info("could not save compianceCriteriaSet, its name is not unique. " + e);
            return "";
        } catch (Exception e) {
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            logger.error("could not duplicate " + tmpComplianceCriteriaSet, e);
            return "";
        }
        try {
            // A failed reload is only logged. The redirect still happens, with the previous list
            // contents.
            complianceCriteriaSets = complianceCriteriaSetService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load complianceList - Database error", e);
        } catch (ConcurrentModificationException e) {
            logger.error("could not load complianceList - Concurrency issue", e);
        }
        return "/content/compliance/listComplianceCriteriaSets.xhtml?faces-redirect=true";
    }
    
    public boolean checkComplianceCriteriaSetCreate(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_CREATE", methodCallByUi);
    }
    /**
     * Get if the current user has sufficient rights to see the details of the given ComplianceCriteriaSet object.
     * @return true if the user has sufficient rights.
     */
    public boolean checkComplianceCriteriaSetShow(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_SHOW", methodCallByUi);
    }

    /**
     * Get if the current user has sufficient rights to update a ComplianceCriteriaSet object.
     * @return true if the user has sufficient rights.
     */
    public boolean checkComplianceCriteriaSetUpdate(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("COMPLIANCECRITERIASET_UPDATE", methodCallByUi);
    }

    /**
     * Navigate to the details page of the ComplianceCriteriaSet
     * object stored in the session.
     * 
     * @return The name of the ComplianceCriteriaSet details page, or an empty string if the current user does not have permission to see
     *         details of ComplianceCriteriaSet objects.
     */
    public String onShowComplianceCriteriaSet() {
        logger.debug("onShowComplianceCriteriaSet()");
        // Request parameters are copied into params first, because the edit and create flags below
        // are read from there.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());
        Long comlianceSetId = sessionInformation.getComplianceCriteriaSetId();
        Boolean editMode = params.getParamAsBoolean("smc_param_editMode");
        // The edit flag decides whether the update right or the show right is needed. A create
        // request needs the create right. Any other case navigates without a rights check.
        if (comlianceSetId != null && editMode) {
            if(!checkComplianceCriteriaSetUpdate(false)){
                return "";
            }
        }else if(comlianceSetId != null && !editMode){
            if(!checkComplianceCriteriaSetShow(false)){
                return "";
            }
        }else if(params.getParamAsBoolean("smc_param_createNew")){
            if(!checkComplianceCriteriaSetCreate(false)){
                return "";
            }
        }
        return "/content/compliance/showComplianceCriteriaSetContainer.xhtml?faces-redirect=true";
    }
    /**
     * Check if the functionality for the check-devices-now button is available
     * @return <code>true</code> if this function can be used, otherwise <code>false</code>
     */
    public boolean checkCheckDevicesNow(boolean methodCallByUi){
        // The feature is unavailable while an MTA works in its own MTA account. The methodCallByUi
        // argument is not used.
        return !sessionInformation.isMtaWorkingInMtaAccount();
    }
    
    /**
     * Check if the check-devices-now functionality is available and, if so, trigger the service.
     */
    public void onCheckDevicesNow(){
        logger.debug("onCheckDevicesNow()");
        if(!checkCheckDevicesNow(false)){
            return;
        }
        // This only triggers the service; the message tells the user the check was started.
        complianceCriteriaSetService.checkDevicesForCustomer();
        Utilities.addGlobalMessageToContext("compliance_settings_checkNow_msg", "compliance_settings_checkNow_msg", FacesMessage.SEVERITY_INFO);
    }
    
//        Platform-based Functions
    /**
     * Check if a ccs need android settings
     * @param ccs the compliance criteria set to check
     * @return status of android-settings - active or not
     */
    public boolean checkAndroidActive(ComplianceCriteriaSet ccs){
        return ccs.getAndroidEnabled();
    }
    /**
     * Check if a ccs need ios settings
     * @param ccs the compliance criteria set to check
     * @return status of ios-settings - active or not
     */
    public boolean checkIosActive(ComplianceCriteriaSet ccs){
        return ccs.getIosEnabled();
    }
    /**
     * Check if a ccs need win phone settings
     * @param ccs the compliance criteria set to check
     * @return status of win phone-settings - active or not
     */
    public boolean checkWinPhoneActive(ComplianceCriteriaSet ccs){
        return ccs.getWinphoneEnabled();
    }
    /**
     * Check if a ccs need win desktop settings
     * @param ccs the compliance criteria set to check
     * @return status of win desktop-settings - active or not
     */
    public boolean checkWinDesktopActive(ComplianceCriteriaSet ccs){
        return ccs.getWindesktopEnabled();
    }

    //           Getter and Setter:

    public List<ComplianceCriteriaSet> getComplianceCriteriaSets() {
        return complianceCriteriaSets;
    }

    public void setComplianceCriteriaSets(List<ComplianceCriteriaSet> complianceCriteriaSets) {
        this.complianceCriteriaSets = complianceCriteriaSets;
    }

    public List<ComplianceCriteriaSet> getFilteredComplianceCriteriaSets() {
        return filteredComplianceCriteriaSets;
    }

    public void setFilteredComplianceCriteriaSets(List<ComplianceCriteriaSet> filteredComplianceCriteriaSets) {
        this.filteredComplianceCriteriaSets = filteredComplianceCriteriaSets;
    }

    public ComplianceCriteriaSet getTmpComplianceCriteriaSet() {
        return tmpComplianceCriteriaSet;
    }

    public void setTmpComplianceCriteriaSet(ComplianceCriteriaSet tmpComplianceCriteriaSet) {
        this.tmpComplianceCriteriaSet = tmpComplianceCriteriaSet;
    }

    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }

    public void setShowDeleteDialog(boolean showDeleteDialog) {
        this.showDeleteDialog = showDeleteDialog;
    }

    public List<String> getAdminMailRecipients() {
        return adminMailRecipients;
    }

    public void setAdminMailRecipients(List<String> adminMailRecipients) {
        this.adminMailRecipients = adminMailRecipients;
    }

    public Date getAdminMailTime() {
        return adminMailTime;
    }

    public void setAdminMailTime(Date adminMailTime) {
        this.adminMailTime = adminMailTime;
    }

    public List<Date> getAdminMailTimes() {
        return adminMailTimes;
    }

    public void setAdminMailTimes(List<Date> adminMailTimes) {
        this.adminMailTimes = adminMailTimes;
    }

    public List<SelectItem> getSelectableComplianceCriteriaSets() {
        return selectableComplianceCriteriaSets;
    }

    public void setSelectableComplianceCriteriaSets(List<SelectItem> selectableComplianceCriteriaSets) {
        this.selectableComplianceCriteriaSets = selectableComplianceCriteriaSets;
    }

    public Long getSelectedComplianceCriteraSet() {
        return selectedComplianceCriteraSet;
    }

    public void setSelectedComplianceCriteraSet(Long selectedComplianceCriteraSet) {
        this.selectedComplianceCriteraSet = selectedComplianceCriteraSet;
    }


    /**
     * The platform flags come from userBean and are not stored in this bean.
     */
    public boolean getIsPlatformAndroidActive() {
        return userBean.isPlatformAndroidActive();
    }

    public boolean getIsPlatformIosActive() {
        return userBean.isPlatformIosActive();
    }

    public boolean getIsPlatformWindowsPhoneActive() {
        return userBean.isPlatformWindowsPhoneActive();
    }

    public boolean getIsPlatformWindowsDesktopActive() {
        return userBean.isPlatformWindowsDesktopActive();
    }
}
