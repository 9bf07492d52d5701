/*
 * Backs the central UI's import view: the user uploads an export file, unlocks it with a password,
 * previews the resulting tree and starts the import, which a client poller then tracks.
 * onDataUpload keeps the raw bytes and opens the password dialog. onConfirmPassword has
 * CentralExportService decrypt them into a JSON model and build a preview tree, or discards the
 * upload on version, license or size errors. onImport refuses trees with profile errors, asks
 * again when conflicts exist, and otherwise sends the import, clears the bytes and starts the
 * poller. initProgressState derives progressState, its message and stopPoll from the stored import
 * or from whether bytes are held, and every availability check reads that state.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup;

import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportJSON;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralImportProgressState;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.exception.ExceptionConstants;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.CentralExportService;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.ImportLicenseNotConsistentException;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.ImportVersionNotConsistentException;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.TooManyImportedObjectsException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.PrimeFaces;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.UploadedFile;

/**
 * Backing bean for the central import functions in the settings page
 */
@ViewScoped
@Named("centralImportSettingsBean")
@Interceptors(DebugMethodCallInterceptor.class)
public class CentralImportSettingsBean extends AbstractSettingsBean implements Serializable
{
    /**
     * Progress states for which the progress polling stops.
     */
    protected static final List<CentralImportProgressState> STOPPOLL_STATES = Arrays.asList(
            CentralImportProgressState.FAILED,
            CentralImportProgressState.FILE_NOT_UPLOADED,
            CentralImportProgressState.FILE_UPLOADED,
            CentralImportProgressState.FINISHED,
            CentralImportProgressState.UNKNOWN);

    /**
     * Fixed id for Java serialization of this Serializable bean; changing it makes earlier
     * serialized instances fail to deserialize.
     */
    @SuppressWarnings("unused")
    private final static long serialVersionUID = 3283331690036920730L;

    private static final Logger LOGGER = Logger.getLogger(CentralImportSettingsBean.class);

    /**
     * Client id of the import password field, so the wrong-password error appears next to that
     * input.
     */
    private static final String CMP_PWD = "dalvavioSettingsForm:dalvavioSetupTabView:pwdImport";

    @Inject
    private CentralExportService centralExportService;

    @Inject
    private LocaleChanger localeChanger;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private SystemProperties systemProperties;

    /**
     * Runs the client script that starts the import poller widget after an import message is sent.
     */
    @Inject
    protected transient PrimeFaces primeFaces;

    /**
     * Supplies the major.minor version shown when the uploaded file's version does not match.
     */
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    /**
     * The decrypted model from onConfirmPassword, kept until onImport or onConfirmConflicted sends
     * it with the tree; transient, so it is not serialized with the bean.
     */
    private transient CentralExportJSON jsonModel;

    private transient TreeNode root;

    private String password;

    /**
     * Raw uploaded file; with no stored import, non-null means FILE_UPLOADED and null means
     * FILE_NOT_UPLOADED. clearUploadedBytes zeroes it before dropping it.
     */
    private byte[] migrationInput;

    private CentralImportProgressState progressState;

    private String progressStateMessage;

    private boolean showPasswordDialog;

    private boolean showWarnConflictDialog;

    private boolean showImportNotPossibleDialog;

    /**
     * Read by the poller through isStopPoll; recomputed on each initProgressState call.
     */
    protected boolean stopPoll;

    /**
     * Does not call super.init; when the gate fails progressState stays null, so every
     * availability check returns false.
     */
    @Override
    @PostConstruct
    public void init()
    {
        LOGGER.debug("init()");
        if (!checkShowCentralImportTab(false))
        {
            return;
        }

        initProgressState();
    }

