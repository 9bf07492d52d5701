/*
 * Backs the network access control (NAC) settings form. It loads the customer's NAC type, Cisco
 * ISE and Check Point credentials and a list of X.509 certificates from customer properties, and
 * lets the user edit them in memory. It writes them back only when the user saves. init runs once
 * per view and calls refreshNac, which fills the fields from customerProvider; the upload and
 * remove actions change only the in-memory certificate list. onSaveNACSettings checks edit rights,
 * runs both password validators and only then persists everything inside one customerProvider.save
 * callback, hashing new passwords with PBKDF2. The valid flags set by the validators are shared
 * state that later decides whether refreshNac reloads the stored type.
 */
package com.dalvavio.mobilecontrol.server.adminui.settings.dalvavio_setup;

import com.dalvavio.mobilecontrol.server.adminui.settings.AbstractSettingsBean;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.commons.tools.UserPasswordUtils;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.commons.tools.x509.CertTools;
import com.dalvavio.mobilecontrol.server.session.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfigurationService;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;
import org.primefaces.event.FileUploadEvent;

/**
 * View-scoped and serializable, so the edited certificate list, the typed passwords and the
 * validation flags live across the requests of one page view until a save persists them.
 */
@ViewScoped
@Named("nacSettingsBean")
public class NacSettingsBean extends AbstractSettingsBean implements Serializable
{
    /**
     * Generated serial version uid
     */
    private static final long serialVersionUID = 638188828700911610L;

    private static final Logger LOGGER = Logger.getLogger( NacSettingsBean.class );

    /**
     * Client ids of the two Cisco password inputs; required-field errors are attached to these ids
     * so the page shows them beside the fields.
     */
    private static final String CMP_PWFIELDCISCOCHANGE1 = "dalvavioSettingsForm:dalvavioSetupTabView:pwfieldciscochange1";
    private static final String CMP_PWFIELDCISCOCHANGE2 = "dalvavioSettingsForm:dalvavioSetupTabView:pwfieldciscochange2";

    /**
     * Client ids of the Check Point password inputs, used the same way for required-field errors.
     */
    private static final String CMP_PWFIELDCHECKPOINTCHANGE2 = "dalvavioSettingsForm:dalvavioSetupTabView:pwfieldcheckpointchange2";
    private static final String CMP_PWFIELDCHECKPOINTCHANGE1 = "dalvavioSettingsForm:dalvavioSetupTabView:pwfieldcheckpointchange1";

    /**
     * Substring an uploaded certificate's issuer must contain; the check uses contains, so it may
     * appear anywhere in the issuer, not only at the start.
     */
    private static final String PREFIX_SMCNAC = "SMCNAC";

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private MdmSystemConfigurationService configService;

    @Inject
    private SessionInformation sessionInformation;

    /**
     * Built once in init, depending on whether SMC runs in the cloud.
     */
    private List<SelectItem> selectableNacTypes;

    private String selectedNacType;
    /**
     * Working copy of the certificates: filled by refreshNac, changed by upload and remove, and
     * written to the customer only by saveNacTypeCustom.
     */
    private List<CertInfo> nacCertificates;

    protected String ciscoUsername;
    protected String ciscoPasswordNew;
    protected String ciscoPasswordConfirm;
    protected String ciscoRedirectUrl;
    protected boolean ciscoPasswordDontMatch;
    protected boolean ciscoPasswordEqualLoginName;
    protected boolean ciscoPasswordNotSet;
    protected boolean isCiscoPasswordPresent;
    protected boolean ciscoRedirectUrlNotSet;

    /**
     * Starts true so the first refreshNac loads the stored NAC type; a failed Cisco validation
     * sets it false, which keeps the user's unsaved type selection on the next refresh.
     */
    protected boolean ciscoValid = true;

    /**
     * Holds the password value read from the customer property, not the typed one; after a Cisco
     * save it is the new PBKDF2 hash.
     */
    protected String ciscoOldPwd;

