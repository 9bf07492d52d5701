package com.dalvavio.mobilecontrol.server.commons.ldap;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupSearchFilter;
import com.dalvavio.mobilecontrol.server.ldap.LdapSSLSocketFactory;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import java.io.Serializable;

import org.jboss.logging.Logger;

/**
 * Service for querying/looking up additional information on a user gathered from ldap
 */
@Dependent
public class LdapLookupService implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final Logger  logger      = Logger.getLogger(LdapLookupService.class);

  private static final String  LDAP        = "ldap://";   //$NON-NLS-1$
  private static final String  LDAPS       = "ldaps://";  //$NON-NLS-1$
  
  private static final String  COMMON_NAME = "CN";        //$NON-NLS-1$
  private static final String  DISTINGUISHED_NAME = "DN"; //$NON-NLS-1$

  // attributes used by AD
  private static final String  SAMACCOUNTNAME = "sAMAccountName"; //$NON-NLS-1$
  private static final String  OBJECT_GUID = "objectGUID";        //$NON-NLS-1$
  
  // attributes used by eDirectory
  private static final String  GUID = "GUID";                     //$NON-NLS-1$
  
  // attributes used by OpenLDAP
  private static final String  ENTRY_UUID = "entryUUID";          //$NON-NLS-1$

  // attributes used by Domino
  private static final String  DOMINO_UNID = "dominounid";        //$NON-NLS-1$
  
  // attributes used by Oracle OID
  private static final String  ORCL_GUID = "orclGuid";            //$NON-NLS-1$

  // attributes used by IBM Tivoli DS/IBM Directory Server
  private static final String  IBM_ENTRY_UUID = "ibm-entryUuid";  //$NON-NLS-1$

  private static final String  TOKEN_GROUPS = "tokenGroups";      //$NON-NLS-1$

  private static final String  MEMBEROF = "memberOf";             //$NON-NLS-1$

  private static final String  GROUPMEMBERSHIP = "groupMembership"; //$NON-NLS-1$

  private static final String NS_UNIQUE_ID = "nsUniqueId";        //$NON-NLS-1$
  
  static final String MANDATORY_PREFIX = "ATTR_MANDATORY_";   //$NON-NLS-1$
  static final String OPTIONAL_PREFIX = "ATTR_OPTIONAL_";     //$NON-NLS-1$

  private transient LdapContext ctx;

  private LdapServerConfig config;

  @Inject
  private MdmSystemConfiguration mdmSystemConfiguration;

  /**
   * Connect to LDAP with the given configuration
   * 
   * @param config with all required mapping fields filled
   * @param sslKeyStore keystore with available keys/certificates, might be null
   * @param sslKeyStorePwd password for keystore
   * @param sslTrustStore truststore to trust server certificate
   * @throws LdapLookupException if neither the primary nor the backup url could be connected
   * @throws NamingException on authentication, availability or communication errors of the primary url
   */
  public LdapContext connect( LdapServerConfig config, KeyStore sslKeyStore, String sslKeyStorePwd, KeyStore sslTrustStore ) throws LdapLookupException, NamingException
  {
    this.config = config;

    try
    {
      ctx = connect( config.getPrimaryUrl(), config.getLookupUser(), config.getLookupPassword(), sslKeyStore, sslKeyStorePwd, sslTrustStore );
      return ctx;
    }
    catch( NamingException e )
    {
      if( e instanceof AuthenticationException )
      {
        throw e;
      }
      else if( e instanceof ServiceUnavailableException )
      {
        throw e;
      }
      else if( e instanceof CommunicationException )
      {
        throw e;
      }
      logger.warn( "could not connect to ldap on primary url for ldap=\"" + config + "\"", e ); //$NON-NLS-1$ //$NON-NLS-2$

      if( (config.getBackupUrl() != null) && (config.getBackupUrl().isEmpty() == false)
          && (LDAP.equalsIgnoreCase( config.getBackupUrl() ) == false)
          && (LDAPS.equalsIgnoreCase( config.getBackupUrl() ) == false) )
      {

        logger.info( "trying backup url instead" ); //$NON-NLS-1$
        try
        {
          ctx = connect( config.getBackupUrl(), config.getLookupUser(), config.getLookupPassword(), sslKeyStore, sslKeyStorePwd, sslTrustStore );
          return ctx;
        }
        catch( NamingException ne )
        {
          logger.warn( "could not connect to ldap on backup url for ldap=\"" + config + "\"", ne ); //$NON-NLS-1$ //$NON-NLS-2$
          throw new LdapLookupException( "could not connect to ldap=\"" + config + "\", reason: " + ne.getMessage(), ne ); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      else
      {
        // primary failed , bak is not set
        throw new LdapLookupException( "could not connect to ldap=\"" + config + "\", reason: " + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  private LdapContext connect( String url, String username, String password, KeyStore sslKeyStore, String sslKeyStorePwd, KeyStore sslTrustStore ) throws NamingException
  {
    if( (password == null) || password.isEmpty() )
    {
      throw new AuthenticationException( "password must not be null/empty" ); //$NON-NLS-1$
    }

    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" ); //$NON-NLS-1$
    env.put( Context.SECURITY_AUTHENTICATION, "simple" ); //$NON-NLS-1$
    env.put( Context.SECURITY_PRINCIPAL, username );
    env.put( Context.SECURITY_CREDENTIALS, password );

    env.put( Context.PROVIDER_URL, url );
    
    env.put( "java.naming.ldap.attributes.binary", OBJECT_GUID + " " + GUID + " " + TOKEN_GROUPS ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    if( url.startsWith( "ldaps" ) ) //$NON-NLS-1$
    {
      env.put( "java.naming.ldap.factory.socket", LdapSSLSocketFactory.class.getName() ); //$NON-NLS-1$

      LdapSSLSocketFactory.setSslKeyStores( sslKeyStore, sslKeyStorePwd, sslTrustStore );
    }

    return new InitialLdapContext( env, null );
  }

  /**
   * Connect to LDAP with the LDAP configuration of the customer and the core SSL key and trust stores
   *
   * @param customer the customer, with its properties
   * @throws LdapLookupException if neither the primary nor the backup url could be connected
   * @throws NamingException on authentication, availability or communication errors of the primary url
   */
  public LdapContext connect( Customer customer ) throws LdapLookupException, NamingException
  {
    byte[] key = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );
    try
    {
      return connect( CustomerUtils.getLdapServerConfig( customer, key ), mdmSystemConfiguration.getCoreSSLKeyStoreKeyStore(),
          mdmSystemConfiguration.getCoreSSLKeyStorePassword(), mdmSystemConfiguration.getCoreSSLTrustStoreKeyStore() );
    }
    finally
    {
      Arrays.fill( key, (byte) 0 );
    }
  }

  /**
   * Closes the ldap connection; a failure is only logged
   */
  public void closeQuietly()
  {
    try
    {
      close();
    }
    catch( LdapLookupException e )
    {
      logger.error( "could not close ldap connection", e ); //$NON-NLS-1$
    }
  }

  /**
   * Closes ldap connection
   * @throws LdapLookupException if the connection could not be closed
   */
  public void close() throws LdapLookupException
  {
    try
    {
      if( ctx != null )
      {
        ctx.close();
      }
    }
    catch( NamingException e )
    {
      throw new LdapLookupException( "could not close connection", e ); //$NON-NLS-1$
    }
  }

  private LdapLookupResult createResultFromProps( SearchResult searchResult ) throws NamingException
  {
    LdapLookupResult result = new LdapLookupResult();
    result.setDistinguishedName( searchResult.getNameInNamespace() );

    NamingEnumeration<? extends Attribute> props = searchResult.getAttributes().getAll();

    while( props.hasMoreElements() )
    {
      Attribute prop = props.next();

      // allow free mapping of GUID
      if( (config.getAlternativeGUID() != null) && (config.getAlternativeGUID().length() != 0) )
      {
        result.setFieldGuid( config.getAlternativeGUID() );

        if( prop.getID().equalsIgnoreCase( config.getAlternativeGUID() ) )
        {
          // TODO what if it is byte array?!
          result.setGuid( (String) prop.get() );
        }
      }
      else
      {
        // AD uses objectGUID
        if( prop.getID().equalsIgnoreCase( OBJECT_GUID ) || prop.getID().equalsIgnoreCase( GUID ) )
        {
          byte[] tmp = (byte[]) prop.get();
          String guidString = convertGuidToString( tmp );
          result.setGuid( guidString );
        }
        else if( prop.getID().equalsIgnoreCase( ENTRY_UUID ) || prop.getID().equalsIgnoreCase( DOMINO_UNID )
            || prop.getID().equalsIgnoreCase( ORCL_GUID ) || prop.getID().equalsIgnoreCase( IBM_ENTRY_UUID )
            || prop.getID().equalsIgnoreCase( NS_UNIQUE_ID ) )
        {
          result.setGuid( (String) prop.get() );
        }
      }

      if( prop.getID().equalsIgnoreCase( COMMON_NAME ) )
      {
        result.setCommonName( (String) prop.get() );
      }

      if( prop.getID().equalsIgnoreCase( MEMBEROF ) )
      {
        for( int i = 0; i < prop.size(); i++ )
        {
          result.addMemberOfGroups( (String) prop.get( i ) );
        }
      }
      else if( prop.getID().equalsIgnoreCase( TOKEN_GROUPS ) )
      {
        for( int i = 0; i < prop.size(); i++ )
        {
          String sid = binarySidToStringSid( (byte[]) prop.get( i ) );
          String grpDn = getGroupDNBySid( sid );

          if( grpDn != null )
          {
            result.addMemberOfGroups( grpDn );
          }
        }
      }
      else if( prop.getID().equalsIgnoreCase( GROUPMEMBERSHIP ) )
      {
        for( int i = 0; i < prop.size(); i++ )
        {
          result.addMemberOfGroups( (String) prop.get( i ) );
        }
      }

      if( (config.getFieldEmailAddress() != null) && config.getFieldEmailAddress().equals( prop.getID() ) )
      {
        result.setEmail( (String) prop.get() );
      }

      if( (config.getFieldUsername() != null) && config.getFieldUsername().equals( prop.getID() ) )
      {
        result.setUsername( (String) prop.get() );
      }

      if( (config.getFieldFirstName() != null) && config.getFieldFirstName().equals( prop.getID() ) )
      {
        result.setFirstname( (String) prop.get() );
      }

      if( (config.getFieldLastName() != null) && config.getFieldLastName().equals( prop.getID() ) )
      {
        result.setLastName( (String) prop.get() );
      }
    }

    // search for groups which contain the user as member

    // 1. search for groups in ldap which reference the user via member:

    String searchFilter = "(&(objectClass=groupOfNames)(member={0}))"; //$NON-NLS-1$

    SearchControls searchControls = new SearchControls();
    searchControls.setReturningAttributes( new String[]
    {
      ""
    } ); //$NON-NLS-1$
    searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );

    try
    {
      NamingEnumeration<SearchResult> groupResults = ctx.search( config.getLookupSearchBase(), searchFilter, new Object[]
      {
        searchResult.getNameInNamespace()
      }, searchControls );

      while( groupResults.hasMoreElements() )
      {
        SearchResult groupResult = groupResults.next();
        // add the group name to the result set
        result.addMemberOfGroups( groupResult.getNameInNamespace() );
      }
    }
    catch( NamingException e )
    {
      logger.warn( "could not query group memberships", e ); //$NON-NLS-1$
    }

    // 2. search for groups in ldap which reference the user via uniqueMember:

    searchFilter = "(&(objectClass=groupOfUniqueNames)(uniqueMember={0}))"; //$NON-NLS-1$

    searchControls = new SearchControls();
    searchControls.setReturningAttributes( new String[]
    {
      ""
    } ); //$NON-NLS-1$
    searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );

    try
    {
      NamingEnumeration<SearchResult> groupResults = ctx.search( config.getLookupSearchBase(), searchFilter, new Object[]
      {
        searchResult.getNameInNamespace()
      }, searchControls );

      while( groupResults.hasMoreElements() )
      {
        SearchResult groupResult = groupResults.next();
        // add the group name to the result set
        result.addMemberOfGroups( groupResult.getNameInNamespace() );
      }
    }
    catch( NamingException e )
    {
      logger.warn( "could not query group memberships", e ); //$NON-NLS-1$
    }

    return result;
  }

  private String getGroupDNBySid( String sid ) throws NamingException
  {
    String groupSearchFilter = "(|(objectSid=" + sid + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    SearchControls groupsSearchCtls = new SearchControls();
    groupsSearchCtls.setSearchScope( SearchControls.SUBTREE_SCOPE );

    // only the CN is requested
    groupsSearchCtls.setReturningAttributes( new String[]
    {
      COMMON_NAME
    } );

    NamingEnumeration<SearchResult> groupResults = ctx.search( config.getLookupSearchBase(), groupSearchFilter, groupsSearchCtls );

    try
    {
      if( groupResults.hasMoreElements() )
      {
        return groupResults.next().getNameInNamespace();
      }
    }
    finally
    {
      groupResults.close();
    }

    return null;
  }

  private LdapLookupResult getDetailedByDefaultGuid( String guid ) throws LdapLookupException
  {
    try
    {
      byte[] tmp = convertStringToGuid( guid );
      StringBuilder byteGuidBuilder = new StringBuilder();

      for( int i = 0; i < tmp.length; i++ )
      {
        byteGuidBuilder.append( "\\" ); //$NON-NLS-1$
        byteGuidBuilder.append( addLeadingZero( tmp[i] & 0xff ) );
      }
      String byteGUID = byteGuidBuilder.toString();

      String searchFilter = null;
      switch( config.getType() )
      {
      case Domino:
        searchFilter = "(|(dominounid={0}))"; //$NON-NLS-1$
        break;
      case eDirectory:
        searchFilter = "(|(GUID=" + byteGUID + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        break;
      default:
        searchFilter = "(|(objectGUID=" + byteGUID + ")(GUID=" + byteGUID + ")(entryUUID={0})(dominounid={0})(orclGuid={0})(ibm-entryUuid={0}))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        break;
      }

      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );

      logger.debug( "getting results with ldap lookup search base \"" + config.getLookupSearchBase() + "\" and filter \"" + searchFilter + "\" with config=\"" + config + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      NamingEnumeration<SearchResult> results = ctx.search( config.getLookupSearchBase(), searchFilter, new Object[]
      {
        guid
      }, searchControls );

      if( !results.hasMoreElements() )
      {
        // no result
        return null;
      }

      SearchResult result = results.next();
      results.close();
      LdapLookupResult tmpResult = createResultFromProps( result );
      return getDetailedByDN( tmpResult.getDistinguishedName() );
    }
    catch( Exception e )
    {
      throw new LdapLookupException( "could not lookup entry from server=\"" + config + "\" with guid=\"" + guid + "\"", e ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
  }

  /**
   * Lookup the ldap server with the given details by a guid of an ldap entry
   *
   * @param guid of requested entry
   * @param guidField name of the field to search guid for, if <code>null</code> or empty the default guid fields are searched
   * @return details of entity with given guid or <code>null</code> if not found
   * @throws LdapLookupException in case of ldap error or configuration error
   */
  public LdapLookupResult getDetailedByGuid( String guid, String guidField ) throws LdapLookupException
  {
    logger.debug( "getting ldap details for guid \"" + guid + "\" and guid field \"" + guidField + "\" with config=\"" + config + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

    if( (guidField == null) || guidField.isEmpty() )
    {
      // try it with default guid
      return getDetailedByDefaultGuid( guid );
    }

    try
    {
      String searchFilter = "(" + guidField + "={0})"; //$NON-NLS-1$ //$NON-NLS-2$

      SearchControls searchControls = new SearchControls();
      searchControls.setReturningAttributes( new String[]
      {
          "DN", "entryDN"
      } ); //$NON-NLS-1$
      searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE );

      logger.debug( "getting results with ldap lookup search base \"" + config.getLookupSearchBase() + "\" and filter \"" + searchFilter + "\" with config=\"" + config + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      NamingEnumeration<SearchResult> results = ctx.search( config.getLookupSearchBase(), searchFilter, new Object[]
      {
        guid
      }, searchControls );

      if( !results.hasMoreElements() )
      {
        // no result
        return null;
      }

      SearchResult result = results.next();
      results.close();
      LdapLookupResult tmpResult = createResultFromProps( result );
      return getDetailedByDN( tmpResult.getDistinguishedName() );
    }
    catch( Exception e )
    {
      throw new LdapLookupException( "could not lookup entry from server=\"" + config + "\" with guid=\"" + guid + "\" for guidField=\"" + guidField + "\"", e ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
  }

  /**
   * Lookup ldap server with the given details for the entry with the given DN
   *
   * @param dn DN of entry to lookup
   * @return details of entity with given DN or <code>null</code> if not found
   * @throws LdapLookupException in case of ldap error or configuration error
   */
  public LdapLookupResult getDetailedByDN( String dn ) throws LdapLookupException
  {

    try
    {
      String searchFilter = "(objectClass=*)"; //$NON-NLS-1$
      SearchControls searchControls = new SearchControls();
      searchControls.setReturningAttributes( createResultAttributes() );
      searchControls.setSearchScope( SearchControls.OBJECT_SCOPE );
      String escapedDn = shortenDn( dn );
      // escape backslash
      escapedDn = escapedDn.replaceAll( "\\\\", "\\\\\\\\" ); //$NON-NLS-1$ //$NON-NLS-2$
      // escape slash
      escapedDn = escapedDn.replaceAll( "\\/", "\\\\\\/" ); //$NON-NLS-1$ //$NON-NLS-2$

      logger.debug( "getting result for DN \"" + dn + "\" with escaped DN \"" + escapedDn + "\" with config=\"" + config + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      NamingEnumeration<SearchResult> results = ctx.search( escapedDn, searchFilter, searchControls );

      if( !results.hasMoreElements() )
      {
        // no result
        return null;
      }

      SearchResult result = results.next();
      results.close();
      LdapLookupResult ret = createResultFromProps( result );
      logger.debug( "found ldap result=\"" + ret + "\" for dn=\"" + dn + "\" with config=\"" + config + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      return ret;
    }
    catch( NameNotFoundException e )
    {
      logger.warn( "entry with DN \"" + dn + "\" not found, reason: " + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    }
    catch( NamingException e )
    {
      logger.warn( "could not query entry with DN \"" + dn + "\", reason: " + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
      throw new LdapLookupException( "could not query entry with DN \"" + dn + "\"", e ); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Lookup the ldap server with the given details matching the given filter
   *
   * @param filter search filter
   * @return list of search results, might be empty but not <code>null</code>
   * @throws LdapLookupException in case of ldap errors or configuration error
   */
  public LdapLookupResult[] getList( LdapLookupSearchFilter filter ) throws LdapLookupException
  {
    if( filter == null )
    {
      throw new LdapLookupException( "filter must not be null" ); //$NON-NLS-1$
    }

    String searchFilter = createSearchString( filter );

    SearchControls searchControls = new SearchControls();
    searchControls.setReturningAttributes( null );
    searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE ); // TODO config?

    try
    {
      NamingEnumeration<SearchResult> results = ctx.search( config.getLookupSearchBase(), searchFilter, searchControls );

      List<LdapLookupResult> lookupResults = new ArrayList<LdapLookupResult>();

      while( results.hasMoreElements() )
      {
        SearchResult result = results.next();
        LdapLookupResult tmp = createResultFromProps( result );
        // add the full details of the entry including its groups
        lookupResults.add( getDetailedByDN( tmp.getDistinguishedName() ) );
      }

      return lookupResults.toArray( new LdapLookupResult[lookupResults.size()] );
    }
    catch( NameNotFoundException e )
    {
      logger.info( "could not find entries of server=\"" + config + "\" with filter=\"" + filter + "\", reason: " + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    catch( NamingException e )
    {
      throw new LdapLookupException( "could not lookup entries from server=\"" + config + "\" with filter=\"" + filter + "\"", e ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    // default return
    return new LdapLookupResult[0];
  }

  /**
   * Lookup ldap server with the given details matching the given filter and return only first hit
   * 
   * @param searchFilter search filter
   * @return null or the fist found element
   * @throws LdapLookupException in case of ldap errors or configuration error
   */
  public LdapLookupResult getFreeSearchFirst( String searchFilter ) throws LdapLookupException
  {
    SearchControls searchControls = new SearchControls();
    searchControls.setReturningAttributes( null );
    searchControls.setSearchScope( SearchControls.SUBTREE_SCOPE ); // TODO config?
    try
    {
      NamingEnumeration<SearchResult> results = ctx.search( config.getLookupSearchBase(), searchFilter, searchControls );

      List<LdapLookupResult> lookupResults = new ArrayList<LdapLookupResult>();

      while( results.hasMoreElements() )
      {
        SearchResult result = results.next();
        LdapLookupResult tmp = createResultFromProps( result );
        // add the full details of the entry including its groups
        lookupResults.add( getDetailedByDN( tmp.getDistinguishedName() ) );
      }

      if( lookupResults.isEmpty() )
      {
        return null;
      }

      return lookupResults.get( 0 );
    }
    catch( NameNotFoundException e )
    {
      logger.info( "could not find entries of server=\"" + config + "\" with filter=\"" + searchFilter + "\", reason: " + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    catch( NamingException e )
    {
      logger.info( "could not lookup entries from server=\"" + config + "\" with filter=\"" + searchFilter + "\"", e ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      throw new LdapLookupException( "could not lookup entries from server=\"" + config + "\" with filter=\"" + searchFilter + "\"", e ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    // default return
    return null;
  }

  private String createSearchString( LdapLookupSearchFilter filter )
  {
    if( filter == null )
    {
      return ""; //$NON-NLS-1$
    }

    StringBuilder sb = new StringBuilder();

    // this string is used to find users
    sb.append( "(&(|(objectCategory=person)(objectClass=organizationalPerson)(objectClass=inetOrgPerson))" ); //$NON-NLS-1$

    if( (filter.getCommonName() != null) && (filter.getCommonName().length() > 0) )
    {
      // TODO lookup unicode mapping
      sb.append( "(" + COMMON_NAME + "=" + escapeFilterValue( filter.getCommonName() ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    if( (filter.getSAMAccountName() != null) && (filter.getSAMAccountName().length() > 0) )
    {
      // TODO lookup unicode mapping
      sb.append( "(" + SAMACCOUNTNAME + "=" + escapeFilterValue( filter.getSAMAccountName() ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    // TODO distinguishedName?

    if( (filter.getEmailAddress() != null) && (filter.getEmailAddress().length() > 0) )
    {
      sb.append( "(|" ); //$NON-NLS-1$
      if( config.getFieldEmailAddress() != null )
      {
        sb.append( "(" + config.getFieldEmailAddress() + "=" + escapeFilterValue( filter.getEmailAddress() ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      sb.append( ")" ); //$NON-NLS-1$
    }
    if( (filter.getFirstName() != null) && (filter.getFirstName().length() > 0) )
    {
      sb.append( "(|" ); //$NON-NLS-1$
      if( config.getFieldFirstName() != null )
      {
        sb.append( "(" + config.getFieldFirstName() + "=" + escapeFilterValue( filter.getFirstName() ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      sb.append( ")" ); //$NON-NLS-1$
    }
    if( (filter.getLastName() != null) && (filter.getLastName().length() > 0) )
    {
      sb.append( "(|" ); //$NON-NLS-1$
      if( config.getFieldLastName() != null )
      {
        sb.append( "(" + config.getFieldLastName() + "=" + escapeFilterValue( filter.getLastName() ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      sb.append( ")" ); //$NON-NLS-1$
    }
    if( (filter.getUsername() != null) && (filter.getUsername().length() > 0) )
    {
      sb.append( "(|" ); //$NON-NLS-1$
      if( config.getFieldUsername() != null )
      {
        sb.append( "(" + config.getFieldUsername() + "=" + escapeFilterValue( filter.getUsername() ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      sb.append( ")" ); //$NON-NLS-1$
    }

    sb.append( ")" ); //$NON-NLS-1$

    return sb.toString();
  }

  /**
   * Escape filter value for ldap lookup queries. The wildcard '*' is kept to allow wildcard searches.
   * 
   * @param filter filter to escape
   * @return safe result
   */
  private String escapeFilterValue( String filter )
  {
    StringBuilder sb = new StringBuilder();

    for( int i = 0; i < filter.length(); i++ )
    {
      char curChar = filter.charAt( i );

      switch( curChar )
      {
      case '\\':
        sb.append( '\\' ).append( '5' ).append( 'C' );
        break;
      case '(':
        sb.append( '\\' ).append( '2' ).append( '8' );
        break;
      case ')':
        sb.append( '\\' ).append( '2' ).append( '9' );
        break;
      case '\u0000':
        sb.append( '\\' ).append( '0' ).append( '0' );
        break;
      default:
        sb.append( curChar );
      }
    }

    return sb.toString();
  }

  private String[] createResultAttributes()
  {
    List<String> attribs = new ArrayList<String>();
    attribs.add( "objectGUID" ); //$NON-NLS-1$
    attribs.add( "GUID" ); //$NON-NLS-1$
    attribs.add( "entryUUID" ); //$NON-NLS-1$
    attribs.add( "dominounid" ); //$NON-NLS-1$
    attribs.add( "orclGuid" ); //$NON-NLS-1$
    attribs.add( "ibm-entryUuid" ); //$NON-NLS-1$
    attribs.add( "nsUniqueId" ); //$NON-NLS-1$
    attribs.add( "CN" ); //$NON-NLS-1$
    attribs.add( "DN" ); //$NON-NLS-1$
    attribs.add( "sAMAccountName" ); //$NON-NLS-1$

    attribs.add( "memberOf" ); //$NON-NLS-1$

    // AD - get sids
    attribs.add( "tokenGroups" ); //$NON-NLS-1$

    // eDirectory
    attribs.add( "groupMembership" ); //$NON-NLS-1$

    if( config.getFieldEmailAddress() != null )
    {
      attribs.add( config.getFieldEmailAddress() );
    }
    if( config.getFieldUsername() != null )
    {
      attribs.add( config.getFieldUsername() );
    }
    if( config.getFieldFirstName() != null )
    {
      attribs.add( config.getFieldFirstName() );
    }
    if( config.getFieldLastName() != null )
    {
      attribs.add( config.getFieldLastName() );
    }
    return attribs.toArray( new String[attribs.size()] );
  }

  /**
   * Convert guid data to string representation as used by AD, eDir ...
   * 
   * @param guid binary guid
   * @return string representation
   */
  public static String convertGuidToString( byte[] guid )
  {
    StringBuilder sb = new StringBuilder();

    sb.append( "{" ); //$NON-NLS-1$

    sb.append( addLeadingZero( guid[3] & 0xff ) );
    sb.append( addLeadingZero( guid[2] & 0xff ) );
    sb.append( addLeadingZero( guid[1] & 0xff ) );
    sb.append( addLeadingZero( guid[0] & 0xff ) );
    sb.append( "-" );//$NON-NLS-1$

    sb.append( addLeadingZero( guid[5] & 0xff ) );
    sb.append( addLeadingZero( guid[4] & 0xff ) );
    sb.append( "-" ); //$NON-NLS-1$

    sb.append( addLeadingZero( guid[7] & 0xff ) );
    sb.append( addLeadingZero( guid[6] & 0xff ) );
    sb.append( "-" ); //$NON-NLS-1$

    sb.append( addLeadingZero( guid[8] & 0xff ) );
    sb.append( addLeadingZero( guid[9] & 0xff ) );
    sb.append( "-" ); //$NON-NLS-1$

    sb.append( addLeadingZero( guid[10] & 0xff ) );
    sb.append( addLeadingZero( guid[11] & 0xff ) );

    sb.append( addLeadingZero( guid[12] & 0xff ) );
    sb.append( addLeadingZero( guid[13] & 0xff ) );
    sb.append( addLeadingZero( guid[14] & 0xff ) );
    sb.append( addLeadingZero( guid[15] & 0xff ) );
    sb.append( "}" ); //$NON-NLS-1$

    return sb.toString();
  }

  /**
   * Converts a already binarySID to its String format
   *
   * @param sid the binary SID to convert
   * @return the common string representation (S-....-....-....)
   */
  private String binarySidToStringSid( byte[] sid )
  {
    // decode the binary data

    StringBuilder strSID = new StringBuilder();

    // get version
    strSID.append( "S" ); //$NON-NLS-1$
    long version = sid[0];
    strSID.append( "-" ); //$NON-NLS-1$
    strSID.append( Long.toString( version ) );

    // get authority
    long authority = sid[4];
    for( int i = 0; i < 4; i++ )
    {
      authority <<= 8;
      authority += sid[4 + i] & 0xFF;
    }
    strSID.append( "-" ); //$NON-NLS-1$
    strSID.append( Long.toString( authority ) );

    // get sub authority count
    long count = sid[2];
    count <<= 8;
    count += sid[1] & 0xFF;

    // get sub authority
    for( int j = 0; j < count; j++ )
    {
      long rid = sid[11 + (j * 4)] & 0xFF;
      for( int k = 1; k < 4; k++ )
      {
        rid <<= 8;
        rid += sid[11 - k + (j * 4)] & 0xFF;
      }
      strSID.append( "-" ); //$NON-NLS-1$
      strSID.append( Long.toString( rid ) );
    }

    return strSID.toString();
  }

  private static String addLeadingZero( int k )
  {
    return (k <= 0xF) ? "0" + Integer.toHexString( k ) : Integer.toHexString( k ); //$NON-NLS-1$
  }

  /**
   * Convert string representation of guid as used by AD, eDir ... to binary data
   * 
   * @param input guid string representation
   * @return binary data
   * @throws Exception if the string could not be converted
   */
  public static byte[] convertStringToGuid( String input ) throws Exception
  {
    try
    {
      byte[] ret = new byte[16];

      String string = input;
      // remove optional { }
      string = string.replaceAll( "\\{", "" ); //$NON-NLS-1$//$NON-NLS-2$
      string = string.replaceAll( "\\}", "" ); //$NON-NLS-1$//$NON-NLS-2$
      // remove -
      string = string.replaceAll( "-", "" ); //$NON-NLS-1$ //$NON-NLS-2$

      ret[3] = (byte) Integer.parseInt( string.substring( 0, 2 ), 16 );
      ret[2] = (byte) Integer.parseInt( string.substring( 2, 4 ), 16 );
      ret[1] = (byte) Integer.parseInt( string.substring( 4, 6 ), 16 );
      ret[0] = (byte) Integer.parseInt( string.substring( 6, 8 ), 16 );

      ret[5] = (byte) Integer.parseInt( string.substring( 8, 10 ), 16 );
      ret[4] = (byte) Integer.parseInt( string.substring( 10, 12 ), 16 );

      ret[7] = (byte) Integer.parseInt( string.substring( 12, 14 ), 16 );
      ret[6] = (byte) Integer.parseInt( string.substring( 14, 16 ), 16 );

      ret[8] = (byte) Integer.parseInt( string.substring( 16, 18 ), 16 );

      ret[9] = (byte) Integer.parseInt( string.substring( 18, 20 ), 16 );

      ret[10] = (byte) Integer.parseInt( string.substring( 20, 22 ), 16 );
      ret[11] = (byte) Integer.parseInt( string.substring( 22, 24 ), 16 );
      ret[12] = (byte) Integer.parseInt( string.substring( 24, 26 ), 16 );
      ret[13] = (byte) Integer.parseInt( string.substring( 26, 28 ), 16 );
      ret[14] = (byte) Integer.parseInt( string.substring( 28, 30 ), 16 );
      ret[15] = (byte) Integer.parseInt( string.substring( 30, 32 ), 16 );

      return ret;
    }
    catch( Exception e )
    {
      throw new Exception( "could not convert string \"" + input + "\" to binary guid", e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Iterator returned from search contains full dn, which is not allowed in further searches for <b>Context</b> ->
   * shorten the dn as much as required
   *
   * @param dn full dn object
   * @return shorted version allowed for searches from current connections context
   * @throws LdapLookupException if unable to get provider url
   */
  private String shortenDn( String dn ) throws LdapLookupException
  {
    String ldapUrl = null;
    try
    {
      Object obj = ctx.getEnvironment().get( Context.PROVIDER_URL );
      if( (obj != null) && (obj instanceof String) )
      {
        ldapUrl = (String) obj;
      }
      else
      {
        throw new LdapLookupException( "could not get ldap context url" ); //$NON-NLS-1$
      }
    }
    catch( NamingException e )
    {
      throw new LdapLookupException( "could not get ldap context url", e ); //$NON-NLS-1$
    }

    String shortendedDn = dn;

    // CASE: #base/dn
    int pos = ldapUrl.lastIndexOf( "/" ); //$NON-NLS-1$
    if( pos != -1 )
    {
      ldapUrl = ldapUrl.substring( pos + 1 );
    }

    // dn1,dn2,dn3,base,url-base CASE
    shortendedDn = shortendedDn.replace( ldapUrl, "" ); //$NON-NLS-1$

    if( shortendedDn.endsWith( "," ) ) //$NON-NLS-1$
    {
      shortendedDn = shortendedDn.substring( 0, shortendedDn.length() - 1 );
    }

    return shortendedDn;
  }

  /**
   * Authenticate the user identified by the given username with the given password.
   *
   * @param config to connect to
   * @param username principal to bind with
   * @param password password of the user
   * @param sslKeyStore keyStore with keys/certificates to connect to
   * @param sslKeyStorePwd password of keyStore
   * @param sslTrustStore trustStore with certificates to trust ldap host
   * @return <code>true</code> if authentication was successfull, else <code>false</code>
   * @throws LdapLookupException when not able to connect to ldap server or other error
   */
  public boolean authenticateUser( LdapServerConfig config, String username, char[] password, KeyStore sslKeyStore, String sslKeyStorePwd, KeyStore sslTrustStore ) throws LdapLookupException
  {
    String passwordString = String.valueOf( password );
    try
    {
      LdapContext ctx = connect( config.getPrimaryUrl(), username, passwordString, sslKeyStore, sslKeyStorePwd, sslTrustStore );
      passwordString = null;
      ctx.close();
      return true;
    }
    catch( NamingException e )
    {
      if( e instanceof AuthenticationException )
      {
        passwordString = null;
        return false;
      }
      logger.warn( "could not connect to ldap on primary url for ldap=\"" + config + "\"", e ); //$NON-NLS-1$ //$NON-NLS-2$

      if( (config.getBackupUrl() != null) && (config.getBackupUrl().isEmpty() == false)
          && (LDAP.equalsIgnoreCase( config.getBackupUrl() ) == false)
          && (LDAPS.equalsIgnoreCase( config.getBackupUrl() ) == false) )
      {

        logger.info( "trying backup url instead" ); //$NON-NLS-1$
        try
        {
          LdapContext ctx = connect( config.getBackupUrl(), username, passwordString, sslKeyStore, sslKeyStorePwd, sslTrustStore );
          passwordString = null;
          ctx.close();
          return true;
        }
        catch( NamingException ne )
        {
          logger.warn( "could not connect to ldap on backup url for ldap=\"" + config + "\"", ne ); //$NON-NLS-1$ //$NON-NLS-2$
          if( ne instanceof AuthenticationException )
          {
            passwordString = null;
            return false;
          }
          else
          {
            passwordString = null;
            throw new LdapLookupException( "could not connect to ldap=\"" + config + "\", reason: " + ne.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
      }
      else
      {
        passwordString = null;
        throw new LdapLookupException( "could not connect to ldap=\"" + config + "\", reason: " + e.getMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

}
