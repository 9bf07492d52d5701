package com.dalvavio.mobilecontrol.server.adminui.manageddocuments;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocument;
import com.dalvavio.mobilecontrol.server.managedobject.manageddocument.ManagedDocumentService;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFileUtilities;
import com.dalvavio.mobilecontrol.server.os.Os;
import com.dalvavio.mobilecontrol.server.os.OsService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * This is the model for the administration user interface concerning managed documents.
 */
@Named("managedDocumentModelManager")
@ViewScoped
public class ManagedDocumentModelManager implements Serializable {

  /**
   * The serial version UID is used by Java's serialization mechanism. It is an identifier for the
   * version of the class.
   */
  private static final long serialVersionUID = -3787984829177413163L;

  @Inject
  private Logger logger;

  @Inject
  private SessionParams params;

  @Inject
  private SessionInformation sessionInformation;

  @Inject
  private ManagedDocumentService managedDocService;

  @Inject
  private MdmSystemConfiguration mdmSystemConfiguration;

  @Inject
  private DeviceGroupService deviceGroupService;
  List<DeviceGroup> deviceGroups;
  private List<String> selectedDeviceGroupIds;
  private List<SelectItem> selectableDeviceGroups;

  @Inject
  private OsService osService;
  List<Os> oss;

  List<String> categorySuggestions;

  private String category;

  private ManagedDocument managedDocument;

  private UploadedFile uploadedFile;

  boolean editMode;

  private boolean showConfirmDialog = false;

  // max file size for documents
  private Long maxFileSizeDocument;

