/*
 * Authenticates a user of one customer against either that customer's own stored password hashes
 * or its LDAP directory, and records each attempt in a FailedLogin row. The public entry point
 * picks the path from the customer property general.usermanagement.mode. It looks up the user
 * through named queries and checks the account lockout limit, the password hash and password
 * expiry. On the external path it resolves the typed name to an LDAP entry, checks group
 * membership and binds as that entry. The LDAP lookup result is kept in a bean field between
 * authenticateLdapUser and updateExternalUser, so those two must run in that order within one
 * call.
 */
package com.dalvavio.mobilecontrol.server.tools.login.dep;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.core.user.User;
import com.dalvavio.mobilecontrol.server.core.user.UserUtils;
import com.dalvavio.mobilecontrol.server.core.user.external.ExternalUser;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.PasswordTooWeakException;
import com.dalvavio.mobilecontrol.server.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupService;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerConfig;
import com.dalvavio.mobilecontrol.server.ldap.LdapServerType;
import com.dalvavio.mobilecontrol.server.mdmuser.failedlogin.FailedLogin;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.IntegerParser;
import com.dalvavio.mobilecontrol.server.tools.UserPasswordUtils;

import java.io.Serializable;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

/**
 * The class default is NOT_SUPPORTED, so only methods marked otherwise, such as
 * authenticateDepUser, run inside a container transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
@Interceptors(DebugMethodCallInterceptor.class)
public class DepLoginBean implements Serializable {
	private static final long  serialVersionUID			   = 2900126023994363133L;

	/**
	 * Compared against the lower-cased user name, so a name that starts with "UID=" or "CN=" also
	 * counts as a full distinguished name.
	 */
	private static final String DN_PREFIX_1                                = "uid=";
	private static final String DN_PREFIX_2                                = "cn=";

	private static final String SAMACCOUNTNAME_FIELD                       = "sAMAccountName";
	private static final String USERPRINCIPALNAME_FIELD                    = "userPrincipalName";

	private static final String NETBIOS_REGEX                              = ".*\\\\.*";
	private static final String DNS_REGEX                                  = ".*@.*";


	/**
	 * Set by authenticateLdapUser and read afterwards by updateExternalUser; it holds the entry of
	 * the last successful directory search.
	 */
	private LdapLookupResult lookupResult;

	@Inject
	private Logger              logger;

	@PersistenceContext
	private EntityManager em;

	@Inject
	private MdmSystemConfiguration mdmSystemConfig;

	/**
	 * Returns true only when the credentials match and, for internal users, the password is not
	 * expired. A matched internal user is added to userSet even when the result is false because
	 * the password is expired or too weak. Each outcome leaves a reason code on the FailedLogin: 3
	 * for a disabled customer, 5 for an unknown user, 6 for lockout, 1 for a wrong internal
	 * password, 8 for rejected LDAP credentials, 9 for an LDAP error, and 7 for an unknown or
	 * absent mode. REQUIRES_NEW makes the row and the counter changes commit in their own
	 * transaction.
	 */
	@SuppressWarnings( "squid:S1942" )
	@TransactionAttribute( value = TransactionAttributeType.REQUIRES_NEW )
	public boolean authenticateDepUser( Customer customer, String userName,
										char[] password, Set<User> userSet ) throws LoginException {

		boolean loginSucceeded = false;

		// get failed login or create it
		FailedLogin fl = null;
		// Primary key of the FailedLogin row; customer "c1" and user "u1" give "c1[@]u1".
		String jsecuser = customer.getName() + "[@]" + userName;

		try {
			fl = em.find( FailedLogin.class, jsecuser );
		} catch ( Exception e ) {
			String msg = "error occured while loading failed login for jsecuser \"" + jsecuser + "\"";
			logger.fatal( msg, e );

			throw new LoginException( msg );
		}

		// On the first attempt for this key a row is created and persisted, so every later branch
		// can set a reason code on a managed entity.
		if ( fl == null ) {
			fl = new FailedLogin();
			fl.setJsecUser( jsecuser );
			fl.setResource( "sspgui" );
			fl.setInsertDate( new Date() );
			em.persist( fl );
		}

		// A disabled customer is rejected before any user lookup or password check.
		if ( customer.getDisabled() ) {
			logger.info( "customer \"" + customer.getName() + "\" is disabled" );
			fl.setReasonCode( 3 );

		} else {

			String managementMode = customer.getPropertyValue( "general.usermanagement.mode" );
			if ( managementMode != null && managementMode != "none" ) {

				Integer maxFailedLogins;

				if ( managementMode.equals( "internal" )) {
					// find system user
					InternalUser internalUser = findInternalUserByNameAndCustomer( userName, customer );

					// check user exists
					if ( internalUser == null ) {
						logger.info( "could not find user \"" + userName + "\"" );
						fl.setReasonCode( 5 );

					} else {
						// legacy support
						boolean legacyMigration = false;	// require migration, else false
						String saltB64 = "";				// base64 encoded salt, else empty string
						String pwdNew = "";					// new hash, else empty string


						// set some support variables
						legacyMigration = BooleanParser.isValueTrue( internalUser.getPropertyValue( "legacy_migration_login" ) );

						// if legacy in select mode, calc hash(pwd)
						if( legacyMigration ) {
							// For migrating accounts, the typed password is hashed with PBKDF2 and
							// the stored Base64 salt. That hash is then verified with
							// legacySSHA1Verification against the stored password, rather than
							// comparing the plain text.
							saltB64 = internalUser.getPropertyValue( "legacy_migration_salt" );
							pwdNew = UserPasswordUtils.hashPasswordPBKDF2( String.valueOf(password), Base64.decodeBase64(saltB64 ) );
						}

						// check that max failed login attampts is not reached
						maxFailedLogins = IntegerParser.parseInt( customer.getPropertyValue( "pwdpolicy.maxFailedLogins" ) );
						// The limit is checked before the password, so a locked account fails even
						// with the right password and its counter is not raised. With a limit of 3
						// and 3 recorded failures, 3 >= 3 sets code 6. When the parsed limit is
						// null, no limit applies.
						if ( maxFailedLogins != null && internalUser.getFailedLoginAttempts() >= maxFailedLogins ) {
							logger.info( "user reached max failed login attempts" );
							fl.setReasonCode( 6 );

						} else if ( ( legacyMigration && !legacyLoginCheckAndVerification( internalUser, pwdNew ) ) ||
									( !legacyMigration && !UserPasswordUtils.verifyPasswordPBKDF2( password, internalUser.getPassword() ) ) )
						{
							// Only this branch increments the counter, which then feeds the
							// lockout check on the next call.
							logger.info( "the password for this user is wrong" );
							internalUser.setFailedLoginAttempts( internalUser.getFailedLoginAttempts() + 1 );
							fl.setReasonCode( 1 );
						} else {

							// SUCCESS

							// reset failed login attempts
							internalUser.setFailedLoginAttempts( 0 );

							// delete password reset token if available
							internalUser.deleteProperty( "resetToken" );

							// Starts as true so that any failure below leaves the login
							// unsuccessful unless the expiry check explicitly returns false.
							boolean isPasswordExpired = true;

							try {

								// Existing password history is passed to the complexity check; an
								// absent property is treated as an empty history.
								String previousPasswords = internalUser.getPropertyValue( "pwd_previous_passwords" );
								if ( previousPasswords == null ) {
									previousPasswords = "";
								}

								// if legacy, migrate password to PBKDF2
								if( legacyMigration ) {
									// After a successful legacy check, the one-argument
									// hashPasswordPBKDF2 replaces the stored hash. The migration
									// flags are then removed, so the next login takes the normal
									// PBKDF2 path.
									internalUser.setPassword( UserPasswordUtils.hashPasswordPBKDF2( String.valueOf( password ) ) );

									internalUser.deleteProperty( "legacy_migration_login" );
									internalUser.deleteProperty( "legacy_migration_salt" );
								}

								// A correct password that fails the current complexity rules
								// throws PasswordTooWeakException, which is handled below as an
								// expired password. The user still gets the last-login date, but
								// the method returns false.
								UserPasswordUtils.checkPasswordComplexity( String.valueOf( password ), customer, previousPasswords, false );
								isPasswordExpired = UserPasswordUtils.isPasswordExpired(customer, UserUtils.getPwdLastChange(internalUser ) );

							} catch (NoSuchAlgorithmException e) {
								throw new LoginException( "could not migrate password to PBKDF2" );
							} catch ( PasswordTooWeakException e ) {
								logger.error(e);
								isPasswordExpired = true;
							}

							userSet.add( internalUser );
							loginSucceeded = !isPasswordExpired;

							internalUser.setLastLoginDate( new Date( System.currentTimeMillis() ) );
						}
					}
				} else if ( managementMode.equals( "external" ) ) {
					// find system user
					ExternalUser externalUser = findExternalUserByNameAndCustomer( userName, customer );

					try {
						// Any exception from the directory path, including LoginException, is
						// caught below and turned into code 9 with a false result.
						if ( authenticateLdapUser( userName, customer, password )  ) {
							if ( externalUser == null ) {
								externalUser = newExternalUser(customer);
							}

							// Must follow authenticateLdapUser in the same call, because it copies
							// fields from the lookupResult that call left behind.
							updateExternalUser(externalUser);

							// create or update user
							userSet.add( externalUser );
							loginSucceeded = true;
						} else {
							logger.info( "the credentials for this user are wrong" );
							fl.setReasonCode( 8 );
						}

					} catch (Exception e) {
						fl.setReasonCode( 9 );
					}
				} else {
					// A mode other than "internal" or "external" is reported with the same code 7
					// as a missing mode.
					fl.setReasonCode( 7 );
				}
			} else {
				fl.setReasonCode( 7 );
			}
		}
		return loginSucceeded;
	}

	/**
	 * Builds a new external user tied to the customer, without a user id; updateExternalUser fills
	 * the directory fields afterwards.
	 */
	private ExternalUser newExternalUser( Customer customer ) {
		ExternalUser externalUser = new ExternalUser();
		externalUser.setInsertedBy( "system" );
		externalUser.setCustomer( customer );
		return externalUser;
	}

	private void updateExternalUser( ExternalUser externalUser ) {
		// A user that already has an id is an existing record, so it is marked as updated by
		// "system"; a new one keeps only its insertedBy value.
		if ( externalUser.getUserId() != null ) {
			externalUser.setUpdatedBy( "system" );
		}

		externalUser.setLastLoginDate( new Date( System.currentTimeMillis() ) );

		externalUser.setDistinguishedName( lookupResult.getDistinguishedName() );
		externalUser.setDisplayName( lookupResult.getUsername() );
		externalUser.setUserName( lookupResult.getUsername() );
		externalUser.setGuid( lookupResult.getGuid() );
		externalUser.setEmail( lookupResult.getEmail() );

		// Missing first name, last name and email from the directory are stored as empty strings
		// instead of null.
		if ( lookupResult.getFirstname() == null ) {
			externalUser.setFirstName( "" );
		} else {
			externalUser.setFirstName( lookupResult.getFirstname() );
		}

		if ( lookupResult.getLastName() == null ) {
			externalUser.setLastName( "" );
		} else {
			externalUser.setLastName( lookupResult.getLastName() );
		}

		if ( lookupResult.getEmail() == null ) {
			externalUser.setEmail( "" );
		}
	}

	/**
	 * Returns null instead of throwing when no row matches; NonUniqueResultException from
	 * getSingleResult is not caught here.
	 */
	@SuppressWarnings( "unchecked" )
	private InternalUser findInternalUserByNameAndCustomer( String username, Customer customer ) {
		TypedQuery<InternalUser> tq = em.createNamedQuery( "InternalUser.getByLoginAndCustomer", InternalUser.class );
		tq.setParameter( "param1", username );
		tq.setParameter( "param2", customer.getName() );

		try {
			return tq.getSingleResult();
		} catch ( NoResultException e ) {
			logger.info( "could not find a user with loginname " + username );
		}

		return null;
	}

	@SuppressWarnings( "unchecked" )
	private ExternalUser findExternalUserByNameAndCustomer( String username, Customer customer ) {
		TypedQuery<ExternalUser> tq = em.createNamedQuery( "ExternalUser.getByLoginAndCustomer", ExternalUser.class );
		tq.setParameter( "param1", username );
		tq.setParameter( "param2", customer.getName() );

		try {
			return tq.getSingleResult();
		} catch ( NoResultException e ) {
			logger.debug( "could not find a user with loginname " + username );
		}

		return null;
	}


	/**
	 * Tries a series of directory searches in a fixed order, and each search runs only while
	 * lookupResult is still null. The found entry is then checked against the ldap.Ssp.LoginGroup
	 * group and authenticated by binding with its DN and the password. LdapLookupException passes
	 * through to the caller; any other exception becomes a LoginException.
	 */
	private boolean authenticateLdapUser( String username, Customer customer, char[] password ) throws LoginException, LdapLookupException {
		byte[]					aesKey = null;
		KeyStore sslTrustStore = null;
		KeyStore				sslKeyStore = null;
		String sslKeyStorePwd = null;
		LdapServerConfig ldapServerConfig = null;
		boolean authenticated = false;
		boolean inGroup = false;
		LdapLookupService ldapService = null;

		try {
			ldapService = createLdapLookupService();

			String sspGroupName = customer.getPropertyValue( "ldap.Ssp.LoginGroup" );

			// The customer-specific AES key decrypts the stored LDAP server settings; it is zeroed
			// in the finally block.
			aesKey = mdmSystemConfig.generateCustomerSpecificKey( customer.getCustomerId() );

			sslTrustStore = mdmSystemConfig.getCoreSSLTrustStoreKeyStore();
			sslKeyStore = mdmSystemConfig.getCoreSSLKeyStoreKeyStore();
			sslKeyStorePwd = mdmSystemConfig.getCoreSSLKeyStorePassword();

			ldapServerConfig = CustomerUtils.getLdapServerConfig( customer, aesKey, mdmSystemConfig.getAesInitVector() );

			ldapService.connect( ldapServerConfig, sslKeyStore, sslKeyStorePwd, sslTrustStore );

			if ( ldapServerConfig.getType() == null ||
				 ldapServerConfig.getType().equals( LdapServerType.Unknown ) ) {

				logger.warn( "The LDAP server type is unknown for " + customer + ". " +
							 "Please choose a server type in the ldap configuration of the admin portal." );
			}

			// Cleared so that an entry from an earlier call cannot satisfy the null checks below.
			lookupResult = null;

			// A name typed as a full DN is looked up directly. If that lookup fails, the method
			// returns false without trying the other search strategies.
			if ( username.toLowerCase().startsWith( DN_PREFIX_1 ) || username.toLowerCase().startsWith( DN_PREFIX_2 ) ) {
				logger.debug( "login with fully entered dn" );
				lookupResult = ldapService.getDetailedByDN( username );

				if ( lookupResult == null ) {
					ldapService.close();
					return false;
				}
			}

			// Active Directory searches run when the server type is Active Directory, unknown or
			// unset.
			if ( lookupResult == null &&
				 ( ldapServerConfig.getType() == null ||
				   ldapServerConfig.getType().equals( LdapServerType.Unknown ) ||
				   ldapServerConfig.getType().equals( LdapServerType.ActiveDirectory ) ) ) {

				logger.debug( "trying activeDirectory fields" );



				// For a name of the form local@realm, userPrincipalName is searched first, then
				// sAMAccountName with only the part before '@'. The second search runs only when
				// the split gives exactly two parts.
				if ( Pattern.matches( DNS_REGEX, username.toLowerCase() ) ) {
					logger.debug( "trying with dns" );
					lookupResult = ldapService.getFreeSearchFirst( USERPRINCIPALNAME_FIELD + "=" + escapeLdapFilterValue( username ) );

					if( lookupResult == null ) {
						String[] splitted = username.split("@" );

						if ( splitted.length == 2 ) {
							lookupResult = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + escapeLdapFilterValue( splitted[0] ));
						}
					}
				} else if ( Pattern.matches( NETBIOS_REGEX, username.toLowerCase() ) ) {
					logger.debug( "login with fully entered netbios" );
					String[] splitted = username.split( "\\\\" );
					if ( splitted.length == 2 ) {
						lookupResult = ldapService.getFreeSearchFirst( SAMACCOUNTNAME_FIELD + "=" + escapeLdapFilterValue( splitted[1] ) );
					}
				} else {
					lookupResult = ldapService.getFreeSearchFirst(SAMACCOUNTNAME_FIELD + "=" + escapeLdapFilterValue( username ));
				}
			}

			// For any type except Active Directory, including unknown or unset, the uid and cn
			// style searches run, so an unset type tries both families.
			if ( lookupResult == null &&
				 !LdapServerType.ActiveDirectory.equals( ldapServerConfig.getType() ) ) {
				logger.debug( "trying domino/edirectory/zimbra fields" );

				if ( Pattern.matches( NETBIOS_REGEX, username.toLowerCase() ) ) {
					logger.debug( "login with fully entered netbios" );
					String[] splitted = username.split( "\\\\" );
					if ( splitted.length == 2 ) {
						lookupResult = ldapService.getFreeSearchFirst( "uid=" + escapeLdapFilterValue( splitted[1] ) );
					}
				}

				if ( lookupResult == null && username.contains( "@" ) ) {
					logger.debug( "login with @" );
					String[] splitted = username.split( "@" );
					if ( splitted.length == 2 ) {
						lookupResult = ldapService.getFreeSearchFirst( "uid=" + escapeLdapFilterValue( splitted[0] ) );
					}
				}

				if ( lookupResult == null ) {
					logger.debug( "trying uid" );
					lookupResult = ldapService.getFreeSearchFirst( "uid=" + escapeLdapFilterValue( username ) );
				}

				if ( lookupResult == null ) {
					logger.debug( "trying cn" );
					lookupResult = ldapService.getFreeSearchFirst( "cn=" + escapeLdapFilterValue( username ) );
				}

				// The email search runs only when the server config names an email attribute.
				if ( lookupResult == null &&
					 ( ldapServerConfig.getFieldEmailAddress() != null && !ldapServerConfig.getFieldEmailAddress().isEmpty() ) ) {
					logger.debug( "trying email" );
					lookupResult = ldapService.getFreeSearchFirst( ldapServerConfig.getFieldEmailAddress() + "=" + escapeLdapFilterValue( username ) );
				}
			}

			// The customer's alternative login attribute is the last lookup tried, for any server
			// type.
			if ( lookupResult == null ) {
				String alternativeField = customer.getPropertyValue( "ldap.AlternativeLoginField" );

				if ( alternativeField != null && !alternativeField.isEmpty() ) {
					lookupResult = ldapService.getFreeSearchFirst( alternativeField + "=" + escapeLdapFilterValue( username ) );
				}
			}

			if ( lookupResult == null ) {
				ldapService.close();
				return false;
			}

			// "*" admits every found user. Otherwise the match against memberOf values ignores
			// case, and a missing group property never matches, because equalsIgnoreCase(null) is
			// false.
			if ( "*".equals( sspGroupName ) ) {
				inGroup = true;
			} else {
				for ( String group : lookupResult.getMemberOfGroups() ) {
					if ( group.equalsIgnoreCase( sspGroupName ) ) {
						inGroup = true;
					}
				}
			}

			// The lookup connection is closed before authenticateUser, which receives the server
			// config and key stores itself for the bind.
			ldapService.close();
			authenticated = ldapService.authenticateUser( ldapServerConfig, lookupResult.getDistinguishedName(),
														  password, sslKeyStore, sslKeyStorePwd, sslTrustStore );

		} catch ( LdapLookupException e ) {
			logger.debug( e );
			throw e;
		} catch ( Exception e ) {
			String message = "could not authenticate ldap user";
			logger.fatal( message, e );
			throw new LoginException( message );
		} finally {
			// Runs on every exit, including the early returns, and wipes the key bytes before
			// dropping the references.
			if ( aesKey != null ) {
				Arrays.fill( aesKey, (byte) 0 );
				aesKey = null;
			}

			sslTrustStore = null;
			sslKeyStore = null;
			sslKeyStorePwd = null;
			ldapServerConfig = null;

			if ( ldapService != null ) {
				try {
					ldapService.close();
				} catch ( Exception e ) {
					logger.debug( e );
				}
			}
		}

		// A correct bind outside the required group is logged separately but returns false like a
		// failed bind.
		if ( authenticated && !inGroup ) {
			logger.error( "Login failed! " + username + " is not a member of the required ldap group" );
		}

		return authenticated && inGroup;
	}

	/**
	 * Factory for the directory client; a subclass can override it to supply another
	 * LdapLookupService.
	 */
	protected LdapLookupService createLdapLookupService() {
		return new LdapLookupService();
	}

	/**
	 * Replaces the filter special characters backslash, '*', '(', ')' and NUL with their hex
	 * escapes, so typed names match literally. For example, "a*b" becomes "a\2ab".
	 */
	private static String escapeLdapFilterValue( String value ) {
		StringBuilder sb = new StringBuilder( value.length() );
		for ( char c : value.toCharArray() ) {
			switch ( c ) {
				case '\\': sb.append( "\\5c" ); break;
				case '*': sb.append( "\\2a" ); break;
				case '(': sb.append( "\\28" ); break;
				case ')': sb.append( "\\29" ); break;
				case '\0': sb.append( "\\00" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	/**
	 * Any exception during legacy verification is logged and treated as a wrong password, so the
	 * caller raises the failed-login counter.
	 */
	private boolean legacyLoginCheckAndVerification( InternalUser internalUser, String pwd ) {

		try {
			return UserPasswordUtils.legacySSHA1Verification( pwd, internalUser.getPassword() );
		} catch ( Exception e ) {
			logger.error( "failed creating legacy migration hash", e );
			return false;
		}
	}
}