    /**
     * A stored import entity takes precedence over the uploaded bytes; only without one does the
     * presence of migrationInput choose between FILE_UPLOADED and FILE_NOT_UPLOADED.
     */
    public void initProgressState()
    {
        LOGGER.debug("initProgressState()");
        if (!checkShowCentralImportTab(false))
        {
            return;
        }
        Optional<CentralImport> importEntity = centralExportService.getImportForCurrentCustomer();
        if (importEntity.isPresent())
        {
            progressState = importEntity.get().getProgressState();
        }
        else if (migrationInput == null)
        {
            progressState = CentralImportProgressState.FILE_NOT_UPLOADED;
        }
        else
        {
            progressState = CentralImportProgressState.FILE_UPLOADED;
        }

        // Only a stored FINISHED import gets the detailed text built from the import record; other
        // states show the localized text of their message key.
        if (CentralImportProgressState.FINISHED.equals(progressState) && importEntity.isPresent())
        {
            progressStateMessage = ImportExportHelper.getFinishedMessage(importEntity.get(), CentralImportProgressState.FINISHED.getMessage(), localeChanger);
        }
        else
        {
            progressStateMessage = Utilities.getLocalizedMessage(progressState.getMessage());
        }

        // Polling stops in the five listed states; a state such as MESSAGE_SENT is not listed, so
        // the poller keeps running.
        stopPoll = STOPPOLL_STATES.contains(progressState);
    }

