/*
 * Stateless EJB that reads, creates, updates and deletes customer-scoped internal users and mails
 * them welcome and password-reset links. Methods run without a transaction unless they override
 * that, as delete, save, saveUsers, the reset-mail method and listWithGroups do. save checks that
 * the login name is unique within the customer before it persists a new user or merges an existing
 * one. saveUsers passes new users to save, first storing a reset token on each one when welcome
 * mail is wanted. sendWelcomeMailForUsers reads that stored token back to build each link, so it
 * expects saveUsers to have run first. Both mail methods follow the same steps: they take the
 * language from a customer property, build a customer-specific server URL, attach the product logo
 * and add an optional sender name.
 */
package com.dalvavio.mobilecontrol.server.commons.user.internal;

import com.dalvavio.mobilecontrol.server.commons.afw.AFWUserDeleteInterceptor;
import com.dalvavio.mobilecontrol.server.commons.applevpp.AppleVppUserDeleteInterceptor;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer_;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.commons.exception.MailerException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DaoExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.interceptors.ModifierParamater;
import com.dalvavio.mobilecontrol.server.commons.mail.Mailer;
import com.dalvavio.mobilecontrol.server.commons.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.commons.mail.template.PasswordResetMailContent;
import com.dalvavio.mobilecontrol.server.commons.mail.template.WelcomeMailContent;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.commons.tools.MdmUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.user.AbstractUserDAO;
import com.dalvavio.mobilecontrol.server.commons.user.User_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Data access operations for {@link InternalUser} entities.
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(value = {DebugMethodCallInterceptor.class, DaoExceptionInterceptor.class})
public class InternalUserDAO extends AbstractUserDAO<InternalUser> {

    /**
     * The logger.
     */
    private static final Logger LOGGER_SUB = Logger.getLogger(InternalUserDAO.class);

    // Placed on both sides of each non-empty search term in the filtered list, so "ann" becomes
    // the LIKE pattern "%ann%" and matches anywhere in the column.
    private static final String WILDCARD = "%";

    // Supplies the bytes of the product logo image that both mail methods attach.
    @Inject
    private CommonResourceProvider commonResourceProvider;

    // Sends the HTML mails; an overload with one extra argument sets the sender's personal name
    // when the customer has one.
    @Inject
    private Mailer mailer;

    // Gives the password reset servlet URL and the system-wide core server FQDN used to build
    // reset links.
    @Inject
    private MdmSystemConfiguration config;

    // Runs outside a transaction per the class default; param1 is the login name and param2 the
    // customer id, and the single-result lookup is left to the inherited getByTypedQuery.
    public InternalUser getInternalUserByLoginname(final Long customerId, final String loginname) throws
            PersistenceOperationException, ObjectNotFoundException, NonUniqueException {
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.selectByLoginname", InternalUser.class);
        tq.setParameter("param1", loginname);
        tq.setParameter("param2", customerId);

        return getByTypedQuery(tq);
    }

    // Runs in a container transaction, joining the caller's or starting one, so clearing the
    // device links and removing the user commit together; the two delete interceptors are added to
    // the class-level ones for this method only.
    @Override
    @Interceptors(value = {AppleVppUserDeleteInterceptor.class, AFWUserDeleteInterceptor.class})
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public void delete(final InternalUser internalUser, @ModifierParamater final String modifier) throws
            PersistenceOperationException, ConcurrentModificationException, ObjectNotFoundException {
        // Reloads the user by id inside this transaction so the changes below apply to a managed
        // instance.
        final InternalUser userToBeDeleted = getById(internalUser.getId());

        // must collapse the device relationship before the internal user is deleted
        for (final Device d : userToBeDeleted.getDevices()) {
            // Clearing each device's user reference keeps the devices themselves and leaves none
            // of them pointing at the removed user.
            d.setUser(null);
        }

        super.delete(userToBeDeleted, modifier);
    }

