/*
 * Backs a view-scoped JSF page that shows, edits or creates one internal user of the session's
 * current customer. init runs once per view. It first loads the customer and turns the request
 * away unless the customer's user management mode is "internal". It then loads all internal user
 * groups as select items. Finally it either prepares a blank user (create mode) or loads the user
 * whose id is held in the session information (show or edit mode). The editMode and
 * newInternalUser flags set in init drive every later rights check. onSave copies the ticked group
 * ids onto the user, saves it and, for a new user, mails a password-reset link.
 */
package com.dalvavio.mobilecontrol.server.adminui.internalusers;

import com.dalvavio.mobilecontrol.server.adminui.applevpp.AppleVppUserManager;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroup;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserGroupService;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUserService;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.WelcomeMailContent;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MdmUtils;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.jboss.logging.Logger;

/**
 * The bean is named so that pages can reach it through EL. View scope keeps the loaded user, the
 * group lists and the mode flags across postbacks of one page, and the bean is Serializable so
 * that this state can be stored.
 */
@Named("internalUserModelManager")
@ViewScoped
public class InternalUserModelManager implements Serializable
{
    private static final long serialVersionUID = -2125018157430918482L;

    @Inject
    private Logger logger;

    @Inject
    private InternalUserService internalUserService;

    @Inject
    private InternalUserGroupService sspGroupService;

    /**
     * The user being shown or edited. It is replaced by a fresh copy from the service on every
     * welcome mail and after a concurrent-modification failure in onSave. onCancel sets it to
     * null.
     */
    private InternalUser internalUser;

    @Inject
    private SessionParams params;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private CustomerService customerService;

    @Inject
    @MailerProducer.MailerQualifier
    private Mailer mailer;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @EJB
    private MdmSystemConfiguration config;

    /**
     * Only filled in show or edit mode; it stays null for a new user.
     */
    private List<Device> devices;

    /**
     * Ids of the ticked groups, kept as strings to match the select item values. onSave turns each
     * one back into a Long to find its group. Only the show/edit branch of init fills it.
     */
    private List<String> selectedSSPGroups;

    private List<SelectItem> selectableSSPGroups;

    /**
     * True while the form may be changed. It is always true for a new user; otherwise it comes
     * from the smc_param_editMode parameter or from onSwitchToEditMode.
     */
    boolean editMode;

    /**
     * Set once in init: true in create mode, false when an existing user was loaded.
     */
    boolean newInternalUser;

    /**
     * All groups loaded once in init. onSave resolves the selected ids only against this list, so
     * a group added after the view opened cannot be matched until the view is built again.
     */
    List<InternalUserGroup> sspGroups;

    /**
     * Customer of the session, loaded in init. Its properties supply the mail language, the sender
     * name and the server host used in the reset link.
     */
    Customer customer;

    /**
     * True by default only for a new user; the form can change it through the setter. onSave sends
     * the mail only when the user is also new.
     */
    boolean sendWelcomeMail;

    /**
     * matches() must cover the whole login name with one or more spaces, ASCII letters, digits,
     * dots, underscores, hyphens or '#'. For example, "j.doe_2" passes, while "j@doe" and the
     * empty string fail.
     */
    private static final String LOGIN_NAME_REGEX_PATTERN = "[ a-zA-Z0-9\\.\\_\\-#]+";

    @PostConstruct
    public void init()
    {
        logger.debug("init()");

        // Read before the branch below, because create mode clears this session value.
        Long internalUserId = sessionInformation.getUserManagementId();

        try
        {
            customer = customerService.get(sessionInformation.getCustomerId());

            // A missing property gives null, and null fails the equals check, so it is rejected
            // like any mode other than exactly "internal".
            final String userManagementMode = customer.getPropertyValue("general.usermanagement.mode");

            if (!"internal".equals(userManagementMode))
            {
                logger.error("wrong management mode view requested. rejecting access.");

                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/index.xhtml");
                return;
            }
        }
        catch (ObjectNotFoundException ex)
        {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId(), ex);

            Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);

