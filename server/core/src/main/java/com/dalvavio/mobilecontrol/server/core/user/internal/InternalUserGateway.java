/*
 * Stores, deletes and looks up internal users, and mails them welcome and password-reset links. It
 * is a stateful bean with an extended persistence context, so entities it loads or persists stay
 * managed across calls until destroy clears them. Lookups run named queries limited to one
 * customer. Before inserting a new user or stamping the modifier on an existing one, save checks
 * login-name uniqueness through InternalUserList. saveUsers puts a reset token on each new user,
 * and sendWelcomeMailForUsers later reads that token back to build each link, so the two must be
 * called in that order.
 */
package com.dalvavio.mobilecontrol.server.core.user.internal;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.PasswordResetMailContent;
import com.dalvavio.mobilecontrol.server.mail.template.WelcomeMailContent;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MdmUtils;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Stateful gateway for basic CRUD operations on Internal Users
 */
@Stateful
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class,
        GatewayExceptionInterceptor.class})
public class InternalUserGateway implements Serializable {

    private static final long serialVersionUID = -5552583943103056453L;

    @Inject
    private Logger logger;

    @Inject
    private CommonResourceProvider commonResourceProvider;

    @Inject
    @MailerProducer.MailerQualifier
    private Mailer mailer;

    @EJB
    private MdmSystemConfiguration config;

    @Inject
    private InternalUserList internalUserList;

    // Extended context: entities stay managed between calls on this instance. The update branch of
    // save only sets a field and never merges, so it relies on the passed user being an instance
    // this context already manages.
    @PersistenceContext(type = PersistenceContextType.EXTENDED)
    private EntityManager em;

    public InternalUserGateway() {
        // Empty
    }

