package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.tools.airplay.IOSAirPlayDestinationConfiguration;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * The bean lives as long as one view, so dialog flags and the temporary AirPlay fields survive
 * postbacks to the same page. Because it is view-scoped it must be Serializable, and every field
 * must stay serializable for the view state to be saved.
 */
@Named( "systemSetupSettingsBean" )
@ViewScoped
public class SystemSetupSettingsBean implements Serializable
{

    @Inject
    private SessionInformation sessionInformation;
    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    private String standardLicenseKey;
    private Date standardLicenseValidUntil;
    /**
     * The license counts are held as text and are not parsed here. Any numeric comparison must
     * convert them first and handle text that is not a number.
     */
    private String standardNumberOfLicenses;
    private String standardActiveLicenseKey;
    private boolean standardLicenseActive;
    private String standardLicenseTrialEmail;
    /**
     * Initialised to 0 rather than left null, because the int getter would throw on an unboxed
     * null.
     */
    private Integer standardUsedLicenses = 0;
    private String licensedUrl;

    private String advancedLicenseKey;
    private Date advancedLicenseValidUntil;
    private String advancedNumberOfLicenses;
    private String advancedActiveLicenseKey;
    private boolean advancedLicenseActive;

    /**
     * Wrapper type, so null stays distinct from zero until a count has been set.
     */
    private Long customerUsedLicenses;
    private Long customerNumberOfLicenses;

    /**
     * Dialog visibility flags default to false, so no confirmation dialog is shown until one is
     * set explicitly.
     */
    private boolean showAPNSConfirmationDialog;
    private boolean apnsKeystoreValidToExpired;

    /**
     * The fields from here to the edit-dialog flag hold the AirPlay entry being edited or deleted.
     * They live only as long as this view.
     */
    private IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig;
    private String tmpAirPlayDestinationDeviceName;
    private String tmpAirPlayDestinationMacAddress;
    private String tmpAirPlayDestinationPwd;
    private boolean showAirplayDeleteConfirmationDialog;
    private boolean showAirplayEditDialog;

    private String vppsToken;
    private String vppsTokenAppleId;
    private String vppsTokenCountry;
    private String vppsTokenOrganization;
    private Date vppsTokenUploadDate;
    private Date vppsTokenExpiryDate;
    private boolean showVPPConfirmationDialog;

    private String internalEasUrl;
    private boolean internalEasSsl;

    private List< CertInfo > reapCertificates;

    private Map< String, CertInfo > sslCertificates;

    private List< CertInfo > nacCertificates;

    private String ciscoUsername;
    private String ciscoPasswordNew;
    private String ciscoPasswordConfirm;
    private String ciscoRedirectUrl;
    private boolean ciscoPasswordDontMatch;
    private boolean ciscoPasswordEqualLoginName;
    private boolean ciscoPasswordNotSet;
    private boolean isCiscoPasswordPresent;
    private boolean ciscoRedirectUrlNotSet;
    /**
     * Starts true, so the Cisco settings count as valid until something explicitly sets this to
     * false.
     */
    private boolean ciscoValid = true;
    /**
     * The previous password is kept apart from the new and confirmation values, so all three can
     * be told apart.
     */
    private String ciscoOldPwd;

    private String checkpointUsername;
    private String checkpointPasswordNew;
    private String checkpointPasswordConfirm;
    private boolean checkpointPasswordDontMatch;
    private boolean checkpointPasswordEqualLoginName;
    private boolean checkpointPasswordNotSet;
    private boolean isCheckpointPasswordPresent;
    /**
     * Starts true, so the Checkpoint settings count as valid until something explicitly sets this
     * to false.
     */
    private boolean checkpointValid = true;
    /**
     * The previous password is kept apart from the new and confirmation values, so all three can
     * be told apart.
     */
    private String checkpointOldPwd;

    private List< SelectItem > selectableNacTypes;
    private String selectedNacType;

    private String scepServerUrl;
    private String scepServerChallengeUrl;
    private String scepChallengeUser;
    private String scepChallengePwd;
    private String scepChallengeLength;
    private String scepChallengeCharacters;

    private String knoxLicenseKey;
    private String knoxNumberOfLicenses;
    private Date knoxLicenseValidUntil;

    private String httpProxyHost;
    /**
     * Wrapper type, so a missing proxy port is null rather than 0. Code reading this must handle
     * null before unboxing.
     */
    private Integer httpProxyPort;