  /**
   * Loads initial data.
   */
  @PostConstruct
  public void init() {
    logger.debug("init()");

    // get managed document id
    Long managedDocumentId = sessionInformation.getManagedDocumentId();

    // get system configuration parameter
    maxFileSizeDocument = mdmSystemConfiguration.getCoreMaxFilesizeDocument();

    // get possible operating systems
    try {
      oss = osService.list();
    } catch (PersistenceOperationException e1) {
      logger.error("could not load os list for " + sessionInformation.getUserName() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
              FacesMessage.SEVERITY_ERROR);
      // An empty list keeps the page usable after a failed load; onSave then assigns no operating
      // systems.
      oss = new ArrayList<>();
    } catch (ConcurrentModificationException e1) {
      logger.error("could not load os list for " + sessionInformation.getUserName() + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
              FacesMessage.SEVERITY_ERROR);
      oss = new ArrayList<>();
    }

    // get possible device groups
    try {
      // On failure deviceGroups and selectableDeviceGroups stay unset and only a log entry is
      // written; init continues.
      deviceGroups = deviceGroupService.listDeviceGroups();
      selectableDeviceGroups = new ArrayList<>(deviceGroups.size());
      for (DeviceGroup deviceGroup : deviceGroups) {
        selectableDeviceGroups.add(new SelectItem(deviceGroup.getDeviceGroupId(), deviceGroup.getName()));
      }
    } catch (PersistenceOperationException e) {
      logger.error("could not load device groups - the database access failed", e);
    } catch (ConcurrentModificationException e) {
      logger.error("could not load device groups - the database access failed because of concurrency",
              e);
    }

    // the mode selection algorithm requires context objects
    if (params.getParamAsBoolean("smc_param_createNew")) {
      // create mode

      // check permissions for create
      if (!SecurityUtilities
              .hasUserSufficientRights("MANAGED_DOCUMENTS_CREATE", true)) {
        logger.error("user has insufficient rights. could not start managed document creation mode.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        // Each rejection returns after navigating, so the category suggestions and selected device
        // group ids are left unset.
        Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
        return;
      }

      // start create mode
      editMode = true;
      // A new document starts at version "0" with every loaded device group assigned.
      managedDocument = managedDocService.create();
      // set version
      managedDocument.setVersion("0");
      // by default all device groups are selected
      managedDocument.setAssignedDeviceGroups(
              deviceGroups == null ? new ArrayList<>() : new ArrayList<>(deviceGroups));

    } else {
      // edit or show mode

      // check parameter
      if (managedDocumentId == null) {
        logger.error("could not determine which mode is requested, rejecting access.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
        return;
      }

      // check permissions and start
      editMode = params.getParamAsBoolean("smc_param_editMode");
      if (editMode
              && !SecurityUtilities.hasUserSufficientRights("MANAGED_DOCUMENTS_UPDATE", true)) {
        logger.error("user has insufficient rights. could not start managed document edit mode.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
        return;
      } else if (!editMode
              && !SecurityUtilities.hasUserSufficientRights("MANAGED_DOCUMENTS_SHOW", true)) {
        logger.error("user has insufficient rights. could not start managed document show mode.");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
        return;
      }

      // get the managed document
      try {
        this.managedDocument = managedDocService.get(managedDocumentId);
        // The category is held in this bean while editing and written back to the document by
        // onSave.
        category = this.managedDocument.getCategory();
      } catch (ObjectNotFoundException e) {
        logger.error("could not find managed document with id " + managedDocumentId);
        Utilities.addGlobalMessageToContext("could_not_find", "could_not_find",
                FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
        return;
      } catch (PersistenceOperationException | NonUniqueException e) {
        logger.error("could not find managed document with id " + managedDocumentId + " - database error");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
        return;
      } catch (ConcurrentModificationException e) {
        logger.error("could not find managed document with id " + managedDocumentId
                + " - concurrency issue");
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
        return;
      }
    }

    // get category suggestions
    try {
      categorySuggestions = managedDocService.listCategoriesByCustomer();
      if (categorySuggestions == null) {
        categorySuggestions = new ArrayList<>();
      }
    } catch (PersistenceOperationException e) {
      logger.error("could not get managed document categories for customer with id "
              + sessionInformation.getCustomerId() + " - database error");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
              FacesMessage.SEVERITY_ERROR);
      Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
      return;
    } catch (ConcurrentModificationException e) {
      logger.error("could not get managed document categories for customer with id "
              + sessionInformation.getCustomerId() + " - concurrency issue");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
              FacesMessage.SEVERITY_ERROR);
      Utilities.navigateToPage("/content/manageddocuments/listManagedDocuments.xhtml");
      return;
    }

    // Selections are held as strings of the ids; onSave parses them back to match the loaded
    // groups.
    selectedDeviceGroupIds = new ArrayList<>();
    for (DeviceGroup deviceGroup : managedDocument.getAssignedDeviceGroups()) {
      selectedDeviceGroupIds.add(String.valueOf(deviceGroup.getDeviceGroupId()));
    }

  }

  /**
   * All objects and resources should be released here.
   */
  @PreDestroy
  public void destroy() {
    logger.debug("destroy()");

    // References are dropped so the view-scoped bean keeps no loaded entities.
    managedDocument = null;
    oss = null;
    deviceGroups = null;

    // close persistence contexts
    managedDocService.destroy();
    deviceGroupService.destroy();

  }

  /**
   * Indicates whether saving the managed document is possible, if the current mode is edit mode and
   * the user has sufficient rights.
   *
   * @param methodCallByUi the method is called from the ui directly and a denied permission should
   * not result in an exception. boolean to prevent apparent access violation if method is called
   * from ui directly
   * @return true if saving is possible. false - otherwise.
   */
  public boolean checkSave(boolean methodCallByUi) {
    boolean status = false;
    // Create and update each need their own right, chosen by the same smc_param_createNew flag
    // that init used to pick the mode.
    if (editMode && !params.getParamAsBoolean("smc_param_createNew")
            && SecurityUtilities.hasUserSufficientRights("MANAGED_DOCUMENTS_UPDATE")) {
      // modifications to managed document the user intends to edit
      status = true;
    } else if (editMode && params.getParamAsBoolean("smc_param_createNew")
            && SecurityUtilities.hasUserSufficientRights("MANAGED_DOCUMENTS_CREATE")) {
      // modifications to new managed document
      status = true;
    }

    // ensure customer match
    if (status) {
      // This reads as mta || (document present && customers equal), so a session working in the
      // MTA account passes without a customer comparison; the null test keeps getCustomer() from
      // being called on a missing document.
      status = sessionInformation.isMtaWorkingInMtaAccount()
              || managedDocument != null && managedDocument.getCustomer().getCustomerId()
              .equals(sessionInformation.getCustomerId());
    }

    // A UI call only gets false so the button can be hidden; a call from an action method rejects
    // the request instead.
    if (!status && !methodCallByUi) {
      SecurityUtilities.rejectRequest();
    }
    return status;
  }

  /**
   * Save changes to the managed document.
   *
   * @return the view id
   */
  public String onSave() {
    logger.debug("onSave()");

    if (!checkSave(false)) {
      return "";
    }

    if (managedDocument == null) {
      // check if the managed document is null
      logger.error("managed document to be saved is null");
      Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
              FacesMessage.SEVERITY_ERROR);
      return "";
    }

    // Only an attached file with a size above zero allows saving; a missing or empty file leaves
    // the document unsaved and shows file_not_given instead.
    boolean mdmFilesNotEmpty = managedDocument.getMdmFile() != null
            && managedDocument.getMdmFile().getSize() > 0;

    if (mdmFilesNotEmpty) {

      // set version
      managedDocument.setVersion("0");
      // set category
      managedDocument.setCategory(category);
      // empty oss list and assign all loaded operating systems
      managedDocument.getOss().clear();
      managedDocument.setOss(new ArrayList<>(oss));
      // empty device group List and fill with selections
      if (managedDocument.getAssignedDeviceGroups() != null
              && !managedDocument.getAssignedDeviceGroups().isEmpty()) {
        // The existing list is reused when it has entries; otherwise a fresh list is set so the
        // loop below can add to it.
        managedDocument.getAssignedDeviceGroups().clear();
      } else {
        managedDocument.setAssignedDeviceGroups(new ArrayList<>());
      }
      // Each selected id is parsed with Long.valueOf, so ids must be decimal strings (as init and
      // the select items provide); ids that match no loaded group are dropped, and a repeated id
      // adds the same group again.
      for (String deviceGroupID : selectedDeviceGroupIds) {
        for (DeviceGroup deviceGroup : deviceGroups) {
          if (Long.valueOf(deviceGroupID).equals(deviceGroup.getDeviceGroupId())) {
            managedDocument.getAssignedDeviceGroups().add(deviceGroup);
            break;
          }
        }
      }
      // save managed document
      try {
        // Failures keep the user on the page with the document unchanged; only success redirects
        // to the list.
        managedDocService.save(managedDocument, sessionInformation.getUserName());
      } catch (ConcurrentModificationException e) {
        logger.error("could not save managed document with name " + managedDocument.getName()
                + " - Concurrency issue", e);
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (PersistenceOperationException e) {
        logger
                .error("could not save managed document with name " + managedDocument.getName()
                        + " - database error", e);
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (NoSuchAlgorithmException e) {
        logger.error("could not save managed document with name " + managedDocument.getName()
                + " - required checksum algorithm does not exist", e);
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
        return "";
      } catch (NonUniqueException e) {
        logger.error("could not save managed document with id " + managedDocument.getName()
                + " - entity already exists", e);
        Utilities.addGlobalMessageToContext("managed_documents_alreadyExists",
                "managed_documents_alreadyExists", FacesMessage.SEVERITY_ERROR);
        return "";
      }

      Utilities.addGlobalMessageToContext("general_modifications_saved",
              "general_modifications_saved", FacesMessage.SEVERITY_INFO);
      // The redirect makes the browser issue a new request for the list page.
      return "/content/manageddocuments/listManagedDocuments.xhtml?faces-redirect=true";
    } else {
      Utilities.addGlobalMessageToContext("file_not_given",
              "file_not_given", FacesMessage.SEVERITY_ERROR);
      return "";
    }
  }

  /**
   * Navigate back to the list of managed documents without saving.
   *
   * @return the view id
   */
  public String onCancel() {
    logger.debug("onCancel()");
    return "/content/manageddocuments/listManagedDocuments.xhtml?faces-redirect=true";
  }

  /**
   * Invoked after the file was uploaded.
   *
   * @param event the FileUploadEvent
   */
  public void onUploadFile(FileUploadEvent event) {
    logger.debug("onUploadFile()");
    this.uploadedFile = event.getFile();
    if (uploadedFile != null && uploadedFile.getSize() > 0) {
      InputStream in = null;
      byte[] encryptionKey = null;
      try {
        in = this.uploadedFile.getInputstream();
        logger.debug("upload file " + uploadedFile.getFileName());

        // use the uploaded file name as document name
        managedDocument.setName(this.uploadedFile.getFileName());

        // copy data into byte array
        ByteArrayInputStream bais = new ByteArrayInputStream(IOUtils.toByteArray(in));

        // get customer specific encryption key as byte array
        encryptionKey = mdmSystemConfiguration
                .generateCustomerSpecificKey(sessionInformation.getCustomerId());

        MdmFile mdmFile = MdmFileUtilities.getMdmFileFromInputStream(bais,
                this.uploadedFile.getFileName(), this.uploadedFile.getContentType(), encryptionKey,
                mdmSystemConfiguration.getAesInitVector());
        managedDocument.setMdmFile(mdmFile);

      } catch (Exception e) {
        logger.error("could not read uploaded file", e);
        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                FacesMessage.SEVERITY_ERROR);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            logger.error("could not close inputstream", e);
          }
        }

        // invalidate encryption key
        if (encryptionKey != null) {
          // The customer key is zeroed in finally, so it is wiped whether the file was encrypted
          // or reading failed.
          Arrays.fill(encryptionKey, (byte) 0);
          encryptionKey = null;
        }
      }
    } else {
      // An upload that is null or has size 0 is rejected with file_size_0, but uploadedFile has
      // already been replaced by it.
      Utilities.addGlobalMessageToContext("file_size_0", "file_size_0", FacesMessage.SEVERITY_ERROR);
    }
  }

