/*
 * Backs the import page on the central UI, which reads an uploaded migration file in several
 * steps. onDataUpload keeps the uploaded bytes and opens a password dialog. onConfirmPassword
 * decrypts the bytes into jsonModel and builds the tree shown for import. onImport then sends the
 * import message, or first asks for confirmation when a tree node is marked conflicted, in which
 * case onConfirmConflicted sends it. The progress state comes from the stored import when one
 * exists, otherwise from whether bytes are held, and it decides which actions the page offers.
 */
package com.dalvavio.mobilecontrol.server.adminui.centralexport;

import com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup.ImportExportHelper;
import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.CentralExportService;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.ImportLicenseNotConsistentException;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.ImportVersionNotConsistentException;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.TooManyImportedObjectsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.context.RequestContext;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.UploadedFile;

import static com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState.FAILED;
import static com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState.FILE_NOT_UPLOADED;
import static com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState.FILE_UPLOADED;
import static com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState.FINISHED;
import static com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState.MESSAGE_SENT;
import static com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants.handleKnownException;
import static javax.faces.application.FacesMessage.SEVERITY_ERROR;

@ViewScoped
@Named
@Interceptors(DebugMethodCallInterceptor.class)
public class CentralImportModelManager implements Serializable {

    private static final long serialVersionUID = 3283331690036920730L;

    private static final Logger LOGGER = Logger.getLogger(CentralImportModelManager.class);


    /**
     * Message key shown for read and send failures.
     */
    private static final String ERROR_MSG = "error_occurred";

    @Inject
    private CentralExportService centralExportService;

    @Inject
    private CentralExportImportSecurityContext securityContext;

    /** The model read from the uploaded migration file; the import takes its settings over. */
    private CentralExportJSON jsonModel;

    @Inject
    private LocaleChanger localeChanger;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private SystemProperties systemProperties;

    /**
     * Import tree built from jsonModel in onConfirmPassword. It stays null until a password has
     * been accepted, and onImport and onConfirmConflicted rely on it being set.
     */
    private TreeNode root;

    /**
     * Password for decrypting migrationInput, set from the dialog.
     */
    private String password;

    /**
     * Raw bytes of the uploaded file, held from upload until password confirmation. Null means no
     * file is held, which initProgressState maps to FILE_NOT_UPLOADED.
     */
    private byte[] migrationInput;

    private CentralImportProgressState progressState;

    private String progressStateMessage;

    /**
     * True from a successful upload until a password is accepted or the upload is reset. While
     * true it hides the import and preview actions.
     */
    private boolean showPasswordDialog;

    /**
     * Set by onImport when the tree has a conflicted node, and cleared by either conflict dialog
     * action.
     */
    private boolean showWarnConflictDialog;

    @PostConstruct
    public void init() {
        LOGGER.debug("init()");

        if (!checkImport()) {
            return;
        }

        initProgressState();
    }

    /**
     * A stored import for the current customer decides the state. Otherwise held bytes mean
     * FILE_UPLOADED and no bytes mean FILE_NOT_UPLOADED. importEntity.get() in the FINISHED branch
     * is reached only when an import was found, because the other two branches never give
     * FINISHED.
     */
    public void initProgressState() {
        LOGGER.debug("initProgressState()");
        if (!checkImport()) {
            return;
        }

        Optional<CentralImport> importEntity = centralExportService.getImportForCurrentCustomer();
        if (importEntity.isPresent()) {
            progressState = importEntity.get().getProgressState();
        } else if (migrationInput == null) {
            progressState = FILE_NOT_UPLOADED;
        } else {
            progressState = FILE_UPLOADED;
        }

        if (CentralImportProgressState.FINISHED.equals(progressState)) {
            progressStateMessage = ImportExportHelper.getFinishedMessage(importEntity.get(), CentralImportProgressState.FINISHED.getMessage(), localeChanger);
        } else {
            progressStateMessage = Utilities.getLocalizedMessage(progressState.getMessage());
        }
    }

