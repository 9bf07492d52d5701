/*
 * View-scoped JSF backing bean that loads the managed document list once when the view starts and
 * guards the show, edit, create and delete actions with rights checks. Deletion takes two
 * requests: onDeleteManagedDocument loads the document into tmpDoc and raises showDeleteDialog,
 * then onConfirmDeleteManagedDocument checks rights again, deletes tmpDoc and reloads the list.
 * onCancelDialogAction only hides the dialog. The show and edit actions copy the request
 * parameters into SessionParams and return either the document page path or an empty outcome. A
 * list that fails to load is replaced by an empty list, and a global error message is added.
 */
package com.dalvavio.mobilecontrol.server.adminui.manageddocuments;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectHasAssignedObjectsException;
import com.dalvavio.mobilecontrol.server.exception.ManagedObjectPartOfTaskBundleException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocumentService;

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
 * <p> A view scoped class which handles all the required communication, creates a list of
 * {@link ManagedDocument}s, enables the edit mode of the document manager and also deals with
 * destroying the document manager.</p>
 */
@Named("managedDocumentListManager")
@ViewScoped
public class ManagedDocumentListManager implements Serializable {

    private static final long serialVersionUID = 1343396326700613672L;

    @Inject
    private Logger logger;
    @Inject
    private SessionParams params;
    @Inject
    private SessionInformation sessionInformation;
    @Inject
    private ManagedDocumentService managedDocService;
    @Inject
    private CustomerService customerService;

    /**
     * Rows shown by the view, set by init and refreshed after a confirmed delete. Both places fall
     * back to an empty list on a load failure, so neither leaves it null.
     */
    private List<ManagedDocument> managedDocuments;

    /**
     * Used only through its getter and setter, and no method here reads it. It is cleared in
     * destroy.
     */
    private List<ManagedDocument> filteredManagedDocuments;

    /**
     * Document picked for deletion, carried from onDeleteManagedDocument to
     * onConfirmDeleteManagedDocument. The view scope keeps it between those two requests.
     */
    private ManagedDocument tmpDoc;

    /**
     * Set to true only after a successful load and rights check in onDeleteManagedDocument.
     * Confirm and cancel set it back to false.
     */
    private boolean showDeleteDialog = false;

    /**
     * Both handled exception types take the same path: log, global error message, empty list. Any
     * other exception thrown by list() propagates out of the initialisation.
     */
    @PostConstruct
    public void init(){
        logger.debug("init()");
        try {
            this.managedDocuments = managedDocService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load managed document list for " + sessionInformation
                    .getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            // Empty rather than null, so the view's getter still has a list to render.
            this.managedDocuments = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load managed document list for " + sessionInformation
                    .getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            this.managedDocuments = new ArrayList<>();
        }

    }

    /**
     * References are dropped first, then destroy is called on both injected services.
     */
    @PreDestroy
    public void destroy(){
        logger.debug("destroy()");
        this.managedDocuments = null;
        this.tmpDoc = null;
        this.filteredManagedDocuments = null;
        managedDocService.destroy();
        customerService.destroy();

    }

    /**
     * <p>Check the user rights for viewing document.</p>
     *
     * @param methodCallByUi - whether the method was called by UI, otherwise by backing bean
     * @return true - if user has the rights to see documents list false otherwise
     */
    public boolean checkShowManagedDocument(boolean methodCallByUi) {
        // The methodCallByUi flag is passed straight to SecurityUtilities along with the right
        // name.
        return SecurityUtilities.hasUserSufficientRights("MANAGED_DOCUMENTS_SHOW", methodCallByUi);
    }

    /**
     * True only when the user holds the update right, doc is non-null and the document's customer
     * id equals the session's customer id. For example, if the right is granted but the document
     * belongs to customer 7 and the session customer is 9, the result is false. The null test
     * comes before getCustomer(), so a null doc short-circuits to false.
     */
    public boolean checkEditManagedDocument(boolean methodCallByUi, ManagedDocument doc) {
        boolean status = SecurityUtilities.hasUserSufficientRights("MANAGED_DOCUMENTS_UPDATE")
                && doc != null && doc.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId());
        // UI callers only get false, for example to hide a control. Backing-bean callers
        // (methodCallByUi false) also have the request rejected.
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public boolean checkCreateManagedDocument(boolean methodCallByUi) {
        return SecurityUtilities.hasUserSufficientRights("MANAGED_DOCUMENTS_CREATE", methodCallByUi);
    }

    /**
     * <p>Action: Edit the document manager, if the user has edit rights and request parameter
     * contains edit mode parameter's value; otherwise reject the request.</p>
     *
     * @param doc - a ManagedDocument object which needs to be updated
     * @return path to the document manager xhtml page
     */
    public String onEditManagedDocument(ManagedDocument doc) {
        logger.debug("onEditProfile()");

        // Copies this request's parameters first, so the flag checks below see the current values.
        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext()
                .getRequestParameterMap());
        // The edit-mode flag must be true for the rights check to run; without it the request is
        // rejected. An empty outcome is returned only when the rights check fails.
        if (params.getParamAsBoolean("smc_param_editMode")) {
            if (!checkEditManagedDocument(false, doc)) {
                return "";
            }
        } else {
            SecurityUtilities.rejectRequest();
        }