    /**
     * Leaves progressState untouched; the state moves to FILE_UPLOADED only when a later
     * initProgressState call sees the stored bytes.
     */
    public void onDataUpload(FileUploadEvent event)
    {
        LOGGER.debug("onDataUpload()");
        if (!checkShowCentralImportTab(false))
        {
            return;
        }
        UploadedFile migrationFile = event.getFile();

        // A missing file and an empty file both report the file_size_0 message and keep any
        // earlier upload.
        if (migrationFile == null)
        {
            LOGGER.error("onDataUpload() - uploadedFile is null");
            Utilities.addGlobalMessageToContext("file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }
        if (migrationFile.getSize() == 0)
        {
            LOGGER.error("onDataUpload() - uploadedFile is null");
            Utilities.addGlobalMessageToContext("file_size_0", FacesMessage.SEVERITY_ERROR);
            return;
        }
        try
        {
            // The whole file is read into memory before the password dialog opens, and it replaces
            // any bytes from an earlier upload.
            migrationInput = IOUtils.toByteArray(migrationFile.getInputstream());
            showPasswordDialog = true;
        }
        catch (IOException e)
        {
            ExceptionConstants.handleKnownException(LOGGER, e, "Failed to read uploaded bytes");
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Does nothing when no upload is held; the password decrypts migrationInput into jsonModel,
     * and the service then turns that model into the preview tree.
     */
    public void onConfirmPassword()
    {
        LOGGER.debug("onConfirmPassword()");
        if (!checkShowCentralImportTab(false))
        {
            return;
        }
        if (migrationInput == null)
        {
            return;
        }

        try
        {
            jsonModel = centralExportService.getJsonModelFromMigrationFile(migrationInput, password.toCharArray());
            CentralExportService.ImportTreeDTO importTreeDTO = centralExportService.buildTreeFromJson(jsonModel);
            root = importTreeDTO.getRootNodeForImport();
            ImportExportHelper.localizeTree(root.getChildren());
            // Runs after the tree is built and before the state is recomputed, so
            // initProgressState sees whatever stored import the cleanup leaves.
            centralExportService.cleanUpImports();
            // On success the state is recomputed, giving FILE_UPLOADED while the bytes are still
            // held and no import is stored; otherwise the DTO's error state is shown directly and
            // stopPoll is not recomputed.
            if (importTreeDTO.isImportSuccess())
            {
                initProgressState();
            }
            else
            {
                progressState = importTreeDTO.getErrorState();
                progressStateMessage = Utilities.getLocalizedMessage(progressState.getMessage());
            }
            showPasswordDialog = false;
        }
        catch (DecryptionException e)
        {
            ExceptionConstants.handleKnownException(LOGGER, e, "Failed to read uploaded bytes");
            Utilities.addErrorToComponent(CMP_PWD, "central_import_password_wrong", FacesMessage.SEVERITY_ERROR);
        }
        catch (TooManyImportedObjectsException e)
        {
            ExceptionConstants.handleKnownException(LOGGER, e, "Failed to read uploaded. Too many objects");
            Utilities.addGlobalMessageToContext(e.getMessage(), new String[]{String.valueOf(e.getMaxAmount())}, FacesMessage.SEVERITY_ERROR);
            reset();
        }
        catch (ImportVersionNotConsistentException e)
        {
            ExceptionConstants.handleKnownException(LOGGER, e, "Failed to read uploaded. Wrong version.");
            Utilities.addGlobalMessageToContext(e.getMessage(), new String[]{mdmSystemConfiguration.getSmcVersionMajorMinor()}, FacesMessage.SEVERITY_ERROR);
            reset();
        }
        catch (ImportLicenseNotConsistentException e)
        {
            ExceptionConstants.handleKnownException(LOGGER, e, "Failed to read uploaded. license mismatch");
            Utilities.addGlobalMessageToContext(e.getMessage(), FacesMessage.SEVERITY_ERROR);
            reset();
        }
    }

    /**
     * Closes the password dialog, zeroes and drops the bytes, and recomputes the state, which
     * becomes FILE_NOT_UPLOADED unless an import is stored.
     */
    void reset()
    {
        showPasswordDialog = false;
        clearUploadedBytes();
        initProgressState();
    }

    /**
     * The reverse of the export gate on the UI flag: true only in the central UI, when the MTA is
     * not working in an MTA account and the user holds CENTRAL_MIGRATION_IMPORT.
     */
    public boolean checkShowCentralImportTab(boolean methodCallByUi)
    {
        return systemProperties.isCentralUI() &&
                !sessionInformation.isMtaWorkingInMtaAccount() &&
                SecurityUtilities.hasUserSufficientRights("CENTRAL_MIGRATION_IMPORT", methodCallByUi);
    }

    public void onCancelPassword()
    {
        LOGGER.debug("onCancelPassword()");
        if (!checkShowCentralImportTab(false))
        {
            return;
        }
        reset();
    }

    /**
     * Zeroes the array before dropping the reference, so the file content does not stay in that
     * array; it can be called when nothing is held.
     */
    void clearUploadedBytes()
    {
        if (migrationInput != null)
        {
            Arrays.fill(migrationInput, (byte) 0x00);
        }
        migrationInput = null;
    }

    /**
     * Checks run in a fixed order: profile errors block the import outright, conflicts need the
     * user to confirm, and only a clean tree is sent at once.
     */
    public void onImport()
    {
        LOGGER.debug("onImport()");
        if (!checkShowCentralImportTab(false))
        {
            return;
        }
        String error = centralExportService.treeContainsNodeWithProfileErrorType(root.getChildren());
        if (error != null)
        {
            showImportNotPossibleDialog = true;
        }
        else if (hasImportConflict(root.getChildren()))
        {
            showWarnConflictDialog = true;
        }
        else
        {
            try
            {
                centralExportService.sendImportMessage(root, jsonModel);
                // Bytes are cleared before initProgressState, so the state comes from the stored
                // import or falls back to FILE_NOT_UPLOADED; on a send failure the bytes stay for
                // a retry.
                clearUploadedBytes();
                initProgressState();
                primeFaces.executeScript("PF('importPollerVar').start()");
            }
            catch (EncryptionException | MessagingException e)
            {
                LOGGER.debug(e.getMessage(), e);
                Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            }
        }
    }

    public void onCloseImportNotPossibleDialog()
    {
        LOGGER.debug("onCloseImportNotPossibleDialog()");

        showImportNotPossibleDialog = false;
    }

    /**
     * Depth-first search returning at the first node whose type contains "_conflicted" anywhere; a
     * type such as x_conflicted at any depth counts, and an empty list gives false.
     */
    boolean hasImportConflict(List<TreeNode> children)
    {
        for (TreeNode treeNode : children)
        {
            if (treeNode.getType().contains("_conflicted"))
            {
                return true;
            }
            if (hasImportConflict(treeNode.getChildren()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the tree even though it has conflicts; it sets MESSAGE_SENT, then initProgressState
     * recomputes state, message and stopPoll from the stored import or, with the bytes cleared, as
     * FILE_NOT_UPLOADED.
     */
    public void onConfirmConflicted()
    {
        LOGGER.debug("onConfirmConflicted()");
        if (!checkShowCentralImportTab(false))
        {
            return;
        }
        try
        {
            centralExportService.sendImportMessage(root, jsonModel);
            progressState = CentralImportProgressState.MESSAGE_SENT;
            progressStateMessage = Utilities.getLocalizedMessage(progressState.getMessage());
            clearUploadedBytes();
            initProgressState();
            primeFaces.executeScript("PF('importPollerVar').start()");
        }
        catch (EncryptionException | MessagingException e)
        {
            LOGGER.debug(e.getMessage(), e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
        }
        finally
        {
            // The conflict dialog closes whether or not the send succeeded.
            showWarnConflictDialog = false;
        }
    }

    public void onCancelConflicted()
    {
        LOGGER.debug("onCancelConflicted()");
        if (!checkShowCentralImportTab(false))
        {
            return;
        }
        showWarnConflictDialog = false;
    }

    public boolean isImportAvailable()
    {
        // Import needs an unlocked upload: state FILE_UPLOADED and no password dialog open.
        return !showPasswordDialog && CentralImportProgressState.FILE_UPLOADED.equals(progressState);
    }

    public boolean isPreviewAvailable()
    {
        // Preview also stays available in FAILED_TO_RESOLVE_USER_GROUPS, so the tree can still be
        // inspected after that failure.
        return !showPasswordDialog && (CentralImportProgressState.FILE_UPLOADED.equals(progressState) ||
                CentralImportProgressState.FAILED_TO_RESOLVE_USER_GROUPS.equals(progressState));
    }

    public boolean isFileUploadAvailable()
    {
        // A new upload is allowed before any upload and after an import has finished or failed,
        // but not while a file is held or an import is running.
        return (CentralImportProgressState.FILE_NOT_UPLOADED.equals(progressState) ||
                CentralImportProgressState.FINISHED.equals(progressState) ||
                CentralImportProgressState.FAILED.equals(progressState) ||
                CentralImportProgressState.FAILED_TO_RESOLVE_USER_GROUPS.equals(progressState));
    }

    /**
     * Only the user-group resolution failure is shown with highlighted state text.
     */
    public boolean isHighlightStateText()
    {
        return CentralImportProgressState.FAILED_TO_RESOLVE_USER_GROUPS.equals(progressState);
    }

    public TreeNode getRoot()
    {
        return root;
    }

    public void setRoot(TreeNode root)
    {
        this.root = root;
    }

    public boolean isShowPasswordDialog()
    {
        return showPasswordDialog;
    }

    public void setShowPasswordDialog(boolean showPasswordDialog)
    {
        this.showPasswordDialog = showPasswordDialog;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getProgressStateMessage()
    {
        return progressStateMessage;
    }

    public void setProgressStateMessage(String progressStateMessage)
    {
        this.progressStateMessage = progressStateMessage;
    }

    public boolean isShowWarnConflictDialog()
    {
        return showWarnConflictDialog;
    }

    public void setShowWarnConflictDialog(boolean showWarnConflictDialog)
    {
        this.showWarnConflictDialog = showWarnConflictDialog;
    }

    public CentralImportProgressState getProgressState()
    {
        return progressState;
    }

    public void setProgressState(CentralImportProgressState progressState)
    {
        this.progressState = progressState;
    }

    /**
     * True in any of the STOPPOLL_STATES at the last initProgressState call; onConfirmPassword's
     * error branch leaves it unchanged.
     */
    public boolean isStopPoll()
    {
        return stopPoll;
    }

    public boolean isShowImportNotPossibleDialog()
    {
        return showImportNotPossibleDialog;
    }
}
