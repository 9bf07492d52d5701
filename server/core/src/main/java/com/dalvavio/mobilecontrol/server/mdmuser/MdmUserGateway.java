/*
 * Backs admin-user management on one server-side session: it loads MdmUser entities by id, by
 * customer and login name, or by customer and GUID, and it inserts, updates and removes them. It
 * also marks LDAP-backed users and mails password-reset links. Uniqueness of login names within a
 * customer is checked through MdmUserList before every save. Reads and writes share one extended
 * EntityManager that lives as long as this stateful bean, and destroy ends it.
 */
package com.dalvavio.mobilecontrol.server.mdmuser;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.interceptors.GatewayExceptionInterceptor;
import com.dalvavio.mobilecontrol.server.mail.Mailer;
import com.dalvavio.mobilecontrol.server.mail.MailerException;
import com.dalvavio.mobilecontrol.server.mail.MailerProducer;
import com.dalvavio.mobilecontrol.server.mail.MailerUtils;
import com.dalvavio.mobilecontrol.server.mail.template.PasswordResetMailContent;
import com.dalvavio.mobilecontrol.server.tools.CommonResourceProvider;
import com.dalvavio.mobilecontrol.server.tools.MdmUtils;
import com.dalvavio.mobilecontrol.server.tools.MessageUtils;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import javax.ejb.EJB;
import javax.ejb.Remove;
import javax.ejb.Stateful;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.mail.internet.MimeBodyPart;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.TypedQuery;

import org.jboss.logging.Logger;

/**
 * Methods run without a transaction by default, so lookups need none; save, isLdapAdmin,
 * sendResetPasswordMailForUserAndCustomerName and delete each open their own REQUIRES_NEW
 * transaction.
 */
@Stateful
@TransactionAttribute(value=TransactionAttributeType.NOT_SUPPORTED)
@Interceptors({DebugMethodCallInterceptor.class, GatewayExceptionInterceptor.class})
public class MdmUserGateway implements Serializable {

	private static final long serialVersionUID = -2272845200619360699L;

	@Inject
	private Logger logger;

	@Inject
	@MailerProducer.MailerQualifier
	private Mailer mailer;

	@Inject
	private CommonResourceProvider commonResourceProvider;
	
	@Inject
	private MdmUserList mdmUserList;
	
	@EJB
	private MdmSystemConfiguration config;
	
	// Extended context: managed MdmUser instances stay attached between calls from the same client
	// until cleared or the bean is removed.
	@PersistenceContext(type=PersistenceContextType.EXTENDED)
	private EntityManager em;


	public MdmUser find(Long mdmUserId) {
		// Detaches everything held from earlier calls, so em.find loads the row again instead of
		// returning a cached instance with stale or unsaved state.
		em.clear();
		MdmUser result =  em.find(MdmUser.class, mdmUserId);
		
		// em.find returns null for an unknown id; this turns that into the same NoResultException
		// that the query-based finders throw.
		if (result == null) {
			throw new NoResultException("could not select the mdmUser. It does not exist");
		}
		
		return result;
	}
	
	public MdmUser findByUserIdAndCustomerId(Long mdmUserId, Long customerId) {
		TypedQuery<MdmUser> tq = em.createNamedQuery("MdmUser.find", MdmUser.class);
		
		tq.setParameter("param1", mdmUserId);
		tq.setParameter("param2", customerId);
		
		// getSingleResult throws NoResultException when nothing matches and
		// NonUniqueResultException when several rows match.
		return tq.getSingleResult();
	}
	
	/**
	 * Returns the adminUser with the corresponding Guid
	 *
	 * @param customerId the customerId a user belongs to
	 * @param guid the ldap guid the admin has
	 * @return the admin with the corresponding guid
	 */
	public MdmUser findByCustomerIdAndGuid(Long customerId, String guid) {
		TypedQuery<MdmUser> tq = em.createNamedQuery("MdmUser.find_by_guid_and_customer", MdmUser.class);
		
		tq.setParameter("customerId", customerId);
		tq.setParameter("guid", guid);
		
		return tq.getSingleResult();
	}
	