    protected String checkpointUsername;
    protected String checkpointPasswordNew;
    protected String checkpointPasswordConfirm;
    protected boolean checkpointPasswordDontMatch;
    protected boolean checkpointPasswordEqualLoginName;
    protected boolean checkpointPasswordNotSet;
    protected boolean isCheckpointPasswordPresent;

    /**
     * Plays the same role for Check Point as ciscoValid does for Cisco, including blocking the
     * reload of the selected type while false.
     */
    protected boolean checkpointValid = true;

    protected String checkpointOldPwd;

    /**
     * Read once in init from the system configuration; isSmcaaS returns this cached value and does
     * not re-read it.
     */
    private boolean smcaas;

    @Override
    @PostConstruct
    public void init()
    {
        LOGGER.debug( "init()" );
        super.init();
        smcaas = mdmSystemConfiguration.getCoreSMCaaS();
        selectableNacTypes = Utilities.generateNacTypeSelectItems( userBean.isSmcInCloud() );
        refreshNac();
    }

    /**
     * Overwrites the fields from the customer's stored properties, so unsaved edits to usernames,
     * the redirect URL and the certificate list are lost. The selected type survives while either
     * valid flag is false.
     */
    public void refreshNac()
    {
        LOGGER.debug( "refreshNac()" );
        // Example: the user picks cisco_ise and saves with an empty password, so ciscoValid
        // becomes false; a later refresh keeps cisco_ise selected instead of reverting to the
        // stored type.
        if ( ciscoValid && checkpointValid )
        {
            selectedNacType = customerProvider.getPropertyValue( "nac.type" );
        }
        ciscoUsername = customerProvider.getPropertyValue( "nac.ciscoise.username" );
        ciscoOldPwd = customerProvider.getPropertyValue( "nac.ciscoise.password" );
        ciscoRedirectUrl = customerProvider.getPropertyValue( "nac.ciscoise.redirectUrl" );
        // Presence only tests for a non-null stored value, so a stored empty string would still
        // count as present.
        isCiscoPasswordPresent = ciscoOldPwd != null;

        checkpointUsername = customerProvider.getPropertyValue( "nac.checkpoint.username" );
        checkpointOldPwd = customerProvider.getPropertyValue( "nac.checkpoint.password" );
        isCheckpointPasswordPresent = checkpointOldPwd != null;


        // A fresh list on every refresh, so certificates uploaded but not yet saved are dropped.
        nacCertificates = new ArrayList<>();

        // Certificates are stored under consecutive indices from 0, and the scan stops at the
        // first missing or empty index. Example: entries at 0, 1 and 3 load only 0 and 1.
        int i = 0;
        String dataAsB64 = customerProvider.getPropertyValue( "nac.cert.b64data." + i );

        while ( StringUtils.isNotEmpty( dataAsB64 ) )
        {
            CertInfo info;
            try
            {
                info = CertInfo.readCertificate( dataAsB64 );
                nacCertificates.add( info );
            }
            catch ( Exception e )
            {
                LOGGER.warn( "could not read NAC certificate (index=" + i + ")", e );
                Utilities.addGlobalMessageToContext( "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR );
                // One unreadable entry empties the whole list rather than showing a partial one,
                // and the return skips the remaining indices; the Cisco and Check Point fields
                // above are already loaded by then.
                nacCertificates.clear();
                return;
            }
            i++;
            dataAsB64 = customerProvider.getPropertyValue( "nac.cert.b64data." + i );
        }
    }

    /**
     * Adds an uploaded certificate to the working list only; it reaches the customer when the user
     * saves with type custom.
     */
    public void onUploadNACCertificate( FileUploadEvent event )
    {
        LOGGER.debug( "onUploadNACCertificate()" );

        // Passes false as methodCallByUi; the check also fails whenever checkShowNacTab would hide
        // the tab.
        if ( !checkEditNacTab( false ) )
        {
            return;
        }

        // A missing file is only logged, while an empty file gets a message for the user.
        if ( event.getFile() == null )
        {
            LOGGER.error( "onUploadNACCertificate() - uploadedFile is null" );
            return;

        }
        else if ( event.getFile().getSize() == 0 )
        {

            Utilities.addGlobalMessageToContext( "file_size_0", FacesMessage.SEVERITY_ERROR );
            return;
        }

        // try-with-resources closes the upload stream on every path, including the early returns
        // inside the block.
        try ( InputStream in = event.getFile().getInputstream() )
        {

            // The file size is passed along with the stream; an empty Optional means the bytes
            // were not a readable certificate and is reported without an exception.
            Optional<CertInfo> optionalCertInfo = CertTools.readUploadedCertificate( event.getFile().getSize(), in );

            CertInfo info;
            if ( optionalCertInfo.isPresent() )
            {

                info = optionalCertInfo.get();
            }
            else
            {
                Utilities.addGlobalMessageToContext( "x509_cert_not_readable", FacesMessage.SEVERITY_ERROR );
                return;
            }

            // The issuer check runs before the duplicate check, so a foreign issuer is reported
            // even if the same certificate is already listed.
            if ( !info.getIssuer().contains( PREFIX_SMCNAC ) )
            {

                LOGGER.warn( "certificate issuer does not starts with \"SMCNAC\"" );
                Utilities.addGlobalMessageToContext( "x509_cert_not_start_with_smcnac",
                        FacesMessage.SEVERITY_ERROR );
                return;
            }

            // Duplicates are found by fingerprint alone: uploading the same certificate twice
            // yields equal fingerprints and the second upload is rejected.
            for ( CertInfo tmp : nacCertificates )
            {

                if ( tmp.getFingerprint().equals( info.getFingerprint() ) )
                {

                    Utilities.addGlobalMessageToContext( "certificate_alreadyExists",
                            FacesMessage.SEVERITY_ERROR );
                    return;
                }
            }

            // Only the in-memory list changes here; the message asks the user to save.
            nacCertificates.add( info );
            Utilities.addGlobalMessageToContext( "new_value_set_please_save", FacesMessage.SEVERITY_INFO );

        }
        catch ( Exception e )
        {
            // Any failure while reading or parsing ends with a generic error, and the list stays
            // unchanged because the add is the last step.
            LOGGER.error( "onUploadNACCertificate() - Exception occurred: ", e );
            Utilities.addGlobalMessageToContext( "error_occurred", FacesMessage.SEVERITY_ERROR );
        }
    }

    /**
     * Removes by position: intValue() selects List.remove(int), whereas remove(Object) would look
     * for an equal Integer element and remove nothing. The index must lie within the list; null is
     * ignored without a message.
     */
    public void onRemoveNACCertificate( Integer index )
    {
        LOGGER.debug( "onRemoveNACCertificate()" );

        if ( !checkEditNacTab( false ) )
        {
            return;
        }

        if ( index == null )
        {
            return;
        }
        nacCertificates.remove( index.intValue() );
        Utilities.addGlobalMessageToContext( "new_value_set_please_save", FacesMessage.SEVERITY_INFO );
    }

    /**
     * Records the first failing rule in a single flag, which the page reads through the getters.
     * All flags are reset first so an error from an earlier attempt does not linger. Rules, in
     * order: both passwords present, equal, not the username, redirect URL present. Example: new
     * "abc" and confirm "abd" set only ciscoPasswordDontMatch and return false.
     */
    protected boolean validateInputForCiscoISE()
    {
        ciscoPasswordDontMatch = false;
        ciscoPasswordEqualLoginName = false;
        ciscoPasswordNotSet = false;
        ciscoRedirectUrlNotSet = false;
        ciscoValid = false;

        // Only this branch attaches messages to components; the later failures are reported
        // through the flags alone.
        if ( StringUtils.isEmpty( ciscoPasswordNew ) || StringUtils.isEmpty( ciscoPasswordConfirm ) )
        {
            ciscoPasswordNotSet = true;

            if ( StringUtils.isEmpty( ciscoPasswordNew ) )
            {
                Utilities.addErrorToComponent( CMP_PWFIELDCISCOCHANGE1, "javax.faces.component.UIInput.REQUIRED",
                        FacesMessage.SEVERITY_ERROR );
            }
            if ( StringUtils.isEmpty( ciscoPasswordConfirm ) )
            {
                Utilities.addErrorToComponent( CMP_PWFIELDCISCOCHANGE2, "javax.faces.component.UIInput.REQUIRED",
                        FacesMessage.SEVERITY_ERROR );
            }

            return false;
        }
        if ( !ciscoPasswordNew.equals( ciscoPasswordConfirm ) )
        {
            ciscoPasswordDontMatch = true;
            return false;
        }
        // Compares against the current ciscoUsername field with case-sensitive equals.
        if ( ciscoPasswordNew.equals( ciscoUsername ) )
        {
            ciscoPasswordEqualLoginName = true;
            return false;
        }
        if ( StringUtils.isEmpty( ciscoRedirectUrl ) )
        {
            ciscoRedirectUrlNotSet = true;
            return false;
        }

        // ciscoValid becomes true only after every rule has passed.
        ciscoValid = true;
        return true;
    }

    /**
     * Same scheme as the Cisco validator, without the redirect URL rule.
     */
    protected boolean validateInputForCheckPoint()
    {
        checkpointPasswordDontMatch = false;
        checkpointPasswordEqualLoginName = false;
        checkpointPasswordNotSet = false;
        checkpointValid = false;

        if ( StringUtils.isEmpty( checkpointPasswordNew ) || StringUtils.isEmpty( checkpointPasswordConfirm ) )
        {
            if ( StringUtils.isEmpty( checkpointPasswordNew ) )
            {
                Utilities.addErrorToComponent( CMP_PWFIELDCHECKPOINTCHANGE1,
                        "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR );
            }
            if ( StringUtils.isEmpty( checkpointPasswordConfirm ) )
            {
                Utilities.addErrorToComponent( CMP_PWFIELDCHECKPOINTCHANGE2,
                        "javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR );
            }
            // The flag is set after the messages here, with the same outcome as in the Cisco
            // branch.
            checkpointPasswordNotSet = true;

            return false;
        }
        if ( !checkpointPasswordNew.equals( checkpointPasswordConfirm ) )
        {
            checkpointPasswordDontMatch = true;
            return false;
        }
        if ( checkpointPasswordNew.equals( checkpointUsername ) )
        {
            checkpointPasswordEqualLoginName = true;
            return false;
        }
        checkpointValid = true;
        return true;
    }

    /**
     * Nothing is persisted if the rights check or the validation fails; in both cases the method
     * returns before save is called.
     */
    public void onSaveNACSettings()
    {
        LOGGER.debug( "onSaveNACSettings()" );
        if ( !checkEditNacTab( false ) )
        {
            return;
        }
        if ( isPasswordNotValid() )
        {
            return;
        }

        // All property writes run in one save callback. nac.type is always written; other types
        // such as dalvavio_utm store nothing else. selectedNacType must be non-null, since equals
        // is called on it.
        customerProvider.save( ( Customer customer ) ->
        {
            customer.setProperty( "nac.type", selectedNacType );
            if ( selectedNacType.equals( "custom" ) )
            {
                saveNacTypeCustom( customer );
            }
            else if ( selectedNacType.equals( "cisco_ise" ) )
            {
                // Only the hash is stored, and it is also kept in ciscoOldPwd, while
                // isCiscoPasswordPresent turns true so the page reflects the new state without a
                // refresh.
                String newHash = UserPasswordUtils.hashPasswordPBKDF2( ciscoPasswordNew );
                customer.setProperty( "nac.ciscoise.password", newHash );
                customer.setProperty( "nac.ciscoise.redirectUrl", ciscoRedirectUrl );
                ciscoOldPwd = newHash;
                isCiscoPasswordPresent = true;
            }
            else if ( selectedNacType.equals( "checkpoint" ) )
            {
                String newHash = UserPasswordUtils.hashPasswordPBKDF2( checkpointPasswordNew );
                customer.setProperty( "nac.checkpoint.password", newHash );
                checkpointOldPwd = newHash;
                isCheckpointPasswordPresent = true;
            }

        } );
        // After the save, and only in an MTA account, tells the configuration service whether a
        // NAC type is configured: any of the four listed types gives true, anything else false.
        if ( sessionInformation.isMtaWorkingInMtaAccount() )
        {
            boolean nacConfigured = false;
            if ( selectedNacType.equals( "cisco_ise" ) || selectedNacType.equals( "dalvavio_utm" )
                    || selectedNacType.equals( "custom" ) || selectedNacType.equals( "checkpoint" ) )
            {
                nacConfigured = true;
            }
            configService.setNacMtaConfigured( BooleanParser.parseStringNumber( nacConfigured ) );
        }

    }


    /**
     * Writes the certificates at indices 0 to n-1 under the v2 fingerprint key and the data key,
     * overwriting older values at the same index.
     */
    private void saveNacTypeCustom( Customer customer )
    {
        int i = 0;
        for ( CertInfo cert : nacCertificates )
        {
            customer.setProperty( "nac.cert.v2.fingerprint." + i, cert.getFingerprint() );
            customer.setProperty( "nac.cert.b64data." + i, cert.getB64Data() );
            i++;
        }


        // remove leftover entries beyond the current certificate list
        String fingerprint = customer.getPropertyValue( "nac.cert.v2.fingerprint." + i );
        // Example: three certificates stored, one left in the list; index 0 is rewritten, the loop
        // starts at i = 1, deletes 1 and 2, and stops at 3, whose v2 fingerprint is empty. The
        // unversioned fingerprint key at each index is deleted as well.
        while ( StringUtils.isNotEmpty( fingerprint ) )
        {
            customer.deleteProperty( "nac.cert.fingerprint." + i );
            customer.deleteProperty( "nac.cert.v2.fingerprint." + i );
            customer.deleteProperty( "nac.cert.b64data." + i );
            i++;

            fingerprint = customer.getPropertyValue( "nac.cert.v2.fingerprint." + i );
        }
    }

    /**
     * Both validators run on every save whatever the selected type, so both valid flags and all
     * error flags are refreshed; refreshNac consults those valid flags later.
     */
    private boolean isPasswordNotValid()
    {
        validateInputForCiscoISE();
        validateInputForCheckPoint();
        // Only the validation flags of the selected type block the save. Any other selected type
        // always passes.
        return ( selectedNacType.equals( "cisco_ise" )
                && ( ciscoPasswordDontMatch || ciscoPasswordEqualLoginName || ciscoPasswordNotSet
                        || ciscoRedirectUrlNotSet ) )
                || ( selectedNacType.equals( "checkpoint" ) && ( checkpointPasswordDontMatch
                        || checkpointPasswordEqualLoginName || checkpointPasswordNotSet ) );
    }

    /**
     * methodCallByUi is passed unchanged to SecurityUtilities, and the internal actions pass
     * false; because of the short circuit, visibility is checked only when the rights check
     * passes.
     */
    public boolean checkEditNacTab( boolean methodCallByUi )
    {
        return SecurityUtilities.hasUserSufficientRights( "EDIT_NAC_SETTINGS", methodCallByUi )
                && checkShowNacTab();
    }

    /**
     * && binds tighter than ||, so the tab shows when SMC or SmSec is available and exactly one
     * condition holds: cloud mode (SMCaaS or SMC in the cloud), or MTA working in an MTA account.
     * Example: SMCaaS without MTA shows it, SMCaaS with MTA hides it, and neither hides it.
     */
    public boolean checkShowNacTab()
    {
        return ( ( userBean.isSmcAvailable() || userBean.isSmSecAvailable() )
                && ( ( isSmcaaS() || userBean.isSmcInCloud() ) && !sessionInformation.isMtaWorkingInMtaAccount()
                        || ( !isSmcaaS() && !userBean.isSmcInCloud()
                                && sessionInformation.isMtaWorkingInMtaAccount() ) ) );
    }

    public String getSelectedNacType()
    {
        return this.selectedNacType;
    }

    public void setSelectedNacType( String selectedNacType )
    {
        this.selectedNacType = selectedNacType;
    }

    public List<SelectItem> getSelectableNacTypes()
    {
        return this.selectableNacTypes;
    }

    public List<CertInfo> getNacCertificates()
    {
        return this.nacCertificates;
    }

    /**
     * Replaces the working list; later uploads, removals and saves act on the list passed in.
     */
    public void setNacCertificates( List<CertInfo> nacCertificates )
    {
        this.nacCertificates = nacCertificates;
    }

    /**
     * @return the username
     */
    public String getCiscoUsername()
    {
        return this.ciscoUsername;
    }

    /**
     * @param ciscoUsername
     *            the username to set
     */
    public void setCiscoUsername( String ciscoUsername )
    {
        this.ciscoUsername = ciscoUsername;
    }

    /**
     * @return the ciscoPasswordNew
     */
    public String getCiscoPasswordNew()
    {
        return ciscoPasswordNew;
    }

    /**
     * @param ciscoPasswordNew the ciscoPasswordNew to set
     */
    public void setCiscoPasswordNew( String ciscoPasswordNew )
    {
        this.ciscoPasswordNew = ciscoPasswordNew;
    }

    /**
     * @return the ciscoPasswordConfirm
     */
    public String getCiscoPasswordConfirm()
    {
        return ciscoPasswordConfirm;
    }

    /**
     * @param ciscoPasswordConfirm the ciscoPasswordConfirm to set
     */
    public void setCiscoPasswordConfirm( String ciscoPasswordConfirm )
    {
        this.ciscoPasswordConfirm = ciscoPasswordConfirm;
    }

    /**
     * @return the ciscoRedirectUrl
     */
    public String getCiscoRedirectUrl()
    {
        return ciscoRedirectUrl;
    }

    /**
     * @param ciscoRedirectUrl the ciscoRedirectUrl to set
     */
    public void setCiscoRedirectUrl( String ciscoRedirectUrl )
    {
        this.ciscoRedirectUrl = ciscoRedirectUrl;
    }

    /**
     * @return the ciscoPasswordDontMatch
     */
    public boolean isCiscoPasswordDontMatch()
    {
        return ciscoPasswordDontMatch;
    }

    /**
     * @param ciscoPasswordDontMatch the ciscoPasswordDontMatch to set
     */
    public void setCiscoPasswordDontMatch( boolean ciscoPasswordDontMatch )
    {
        this.ciscoPasswordDontMatch = ciscoPasswordDontMatch;
    }

    /**
     * @return the ciscoPasswordEqualLoginName
     */
    public boolean isCiscoPasswordEqualLoginName()
    {
        return ciscoPasswordEqualLoginName;
    }

    /**
     * @param ciscoPasswordEqualLoginName the ciscoPasswordEqualLoginName to set
     */
    public void setCiscoPasswordEqualLoginName( boolean ciscoPasswordEqualLoginName )
    {
        this.ciscoPasswordEqualLoginName = ciscoPasswordEqualLoginName;
    }

    /**
     * @return the ciscoPasswordNotSet
     */
    public boolean isCiscoPasswordNotSet()
    {
        return ciscoPasswordNotSet;
    }

    /**
     * @param ciscoPasswordNotSet the ciscoPasswordNotSet to set
     */
    public void setCiscoPasswordNotSet( boolean ciscoPasswordNotSet )
    {
        this.ciscoPasswordNotSet = ciscoPasswordNotSet;
    }

    /**
     * @return the ciscoRedirectUrlNotSet
     */
    public boolean isCiscoRedirectUrlNotSet()
    {
        return ciscoRedirectUrlNotSet;
    }

    /**
     * @param ciscoRedirectUrlNotSet the ciscoRedirectUrlNotSet to set
     */
    public void setCiscoRedirectUrlNotSet( boolean ciscoRedirectUrlNotSet )
    {
        this.ciscoRedirectUrlNotSet = ciscoRedirectUrlNotSet;
    }

    /**
     * @return the ciscoValid
     */
    public boolean isCiscoValid()
    {
        return ciscoValid;
    }

    /**
     * @param ciscoValid the ciscoValid to set
     */
    public void setCiscoValid( boolean ciscoValid )
    {
        this.ciscoValid = ciscoValid;
    }

    /**
     * Returns the stored password value, never the text typed into the form.
     */
    public String getCiscoOldPwd()
    {
        return ciscoOldPwd;
    }

    public void setCiscoOldPwd( String ciscoOldPwd )
    {
        this.ciscoOldPwd = ciscoOldPwd;
    }

    public String getCheckpointUsername()
    {
        return checkpointUsername;
    }

    public void setCheckpointUsername( String checkpointUsername )
    {
        this.checkpointUsername = checkpointUsername;
    }

    public String getCheckpointPasswordNew()
    {
        return checkpointPasswordNew;
    }

    public void setCheckpointPasswordNew( String checkpointPasswordNew )
    {
        this.checkpointPasswordNew = checkpointPasswordNew;
    }

    public String getCheckpointPasswordConfirm()
    {
        return checkpointPasswordConfirm;
    }

    public void setCheckpointPasswordConfirm( String checkpointPasswordConfirm )
    {
        this.checkpointPasswordConfirm = checkpointPasswordConfirm;
    }

    public boolean isCheckpointPasswordDontMatch()
    {
        return checkpointPasswordDontMatch;
    }

    public void setCheckpointPasswordDontMatch( boolean checkpointPasswordDontMatch )
    {
        this.checkpointPasswordDontMatch = checkpointPasswordDontMatch;
    }

    public boolean isCheckpointPasswordEqualLoginName()
    {
        return checkpointPasswordEqualLoginName;
    }

    public void setCheckpointPasswordEqualLoginName( boolean checkpointPasswordEqualLoginName )
    {
        this.checkpointPasswordEqualLoginName = checkpointPasswordEqualLoginName;
    }

    public boolean isCheckpointPasswordNotSet()
    {
        return checkpointPasswordNotSet;
    }

    public void setCheckpointPasswordNotSet( boolean checkpointPasswordNotSet )
    {
        this.checkpointPasswordNotSet = checkpointPasswordNotSet;
    }

    public boolean isCheckpointValid()
    {
        return checkpointValid;
    }

    public void setCheckpointValid( boolean checkpointValid )
    {
        this.checkpointValid = checkpointValid;
    }

    public String getCheckpointOldPwd()
    {
        return checkpointOldPwd;
    }

    public void setCheckpointOldPwd( String checkpointOldPwd )
    {
        this.checkpointOldPwd = checkpointOldPwd;
    }

    /**
     * @return the present
     */
    public boolean isCiscoPasswordPresent()
    {
        // True once a stored Cisco password property exists, or after a Cisco save in this view.
        return isCiscoPasswordPresent;
    }

    /**
     * @param present the present to set
     */
    public void setCiscoPasswordPresent( boolean present )
    {
        this.isCiscoPasswordPresent = present;
    }

    /**
     * @return the checkpoinPresent
     */
    public boolean isCheckpointPasswordPresent()
    {
        return isCheckpointPasswordPresent;
    }

    /**
     * @param checkpoinPresent the checkpoinPresent to set
     */
    public void setCheckpointPasswordPresent( boolean checkpoinPresent )
    {
        this.isCheckpointPasswordPresent = checkpoinPresent;
    }

    /**
     * @return the smcaas
     */
    public boolean isSmcaaS()
    {
        // Returns the value cached in init.
        return smcaas;
    }

}
