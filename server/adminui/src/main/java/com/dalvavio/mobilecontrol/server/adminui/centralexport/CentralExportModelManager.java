/*
 * Backs the export page for one customer's settings. It checks that the caller may export, loads
 * the current customer and the tree of exportable items, and tracks the state of any stored
 * export. onExport opens a password dialog, and onConfirmExport derives a key from that password
 * and passes it, the salt and the tree to the export service as a message. When the stored export
 * reaches FINISHED, getFile streams its data as a download. Each action repeats checkExport
 * because the view-scoped bean serves several requests.
 */
package com.dalvavio.mobilecontrol.server.adminui.centralexport;

import com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup.ImportExportHelper;
import com.dalvavio.mobilecontrol.server.adminui.locale.LocaleChanger;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExport;
import com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportProgressState;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.exception.MessagingException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.commons.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.properties.SystemProperties;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.centralexport.CentralExportService;
import com.dalvavio.mobilecontrol.server.session.service.customer.CustomerService;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.interceptor.Interceptors;

import org.jboss.logging.Logger;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;

import static com.dalvavio.mobilecontrol.server.adminui.util.Utilities.navigateToPage;
import static com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportProgressState.FAILED;
import static com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportProgressState.FINISHED;
import static com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportProgressState.NOT_STARTED;
import static com.dalvavio.mobilecontrol.server.commons.centralexport.CentralExportProgressState.UNKNOWN;
import static com.dalvavio.mobilecontrol.server.commons.customer.Customer.MTA_CUSTOMER_ID;
import static javax.faces.application.FacesMessage.SEVERITY_ERROR;

@ViewScoped
@Named
@Interceptors(DebugMethodCallInterceptor.class)
public class CentralExportModelManager implements Serializable {

    private static final long serialVersionUID = -2603791354509486970L;

    private static final Logger LOGGER = Logger.getLogger(CentralExportModelManager.class);


    /**
     * Written into the download in place of export data when no stored export exists for the
     * current customer.
     */
    static final String EXPORT_NOT_AVAILABLE_MSG = "Export not available";

    @Inject
    private CentralExportService centralExportService;

    @Inject
    private CentralExportImportSecurityContext securityContext;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private SystemProperties systemProperties;

    @Inject
    private CustomerService customerService;

    @Inject
    private LocaleChanger localeChanger;

    /**
     * Customer for which the current export should run
     */
    private Customer customer;

    /**
     * Tree of exportable items from the service, localized in init; this same tree is sent with
     * the export message.
     */
    private TreeNode root;

    private String progressStateMessage;

    /**
     * Set by initProgressState and read by isDownloadAvailable and isExportAvailable to decide
     * which actions the page offers.
     */
    private CentralExportProgressState progressState;

    private boolean showExportDialog;

    /**
     * Bound to the export dialog and read only by onConfirmExport to derive the key.
     */
    private String password;

    private String passwordConfirm;

    /**
     * These flags are computed from the customer in init for the view; they stay false when init
     * returns early.
     */
    private boolean exportAllowed;

    private boolean afwActive;

    private boolean depActive;

    private boolean vppActive;