        return "/content/manageddocuments/showManagedDocument.xhtml?faces-redirect=true";
    }

    /**
     * <p>Action: Shows a document manager depending on the user rights and parameters from
     * request.</p>
     *
     * <p>If user has create rights and parameter smc_param_createNew contains true, then create
     * a document manager;</p>
     * <p>If the request parameter smc_param_editMode contains true, then reject the request.</p>
     * <p>If user has show rights, then show a document manager.</p>
     *
     * @return path to the document manager xhtml page
     */
    public String onShowManagedDocument() {
        logger.debug("onShowManagedDocument()");

        params.copyRequestParameters(FacesContext.getCurrentInstance().getExternalContext()
                .getRequestParameterMap());
        // The branches are tested in order, so createNew wins. If createNew and editMode are both
        // true, only the create right is checked.
        if (params.getParamAsBoolean("smc_param_createNew")) {
            if (!checkCreateManagedDocument(false)) {
                return "";
            }
        } else if (params.getParamAsBoolean("smc_param_editMode")) {
            SecurityUtilities.rejectRequest();
        } else if (!params.getParamAsBoolean("smc_param_createNew") && !params.getParamAsBoolean("smc_param_editMode")) {
            if (!checkShowManagedDocument(false)) {
                return "";
            }
        }

        return "/content/manageddocuments/showManagedDocument.xhtml?faces-redirect=true";
    }

    /**
     * Same rule as the edit check, but with the delete right. A null doc or a document of another
     * customer gives false, and a reject when methodCallByUi is false.
     */
    public boolean checkDeleteManagedDocument(boolean methodCallByUi, ManagedDocument doc) {
        boolean status = SecurityUtilities.hasUserSufficientRights("MANAGED_DOCUMENTS_DELETE")
                && doc != null && doc.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId());
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    /**
     * First delete step; it always returns an empty outcome, so the user stays on the current
     * view. A null id returns at once with no message.
     */
    public String onDeleteManagedDocument(Long id) {
        if (id == null) {
            return "";
        }

        try {
            // The document is fetched again by id, and ownership is checked on that stored copy.
            // tmpDoc is assigned before the check, so it keeps the document even when the check
            // fails, while showDeleteDialog stays false.
            tmpDoc = managedDocService.get(id);
            if (!checkDeleteManagedDocument(false, tmpDoc)) {
                return "";
            }
            showDeleteDialog = true;
        } catch (ObjectNotFoundException e) {
            logger.error("could not find app with id " + id);
            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                    FacesMessage.SEVERITY_ERROR);
        } catch (PersistenceOperationException | NonUniqueException e) {
            logger.error("could not find managed document with id " + id + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        } catch (ConcurrentModificationException e) {
            logger.error("could not find managed document with id " + id + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }

        return "";
    }

    /**
     * Second delete step, run from the dialog. Whatever follows, the dialog is hidden first.
     */
    public String onConfirmDeleteManagedDocument() {
        logger.debug("onConfirmDeleteManagedDocument()");

        showDeleteDialog = false;
        // Rights are checked again on tmpDoc, since it comes from an earlier request. A null
        // tmpDoc fails the check and leads to a reject.
        if (!checkDeleteManagedDocument(false, tmpDoc)) {
            return "";
        }
        if (tmpDoc != null) {
            // Each of the four failures logs the document name, adds a generic error message and
            // returns. tmpDoc is left set and the list is not reloaded.
            try {
                managedDocService.delete(tmpDoc);
            } catch (ConcurrentModificationException e) {
                logger.error("could not delete managed document with id " + tmpDoc.getName() + " - concurrency issue");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (PersistenceOperationException | NonUniqueException e) {
                logger.error("could not delete managed document with id " + tmpDoc.getName() + " - database error");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (ManagedObjectHasAssignedObjectsException e) {
                logger.error("could not delete managed document with id " + tmpDoc.getName() + " - it has assigned objects");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            } catch (ManagedObjectPartOfTaskBundleException e) {
                logger.error("could not delete managed document with id " + tmpDoc.getName() + " - it is part of taskbundle");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                return "";
            }
        }

        // Cleared only after a successful delete.
        tmpDoc = null;

        try {
            // Reload so the deleted row disappears. It uses the same empty-list fallback as init.
            managedDocuments = managedDocService.list();
        } catch (PersistenceOperationException e) {
            logger.error("could not load managed document list for " + sessionInformation
                    .getUserName() + " - database error");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            managedDocuments = new ArrayList<>();
        } catch (ConcurrentModificationException e) {
            logger.error("could not load managed document list for " + sessionInformation
                    .getUserName() + " - concurrency issue");
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            managedDocuments = new ArrayList<>();
        }

        // Added after the reload attempt, so if the reload failed the user sees both the error and
        // the deleted message.
        Utilities.addGlobalMessageToContext("general_object_deleted", "general_object_deleted",
                FacesMessage.SEVERITY_INFO);

        return "";
    }

    /**
     * Only hides the dialog; tmpDoc keeps its value until it is overwritten or the view is
     * destroyed.
     */
    public void onCancelDialogAction() {
        this.showDeleteDialog = false;
    }

    public List<ManagedDocument> getManagedDocuments() {
        return managedDocuments;
    }

    public void setManagedDocuments(List<ManagedDocument> managedDocuments) {
        this.managedDocuments = managedDocuments;
    }

    public List<ManagedDocument> getFilteredManagedDocuments() {
        return filteredManagedDocuments;
    }

    public void setFilteredManagedDocuments(List<ManagedDocument> filteredManagedDocuments) {
        this.filteredManagedDocuments = filteredManagedDocuments;
    }

    public boolean isShowDeleteDialog() {
        return showDeleteDialog;
    }

    public ManagedDocument getTmpDoc() {
        return tmpDoc;
    }

    public void setTmpDoc(ManagedDocument tmpDoc) {
        this.tmpDoc = tmpDoc;
    }

    /**
     * Looked up for the session's customer on every call, by delegating to CustomerService.
     * Nothing is cached in this bean.
     */
    public double getDocFileSizeMb() {
    	Long customerId = sessionInformation.getCustomerId();
    	return customerService.getDocFileSizeMb(customerId);
    }
}
