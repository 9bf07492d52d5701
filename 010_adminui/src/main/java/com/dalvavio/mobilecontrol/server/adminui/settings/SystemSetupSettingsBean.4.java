package com.dalvavio.mobilecontrol.server.adminui.settings;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.customer.CustomerUtils;
import com.dalvavio.mobilecontrol.server.tools.BooleanParser;
import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestination;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;
import com.dalvavio.mobilecontrol.server.tools.x509.APNSKeystoreTools;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;
import org.primefaces.model.UploadedFile;

@Named ( "systemSetupSettingsBean" )
@ViewScoped
public class SystemSetupSettingsBean implements Serializable
{
    @Inject
    private Logger                   logger;

    @Inject
    private SessionInformation       sessionInformation;

    @Inject
    private CustomerService          customerService;

    @Inject
    private MdmSystemConfiguration   mdmSystemConfiguration;

    private boolean                  apnsTopicAndKeystoreValid;
    private UploadedFile             uploadedAPNSKeystoreFile;
    private String                   apnsKeystoreTopic;
    private String                   apnsAppleId;
    private String                   apnsAppleIdUpload;
    private boolean                  showAPNSConfirmationDialog;
    private boolean                  showAPNSUpdateRelatedCustomersDialog;
    private byte[]                   uploadedKeyStoreBytes;
    private String                   uploadedKeyStorePassword;
    private String                   keystorePassword;

    private String                   submittedAirPlayDeviceName;
    private String                   savedAirPlayMac;
    private IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig;
    private IOSAirPlayDestination    tmpAirPlayDestination;
    private boolean                  newAirPlayDestination;
    private String                   tmpAirPlayDestinationDeviceName;
    private String                   tmpAirPlayDestinationMacAddress;
    private String                   tmpAirPlayDestinationPwd;
    private boolean                  showAirplayDeleteConfirmationDialog;
    private boolean                  showAirplayEditDialog;

    // SCEP Settings
    private String                 scepServerUrl;
    private String                 scepServerChallengeUrl;
    private String                 scepChallengeUser;
    private String                 scepChallengePwd;
    private String                 scepChallengeLength;
    private String                 scepChallengeCharacters;
    private boolean                scepUseProxy;
    private boolean                scepShowUseProxy;

    private Customer                customer;
    private List<Customer>          customersWithSameAMPSCertificate;