    @PostConstruct
    public void init() {
        LOGGER.debug("init()");

        if (!checkExport()) {
            return;
        }

        try {
            customer = customerService.get(sessionInformation.getCurrentCustomerId(), Customer_.customerProperties);
        } catch (ObjectNotFoundException ex) {
            LOGGER.error(String.format("%s: %s", "could not find customer with id " + sessionInformation.getCurrentCustomerId(), ex.getMessage()));
            LOGGER.debug("Stacktrace of caught error", ex);

            Utilities.addGlobalMessageToContext("could_not_find", SEVERITY_ERROR);

            // An MTA account is switched back to the MTA customer and keeps its session. Any other
            // user is sent to the start page and the session is invalidated.
            if (sessionInformation.isMtaAccount()) {
                sessionInformation.refreshCurrentCustomer(MTA_CUSTOMER_ID);
                navigateToPage("/content/index.xhtml");
            } else {
                navigateToPage("/content/index.xhtml");
                FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            }
            return;
        } catch (PersistenceOperationException e) {
            LOGGER.error("could not find customer with id " + sessionInformation.getCurrentCustomerId() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", SEVERITY_ERROR);
            return;
        }

        root = centralExportService.getExportTreeModel();
        ImportExportHelper.localizeTree(root.getChildren());

        initProgressState();
        exportAllowed = CustomerUtils.isExportAllowed(customer);

        afwActive = CustomerUtils.isAfwConfigured(customer);
        depActive = CustomerUtils.isDEPtokenExists(customer);
        vppActive = CustomerUtils.isVPPtokenExists(customer);
    }

    /**
     * Export needs the export right, must not come from an MTA working in the MTA account, and is
     * only offered when the instance is not the central UI, which is the reverse of the import
     * check. A failed check rejects the request through the security context and logs a warning.
     */
    boolean checkExport() {
        final boolean hasRight = securityContext.hasExportRight() && !sessionInformation.isMtaWorkingInMtaAccount() && !systemProperties.isCentralUI();
        if (!hasRight) {
            securityContext.rejectRequest();
            LOGGER.warn("user does not have permission to execute this functionality");
        }

        return hasRight;

    }

    /**
     * With no stored export the state is NOT_STARTED. Only a FINISHED state builds its message
     * from the export entity. export.get() there is reached only when an export was found, because
     * the absent case always gives NOT_STARTED.
     */
    public void initProgressState() {

        Optional<CentralExport> export = centralExportService.getExportForCurrentCustomer();
        if (export.isPresent()) {
            progressState = export.get().getProgressState();
        } else {
            progressState = NOT_STARTED;
        }

        if (FINISHED.equals(progressState)) {
            progressStateMessage = ImportExportHelper.getFinishedMessage(export.get(), FINISHED.getMessage(), localeChanger);
        } else {
            progressStateMessage = Utilities.getLocalizedMessage(progressState.getMessage());
        }
    }

    /**
     * Only opens the dialog; nothing is sent until onConfirmExport.
     */
    public void onExport() {
        LOGGER.debug("onExport()");
        if (!checkExport()) {
            return;
        }

        showExportDialog = true;
    }

    /**
     * Returns a redirect to the export page on success, on a failed rights check and on a
     * messaging error. On a weak password it returns an empty outcome and leaves showExportDialog
     * true, with the error attached to the first password field.
     */
    public String onConfirmExport() {
        LOGGER.debug("onConfirmExport()");
        if (!checkExport()) {
            return "/content/centralexport/centralexport.xhtml?faces-redirect=true";
        }

        byte[] key = null;
        byte[] salt = null;
        try {
            // A throwaway customer carries a fixed policy for the export password: at least 8
            // characters, 1 digit and 1 letter. The real customer's policy is not passed in.
            final Customer fakeCustomer = new Customer();
            fakeCustomer.setProperty("pwdpolicy.minLength", "8");
            fakeCustomer.setProperty("pwdpolicy.minDigits", "1");
            fakeCustomer.setProperty("pwdpolicy.minLetters", "1");

            // check password complexity
            UserPasswordUtils.checkPasswordComplexity(password, fakeCustomer, null, false);

            // Each export gets a fresh 32-byte random salt. The key is a PBKDF2 hash of the
            // password with 100000 iterations, and the salt is sent alongside it.
            final SecureRandom sr = new SecureRandom();
            salt = new byte[32];
            sr.nextBytes(salt);

            key = UserPasswordUtils.calculatePBKDF2Hash(password.toCharArray(), salt, 100000);

            // The service must use or copy key and salt before it returns, because the finally
            // block overwrites the arrays with zeros.
            centralExportService.sendExportMessage(root, key, salt);

            // Reached only when sending succeeded, so the dialog closes only in that case.
            showExportDialog = false;
        } catch (PasswordTooWeakException e) {
            Utilities.addErrorToComponent("centralExportForm:pwd1", "central_export_confirm_dialog_password_too_weak", "central_export_confirm_dialog_password_too_weak", SEVERITY_ERROR);
            return "";
        } catch (MessagingException e) {
            LOGGER.debug(e.getMessage());
            Utilities.addGlobalMessageToContext("general_error", SEVERITY_ERROR);
            return "/content/centralexport/centralexport.xhtml?faces-redirect=true";
        } finally {
            // The derived key is zeroed in finally, both when sending succeeded and when it threw.
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            if (key != null) {
                Arrays.fill(salt, (byte) 0);
            }
        }

        return "/content/centralexport/centralexport.xhtml?faces-redirect=true";
    }

    /**
     * Reads the stored export again instead of relying on progressState. It encodes the text as
     * UTF-8 into a plain-text download; with no export, the file holds EXPORT_NOT_AVAILABLE_MSG. A
     * failed rights check returns null instead of content.
     */
    public StreamedContent getFile() {
        LOGGER.debug("getFile()");
        if (!checkExport()) {
            return null;
        }

        Optional<CentralExport> centralExport = centralExportService.getExportForCurrentCustomer();
        String content = null;

        if (centralExport.isPresent()) {
            content = centralExport.get().getExportData();
        } else {
            content = EXPORT_NOT_AVAILABLE_MSG;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        return new DefaultStreamedContent(bais, "text/plain", "sophosmobile.export");
    }

    /**
     * A download is offered only for a FINISHED export.
     */
    public boolean isDownloadAvailable() {
        return FINISHED.equals(progressState);
    }

    /**
     * A new export can start from NOT_STARTED, FAILED, FINISHED or UNKNOWN; any other state hides
     * the action.
     */
    public boolean isExportAvailable() {
        return NOT_STARTED.equals(progressState)
                || FAILED.equals(progressState)
                || FINISHED.equals(progressState)
                || UNKNOWN.equals(progressState);
    }

    /**
     * Closes the dialog without a rights check and leaves the password fields as they were.
     */
    public void onCancelExport() {
        showExportDialog = false;
    }

    public TreeNode getRoot() {
        return root;
    }

    public String getProgressStateMessage() {
        return progressStateMessage;
    }

    public boolean isShowExportDialog() {
        return showExportDialog;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }

    public boolean isExportAllowed() {
        return exportAllowed;
    }

    public void setExportAllowed(boolean exportAllowed) {
        this.exportAllowed = exportAllowed;
    }

    public boolean isAfwActive() {
        return afwActive;
    }

    public void setAfwActive(boolean afwActive) {
        this.afwActive = afwActive;
    }

    public boolean isDepActive() {
        return depActive;
    }

    public void setDepActive(boolean depActive) {
        this.depActive = depActive;
    }

    public boolean isVppActive() {
        return vppActive;
    }

    public void setVppActive(boolean vppActive) {
        this.vppActive = vppActive;
    }

    public void setProgressState(CentralExportProgressState progressState) {
        this.progressState = progressState;
    }

    public CentralExportProgressState getProgressState() {
        return progressState;
    }

}
