package com.dalvavio.mobilecontrol.server.adminui.devices;
import com.dalvavio.mobilecontrol.server.adminui.profiles.android.AndroidProfileSectionWithState;
import com.dalvavio.mobilecontrol.server.adminui.util.RequestUrlBuilder;
import com.dalvavio.mobilecontrol.server.adminui.util.SecurityUtilities;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.compliance.ComplianceCriteriaSet;
import com.dalvavio.mobilecontrol.server.core.user.internal.InternalUser;
import com.dalvavio.mobilecontrol.server.device.ComplianceViolationSeverity;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.device.DeviceOwner;
import com.dalvavio.mobilecontrol.server.device.DeviceProperty;
import com.dalvavio.mobilecontrol.server.device.DeviceService;
import com.dalvavio.mobilecontrol.server.device.DeviceServiceQualifier;
import com.dalvavio.mobilecontrol.server.device.DeviceUtils;
import com.dalvavio.mobilecontrol.server.device.EASState;
import com.dalvavio.mobilecontrol.server.device.ManagedState;
import com.dalvavio.mobilecontrol.server.device.NACState;
import com.dalvavio.mobilecontrol.server.device.SMEState;
import com.dalvavio.mobilecontrol.server.device.SSPState;
import com.dalvavio.mobilecontrol.server.device.complianceviolation.ComplianceViolation;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroup;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupService;
import com.dalvavio.mobilecontrol.server.devicegroup.DeviceGroupServiceQualifier;
import com.dalvavio.mobilecontrol.server.exception.ConcurrentModificationException;
import com.dalvavio.mobilecontrol.server.exception.NoMoreDevicesAllowedException;
import com.dalvavio.mobilecontrol.server.exception.NonUniqueException;
import com.dalvavio.mobilecontrol.server.exception.ObjectNotFoundException;
import com.dalvavio.mobilecontrol.server.exception.OperationFailedException;
import com.dalvavio.mobilecontrol.server.exception.PersistenceOperationException;
import com.dalvavio.mobilecontrol.server.ldap.LdapLookupResult;
import com.dalvavio.mobilecontrol.server.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig.AndroidProfileConfigType;
import java.io.Serializable;
import java.util.List;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.model.SelectItem;
import javax.inject.Inject;
import org.jboss.logging.Logger;

/**
 * View-scoped bean behind the device pages. It holds the loaded device, the edit state and one
 * visibility flag per dialog. It is Serializable because JSF may keep view-scoped beans with the
 * view state between requests.
 */
@ManagedBean(name = "deviceModelManager")
@ViewScoped
public class DeviceModelManager implements Serializable {

	/*
	 * showXXX
	 * fields are used to display dialogs.
	 */
	private boolean showSspStateDialog = false;
	private boolean showCustomPropertyDialog = false;
	private boolean showCustomPropertyDeleteDialog = false;
	private boolean newProperty = false;
	private boolean showEnrollDialog = false;
	private boolean showDeleteDialog = false;
	private boolean showDecommissionDialog = false;
	private boolean showWipeDeviceDialog = false;
	private boolean showNetworkAccessControlDialog = false;
	private boolean showEasStateDialog = false;
	private boolean showSmeStateDialog = false;
	private boolean showTextMessageDialog = false;
	private boolean showLockDeviceDialog = false;
	private boolean showRemoveLockCodeDialog = false;
	private boolean showInstalledIosProfile = false;
	private boolean showInstalledWinPhoneProfile = false;
	private boolean showLocateDeviceDialog = false;
	private boolean showRemoveLockCodeForAndroidDialog = false;
	private boolean showRequestAirplayMirroring = false;
	private boolean showResetAppProtectionPassword = false;
	private boolean showTransferTaskBundle = false;
	private boolean showResetSMEPassword = false;
	private boolean showResetActiveSyncId = false;
	private boolean showReconfigureSmcAppDialog = false;
	private boolean showActivationLockBypassDialog = false;
	private boolean showDecommissionSmSecDialog = false;
	private boolean showDecommissionDalvavioContainerDialog = false;
	private boolean showDalvavioContainerLockDialog = false;
	private boolean showDalvavioContainerUnlockDialog = false;
	private boolean showDalvavioContainerResetPasswordDialog = false;

