package com.dalvavio.mobilecontrol.server.adminui.settings;

import com.dalvavio.mobilecontrol.server.appledep.entity.AppleDepProfile;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.AccountDetails;
import com.dalvavio.mobilecontrol.server.appledep.json.entity.DepProfile;
import com.dalvavio.mobilecontrol.server.cdi.SessionInformation;
import com.dalvavio.mobilecontrol.server.cdi.SessionParams;
import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.customer.CustomerService;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.mdmuser.MdmUserService;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessage;
import com.dalvavio.mobilecontrol.server.systemmessage.SystemMessageService;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import javax.faces.model.SelectItem;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import org.jboss.logging.Logger;
import org.primefaces.model.UploadedFile;

/**
 * View-scoped, so this state lives as long as one page view and is dropped on navigation. It
 * implements Serializable because view-scoped beans can be stored with the view state; every
 * non-transient field must stay serializable.
 */
@ViewScoped
@Named("systemSetupSettingsBean")
public class SystemSetupSettingsBean implements Serializable
{

    @Inject
    private Logger logger;

    @Inject
    private SessionInformation sessionInformation;

    @Inject
    private MdmUserService mdmUserService;

    @Inject
    private CustomerService customerService;

    @Inject
    private DeviceService deviceService;

    @Inject
    private MdmSystemConfiguration mdmSystemConfiguration;

    @Inject
    private SystemMessageService systemMessageService;

    @Inject
    private SessionParams params;

    /**
     * Flags the view reads to decide whether to render each dialog.
     */
    private boolean showAPNSUpdateRelatedCustomersDialog;
    private boolean showAPNSCertPasswordDialog;

    //EAS
    private boolean internalEasSsl;
    private boolean internalEasUrlValid;

    //SCEP
    private boolean scepUseProxy;
    private boolean scepShowUseProxy;
    private List<SelectItem> scepChallengeCharactersItems;

    //Knox
    private String knoxNumberOfLicenses;
    /**
     * A null value means no known expiry date. See isKnoxLicenseExpired.
     */
    private java.util.Date knoxLicenseValidUntil;
    /**
     * Number, not int, so any numeric type from the source fits. It is compared through
     * intValue(), which truncates fractions.
     */
    private Number knoxUsedLicenses;
    private String knoxLicenseError;

    //HTTP Proxy
    private boolean httpProxyActive;

    //Access Admin UI session timeout
    private Long accessAdminUiSessionTimeout;
    /**
     * A null value means no timeout has been chosen. The choices come from
     * accessSelectableSessionTimeouts.
     */
    private Long accessSspSessionTimeout;
    private List<SelectItem> accessSelectableSessionTimeouts;

    //Auditlog
    private boolean auditLogActive;

    private UploadedFile uploadedSgnFile;
    private String sgnServiceUlr;

    // System Messages
    private List<SelectItem> systemMessageSeverities;
    private SystemMessage systemMessage;
    private List<SystemMessage> systemMessages;
    private boolean showSystemMessagesEditDialog;
    private boolean showSystemMessagesDeleteDialog;
    /**
     * Lower bound offered by the date picker when editing system messages.
     */
    private Date minSelectionDate;

    /**
     * These customers share one APNS certificate, so updating it affects all of them. This list
     * feeds the related-customers dialog.
     */
    private List<Customer> customersWithSameAMPSCertificate;

    private AccountDetails appleDepAccountDetails;
    private Date appleDepServerExpiryDate;

    /**
     * Upload size limits. They are boxed Longs, so null means the value has not been loaded.
     */
    private Long fileUploadMaxDocumentsSize;
    private Long fileUploadMaxApkSize;
    private Long fileUploadMaxIpaSize;

    private List<AppleDepProfile> appleDepProfiles;
    /**
     * Working copies used by the DEP profile dialog. Their changes only matter once the dialog
     * saves them.
     */
    private DepProfile tmpDepProfileJson;
    private AppleDepProfile tmpDepProfile;
    private boolean showDepProfileDialog;
    private List<SelectItem> selectableDeviceGroups;

