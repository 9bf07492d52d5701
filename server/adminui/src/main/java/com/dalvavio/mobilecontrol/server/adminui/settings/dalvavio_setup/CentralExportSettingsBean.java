/*
 * Backs the settings view where a user with export rights packages the current customer's setup
 * into a password-protected export and downloads it later. init loads the export tree from
 * CentralExportService, localizes it, reads the stored export's progress state and caches four
 * customer flags. onExport checks the tree for profile errors and opens either the "not possible"
 * dialog or the password dialog. onConfirmExport checks the password against a fixed policy,
 * derives a key with PBKDF2 and sends the tree with key and salt to the service. getFile streams
 * the stored result, and progressState decides whether export or download is offered.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup;

import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportProgressState;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.commons.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.CentralExportService;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;

/**
 * Backing bean for the central export functions in the settings page
 */
@ViewScoped
@Named("centralExportSettingsBean")
@Interceptors(DebugMethodCallInterceptor.class)
public class CentralExportSettingsBean extends AbstractSettingsBean implements Serializable
{
    /**
     * Fixed id for Java serialization of this Serializable bean; changing it makes earlier
     * serialized instances fail to deserialize.
     */
    @SuppressWarnings("unused")
    private final static long serialVersionUID = -2603791354509486970L;

    private static final Logger LOGGER = Logger.getLogger(CentralExportSettingsBean.class);

    /**
     * Package-visible text written into the download when the current customer has no stored
     * export.
     */
    static final String EXPORT_NOT_AVAILABLE_MSG = "Export not available";

    /**
     * Client id of the first password field, so the weak-password error is shown next to that
     * input.
     */
    private static final String CMP_PWD1 = "dalvavioSettingsForm:dalvavioSetupTabView:pwd1";

    @Inject
    private CentralExportService centralExportService;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private LocaleChanger localeChanger;

    /**
     * Transient, so it is left out of the serialized bean; init fills it, and onExport and
     * onConfirmExport read it.
     */
    private transient TreeNode root;

    private String progressStateMessage;

    /**
     * Snapshot taken by initProgressState; it changes again only when initProgressState or
     * setProgressState runs.
     */
    private CentralExportProgressState progressState;

    private boolean showExportNotPossibleDialog;

    private boolean showExportDialog;

    private String password;

    private String passwordConfirm;

    private boolean exportAllowed;

    /**
     * These three flags and exportAllowed are read once from the customer in init and are only
     * changed later through their setters.
     */
    private boolean afwActive;

    private boolean depActive;

    private boolean vppActive;

    /**
     * super.init runs before the gate, so the base setup happens even when the tab is hidden; in
     * that case root stays null and all four flags stay false.
     */
    @Override
    @PostConstruct
    public void init()
    {
        LOGGER.debug("init()");
        super.init();
        if (!checkShowCentralExportTab(false))
        {
            return;
        }
        root = centralExportService.getExportTreeModel();
        ImportExportHelper.localizeTree(root.getChildren());
        initProgressState();

        // customerProvider comes from AbstractSettingsBean; each flag asks it for the customer
        // again.
        exportAllowed = CustomerUtils.isExportAllowed(customerProvider.get());
        afwActive = CustomerUtils.isAfwConfigured(customerProvider.get());
        depActive = CustomerUtils.isDEPtokenExists(customerProvider.get());
        vppActive = CustomerUtils.isVPPtokenExists(customerProvider.get());
    }

    /**
     * True only outside the central UI, when the MTA is not working in an MTA account and the user
     * holds CENTRAL_MIGRATION_EXPORT; methodCallByUi is passed to the rights check, and every
     * action in this bean passes false.
     */
    public boolean checkShowCentralExportTab(boolean methodCallByUi)
    {
        return !systemProperties.isCentralUI() &&
                !sessionInformation.isMtaWorkingInMtaAccount() &&
                SecurityUtilities.hasUserSufficientRights("CENTRAL_MIGRATION_EXPORT", methodCallByUi);
    }

    /**
     * With no stored export the state is NOT_STARTED, so a customer who never exported can start
     * one but cannot download.
     */
    public void initProgressState()
    {
        Optional<CentralExport> export = centralExportService.getExportForCurrentCustomer();
        if (export.isPresent())
        {
            progressState = export.get().getProgressState();
        }
        else
        {
            progressState = CentralExportProgressState.NOT_STARTED;
        }

        // Only a stored FINISHED export gets the detailed text that ImportExportHelper builds from
        // the export record; every other state shows the plain localized text of its message key.
        if (CentralExportProgressState.FINISHED.equals(progressState) && export.isPresent())
        {
            progressStateMessage = ImportExportHelper.getFinishedMessage(export.get(), CentralExportProgressState.FINISHED.getMessage(), localeChanger);
        }
        else
        {
            progressStateMessage = Utilities.getLocalizedMessage(progressState.getMessage());
        }
    }

    public void onExport()
    {
        LOGGER.debug("onExport()");
        if (!checkShowCentralExportTab(false))
        {
            return;
        }
        // The service returns a non-null string when some node carries a profile error type; that
        // blocks the export dialog.
        String exportError = centralExportService.treeContainsNodeWithProfileErrorType(root.getChildren());
        if (exportError != null)
        {
            showExportNotPossibleDialog = true;
        }
        else
        {
            showExportDialog = true;
        }
    }