	/*
	 * logging
	 */
	@Inject private Logger logger;

	/*
	 * secure service access
	 */
	@Inject @DeviceServiceQualifier private DeviceService deviceService;
	@Inject @DeviceGroupServiceQualifier private DeviceGroupService deviceGroupService;

	private Device device;
	private boolean editMode;
	private boolean newDevice;
	private Long tmpDeviceGroupId;
	private List<SelectItem> deviceOwnerItems;
	private List<SelectItem> deviceGroupItems;
	private List<SelectItem> selectableNetworkAccessControlModes;
	private List<SelectItem> selectableEasModes;
	private List<SelectItem> selectableSmeModes;
	private NACState selectedNetworkAccessControlMode;
	private EASState selectedEasMode;
	private SMEState selectedSmeMode;
	private boolean sendMessageAvailable;
	private boolean addLdapLinkAvailable;
	private boolean removeLdapLinkAvailable;
	private boolean sspToFinishedAvailable;
	private boolean syncAvailable;
	private boolean wipeAvailable;
	private boolean smsecAvailable;
	private boolean lockDeviceWithCurrentCodeAvailable;
	private boolean resetCurrentLockCodeAvailable;
	private boolean removeLockCodeAvailable;
	private boolean deviceLocationAvailable;
	private boolean requestDeviceLocationAvailable;
	private boolean requestAirPlayMirroringAvailable;
	private boolean easAvailable;
	private boolean advancedLicenseAvailable;
	private boolean nacAvailable;
	private boolean ios7Device;
	private String smeProfileName;
	private DeviceProperty tmpCustomProp;
	private List<DeviceProperty> customDeviceProperties;
	private List<DeviceProperty> clientDeviceProperties;
	private List<DeviceProperty> serverDeviceProperties;
	private String ldapSearchParamLastName;
	private String ldapSearchParamFirstName;
	private String ldapSearchParamEmailAddress;
	private List<InternalUser> selectableInternalLdapUsers;
	private List<LdapLookupResult> selectableExternalLdapUsers;
	private List<SelectItem> selectableLdapEmails;
	private List<SelectItem> selectableLdapUsers;
	private String selectedLdapEmail;
	private String selectedLdapUser;

	/**
	 * The text and phone number entered in the lock dialog. Both are reset to empty strings when
	 * that dialog is cancelled.
	 */
	private String lockScreenPhonenumber;
	private String lockScreenMessage;

	public void onCancelSspStateDialog( ) {
		showSspStateDialog = false;
	}

	public void onCancelTransferTaskBundle( ) {
		logger.debug( "onCancelTransferTaskBundle()" );
		showTransferTaskBundle = false;
	}

	public void onCancelEnrollDialog( ) {
		showEnrollDialog = false;
	}

	public void onCancelActivationLockBypassDialog( ) {
		showActivationLockBypassDialog = false;
	}

	public void onCancelReconfigureSmcAppDialog( ) {
		showReconfigureSmcAppDialog = false;
	}

	public void onCancelDeviceDeleteDialog( ) {
		showDeleteDialog = false;
	}

	public void onCancelDeviceDecommissionDialog( ) {
		showDecommissionDialog = false;
	}

	public void onCancelSMSecDecommissionDialog( ) {
		showDecommissionSmSecDialog = false;
	}

	public void onCancelDalvavioContainerDecommissionDialog( ) {
		showDecommissionDalvavioContainerDialog = false;
	}

	public void onCancelDalvavioContainerLockDialog( ) {
		showDalvavioContainerLockDialog = false;
	}

	public void onCancelDalvavioContainerUnlockDialog( ) {
		showDalvavioContainerUnlockDialog = false;
	}	
	
	public void onCancelDalvavioContainerResetPasswordDialog( ) {
		showDalvavioContainerResetPasswordDialog = false;
	}	
	
	public void onCancelNacDialog( ) {
		showNetworkAccessControlDialog = false;
	}

	public void onCancelEasStateDialog( ) {
		showEasStateDialog = false;
	}

	public void onCancelRemoveLockCode( ) {
		showRemoveLockCodeDialog = false;
	}

	public void onCancelSmeStateDialog( ) {
		showSmeStateDialog = false;
	}

	public void onCancelTextMessageDialog( ) {
		showTextMessageDialog = false;
	}

