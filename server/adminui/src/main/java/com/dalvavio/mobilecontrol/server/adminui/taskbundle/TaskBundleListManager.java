/*
 * Backs the task bundle list page. It loads the bundles for the session's platform when the view
 * is built, and reloads them after a delete or a duplicate. Each action first checks the user's
 * rights through SecurityUtilities; update and delete also require the session's customer id to
 * match the bundle's. Deleting takes two requests: onDeleteTaskBundle loads the bundle into
 * tmpTaskBundle, looks up what references it and raises one of three dialog flags, then
 * onConfirmDeleteTaskBundle deletes whatever tmpTaskBundle holds. Failures are logged and turned
 * into global faces messages, and the action returns an empty outcome instead of a page path.
 */
package com.dalvavio.mobilecontrol.server.adminui.taskbundle;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundle;
import com.dalvavio.mobilecontrol.server.managedobject.taskbundle.TaskBundleService;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * The bean is view scoped, so tmpTaskBundle and the dialog flags live on from the request that
 * opens a dialog to the request that confirms or cancels it.
 */
@Named("taskBundleListManager")
@ViewScoped
public class TaskBundleListManager implements Serializable {

  private static final long serialVersionUID = 7091693842685876672L;

  @Inject
  private Logger logger;
  @Inject
  private SessionParams params;
  @Inject
  private SessionInformation sessionInformation;
  @Inject
  private TaskBundleService taskBundleService;

  /**
   * The bundles shown in the list. The field is replaced in init, after a confirmed delete and
   * after a duplicate, and set to null in destroy.
   */
  private List<TaskBundle> taskBundles;

  /**
   * Only read and written through its accessors; nothing in this class fills or reads it.
   */
  private List<TaskBundle> filteredTaskBundles;

  /**
   * Read from the session once in init and reused by every reload, so each reload lists the same
   * platform's bundles.
   */
  private OsPlatform platform;
  /**
   * Set by both onDeleteTaskBundle and onDuplicateTaskBundle, and read by
   * onConfirmDeleteTaskBundle, which deletes whichever bundle was loaded last.
   */
  private TaskBundle tmpTaskBundle;

  /**
   * Shown only when onDeleteTaskBundle found no references; cleared by the cancel, confirm and
   * not-deletable handlers.
   */
  private boolean showDeleteDialog;

  // TaskBundle deleteable additional stuff
  private List<ComplianceCriteriaSet> referenceComplianceCriteriaSets = null;
  /**
   * Null until the first delete attempt, and only refreshed when no compliance criteria set
   * references the bundle.
   */
  private List<Customer> referenceCustomers = null;
  /**
   * The two not-deletable flags are raised by onDeleteTaskBundle and cleared together only by
   * onConfirmNotDeletableDialog.
   */
  private boolean showNotDeletablePartOfComplianceRuleDialog = false;
  private boolean showNotDeletablePartOfSspGroupSettingDialog = false;