    /**
     * Hidden by default. The Cisco section stays hidden until setShowCisco(true) is called.
     */
    private boolean showCisco = false;

    private String accessWhiteListAdminIp;
    private List< String > accessWhiteListAdminIps;
    private String accessWhiteListSspIp;
    private List< String > accessWhiteListSspIps;

    public boolean isShowAPNSConfirmationDialog()
    {
        return showAPNSConfirmationDialog;
    }

    public void setShowAPNSConfirmationDialog( boolean showAPNSConfirmationDialog )
    {
        this.showAPNSConfirmationDialog = showAPNSConfirmationDialog;
    }

    /**
     * Returns the stored list itself and not a copy. Changes made through the returned list change
     * this bean's state.
     */
    public List< CertInfo > getReapCertificates()
    {
        return reapCertificates;
    }

    public void setReapCertificates( List< CertInfo > reapCertificates )
    {
        this.reapCertificates = reapCertificates;
    }

    public Collection< CertInfo > getSslCertificates()
        {
            // A null map is passed through as null rather than as an empty collection, so the view
            // must treat null as "no certificates". Otherwise the view receives the map's live
            // values() view, which reflects later changes to the map and is not a copy.
            if( sslCertificates == null ) {
                return null;
            }
            return sslCertificates.values();
        }

        /**
         * The setter exists so the view can write this property back during an update without
         * failing. Whatever it passes in is discarded, so the certificate map can change only from
         * code inside this class.
         */
        public void setSslCertificates( Collection< CertInfo > sslCertificates )
        {
            // Values from the view are ignored.
        }

    /**
     * Returns the stored list itself. Callers that modify it modify the bean's state directly.
     */
    public List< CertInfo > getNacCertificates()
    {
        return nacCertificates;
    }

