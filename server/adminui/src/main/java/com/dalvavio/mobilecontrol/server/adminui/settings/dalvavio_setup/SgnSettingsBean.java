/*
 * Backs the SGN settings tab: it takes a service URL from an uploaded configuration zip, trusts
 * that server's certificate, stores the URL as a customer property, and offers the customer's SGN
 * certificate as a download. The steps span requests: onUploadSgnZip resets and then fills
 * sgnServiceUlr, and onSaveSgnSettings saves it only when it is non-null, then redirects back to
 * the SGN tab. refreshSgn, called from init, loads the saved URL. Each action first calls
 * checkUpdateSgnTab, which combines a rights check with the visibility rules in checkShowSgnTab.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup;

import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.exception.ParseException;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.CommonUtilities;
import com.dalvavio.mobilecontrol.server.sgnintegration.ConfigPackageTools;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.session.service.x509.CertImporter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.cert.X509Certificate;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.UploadedFile;

@ViewScoped
@Named("sgnSettingsBean")
public class SgnSettingsBean
    extends AbstractSettingsBean
    implements Serializable
{
    private static final long serialVersionUID = -2625138258411305674L;
    private static final Logger LOGGER = Logger.getLogger( SgnSettingsBean.class );

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private CertImporter certImporter;

    /**
     * Marked transient, so Java serialization of the view-scoped bean skips the upload and the
     * field is null after the bean is restored.
     */
    private transient UploadedFile uploadedSgnFile;

    /**
     * null means no URL is known. It holds the saved property after refreshSgn, is cleared at the
     * start of each upload, and is set again only when parsing succeeds.
     */
    private String sgnServiceUlr;


    @PostConstruct
    @Override
    public void init()
    {
        LOGGER.debug( "init()" );
        super.init();
        refreshSgn();
    }

    public StreamedContent onCreateSgnCertificate()
    {
        LOGGER.debug( "onCreateSgnCertificate()" );

        // Passes true here, unlike the save and upload handlers; on refusal an error message is
        // shown and no file is returned.
        if( !checkUpdateSgnTab( true ) )
        {
            Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
            LOGGER.error( "user has insufficient rights, action not allowed." );
            return null;
        }

        try
        {
            customerProvider.createSGNCertificateIfNecessary();
        }
        catch( Exception e )
        {
            LOGGER.error( "could not create and save customer smc pki", e );
            Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
            return null;
        }

        // Starts as an empty array so the finally block has something to clear if key generation
        // throws. The key is derived from the session's current customer id, and the certificate's
        // encoded bytes are streamed as smc_cert.cer. On any failure content stays null.
        byte[] customerKey = new byte[0];
        DefaultStreamedContent content = null;
        try
        {
            customerKey = mdmSystemConfiguration.generateCustomerSpecificKey( sessionInformation.getCurrentCustomerId() );
            X509Certificate caCert = CustomerUtils.getCustomerSGNCertificate( customerProvider.get(), customerKey );
            content = new DefaultStreamedContent( new ByteArrayInputStream( caCert.getEncoded() ),
                    "application/x-x509-ca-cert", "smc_cert.cer" );
        }
        catch( Exception e )
        {
            LOGGER.error( "could not write smc crt file", e );
            Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
        }
        finally
        {
            CommonUtilities.clearByteArrays( customerKey );
        }

        return content;
    }

    public void refreshSgn()
    {
        LOGGER.debug( "refreshSgn()" );
        // Defaults to null, which onSaveSgnSettings treats as not configured.
        sgnServiceUlr = customerProvider.getPropertyValueOrDefault( "sgn.serverUrl", null );
    }

    public boolean checkUpdateSgnTab( boolean methodCallByUi )
    {
        return SecurityUtilities.hasUserSufficientRights( "UPDATE_SGN_SETTINGS", methodCallByUi )
                && checkShowSgnTab();
    }

    public boolean checkShowSgnTab()
    {
        // The tab requires user management mode "external"; equals is called on the literal, so a
        // missing property simply hides the tab.
        String userManagementMode = customerProvider.getPropertyValue( "general.usermanagement.mode" );
        return ( CustomerUtils.isDalvavioContainerAvailable( customerProvider.get(), userBean.isSmcInCloud() )
                && ( !sessionInformation.isMtaWorkingInMtaAccount() )
                && ( "external".equals( userManagementMode ) ) );
    }

    public String onSaveSgnSettings()
    {
        LOGGER.debug( "onSaveSgnSettings()" );

        // Without rights, nothing is saved and the empty outcome is returned without a message.
        if( !checkUpdateSgnTab( false ) )
        {
            return "";
        }

        // The URL is null after a missing, empty or unparsable upload, so the user is asked to
        // upload a valid zip.
        if( sgnServiceUlr == null )
        {
            LOGGER.error( "SGN service URL not set" );
            Utilities.addGlobalMessageToContext( "user_settings_sgn_upload_valid_zip",
                    FacesMessage.SEVERITY_ERROR );
            return "";
        }

        // check ssl certificates
        try
        {
            // A failed certificate import is only logged as a warning, and the URL is saved
            // anyway.
            certImporter.importCertificateIntoTruststore( sgnServiceUlr, "sgn", customerProvider.get() );
        }
        catch( Exception e )
        {
            LOGGER.warn( "could not check or trust SSL certificates", e );
        }

        customerProvider.save( ( customer ) -> {
            customer.setProperty( "sgn.serverUrl", sgnServiceUlr );
        } );

        // faces-redirect makes JSF answer with a redirect, so the browser reloads the setup page
        // on the SGN tab in a new view and init runs refreshSgn again.
        RequestUrlBuilder rub = new RequestUrlBuilder(
                "/content/settings/dalvavio_setup/showDalvavioSettingTabs.xhtml" );
        rub.addParameter( "tab", DalvavioSetupTabsBean.DalvavioSetupTabs.SGN.getUrlParam() );
        rub.addParameter( "faces-redirect", "true" );
        return rub.buildUrl();
    }

    public void onUploadSgnZip( FileUploadEvent event )
    {
        LOGGER.debug( "onUploadSgnZip()" );
        if( !checkUpdateSgnTab( false ) )
        {
            return;
        }

        // Cleared before any check, so an empty, unreadable or unparsable upload leaves nothing
        // for onSaveSgnSettings to save.
        sgnServiceUlr = null;
        uploadedSgnFile = event.getFile();
        if( uploadedSgnFile == null )
        {
            LOGGER.error( "onUploadSgnZip() - uploadedFile is null" );
            return;
        }

        if( uploadedSgnFile.getSize() == 0 )
        {
            Utilities.addGlobalMessageToContext( "file_size_0", FacesMessage.SEVERITY_ERROR );
            return;
        }
        // The whole upload is read into memory and handed to ConfigPackageTools.extractServiceUrl
        // as a byte stream; try-with-resources closes the original stream.
        try( InputStream in = uploadedSgnFile.getInputstream() )
        {

            ByteArrayInputStream bais =
                    new ByteArrayInputStream( IOUtils.toByteArray( in ) );

            LOGGER.debug( "uploaded SGN zip file size is " + uploadedSgnFile.getSize() );

            sgnServiceUlr = ConfigPackageTools.extractServiceUrl( bais );


        }
        catch( ParseException e )
        {
            // A ParseException logs only its message at error level and the stack trace at debug
            // level; both error paths leave sgnServiceUlr null.
            LOGGER.error( String.format( "%s: %s", "could not parsed SGN zip file", e.getMessage() ) );
            LOGGER.debug( "Stacktrace of caught error", e );
            Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
        }
        catch( Exception e )
        {
            LOGGER.error( "onUploadSgnZip() - Exception occurred: ", e );
            Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
        }
    }

    public UploadedFile getUploadedSgnFile()
    {
        return uploadedSgnFile;
    }

    public void setUploadedSgnFile( UploadedFile uploadedSgnFile )
    {
        this.uploadedSgnFile = uploadedSgnFile;
    }

    public String getSgnServiceUlr()
    {
        return sgnServiceUlr;
    }
}