    // getSingleResult throws NoResultException when no user has this id within the given customer,
    // and NonUniqueResultException when more than one does.
    public InternalUser find(final Long id, final Long customerId) {
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.get", InternalUser.class);
        tq.setParameter("param1", id);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    // The parameters are bound in the opposite order to the method arguments: param1 is the login
    // name and param2 the customer id.
    public InternalUser getInternalUserByLoginname(final Long customerId, final String loginname) {
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.selectByLoginname", InternalUser.class);
        tq.setParameter("param1", loginname);
        tq.setParameter("param2", customerId);
        return tq.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void delete(final InternalUser internalUser, final String modifier) {
        // refresh reloads the user's current state from the database before removal. Under JPA it
        // requires an instance this context manages.
        em.refresh(internalUser);
        internalUser.setUpdatedBy(modifier);
        em.remove(internalUser);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void save(final InternalUser internalUser, final String modifier) {
        // The check runs before anything changes. It matches users by login name and customer
        // name; see InternalUserList.
        final List<InternalUser> checkResult = internalUserList.loadInternalUserByLoginNameAndCustomer(internalUser);

        // Initialize failed login attempts to 0 if not set yet
        if (internalUser.getFailedLoginAttempts() == null) {
            internalUser.setFailedLoginAttempts(0);
        }

        // A null id means a new user. Example: inserting "anna" while another "anna" exists for
        // the customer throws. Updating user 7 passes if the check returns only user 7, and throws
        // if it also returns user 9.
        if (internalUser.getUserId() == null) {
            if ((checkResult != null) && (!checkResult.isEmpty())) {
                throw new NonUniqueResultException("an internal user with name \"" + internalUser.getDisplayName() + "\" already exists for this customer");
            }
            internalUser.setInsertedBy(modifier);
            em.persist(internalUser);
        } else {
            // The user's own row is expected in the result on update, so only a different id
            // counts as a clash.
            for (final InternalUser userToCompare : checkResult) {
                if (!userToCompare.getUserId().equals(internalUser.getUserId())) {
                    throw new NonUniqueResultException("an internal user with name \"" + internalUser.getDisplayName() + "\" already exists");
                }
            }
            internalUser.setUpdatedBy(modifier);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveUsers(final List<InternalUser> usersToImport, final String modifier, final boolean sendWelcomeMail) throws MailerException {
        // Only users without an id are saved; users that already have one are skipped without
        // error. save is called on this instance directly, not through the container, so it runs
        // inside the new transaction of saveUsers instead of opening its own.
        for (final InternalUser user : usersToImport) {
            if (user.getUserId() == null) {
                save(user, modifier);

                if (sendWelcomeMail) {
                    final String resetToken = UserPasswordUtils.generateResetToken();
                    // sendWelcomeMailForUsers reads this property back to build each link. Only
                    // users that were new and went through this branch receive a token.
                    user.setProperty("resetToken", resetToken);
                }
            }
        }
    }

    // Asynchronous with a void return: the caller gets control back at once, and any exception
    // thrown while mailing is not delivered to it.
    @Asynchronous
    public void sendWelcomeMailForUsers(final List<InternalUser> users) throws MailerException, IOException, MessagingException {
        // The logo part is built once and attached to every mail in the loop.
        final MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
        for (InternalUser user : users) {
            // The mail language comes from the customer property "email.default.language", with
            // "en" passed as the default.
            String locale = CustomerUtils.getPropertyValueOrDefault(user.getCustomer(), "email.default.language", "en");
            MessageUtils msgUtils = new MessageUtils(new Locale(locale));
            // The link host is derived from the password-reset servlet URL, the customer's
            // "core.ServerFqdn" property and the configured core server FQDN.
            final String serverFqdn = MdmUtils.getCustomerizedUrl(
                    config.getPasswordResetServletUrlForSsp(),
                    user.getCustomer().getPropertyValue("core.ServerFqdn"),
                    config.getCoreServerFqdn());
            final String resetLink = UserPasswordUtils.generateResetPasswordLink(user.getPropertyValue("resetToken"), user.getUserId(),
                    serverFqdn, user.getCustomer().getCustomerId(), "s");
            final WelcomeMailContent welcomeMailContent = new WelcomeMailContent(user, resetLink, msgUtils);
            final String mailContent = welcomeMailContent.buildEmailContent();
            String tmpPersonalName = user.getCustomer().getPropertyValue("email.personalName");
            // A non-empty "email.personalName" customer property is passed as an extra argument to
            // sendHtmlMail; otherwise the overload without it is used. An exception for one user
            // ends the loop, so the remaining users get no mail.
            if (tmpPersonalName != null && !tmpPersonalName.isEmpty()) {
                mailer.sendHtmlMail(welcomeMailContent.buildEmailSubject(), mailContent, new String[]{user.getEmail()}, new MimeBodyPart[]{prodLogoPart}, tmpPersonalName);
            } else {
                mailer.sendHtmlMail(welcomeMailContent.buildEmailSubject(), mailContent, new String[]{user.getEmail()}, new MimeBodyPart[]{prodLogoPart});
            }
        }
    }

    // Runs in its own new transaction. Every failure is logged and turned into false, so the
    // caller cannot tell an unknown user from a mail failure.
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public boolean sendResetPasswordMailForUserAndCustomerName(String customerName, String userName) {
        // Parameters: param1 is the customer name and param2 the user name. If several users
        // match, getSingleResult throws NonUniqueResultException, which the last catch turns into
        // false.
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.getByUserAndCustomerName", InternalUser.class);
        tq.setParameter("param1", customerName);
        tq.setParameter("param2", userName);

        try {
            InternalUser user = tq.getSingleResult();

            final String resetToken = UserPasswordUtils.generateResetToken();
            // The token is stored on the user first, because the link below reads it back through
            // getPropertyValue.
            user.setProperty("resetToken", resetToken);

            String locale = CustomerUtils.getPropertyValueOrDefault(user.getCustomer(), "email.default.language", "en");
            MessageUtils msgUtils = new MessageUtils(new Locale(locale));

            final MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes("images", "product_logo_enrollment.png"));
            final String serverFqdn = MdmUtils.getCustomerizedUrl(
                    config.getPasswordResetServletUrlForSsp(),
                    user.getCustomer().getPropertyValue("core.ServerFqdn"),
                    config.getCoreServerFqdn());

            final String resetLink = UserPasswordUtils.generateResetPasswordLink(user.getPropertyValue("resetToken"), user.getUserId(), serverFqdn, user.getCustomer().getCustomerId(), "s");

            PasswordResetMailContent passwordResetMailContent = new PasswordResetMailContent(resetLink, msgUtils, true);

            final String mailContent = passwordResetMailContent.buildEmailContent();
            logger.info("sending reset password mail for user " + user);
            String tmpPersonalName = user.getCustomer().getPropertyValue("email.personalName");
            if (tmpPersonalName != null && !tmpPersonalName.isEmpty()) {
                mailer.sendHtmlMail(passwordResetMailContent.buildEmailSubject(), mailContent, new String[]{user.getEmail()}, new MimeBodyPart[]{prodLogoPart}, tmpPersonalName);
            } else {
                mailer.sendHtmlMail(passwordResetMailContent.buildEmailSubject(), mailContent, new String[]{user.getEmail()}, new MimeBodyPart[]{prodLogoPart});
            }
            return true;
        } catch (NoResultException e) {
            logger.info("Could not found a valid user for customer \"" + customerName + "\" and user \"" + userName + "\"");
            return false;
        } catch (MailerException e) {
            logger.info("Could bot send mail reset mail for user  for customer \"" + customerName + "\" and user \"" + userName + "\"");
            return false;
        } catch (Exception e) {
            logger.info("Could not send mail reset mail for user  for customer \"" + customerName + "\" and user \"" + userName + "\"");
            return false;
        }
    }

    // @Remove ends this stateful instance after clear detaches every entity the extended context
    // holds. InternalUserService calls it from its @PreDestroy.
    @Remove
    public void destroy() {
        em.clear();
    }

}