    /**
     * DEP profiles are identified by a String id, while device groups use a Long id.
     */
    private String selectedDefaultProfileId;
    private Long selectedDeviceGroupId;
    private List<SelectItem> selectableDepProfiles;

    /**
     * Index of the active tab in the DEP dialog. The int default of 0 opens the first tab.
     */
    private int appleDepDialogTabviewIndex;

    private boolean showDepProfileDeleteDialog;

    private List<X509Certificate> depSupervisingHostCertificates;

    /**
     * Each setupItem flag maps to one checkbox in the DEP profile dialog.
     */
    private boolean allowDepUserAuthentication;
    private boolean setupItemAndroid;
    private boolean setupItemAppleId;
    private boolean setupItemBiometric;
    private boolean setupItemDiagnostics;
    private boolean setupItemLocation;
    private boolean setupItemPasscode;
    private boolean setupItemPayment;
    private boolean setupItemRestore;
    private boolean setupItemSiri;
    private boolean setupItemTos;
    private boolean setupItemZoom;

    private boolean showDepProfileApnsHint;

    // VPP license assignments
    private List<SelectItem> selectableVppLicenseAssigments;
    private String selectedVppLicenseAssigment;


    public void setInternalEasSsl( boolean internalEasSsl )
    {
        this.internalEasSsl = internalEasSsl;
    }

    public boolean isInternalEasUrlValid()
    {
        return internalEasUrlValid;
    }

    public void setInternalEasUrlValid( boolean internalEasUrlValid )
    {
        this.internalEasUrlValid = internalEasUrlValid;
    }

    public boolean isHttpProxyActive()
    {
        return httpProxyActive;
    }

    public void setHttpProxyActive( boolean httpProxyActive )
    {
        this.httpProxyActive = httpProxyActive;
    }

    public boolean isAuditLogActive()
    {
        return auditLogActive;
    }

    /**
     * The parameter holds the checkbox state and is stored unchanged.
     */
    public void setAuditLogActive( boolean auditLogCheckboxState )
    {
        this.auditLogActive = auditLogCheckboxState;
    }

    public Number getKnoxUsedLicenses()
    {
        return knoxUsedLicenses;
    }

    public void setKnoxUsedLicenses( Number knoxUsedLicenses )
    {
        this.knoxUsedLicenses = knoxUsedLicenses;
    }