  /**
   * Invoked on deleting file button click.
   */
  public void onDeleteFile() {
    logger.debug("onDeleteFile()");
    // Removing the file blocks saving until a new non-empty file is uploaded.
    managedDocument.setMdmFile(null);
  }

  /**
   * Indicates whether switching to edit mode is possible if the server state permits editing and
   * the user has sufficient rights.
   *
   * @param methodCallByUi the method is called from the ui directly and a denied permission should
   * not result in an exception. boolean to prevent apparent access violation if method is called
   * from ui directly
   * @return true if switching to edit mode is possible. false - otherwise.
   */
  public boolean checkSwitchToEditMode(boolean methodCallByUi) {
    // Switching is offered only from show mode, and only for a document of the session's customer
    // unless the session works in the MTA account.
    boolean status = SecurityUtilities.hasUserSufficientRights("MANAGED_DOCUMENTS_UPDATE")
            && !editMode // permit only if in show mode
            && (sessionInformation.isMtaWorkingInMtaAccount() || managedDocument != null
            && managedDocument.getCustomer().getCustomerId().equals(sessionInformation.getCustomerId()));

    if (!status && !methodCallByUi) {
      SecurityUtilities.rejectRequest();
    }
    return status;
  }

  /**
   * Activate edit mode (if still possible).
   *
   * @return the view id
   */
  public String onSwitchToEditMode() {
    logger.debug("switchToEditMode()");

    if (!checkSwitchToEditMode(false)) {
      return "";
    }

    // do not navigate away, rather switch edit mode
    editMode = true;
    // An empty outcome keeps the current view; only the mode flag changes.
    return "";
  }