	public void onCancelShowWinPhoneInstalledProfileDialog( ) {
		showInstalledWinPhoneProfile = false;
	}

	public void onCancelRemoveLockCodeForAndroidDialog( ) {
		showRemoveLockCodeForAndroidDialog = false;
	}

	public void onCancelResetSMEPasswordDialog() {
		showResetSMEPassword = false;
	}
	
	public void onCancelResetActiveSyncIdDialog() {
		showResetActiveSyncId = false;
	}	
	
	public void onCancelLockDevice( ) {
		// Clearing the message and phone number means the next lock dialog opens empty rather than
		// with the cancelled input.
		lockScreenMessage = "";
		lockScreenPhonenumber = "";
		showLockDeviceDialog = false;
	}

	public void onCancelLocateDevice( ) {
		showLocateDeviceDialog = false;
	}

	public void onCancelRequestAirplayMirroring( ) {
		showRequestAirplayMirroring = false;
	}

	public void onCancelResetAppProtectionPassword( ) {
		showResetAppProtectionPassword = false;
	}

	public void onCancelShowIosMdmInstalledProfileDialog( ) {
		showInstalledIosProfile = false;
	}

	public void onCancelWipeDeviceDialog( ) {
		showWipeDeviceDialog = false;
	}

	/**
	 * Checks whether given user has permission to finish self provisioning.
	 * 
	 * @param methodCallByUi
	 *            <code>true</code> if method called by ui, otherwise
	 *            <code>false</code>.
	 * 
	 * @return <code>true</code> if user has sufficient rights and
	 *         {@link #sspToFinishedAvailable} is set to <code>true</code>,
	 *         otherwise <code>false</code>.
	 */
	public boolean checkSspStateToFinish( boolean methodCallByUi ) {
		// Permission alone is not enough. The action also needs sspToFinishedAvailable, and it is
		// refused while the device is in edit mode.
		boolean status = SecurityUtilities.hasUserSufficientRights( "DEVICE_UPDATE" )
				&& sspToFinishedAvailable && !editMode;
		// With methodCallByUi false, a denial is passed to SecurityUtilities.rejectRequest. With
		// true, the caller gets false and must report the denial itself, as
		// onConfirmSspStateToFinish does.
		if ( !status && !methodCallByUi ) {
			SecurityUtilities.rejectRequest( );
		}
		return status;
	}

	/**
	 * Triggered by UI whenever user wants to set sspState back to
	 * SELFPROVISIONING_FINISHED manually.
	 * 
	 * @return Empty String, since this action is used in an ajax request.
	 */
	public String onSspStateToFinish( ) {
		logger.debug( "onSspStateToFinish()" );
		// Passing false means a refused request goes through rejectRequest instead of opening the
		// dialog. The return value is "" on both paths, so the ajax call never navigates.
		if ( !checkSspStateToFinish( false ) ) {
			return "";
		}
		showSspStateDialog = true;
		return "";
	}

	/**
	 * Triggered by UI whenever user confirms, that s/he wants to reset sspState
	 * back to SELFPROVISIONING_FINISHED manually.
	 * 
	 * @return Empty String if the user lacks the rights, otherwise the
	 *         redirect URL of the device page.
	 */
	public String onConfirmSspStateToFinish( ) {
		logger.debug( "onConfirmSspStateToFinish()" );
		// Passing true suppresses rejectRequest, so this method shows its own error message and
		// returns "" to stay on the page.
		if ( !checkSspStateToFinish( true ) ) {
			Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR );
			logger.error( "user has insufficient rights, action not allowed." );
			return "";
		}

