/*
 * Backs a page that links the user being edited to an Apple VPP account, invites or retires that
 * account, and assigns or revokes app licenses for it. pollVppLicenseData loads the VPP record
 * once per bean through the service caches, and loadAppleVppLicenseList turns the supported apps
 * into selectable rows marked by the licenses the user already holds. onSubmit then compares each
 * row's checkbox with that snapshot and asks the service to associate or disassociate single
 * licenses. Each action reports through global Faces messages and boolean flags that the page
 * reads for dialogs, the spinner and the disabled state. Actions either return "" to stay on the
 * page or redirect to the same view.
 */
package com.dalvavio.mobilecontrol.server.adminui.applevpp;

import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.applevpp.AppleVppService;
import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vpplicense.VppLicense;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.applevpp.json.AssociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.DisassociationType;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.ManageLicenseResult;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.managedobject.app.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.jboss.logging.Logger;

/**
 * Named so the page can reach it through EL as appleVppUserManager. As a view-scoped bean it keeps
 * this state across postbacks of one view, which is why it is Serializable.
 */
@Named("appleVppUserManager")
@ViewScoped
public class AppleVppUserManager implements Serializable {

    private static final long serialVersionUID = -3020004755151749626L;


    @Inject
    protected SessionInformation sessionInformation;

    @Inject
    private Logger logger;

    @Inject
    protected CustomerService customerService;

    @Inject
    private AppleVppService appleVppService;

    /**
     * Stays null until a load succeeds, and pollVppLicenseData reloads only while it is null.
     * onDeleteAndRetireVppInvitation sets it back to null after a successful retire.
     */
    protected AppleVppUser appleVppUser;
    protected List<App> appleVppApps;
    /**
     * One row per supported app, built by loadAppleVppLicenseList; onSubmit reads each row's inUse
     * flag.
     */
    protected List<SelectableAppleVppLicense> appleVppLicenses;
    /**
     * AdamIds the user held when the list was last built. onSubmit compares rows against this set
     * but never updates it.
     */
    protected Set<String> userHasLicense;

    /**
     * Page state flags; the action methods set them and the view reads them through the getters
     * below.
     */
    protected boolean hasVppUser;
    protected boolean hasStoken;
    protected boolean hasLdapEmailField;
    protected boolean disabledBecauseOfError;
    protected boolean showInvitationSendConfirmDialog;
    protected boolean showDeleteConfirmDialog;
    protected boolean showInviteUrlDialog;
    protected boolean saveRequired;
    protected boolean showVppLoadingSpinner;

    protected String countryCode;

    /**
     * Shared by pollVppLicenseData and onSubmit, so a load and a license submit on the same bean
     * do not run at the same time.
     */
    protected Object vppLock;

    /**
     * Runs once per bean. The spinner starts on and stays on until pollVppLicenseData clears it.
     */
    @PostConstruct
    public void init() {
        hasStoken = appleVppService.hasStoken();
        showVppLoadingSpinner = true;
        // Country code comes from a property of the session's customer and is only exposed to the
        // page.
        countryCode = customerService.get(sessionInformation.getCustomerId()).getPropertyValue("apple.vpp.stoken.country");
        vppLock = new Object();
    }

    /**
     * Releases the injected services when the view scope ends.
     */
    @PreDestroy
    private void destroy() {
        customerService.destroy();
        appleVppService.destroy();
    }