    /**
     * Persists the internal user.
     *
     * @param internalUser Instance to persist.
     * @param modifier     Modifier.
     * @throws PersistenceOperationException Error persisting/updating the object.
     * @throws NonUniqueException            An internal user with the same name already exists.
     * @throws ConcurrentModificationException
     * @throws ObjectNotFoundException
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void save(final InternalUser internalUser,
                     final String modifier) throws PersistenceOperationException,
            NonUniqueException, ConcurrentModificationException, ObjectNotFoundException {
        // Fetched once for both branches; it matches by login name and customer name, so
        // internalUser.getCustomer() must not be null.
        final List<InternalUser> checkResult = loadInternalUserByLoginNameAndCustomer(internalUser);

        // if the failedLoginAttempts are null, set them to 0
        if (internalUser.getFailedLoginAttempts() == null) {
            // A user saved without a counter starts at zero failed logins.
            internalUser.setFailedLoginAttempts(Integer.valueOf(0));
        }

        // A null userId marks a new user to insert; otherwise the user is merged as an update.
        if (internalUser.getUserId() == null) {
            if (checkResult != null && !checkResult.isEmpty()) {
                // For inserts, any existing row with the same login name in the customer counts as
                // a clash.
                throw new NonUniqueResultException(
                        "an internal user with name \""
                                + internalUser.getDisplayName() + "\" already exists for this customer");
            }

            // Insert metadata must be set before persist so it is written with the new row.
            setInsertInfo(internalUser, modifier);
            em.persist(internalUser);

        } else {
            // For updates a match is allowed only if it is the same user: updating user 7 passes
            // when the query returns user 7 alone, but throws when it also returns user 9.
            for (final InternalUser userToCompare : checkResult) {
                if (!userToCompare.getUserId().equals(internalUser.getUserId())) {
                    throw new NonUniqueResultException("an internal user with name \""
                            + internalUser.getDisplayName() + "\" already exists");
                }
            }

            mergeWithUpdateInfoAndExceptionHandling(internalUser, modifier);
        }
    }

    /**
     * Persists the internal users and generate a reset token if requested.
     *
     * @param usersToImport  Instances to persist.
     * @param modifier       Modifier.
     * @param sendWelcomeMail Should a welcome mail be send? If true, a reset token is generated for every user that will be inserted.
     * @throws PersistenceOperationException Error persisting/merging objects.
     * @throws NonUniqueException            An internal user with the same name already exists.
     * @throws MailerException               Error sending mail
     * @throws ConcurrentModificationException
     * @throws ObjectNotFoundException
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void saveUsers(final List<InternalUser> usersToImport, final String modifier, final boolean sendWelcomeMail)
            throws MailerException, PersistenceOperationException, NonUniqueException, ConcurrentModificationException,
            ObjectNotFoundException {

        // Users that already have a userId are skipped, so only new users are inserted and
        // existing ones are left untouched.
        for (final InternalUser user : usersToImport) {
            if (null == user.getUserId()) {
                if (sendWelcomeMail) {
                    // The token is stored as a user property before saving so it goes into the
                    // database with the user, and sendWelcomeMailForUsers later reads it back to
                    // build the link.
                    final String resetToken = UserPasswordUtils.generateResetToken();
                    user.setProperty("resetToken", resetToken);
                }

                // Called on this rather than through the container, so save's REQUIRES_NEW and the
                // class interceptors do not apply; every insert joins this method's single
                // transaction, and a name clash on any user throws out of the loop.
                this.save(user, modifier);
            }
        }
    }

    /**
     * Sends welcome mails to the provided users.
     *
     * @param users Internal Users to send WelcomeMail to.
     * @throws MailerException Error sending mail
     */
    @Asynchronous
    public void sendWelcomeMailForUsers(final List<InternalUser> users) throws MailerException, MessagingException {
        // Loaded once and attached to every mail in the loop.
        final MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider
                .getResourceAsBytes("images", "product_logo_enrollment.png"));