	@TransactionAttribute(value=TransactionAttributeType.REQUIRES_NEW)
	public void save(MdmUser mdmUser, String modifier) throws ConcurrentModificationException, NonUniqueException, PersistenceOperationException {
		// Users with the same login name in the same customer, used as the uniqueness check for
		// both insert and update.
		List<MdmUser> checkResult = mdmUserList.loadUsersByNameAndCustomer(mdmUser);

		// A null id means the user has never been stored, so any name match at all is a clash.
		if (mdmUser.getUserId() == null) {
			if ((checkResult != null) 
					&& !checkResult.isEmpty()) {
				throw new NonUniqueResultException("a user with name \"" + mdmUser.getLoginName() + "\" already exists for this customer");
			} else {
				mdmUser.setInsertedBy(modifier);
				em.persist(mdmUser);
			}
		} else {
			// On update, only matches with a different id count, so a user may keep its own name:
			// saving user 7 passes if only user 7 has that name, but throws if user 9 also has it.
			for (MdmUser muser : checkResult) {
				if (!muser.getUserId().equals(mdmUser.getUserId())) {
					throw new NonUniqueResultException("a user with name \"" + mdmUser.getLoginName() + "\" already exists");
				}
			}
			// Only the updatedBy field is set here; there is no merge call, so the change reaches
			// the database only if this instance is managed by the extended context.
			mdmUser.setUpdatedBy(modifier);
		}
		
	}
	/**
	 *
	 * @param userName The Name of the User in MDM
	 * @param customerName the Name of the Customer in MDM the User belongs to
	 * @return true if the User has a guid (which means he is authenticated via ldap) false otherwise or if something went wrong
	 */
	@TransactionAttribute(value=TransactionAttributeType.REQUIRES_NEW)
	public boolean isLdapAdmin(String userName, String customerName) {
		TypedQuery<MdmUser> tq = em.createNamedQuery("MdmUser.find_user_by_name_and_customer", MdmUser.class);
		MdmUser user;
		tq.setParameter("param1", userName);
		tq.setParameter("param2", customerName);

		try {
			// Any failure, including no match or several matches, is logged at debug level and
			// reported as "not LDAP".
			user =  tq.getSingleResult();
		} catch (final Exception e) {
			logger.debug(e);
			return false;
		}

		// A non-empty GUID marks a user authenticated through LDAP.
		return (user.getGuid() != null && !user.getGuid().isEmpty());
	}

	@TransactionAttribute(value=TransactionAttributeType.REQUIRES_NEW)
	public boolean sendResetPasswordMailForUserAndCustomerName(String customerName, String userName) {
		TypedQuery<MdmUser> tq = em.createNamedQuery("MdmUser.find_user_by_name_and_customer", MdmUser.class);
		tq.setParameter("param1", userName);
		tq.setParameter("param2", customerName);

		try {
			MdmUser user = tq.getSingleResult();

			// Only local users get a token and mail; LDAP users skip this block but the method
			// still returns true.
			if (user.getGuid() == null || user.getGuid().isEmpty()) {
				// create a new token and store it as part of the user object
				String resetToken = UserPasswordUtils.generateResetToken();
				// The token is stored as a user property and read back at the link step, so the
				// link always carries the stored value.
				user.setProperty("resetToken", resetToken);

				// Mail language comes from the customer property, falling back to "en" when it is
				// not set.
				String locale = CustomerUtils.getPropertyValueOrDefault(user.getCustomer(), "email.default.language", "en");
				MessageUtils msgUtils = new MessageUtils(new Locale(locale));
				MimeBodyPart prodLogoPart = MailerUtils.getProductLogoAsMimeBodyPart(commonResourceProvider.getResourceAsBytes(
					"images",
					"product_logo_enrollment.png"));

				// Builds the base URL from the configured reset servlet URL, preferring the
				// customer's own server FQDN property over the global core FQDN.
				String serverFqdn = MdmUtils.getCustomerizedUrl(config.getPasswordResetServletUrl(),
						user.getCustomer().getPropertyValue("core.ServerFqdn"),
						config.getCoreServerFqdn());
				String resetLink = UserPasswordUtils.generateResetPasswordLink(user.getPropertyValue("resetToken"), user.getUserId(), serverFqdn, user.getCustomer().getCustomerId(), "a");

				PasswordResetMailContent passwordResetMailContent = new PasswordResetMailContent(resetLink, msgUtils, false);

				String mailContent = passwordResetMailContent.buildEmailContent();

				logger.info("sending reset password mail for user "+user);
				String tmpPersonalName = user.getCustomer().getPropertyValue("email.personalName");

				// A configured personal name is passed as the sender display name; otherwise the
				// mailer's default sender is used.
				if(tmpPersonalName != null && !tmpPersonalName.isEmpty()) {
					mailer.sendHtmlMail(passwordResetMailContent.buildEmailSubject(), mailContent,
							new String[] { user.getEmail() },
							new MimeBodyPart[] { prodLogoPart },
							tmpPersonalName);
				}else{
					mailer.sendHtmlMail(passwordResetMailContent.buildEmailSubject(), mailContent,
							new String[]{ user.getEmail() },
							new MimeBodyPart[]{ prodLogoPart });
                }
			}
			return true;
		} catch (NoResultException e) {
			logger.error("Could not find a valid user for customer \""+customerName+"\" and user \""+userName+"\"", e);
			return false;
		} catch (MailerException e) {
			logger.error("Could not send mail reset mail for customer \""+customerName+"\" and user \""+userName+"\"", e);
			return false;
		} catch (Exception e) {
			logger.error("Could not send mail reset mail for customer \""+customerName+"\" and user \""+userName+"\"", e);
			return false;
		}
	}
	
	@TransactionAttribute(value=TransactionAttributeType.REQUIRES_NEW)
	public void delete(MdmUser mdmUser, String modifier) throws ConcurrentModificationException, PersistenceOperationException {
		// Reloads the entity from the database, discarding any in-memory edits, so only updatedBy
		// differs from the stored state before removal.
		em.refresh(mdmUser);
		mdmUser.setUpdatedBy(modifier);
		em.remove(mdmUser);
	}

	// Ending the stateful bean; clearing detaches all managed users before the extended context
	// goes away.
	@Remove
	public void destroy() {
		em.clear();
	}
}