    /**
     * Returns true only when the user has both VPP_USER_SHOW and VPP_USER_BROWSE and an s-token
     * exists. For example, SHOW without BROWSE gives false. With methodCallByUi false the request
     * is also rejected. With true it only returns false, so the caller can show its own message.
     */
    public boolean checkPollVppLicenseData(boolean methodCallByUi) {
        //check if the user has sufficient rights for the next actions
        boolean status = false;
        if (SecurityUtilities.hasUserSufficientRights("VPP_USER_SHOW") && SecurityUtilities.hasUserSufficientRights("VPP_USER_BROWSE") && hasStoken) {
            status = true;
        }
        if (!status && !methodCallByUi) {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }


    /**
     * Loads the Apple VPP user and the license data of the current user, unless already loaded.
     */
    public void pollVppLicenseData() {
        // Holds vppLock for the whole load so that onSubmit cannot work on a half-built license
        // list.
        synchronized (this.vppLock) {
            // The load is skipped once a VPP record is held. Every exit before setAppleVppUser
            // leaves the field null, so the next poll tries again. That includes the new-user
            // path, not-found errors and token errors.
            if (appleVppUser == null) {

                if (checkPollVppLicenseData(true)) {
                    //we are fine keep on going
                } else {
                    logger.error("user has insufficient rights. could not start action.");
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    return;
                }

                // Set again here because an earlier poll may have cleared it before returning
                // early.
                showVppLoadingSpinner = true;

                // Decided before any remote call: when VPP is unavailable, the branch at the
                // service calls below is skipped entirely.
                disabledBecauseOfError = !appleVppService.isVppAvailable();

                hasLdapEmailField = appleVppService.hasLdapEmailField();

                showInvitationSendConfirmDialog = false;
                showDeleteConfirmDialog = false;
                showInviteUrlDialog = false;

                saveRequired = false;

                // No management id means the user has not been stored yet. No VPP lookup is
                // possible, so only the save button is enabled.
                if (sessionInformation.getUserManagementId() == null) {
                    //for new users enable save button
                    saveRequired = true;
                } else if (!disabledBecauseOfError && hasStoken) {

                    try {

                        //refresh asset and license cache
                        appleVppService.refreshAssets();
                        // The caches are refreshed before findByUserId and
                        // loadAppleVppLicenseList, both of which read from the service.
                        appleVppService.refreshLicenses();
                        appleVppService.refreshUsers();

                        //try to get VppUser for User
                        setAppleVppUser(appleVppService.findByUserId(sessionInformation.getUserManagementId(), true));

                        // Must follow setAppleVppUser, because the list is built from that
                        // record's licenses.
                        loadAppleVppLicenseList();

                        // A record can exist without a linked VPP user; only a linked one counts
                        // as an existing VPP user.
                        hasVppUser = appleVppUser.getVppUser() != null;
                    } catch (AppleVPPException | ObjectNotFoundException e) {

                        // A missing record and error 9604 are both handled as "no VPP user yet".
                        // The page then offers an invite rather than an error. The finally block
                        // still clears the spinner.
                        if (e instanceof ObjectNotFoundException || (e instanceof AppleVPPException && ((AppleVPPException) e).getErrorCode().getErrorNumber() == 9604)) {
                            logger.debug(e);

                            logger.info("apple vpp user not found");

                            // Set status to VPP invite available.
                            hasVppUser = false;

                            return;
                        }
                        // If error code is 9601 then the servertoken is missing or invalid.
                        else if (e instanceof AppleVPPException && ((AppleVPPException) e).getErrorCode().getErrorNumber() == 9601) {
                            // Each token problem disables the page and shows its own message key.
                            // Any other AppleVPPException code matches no branch, so control
                            // leaves the catch, the finally runs, and the method ends normally.
                            logger.error("The Apple VPP service requires a valid s-token", e);
                            disabledBecauseOfError = true;
                            Utilities.addGlobalMessageToContext("apple_vpp_error_login_required", "apple_vpp_error_login_required", FacesMessage.SEVERITY_ERROR);
                            return;
                        }
                        // If error code is 9622 then the servertoken is an invalid or outdated.
                        else if (e instanceof AppleVPPException && ((AppleVPPException) e).getErrorCode().getErrorNumber() == 9622) {
                            logger.error("The Apple VPP service requires a valid s-token", e);
                            disabledBecauseOfError = true;
                            Utilities.addGlobalMessageToContext("apple_vpp_error_token_invalid", "apple_vpp_error_token_invalid", FacesMessage.SEVERITY_ERROR);
                            return;
                        }
                        // If error code is 9621 then the servertoken is expired.
                        else if (e instanceof AppleVPPException && ((AppleVPPException) e).getErrorCode().getErrorNumber() == 9621) {
                            logger.error("The Apple VPP service requires a valid s-token", e);
                            disabledBecauseOfError = true;
                            Utilities.addGlobalMessageToContext("header_vppStokenExpired", "header_vppStokenExpired", FacesMessage.SEVERITY_ERROR);
                            return;
                        }


                    } catch (PersistenceOperationException e) {

                        // A database failure shows a generic error but does not disable the page.
                        hasVppUser = false;
                        logger.error("there is something wrong with the database", e);

                        Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                        return;

                    } catch (AppleVPPWebserviceInterfaceException e) {

                        hasVppUser = false;
                        // Disables the page without adding a message, so only the disabled state
                        // is visible.
                        disabledBecauseOfError = true;

                        logger.error("There is an error accessing the apple vpp web service", e);

                        //TODO the user needs to be informed
                        return;

                    } finally {
                        // Runs on every exit from the try, including the early returns in the
                        // catch blocks above.
                        showVppLoadingSpinner = false;
                    }
                }

                // Reached on the new-user path and when VPP is disabled or no s-token exists.
                // Those paths never enter the try, so they clear the spinner here.
                showVppLoadingSpinner = false;
            }
        }
    }


    /**
     * Rebuilds both the rows and the snapshot from scratch on each call. With no record, no linked
     * VPP user or no licenses, both stay empty and the page shows no rows. Example: the user holds
     * {111}, and the supported apps are X (adamId 111) and Y (adamId 222). Then X becomes
     * inUse=true and Y becomes inUse=false.
     */
    public void loadAppleVppLicenseList() {
        try {

            this.appleVppApps = appleVppService.getSupportedApps();
            // Assigned before the loop, so a failure inside the loop leaves a partly filled list.
            appleVppLicenses  = new ArrayList<>();

            userHasLicense = new HashSet<>();

            if (appleVppUser != null && appleVppUser.getVppUser() != null && appleVppUser.getVppUser().getLicenses() != null) {

                //build id set of user licenses
                for (VppLicense lic : appleVppUser.getVppUser().getLicenses()) {
                    userHasLicense.add(lic.getAdamId());
                }

                //iterate over available apps and check if user uses the linked licenses
                for (App app : appleVppApps) {
                    SelectableAppleVppLicense lic = new SelectableAppleVppLicense();
                    // The adamId is taken from the app's file URL, and the same value links the
                    // row to the user's licenses and to the asset.
                    String adamId = appleVppService.getAdamIdOrEmptyFromAppLink(app.getFileUrl());

                    lic.setApp(app);
                    lic.setAdamId(adamId);

                    lic.setInUse(userHasLicense.contains(appleVppService.getAdamIdOrEmptyFromAppLink(app.getFileUrl())));

                    // Pricing parameter and irrevocable flag come from the cached asset. onSubmit
                    // passes the first to managedLicenses and uses the second to refuse
                    // revocation.
                    lic.setPricingParam(appleVppService.getAssetByAdamId(adamId).getPricingParam());
                    lic.setIrrevocable(appleVppService.getAssetByAdamId(adamId).isIrrevocable());

                    appleVppLicenses.add(lic);
                }
            }

        } catch (PersistenceOperationException e) {
            logger.error(e);
            // Disables the page rather than showing a message.
            disabledBecauseOfError = true;
        }

    }

    /**
     * Resends to the current VPP record and always stays on the page. The success message appears
     * only when neither exception was thrown.
     */
    public String onResendInvitationBtnClick() {
        try {

            appleVppService.sendInvitationToAppleVppUser(appleVppUser);

        } catch (OperationFailedException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_no_invitation_url", "apple_vpp_error_no_invitation_url", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (MailerException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_sending_single_mail_failed", "apple_vpp_error_sending_single_mail_failed", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        Utilities.addGlobalMessageToContext("apple_vpp_message_save_success", "apple_vpp_message_save_success", FacesMessage.SEVERITY_INFO);
        return "";
    }

    /**
     * Retires the current VPP record. On success it redirects to the same view; on a handled
     * failure it stays on the page.
     */
    public String onDeleteAndRetireVppInvitation() {
        try {
            appleVppService.deleteAndRetire(getAppleVppUser());
            // Skipped whenever deleteAndRetire throws, including the ignored codes 9618 and 9620,
            // which then still reach the success path below.
            setAppleVppUser(null);

        } catch (ConcurrentModificationException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_concurrency_issue", "apple_vpp_error_concurrency_issue", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (AppleVPPException e) {
            if (e.getErrorCode().getErrorNumber() == 9601) {
                logger.error("The Apple VPP service requires a valid s-token", e);
                // Clearing hasStoken makes checkPollVppLicenseData return false from now on for
                // this bean.
                hasStoken = false;
                Utilities.addGlobalMessageToContext("apple_vpp_error_login_required", "apple_vpp_error_login_required", FacesMessage.SEVERITY_ERROR);
                return "";
            } else if (e.getErrorCode().getErrorNumber() == 9622) {
                logger.error("The Apple VPP service requires a valid s-token", e);
                hasStoken = false;
                Utilities.addGlobalMessageToContext("apple_vpp_error_token_invalid", "apple_vpp_error_token_invalid", FacesMessage.SEVERITY_ERROR);
                return "";
            } else if (e.getErrorCode().getErrorNumber() == 9618) {
                //registered username or email must be obtained
                logger.debug(e);
                //errror will be ignored to be able to move on
            } else if (e.getErrorCode().getErrorNumber() == 9620) {
                //email is unknown to apple vpp server
                logger.debug(e); //TODO check if message needs to be shown
                //errror will be ignored to be able to move on
            } else {
                // Any code not handled above stops the delete with a generic client error.
                logger.error("Failed retiring vpp user: " + e.getErrorCode() + " " + e.getMessage());
                Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
                return "";
            }
        } catch (AppleVPPWebserviceInterfaceException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        // Also runs for the ignored codes 9618 and 9620, so the page treats the user as having no
        // VPP account afterwards.
        hasVppUser = false;

        showDeleteConfirmDialog = false;

        Utilities.addGlobalMessageToContext("apple_vpp_message_delete_success", "apple_vpp_message_delete_success", FacesMessage.SEVERITY_INFO);
        // Redirects to the current view id so the page is requested again by a fresh GET.
        return FacesContext.getCurrentInstance().getViewRoot().getViewId() + "?faces-redirect=true";
    }

    /**
     * Only opens the confirmation dialog; onDeleteAndRetireVppInvitation does the work.
     */
    public String onDeleteBtnClick() {
        showDeleteConfirmDialog = true;
        return "";
    }

    /**
     * Only opens the confirmation dialog; onCreateAndSendSingleVppInvitation does the work.
     */
    public String onInviteBtnClick() {
        showInvitationSendConfirmDialog = true;
        return "";
    }


    /**
     * Works in three stages: create the local record, save and register it, then mail the
     * invitation. A failure in the first two stops at once. After the first stage succeeds,
     * appleVppUser already holds the new record, even if a later stage fails.
     */
    public String onCreateAndSendSingleVppInvitation() {
        try {
            setAppleVppUser(appleVppService.create(sessionInformation.getUserManagementId()));
        } catch (PersistenceOperationException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException | NonUniqueException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_create_concurrency_issue", "apple_vpp_error_create_concurrency_issue", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (OperationFailedException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_no_user", "apple_vpp_error_no_user", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        try {
            appleVppService.saveAndRegister(appleVppUser);
        } catch (ConcurrentModificationException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_create_concurrency_issue", "apple_vpp_error_create_concurrency_issue", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (AppleVPPWebserviceInterfaceException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (AppleVPPException e) {
            // 9601 and 9622 clear hasStoken; 9621 only shows the expired message. Any other code
            // returns with no message.
            if (e.getErrorCode().getErrorNumber() == 9601) {
                logger.error("The Apple VPP service requires a valid s-token", e);
                hasStoken = false;
                showInvitationSendConfirmDialog = false;
                Utilities.addGlobalMessageToContext("apple_vpp_error_login_required", "apple_vpp_error_login_required", FacesMessage.SEVERITY_ERROR);
            } else if (e.getErrorCode().getErrorNumber() == 9622) {
                logger.error("The Apple VPP service requires a valid s-token", e);
                hasStoken = false;
                showInvitationSendConfirmDialog = false;
                Utilities.addGlobalMessageToContext("apple_vpp_error_token_invalid", "apple_vpp_error_token_invalid", FacesMessage.SEVERITY_ERROR);
            } else if (e.getErrorCode().getErrorNumber() == 9621) {
                logger.error("The Apple VPP service requires a valid s-token", e);
                showInvitationSendConfirmDialog = false;
                Utilities.addGlobalMessageToContext("header_vppStokenExpired", "header_vppStokenExpired", FacesMessage.SEVERITY_ERROR);
            }

            return "";
        }

        try {

            appleVppService.sendInvitationToAppleVppUser(getAppleVppUser());

        } catch (OperationFailedException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_no_invitation_url", "apple_vpp_error_no_invitation_url", FacesMessage.SEVERITY_ERROR);
            showInvitationSendConfirmDialog = false;
            return "";
        } catch (MailerException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_sending_single_mail_failed", "apple_vpp_error_sending_single_mail_failed", FacesMessage.SEVERITY_ERROR);
        }

        // The record is now registered, so the license list is rebuilt from it before redirecting.
        hasVppUser = true;
        showInvitationSendConfirmDialog = false;
        loadAppleVppLicenseList();

        Utilities.addGlobalMessageToContext("apple_vpp_message_save_success", "apple_vpp_message_save_success", FacesMessage.SEVERITY_INFO);
        return FacesContext.getCurrentInstance().getViewRoot().getViewId() + "?faces-redirect=true";
    }


    /**
     * ensures the user is assigned to required licenses and revoke licenses which has to be revoked.
     */
    public String onSubmit() {
        // For each row: assign when it is checked but not in the snapshot; revoke when it is
        // unchecked, in the snapshot and not irrevocable. Example: row 111 is checked and the
        // snapshot is {} → assign. Row 222 is unchecked, the snapshot holds {222} and it is
        // revocable → revoke. If 222 is irrevocable, nothing is sent.
        synchronized (this.vppLock) {
            for (SelectableAppleVppLicense appleVppLicense : appleVppLicenses) {

                //assign
                if (appleVppLicense.isInUse() && !userHasLicense.contains(appleVppLicense.getAdamId())) {

                    try {
                        // One request per license for the single client user id. Only the first
                        // result is inspected.
                        final List<ManageLicenseResult> resultList = appleVppService.managedLicenses(
                                appleVppLicense.getAdamId(),
                                appleVppLicense.getPricingParam(),
                                AssociationType.CLIENT_USER_ID_STR,
                                DisassociationType.NONE,
                                Arrays.asList(new String[]{appleVppUser.getClientUserIdStr()}),
                                null
                        );

                        //User does not exist or has already been retired
                        if (!resultList.isEmpty() && resultList.get(0).getErrorCode() != 0) {

                            // Any of these four codes marks the VPP user as missing and ends the
                            // whole submit. Later rows and the license refresh are skipped.
                            if (resultList.get(0).getErrorCode() == 9604
                                    || resultList.get(0).getErrorCode() == 9618
                                    || resultList.get(0).getErrorCode() == 9620
                                    || resultList.get(0).getErrorCode() == 9609) {
                                hasVppUser = false;

                                //registered username or email must be obtained
                                logger.error("Registred user not found");

                                Utilities.addGlobalMessageToContext("apple_vpp_error_apple_vpp_user_not_found", "apple_vpp_error_apple_vpp_user_not_found", FacesMessage.SEVERITY_ERROR);
                                return "";

                            } else if (resultList.get(0).getErrorCode() == 9602) {
                                logger.error("There is no free license");

                                // Lack of a free license affects only this app. The app name goes
                                // into the message, and the loop moves on to the next row.
                                Utilities.addGlobalMessageToContext("apple_vpp_error_license_none_free_for_app", "apple_vpp_error_license_none_free_for_app", new String[]{appleVppLicense.getApp().getName()}, FacesMessage.SEVERITY_ERROR);
                                continue;
                            } else if (resultList.get(0).getErrorCode() == 9616) {
                                logger.info("license already assigned");
                            }

                            // Any other non-zero code, 9616 included, is skipped silently for this
                            // row. An empty or zero result also falls through, and the revoke test
                            // below cannot match a checked row.
                            continue;
                        }
                    } catch (AppleVPPWebserviceInterfaceException | AppleVPPException e) {
                        // A transport or service exception ends the submit. Rows already processed
                        // keep their changes, and the licenses are not refreshed.
                        logger.error(e);
                        Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
                        return "";
                    }
                }


                //disassociate
                if (!appleVppLicense.isInUse() && userHasLicense.contains(appleVppLicense.getAdamId()) && !appleVppLicense.isIrrevocable()) {

                    try {
                        final List<ManageLicenseResult> resultList = appleVppService.managedLicenses(
                                appleVppLicense.getAdamId(),
                                appleVppLicense.getPricingParam(),
                                AssociationType.NONE,
                                DisassociationType.CLIENT_USER_ID_STR,
                                null,
                                Arrays.asList(new String[]{appleVppUser.getClientUserIdStr()})
                        );

                        //User does not exist or has already been retired
                        if (!resultList.isEmpty() && resultList.get(0).getErrorCode() != 0) {


                            // Same four codes as for assignment: the VPP user is treated as
                            // missing, and the submit ends.
                            if (resultList.get(0).getErrorCode() == 9604
                                    || resultList.get(0).getErrorCode() == 9618
                                    || resultList.get(0).getErrorCode() == 9620
                                    || resultList.get(0).getErrorCode() == 9609) {

                                //registered username or email must be obtained
                                logger.error("Registred user not found");
                                hasVppUser = false;

                                Utilities.addGlobalMessageToContext("apple_vpp_error_apple_vpp_user_not_found", "apple_vpp_error_apple_vpp_user_not_found", FacesMessage.SEVERITY_ERROR);
                                return "";


                            }

                            //not allowed to disassociate this license
                            else if (resultList.get(0).getErrorCode() == 9607) {
                                // Ends the submit, so later rows are not processed.
                                logger.error("License is unassignable");

                                Utilities.addGlobalMessageToContext("apple_vpp_error_license_not_unassignable", "apple_vpp_error_license_not_unassignable", FacesMessage.SEVERITY_ERROR);
                                return "";
                            }

                            //user does not have the license to be revoked (already revoked)
                            else if (resultList.get(0).getErrorCode() == 9619 || resultList.get(0).getErrorCode() == 9602) {
                                // 9619 or 9602 means the license is treated as already gone. Only
                                // the local cache entry is removed, keyed by the returned client
                                // user id and this adamId.
                                logger.info("license already disassociated");

                                //delete from licence cache
                                appleVppService.deleteLicenseFromCacheByClientUserIdStr(resultList.get(0).getClientUserIdStr(), appleVppLicense.getAdamId());
                            }

                            continue;
                        } else {
                            if (!resultList.isEmpty() && resultList.get(0).getErrorCode() == 0) {
                                // On success the cached license is removed by the license id from
                                // the result, not by user and adamId.
                                appleVppService.deleteLicenseFromCacheByLicenseId(resultList.get(0).getLicenseIdStr());
                            }
                        }
                    } catch (AppleVPPWebserviceInterfaceException | AppleVPPException e) {
                        logger.error(e);
                        Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
                        return "";
                    }
                }
            }

            try {
                // Runs once after all rows. A failure here adds an error message but still lets
                // the method finish.
                appleVppService.refreshLicenses();
            } catch (AppleVPPWebserviceInterfaceException | AppleVPPException e) {
                logger.error("Failed refreshing licenses.", e);
                Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            }

            //only show hint for external users
            if (appleVppUser != null && appleVppUser.getUser() != null && appleVppUser.getUser() instanceof ExternalUser) {
                Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);
            }

            return "";
        }
    }

    /**
     * Same create and register steps as onCreateAndSendSingleVppInvitation, without sending mail.
     * On success it opens the invite URL dialog instead.
     */
    public String onInviteWithoutMailBtnClick() {
        try {
            setAppleVppUser(appleVppService.create(sessionInformation.getUserManagementId()));
        } catch (PersistenceOperationException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (ConcurrentModificationException | NonUniqueException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_create_concurrency_issue", "apple_vpp_error_create_concurrency_issue", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (OperationFailedException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_no_user", "apple_vpp_error_no_user", FacesMessage.SEVERITY_ERROR);
            return "";
        }

        try {
            appleVppService.saveAndRegister(appleVppUser);
        } catch (ConcurrentModificationException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_create_concurrency_issue", "apple_vpp_error_create_concurrency_issue", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (AppleVPPWebserviceInterfaceException e) {
            logger.error(e);
            Utilities.addGlobalMessageToContext("apple_vpp_error_client_error", "apple_vpp_error_client_error", FacesMessage.SEVERITY_ERROR);
            return "";
        } catch (AppleVPPException e) {
            // 9601 and 9622 clear hasStoken, 9621 only shows the expired message, and any other
            // code returns with no message.
            if (e.getErrorCode().getErrorNumber() == 9601) {
                logger.error("The Apple VPP service requires a valid s-token", e);
                hasStoken = false;
                Utilities.addGlobalMessageToContext("apple_vpp_error_login_required", "apple_vpp_error_login_required", FacesMessage.SEVERITY_ERROR);
            } else if (e.getErrorCode().getErrorNumber() == 9622) {
                logger.error("The Apple VPP service requires a valid s-token", e);
                hasStoken = false;
                Utilities.addGlobalMessageToContext("apple_vpp_error_token_invalid", "apple_vpp_error_token_invalid", FacesMessage.SEVERITY_ERROR);
            } else if (e.getErrorCode().getErrorNumber() == 9621) {
                logger.error("The Apple VPP service requires a valid s-token", e);
                Utilities.addGlobalMessageToContext("header_vppStokenExpired", "header_vppStokenExpired", FacesMessage.SEVERITY_ERROR);
            }

            return "";
        }

        hasVppUser = true;

        showInviteUrlDialog = true;

        loadAppleVppLicenseList();

        Utilities.addGlobalMessageToContext("apple_vpp_message_save_success_without_mail", "apple_vpp_message_save_success_without_mail", FacesMessage.SEVERITY_INFO);
        return FacesContext.getCurrentInstance().getViewRoot().getViewId() + "?faces-redirect=true";
    }

    /**
     * Closes every dialog at once, whichever one is open.
     */
    public String onDialogCloseClick() {
        showInviteUrlDialog = false;
        showInvitationSendConfirmDialog = false;
        showDeleteConfirmDialog = false;
        return "";
    }

    public String onShowInviteUrlBtnClick() {
        showInviteUrlDialog = true;
        return "";
    }

    /**
     * The accessors below expose the flags and data to the page.
     */
    public boolean isHasVppUser() {
        return hasVppUser;
    }

    public void setHasVppUser(boolean hasVppUser) {
        this.hasVppUser = hasVppUser;
    }

    public boolean isHasStoken() {
        return hasStoken;
    }

    public void setHasStoken(boolean hasStoken) {
        this.hasStoken = hasStoken;
    }

    public boolean isHasLdapEmailField() {
        return hasLdapEmailField;
    }

    public void setHasLdapEmailField(boolean hasLdapEmailField) {
        this.hasLdapEmailField = hasLdapEmailField;
    }

    public boolean isDisabledBecauseOfError() {
        return disabledBecauseOfError;
    }

    public void setDisabledBecauseOfError(boolean disabledBecauseOfError) {
        this.disabledBecauseOfError = disabledBecauseOfError;
    }

    public boolean isShowInvitationSendConfirmDialog() {
        return showInvitationSendConfirmDialog;
    }

    public void setShowInvitationSendConfirmDialog(boolean showInvitationSendConfirmDialog) {
        this.showInvitationSendConfirmDialog = showInvitationSendConfirmDialog;
    }

    public boolean isShowDeleteConfirmDialog() {
        return showDeleteConfirmDialog;
    }

    public void setShowDeleteConfirmDialog(boolean showDeleteConfirmDialog) {
        this.showDeleteConfirmDialog = showDeleteConfirmDialog;
    }

    public AppleVppUser getAppleVppUser() {
        return appleVppUser;
    }

    public void setAppleVppUser(AppleVppUser appleVppUser) {
        this.appleVppUser = appleVppUser;
    }

    public boolean isShowInviteUrlDialog() {
        return showInviteUrlDialog;
    }

    public void setShowInviteUrlDialog(boolean showInviteUrlDialog) {
        this.showInviteUrlDialog = showInviteUrlDialog;
    }

    public boolean isSaveRequired() {
        return saveRequired;
    }

    public void setSaveRequired(boolean saveRequired) {
        this.saveRequired = saveRequired;
    }

    public boolean isShowVppLoadingSpinner() {
        return showVppLoadingSpinner;
    }

    public void setShowVppLoadingSpinner(boolean showVppLoadingSpinner) {
        this.showVppLoadingSpinner = showVppLoadingSpinner;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The rows in this list carry the inUse flags that onSubmit compares with the snapshot.
     */
    public List<SelectableAppleVppLicense> getAppleVppLicenses() {
        return appleVppLicenses;
    }

    public void setAppleVppLicenses(final List<SelectableAppleVppLicense> appleVppLicenses) {
        this.appleVppLicenses = appleVppLicenses;
    }
}