            // An MTA account is switched back to the MTA customer and keeps its session. Any other
            // account is sent to the index page and its session is invalidated.
            if (sessionInformation.isMtaAccount())
            {
                // switch back to the MTA customer and return to the index page
                sessionInformation.setCustomerId(Customer.MTA_CUSTOMER_ID);
                Utilities.navigateToPage("/content/index.xhtml");
            }
            else
            {
                // invalidate Session!!!
                Utilities.navigateToPage("/content/index.xhtml");
                FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
            }
            return;
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not find customer with id " + sessionInformation.getCustomerId() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/index.xhtml");
            return;
        }
        try
        {
            // Loaded before the mode branch, because both create and edit need the selectable
            // groups.
            sspGroups = sspGroupService.list();
        }
        catch (PersistenceOperationException e)
        {
            logger.error("could not load sspGroupList for  "
                    + sessionInformation.getUserName() + " - database error", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/internalusers/listInternalUsers.xhtml");
            return;
        }
        catch (ConcurrentModificationException e)
        {
            logger.error("could not load sspGroupList for  "
                    + sessionInformation.getUserName() + " - concurrency issue", e);
            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
            Utilities.navigateToPage("/content/internalusers/listInternalUsers.xhtml");
            return;
        }

        selectableSSPGroups = generateSSPGroupSelectItems(sspGroups);

        // Create mode is chosen by the request parameter alone. It needs the INTERNAL_USER_CREATE
        // right and ignores any user id in the session.
        if (params.getParamAsBoolean("smc_param_createNew"))
        {
            if (!SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_CREATE", true))
            {
                logger.error("user has insufficient rights. could not start user creation mode.");

                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/internalusers/listInternalUsers.xhtml");
                return;
            }
            // Blank fields are set so the form starts empty rather than null. validate still
            // rejects the empty login name and the empty email until they are filled in.
            internalUser = internalUserService.create();
            editMode = true;
            newInternalUser = true;
            sendWelcomeMail = true;

            // set default values
            internalUser.setEmail("");
            internalUser.setFirstName("");
            internalUser.setLastName("");
            internalUser.setLoginName("");

            // Cleared so that a later load of this view without the create parameter finds no id
            // and is rejected, rather than showing an earlier user.
            sessionInformation.setUserManagementId(null);
        }
        else
        {
            // Without the create parameter, a user id in the session is the only way to know which
            // user to show.
            if (internalUserId == null)
            {
                logger.error("could not determine which mode is requested, rejecting access.");
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/internalusers/listInternalUsers.xhtml");
                return;
            }
            sendWelcomeMail = false;
            // The right checked depends on the mode: INTERNAL_USER_UPDATE for edit and
            // INTERNAL_USER_SHOW for show.
            editMode = params.getParamAsBoolean("smc_param_editMode");

            if (editMode)
            {
                if (!SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_UPDATE", true))
                {
                    logger.error("user has insufficient rights. could not start user edit mode.");

                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    Utilities.navigateToPage("/content/internalusers/listInternalUsers.xhtml");
                    return;
                }
            }
            else if (!SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_SHOW", true))
            {
                logger.error("user has insufficient rights. could not start user show mode.");

                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/internalusers/listInternalUsers.xhtml");
                return;
            }

            try
            {
                this.internalUser = internalUserService.get(internalUserId);
                // The devices are taken from the loaded user once. They are not refreshed when
                // onSave or the welcome mail reloads the user.
                this.devices = internalUser.getDevices();
            }
            catch (ObjectNotFoundException e)
            {
                logger.error("could not find internal user with id " + internalUserId, e);
                Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/internalusers/listInternalUsers.xhtml");
                return;
            }
            catch (PersistenceOperationException | NonUniqueException e)
            {
                logger.error("could not find internalUser with id + " + internalUserId + " - database error", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/internalusers/listInternalUsers.xhtml");
                return;
            }
            catch (ConcurrentModificationException e)
            {
                logger.error("could not find internalUser with id + " + internalUserId + " - concurrency issue", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                Utilities.navigateToPage("/content/internalusers/listInternalUsers.xhtml");
                return;
            }

            // set selected sspGroup values
            selectedSSPGroups = new ArrayList<>();

            // Each group id is turned into its string form, so group 7 becomes "7". This matches
            // the values the select items carry.
            for (InternalUserGroup userGroup : internalUser.getGroups())
            {
                selectedSSPGroups.add(String.valueOf(userGroup.getInternalUserGroupId()));
            }
            newInternalUser = false;
        }
    }

    /**
     * Builds one select item per group, with the group id as the value and the group name as the
     * label, keeping the list order. An empty list gives an empty result.
     */
    List<SelectItem> generateSSPGroupSelectItems(List<InternalUserGroup> sspGroups)
    {
        List<SelectItem> tmp = new ArrayList<>(sspGroups.size());

        for (InternalUserGroup eGroup : sspGroups)
        {
            tmp.add(new SelectItem(eGroup.getInternalUserGroupId(), eGroup.getName()));
        }
        return tmp;
    }

    @PreDestroy
    public void destroy()
    {
        logger.debug("destroy()");

        // Each injected service is released when the view ends.
        this.internalUserService.destroy();
        this.sspGroupService.destroy();
        this.customerService.destroy();
    }

    /**
     * Checks if the current user is allowed to save the internal user.
     *
     * @param methodCallByUi true if the method is called by ui and no redirect shall be done, false otherwise
     *
     * @return true, if the current user is allowed to save the internal user, false otherwise.
     */
    public boolean checkSave(final boolean methodCallByUi)
    {
        // The result is true only in edit mode: with INTERNAL_USER_UPDATE for an existing user or
        // INTERNAL_USER_CREATE for a new one. Outside edit mode it is always false. When the
        // result is false and the call does not come from the UI, the request is also rejected.
        boolean status = false;

        if (editMode && !newInternalUser && SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_UPDATE"))
        {
            status = true;
        }
        else if (editMode && newInternalUser && SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_CREATE"))
        {
            status = true;
        }

        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public String onSave()
    {
        logger.debug("save()");

        // The rights check runs before validation, so a caller without rights gets no field
        // errors. An empty return string keeps the current page.
        if (!checkSave(false))
        {
            return "";
        }

        if (validate())
        {
            try
            {
                // The user's group list is rebuilt from scratch on each save, so any group that is
                // not ticked is removed.
                if (internalUser.getGroups() == null)
                {
                    internalUser.setGroups(new ArrayList<>());
                }
                internalUser.getGroups().clear();

                // put selected group configs into user object
                for (String groupID : selectedSSPGroups)
                {
                    // Each selected id is parsed and compared with every loaded group. For
                    // example, "7" becomes 7L and matches the group whose id is 7L. An id with no
                    // match is skipped. A non-numeric id throws NumberFormatException, which ends
                    // in the generic catch below.
                    for (InternalUserGroup sspGroup : sspGroups)
                    {
                        if (Long.valueOf(groupID).equals(sspGroup.getInternalUserGroupId()))
                        {
                            internalUser.getGroups().add(sspGroup);
                            break;
                        }
                    }
                }

                if (this.newInternalUser)
                {
                    // A new user gets a hashed, generated initial password and a reset token. The
                    // welcome mail then stores a fresh token of its own, which replaces this one.
                    internalUser.setPassword(UserPasswordUtils.hashPasswordPBKDF2(UserPasswordUtils
                            .generateInitialPassword()));

                    // set resetToken
                    String resetToken = UserPasswordUtils.generateResetToken();
                    internalUser.setProperty("resetToken", resetToken);
                }
                // The display name always follows the login name, so any edit of the display name
                // is overwritten on save.
                internalUser.setDisplayName(internalUser.getLoginName());
                internalUserService.save(internalUser);

                // The mail goes out only after the save has succeeded, so a mail failure leaves
                // the user stored. That is why its catch returns to the list with a warning
                // instead of staying on the form.
                if (this.newInternalUser && this.sendWelcomeMail)
                {
                    createAndSendWelcomeMail();
                }
            }
            catch (NonUniqueException nue)
            {
                Utilities.addGlobalMessageToContext("user_already_exists", "user_already_exists",
                        FacesMessage.SEVERITY_ERROR);

                logger.info("could not save internalUser, internalUser name is not unique");
                return "";
            }
            catch (ConcurrentModificationException cme)
            {
                // The user is reloaded so the form shows the stored state. The user's edits are
                // lost and the page stays open with a could_not_save message.
                logger.warn("could not save internaluser \"" + internalUser + "\"", cme);

                try
                {
                    internalUser = internalUserService.get(internalUser.getUserId());
                }
                catch (ObjectNotFoundException ex)
                {
                    logger.info("internalUser is deleted " + internalUser);
                    Utilities.addGlobalMessageToContext("could_not_find", "could_not_find", FacesMessage.SEVERITY_ERROR);
                    return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
                }
                catch (PersistenceOperationException | NonUniqueException e)
                {
                    logger.error("could not find internalUser with id + " + internalUser.getUserId() + " - database error", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
                }
                catch (ConcurrentModificationException e)
                {
                    logger.error("could not find internalUser with id + " + internalUser.getUserId() + " - concurrency issue", e);
                    Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                    return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
                }

                Utilities.addGlobalMessageToContext("could_not_save", "could_not_save", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            catch (PersistenceOperationException poe)
            {
                logger.error("could not save user", poe);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            catch (MailerException me)
            {
                logger.error("could not send welcome mail", me);
                Utilities.addGlobalMessageToContext("user_mgnt_welcome_mail_could_not_be_sent",
                        "user_mgnt_welcome_mail_could_not_be_sent", FacesMessage.SEVERITY_WARN);

                return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
            }
            catch (Exception e)
            {
                logger.error("could not save user", e);
                Utilities.addGlobalMessageToContext("error_occurred", "error_occurred", FacesMessage.SEVERITY_ERROR);
                return "";
            }
            Utilities.addGlobalMessageToContext("general_modifications_saved", "general_modifications_saved", FacesMessage.SEVERITY_INFO);

            FacesContext context = FacesContext.getCurrentInstance();
            // The VPP bean is looked up by EL in the current context. If the bean reports both
            // flags as set, its onSubmit outcome decides the next page. An empty outcome falls
            // back to the user list.
            AppleVppUserManager vppBean = context.getApplication().evaluateExpressionGet(context, "#{appleVppUserManager}", AppleVppUserManager.class);

            String returnString = "";
            if (vppBean.isHasStoken() && vppBean.isHasVppUser())
            {
                returnString = vppBean.onSubmit();
            }

            return returnString.equals("") ? "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true" : returnString;
        }
        return "";
    }

    public boolean checkResendWelcomeMail(final boolean methodCallByUi)
    {
        // True only when an existing user is being shown, not edited. The methodCallByUi argument
        // is not read.
        return !newInternalUser && !editMode;
    }

    public boolean checkSendWelcomeMail(final boolean methodCallByUi)
    {
        // True only while a new user is being created, since a new user is always in edit mode.
        return newInternalUser && editMode;
    }

    public void onResendWelcomeMail()
    {
        // The success message is added only when createAndSendWelcomeMail returns normally. A mail
        // failure is shown as a warning, and any other exception is shown as an error.
        if (!checkResendWelcomeMail(true))
        {
            logger.error("user has insufficient rights. could not start action.");

            Utilities.addGlobalMessageToContext("error_occurred", "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        try
        {
            createAndSendWelcomeMail();

            Utilities.addGlobalMessageToContext("user_settings_smtp_emailSent",
                    "user_settings_smtp_emailSent", FacesMessage.SEVERITY_INFO);
        }
        catch (MailerException me)
        {
            logger.error("could not send welcome mail", me);
            Utilities.addGlobalMessageToContext("user_settings_smtp_emailNotSent",
                    "user_settings_smtp_emailNotSent", FacesMessage.SEVERITY_WARN);
        }
        catch (Exception e)
        {
            logger.error("could not send test email for SMTP settings", e);
            Utilities.addGlobalMessageToContext("user_settings_smtp_emailNotSent",
                    "user_settings_smtp_emailNotSent", FacesMessage.SEVERITY_ERROR);
        }
    }

    /**
     * Builds the welcome mail in the customer's mail language and sends it with the product logo
     * attached. It also stores a new reset token on the user first. A MailerException, an
     * IOException or a MessagingException goes to the caller, as do the persistence exceptions
     * thrown by the service get and save calls.
     */
    void createAndSendWelcomeMail() throws MailerException, IOException, MessagingException
    {
        logger.debug("createAndSendWelcomeMail()");

        // The language code comes from the customer property, with "en" used when none is set.
        final String locale = CustomerUtils.getPropertyValueOrDefault(customer, "email.default.language", "en");
        final MessageUtils msgUtils = new MessageUtils(new Locale(locale));
        final MimeBodyPart prodLogoPart = MailerUtils
                .getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));

        // reload to prevent concurrent updates
        String resetToken = UserPasswordUtils.generateResetToken();
        // The user is reloaded by id before the token is written, so the save is based on the
        // stored version. Any unsaved changes in the held object are discarded.
        internalUser = this.internalUserService.get(internalUser.getUserId());
        internalUser.setProperty("resetToken", resetToken);
        internalUserService.save(internalUser);

        // The host for the link is derived from the servlet URL in the system configuration, the
        // customer's core.ServerFqdn property and the core server FQDN.
        final String serverFqdn = MdmUtils.getCustomerizedUrl(this.config.getPasswordResetServletUrlForSsp(),
                customer.getPropertyValue("core.ServerFqdn"), this.config.getCoreServerFqdn());

        String resetLink = UserPasswordUtils.generateResetPasswordLink(resetToken, internalUser.getUserId(),
                serverFqdn, customer.getCustomerId(), "s");

        WelcomeMailContent welcomeMailContent = new WelcomeMailContent(this.internalUser, resetLink, msgUtils);

        final String mailContent = welcomeMailContent.buildEmailContent();

        // A null body means the template produced no content for this customer. This is raised as
        // a MailerException after the token has already been saved.
        if (mailContent != null)
        {
            String tmpPersonalName = customer.getPropertyValue("email.personalName");

            // A sender display name is passed only when the customer property is set and not
            // empty.
            if (tmpPersonalName == null || tmpPersonalName.isEmpty())
            {
                mailer.sendHtmlMail(welcomeMailContent.buildEmailSubject(), mailContent, new String[]
                {
                    internalUser.getEmail()
                }, new MimeBodyPart[]
                        {
                            prodLogoPart
                        });
            }
            else
            {
                mailer.sendHtmlMail(welcomeMailContent.buildEmailSubject(), mailContent, new String[]
                {
                    internalUser.getEmail()
                }, new MimeBodyPart[]
                        {
                            prodLogoPart
                        }, tmpPersonalName);
            }
        }
        else
        {
            throw new MailerException("could not send welcome mail, content not set for customer \"" + customer + "\"");
        }
    }

    /**
     * Checks the login name first and stops at the first failure, so at most one field error is
     * shown. The email is checked only for presence, not for format.
     */
    boolean validate()
    {
        if (internalUser.getLoginName() == null || !internalUser.getLoginName().matches(LOGIN_NAME_REGEX_PATTERN))
        {
            Utilities.addErrorToComponent("internalUserForm:internalUserLoginName", "loginname_invalid_characters",
                    "loginname_invalid_characters", FacesMessage.SEVERITY_ERROR);

            return false;
        }
        if (internalUser.getEmail() == null || internalUser.getEmail().length() == 0)
        {
            Utilities.addErrorToComponent("internalUserForm:internalUserEmail", "org.apache.myfaces.Email.INVALID",
                    "org.apache.myfaces.Email.INVALID", FacesMessage.SEVERITY_ERROR);

            return false;
        }
        return true;
    }

    /**
     * Checks if the current user is allowed to switch to edit mode.
     *
     * @param methodCallByUi true if the method is called by ui and no redirect shall be done, false otherwise
     *
     * @return true, if the current user is allowed to switch to edit mode, false otherwise.
     */
    public boolean checkSwitchToEditMode(final boolean methodCallByUi)
    {
        // True only outside edit mode and only with INTERNAL_USER_UPDATE. The check does not test
        // whether the user is new, because a new user is already in edit mode.
        boolean status = SecurityUtilities.hasUserSufficientRights("INTERNAL_USER_UPDATE") && !editMode;

        if (!status && !methodCallByUi)
        {
            SecurityUtilities.rejectRequest();
        }
        return status;
    }

    public String onSwitchToEditMode()
    {
        logger.debug("onSwitchToEditMode()");

        if (!checkSwitchToEditMode(false))
        {
            return "";
        }

        // An empty return string keeps the same view, so the loaded user and the selected groups
        // are kept and the form simply becomes editable.
        this.editMode = true;
        return "";
    }

    public String onCancel()
    {
        logger.debug("onCancel()");

        // Nothing is saved; the held user is dropped and a redirect goes to the user list.
        internalUser = null;

        return "/content/internalusers/listInternalUsers.xhtml?faces-redirect=true";
    }

    public InternalUser getInternalUser()
    {
        return internalUser;
    }

    public void setInternalUser(InternalUser internalUser)
    {
        this.internalUser = internalUser;
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    public List<String> getSelectedSSPGroups()
    {
        return selectedSSPGroups;
    }

    public void setSelectedSSPGroups(List<String> selectedSSPGroups)
    {
        this.selectedSSPGroups = selectedSSPGroups;
    }

    public List<SelectItem> getSelectableSSPGroups()
    {
        return selectableSSPGroups;
    }

    public void setSelectableSSPGroups(List<SelectItem> selectableSSPGroups)
    {
        this.selectableSSPGroups = selectableSSPGroups;
    }

    public boolean isNewInternalUser()
    {
        return newInternalUser;
    }

    public List<Device> getDevices()
    {
        return devices;
    }

    public void setDevices(List<Device> devices)
    {
        this.devices = devices;
    }

    public boolean isSendWelcomeMail()
    {
        return sendWelcomeMail;
    }

    public void setSendWelcomeMail(boolean sendWelcomeMail)
    {
        this.sendWelcomeMail = sendWelcomeMail;
    }
}
