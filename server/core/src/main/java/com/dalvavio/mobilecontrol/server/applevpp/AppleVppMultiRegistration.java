package com.dalvavio.mobilecontrol.server.applevpp;

import com.dalvavio.mobilecontrol.server.core.applevpp.AppleVppUser;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUser;
import com.dalvavio.mobilecontrol.server.applevpp.dbcache.vppuser.VppUserPK;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPHeavyLoadException;
import com.dalvavio.mobilecontrol.server.applevpp.exception.AppleVPPWebserviceInterfaceException;
import com.dalvavio.mobilecontrol.server.applevpp.json.entities.VppUserJson;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.errorhandling.ErrorEvent;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.AppleVppMailContent;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Stateful bean whose methods run without a transaction unless marked otherwise. The extended
 * persistence context keeps entities managed across calls until destroy.
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({ DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class })
public class AppleVppMultiRegistration implements Serializable
{
    private static final long serialVersionUID = 5473492210309061787L;

    @Inject
    private Logger logger;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject
    @MailerProducer.MailerQualifier
    private Mailer mailer;

    /**
     * register List of Users and Send Mail for Every User that has not been invited before.
     * In case of an Apple VPP service exception an error event is fired and no mail will be sent
     *
     * @param userList           List of internal or external Users who will be invited
     * @param client             apple vpp web service client
     * @param sToken             apple vpp webservice token
     * @param sTokenHash         apple vpp webservice token hash
     * @param appleVppMailContent mail content
     * @param originator         Originator of the request
     * @param customer           customer to which the org token/users belong
     * @param modifier           name stored as inserter/updater of the records
     * @throws OperationFailedException
     * @throws AppleVPPWebserviceInterfaceException
     * @throws AppleVPPException
     * @throws MailerException
     * @throws AppleVPPHeavyLoadException
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void registerUsersAndSendMail(List<?> userList, AppleVppWebserviceInterface client,
            String sToken, String sTokenHash, AppleVppMailContent appleVppMailContent,
            String originator, String personalName, Customer customer, String modifier)
            throws OperationFailedException, AppleVPPWebserviceInterfaceException,
            AppleVPPException, MailerException, AppleVPPHeavyLoadException
    {
        // used to extract uninvited appleVppUsers
        List<AppleVppUser> registeredAndUninvitedVppUser = new ArrayList<>();

        // iterate over all Users on userList,search for Users that are not registered OR without invitation mail sent
        // and register them
        TypedQuery<AppleVppUser> tq;
        // Each element's class must be exactly InternalUser or ExternalUser, so subclasses are
        // rejected. The two checks cannot both be true, so XOR acts as OR. A rejected element ends
        // the whole call, after earlier users were already registered with the VPP service.
        for (Object object_user : userList)
        {
            // only internal or external users can be registered
            if (object_user.getClass().equals(InternalUser.class)
                    ^ object_user.getClass().equals(ExternalUser.class))
            {
                User user = (User) object_user;
                AppleVppUser createdVppUser = null;

                try
                {
                    // No match throws NoResultException, handled below as a new user. More than
                    // one match throws and ends the call.
                    tq = em.createNamedQuery("AppleVppUser.getByUserIdAndCustomerId",
                            AppleVppUser.class);
                    tq.setParameter("param1", user.getUserId());
                    tq.setParameter("param2", customer.getCustomerId());

                    createdVppUser = tq.getSingleResult();

                    // refresh vppUser data
                    VppUserPK key = new VppUserPK();
                    // The key pairs the client user id with the current token hash. find returns
                    // null if the user was only registered under another token, and then the user
                    // is registered again below.
                    key.setClientUserIdStr(createdVppUser.getClientUserIdStr());
                    key.setsTokenHash(sTokenHash);
                    VppUser vppUser = em.find(VppUser.class, key);
                    createdVppUser.setVppUser(vppUser);
                }
                catch (NoResultException e)
                {
                    // A new user starts uninvited and gets a random UUID as client user id. The id
                    // is regenerated while it already exists locally.
                    createdVppUser = new AppleVppUser();

                    String newGuid = UUID.randomUUID().toString();

                    createdVppUser.setUser(user);
                    createdVppUser.setInvited(false);
                    createdVppUser.setCustomer(customer);

                    // clientUserId is generated - search for unused id on local database
                    while (em.find(AppleVppUser.class, newGuid) != null)
                    {
                        // generate new guid if guid exists and repeat
                        newGuid = UUID.randomUUID().toString();
                    }

                    createdVppUser.setClientUserIdStr(newGuid);
                }

                try
                {
                    // check if previous step failed to send the user to vpp service
                    if (createdVppUser.getVppUser() == null)
                    {
                        // The service response is parsed together with the token hash. Its invite
                        // URL is copied here because the mail loop reads it from the AppleVppUser.
                        VppUserJson json = client.registerVppUser(sToken,
                                createdVppUser.getClientUserIdStr(), createdVppUser.getUser()
                                        .getEmail());
                        VppUser vppUser = VppUser.fromJson(json, sTokenHash);
                        createdVppUser.setInviteUrl(vppUser.getInviteUrl());
                        createdVppUser.setVppUser(vppUser);
                    }

                    // Overwritten for users found by the query as well, not only for new ones.
                    createdVppUser.setInsertedBy(modifier);

                    // For a user found by the query the entity is already managed, so persist only
                    // cascades.
                    em.persist(createdVppUser);
                }
                catch (AppleVPPWebserviceInterfaceException | AppleVPPException
                        | AppleVPPHeavyLoadException e)
                {
                    // Apple VPP Service exception handling
                    // fire error event for Apple VPP Service
                    // throw exceptions
                    String errid = UUID.randomUUID().toString();

                    // The event gets a fresh id. Rethrowing skips the remaining users and sends no
                    // mail at all, even to users already registered in this call.
                    errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null,
                            ErrorEvent.Severity.HIGH, "There is an error with the Apple VPP service",
                            ErrorEvent.ErrorCategory.VPP, errid));

                    throw e;
                }

                // collect registered users on a list for posterior mailing
                registeredAndUninvitedVppUser.add(createdVppUser);
            }
            else
            {
                // One invalid element aborts the whole list.
                String errorMsg = "Can not register and invite objects on this list because these are neither internal nor external users";
                logger.error(errorMsg);
                throw new OperationFailedException(errorMsg);
            }
        }

        // Mail failures do not stop the loop. They are collected and reported once, after every
        // user has been tried.
        boolean errorOccured = false;

        MimeBodyPart productLogo = null;
        try
        {
            // A missing logo is only logged. productLogo stays null and mail sending continues.
            productLogo = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider
                    .getResourceAsBytes("images", "product_logo_enrollment.png"));
        }
        catch (MessagingException e)
        {
            logger.error(
                    "could not load product logo for error mailer. New error mails will not have an image in the mimebody",
                    e);
        }

        // send invitations to users not invited yet
        for (AppleVppUser appleVppUser : registeredAndUninvitedVppUser)
        {
            // check if invitation mail has not been sent
            if (!appleVppUser.isInvited())
            {
                // make sure that user has valid email address
                if ((appleVppUser.getUser().getEmail() == null)
                        || (appleVppUser.getUser().getEmail().isEmpty()))
                {
                    // The user stays uninvited, so a later call with the same user tries the mail
                    // again.
                    errorOccured = true;

                    logger.error("no email sent to appleVppUser for "
                            + appleVppUser.getUser().getDisplayName()
                            + " because there is no email address");

                    continue;
                }

                // make sure that inviteUrl is valid
                if (appleVppUser.getInviteUrl() == null)
                {
                    errorOccured = true;

                    logger.error("no email sent to appleVppUser for "
                            + appleVppUser.getUser().getDisplayName()
                            + " because there is no inviteUrl");

                    continue;
                }

                // try to send email
                try
                {
                    // The mail content object is shared. The URL must be set before subject and
                    // content are built for each recipient.
                    appleVppMailContent.setInvitationUrl(appleVppUser.getInviteUrl());

                    // The personal name overload is used only for a non-empty name.
                    if ((personalName != null) && !personalName.isEmpty())
                    {
                        mailer.sendHtmlMail(appleVppMailContent.buildEmailSubject(),
                                appleVppMailContent.buildEmailContent(),
                                new String[] { appleVppUser.getUser().getEmail() },
                                new MimeBodyPart[] { productLogo }, personalName);
                    }
                    else
                    {
                        mailer.sendHtmlMail(appleVppMailContent.buildEmailSubject(),
                                appleVppMailContent.buildEmailContent(),
                                new String[] { appleVppUser.getUser().getEmail() },
                                new MimeBodyPart[] { productLogo });
                    }
                }
                catch (MailerException e)
                {
                    // this User did not get an invitation Mail
                    errorOccured = true;

                    logger.error("no email sent to appleVppUser for "
                            + appleVppUser.getUser().getDisplayName()
                            + " because there is a mailer error", e);

                    continue; // continue with next user
                }

                // if everything worked fine set invitationDate
                appleVppUser.setInvitationDate(new Date());
                // Set only after a successful send. Since the entity is managed, the change is
                // written with the transaction.
                appleVppUser.setInvited(true);
                appleVppUser.setUpdatedBy(modifier);
            }// end of if(!apppleVPPUser.isInvited())
        } // end of send invitation for users on the list
        // Thrown only after all users were tried. Users mailed successfully have already been
        // marked invited.
        if (errorOccured)
        {
            throw new MailerException(
                    "it was not possible to send an email to all users on this list");
        }
    }

    // Clears the extended context, detaching all entities, when the bean is removed.
    @Remove
    public void destroy()
    {
        em.clear();
    }
}