  /**
   * text entry support.
   *
   * @param query query
   * @return complete list
   */
  public List<String> complete(String query) {
    logger.debug("complete()");
    // categorySuggestions is set only when init reaches the category step, never on an early
    // return.
    List<String> suggestions = new ArrayList<>(categorySuggestions);
    // Keeps non-empty suggestions that start with the query, ignoring case; query must not be
    // null.
    suggestions = suggestions.stream().filter(c -> c.toLowerCase().startsWith(query.toLowerCase())).filter(c -> !c.isEmpty()).collect(Collectors.toList());


    // The typed text itself is offered first unless it already appears with the same case.
    // Example: suggestions Manuals and manuals2 with query "man" give man, Manuals, manuals2.
    if (StringUtils.isNotBlank(query) && !suggestions.contains(query)) {
      suggestions.add(0, query);
    }
    return suggestions;
  }

  public ManagedDocument getManagedDocument() {
    return managedDocument;
  }

  public void setManagedDocument(ManagedDocument managedDocument) {
    this.managedDocument = managedDocument;
  }

  public UploadedFile getUploadedFile() {
    return uploadedFile;
  }

  public void setUploadedFile(UploadedFile uploadedFile) {
    this.uploadedFile = uploadedFile;
  }

  public boolean isEditMode() {
    return editMode;
  }

  public void setEditMode(boolean editMode) {
    this.editMode = editMode;
  }

  public boolean isShowConfirmDialog() {
    return showConfirmDialog;
  }

  public void setShowConfirmDialog(boolean showConfirmDialog) {
    this.showConfirmDialog = showConfirmDialog;
  }

  public List<String> getSelectedDeviceGroupIds() {
    return selectedDeviceGroupIds;
  }

  public void setSelectedDeviceGroupIds(final List<String> selectedDeviceGroupIds) {
    this.selectedDeviceGroupIds = selectedDeviceGroupIds;
  }

  public List<SelectItem> getSelectableDeviceGroups() {
    return selectableDeviceGroups;
  }

  public void setSelectableDeviceGroups(final List<SelectItem> selectableDeviceGroups) {
    this.selectableDeviceGroups = selectableDeviceGroups;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(final String category) {
    this.category = category;
  }

  public Long getMaxFileSizeDocument() {
    return maxFileSizeDocument;
  }
}