  /**
   * Loads the list once per view; if the load fails, it falls back to an empty list.
   */
  @PostConstruct
  public void init() {
    this.platform = this.sessionInformation.getPlatform();
    try {
      this.taskBundles = taskBundleService.list(platform);
    } catch (PersistenceOperationException e) {
      this.logger.error("could not load taskBundles list for " + this.sessionInformation.getUserName() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",FacesMessage.SEVERITY_ERROR);
      // Keeps taskBundles non-null after a failed load, so the view gets an empty list.
      this.taskBundles = new ArrayList<TaskBundle>();
    } catch (ConcurrentModificationException e) {
      this.logger.error("could not load taskBundle list for " + this.sessionInformation.getUserName() + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",FacesMessage.SEVERITY_ERROR);
      this.taskBundles = new ArrayList<TaskBundle>();
    }
  }


  /**
   * Runs when the view ends; drops the list and lets the service release its own state.
   */
  @PreDestroy
  public void destroy() {
    this.logger.debug("destroy()");
    this.taskBundles = null;
    this.taskBundleService.destroy();
  }

  /**
   * Checks if the actual user has the right to create taskBundles.
   *
   * @param methodCallByUi
   *          - true if the method is called directly by the ui.
   * @return boolean - true if user has the required rights.
   */
  public boolean checkTaskBundleCreate(boolean methodCallByUi) {

    return SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_CREATE", methodCallByUi);
  }

  /**
   * Checks if the actual user has the right to show taskBundles.
   *
   * @param methodCallByUi
   *          - true if the method is called directly by the ui.
   * @return boolean - true if user has the required rights.
   */
  public boolean checkTaskBundleShow(boolean methodCallByUi) {

    return SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_SHOW", methodCallByUi);
  }

  /**
   * Checks if the actual user has the right to update taskBundles.
   *
   * @param methodCallByUi
   *          - true if the method is called directly by the ui.
   * @return boolean - true if user has the required rights.
   */
  public boolean checkTaskBundleUpdate(boolean methodCallByUi, Long customerId) {

    // For example, a user with the update right whose session customer is 5 gets false for a
    // bundle of customer 7. Because equals is called on the session's id, a null customerId also
    // gives false.
    return SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_UPDATE", methodCallByUi) && this.sessionInformation.getCustomerId().equals(customerId);
  }

  /**
   * Checks the right that matches the requested mode, then redirects to the detail page; a failed
   * check returns an empty outcome and no redirect.
   */
  public String onShowTaskBundle(Long customerId) {
    this.logger.debug("onShowTaskBundle()");
    // Copies this request's parameters into the session params first, so the getParamAsBoolean
    // calls below read the flags sent with this click.
    this.params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap());

    Long taskBundleId = this.sessionInformation.getTaskBundleId();
    Boolean editMode = this.params.getParamAsBoolean("smc_param_editMode");
    // With a bundle id set, the edit-mode flag picks the check: editing needs the customer-bound
    // update right, while viewing needs only the show right.
    if (taskBundleId != null && editMode) {
      if (!this.checkTaskBundleUpdate(false, customerId)) {
        return "";
      }
    } else if (taskBundleId != null && !editMode) {
      if (!this.checkTaskBundleShow(false)) {
        return "";
      }
    } else if (this.params.getParamAsBoolean("smc_param_createNew")) {
      if (!this.checkTaskBundleCreate(false)) {
        return "";
      }
    }

    // faces-redirect makes the browser request the detail page, so its URL reflects the page
    // shown.
    return "/content/taskbundle/showTaskBundle.xhtml?faces-redirect=true";
  }

  /**
   * Checks if the actual user has the right to delete taskBundles.
   *
   * @param methodCallByUi
   *          - true if the method is called directly by the ui.
   * @return boolean - true if user has the required rights.
   */
  public boolean checkDeleteTaskBundle(boolean methodCallByUi, Long customerId) {

    // Same customer rule as checkTaskBundleUpdate: the right alone is not enough unless the
    // session customer equals customerId.
    return SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_DELETE", methodCallByUi) && this.sessionInformation.getCustomerId().equals(customerId);
  }

  /**
   * Hides only the deletable-confirmation dialog; the two not-deletable flags stay as they are.
   */
  public void onCancelDialogAction() {
    this.logger.debug("onCancelDialogAction()");

    this.showDeleteDialog = false;
  }



  /**
   * First step of deleting. It loads the bundle, decides whether it can be deleted, and sets
   * exactly one dialog flag; nothing is deleted here.
   */
  public String onDeleteTaskBundle(Long id, Long customerId) {
    this.logger.debug("onDeleteTaskBundle()");

    if (!this.checkDeleteTaskBundle(false, customerId)) {
      return "";
    }

    // With a null id, nothing is loaded, no dialog flag changes and the empty outcome is returned.
    if (id != null) {
      try {
        this.tmpTaskBundle = this.taskBundleService.get(id);
      } catch (ObjectNotFoundException e) {
        this.logger.error("could not find taskBundle with id " + id);
        Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (PersistenceOperationException | NonUniqueException e) {
        this.logger.error("could not find taskBundle with id " + id + " - database error");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (ConcurrentModificationException e) {
        this.logger.error("could not find taskBundle with id " + id + " - concurrency issue");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      }

      // check if taskbundle deletable
      this.referenceComplianceCriteriaSets = taskBundleService.getListOfComplianceCriteriaSetReferences(this.tmpTaskBundle);
      // Customer references are only queried when no compliance criteria set references the
      // bundle, so compliance references take priority.
      if (this.referenceComplianceCriteriaSets == null || this.referenceComplianceCriteriaSets.isEmpty()) {
        this.referenceCustomers = taskBundleService.getListOfSSPCustomerReferences(this.tmpTaskBundle);
      }

      // was not deletable? -> open not deletable dialog
      if (this.referenceComplianceCriteriaSets != null && !this.referenceComplianceCriteriaSets.isEmpty()) {
        this.showNotDeletablePartOfComplianceRuleDialog = true;
      } else if (this.referenceCustomers != null && !this.referenceCustomers.isEmpty()) {
        this.showNotDeletablePartOfSspGroupSettingDialog = true;
      } else {
        // was deletable? -> open deletable dialog
        this.showDeleteDialog = true;
      }
    }

    return "";
  }

  /**
   * Closes whichever of the three dialogs is open by clearing every flag.
   */
  public String onConfirmNotDeletableDialog() {
    this.logger.debug("onConfirmNotDeletableDialog()");
    this.showDeleteDialog = false;
    this.showNotDeletablePartOfComplianceRuleDialog = false;
    this.showNotDeletablePartOfSspGroupSettingDialog = false;
    return "";
  }

  /**
   * Second step of deleting, run from the delete dialog. It deletes tmpTaskBundle, reloads the
   * list and redirects back to the list page.
   */
  public String onConfirmDeleteTaskBundle(Long customerId) {
    this.logger.debug("onConfirmDeleteTaskBundle()");

    // The dialog is hidden before the rights check, so it closes even when the check fails.
    this.showDeleteDialog = false;

    // The rights are checked again because this is a separate request from onDeleteTaskBundle.
    if (!this.checkDeleteTaskBundle(false, customerId)) {
      return "";
    }

    // When tmpTaskBundle is null, no delete is attempted.
    if (this.tmpTaskBundle != null) {
      try {
        this.taskBundleService.delete(this.tmpTaskBundle);
      } catch (ConcurrentModificationException e) {
        this.logger.error("could not delete taskBundle with id " + this.tmpTaskBundle.getManagedObjectId() + " - concurrency issue");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (PersistenceOperationException | NonUniqueException e) {
        this.logger.error("could not delete taskBundle with id " + this.tmpTaskBundle.getManagedObjectId() + " - database error");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (ManagedObjectHasAssignedObjectsException e) {
        this.logger.error("could not delete app with id " + this.tmpTaskBundle.getName() + " - it has assigned objects");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (ManagedObjectPartOfTaskBundleException e) {
        this.logger.error("could not delete profile with id " + this.tmpTaskBundle.getName() + " - it is part of taskbundle");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
        return "";
      }
    }

    // Cleared after a successful delete so that a repeated confirm cannot call delete on the same
    // bundle again.
    this.tmpTaskBundle = null;

    // Reloads so the list no longer shows the deleted bundle; if the load fails, the list becomes
    // empty, as in init.
    try {
      this.taskBundles = this.taskBundleService.list(this.platform);
    } catch (PersistenceOperationException e) {
      this.logger.error("could not load taskBundles list for " + this.sessionInformation.getUserName() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      this.taskBundles = new ArrayList<TaskBundle>();
    } catch (ConcurrentModificationException e) {
      this.logger.error("could not load taskBundle list for " + this.sessionInformation.getUserName() + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      this.taskBundles = new ArrayList<TaskBundle>();
    }
    Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted", FacesMessage.SEVERITY_INFO);
    // The redirect re-requests the list page after the delete.
    return "/content/taskbundle/listTaskBundles.xhtml?faces-redirect=true";
  }

  /**
   * Checks if the actual user has the right to transfer taskBundles.
   *
   * @param methodCallByUi
   *          - true if the method is called directly by the ui.
   * @return boolean - true if user has the required rights.
   */
  public boolean checkTransferTaskBundle(boolean methodCallByUi) {

    // Needs the transfer right, and is false whenever the session reports
    // isMtaWorkingInMtaAccount.
    return SecurityUtilities.hasUserSufficientRights("TASKBUNDLE_TRANSFER", methodCallByUi) && !this.sessionInformation.isMtaWorkingInMtaAccount();
  }

  /**
   * Needs the transfer right; the transfer page then reads the bundle id from the session.
   */
  public String onTransferTaskBundle() {
    this.logger.debug("onTransferTaskBundle()");

    if (!this.checkTransferTaskBundle(false)) {
      return "";
    }

    this.sessionInformation.setProfileType(OsPlatform.android);

    return "/content/taskbundle/transferTaskBundle.xhtml?faces-redirect=true";
  }

  /**
   * Needs the create right. It loads the source bundle, asks the service for a copy and reports
   * the copy's name.
   */
  public String onDuplicateTaskBundle(Long id) {
    this.logger.debug("onDuplicateProfile()");

    if (!this.checkTaskBundleCreate(false)) {
      return "";
    }

    try {
      // This overwrites tmpTaskBundle, so a delete dialog that is still open would now confirm
      // against this bundle.
      this.tmpTaskBundle = this.taskBundleService.get(id);
    } catch (ObjectNotFoundException e1) {
      this.logger.error("could not find taskBundle with id " + id);
      Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
      return "";
    } catch (PersistenceOperationException | NonUniqueException e1) {
      this.logger.error("could not load androidProfile for " + this.sessionInformation.getUserName() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      return "";
    } catch (ConcurrentModificationException e1) {
      this.logger.error("could not find taskBundle with id " + id + " - concurrency issue");
      Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
      return "";
    }

    try {
      TaskBundle copied = this.taskBundleService.duplicate(this.tmpTaskBundle);
      Utilities.addGlobalMessageToContext("taskBundle_duplicated", "taskBundle_duplicated", new String[] { copied.getName() }, FacesMessage.SEVERITY_INFO);
    } catch (NonUniqueException e) {
      this.logger.error("taskBundle could not be saved. A TaskBundle with this name exists.");
      Utilities.addGlobalMessageToContext("config_taskBundle_name_alreadyExists", "config_taskBundle_name_alreadyExists", FacesMessage.SEVERITY_ERROR);
      return "";
    } catch (Exception e) {
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
      this.logger.error("could not duplicate " + this.tmpTaskBundle, e);
      return "";
    }

    // Unlike init and the delete path, a failed reload here keeps the previous list instead of
    // emptying it.
    try {
      this.taskBundles = this.taskBundleService.list(this.platform);
    } catch (PersistenceOperationException e) {
      this.logger.error("could not load taskBundle for " + this.sessionInformation.getUserName() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    } catch (ConcurrentModificationException e) {
      this.logger.error("could not load taskBundle for " + this.sessionInformation.getUserName() + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
    }

    // No redirect: the refreshed list is shown in the current view.
    return "";
  }

  /**
   * Same effect as onCancelDialogAction, without the debug log.
   */
  public void onCancelDeleteDialog() {

    this.showDeleteDialog = false;
  }

  public List<TaskBundle> getTaskBundles() {

    return this.taskBundles;
  }

  public void setTaskBundles(List<TaskBundle> taskBundles) {
    this.taskBundles = taskBundles;
  }

  public TaskBundle getTmpTaskBundle() {
    return this.tmpTaskBundle;
  }

  public void setTmpTaskBundle(TaskBundle tmpTaskBundle) {
    this.tmpTaskBundle = tmpTaskBundle;
  }

  public boolean isShowDeleteDialog() {
    return this.showDeleteDialog;
  }

  public void setShowDeleteDialog(boolean showDeleteDialog) {
    this.showDeleteDialog = showDeleteDialog;
  }

  public List<TaskBundle> getFilteredTaskBundles() {
    return this.filteredTaskBundles;
  }

  public void setFilteredTaskBundles(List<TaskBundle> filteredTaskBundles) {
    this.filteredTaskBundles = filteredTaskBundles;
  }

  public boolean isShowNotDeletablePartOfComplianceRuleDialog() {
    return this.showNotDeletablePartOfComplianceRuleDialog;
  }

  public void setShowNotDeletablePartOfComplianceRuleDialog(boolean showNotDeletablePartOfComplianceRuleDialog) {
    this.showNotDeletablePartOfComplianceRuleDialog = showNotDeletablePartOfComplianceRuleDialog;
  }

  public boolean isShowNotDeletablePartOfSspGroupSettingDialog() {
    return this.showNotDeletablePartOfSspGroupSettingDialog;
  }

  public void setShowNotDeletablePartOfSspGroupSettingDialog(boolean showNotDeletablePartOfSspGroupSettingDialog) {
    this.showNotDeletablePartOfSspGroupSettingDialog = showNotDeletablePartOfSspGroupSettingDialog;
  }

  /**
   * Null until onDeleteTaskBundle has run, then holds the references found for the last bundle
   * checked.
   */
  public List<ComplianceCriteriaSet> getReferenceComplianceCriteriaSets() {
    return referenceComplianceCriteriaSets;
  }

  public void setReferenceComplianceCriteriaSets(List<ComplianceCriteriaSet> referenceComplianceCriteriaSets) {
    this.referenceComplianceCriteriaSets = referenceComplianceCriteriaSets;
  }

  public List<Customer> getReferenceCustomers() {
    return referenceCustomers;
  }

  public void setReferenceCustomers(List<Customer> referenceCustomers) {
    this.referenceCustomers = referenceCustomers;
  }


}