    public void setNacCertificates( List< CertInfo > nacCertificates )
    {
        this.nacCertificates = nacCertificates;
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

    public boolean isShowAirplayDeleteConfirmationDialog()
    {
        return showAirplayDeleteConfirmationDialog;
    }

    public void setShowAirplayDeleteConfirmationDialog( boolean showAirplayDeleteConfirmationDialog )
    {
        this.showAirplayDeleteConfirmationDialog = showAirplayDeleteConfirmationDialog;
    }

    public IOSAirPlayDestinationConfiguration getTmpAirPlayDestinationConfig()
    {
        return tmpAirPlayDestinationConfig;
    }

    public void setTmpAirPlayDestinationConfig( IOSAirPlayDestinationConfiguration tmpAirPlayDestinationConfig )
    {
        this.tmpAirPlayDestinationConfig = tmpAirPlayDestinationConfig;
    }

    public String getTmpAirPlayDestinationDeviceName()
    {
        return tmpAirPlayDestinationDeviceName;
    }

    public void setTmpAirPlayDestinationDeviceName( String tmpAirPlayDestinationDeviceName )
    {
        this.tmpAirPlayDestinationDeviceName = tmpAirPlayDestinationDeviceName;
    }

    public String getTmpAirPlayDestinationMacAddress()
    {
        return tmpAirPlayDestinationMacAddress;
    }

    public void setTmpAirPlayDestinationMacAddress( String tmpAirPlayDestinationMacAddress )
    {
        this.tmpAirPlayDestinationMacAddress = tmpAirPlayDestinationMacAddress;
    }

    public String getTmpAirPlayDestinationPwd()
    {
        return tmpAirPlayDestinationPwd;
    }

    public void setTmpAirPlayDestinationPwd( String tmpAirPlayDestinationPwd )
    {
        this.tmpAirPlayDestinationPwd = tmpAirPlayDestinationPwd;
    }

    public boolean isShowAirplayEditDialog()
    {
        return showAirplayEditDialog;
    }

    public void setShowAirplayEditDialog( boolean showAirplayEditDialog )
    {
        this.showAirplayEditDialog = showAirplayEditDialog;
    }

    public boolean isApnsKeystoreValidToExpired()
    {
        return apnsKeystoreValidToExpired;
    }

    public void setApnsKeystoreValidToExpired( boolean apnsKeystoreValidToExpired )
    {
        this.apnsKeystoreValidToExpired = apnsKeystoreValidToExpired;
    }

    public String getVppsToken()
    {
        return vppsToken;
    }

    public void setVppsToken( String vppsToken )
    {
        this.vppsToken = vppsToken;
    }

    public String getVppsTokenAppleId()
    {
        return vppsTokenAppleId;
    }

    public void setVppsTokenAppleId( String vppsTokenAppleId )
    {
        this.vppsTokenAppleId = vppsTokenAppleId;
    }

    public Date getVppsTokenUploadDate()
    {
        return vppsTokenUploadDate;
    }

    public void setVppsTokenUploadDate( Date vppsTokenUploadDate )
    {
        this.vppsTokenUploadDate = vppsTokenUploadDate;
    }

    public Date getVppsTokenExpiryDate()
    {
        return vppsTokenExpiryDate;
    }

    public void setVppsTokenExpiryDate( Date vppsTokenExpiryDate )
    {
        this.vppsTokenExpiryDate = vppsTokenExpiryDate;
    }

    public String getVppsTokenOrganization()
    {
        return vppsTokenOrganization;
    }

    public void setVppsTokenOrganization( String vppsTokenOrganization )
    {
        this.vppsTokenOrganization = vppsTokenOrganization;
    }

    /**
     * Accounts for which sessionInformation reports isMtaAccount() can always edit these fields.
     * For every other account, the answer is the configuration flag returned unchanged. Both
     * injected collaborators must be present by the time the view asks, or this throws
     * NullPointerException.
     */
    public boolean isOriginatorFieldsEditable()
    {
        if( sessionInformation.isMtaAccount() )
            return true;
        return mdmSystemConfiguration.isGuiSomeSettingsModifiableByMtaOnly();
    }

    public boolean isShowVPPConfirmationDialog()
    {
        return showVPPConfirmationDialog;
    }

    public void setShowVPPConfirmationDialog( boolean showVPPConfirmationDialog )
    {
        this.showVPPConfirmationDialog = showVPPConfirmationDialog;
    }

    public String getCiscoUsername()
    {
        return ciscoUsername;
    }

    public void setCiscoUsername( String ciscoUsername )
    {
        this.ciscoUsername = ciscoUsername;
    }

    public String getCiscoPasswordNew()
    {
        return ciscoPasswordNew;
    }

    public void setCiscoPasswordNew( String ciscoPasswordNew )
    {
        this.ciscoPasswordNew = ciscoPasswordNew;
    }

    public String getCiscoPasswordConfirm()
    {
        return ciscoPasswordConfirm;
    }

    public void setCiscoPasswordConfirm( String ciscoPasswordConfirm )
    {
        this.ciscoPasswordConfirm = ciscoPasswordConfirm;
    }

    public String getCiscoRedirectUrl()
    {
        return ciscoRedirectUrl;
    }

    public void setCiscoRedirectUrl( String ciscoRedirectUrl )
    {
        this.ciscoRedirectUrl = ciscoRedirectUrl;
    }

    public boolean isCiscoPasswordDontMatch()
    {
        return ciscoPasswordDontMatch;
    }

    public void setCiscoPasswordDontMatch( boolean ciscoPasswordDontMatch )
    {
        this.ciscoPasswordDontMatch = ciscoPasswordDontMatch;
    }

    public boolean isCiscoPasswordEqualLoginName()
    {
        return ciscoPasswordEqualLoginName;
    }

    public void setCiscoPasswordEqualLoginName( boolean ciscoPasswordEqualLoginName )
    {
        this.ciscoPasswordEqualLoginName = ciscoPasswordEqualLoginName;
    }

    public boolean isCiscoPasswordNotSet()
    {
        return ciscoPasswordNotSet;
    }

    public void setCiscoPasswordNotSet( boolean ciscoPasswordNotSet )
    {
        this.ciscoPasswordNotSet = ciscoPasswordNotSet;
    }

    public boolean isCiscoRedirectUrlNotSet()
    {
        return ciscoRedirectUrlNotSet;
    }

    public void setCiscoRedirectUrlNotSet( boolean ciscoRedirectUrlNotSet )
    {
        this.ciscoRedirectUrlNotSet = ciscoRedirectUrlNotSet;
    }

    public boolean isCiscoValid()
    {
        return ciscoValid;
    }

    public void setCiscoValid( boolean ciscoValid )
    {
        this.ciscoValid = ciscoValid;
    }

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
     * The field carries an "is" prefix, but the accessor pair is isCiscoPasswordPresent /
     * setCiscoPasswordPresent. The view therefore addresses the property as ciscoPasswordPresent.
     * Renaming either accessor changes that property name.
     */
    public boolean isCiscoPasswordPresent()
    {
        return isCiscoPasswordPresent;
    }

    public void setCiscoPasswordPresent( boolean isCiscoPasswordPresent )
    {
        this.isCiscoPasswordPresent = isCiscoPasswordPresent;
    }

    /**
     * Same naming as the Cisco flag: the view refers to this property as
     * checkpointPasswordPresent, not by the field name.
     */
    public boolean isCheckpointPasswordPresent()
    {
        return isCheckpointPasswordPresent;
    }

    public void setCheckpointPasswordPresent( boolean isCheckpointPasswordPresent )
    {
        this.isCheckpointPasswordPresent = isCheckpointPasswordPresent;
    }

    public String getSelectedNacType()
    {
        return selectedNacType;
    }

    public void setSelectedNacType( String selectedNacType )
    {
        this.selectedNacType = selectedNacType;
    }

    /**
     * The same list object is handed to the view as the select options. Null is returned as it is
     * if no options have been set.
     */
    public List< SelectItem > getSelectableNacTypes()
    {
        return selectableNacTypes;
    }

    public void setSelectableNacTypes( List< SelectItem > selectableNacTypes )
    {
        this.selectableNacTypes = selectableNacTypes;
    }

    public boolean isShowCisco()
    {
        return showCisco;
    }

    public void setShowCisco( boolean showCisco )
    {
        this.showCisco = showCisco;
    }

    public String getAdvancedLicenseKey()
    {
        return advancedLicenseKey;
    }

    public void setAdvancedLicenseKey( String advancedLicenseKey )
    {
        this.advancedLicenseKey = advancedLicenseKey;
    }

    public Date getAdvancedLicenseValidUntil()
    {
        return advancedLicenseValidUntil;
    }

    public void setAdvancedLicenseValidUntil( Date advancedLicenseValidUntil )
    {
        this.advancedLicenseValidUntil = advancedLicenseValidUntil;
    }

    public String getAdvancedNumberOfLicenses()
    {
        return advancedNumberOfLicenses;
    }

    public void setAdvancedNumberOfLicenses( String advancedNumberOfLicenses )
    {
        this.advancedNumberOfLicenses = advancedNumberOfLicenses;
    }

    public String getAdvancedActiveLicenseKey()
    {
        return advancedActiveLicenseKey;
    }

    public void setAdvancedActiveLicenseKey( String advancedActiveLicenseKey )
    {
        this.advancedActiveLicenseKey = advancedActiveLicenseKey;
    }

    public String getKnoxLicenseKey()
    {
      return knoxLicenseKey;
    }

    public void setKnoxLicenseKey( String knoxLicenseKey )
    {
      this.knoxLicenseKey = knoxLicenseKey;
    }

    public String getKnoxNumberOfLicenses()
    {
      return knoxNumberOfLicenses;
    }

    public void setKnoxNumberOfLicenses( String knoxNumberOfLicenses )
    {
      this.knoxNumberOfLicenses = knoxNumberOfLicenses;
    }

    public Date getKnoxLicenseValidUntil()
    {
      return knoxLicenseValidUntil;
    }

    public void setKnoxLicenseValidUntil( Date knoxLicenseValidUntil )
    {
      this.knoxLicenseValidUntil = knoxLicenseValidUntil;
    }

    public String getVppsTokenCountry()
    {
        return vppsTokenCountry;
    }

    public void setVppsTokenCountry( String vppsTokenCountry )
    {
        this.vppsTokenCountry = vppsTokenCountry;
    }

    public String getStandardLicenseKey()
    {
        return standardLicenseKey;
    }

    public void setStandardLicenseKey( String standardLicenseKey )
    {
        this.standardLicenseKey = standardLicenseKey;
    }

    public Date getStandardLicenseValidUntil()
    {
        return standardLicenseValidUntil;
    }

    public void setStandardLicenseValidUntil( Date standardLicenseValidUntil )
    {
        this.standardLicenseValidUntil = standardLicenseValidUntil;
    }

    public String getStandardNumberOfLicenses()
    {
        return standardNumberOfLicenses;
    }

    public void setStandardNumberOfLicenses( String standardNumberOfLicenses )
    {
        this.standardNumberOfLicenses = standardNumberOfLicenses;
    }

    public String getStandardActiveLicenseKey()
    {
        return standardActiveLicenseKey;
    }

    public void setStandardActiveLicenseKey( String standardActiveLicenseKey )
    {
        this.standardActiveLicenseKey = standardActiveLicenseKey;
    }

    public boolean isStandardLicenseActive()
    {
        return standardLicenseActive;
    }

    public void setStandardLicenseActive( boolean standardLicenseActive )
    {
        this.standardLicenseActive = standardLicenseActive;
    }

    public boolean isAdvancedLicenseActive()
    {
        return advancedLicenseActive;
    }

    public void setAdvancedLicenseActive( boolean advancedLicenseActive )
    {
        this.advancedLicenseActive = advancedLicenseActive;
    }

    public String getStandardLicenseTrialEmail()
    {
        return standardLicenseTrialEmail;
    }

    public void setStandardLicenseTrialEmail( String standardLicenseTrialEmail )
    {
        this.standardLicenseTrialEmail = standardLicenseTrialEmail;
    }

    /**
     * The Integer field is auto-unboxed to int here. A null passed to setStandardUsedLicenses
     * therefore makes this getter throw NullPointerException. The field starts at 0, so callers
     * must keep it non-null.
     */
    public int getStandardUsedLicenses()
    {
        return standardUsedLicenses;
    }

    /**
     * Accepts Integer while the getter returns int. Passing null is stored without complaint and
     * only fails later, when the getter is called.
     */
    public void setStandardUsedLicenses( Integer standardUsedLicenses )
    {
        this.standardUsedLicenses = standardUsedLicenses;
    }

    public Long getCustomerUsedLicenses()
    {
        return customerUsedLicenses;
    }

    public void setCustomerUsedLicenses( Long customerUsedLicenses )
    {
        this.customerUsedLicenses = customerUsedLicenses;
    }

    public Long getCustomerNumberOfLicenses()
    {
        return customerNumberOfLicenses;
    }

    public void setCustomerNumberOfLicenses( Long customerNumberOfLicenses )
    {
        this.customerNumberOfLicenses = customerNumberOfLicenses;
    }

    public String getHttpProxyHost()
    {
        return httpProxyHost;
    }

    public void setHttpProxyHost( String httpProxyHost )
    {
        this.httpProxyHost = httpProxyHost;
    }

    public Integer getHttpProxyPort()
    {
        return httpProxyPort;
    }

    public void setHttpProxyPort( Integer httpProxyPort )
    {
        this.httpProxyPort = httpProxyPort;
    }

    public String getLicensedUrl()
    {
        return licensedUrl;
    }

    public void setLicensedUrl( String licensedUrl )
    {
        this.licensedUrl = licensedUrl;
    }

    public String getAccessWhiteListAdminIp()
    {
        return accessWhiteListAdminIp;

    }

    public void setAccessWhiteListAdminIp( String accessWhiteListAdminIp )
    {
        this.accessWhiteListAdminIp = accessWhiteListAdminIp;

    }

    /**
     * Returns the stored list itself, so entries added or removed by the caller change the bean
     * directly. It may be null if no list has been set.
     */
    public List< String > getAccessWhiteListAdminIps()
    {
        return accessWhiteListAdminIps;

    }

    public void setAccessWhiteListAdminIps( List< String > accessWhiteListAdminIps )
    {
        this.accessWhiteListAdminIps = accessWhiteListAdminIps;

    }

    public String getAccessWhiteListSspIp()
    {
        return accessWhiteListSspIp;

    }

    public void setAccessWhiteListSspIp( String accessWhiteListSspIp )
    {
        this.accessWhiteListSspIp = accessWhiteListSspIp;

    }

    /**
     * Returns the stored list itself, and it may be null until a list has been set.
     */
    public List< String > getAccessWhiteListSspIps()
    {
        return accessWhiteListSspIps;

    }

    public void setAccessWhiteListSspIps( List< String > accessWhiteListSspIps )
    {
        this.accessWhiteListSspIps = accessWhiteListSspIps;

    }

    public String getInternalEasUrl()
    {
        return internalEasUrl;
    }

    public void setInternalEasUrl( String internalEasUrl )
    {
        this.internalEasUrl = internalEasUrl;
    }

    /**
     * Read-only to the view, because no setter exists for this property. Binding it to an input
     * that submits a value fails when the model is updated. The flag can only change from inside
     * this class.
     */
    public boolean isInternalEasSsl()
    {
        return internalEasSsl;
    }

}