    /**
     * Reads the whole file into memory and opens the password dialog only after the read
     * completes. A read error leaves migrationInput as it was and shows the general error.
     */
    public void onDataUpload(final FileUploadEvent event) {
        LOGGER.debug("onDataUpload()");
        if (!checkImport()) {
            return;
        }

        // reset the upload widget so another file can be chosen
        RequestContext.getCurrentInstance().execute("PF('centralImportFileUpload').reset();");

        // The widget reset above is queued before any check, so it also runs on the error paths. A
        // missing file and an empty file give the same file_size_0 message.
        final UploadedFile migrationFile = event.getFile();
        if (migrationFile == null) {
            LOGGER.error("onDataUpload() - uploadedFile is null");
            Utilities.addGlobalMessageToContext("file_size_0", SEVERITY_ERROR);
            return;
        }
        if (migrationFile.getSize() == 0) {
            LOGGER.error("onDataUpload() - uploadedFile is null");
            Utilities.addGlobalMessageToContext("file_size_0", SEVERITY_ERROR);
            return;
        }

        // try-with-resources closes the upload stream whether the read succeeds or fails.
        try (InputStream migrationStream = migrationFile.getInputstream()) {
            migrationInput = IOUtils.toByteArray(migrationStream);
            showPasswordDialog = true;
        } catch (IOException e) {
            handleKnownException(LOGGER, e, "Failed to read uploaded bytes");
            Utilities.addGlobalMessageToContext(ERROR_MSG, SEVERITY_ERROR);
        }
    }

    /**
     * Needs bytes from onDataUpload and returns silently without them. A wrong password keeps the
     * bytes and the dialog open for another try. Too many objects, a version mismatch or a license
     * mismatch discard the upload through reset.
     */
    public void onConfirmPassword() {
        LOGGER.debug("onConfirmPassword()");
        if (!checkImport()) {
            return;
        }

        if (migrationInput == null) {
            return;
        }

        try {
            jsonModel = centralExportService.getJsonModelFromMigrationFile(migrationInput, password.toCharArray());
            root = centralExportService.buildTreeFromJson(jsonModel).getRootNodeForImport();
            ImportExportHelper.localizeTree(root.getChildren());
            // cleanUpImports runs before initProgressState, which reads the stored import first.
            // The state falls back to FILE_UPLOADED from the held bytes only when no stored import
            // is returned.
            centralExportService.cleanUpImports();
            initProgressState();
            showPasswordDialog = false;
        } catch (DecryptionException e) {
            handleKnownException(LOGGER, e, "Failed to read uploaded bytes");
            Utilities.addErrorToComponent("centralImportForm:pwd1", "central_import_password_wrong", "central_import_password_wrong", SEVERITY_ERROR);
        } catch (TooManyImportedObjectsException e) {
            handleKnownException(LOGGER, e, "Failed to read uploaded. Too many objects");
            // The exception message is used as the message key, and the maximum count is passed as
            // its single parameter; for example, a limit of 500 becomes the string "500".
            Utilities.addGlobalMessageToContext(e.getMessage(), new String[]{"" + e.getMaxAmount()}, SEVERITY_ERROR);
            reset();
        } catch (ImportVersionNotConsistentException e) {
            handleKnownException(LOGGER, e, "Failed to read uploaded. Wrong version.");
            Utilities.addGlobalMessageToContext(e.getMessage(), SEVERITY_ERROR);
            reset();
        } catch (ImportLicenseNotConsistentException e) {
            handleKnownException(LOGGER, e, "Failed to read uploaded. license mismatch");
            Utilities.addGlobalMessageToContext(e.getMessage(), SEVERITY_ERROR);
            reset();
        }
    }

    /**
     * Drops the upload and closes the password dialog, then recomputes the state, which becomes
     * FILE_NOT_UPLOADED unless a stored import exists. root and jsonModel keep their values.
     */
    void reset() {
        showPasswordDialog = false;
        migrationInput = null;
        initProgressState();
    }

    /**
     * Import needs the import right, must not come from an MTA working in the MTA account, and
     * runs only on the central UI, which is the reverse of the export check.
     */
    boolean checkImport() {
        final boolean hasRight = securityContext.hasImportRight() && !sessionInformation.isMtaWorkingInMtaAccount() && systemProperties.isCentralUI();
        if (!hasRight) {
            securityContext.rejectRequest();
            LOGGER.warn("user does not have permission to execute this functionality");
        }

        return hasRight;
    }

