/*
 * Backs the SCEP settings tab: it loads the customer's SCEP properties into editable fields,
 * checks and probes the entered URLs, and writes the values back. init fills the character choices
 * and calls refreshScep, which reads each property with a default and decrypts the stored
 * challenge password with a key derived for the current customer. onSaveSCEPSettings trims and
 * checks both URLs and calls isSCEPServerAvailable on each, which may add server certificates to
 * the customer truststore. It then encrypts the password with a freshly derived key, saves every
 * property in one call and drops the plain password field. The two check methods decide whether
 * the tab is shown and whether it may be edited.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup;

import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.commons.http.HttpConnectionFactory;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.x509.CertImporter;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

@ViewScoped
@Named("scepSettingsBean")
public class ScepSettingsBean
    extends AbstractSettingsBean
    implements Serializable
{
    private static final long serialVersionUID = -3834261840055915568L;
    private static final Logger LOGGER = Logger.getLogger( ScepSettingsBean.class );

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    /**
     * Appended to the alias of each certificate imported during the reachability check, so an
     * alias "root" is stored as "root-scep".
     */
    private static final String ALIAS_SUFFIX = "-scep";

    /*
     * client component IDs
     */
    private static final String CMP_SCEP_CHALLENGE_URL = "dalvavioSettingsForm:dalvavioSetupTabView:settingsSystemSetupScepChallengeUrl";
    /**
     * Full client IDs of the two URL inputs, so a prefix error is attached to the field that
     * failed rather than shown as a page message.
     */
    private static final String CMP_SCEP_SERVER_URL = "dalvavioSettingsForm:dalvavioSetupTabView:settingsSystemSetupScepServerUrl";

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private CertImporter certImporter;

    @Inject
    private HttpConnectionFactory httpConnectionFactory;

    /**
     * Form fields bound through the getters and setters below; refreshScep overwrites them from
     * the customer properties and onSaveSCEPSettings writes them back.
     */
    private String scepServerUrl;
    private String scepServerChallengeUrl;
    private String scepChallengeUser;
    /**
     * Holds the decrypted password after refreshScep, or the text typed into the form before
     * saving. It is set to null after a save, and if decryption fails it keeps its previous value,
     * which is null on the first load.
     */
    private String scepChallengePwd;
    private String scepChallengeLength;
    private String scepChallengeCharacters;
    private boolean scepUseProxy;
    /**
     * Read from the system configuration on each refresh rather than from the customer, and never
     * written back by onSaveSCEPSettings.
     */
    private boolean scepShowUseProxy;

    private List<SelectItem> scepChallengeCharactersItems;


    @PostConstruct
    @Override
    public void init()
    {
        LOGGER.debug( "init()" );
        super.init();
        scepChallengeCharactersItems = Utilities.generateScepChallengeCharacterItems();
        refreshScep();
    }

    public void refreshScep()
    {
        LOGGER.debug( "refreshScep()" );
        // Each property falls back to a default when it is absent, so a new customer sees empty
        // URLs, a length of "16", the character pattern "[0-9A-F]" and the proxy switched on.
        scepServerUrl = customerProvider.getPropertyValueOrDefault( "scep.serverURL", "" );
        scepServerChallengeUrl = customerProvider.getPropertyValueOrDefault( "scep.serverChallengeURL", "" );
        scepChallengeUser = customerProvider.getPropertyValueOrDefault( "scep.challengeUsr", "" );
        scepChallengeLength = customerProvider.getPropertyValueOrDefault( "scep.challengeLength", "16" );
        scepChallengeCharacters = customerProvider.getPropertyValueOrDefault( "scep.challengeCharacters", "[0-9A-F]" );
        scepUseProxy = customerProvider.isValueTrueOrDefault( "scep.useHttpProxy", true );
        scepShowUseProxy = mdmSystemConfiguration.getCoreHttpProxyActive();

        // The key is derived per customer and wiped in the finally block whether or not decryption
        // succeeds; a failure is only logged.
        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customerProvider.getCustomerId() );
        try
        {
            scepChallengePwd = CustomerUtils.getSCEPPassword( customerProvider.get(), aesKey );
        }
        catch( Exception e )
        {
            LOGGER.error( "could not get SCEP password", e );
        }
        finally
        {
            CommonUtilities.clearByteArrays( aesKey );
        }
    }

    public void onSaveSCEPSettings()
    {
        LOGGER.trace( "onSaveSCEPSettings" );

        // remove spaces if oyu entered at the beginning or end
        scepServerUrl = StringUtils.trim( scepServerUrl );
        scepServerChallengeUrl = StringUtils.trim( scepServerChallengeUrl );

        // verfiy url prefix
        if( !doesServerUrlStartWithHttpOrHttps( scepServerUrl ) )
        {
            // An empty or relative value such as "host/scep" stops the save here, and the error is
            // shown on the server URL field.
            Utilities.addErrorToComponent( CMP_SCEP_SERVER_URL,
                    "url_prefix_invalid_start", FacesMessage.SEVERITY_ERROR );
            return;
        }
        if( !doesServerUrlStartWithHttpOrHttps( scepServerChallengeUrl ) )
        {
            Utilities.addErrorToComponent( CMP_SCEP_CHALLENGE_URL,
                    "url_prefix_invalid_start", FacesMessage.SEVERITY_ERROR );
            return;
        }
        // check url connection and trust ssl certificates, if necessary
        if( !isSCEPServerAvailable( scepServerUrl ) )
        {
            // The server URL is probed first, so if it does not answer, the challenge URL is never
            // tried and nothing is saved.
            Utilities.addGlobalMessageToContext( "user_settings_scep_could_not_connect",
                    FacesMessage.SEVERITY_ERROR );
            return;
        }
        if( !isSCEPServerAvailable( scepServerChallengeUrl ) )
        {
            Utilities.addGlobalMessageToContext( "user_settings_scep_could_not_connect",
                    FacesMessage.SEVERITY_ERROR );
            return;
        }

        // A non-null value is plain text, from the form or from refreshScep, and is encrypted
        // before storing. A null value, as after an earlier save or a failed decrypt, makes the
        // save reuse the already encrypted stored property unchanged, so it is never encrypted
        // twice.
        if( scepChallengePwd != null )
        {
            byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customerProvider.getCustomerId() );
            try
            {
                scepChallengePwd =
                        AES.encryptAndEncode( scepChallengePwd.getBytes( StandardCharsets.UTF_8 ), aesKey );
            }
            catch( EncryptionException e )
            {
                LOGGER.error( "could not encrypt scepChallengePwd", e );

                // An encryption failure stops the save before anything is written, and
                // scepChallengePwd keeps the plain text.
                Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
                return;
            }
            finally
            {
                CommonUtilities.clearByteArrays( aesKey );
            }
        }
        else
        {
            scepChallengePwd = customerProvider.getPropertyValueOrDefault( "scep.challengePwd", "" );
        }

        // All seven properties are written in one save call; the boolean proxy flag is converted
        // to its stored string form by BooleanParser.
        customerProvider.save( false, customer -> {
            customer.setProperty( "scep.serverURL", scepServerUrl );
            customer.setProperty( "scep.serverChallengeURL", scepServerChallengeUrl );
            customer.setProperty( "scep.challengeUsr", scepChallengeUser );
            customer.setProperty( "scep.challengePwd", scepChallengePwd );
            customer.setProperty( "scep.challengeLength", scepChallengeLength );
            customer.setProperty( "scep.challengeCharacters", scepChallengeCharacters );
            customer.setProperty( "scep.useHttpProxy", BooleanParser.parseStringNumber( scepUseProxy ) );
        } );

        // Clearing the field removes the plain password from the view-scoped bean, and a repeated
        // save then takes the else branch above.
        scepChallengePwd = null;
    }

    protected boolean doesServerUrlStartWithHttpOrHttps( String serverUrl )
    {
        return ( serverUrl.toLowerCase().startsWith( HTTP ) || ( serverUrl.toLowerCase().startsWith( HTTPS ) ) );
    }

    /**
     * Returns true only when urlString answers with 200 or 401. For https URLs it first adds any
     * untrusted server certificates to the customer truststore. Any parse, certificate or
     * connection exception yields false.
     */
    protected boolean isSCEPServerAvailable( String urlString )
    {
        HttpURLConnection connection = null;
        URL url = null;

        int port = 443;
        if( urlString.toLowerCase().startsWith( HTTPS ) )
        {
            try
            {
                url = new URL( urlString );
            }
            catch( Exception e )
            {
                LOGGER.error( "could not parse URL " + urlString, e );
                return false;
            }

            /*
             * check if SSL certificates have to be trusted
             */
            try
            {
                KeyStore sslTrustStore = CustomerUtils
                        .getSSLTrustStoreKeyStore( customerProvider.get(),
                                mdmSystemConfiguration );
                if( url.getPort() != -1 )
                {
                    port = url.getPort();
                }

                // The server's certificates are fetched using the proxy choice from the form. Each
                // one not marked trusted is added to the customer truststore before the connection
                // below is opened with that truststore.
                CertImporter.X509CertificateInfo[] certs =
                        certImporter.getCertDetails( url.getHost() ,port, sslTrustStore, scepUseProxy );
                for( CertImporter.X509CertificateInfo certInfo : certs )
                {
                    if( certInfo.isTrusted() == false )
                    {
                        certImporter.addCertIntoCustomerTruststore( certInfo.getCertificate(),
                                 certInfo.getAlias() + ALIAS_SUFFIX, sslTrustStore,
                                customerProvider.get() );
                    }
                }
            }
            catch( Exception e )
            {
                LOGGER.error( "could not check or trust SSL certificates", e );
                return false;
            }
        }

        try
        {
            // The fourth argument is the negation of scepUseProxy. Any other response code is
            // logged as a warning and gives false, and the connection is disconnected in finally
            // on every path.
            connection = httpConnectionFactory
                    .openHttpConnectionWithCustomerTruststore( urlString, true,
                            customerProvider.get(), !scepUseProxy );
            List<Integer> allowedResponses = new ArrayList<Integer>();
            allowedResponses.add( HttpURLConnection.HTTP_OK );
            allowedResponses.add( HttpURLConnection.HTTP_UNAUTHORIZED );

            int responseCode = connection.getResponseCode();
            if( allowedResponses.contains( responseCode ) )
            {
                return true;
            }
            LOGGER.warn( "connection check for SCEP server failed with response code " + responseCode );
        }
        catch( Exception e )
        {
            LOGGER.error( "could not connect to URL " + urlString, e );
        }
        finally
        {
            if( connection != null )
            {
                connection.disconnect();
            }
        }

        return false;
    }


    /**
     * Editable only when the user holds UPDATE_SCEP_SETTINGS and the tab is visible at all;
     * methodCallByUi is passed through to the rights check.
     */
    public boolean checkUpdateScepTab( boolean methodCallByUi )
    {
        return ( SecurityUtilities.hasUserSufficientRights( "UPDATE_SCEP_SETTINGS", methodCallByUi )
                && checkShowScepTab() );
    }

    /**
     * Visible only when isMtaWorkingInMtaAccount is false, the user bean reports isSmcAvailable,
     * and at least one platform is both available and currently selected.
     */
    public boolean checkShowScepTab()
    {
        return ( ( !sessionInformation.isMtaWorkingInMtaAccount() )
                && userBean.isSmcAvailable()
                && ( ( ( isPlatformIosAvailable() && isPlatformIos() )
                        || ( isPlatformAndroidAvailable() && isPlatformAndroid() )
                        || ( isPlatformWinPhoneAvailable() && isPlatformWinPhone() )
                        || ( isPlatformMacOsAvailable() && isPlatformMacOs() ) ) ) );
    }

    public String getScepServerUrl()
    {
        return scepServerUrl;
    }

    public void setScepServerUrl( String scepServerUrl )
    {
        this.scepServerUrl = scepServerUrl;
    }

    public String getScepServerChallengeUrl()
    {
        return scepServerChallengeUrl;
    }

    public void setScepServerChallengeUrl( String scepServerChallengeUrl )
    {
        this.scepServerChallengeUrl = scepServerChallengeUrl;
    }

    public String getScepChallengeUser()
    {
        return scepChallengeUser;
    }

    public void setScepChallengeUser( String scepChallengeUser )
    {
        this.scepChallengeUser = scepChallengeUser;
    }

    public String getScepChallengePwd()
    {
        return scepChallengePwd;
    }

    public void setScepChallengePwd( String scepChallengePwd )
    {
        this.scepChallengePwd = scepChallengePwd;
    }

    public String getScepChallengeLength()
    {
        return scepChallengeLength;
    }

    public void setScepChallengeLength( String scepChallengeLength )
    {
        this.scepChallengeLength = scepChallengeLength;
    }

    public String getScepChallengeCharacters()
    {
        return scepChallengeCharacters;
    }

    public void setScepChallengeCharacters( String scepChallengeCharacters )
    {
        this.scepChallengeCharacters = scepChallengeCharacters;
    }

    public boolean isScepUseProxy()
    {
        return scepUseProxy;
    }

    public void setScepUseProxy( boolean scepUseProxy )
    {
        this.scepUseProxy = scepUseProxy;
    }

    public boolean isScepShowUseProxy()
    {
        return scepShowUseProxy;
    }

    public void setScepShowUseProxy( boolean scepShowUseProxy )
    {
        this.scepShowUseProxy = scepShowUseProxy;
    }

    public List<SelectItem> getScepChallengeCharactersItems()
    {
        return scepChallengeCharactersItems;
    }


}