    public void onDeleteAirPlayDestination()
    {
        logger.debug("onDeleteAirPlayDestination()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }

        List<IOSAirPlayDestination> tmpAirPlayDestinations = this.tmpAirPlayDestinationConfig.getParams();
        IOSAirPlayDestination tmpParam = null;
        for( IOSAirPlayDestination param : tmpAirPlayDestinations )
        {
            if( param.getDeviceName().equals(this.tmpAirPlayDestinationDeviceName) )
            {
                tmpParam = param;
            }
        }
        this.tmpAirPlayDestinationConfig.getParams().remove(tmpParam);
        tmpParam = null;
        tmpAirPlayDestinations = null;
        this.tmpAirPlayDestinationDeviceName = null;
        this.showAirplayDeleteConfirmationDialog = false;
        Utilities.addGlobalMessageToContext(
                "new_value_set_please_save",
                "new_value_set_please_save_detail",
                FacesMessage.SEVERITY_INFO);
    }

    public void onCancelDeleteAirPlayDestination()
    {
        logger.debug("onCancelDeleteAirPlayDestination()");
        this.showAirplayDeleteConfirmationDialog = false;
    }

    public void onShowAirPlayDestination(Integer index)
    {
        logger.debug("onShowAirPlayDestination()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }

        if( index != null )
        {
            try
            {
                IOSAirPlayDestination tpmParams = this.tmpAirPlayDestinationConfig.getParams().get(index);
                this.tmpAirPlayDestinationDeviceName = tpmParams.getDeviceName();
                this.tmpAirPlayDestinationMacAddress = tpmParams.getMacAddress();

                this.savedAirPlayMac = this.tmpAirPlayDestinationMacAddress;
                this.submittedAirPlayDeviceName = this.tmpAirPlayDestinationDeviceName;

                this.showAirplayEditDialog = true;
                this.newAirPlayDestination = false;
            }
            catch (NumberFormatException e)
            {
                logger.error("could not parse string to int", e);
            }
        }
    }

    public void onConfirmDeleteAirPlayDestination(Integer index)
    {
        logger.debug("onConfirmDeleteAirPlayDestination()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }

        if( index != null )
        {
            try
            {
                this.tmpAirPlayDestinationDeviceName = this.tmpAirPlayDestinationConfig.getParams().get(index).getDeviceName();
                this.showAirplayDeleteConfirmationDialog = true;
            }
            catch (NumberFormatException e)
            {
                logger.error("could not parse string to int", e);
            }
        }
    }

    public void onNewAirPlayDestination()
    {
        logger.debug("onNewAirPlayDestination()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }

        this.tmpAirPlayDestination = new IOSAirPlayDestination();
        this.newAirPlayDestination = true;

        this.tmpAirPlayDestinationDeviceName = "";
        this.tmpAirPlayDestinationMacAddress = "";
        this.tmpAirPlayDestinationPwd = "";

        this.showAirplayEditDialog = true;
    }

    public void onApplyAirPlayDestination()
    {
        logger.debug("onApplyAirPlayDestination()");

        if( showAirplayEditDialog )
        {
            if( !checkUpdateApnsTab(false) )
            {
                return;
            }

            if( !validateAirPlayDestination() )
            {
                return;
            }

            if( newAirPlayDestination )
            {
                this.tmpAirPlayDestination.setDeviceName(tmpAirPlayDestinationDeviceName);
                this.tmpAirPlayDestination.setMacAddress(tmpAirPlayDestinationMacAddress);
                this.tmpAirPlayDestination.setPassword(tmpAirPlayDestinationPwd);
                List<IOSAirPlayDestination> tmpParams = tmpAirPlayDestinationConfig.getParams();
                tmpParams.add(this.tmpAirPlayDestination);
                tmpAirPlayDestinationConfig.setParams(tmpParams);
                tmpParams = null;
            }
            else
            {
                for( IOSAirPlayDestination param : this.tmpAirPlayDestinationConfig.getParams() )
                {
                    if( param.getDeviceName().equals(submittedAirPlayDeviceName) )
                    {
                        param.setDeviceName(tmpAirPlayDestinationDeviceName);
                        param.setMacAddress(tmpAirPlayDestinationMacAddress);
                        param.setPassword(tmpAirPlayDestinationPwd);
                    }
                }
            }
            this.tmpAirPlayDestinationDeviceName = null;
            this.tmpAirPlayDestinationMacAddress = null;
            this.tmpAirPlayDestinationPwd = null;
            this.submittedAirPlayDeviceName = null;
            this.savedAirPlayMac = null;
            Utilities.addGlobalMessageToContext(
                    "new_value_set_please_save",
                    "new_value_set_please_save",
                    FacesMessage.SEVERITY_INFO);
            this.showAirplayEditDialog = false;
        }
    }

    public void onCancelAirPlayDestination()
    {
        logger.debug("onCancelAirPlayDestination()");

        this.tmpAirPlayDestinationDeviceName = null;
        this.tmpAirPlayDestinationMacAddress = null;
        this.tmpAirPlayDestinationPwd = null;
        this.submittedAirPlayDeviceName = null;
        this.showAirplayEditDialog = false;
    }

    private boolean validateAirPlayDestination()
    {
        logger.debug("validateAirPlayDestination()");

        String macPattern = "^([0-9a-fA-F]{2}[:]){5}([0-9a-fA-F]{2})$";
        boolean macEmpty = tmpAirPlayDestinationMacAddress == null || tmpAirPlayDestinationMacAddress.isEmpty();

        if( !macEmpty )
        {
            tmpAirPlayDestinationMacAddress = tmpAirPlayDestinationMacAddress.toUpperCase();
        }

        for( IOSAirPlayDestination param : this.tmpAirPlayDestinationConfig.getParams() )
        {
            if( param.getDeviceName().equals(tmpAirPlayDestinationDeviceName)
                    && ((!newAirPlayDestination && !this.submittedAirPlayDeviceName.equals(tmpAirPlayDestinationDeviceName)) || newAirPlayDestination) )
            {
                Utilities.addErrorToComponent(
                        "systemSetupTabViewForm:systemSetupTabView:paramkey",
                        "user_settings_airplay_deviceNameAlreadyExists",
                        "user_settings_airplay_deviceNameAlreadyExists",
                        null,
                        FacesMessage.SEVERITY_ERROR);
                return false;
            }
            else if( !macEmpty
                    && param.getMacAddress().equals(tmpAirPlayDestinationMacAddress)
                    && ((!newAirPlayDestination && !this.savedAirPlayMac.equals(tmpAirPlayDestinationMacAddress)) || newAirPlayDestination) )
            {
                Utilities.addErrorToComponent(
                        "systemSetupTabViewForm:systemSetupTabView:macAddress",
                        "user_settings_airplay_macAddressAlreadyExists",
                        "user_settings_airplay_macAddressAlreadyExists",
                        null,
                        FacesMessage.SEVERITY_ERROR);
                return false;
            }
        }
        if( !macEmpty && !tmpAirPlayDestinationMacAddress.matches(macPattern) )
        {
            Utilities.addErrorToComponent(
                    "systemSetupTabViewForm:systemSetupTabView:macAddress",
                    "user_settings_airplay_macAddressWrongFormat",
                    "user_settings_airplay_macAddressWrongFormat",
                    null,
                    FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    /**
     * Called, when user clicks on save button in APNS tab.
     */
    public void onSaveAPNSSettings()
    {
        logger.debug("onSaveAPNSSettings()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }
        saveAPNS(false);
    }

    /**
     * Called when user accepts warning in dialog to save differing topic
     */
    public void onConfirmationSaveAPNS()
    {
        logger.debug("onConfirmationSaveAPNS()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }
        saveAPNS(true);
    }

    /**
     * Called, if super admin wants to save same certificate to all related customers
     */
    public void onSaveApnsForSuperAdmin()
    {
        logger.debug("onSaveApnsForSuperAdmin()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }
        showAPNSUpdateRelatedCustomersDialog = false;
        saveCustomer();
    }

    /**
     * Called, if current customer wants to save same certificate to all related customers
     */
    public void onSaveApnsForRelatedCustomer()
    {
        logger.debug("onSaveApnsForRelatedCustomer()");
        if( !checkUpdateApnsTab(false) )
        {
            return;
        }
        showAPNSUpdateRelatedCustomersDialog = false;
        saveAPNSForRelatedCustomer();
    }

    private void saveAPNS(boolean overwriteTopic)
    {
        logger.debug("saveAPNS()");
        boolean saveAPNS = false;
        boolean noAPNS = true;
        boolean saveCustomer = false;
        Long apnsExpireDate = null;
        String applePushserverPkcs12Keystore = null;
        try
        {
            if( this.apnsTopicAndKeystoreValid )
            {
                boolean sameTopic = true;
                boolean forceSave = overwriteTopic;
                String currentTopic = "";

                this.apnsAppleIdUpload = "";

                if( forceSave )
                {
                    saveAPNS = true;
                }

                applePushserverPkcs12Keystore = customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE");

                if( applePushserverPkcs12Keystore != null )
                {
                    byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );
                    try
                    {
                        APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, aesKey, mdmSystemConfiguration.getAesInitVector());
                        currentTopic = apnsTools.getPushTopic();
                        apnsExpireDate = apnsTools.getValidTo().getTime();
                        if( !this.apnsKeystoreTopic.equals(currentTopic) )
                        {
                            sameTopic = false;
                        }
                    }
                    finally
                    {
                        Arrays.fill(aesKey, (byte) 0);
                        aesKey = null;
                    }
                }

                if( sameTopic || forceSave )
                {
                    if( uploadedKeyStoreBytes != null )
                    {
                        saveAPNS = true;
                        noAPNS = false;
                        String b64 = Base64.encodeBase64String(uploadedKeyStoreBytes);
                        b64 = b64.replaceAll("\n", "");
                        b64 = b64.replaceAll("\r", "");
                        customer.setProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE", b64);
                    }
                    if( this.keystorePassword != null && this.keystorePassword.length() > 0 )
                    {
                        saveAPNS = true;

                        String propKey = "APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD";
                        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );
                        try
                        {
                            customer.setProperty(
                                    propKey,
                                    AES.encryptAndEncode(StringUtils.getBytesUtf8(this.keystorePassword), aesKey, mdmSystemConfiguration.getAesInitVector()));
                        }
                        finally
                        {
                            Arrays.fill( aesKey, (byte) 0);
                            aesKey = null;
                        }
                    }

                    // read the expiry date of the keystore now stored at the customer
                    if( customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE") != null
                            && customer.getPropertyValue("APPLE_PUSHSERVER_PKCS12_KEYSTORE_PASSWORD") != null )
                    {
                        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey( customer.getCustomerId() );
                        try
                        {
                            APNSKeystoreTools apnsTools = new APNSKeystoreTools(customer, aesKey, mdmSystemConfiguration.getAesInitVector());
                            apnsExpireDate = apnsTools.getValidTo().getTime();
                        }
                        finally
                        {
                            Arrays.fill( aesKey, (byte) 0);
                            aesKey = null;
                        }
                    }

                    if( forceSave )
                    {
                        logger.warn("Forced save of new APNS keystore with different topic");
                        this.showAPNSConfirmationDialog = false;
                    }
                }
                else
                {
                    logger.warn("APNS topics are different - new: " + this.apnsKeystoreTopic + " - current: " + currentTopic);
                    this.showAPNSConfirmationDialog = true;
                }
            }

            if( saveAPNS && !noAPNS )
            {
                if( apnsExpireDate != null )
                {
                    customer.setProperty("APNS expiry date", String.valueOf(apnsExpireDate));
                }
                customer.deleteProperty("APNS revoked");
                customer.setProperty("APPLE_PUSHSERVER_APPLEID", this.apnsAppleId);

                if( tmpAirPlayDestinationConfig != null )
                {
                    customer.setProperty("apple.airplay.destinations", tmpAirPlayDestinationConfig.toJsonString());
                }
                this.uploadedAPNSKeystoreFile = null;
                this.uploadedKeyStorePassword = null;
                this.uploadedKeyStoreBytes = null;
                saveCustomer = true;
            }

            if( !saveAPNS && noAPNS )
            {
                if( this.tmpAirPlayDestinationConfig != null )
                {
                    customer.setProperty("apple.airplay.destinations", this.tmpAirPlayDestinationConfig.toJsonString());
                }
                saveCustomer = true;
            }

            // when it is a MTA-Customer, all related customers (super admin) or the current customer should get this certificate
            if( customer.isMtaCustomer() && applePushserverPkcs12Keystore != null && !applePushserverPkcs12Keystore.isEmpty() && !overwriteTopic )
            {
                customersWithSameAMPSCertificate = customerService.listCustomerByCustomerProperty("APPLE_PUSHSERVER_PKCS12_KEYSTORE", applePushserverPkcs12Keystore);

                if( customersWithSameAMPSCertificate != null && customersWithSameAMPSCertificate.size() > 1 )
                {
                    this.showAPNSUpdateRelatedCustomersDialog = true;
                    return;
                }
            }

            if( saveCustomer )
            {
                saveCustomer();
            }
        }
        catch (Exception e)
        {
            logger.error("onSaveAPNSSettings() - Exception occurred: ", e);
            Utilities.addGlobalMessageToContext(
                    "error_occurred",
                    "error_occurred",
                    FacesMessage.SEVERITY_ERROR);
        }
    }

    public void refreshScep()
    {
        logger.debug("refreshScep()");

        this.scepServerUrl            = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.serverURL", "");
        this.scepServerChallengeUrl   = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.serverChallengeURL", "");
        this.scepChallengeUser        = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.challengeUsr", "");
        this.scepChallengeLength      = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.challengeLength", "16");
        this.scepChallengeCharacters  = CustomerUtils.getPropertyValueOrDefault(this.customer, "scep.challengeCharacters", "[0-9A-F]");
        this.scepUseProxy             = BooleanParser.isValueTrueOrDefault(this.customer.getPropertyValue("scep.useHttpProxy"), true);

        this.scepShowUseProxy = this.mdmSystemConfiguration.getCoreHttpProxyActive();

        byte[] aesKey = mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());
        try
        {
            this.scepChallengePwd = CustomerUtils.getSCEPPassword(this.customer, aesKey, mdmSystemConfiguration.getAesInitVector());
        }
        catch( Exception e )
        {
            logger.error(e);
            return;
        }
        finally
        {
            Arrays.fill( aesKey, (byte) 0);
            aesKey = null;
        }
    }

    /**
     * Method verifies, if actual user has really right to modify SCEP settings. This method also checks, if the user
     * is operating in a MTA environment. In this case SCEP is not allowed. The iOS platform has to be available and
     * active as well.
     *
     * @return boolean value
     */
    public boolean checkUpdateScepTab(boolean methodCallByUi)
    {
        return (
            SecurityUtilities.hasUserSufficientRights("UPDATE_SCEP_SETTINGS", methodCallByUi)
            && !sessionInformation.isMtaWorkingInMtaAccount()
            && isPlatformIosAvailable()
            && isPlatformIos()
        );
    }

    /**
     * Called, when user clicks on 'save' button.
     */
    public void onSaveSCEPSettings()
    {
        logger.trace("onSaveSCEPSettings");
        if( !checkUpdateScepTab(false) )
        {
            return;
        }

        if( !this.scepServerUrl.toLowerCase().startsWith("http://") && !this.scepServerUrl.toLowerCase().startsWith("https://") )
        {
            Utilities.addErrorToComponent(
                    "systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupScepServerUrl",
                    "url_prefix_invalid_start",
                    "url_prefix_invalid_start",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        if( !this.scepServerChallengeUrl.toLowerCase().startsWith("http://") && !this.scepServerChallengeUrl.toLowerCase().startsWith("https://") )
        {
            Utilities.addErrorToComponent(
                    "systemSetupTabViewForm:systemSetupTabView:settingsSystemSetupScepChallengeUrl",
                    "url_prefix_invalid_start",
                    "url_prefix_invalid_start",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        if( !isSCEPServerAvailable(this.scepServerUrl) )
        {
            Utilities.addGlobalMessageToContext(
                    "user_settings_scep_could_not_connect",
                    "user_settings_scep_could_not_connect",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        if( !isSCEPServerAvailable(this.scepServerChallengeUrl) )
        {
            Utilities.addGlobalMessageToContext(
                    "user_settings_scep_could_not_connect",
                    "user_settings_scep_could_not_connect",
                    FacesMessage.SEVERITY_ERROR);
            return;
        }

        if( this.scepChallengePwd != null )
        {
            byte[] aesKey = this.mdmSystemConfiguration.generateCustomerSpecificKey(this.customer.getCustomerId());

            try
            {
                this.scepChallengePwd = AES.encryptAndEncode(StringUtils.getBytesUtf8( this.scepChallengePwd), aesKey, this.mdmSystemConfiguration.getAesInitVector());
            }
            catch( EncryptionException e )
            {
                logger.error( "could not encrypt scepChallengePwd", e);
                Utilities.addGlobalMessageToContext(
                        "error_occurred",
                        "error_occurred",
                        FacesMessage.SEVERITY_ERROR);
                return;
            }
            finally
            {
                Arrays.fill( aesKey, (byte) 0);
                aesKey = null;
            }
        }
        else
        {
            this.scepChallengePwd = "";
        }

        this.customer.setProperty("scep.serverURL",            this.scepServerUrl);
        this.customer.setProperty("scep.serverChallengeURL",   this.scepServerChallengeUrl);
        this.customer.setProperty("scep.challengeUsr",         this.scepChallengeUser);
        this.customer.setProperty("scep.challengePwd",         this.scepChallengePwd);
        this.customer.setProperty("scep.challengeLength",      this.scepChallengeLength);
        this.customer.setProperty("scep.challengeCharacters",  this.scepChallengeCharacters);
        this.customer.setProperty("scep.useHttpProxy",         BooleanParser.parseStringNumber( Boolean.valueOf(this.scepUseProxy)));

        this.scepChallengePwd = null;

        saveCustomer();
    }
}