    /**
     * Reports overuse only when a licence count is set. An empty or null count means no limit, so
     * the result is false. Example: count "10" with 11 used gives true, while 10 used gives false
     * because equality is not overuse.
     */
    public boolean isKnoxLicenseOverused()
    {
        // The null and empty check must come before parsing. The count is kept as a String, so the
        // form may leave it blank.
        if( knoxNumberOfLicenses != null && !knoxNumberOfLicenses.isEmpty() )
        {
            // Integer.parseInt throws NumberFormatException for text that is not a whole number,
            // such as "10.5" or " 10". knoxUsedLicenses must be set whenever a count is present,
            // otherwise intValue() throws.
            if( knoxUsedLicenses.intValue() > Integer.parseInt( knoxNumberOfLicenses ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing validity date counts as not expired, so no expiry warning is shown.
     */
    public boolean isKnoxLicenseExpired()
    {
        if( knoxLicenseValidUntil != null )
        {
            // The date is passed on as epoch milliseconds.
            return isLicenseExpired( knoxLicenseValidUntil.getTime() );
        }
        return false;
    }

    public String getKnoxLicenseError()
    {
        return knoxLicenseError;
    }

    public void setKnoxLicenseError( String knoxLicenseError )
    {
        this.knoxLicenseError = knoxLicenseError;
    }

    public boolean isShowAPNSCertPasswordDialog()
    {
        return showAPNSCertPasswordDialog;
    }

    public void setShowAPNSCertPasswordDialog( boolean showAPNSCertPasswordDialog )
    {
        this.showAPNSCertPasswordDialog = showAPNSCertPasswordDialog;
    }

    public Long getAccessAdminUiSessionTimeout()
    {
        return accessAdminUiSessionTimeout;
    }

    public void setAccessAdminUiSessionTimeout( Long accessAdminUiSessionTimeout )
    {
        this.accessAdminUiSessionTimeout = accessAdminUiSessionTimeout;
    }

    public Long getAccessSspSessionTimeout()
    {
        return accessSspSessionTimeout;
    }

    public void setAccessSspSessionTimeout( Long accessSspSessionTimeout )
    {
        this.accessSspSessionTimeout = accessSspSessionTimeout;
    }

    public List<SelectItem> getAccessSelectableSessionTimeouts()
    {
        return accessSelectableSessionTimeouts;
    }

    public void setAccessSelectableSessionTimeouts( List<SelectItem> accessSelectableSessionTimeouts )
    {
        this.accessSelectableSessionTimeouts = accessSelectableSessionTimeouts;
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

    public List<SelectItem> getScepChallengeCharactersItems()
    {
        return scepChallengeCharactersItems;
    }

    public void setScepChallengeCharactersItems( List<SelectItem> scepChallengeCharactersItems )
    {
        this.scepChallengeCharactersItems = scepChallengeCharactersItems;
    }

    public List<SystemMessage> getSystemMessages()
    {
        return systemMessages;
    }

    public void setSystemMessages( List<SystemMessage> systemMessages )
    {
        this.systemMessages = systemMessages;
    }

    public boolean isShowSystemMessagesEditDialog()
    {
        return showSystemMessagesEditDialog;
    }

    public boolean isShowSystemMessagesDeleteDialog()
    {
        return showSystemMessagesDeleteDialog;
    }

    public SystemMessageService getSystemMessageService()
    {
        return systemMessageService;
    }

    public SystemMessage getSystemMessage()
    {
        return systemMessage;
    }

    public List<SelectItem> getSystemMessageSeverities()
    {
        return systemMessageSeverities;
    }

    public Date getMinSelectionDate()
    {
        return minSelectionDate;
    }

    /**
     * Setters for the injected collaborators let them be supplied outside the CDI container. A
     * value set here replaces the injected instance.
     */
    public void setLogger( Logger logger )
    {
        this.logger = logger;
    }

    public void setSessionInformation( final SessionInformation sessionInformation )
    {
        this.sessionInformation = sessionInformation;
    }

    public void setMdmSystemConfiguration( final MdmSystemConfiguration mdmSystemConfiguration )
    {
        this.mdmSystemConfiguration = mdmSystemConfiguration;
    }

    public void setCustomerService( final CustomerService customerService )
    {
        this.customerService = customerService;
    }

    public void setParams( final SessionParams params )
    {
        this.params = params;
    }

    public void setMdmUserService( MdmUserService mdmUserService )
    {
        this.mdmUserService = mdmUserService;
    }

    public void setDeviceService( final DeviceService deviceService )
    {
        this.deviceService = deviceService;
    }

    public void setSystemMessageService( final SystemMessageService systemMessageService )
    {
        this.systemMessageService = systemMessageService;
    }

    /**
     * The portal address is fixed here and is not read from configuration.
     */
    public String getAppleDepPortalUrl()
    {
        return "https://deploy.apple.com";
    }

    public AccountDetails getAppleDepAccountDetails()
    {
        return appleDepAccountDetails;
    }

    public java.util.Date getAppleDepServerExpiryDate()
    {
        return appleDepServerExpiryDate;
    }

    /**
     * The accessor name is singular, but it returns the whole customersWithSameAMPSCertificate
     * list. The view binds to this exact name, so renaming it breaks the binding.
     */
    public List<Customer> getCustomerWithSameAMPSCertificate()
    {
        return customersWithSameAMPSCertificate;
    }

    public void setCustomerWithSameAMPSCertificate( final List<Customer> customerWithSameAMPSCertificate )
    {
        this.customersWithSameAMPSCertificate = customerWithSameAMPSCertificate;
    }

    public boolean isShowAPNSUpdateRelatedCustomersDialog()
    {
        return showAPNSUpdateRelatedCustomersDialog;
    }

    public void setShowAPNSUpdateRelatedCustomersDialog( final boolean showAPNSUpdateRelatedCustomersDialog )
    {
        this.showAPNSUpdateRelatedCustomersDialog = showAPNSUpdateRelatedCustomersDialog;
    }


    public List<AppleDepProfile> getAppleDepProfiles()
    {
        return appleDepProfiles;
    }

    public void setAppleDepProfiles( List<AppleDepProfile> appleDepProfiles )
    {
        this.appleDepProfiles = appleDepProfiles;
    }

    public DepProfile getTmpDepProfileJson()
    {
        return tmpDepProfileJson;
    }

    public void setTmpDepProfileJson( DepProfile tmpDepProfileJson )
    {
        this.tmpDepProfileJson = tmpDepProfileJson;
    }

    public boolean isShowDepProfileDialog()
    {
        return showDepProfileDialog;
    }

    public void setShowDepProfileDialog( boolean showDepProfileDialog )
    {
        this.showDepProfileDialog = showDepProfileDialog;
    }

    public AppleDepProfile getTmpDepProfile()
    {
        return tmpDepProfile;
    }

    public void setTmpDepProfile( AppleDepProfile tmpDepProfile )
    {
        this.tmpDepProfile = tmpDepProfile;
    }

    public List<SelectItem> getSelectableDeviceGroups()
    {
        return selectableDeviceGroups;
    }

    public void setSelectableDeviceGroups( List<SelectItem> selectableDeviceGroups )
    {
        this.selectableDeviceGroups = selectableDeviceGroups;
    }

    public Long getSelectedDeviceGroupId()
    {
        return selectedDeviceGroupId;
    }

    public void setSelectedDeviceGroupId( Long selectedDeviceGroupId )
    {
        this.selectedDeviceGroupId = selectedDeviceGroupId;
    }

    public String getSelectedDefaultProfileId()
    {
        return selectedDefaultProfileId;
    }

    public void setSelectedDefaultProfileId( String selectedDefaultProfileId )
    {
        this.selectedDefaultProfileId = selectedDefaultProfileId;
    }

    public List<SelectItem> getSelectableDepProfiles()
    {
        return selectableDepProfiles;
    }

    public void setSelectableDepProfiles( List<SelectItem> selectableDepProfiles )
    {
        this.selectableDepProfiles = selectableDepProfiles;
    }

    public int getAppleDepDialogTabviewIndex()
    {
        return appleDepDialogTabviewIndex;
    }

    public void setAppleDepDialogTabviewIndex( int appleDepDialogTabviewIndex )
    {
        this.appleDepDialogTabviewIndex = appleDepDialogTabviewIndex;
    }

    public boolean isShowDepProfileDeleteDialog()
    {
        return showDepProfileDeleteDialog;
    }

    public void setShowDepProfileDeleteDialog( boolean showDepProfileDeleteDialog )
    {
        this.showDepProfileDeleteDialog = showDepProfileDeleteDialog;
    }

    public List<X509Certificate> getDepSupervisingHostCertificates()
    {
        return depSupervisingHostCertificates;
    }

    public void setDepSupervisingHostCertificates( List<X509Certificate> depSupervisingHostCertificates )
    {
        this.depSupervisingHostCertificates = depSupervisingHostCertificates;
    }

    public Long getFileUploadMaxDocumentsSize()
    {
        return fileUploadMaxDocumentsSize;
    }

    public void setFileUploadMaxDocumentsSize( Long fileUploadMaxDocumentsSize )
    {
        this.fileUploadMaxDocumentsSize = fileUploadMaxDocumentsSize;
    }

    public Long getFileUploadMaxApkSize()
    {
        return fileUploadMaxApkSize;
    }

    public void setFileUploadMaxApkSize( Long fileUploadMaxApkSize )
    {
        this.fileUploadMaxApkSize = fileUploadMaxApkSize;
    }

    public Long getFileUploadMaxIpaSize()
    {
        return fileUploadMaxIpaSize;
    }

    public void setFileUploadMaxIpaSize( Long fileUploadMaxIpaSize )
    {
        this.fileUploadMaxIpaSize = fileUploadMaxIpaSize;
    }

    public boolean isAllowDepUserAuthentication()
    {
        return allowDepUserAuthentication;
    }

    public void setAllowDepUserAuthentication( boolean allowDepUserAuthentication )
    {
        this.allowDepUserAuthentication = allowDepUserAuthentication;
    }

    public boolean isSetupItemRestore()
    {
        return setupItemRestore;
    }

    public void setSetupItemRestore( boolean setupItemRestore )
    {
        this.setupItemRestore = setupItemRestore;
    }

    public boolean isSetupItemAndroid()
    {
        return setupItemAndroid;
    }

    public void setSetupItemAndroid( boolean setupItemAndroid )
    {
        this.setupItemAndroid = setupItemAndroid;
    }

    public boolean isSetupItemAppleId()
    {
        return setupItemAppleId;
    }

    public void setSetupItemAppleId( boolean setupItemAppleId )
    {
        this.setupItemAppleId = setupItemAppleId;
    }

    public boolean isSetupItemBiometric()
    {
        return setupItemBiometric;
    }

    public void setSetupItemBiometric( boolean setupItemBiometric )
    {
        this.setupItemBiometric = setupItemBiometric;
    }

    public boolean isSetupItemDiagnostics()
    {
        return setupItemDiagnostics;
    }

    public void setSetupItemDiagnostics( boolean setupItemDiagnostics )
    {
        this.setupItemDiagnostics = setupItemDiagnostics;
    }

    public boolean isSetupItemLocation()
    {
        return setupItemLocation;
    }

    public void setSetupItemLocation( boolean setupItemLocation )
    {
        this.setupItemLocation = setupItemLocation;
    }

    public boolean isSetupItemPasscode()
    {
        return setupItemPasscode;
    }

    public void setSetupItemPasscode( boolean setupItemPasscode )
    {
        this.setupItemPasscode = setupItemPasscode;
    }

    public boolean isSetupItemPayment()
    {
        return setupItemPayment;
    }

    public void setSetupItemPayment( boolean setupItemPayment )
    {
        this.setupItemPayment = setupItemPayment;
    }

    public boolean isSetupItemSiri()
    {
        return setupItemSiri;
    }

    public void setSetupItemSiri( boolean setupItemSiri )
    {
        this.setupItemSiri = setupItemSiri;
    }

    public boolean isSetupItemTos()
    {
        return setupItemTos;
    }

    public void setSetupItemTos( boolean setupItemTos )
    {
        this.setupItemTos = setupItemTos;
    }

    public boolean isSetupItemZoom()
    {
        return setupItemZoom;
    }

    public void setSetupItemZoom( boolean setupItemZoom )
    {
        this.setupItemZoom = setupItemZoom;
    }

    /**
     * The view binds a checkbox with the opposite meaning to the profile's mandatory flag. Checked
     * means not mandatory. tmpDepProfileJson must be non-null before the view reads this,
     * otherwise it throws.
     */
    public boolean isDepProfileMandatoryInverseWrapper()
    {
        return !( tmpDepProfileJson.isMandatory() );
    }

    /**
     * This is the inverse of the getter. A checkbox value of true stores mandatory = false, so
     * reading it back gives the same checkbox state. It writes straight into tmpDepProfileJson, so
     * that object must already be set.
     */
    public void setDepProfileMandatoryInverseWrapper( boolean b )
    {
        tmpDepProfileJson.setMandatory( !b );

    }

    public boolean isShowDepProfileApnsHint()
    {
        return showDepProfileApnsHint;
    }

    public void setShowDepProfileApnsHint( boolean showDepProfileApnsHint )
    {
        this.showDepProfileApnsHint = showDepProfileApnsHint;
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

    public String getSelectedVppLicenseAssigment()
    {
        return selectedVppLicenseAssigment;
    }

    public void setSelectedVppLicenseAssigment( String selectedVppLicenseAssigment )
    {
        this.selectedVppLicenseAssigment = selectedVppLicenseAssigment;
    }

    public List<SelectItem> getSelectableVppLicenseAssigments()
    {
        return selectableVppLicenseAssigments;
    }

    public void setSelectableVppLicenseAssigments( List<SelectItem> selectableVppLicenseAssigments )
    {
        this.selectableVppLicenseAssigments = selectableVppLicenseAssigments;
    }
}
