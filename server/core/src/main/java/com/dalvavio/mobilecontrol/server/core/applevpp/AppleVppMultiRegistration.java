/*
 * Registers a list of internal or external users with the Apple VPP service and then mails each
 * new one an invitation, running asynchronously in its own transaction. In the first pass, each
 * user is looked up as a stored AppleVppUser for the customer, or created with a fresh client user
 * id. The user is then registered with VPP if the account does not know that id yet, and
 * persisted. In the second pass, the collected entities are invited by mail through a shared mail
 * content object. VPP service errors stop the run at once, while mail problems are collected and
 * reported as a single MailerException at the end.
 */
package com.dalvavio.mobilecontrol.server.core.applevpp;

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
import com.dalvavio.mobilecontrol.server.tools.applevpp.AppleVPPClient;
import com.dalvavio.mobilecontrol.server.tools.applevpp.entities.VPPUser;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPGeneralException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPLoginRequiredException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPTokenInvalidException;
import com.dalvavio.mobilecontrol.server.tools.applevpp.exception.AppleVPPUserNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ejb.Asynchronous;
import javax.ejb.LocalBean;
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
 * This Stateful EJB registers and invites internal/external users to the Apple VPP service asynchronously, without blocking the user in the web portal
 *
 */
@Stateful(name = "CoreAppleVppMultiRegistration")
@LocalBean
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class AppleVppMultiRegistration implements Serializable {

    private static final long serialVersionUID = 5473492210309061787L;

    @Inject
    private Logger logger;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @PersistenceContext(type=PersistenceContextType.EXTENDED)
    private EntityManager em;

    @Inject
    private Event<ErrorEvent> errorEvents;

    @Inject @MailerProducer.MailerQualifier
    private Mailer mailer;


    /**
     * register and invite multiple internal/external users to the apple vpp service in the background
     * @param userList
     * @param client
     * @param stoken
     * @param appleVppMailContent
     * @param originator
     * @param customer
     * @param modifier
     * @throws OperationFailedException
     * @throws MailerException
     * @throws AppleVPPTokenInvalidException
     * @throws AppleVPPGeneralException
     * @throws AppleVPPLoginRequiredException
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void registerUsersAndSendMail(List<?> userList, AppleVPPClient client, String stoken,
	    AppleVppMailContent appleVppMailContent, String originator, Customer customer, String modifier) throws OperationFailedException, MailerException, AppleVPPTokenInvalidException, AppleVPPGeneralException, AppleVPPLoginRequiredException {
	// Holds one entity per input user, in list order; the mail phase below works only on this
	// list.
	List<AppleVppUser> registeredAndUninvitedVppUser = new ArrayList<AppleVppUser>();

	for (Object object_user : userList) {
	    // The XOR accepts an element only if its class is exactly InternalUser or ExternalUser.
	    // Subclasses and any other type abort the whole call at that element, after the earlier
	    // users have already been processed.
	    if (!(object_user.getClass().equals(InternalUser.class) ^ object_user.getClass().equals(ExternalUser.class))){
		final String errorMsg = "Can not register and invite objects on this list because these are neither internal nor external users";
		logger.error(errorMsg);
		throw new OperationFailedException(errorMsg);
	    }
	    User user = (User)object_user;

	    AppleVppUser createdVppUser = null;
	    try {
		//check if user is already registered in the system
		TypedQuery<AppleVppUser> tq = em.createNamedQuery("AppleVppUser.getByUserIdAndCustomerId", AppleVppUser.class);
		tq.setParameter("param1", user.getUserId());
		tq.setParameter("param2", customer.getCustomerId());

		// Throws NoResultException when this user has no entity for the customer, which leads to
		// the creation branch below.
		createdVppUser = tq.getSingleResult();

		//update apple vpp user status
		final VPPUser vppUser = client.getUser(stoken, createdVppUser.getClientUserIdStr());
		createdVppUser.setAppleVppStatus(vppUser.getStatus());

	    } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
		// Each VPP service failure fires a HIGH severity VPP ErrorEvent with a fresh random id and
		// is rethrown, so the remaining users are not processed.
		String errid = UUID.randomUUID().toString();
		errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, "There is an error with the Apple VPP service", ErrorEvent.ErrorCategory.VPP, errid));
		throw e;
	    } catch (AppleVPPUserNotFoundException e) {
		// stored user unknown to the VPP service: keep the stored entity, it is registered again below
	    } catch (NoResultException e) {
		//new user - no user found for vpp registration -> create new AppleVppUser entity
		createdVppUser = new AppleVppUser();

		// get new random guid (check whether it's already in use)
		String newGuid = UUID.randomUUID().toString();
		createdVppUser.setUser(user);
		createdVppUser.setInvited(false);
		createdVppUser.setCustomer(customer);
		// Keeps generating a new UUID until no AppleVppUser is found under it, so the new client
		// user id does not collide with a stored one.
		while (em.find(AppleVppUser.class, newGuid) != null) {
		    // guid found - create a new one!
		    newGuid = UUID.randomUUID().toString();
		}
		createdVppUser.setClientUserIdStr(newGuid);
	    }

	    try {
		// Registration is skipped for ids the VPP account already knows. Such a user keeps
		// whatever invite URL it had, which for a newly created entity is none.
		if (!client.isUserExistingInVPPAccount(stoken, createdVppUser.getClientUserIdStr())) {
		    //only send register request, if user not already registered in VPP.

		    final VPPUser vppUser = client.registerUser(stoken, createdVppUser.getClientUserIdStr(), createdVppUser.getUser().getEmail());
		    createdVppUser.setInviteUrl(vppUser.getInviteUrl());
		    createdVppUser.setAppleVppStatus("Registered");
		}
		createdVppUser.setInsertedBy(modifier);
		// Every user, new or stored, goes through persist here, with the modifier recorded as the
		// inserter.
		em.persist(createdVppUser);
	    } catch (AppleVPPLoginRequiredException | AppleVPPGeneralException | AppleVPPTokenInvalidException e) {
		String errid = UUID.randomUUID().toString();
		errorEvents.fire(new ErrorEvent(e, new Date(), null, null, null, ErrorEvent.Severity.HIGH, "There is an error with the Apple VPP service", ErrorEvent.ErrorCategory.VPP, errid));
		throw e;

	    }

	    registeredAndUninvitedVppUser.add(createdVppUser);
	}

	// Mail failures are recorded in this flag instead of being thrown, so one bad user does not
	// stop the invitations to the others.
	boolean errorOccured = false;

	MimeBodyPart productLogo = null;

	try {
	    // If the logo cannot be loaded it stays null, and mails are still sent with that null in
	    // the attachment array.
	    productLogo = MailerUtils.getProductLogoAsMimeBodyPart( commonResourceProvider.getResourceAsBytes("images","product_logo_enrollment.png") );
	} catch (MessagingException e) {
	    logger.error("could not load product logo for error mailer. New error mails will not have an image in the mimebody", e);
	}

	for (AppleVppUser appleVppUser : registeredAndUninvitedVppUser) {
	    // Users already marked invited are skipped, so running the call again for the same list
	    // mails only the rest.
	    if ( !appleVppUser.isInvited() ){
		if (appleVppUser.getUser().getEmail() != null && !appleVppUser.getUser().getEmail().isEmpty()){

		    // Without an invite URL there is nothing to send, so the user stays uninvited and the
		    // run counts as failed.
		    if ( appleVppUser.getInviteUrl() == null ){
			errorOccured = true;
			logger.error("no email sent to appleVppUser for " + appleVppUser.getUser().getDisplayName() + " because there is no inviteUrl");
			continue;
		    }

		    try{

			// The mail content object is shared by all users, so the URL must be set before the
			// subject and body are built for each recipient.
			appleVppMailContent.setInvitationUrl(appleVppUser.getInviteUrl());

			// A non-empty originator is passed on as the sender; otherwise the overload without a
			// sender is used.
			if (originator != null && !originator.isEmpty())
			    mailer.sendHtmlMail( appleVppMailContent.buildEmailSubject(), appleVppMailContent.buildEmailContent() , new String[]{appleVppUser.getUser().getEmail()}, new MimeBodyPart[] {productLogo}, originator);
			else
			    mailer.sendHtmlMail( appleVppMailContent.buildEmailSubject(), appleVppMailContent.buildEmailContent() , new String[]{appleVppUser.getUser().getEmail()}, new MimeBodyPart[] {productLogo});

		    }catch (MailerException e) {
			errorOccured = true;
			logger.error("no email sent to appleVppUser for " + appleVppUser.getUser().getDisplayName() + " because there is a mailer error", e);
			continue;
		    }
		    // Reached only after a successful send; marks the user invited with the current time
		    // and the modifier.
		    appleVppUser.setInvitationDate(new Date());
		    appleVppUser.setInvited(true);
		    appleVppUser.setUpdatedBy(modifier);
		}else{
		    errorOccured = true;
		    logger.error("no email sent to appleVppUser for " + appleVppUser.getUser().getDisplayName() + " because there is no email address");
		}
	    }
	}

	// For example, with three users where one has no email address, two mails are sent and those
	// two users are marked invited, then this exception is thrown.
	if (errorOccured)
	    throw new MailerException("it was not possible to send an email to all users on this list");
    }
}