    public void onCloseExportNotPossibleDialog()
    {
        LOGGER.debug("onCloseExportNotPossibleUnassignedAppGroupsDialog()");
        showExportNotPossibleDialog = false;
    }

    /**
     * Every action repeats the gate check, because a view action can be invoked even when the tab
     * is not rendered.
     */
    public void onConfirmExport()
    {
        LOGGER.debug("onConfirmExport()");
        if (!checkShowCentralExportTab(false))
        {
            return;
        }
        byte[] key = null;
        byte[] salt = null;
        try
        {
            // The complexity check needs a Customer, so a new one carries just the export policy:
            // length 8, at least one digit and at least one letter.
            Customer fakeCustomer = new Customer();
            fakeCustomer.setProperty("pwdpolicy.minLength", "8");
            fakeCustomer.setProperty("pwdpolicy.minDigits", "1");
            fakeCustomer.setProperty("pwdpolicy.minLetters", "1");
            // in case pwd is not okay a PasswordTooWeakException will be thrown
            UserPasswordUtils.checkPasswordComplexity(password, fakeCustomer, null, false);
            // A fresh 32-byte salt per export, so the same password gives a different key each
            // time.
            SecureRandom sr = new SecureRandom();
            salt = new byte[32];
            sr.nextBytes(salt);

            // 100000 PBKDF2 iterations; the derived key and the salt both go to the service along
            // with the selected tree.
            key = UserPasswordUtils.calculatePBKDF2Hash(password.toCharArray(), salt, 100000);
            centralExportService.sendExportMessage(root, key, salt);
            // The dialog closes only after the message is sent; on either caught exception it
            // stays open so the user can retry.
            showExportDialog = false;
        }
        catch (PasswordTooWeakException e)
        {
            LOGGER.debug(e.getMessage());
            Utilities.addErrorToComponent(CMP_PWD1, "central_export_confirm_dialog_password_too_weak", FacesMessage.SEVERITY_ERROR);
            return;
        }
        catch (MessagingException e)
        {
            LOGGER.debug(e.getMessage(), e);
            Utilities.addGlobalMessageToContext("error_occurred", FacesMessage.SEVERITY_ERROR);
            return;
        }
        finally
        {
            // Runs on every path; key is still null when the complexity check throws, and both
            // arrays are null when it throws before the salt is made.
            CommonUtilities.clearByteArrays(key, salt);
        }
    }

    /**
     * Returns null when the gate fails; otherwise it reads the export anew rather than using
     * progressState, so it can serve data that initProgressState has not yet seen.
     */
    public StreamedContent getFile()
    {
        LOGGER.debug("getFile()");
        if (!checkShowCentralExportTab(false))
        {
            return null;
        }
        Optional<CentralExport> centralExport = centralExportService.getExportForCurrentCustomer();
        String content = null;
        if (centralExport.isPresent())
        {
            content = centralExport.get().getExportData();
        }
        else
        {
            content = EXPORT_NOT_AVAILABLE_MSG;
        }
        // Content is encoded as UTF-8 and served as text/plain under a fixed download name.
        ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));

        return new DefaultStreamedContent(bais, "text/plain", "sophosmobile.export");
    }

    public boolean isDownloadAvailable()
    {
        // Download is offered only in FINISHED; a null progressState (hidden tab) gives false.
        return CentralExportProgressState.FINISHED.equals(progressState);
    }

    public boolean isExportAvailable()
    {
        // A new export can start from NOT_STARTED, FAILED, FINISHED or UNKNOWN; any other state,
        // or null, disables it.
        return CentralExportProgressState.NOT_STARTED.equals(progressState) ||
                CentralExportProgressState.FAILED.equals(progressState) ||
                CentralExportProgressState.FINISHED.equals(progressState) ||
                CentralExportProgressState.UNKNOWN.equals(progressState);
    }

    /**
     * Closes the password dialog without the gate check and without sending anything.
     */
    public void onCancelExport()
    {
        showExportDialog = false;
    }

    public TreeNode getRoot()
    {
        return root;
    }

    public String getProgressStateMessage()
    {
        return progressStateMessage;
    }

    public boolean isShowExportDialog()
    {
        return showExportDialog;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPasswordConfirm()
    {
        return passwordConfirm;
    }

    public void setPasswordConfirm(String passwordConfirm)
    {
        this.passwordConfirm = passwordConfirm;
    }

    public boolean isExportAllowed()
    {
        return exportAllowed;
    }

    public void setExportAllowed(boolean exportAllowed)
    {
        this.exportAllowed = exportAllowed;
    }

    public boolean isAfwActive()
    {
        return afwActive;
    }

    public void setAfwActive(boolean afwActive)
    {
        this.afwActive = afwActive;
    }

    public boolean isDepActive()
    {
        return depActive;
    }

    public void setDepActive(boolean depActive)
    {
        this.depActive = depActive;
    }

    public boolean isVppActive()
    {
        return vppActive;
    }

    public void setVppActive(boolean vppActive)
    {
        this.vppActive = vppActive;
    }

    /**
     * Changes what isDownloadAvailable and isExportAvailable return, but leaves
     * progressStateMessage unchanged.
     */
    public void setProgressState(CentralExportProgressState progressState)
    {
        this.progressState = progressState;
    }

    public CentralExportProgressState getProgressState()
    {
        return progressState;
    }

    public boolean isShowExportNotPossibleDialog()
    {
        return showExportNotPossibleDialog;
    }
}