		// The in-memory device is changed before the save and is not reverted if the save throws.
		device.setSspState( SSPState.SELFPROVISIONING_FINISHED );
		try {
			deviceService.save( device );
			// Cleared only after a successful save, so the action stays offered if saving fails.
			sspToFinishedAvailable = false;
			Utilities.addGlobalMessageToContext( "general_modifications_saved",
					"general_modifications_saved", FacesMessage.SEVERITY_INFO );
		} catch ( NoMoreDevicesAllowedException e ) {
			// The save can be refused by the license device limit. This is reported with its own
			// message, unlike the generic failure below.
			Utilities.addGlobalMessageToContext( "errordescr_server_license_maximum_reached",
					"errordescr_server_license_maximum_reached", FacesMessage.SEVERITY_ERROR );
			logger.error( "could not save " + device, e );
		} catch ( OperationFailedException e ) {
			logger.error( e );
			Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
					FacesMessage.SEVERITY_ERROR );
		} finally {
			// The dialog closes whether the save succeeded or failed.
			showSspStateDialog = false;
		}

		// Reload the device page
		RequestUrlBuilder rub
				= new RequestUrlBuilder( "/content/devices/showDevice.xhtml" );
		// The page reloads by redirect on success and on handled failure alike. Only the rights
		// check above returns "" without reloading.
		rub.addParameter( "id", String.valueOf( device.getDeviceId( ) ) );
		rub.addParameter( "faces-redirect", "true" );
		return rub.buildUrl( );
	}

	/**
	 * Details are shown for all sections except the SMENCPOLICY and scanner
	 * policy sections.
	 */
	public boolean showSectionDetails( AndroidProfileSectionWithState section ) {
		// getType() is compared against localized type names, so a section's type holds the
		// localized string, not the raw key. A section matching either name reports false.
		if ( !section.getLocalizedType( "SMENCPOLICY" ).equals( section.getType( ) )
				&& !section
						.getLocalizedType( AndroidProfileConfigType.scannerPolicy.toString( ) )
						.equals( section.getType( ) ) ) {
			return true;
		}
		return false;
	}

	/**
	 * These platform and state predicates dereference device with no null check, so they need a
	 * loaded device.
	 */
	public boolean isAndroidDevice( ) {
		return device.getOs( ).getPlatform( ) == OsPlatform.android;
	}

	public boolean isIosDevice( ) {
		return device.getOs( ).getPlatform( ) == OsPlatform.ios;
	}

	public boolean isWinPhoneDevice( ) {
		return device.getOs( ).getPlatform( ) == OsPlatform.windowsphone;
	}

	public boolean isDeviceManaged( ) {
		return device.getManagedState( ) == ManagedState.managed;
	}

	public boolean isDeviceNotManaged( ) {
		return device.getManagedState( ) == ManagedState.notManaged;
	}

	public boolean isDeviceDecommissioned( ) {
		return device.getManagedState( ) == ManagedState.decommissioned;
	}

	public boolean isDeviceCheckedOut( ) {
		return device.getManagedState( ) == ManagedState.checkedOut;
	}

	public boolean isDeviceEnrolling( ) {
		return device.getManagedState( ) == ManagedState.enrolling;
	}

	public boolean isDeviceWiped( ) {
		return device.getManagedState( ) == ManagedState.wiped;
	}

	public boolean isDeviceCompliant( ) {
		return device.getCompliant( );
	}

	public boolean isDeviceNotCompliantLow( ) {
		// The constant is the receiver of equals, so a null severity gives false and does not
		// throw.
		return ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_LOW.equals( device
				.getComplianceViolationSeverity( ) );
	}

	public boolean isDeviceNotCompliantMedium( ) {
		return ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_MEDIUM.equals( device
				.getComplianceViolationSeverity( ) );
	}

	public boolean isDeviceNotCompliantHigh( ) {
		return ComplianceViolationSeverity.NOT_COMPLIANT_SEVERITY_HIGH.equals( device
				.getComplianceViolationSeverity( ) );
	}

	public boolean isDeviceEasAllowed( ) {
		// Allowed either by the admin or by compliance. Every other EAS state, including null,
		// counts as not allowed. The NAC and SME checks below follow the same rule.
		return device.getEasState( ) == EASState.ALLOWED_BY_ADMIN
				|| device.getEasState( ) == EASState.ALLOWED_BY_COMPLIANCE;
	}

	public boolean isDeviceNacAllowed( ) {
		return device.getNacState( ) == NACState.ALLOWED_BY_ADMIN
				|| device.getNacState( ) == NACState.ALLOWED_BY_COMPLIANCE;
	}

	public boolean isDeviceSmeAllowed( ) {
		return device.getSmeState( ) == SMEState.ALLOWED_BY_ADMIN
				|| device.getSmeState( ) == SMEState.ALLOWED_BY_COMPLIANCE;
	}

	public String getSeverityMessage( ComplianceViolation complianceViolation ) {
		// Low is the default, used for any violation type found in neither severity set.
		String returner
				= Utilities.getLocalizedMessage( "inv_devices_complianceViolationSeverityLow" );
		// High is checked first, so a type listed in both sets is reported as high.
		if ( DeviceUtils.HIGH_SEVERITY_COMPLIANCE_VIOLATIONS.contains( complianceViolation
				.getType( ) ) ) {
			returner
					= Utilities.getLocalizedMessage( "inv_devices_complianceViolationSeverityHigh" );
		} else if ( DeviceUtils.MEDIUM_SEVERITY_COMPLIANCE_VIOLATIONS
				.contains( complianceViolation.getType( ) ) ) {
			returner
					= Utilities.getLocalizedMessage( "inv_devices_complianceViolationSeverityMedium" );
		}

		return returner;
	}

	public Device getDevice( ) {
		return device;
	}

	public boolean isEditMode( ) {
		return editMode;
	}

	public boolean isNewDevice( ) {
		return newDevice;
	}

	public boolean isSendMessageAvailable( ) {
		return sendMessageAvailable;
	}

	public List<SelectItem> getDeviceOwnerItems( ) {
		return deviceOwnerItems;
	}

	public List<SelectItem> getDeviceGroupItems( ) {
		return deviceGroupItems;
	}

	/**
	 * A group picked in the form but not yet saved. When non-null it overrides the device's stored
	 * group in getActiveComplianceSet.
	 */
	public Long getTmpDeviceGroupId( ) {
		return tmpDeviceGroupId;
	}

	public boolean isAddLdapLinkAvailable( ) {
		return addLdapLinkAvailable;
	}

	public boolean isRemoveLdapLinkAvailable( ) {
		return removeLdapLinkAvailable;
	}

	public boolean isSspToFinishedAvailable( ) {
		return sspToFinishedAvailable;
	}

	public boolean isSyncAvailable( ) {
		return syncAvailable;
	}

	public boolean isSmsecAvailable( ) {
		return smsecAvailable;
	}

	public boolean isLockDeviceWithCurrentCodeAvailable( ) {
		return lockDeviceWithCurrentCodeAvailable;
	}

	public boolean isResetCurrentLockCodeAvailable( ) {
		return resetCurrentLockCodeAvailable;
	}

	public boolean isRemoveLockCodeAvailable( ) {
		return removeLockCodeAvailable;
	}

	public boolean isDeviceLocationAvailable( ) {
		return deviceLocationAvailable;
	}

	public boolean isRequestDeviceLocationAvailable( ) {
		return requestDeviceLocationAvailable;
	}

	public boolean isWipeAvailable( ) {
		return wipeAvailable;
	}

	public List<DeviceProperty> getCustomDeviceProperties( ) {
		return customDeviceProperties;
	}

	public List<DeviceProperty> getClientDeviceProperties( ) {
		return clientDeviceProperties;
	}

	public List<DeviceProperty> getServerDeviceProperties( ) {
		return serverDeviceProperties;
	}

	public boolean isNewProperty( ) {
		return newProperty;
	}

	public ComplianceCriteriaSet getActiveComplianceSet( ) {
		// Starts from the device's persisted group and is replaced only if an unsaved group id was
		// chosen. The compliance set shown then matches the current form selection.
		DeviceGroup tmpDevGrp = device.getDeviceGroup( );
		if ( tmpDeviceGroupId != null ) {
			try {
				tmpDevGrp = deviceGroupService.get( tmpDeviceGroupId );
			} catch ( ObjectNotFoundException e ) {
				// Every lookup failure has the same outcome: a generic error message, a log entry
				// and a null result. Callers must cope with null.
				Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR );
				logger.error( "could not get device group", e );
				return null;
			} catch ( PersistenceOperationException e ) {
				Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR );
				logger.error( "database error", e );
				return null;
			} catch ( ConcurrentModificationException e ) {
				Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR );
				logger.error( "concurrency issue", e );
				return null;
			} catch ( NonUniqueException e ) {
				Utilities.addGlobalMessageToContext( "error_occurred", "error_occurred",
						FacesMessage.SEVERITY_ERROR );
				logger.error( "non unique result", e );
				return null;
			}
		}
		// equals is called on the constants, so a null owner falls through to the final null
		// instead of throwing. Corporate and employee devices use different criteria sets from the
		// same group.
		if ( DeviceOwner.corporate.equals( device.getDeviceOwner( ) ) ) {
			return tmpDevGrp.getCorporateComplianceCriteriaSet( );
		} else if ( DeviceOwner.employee.equals( device.getDeviceOwner( ) ) ) {
			return tmpDevGrp.getEmployeeComplianceCriteriaSet( );
		} else {
			return null;
		}
	}

	/**
	 * Checks bit 1 of the app management flag (remove app with MDM profile).
	 */
	public boolean isRemoveAppWithMDMProfile( Integer managementFlag ) {
		// A missing flag counts as "not set" for this check.
		if ( managementFlag == null ) {
			return false;
		}
		// Tests the lowest bit (value 1). Example: flag 5 (binary 101) gives true, flag 4 (binary
		// 100) gives false.
		return 1 == ( managementFlag.intValue( ) & 1 );
	}

	/**
	 * Checks bit 4 of the app management flag (prevent app data backup).
	 */
	public boolean isAppDataPreventFromBackup( Integer managementFlag ) {
		// A missing flag counts as "not set" for this check.
		if ( managementFlag == null ) {
			return false;
		}
		// Tests the bit with value 4. Example: flag 5 (binary 101) and flag 4 give true, flag 3
		// (binary 011) gives false.
		return 4 == ( managementFlag.intValue( ) & 4 );
	}

	public boolean isShowDeleteDialog( ) {
		return showDeleteDialog;
	}

	public boolean isShowEnrollDialog( ) {
		return showEnrollDialog;
	}

	public boolean isShowNetworkAccessControlDialog( ) {
		return showNetworkAccessControlDialog;
	}

	public DeviceProperty getTmpCustomProp( ) {
		return tmpCustomProp;
	}

	public boolean isShowCustomPropertyDialog( ) {
		return showCustomPropertyDialog;
	}

	public boolean isShowCustomPropertyDeleteDialog( ) {
		return showCustomPropertyDeleteDialog;
	}

	public List<SelectItem> getSelectableNetworkAccessControlModes( ) {
		return selectableNetworkAccessControlModes;
	}

	public NACState getSelectedNetworkAccessControlMode( ) {
		return selectedNetworkAccessControlMode;
	}

	public boolean isShowEasStateDialog( ) {
		return showEasStateDialog;
	}

	public boolean isShowSmeStateDialog( ) {
		return showSmeStateDialog;
	}

	public List<SelectItem> getSelectableEasModes( ) {
		return selectableEasModes;
	}

	public List<SelectItem> getSelectableSmeModes( ) {
		return selectableSmeModes;
	}

	public EASState getSelectedEasMode( ) {
		return selectedEasMode;
	}

	public SMEState getSelectedSmeMode( ) {
		return selectedSmeMode;
	}

	public boolean isRequestAirPlayMirroringAvailable( ) {
		return requestAirPlayMirroringAvailable;
	}

	public boolean isEasAvailable( ) {
		return easAvailable;
	}

	public boolean isAdvancedLicenseAvailable( ) {
		return advancedLicenseAvailable;
	}

	public boolean isNacAvailable( ) {
		return nacAvailable;
	}

	public boolean isIos7Device( ) {
		return ios7Device;
	}

	public String getSmeProfileName( ) {
		return smeProfileName;
	}

	public String getLdapSearchParamLastName( ) {
		return ldapSearchParamLastName;
	}

	public String getLdapSearchParamFirstName( ) {
		return ldapSearchParamFirstName;
	}

	public String getLdapSearchParamEmailAddress( ) {
		return ldapSearchParamEmailAddress;
	}

	public List<InternalUser> getSelectableInternalLdapUsers( ) {
		return selectableInternalLdapUsers;
	}

	public List<LdapLookupResult> getSelectableExternalLdapUsers( ) {
		return selectableExternalLdapUsers;
	}

	public List<SelectItem> getSelectableLdapEmails( ) {
		return selectableLdapEmails;
	}

	public List<SelectItem> getSelectableLdapUsers( ) {
		return selectableLdapUsers;
	}

	public String getSelectedLdapEmail( ) {
		return selectedLdapEmail;
	}

	public String getSelectedLdapUser( ) {
		return selectedLdapUser;
	}

}