        // Being @Asynchronous, the method returns to its caller at once and runs on a container
        // thread; an exception for one user ends the loop, so later users in the list get no mail.
        for (final InternalUser user : users) {
            // The customer's email.default.language property picks the message language, with "en"
            // when it is unset.
            final String locale =
                    CustomerUtils.getPropertyValueOrDefault(user.getCustomer(), "email.default.language", "en");
            final MessageUtils msgUtils = new MessageUtils(locale);

            // send link to password reset servlet
            final String serverFqdn = MdmUtils
                    .getCustomerizedUrl(this.config.getPasswordResetServletUrlForSsp(),
                            user.getCustomer().getPropertyValue("core.ServerFqdn"),
                            this.config.getCoreServerFqdn()
                    );

            // The token is read back by user id and customer id rather than from the passed
            // object, so it must already be stored, as saveUsers does for new users when
            // sendWelcomeMail is true.
            final String resetLink = UserPasswordUtils
                    .generateResetPasswordLink(this.getUserProperty(user.getUserId(), user.getCustomer().getCustomerId(),
                            "resetToken"
                    ), user.getUserId(), serverFqdn, user.getCustomer().getCustomerId(), "s");

            final WelcomeMailContent welcomeMailContent = new WelcomeMailContent(
                    user,
                    resetLink,
                    msgUtils
            );

            final String mailContent = welcomeMailContent.buildEmailContent();

            final String tmpPersonalName = user.getCustomer().getPropertyValue("email.personalName");

            // A non-empty email.personalName property is passed to the mailer as the sender's
            // personal name; null or empty uses the overload without it.
            if ((tmpPersonalName == null) || (tmpPersonalName.isEmpty())) {
                this.mailer.sendHtmlMail(
                        welcomeMailContent.buildEmailSubject(),
                        mailContent, new String[]{user.getEmail()},
                        new MimeBodyPart[]{prodLogoPart}
                );
            } else {
                this.mailer.sendHtmlMail(
                        welcomeMailContent.buildEmailSubject(), mailContent,
                        new String[]{user.getEmail()}, new MimeBodyPart[]{prodLogoPart}, tmpPersonalName
                );
            }
        }
    }

    /**
     * Sends a "reset password" mail for the user and customername.
     *
     * @param customerName Name of the customer
     * @param userName     Name of the user
     * @return true, if the mail was send successfully
     * @throws PersistenceOperationException Error loading the user
     * @throws ObjectNotFoundException
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public boolean sendResetPasswordMailForUserAndCustomerName(final String customerName,
                                                               final String userName) throws
            PersistenceOperationException, ObjectNotFoundException, NonUniqueException {

        // Runs in its own transaction, so the new token set below belongs to that transaction;
        // this named query takes the customer name as param1 and the user name as param2.
        final TypedQuery<InternalUser> tq = em
                .createNamedQuery("InternalUser.getByUserAndCustomerName", InternalUser.class);
        tq.setParameter("param1", customerName);
        tq.setParameter("param2", userName);

        try {
            // Any failure from here on, including the lookup, is caught below, logged at info
            // level and turned into false, so callers only learn whether the mail went out.
            final InternalUser user = getByTypedQuery(tq);
            // assign a new reset token to the user
            final String resetToken = UserPasswordUtils.generateResetToken();
            // A fresh token replaces any earlier one, and the link built below reads it back from
            // the same user object.
            user.setProperty("resetToken", resetToken);

            final String locale =
                    CustomerUtils.getPropertyValueOrDefault(user.getCustomer(), "email.default.language", "en");
            final MessageUtils msgUtils = new MessageUtils(locale);
            final MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider
                    .getResourceAsBytes("images", "product_logo_enrollment.png"));

            // send link to password reset servlet
            final String serverFqdn = MdmUtils
                    .getCustomerizedUrl(this.config.getPasswordResetServletUrlForSsp(),
                            user.getCustomer().getPropertyValue("core.ServerFqdn"),
                            this.config.getCoreServerFqdn()
                    );

            final String resetLink = UserPasswordUtils
                    .generateResetPasswordLink(user.getPropertyValue("resetToken"),
                            user.getUserId(),
                            serverFqdn,
                            user.getCustomer().getCustomerId(),
                            "s"
                    );

            // Send "password reset" mail
            final PasswordResetMailContent passwordResetMailContent = new PasswordResetMailContent(resetLink, msgUtils, true);

            final String mailContent = passwordResetMailContent.buildEmailContent();

            LOGGER_SUB.info("sending reset password mail for user " + user);
            final String tmpPersonalName = user.getCustomer().getPropertyValue("email.personalName");
            // Same sender-name rule as the welcome mail, written with StringUtils.isNotEmpty.
            if (StringUtils.isNotEmpty(tmpPersonalName)) {
                this.mailer.sendHtmlMail(passwordResetMailContent.buildEmailSubject(), mailContent,
                        new String[]{user.getEmail()}, new MimeBodyPart[]{prodLogoPart}, tmpPersonalName);
            } else {
                this.mailer.sendHtmlMail(passwordResetMailContent.buildEmailSubject(), mailContent,
                        new String[]{user.getEmail()}, new MimeBodyPart[]{prodLogoPart});
            }

        } catch (final NoResultException e) {
            LOGGER_SUB.info(
                    "could not find a valid user for customer " + '"' + customerName + '"' + " and user " + '"' +
                            userName + '"');
            return false;
        } catch (final MailerException e) {
            LOGGER_SUB.info(String.format("%s: %s",
                    "Could not send mail reset mail for user for customer " + '"' + customerName + '"' + " and user " +
                            '"' + userName + '"',
                    e.getMessage()
            ));
            // The stack trace is logged only at debug level; the info line carries just the
            // message.
            LOGGER_SUB.debug("Stacktrace of caught error", e);
            return false;
        } catch (final Exception e) {
            // Catches everything else thrown inside the try, including the declared lookup
            // exceptions, with the same logging as the mail case.
            LOGGER_SUB.info(String.format("%s: %s",
                    "Could not send mail reset mail for user for customer " + '"' + customerName + '"' + " and user " +
                            '"' + userName + '"',
                    e.getMessage()
            ));
            LOGGER_SUB.debug("Stacktrace of caught error", e);
            return false;
        }

        // Reached only when the mail was handed to the mailer without an exception.
        return true;
    }

    /**
     * Retrieves all internal users from the repository.
     *
     * @param customerId Id of customer
     * @return List of users.
     * @throws PersistenceOperationException Error loading the users.
     */
    public List<InternalUser> list(final Long customerId) throws PersistenceOperationException {
        // param1 is the customer id; listWithGroups uses the same named query.
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.selectAll", InternalUser.class);
        tq.setParameter("param1", customerId);

        return tq.getResultList();
    }

    /**
     * Retrieves all internal users from the repository. Also eagerly loads the groups.
     *
     * @param customerId Id of customer
     * @return List of users.
     * @throws PersistenceOperationException Error loading the users.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public List<InternalUser> listWithGroups(final Long customerId) throws PersistenceOperationException {
        final TypedQuery<InternalUser> tq = em.createNamedQuery("InternalUser.selectAll", InternalUser.class);
        tq.setParameter("param1", customerId);

        // REQUIRED keeps a persistence context open for this call, so calling size() on each
        // user's groups just below makes the provider load them before the list is returned.
        final List<InternalUser> result = tq.getResultList();

        // force lazy loading of groups
        result.stream().forEach(user -> user.getGroups().size());

        return result;
    }

    // Builds a criteria query in which the customer id is always a condition, each non-null,
    // non-empty filter adds a LIKE condition, and all of them are ANDed. Example: customerId 5
    // with lastName "mi" and the rest null gives customer = 5 AND lastName LIKE '%mi%'. With all
    // filters empty it returns every user of the customer.
    public List<InternalUser> list(final Long customerId,
                                   final String loginName,
                                   final String firstName,
                                   final String lastName,
                                   final String email) throws PersistenceOperationException {
        final CriteriaBuilder cBuilder = em.getCriteriaBuilder();
        final CriteriaQuery<InternalUser> cQuery = cBuilder.createQuery(InternalUser.class);
        final Root<InternalUser> internalUser = cQuery.from(InternalUser.class);

        final List<Predicate> predicates = new ArrayList<>();
        predicates.add(cBuilder.equal(internalUser.get(User_.customer).get(Customer_.customerId), customerId));

        if (loginName != null && !loginName.isEmpty()) {
            predicates.add(cBuilder.like(internalUser.get(InternalUser_.loginName), WILDCARD + loginName + WILDCARD));
        }

        if (firstName != null && !firstName.isEmpty()) {
            predicates.add(cBuilder.like(internalUser.get(User_.firstName), WILDCARD + firstName + WILDCARD));
        }

        if (lastName != null && !lastName.isEmpty()) {
            predicates.add(cBuilder.like(internalUser.get(User_.lastName), WILDCARD + lastName + WILDCARD));
        }

        if (email != null && !email.isEmpty()) {
            predicates.add(cBuilder.like(internalUser.get(User_.email), WILDCARD + email + WILDCARD));
        }
        // where() with several predicates combines them with AND.
        cQuery.where(predicates.toArray(new Predicate[]{}));

        cQuery.orderBy(new Order[]{cBuilder.asc(internalUser.get(InternalUser_.loginName))});

        final TypedQuery<InternalUser> query = em.createQuery(cQuery);

        return query.getResultList();
    }

    // Matches on the customer's name, not its id; save calls it on this, so there its
    // NOT_SUPPORTED attribute is not applied and the query runs in save's transaction.
    @TransactionAttribute(value = TransactionAttributeType.NOT_SUPPORTED)
    public List<InternalUser> loadInternalUserByLoginNameAndCustomer(final InternalUser internalUser) throws
            PersistenceOperationException {
        final TypedQuery<InternalUser> tq =
                em.createNamedQuery("InternalUser.getByLoginAndCustomer", InternalUser.class);
        tq.setParameter("param1", internalUser.getLoginName());
        tq.setParameter("param2", internalUser.getCustomer().getName());

        return tq.getResultList();
    }

    @Override
    protected Class<InternalUser> getType() {
        // Returns the entity class that the generic base class works with.
        return InternalUser.class;
    }

    // param1 is the customer id and param2 the whole collection of names, bound as a single
    // parameter of the named query.
    public List<InternalUser> listByNamesInLoginNames(final Long currentCustomerId,
                                                      final Collection<String> names) {
        final TypedQuery<InternalUser> tq =
                em.createNamedQuery("InternalUser.selectByNamesInLoginNames", InternalUser.class);
        tq.setParameter("param1", currentCustomerId);
        tq.setParameter("param2", names);
        return tq.getResultList();
    }
}