    public void onCancelPassword() {
        LOGGER.debug("onCancelPassword()");
        if (!checkImport()) {
            return;
        }

        reset();
    }


    /**
     * Precondition: root has been built by onConfirmPassword. Without conflicts the message is
     * sent at once and the state is set here to MESSAGE_SENT instead of being read again. A send
     * failure keeps the previous state and shows the general error.
     */
    public void onImport() {
        LOGGER.debug("onImport()");
        if (!checkImport()) {
            return;
        }

        if (hasImportConflict(root.getChildren())) {
            showWarnConflictDialog = true;
        } else {
            try {
                centralExportService.sendImportMessage(root, jsonModel);
                progressState = MESSAGE_SENT;
                progressStateMessage = Utilities.getLocalizedMessage(progressState.getMessage());
            } catch (EncryptionException | MessagingException e) {
                LOGGER.debug(e.getMessage());
                Utilities.addGlobalMessageToContext(ERROR_MSG, SEVERITY_ERROR);
            }
        }
    }

    /**
     * A depth-first search that stops at the first node whose type contains "_conflicted"
     * anywhere, so a type such as "profile_conflicted" counts, and an empty list gives false.
     * Example: for children [A, B] where B has a conflicted child C, A and its whole subtree are
     * checked first, then B, then C returns true.
     */
    boolean hasImportConflict(List<TreeNode> children) {
        for (TreeNode n : children) {
            if (n.getType().contains("_conflicted")) {
                return true;
            }
            if (hasImportConflict(n.getChildren())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the same message as onImport but skips the conflict check. The dialog is closed in
     * finally, so it also closes after a failed send.
     */
    public void onConfirmConflicted() {
        LOGGER.debug("onConfirmConflicted()");
        if (!checkImport()) {
            return;
        }
        try {
            centralExportService.sendImportMessage(root, jsonModel);
            progressState = MESSAGE_SENT;
            progressStateMessage = Utilities.getLocalizedMessage(progressState.getMessage());
        } catch (EncryptionException | MessagingException e) {
            LOGGER.debug(e.getMessage());
            Utilities.addGlobalMessageToContext("error_occurred", SEVERITY_ERROR);
        } finally {
            showWarnConflictDialog = false;
        }
    }

    /**
     * Only closes the warning; root and the state stay ready for another onImport.
     */
    public void onCancelConflicted() {
        LOGGER.debug("onCancelConflicted()");
        if (!checkImport()) {
            return;
        }

        showWarnConflictDialog = false;
    }

    /**
     * Import and preview share one condition: the state is FILE_UPLOADED and the password dialog
     * is closed.
     */
    public boolean isImportAvailable() {
        return !showPasswordDialog
                && FILE_UPLOADED.equals(progressState);
    }

    public boolean isPreviewAvailable() {
        return !showPasswordDialog
                && FILE_UPLOADED.equals(progressState);
    }

    /**
     * A new upload is allowed when nothing is held or the last import is FINISHED or FAILED.
     * FILE_UPLOADED and MESSAGE_SENT hide the upload.
     */
    public boolean isFileUploadAvailable() {
        return FILE_NOT_UPLOADED.equals(progressState)
                || FINISHED.equals(progressState)
                || FAILED.equals(progressState);
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public boolean isShowPasswordDialog() {
        return showPasswordDialog;
    }

    public void setShowPasswordDialog(boolean showPasswordDialog) {
        this.showPasswordDialog = showPasswordDialog;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProgressStateMessage() {
        return progressStateMessage;
    }

    public void setProgressStateMessage(String progressStateMessage) {
        this.progressStateMessage = progressStateMessage;
    }

    public boolean isShowWarnConflictDialog() {
        return showWarnConflictDialog;
    }

    public void setShowWarnConflictDialog(boolean showWarnConflictDialog) {
        this.showWarnConflictDialog = showWarnConflictDialog;
    }

    public CentralImportProgressState getProgressState() {
        return progressState;
    }

    public void setProgressState(CentralImportProgressState progressState) {
        this.progressState = progressState;
    }
}
