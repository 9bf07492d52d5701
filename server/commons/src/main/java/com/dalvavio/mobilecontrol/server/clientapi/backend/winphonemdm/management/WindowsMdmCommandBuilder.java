package com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.management;

import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.WindowsMdmState;
import com.dalvavio.mobilecontrol.server.clientapi.backend.winphonemdm.WindowsMdmUtilities;
import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.device.DevicePropertyType;
import com.dalvavio.mobilecontrol.server.commons.device.ManagedState;
import com.dalvavio.mobilecontrol.server.commons.device.installedcertificate.InstalledCertificate;
import com.dalvavio.mobilecontrol.server.commons.device.installedprofile.InstalledProfile;
import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppRevision;
import com.dalvavio.mobilecontrol.server.commons.managedobject.app.AppType;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.AppRestrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.EasAccount;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Imap;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.PasswordPolicy;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Restrictions;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.RootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Scep;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.Wifi;
import com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.WindowsConfig;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.cdi.producer.x509.CertInfo;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionType;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommandParameter;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.IdGenerator;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.AbstractCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Add;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Atomic;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Data;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Delete;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Exec;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Get;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.ItemizedCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Meta;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Replace;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Sequence;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncBody;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncML;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Target;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.logging.Logger;

/**
 * Stateless bean that fills a SyncML response body with OMA-DM commands. Most commands are
 * recorded in the WindowsMdmState command map under their command id as text, next to the
 * OmaDmCommand they came from. Most ids come from the params' IdGenerator. Some queries and app
 * commands use fixed ids instead (2 to 7, 9 to 21), and the same fixed id is reused wherever that
 * query is repeated.
 */
@Stateless
@Interceptors(DebugMethodCallInterceptor.class)
public class WindowsMdmCommandBuilder
{
	private static final Logger LOGGER = Logger.getLogger(WindowsMdmCommandBuilder.class);

	// 29 days in milliseconds
	private static final Long PFN_AGE_IN_DAYS = 2505600000L;

	@Inject
	private MdmSystemConfiguration mdmSystemConfiguration;

	/**
	 * Policy nodes read back in one Get on WP81 and Win10 non-phone devices. The list order
	 * becomes the item order.
	 */
	public final static List<String> POLICY_MANAGER_TARGETS_WP81 = Collections.unmodifiableList(
			Arrays.asList("./Vendor/MSFT/PolicyManager/Device/AboveLock?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Accounts?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/ApplicationManagement?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Browser?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Camera?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Connectivity?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/DeviceLock?list=StructData",
					"./Vendor/MSFT/PolicyManager/My/DeviceLock?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Experience?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Search?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Security?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/System?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/WiFi?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Settings?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Security/RequireDeviceEncryption"));

	/**
	 * Same as the WP81 list except that it starts with Policy/Result/DeviceLock and leaves out
	 * PolicyManager/Device/DeviceLock.
	 */
	public final static List<String> POLICY_MANAGER_TARGETS_WM10 = Collections.unmodifiableList(
			Arrays.asList("./Device/Vendor/MSFT/Policy/Result/DeviceLock?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/AboveLock?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Accounts?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/ApplicationManagement?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Browser?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Camera?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Connectivity?list=StructData",
					"./Vendor/MSFT/PolicyManager/My/DeviceLock?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Experience?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Search?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Security?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/System?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/WiFi?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Settings?list=StructData",
					"./Vendor/MSFT/PolicyManager/Device/Security/RequireDeviceEncryption"));

	/**
	 * Create all necessary commands for an install_profile transaction.
	 *
	 * @param response           the response to add commands to
	 * @param device             the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return true, if commands were created, otherwise false (could happen with null-commands)
	 */
	public boolean createApplyProfileCommands(SyncML response, Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		boolean commandsCreated = false;

		// With no config to apply, nothing is added to the body, not even the status queries.
		if (windowsMdmParams.getWindowsConfigToApply() == null)
		{
			LOGGER.info("no profile to apply for device \"" + device + "\", skipping");
			return false;
		}

		SyncBody respBody = response.getSyncBody();

		// All builders run before anything is added to the body. Command ids are therefore drawn
		// in builder order: passcode, restrictions, certificates, app restrictions, Exchange,
		// Wifi, SCEP, IMAP. The body receives them in another order, with SCEP before Exchange and
		// app restrictions after Wifi, so ids in the body are not ascending.
		Sequence passcodeCommands = createPasscodePolicyCommands(device, windowsMdmState, windowsMdmParams);
		Sequence restrictionCommands = createRestrictionPolicyCommands(device, windowsMdmState, windowsMdmParams);
		Sequence installCertificateCommands = createCertificatePolicyCommands(device, windowsMdmState, windowsMdmParams);
		List<AbstractCommand> appRestrictionCommands = createAppRestrictionsPolicyCommands(device, windowsMdmState, windowsMdmParams);
		List<AbstractCommand> exchangeAccountCommands = createExchangePolicyCommands(device, windowsMdmState, windowsMdmParams);
		List<AbstractCommand> wifiCommands = createWifiPolicyCommands(device, windowsMdmState, windowsMdmParams);
		List<AbstractCommand> scepCommands = createScepPolicyCommands(device, windowsMdmState, windowsMdmParams);
		List<AbstractCommand> imapCommands = createImapPolicyCommands(device, windowsMdmState, windowsMdmParams);

		if (passcodeCommands != null)
		{
			respBody.addCommand(passcodeCommands);
			// Stores the passcode Sequence's id as a server property under a fixed name. The
			// remove path uses the separate name "Remove passcode sequence command id".
			device.setPropertyNumber("Install passcode sequence command id", passcodeCommands.getCmdID(), DevicePropertyType.server);
			commandsCreated = true;
		}

		if (restrictionCommands != null)
		{
			respBody.addCommand(restrictionCommands);
			commandsCreated = true;
		}

		if (installCertificateCommands != null)
		{
			respBody.addCommand(installCertificateCommands);
			commandsCreated = true;
		}

		for (AbstractCommand scepCommand : scepCommands)
		{
			respBody.addCommand(scepCommand);
			commandsCreated = true;
		}

		for (AbstractCommand exchangeCommands : exchangeAccountCommands)
		{
			respBody.addCommand(exchangeCommands);
			commandsCreated = true;
		}

		for (AbstractCommand wifiCommand : wifiCommands)
		{
			respBody.addCommand(wifiCommand);
			commandsCreated = true;
		}

		for (AbstractCommand appRestrictionCommand : appRestrictionCommands)
		{
			respBody.addCommand(appRestrictionCommand);
			commandsCreated = true;
		}

		for (AbstractCommand imapCommand : imapCommands)
		{
			respBody.addCommand(imapCommand);
			commandsCreated = true;
		}

		// re-query accounts, device lock, storage and certificates after applying the profile
		createImportantCommands(respBody, windowsMdmParams.getOsVersion(), windowsMdmParams.getCmdIdGen());

		// True only if at least one policy command was added. The status queries from
		// createImportantCommands are added in every case and do not count.
		return commandsCreated;
	}

	/**
	 * Create commands for the passcode policy.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return  the sequence of passcode commands from the new policy, or null, if the passcode policy was not defined by the new policy or if the old
	 *          policy and new policy are the same
	 */
	protected Sequence createPasscodePolicyCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		PasswordPolicy payload = windowsMdmParams.getWindowsConfigToApply().getPasswordPolicy();
		if (payload != null)
		{
			if (windowsMdmParams.getWindowsConfigToRemove() != null)
			{
				// check whether the passcode policy is different from the policy to be removed. If not, skip it.
				if (payload.equals(windowsMdmParams.getWindowsConfigToRemove().getPasswordPolicy()))
				{
					LOGGER.info("passcode policy is the same as in the old policy, skipping configuration");
					return null;
				}
			}

			Sequence sequence = new Sequence(windowsMdmParams.getCmdIdGen().next());

			List<OmaDmCommand> omaDmCommands = payload.toOmaDmCommands(device);
			for (OmaDmCommand omaDmCommand : omaDmCommands)
			{
				OmaDmCommandParameter[] params = omaDmCommand.getParameter();
				Replace replace = new Replace(windowsMdmParams.getCmdIdGen().next());
				Item item = new Item();
				Meta meta = new Meta();
				// Only the first parameter of each passcode command is sent and further ones are
				// ignored. An empty parameter array throws ArrayIndexOutOfBoundsException.
				meta.setFormat(params[0].getFormat());
				item.setMeta(meta);
				item.setTarget(new Target(params[0].getNode()));
				item.setData(new Data(params[0].getValue()));
				replace.addItem(item);
				sequence.addCommand(replace);

				// The key is the Replace's command id as text. This pairs each sent command with
				// its source OmaDmCommand.
				windowsMdmState.getCommandMap().put(replace.getCmdID().toString(), omaDmCommand);
			}

			// A payload that produced no commands returns null rather than an empty Sequence, even
			// though an id was already drawn for it.
			if (sequence.getCommandCount() > 0)
			{
				return sequence;
			}
		}

		return null;
	}

	/**
	 * Create commands for the restrictions policy.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return  the sequence of restriction commands from the new policy, or null, if the restrictions policy was not defined by the new policy or if
	 *          the old policy and new policy are the same, or if either:
	 *              storage card restriction should be applied to the device but it anyhow does not support sdcard
	 *          or:
	 *              storage card restriction should be applied to the device but it is already set
	 */
	protected Sequence createRestrictionPolicyCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		Restrictions payload = windowsMdmParams.getWindowsConfigToApply().getRestrictions();
		if (payload != null)
		{
			if (windowsMdmParams.getWindowsConfigToRemove() != null)
			{
				// check whether the restrictions policy is different from the policy to be removed. If not, skip it.
				if (payload.equals(windowsMdmParams.getWindowsConfigToRemove().getRestrictions()))
				{
					LOGGER.info("restrictions payload is the same as in the old policy, skipping configuration");
					return null;
				}
			}

			Sequence sequence = new Sequence(windowsMdmParams.getCmdIdGen().next());

			List<OmaDmCommand> omaDmCommands = payload.toOmaDmCommands(device);
			for (OmaDmCommand omaDmCommand : omaDmCommands)
			{
				OmaDmCommandParameter[] params = omaDmCommand.getParameter();

				// Restriction commands must carry exactly one parameter. Commands with zero or
				// several parameters are logged and dropped rather than partly sent.
				if (params.length != 1)
				{
					LOGGER.warn("found command with " + params.length + " parameters. Skipping this because it must be exactly one param for command \"" +
					            omaDmCommand + "\"");
					continue;
				}

				String locUri = params[0].getNode();
				String newValue = params[0].getValue();

				// the storage restriction is only checked on versions before WP81.

				// for a Windows Phone the following has to be checked:
				// - does the WM device support memory cards?
				// - if so: is the "disabled" value already set to what the setting forces?
				// if any of these values are not met, the storage restriction shall not be applied

				if (!WindowsMdmUtilities.isWinPhone81OrHigher(windowsMdmParams.getOsVersion()) && locUri.equals("./Vendor/MSFT/Storage/Disable"))
				{
					// Storage states: a null status sets neither flag; "unavailable" skips the
					// restriction; "disabled" sets the disabled flag; any other status leaves it
					// false. The Replace is skipped when the requested value equals the current
					// disabled flag. For example, status "disabled" with value "true" is skipped,
					// status "enabled" with value "true" sends a Replace, and a missing status
					// with value "false" is skipped.
					boolean storageCardDisabled = false;
					boolean storageCardUnavailable = false;

					// check whether the device has a storage card and if so, whether it is already "disabled".
					String storageCardStatus = device.getPropertyValue("Storage card status");
					if (storageCardStatus == null)
					{
						LOGGER.warn("could not find property \"Storage card status\" for device \"" + device + "\"");
					}
					else
					{
						storageCardUnavailable = storageCardStatus.equals("unavailable");

						if (!storageCardUnavailable)
						{
							storageCardDisabled = storageCardStatus.equals("disabled");
						}
					}

					if (storageCardUnavailable)
					{
						LOGGER.debug("skipping storage restriction because the device does not support sdcards");
						continue;
					}
					// Boolean.valueOf treats only "true" (any case) as true. Any other text, or
					// null, counts as false.
					if (Boolean.valueOf(newValue).equals(storageCardDisabled))
					{
						LOGGER.debug("skipping storage restriction because the restriction value (" + storageCardDisabled + ") is already set on the " +
						             "device");
						continue;
					}
				}

				Replace replace = new Replace(windowsMdmParams.getCmdIdGen().next());
				Item item = new Item();
				Meta meta = new Meta();
				meta.setFormat(params[0].getFormat());
				item.setMeta(meta);
				item.setTarget(new Target(locUri));
				item.setData(new Data(newValue));
				replace.addItem(item);
				sequence.addCommand(replace);

				windowsMdmState.getCommandMap().put(replace.getCmdID().toString(), omaDmCommand);
			}

			// An empty Sequence is returned as null, for example when the only restriction was the
			// skipped storage setting. The id drawn for it is not reused.
			if (sequence.getCommandCount() > 0)
			{
				return sequence;
			}
		}

		return null;
	}

	/**
	 * Create commands for a certificate policy.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return a sequence of commands for handling a certificate policy. For the certificates which are part of the new policy but not already
	 * installed, add commands will be created; for fingerprints marked for removal, delete commands will be created. Returns null if nothing to do
	 **/
	protected Sequence createCertificatePolicyCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		// store the hashes of the installed certificates on the device in a Set
		// this allows an O(1) lookup to determine whether a hash is already installed.
		Set<String> installedCertificateHashes = new HashSet<>();

		// The SHA-1 thumbprints of the installed certificates are compared with getCertificateHash
		// by exact string equality. Both must use the same text form.
		Set<InstalledCertificate> installedCertificates = device.getInstalledCertificates();

		for (InstalledCertificate installedCertificate : installedCertificates)
		{
			installedCertificateHashes.add(DigestUtils.sha1Hex(Base64.decodeBase64(installedCertificate.getX509Data())));
		}

		// create a new Sequence which will contain all certificate-related commands
		Sequence sequence = new Sequence(windowsMdmParams.getCmdIdGen().next());

		// look for add'able certs
		List<RootCertificate> rootCertificatesToApply = windowsMdmParams.getWindowsConfigToApply().getRootCertificates();

		// stays empty, so no certificates are removed here
		Set<String> fingerprintsToRemove = new HashSet<>();

		if (rootCertificatesToApply != null)
		{
			for (RootCertificate payload : rootCertificatesToApply)
			{
				fingerprintsToRemove.remove(payload.getCertificateHash());

				// create the Add commands for the certificate
				List<OmaDmCommand> omaDmCommands = payload.toOmaDmCommands(device);

				// is the certificate which should be added already installed on the device?
				// if yes, don't go on with adding it.
				if (installedCertificateHashes.contains(payload.getCertificateHash()))
				{
					LOGGER.debug("root certificate with SHA1-1 fingerprint \"" + payload.getCertificateHash() + "\" is already installed on the device");
					continue;
				}

				// at this point we know: the certificate should be installed to the new device and is currently NOT installed on the device

				for (OmaDmCommand omaDmCommand : omaDmCommands)
				{
					final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

					// Add command
					Add add = new Add(windowsMdmParams.getCmdIdGen().next());

					for (OmaDmCommandParameter omaDmCommandParameter : params)
					{
						Item item = new Item();
						Meta meta = new Meta();
						item.setMeta(meta);
						item.setTarget(new Target(omaDmCommandParameter.getNode()));
						meta.setFormat(omaDmCommandParameter.getFormat());

						String dataContent = omaDmCommandParameter.getValue();

						// A null or empty value gives an item without a Data element.
						if (dataContent != null && dataContent.length() > 0)
						{
							item.setData(new Data(dataContent));
						}
						add.addItem(item);
					}

					// add add command to sequence
					sequence.addCommand(add);

					// One Add per OmaDmCommand, with one Item per parameter. The map key is the
					// Add's id.
					windowsMdmState.getCommandMap().put(add.getCmdID().toString(), omaDmCommand);
				}
			}
		}

		// delete certs
		for (String fingerPrint : fingerprintsToRemove)
		{
			final String locUri = windowsMdmParams.getCertificateHashToNode().get(fingerPrint);
			if (locUri == null)
			{
				LOGGER.warn("Could not find node for certificate \"" + fingerPrint + "\"");
				continue;
			}

			Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());

			delete.addItem(new Item(new Target(locUri)));

			OmaDmCommand omaDmCmd = new OmaDmCommand();

			OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
			params[0] = new OmaDmCommandParameter();
			params[0].setNode(locUri);
			params[0].setType("Delete");

			omaDmCmd.setParameter(params);

			sequence.addCommand(delete);

			windowsMdmState.getCommandMap().put(delete.getCmdID().toString(), omaDmCmd);
		}

		if (sequence.getCommandCount() > 0)
		{
			return sequence;
		}

		return null;
	}

	/**
	 * Create commands for the app restrictions policy. If the winphone system version is lower than WP81, this will return an empty list.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return  a list containing the restriction sequence.
	 */
	protected List<AbstractCommand> createAppRestrictionsPolicyCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		// Before WP81 no app restriction commands are produced at all.
		if (!WindowsMdmUtilities.isWinPhone81OrHigher(windowsMdmParams.getOsVersion()))
		{
			// app restrictions are only created for WP81 or higher
			return new ArrayList<>();
		}

		List<AbstractCommand> policySequences = new ArrayList<>();

		AppRestrictions payload = windowsMdmParams.getWindowsConfigToApply().getAppRestrictions();
		if (payload != null)
		{
			if (windowsMdmParams.getWindowsConfigToRemove() != null)
			{
				// check whether the app restriction is different from the restriction to be removed. If not, skip it.
				if (payload.equals(windowsMdmParams.getWindowsConfigToRemove().getAppRestrictions()))
				{
					LOGGER.info("app restrictions ares the same as in the old policy, skipping configuration");
					return new ArrayList<>();
				}
			}

			// One Atomic holds all app restriction Replaces. It is added to the result even when
			// toOmaDmCommands yields nothing.
			Atomic container = new Atomic(windowsMdmParams.getCmdIdGen().next());

			List<OmaDmCommand> omaDmCommands = payload.toOmaDmCommands(device);

			for (OmaDmCommand omaDmCommand : omaDmCommands)
			{
				OmaDmCommandParameter[] params = omaDmCommand.getParameter();
				Replace replace = new Replace(windowsMdmParams.getCmdIdGen().next());
				Item item = new Item();
				Meta meta = new Meta();
				meta.setFormat(params[0].getFormat());
				// Each Replace carries type "text/plain" in addition to the parameter's format.
				meta.setType("text/plain");
				item.setMeta(meta);
				item.setTarget(new Target(params[0].getNode()));
				item.setData(new Data(params[0].getValue()));
				replace.addItem(item);
				container.addCommand(replace);

				windowsMdmState.getCommandMap().put(replace.getCmdID().toString(), omaDmCommand);
			}

			policySequences.add(container);
		}

		return policySequences;
	}

	/**
	 * Create commands for WinPhone Exchange accounts. If an exchange account exists, commands are created accordingly to change the account.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return  a new list of sequences, containing all eas accounts configured in the new policy.
	 *          If an account with the GUID from the new policy already exists on the device, those
	 *          sequences will contain commands to change differing values.
	 */
	protected List<AbstractCommand> createExchangePolicyCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		List<AbstractCommand> policySequences = new ArrayList<>();

		List<EasAccount> accounts = windowsMdmParams.getWindowsConfigToApply().getEasAccounts();

		// GUIDs contained within this set afterwards will be deleted.
		final Set<String> easGuidsToRemove = new HashSet<>();

		if (accounts != null)
		{
			for (EasAccount easAccount : accounts)
			{
				easGuidsToRemove.remove(easAccount.getPayloadUUID());

				Atomic accountContainer = new Atomic(windowsMdmParams.getCmdIdGen().next());

				List<OmaDmCommand> omaDmCommands = easAccount.toOmaDmCommands(device);

				// An account counts as existing only when its payload UUID is in the device's
				// reported EAS account list. A null list sends every account down the create path.
				if (windowsMdmParams.getDeviceEASAccounts() != null &&
				    windowsMdmParams.getDeviceEASAccounts().contains(easAccount.getPayloadUUID()))
				{
					LOGGER.debug("EAS account \"" + easAccount.getPayloadUUID() + "\" already exists on device; generating update commands");

					for (OmaDmCommand omaDmCommand : omaDmCommands)
					{
						final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

						// Replace command
						ItemizedCommand command = null;

						for (OmaDmCommandParameter param : params)
						{
							// Values are compared only when the ActiveSync account query answered
							// with status "200". Otherwise no Replace is built, and an existing
							// account gets no update commands at all. Result items that are
							// user-configured items are never overwritten, and values that already
							// match are left alone.
							if (windowsMdmParams.getStatusForEasAccounts() != null &&
							    Integer.toString(200)
								    .equals(windowsMdmParams.getStatusForEasAccounts().getData().getContent()))
							{
								for (Item itemResult : windowsMdmParams.getResultItemsForEasAccounts())
								{
									if (itemResult.getSource().getLocURI().equals(param.getNode()) &&
									    !WindowsMdmUtilities.isUserConfiguredItems(itemResult.getSource().getLocURI()) &&
									    !param.getValue().equals(itemResult.getData().getContent()))
									{
										// passwords are not replaced
										if (param.getNode().endsWith("/Password"))
										{
											command = null;
											continue;
										}

										command = new Replace(windowsMdmParams.getCmdIdGen().next());
										Item item = new Item();
										Meta meta = new Meta();
										item.setMeta(meta);
										item.setTarget(new Target(param.getNode()));
										meta.setFormat(param.getFormat());

										String dataContent = param.getValue();

										if (dataContent != null && dataContent.length() > 0)
										{
											item.setData(new Data(param.getValue()));
										}
										command.addItem(item);
									}
								}
							}
						}

						// Each OmaDmCommand yields at most one Replace. Only the last one built in
						// the loop above is kept. A later differing "/Password" node resets
						// command to null, which drops any Replace built before it for the same
						// OmaDmCommand.
						if (command != null)
						{
							accountContainer.addCommand(command);

							windowsMdmState.getCommandMap().put(command.getCmdID().toString(), omaDmCommand);
						}
					}
				}
				else // account does not exist on device
				{
					LOGGER.debug("EAS account \"" + easAccount.getPayloadUUID() + "\" does not exist on device; generating create commands");

					for (OmaDmCommand omaDmCommand : omaDmCommands)
					{
						final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

						// Add or Replace command, depending on the type in the param
						for (OmaDmCommandParameter param : params)
						{
							AbstractCommand command;

							if ("Add".equalsIgnoreCase(param.getType()))
							{
								command = new Add(windowsMdmParams.getCmdIdGen().next());
							}
							else
							{
								command = new Replace(windowsMdmParams.getCmdIdGen().next());
							}

							// The chosen command name is written back into the parameter, so the
							// stored OmaDmCommand records what was actually sent. Any type other
							// than "Add" (in any case) becomes Replace.
							param.setType(((ItemizedCommand) command).getCommandName());

							Item item = new Item();
							Meta meta = new Meta();
							item.setMeta(meta);
							item.setTarget(new Target(param.getNode()));
							meta.setFormat(param.getFormat());

							String dataContent = param.getValue();

							if (dataContent != null && dataContent.length() > 0)
							{
								item.setData(new Data(dataContent));
							}

							// do not store the passwords into OmaDmState
							if (param.getNode().endsWith("/Password"))
							{
								// Masking happens only after the Data element was built from the
								// real value. The device still receives the password, while the
								// OmaDmCommand kept in the command map holds "*****". Moving the
								// mask above the Data creation would send the mask instead.
								param.setValue("*****");
							}

							((ItemizedCommand) command).addItem(item);

							accountContainer.addCommand(command);

							windowsMdmState.getCommandMap().put(((ItemizedCommand) command).getCmdID().toString(), omaDmCommand);
						}
					}
				}

				// An account with nothing to send adds no Atomic, for example an existing account
				// whose values all match. The id drawn for it is not reused.
				if (accountContainer.getCommandCount() > 0)
				{
					policySequences.add(accountContainer);
				}
			}
		}

		for (String guid : easGuidsToRemove)
		{
			String node = "./Vendor/MSFT/ActiveSync/Accounts/%7B" + guid + "%7D";

			Delete command = new Delete(windowsMdmParams.getCmdIdGen().next());
			Item item = new Item();
			item.setTarget(new Target(node));
			command.addItem(item);

			OmaDmCommand omaDmCmd = new OmaDmCommand();

			OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
			params[0] = new OmaDmCommandParameter();
			params[0].setNode(node);
			params[0].setType("Delete");

			omaDmCmd.setParameter(params);

			policySequences.add(command);

			windowsMdmState.getCommandMap().put(command.getCmdID().toString(), omaDmCmd);
		}

		return policySequences;
	}

	/**
	 * Create commands for WinPhone Wifi accounts. A Wifi which is already on the device but changed is deleted first and then written again with
	 * Replace commands. Wifis which are on the device but not in the new config are deleted.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return  a new list of sequences, containing all Wifi accounts configured in the new policy.
	 */
	protected List<AbstractCommand> createWifiPolicyCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		// create no commands if not WP81 or higher

		if (!WindowsMdmUtilities.isWinPhone81OrHigher(windowsMdmParams.getOsVersion()))
		{
			// Before WP81 no Wifi commands are produced, neither writes nor deletes.
			return new ArrayList<>();
		}

		List<AbstractCommand> policySequences = new ArrayList<>();

		List<Wifi> wifis = windowsMdmParams.getWindowsConfigToApply().getWifis();

		final Map<String, Wifi> wifisToRemove = new HashMap<>();

		if (wifis != null)
		{
			for (Wifi wifi : wifis)
			{
				// skip wifis which are already on the device unchanged
				Wifi onPhone = wifisToRemove.get(wifi.getWlanProfile().getName());
				if (onPhone != null && wifi.equals(onPhone))
				{
					wifisToRemove.remove(wifi.getWlanProfile().getName());
					continue;
				}

				Atomic accountContainer = new Atomic(windowsMdmParams.getCmdIdGen().next());

				if (onPhone != null)
				{
					List<OmaDmCommand> removeCommands = wifi.toOmaDmRemoveCommands(device);
					for (OmaDmCommand removeCommand : removeCommands)
					{
						Delete deleteCommand = new Delete(windowsMdmParams.getCmdIdGen().next());
						//TODO: do not delete wifi on phone if it is only changed
						for (OmaDmCommandParameter omaDmCommandParameter : removeCommand.getParameter())
						{
							Item item = new Item();
							item.setTarget(new Target(omaDmCommandParameter.getNode()));
							deleteCommand.addItem(item);
						}
						accountContainer.addCommand(deleteCommand);
						windowsMdmState.getCommandMap().put(deleteCommand.getCmdID().toString(), removeCommand);
					}
				}

				List<OmaDmCommand> omaDmCommands = wifi.toOmaDmCommands(device);

				for (OmaDmCommand omaDmCommand : omaDmCommands)
				{
					final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

					for (OmaDmCommandParameter param : params)
					{
						// Every Wifi parameter becomes its own Replace, never an Add. Data is set
						// even when the value is null.
						ItemizedCommand command = new Replace(windowsMdmParams.getCmdIdGen().next());
						Item item = new Item();
						Meta meta = new Meta();
						item.setMeta(meta);
						item.setTarget(new Target(param.getNode()));
						meta.setFormat(param.getFormat());
						item.setData(new Data(param.getValue()));
						command.addItem(item);

						accountContainer.addCommand(command);

						windowsMdmState.getCommandMap().put(command.getCmdID().toString(), omaDmCommand);
					}
				}

				// A Wifi whose commands came out empty adds no Atomic.
				if (accountContainer.getCommandCount() > 0)
				{
					policySequences.add(accountContainer);
				}
			}
		}

		// accounts, which are on the device but not sent through the configuration, are removed
		for (Wifi toRemove : wifisToRemove.values())
		{
			List<OmaDmCommand> removeCommands = toRemove.toOmaDmRemoveCommands(device);
			for (OmaDmCommand removeCommand : removeCommands)
			{
				Delete deleteCommand = new Delete(windowsMdmParams.getCmdIdGen().next());
				for (OmaDmCommandParameter omaDmCommandParameter : removeCommand.getParameter())
				{
					Item item = new Item();
					item.setTarget(new Target(omaDmCommandParameter.getNode()));
					deleteCommand.addItem(item);
				}
				policySequences.add(deleteCommand);
				windowsMdmState.getCommandMap().put(deleteCommand.getCmdID().toString(), removeCommand);
			}
		}

		return policySequences;
	}

	/**
	 * Create commands for WinPhone SCEP profiles. A SCEP profile which is already on the device but changed is deleted first and then created again.
	 * SCEP profiles which are on the device but not in the new config are deleted.
	 *
	 * @param device           the device object
	 * @param windowsMdmState  bean to store commands
	 * @param windowsMdmParams other data for creating commands
	 * @return a new list of sequences, containing all SCEP payloads configured in the new policy.
	 */
	protected List<AbstractCommand> createScepPolicyCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		// create no commands if not WP81 or higher

		if (!WindowsMdmUtilities.isWinPhone81OrHigher(windowsMdmParams.getOsVersion()))
		{
			// Before WP81 no SCEP commands are produced, neither writes nor deletes.
			return new ArrayList<>();
		}

		List<AbstractCommand> policySequences = new ArrayList<>();

		List<Scep> sceps = windowsMdmParams.getWindowsConfigToApply().getSceps();

		final Map<String, Scep> scepsToRemove = new HashMap<>();

		if (sceps != null)
		{
			for (Scep scep : sceps)
			{
				Scep onPhone = scepsToRemove.get(scep.getPayloadUUID());
				if (onPhone != null)
				{
					// if all predictable properties are equal (the node ID is left out), skip this payload.
					if (onPhone.getPayloadUUID().equals(scep.getPayloadUUID()) &&
					    onPhone.getCaThumbprint().equals(scep.getCaThumbprint()) &&
					    onPhone.getHashAlgorithm().equals(scep.getHashAlgorithm()) &&
					    onPhone.getKeyLength() == scep.getKeyLength() &&
					    onPhone.getKeyProtection() == scep.getKeyProtection() &&
					    onPhone.getKeyUsage() == scep.getKeyUsage() &&
					    onPhone.getRetryCount() == scep.getRetryCount() &&
					    onPhone.getRetryDelay() == scep.getRetryDelay() &&
					    onPhone.getServerURL().equals(scep.getServerURL()) &&
					    equalsScepSubjectAlternativeNames(onPhone, scep) &&
					    onPhone.getSubjectName().equals(scep.getSubjectName()))
					{
						scepsToRemove.remove(scep.getPayloadUUID());
						continue;
					}
				}

				Atomic accountContainer = new Atomic(windowsMdmParams.getCmdIdGen().next());

				if (onPhone != null)
				{
					List<OmaDmCommand> removeCommands = scep.toOmaDmRemoveCommands(device);
					for (OmaDmCommand removeCommand : removeCommands)
					{
						Delete deleteCommand = new Delete(windowsMdmParams.getCmdIdGen().next());
						for (OmaDmCommandParameter omaDmCommandParameter : removeCommand.getParameter())
						{
							Item item = new Item();
							item.setTarget(new Target(omaDmCommandParameter.getNode()));
							deleteCommand.addItem(item);
						}
						accountContainer.addCommand(deleteCommand);
						windowsMdmState.getCommandMap().put(deleteCommand.getCmdID().toString(), removeCommand);
					}
				}

				List<OmaDmCommand> omaDmCommands = scep.toOmaDmCommands(device);

				for (OmaDmCommand omaDmCommand : omaDmCommands)
				{
					final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

					for (OmaDmCommandParameter param : params)
					{
						AbstractCommand command;
						// Type matching is exact and case-sensitive: "exec", "add" or "replace".
						// Any other spelling is logged and that parameter is dropped.
						if (param.getType().equals("exec"))
						{
							command = new Exec(windowsMdmParams.getCmdIdGen().next());
						}
						else if (param.getType().equals("add"))
						{
							command = new Add(windowsMdmParams.getCmdIdGen().next());
						}
						else if (param.getType().equals("replace"))
						{
							command = new Replace(windowsMdmParams.getCmdIdGen().next());
						}
						else
						{
							LOGGER.error("encountered unexpected operation type " + param.getType() + " for SCEP policy creation");
							continue;
						}

						Item item = new Item();
						item.setTarget(new Target(param.getNode()));

						// for the exec command, no meta should be set.
						if (!(command instanceof Exec))
						{
							Meta meta = new Meta();
							meta.setFormat(param.getFormat());
							item.setMeta(meta);
						}

						// Only a null value leaves out Data; an empty string still gets a Data
						// element. This differs from the EAS and IMAP builders, which drop empty
						// values too.
						if (param.getValue() != null)
						{
							item.setData(new Data(param.getValue()));
						}

						((ItemizedCommand) command).addItem(item);

						accountContainer.addCommand(command);

						windowsMdmState.getCommandMap().put(((ItemizedCommand) command).getCmdID().toString(), omaDmCommand);
					}
				}

				if (accountContainer.getCommandCount() > 0)
				{
					policySequences.add(accountContainer);
				}
			}
		}

		// accounts, which are on the device but not sent through the configuration, are removed
		for (Scep toRemove : scepsToRemove.values())
		{
			List<OmaDmCommand> removeCommands = toRemove.toOmaDmRemoveCommands(device);
			for (OmaDmCommand removeCommand : removeCommands)
			{
				Delete deleteCommand = new Delete(windowsMdmParams.getCmdIdGen().next());
				for (OmaDmCommandParameter omaDmCommandParameter : removeCommand.getParameter())
				{
					Item item = new Item();
					item.setTarget(new Target(omaDmCommandParameter.getNode()));
					deleteCommand.addItem(item);
				}
				policySequences.add(deleteCommand);
				windowsMdmState.getCommandMap().put(deleteCommand.getCmdID().toString(), removeCommand);
			}
		}

		return policySequences;
	}

	/**
	 * Create commands for IMAP accounts. If an IMAP account exists on the device, commands are created accordingly to change the account.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return  a new list of sequences, containing all IMAP accounts configured in the new policy.
	 *          If an account with the GUID from the new policy already exists on the device, those
	 *          sequences will contain commands to change differing values.
	 */
	protected List<AbstractCommand> createImapPolicyCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		List<AbstractCommand> policySequences = new ArrayList<>();

		List<Imap> imaps = windowsMdmParams.getWindowsConfigToApply().getImaps();

		// GUIDs contained within this set afterwards will be deleted.
		Set<String> imapGuidsToRemove = new HashSet<>();

		if (imaps != null)
		{
			for (Imap imap : imaps)
			{
				imapGuidsToRemove.remove(imap.getPayloadUUID());

				Atomic accountContainer = new Atomic(windowsMdmParams.getCmdIdGen().next());

				List<OmaDmCommand> omaDmCommands = imap.toOmaDmCommands(device);

				// An IMAP account counts as existing only when its payload UUID is in the device's
				// reported IMAP account list. A null list sends every account down the create
				// path.
				if (windowsMdmParams.getDeviceImapAccounts() != null &&
				    windowsMdmParams.getDeviceImapAccounts().contains(imap.getPayloadUUID()))
				{
					LOGGER.debug("IMAP account \"" + imap.getPayloadUUID() + "\" already exists on device; generating update commands");

					for (OmaDmCommand omaDmCommand : omaDmCommands)
					{
						final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

						// Replace command
						ItemizedCommand command = null;

						for (OmaDmCommandParameter param : params)
						{
							// Values are compared only when the IMAP query answered with status
							// "200". Otherwise no Replace is built, and an existing account gets
							// no update commands. User-configured items and matching values are
							// left alone.
							if (windowsMdmParams.getStatusForImapAccounts() != null &&
							    Integer.toString(200)
									    .equals(windowsMdmParams.getStatusForImapAccounts().getData().getContent()))
							{
								for (Item itemResult : windowsMdmParams.getResultItemsForImapAccounts())
								{
									if (itemResult.getSource().getLocURI().equals(param.getNode()) &&
									    !WindowsMdmUtilities.isUserConfiguredItems(itemResult.getSource().getLocURI()) &&
									    !param.getValue().equals(itemResult.getData().getContent()))
									{
										// passwords are not replaced
										if (param.getNode().endsWith("/AUTHSECRET"))
										{
											command = null;
											continue;
										}

										command = new Replace(windowsMdmParams.getCmdIdGen().next());
										Item item = new Item();
										Meta meta = new Meta();
										item.setMeta(meta);
										item.setTarget(new Target(param.getNode()));
										meta.setFormat(param.getFormat());

										String dataContent = param.getValue();

										if (dataContent != null && dataContent.length() > 0)
										{
											item.setData(new Data(param.getValue()));
										}
										command.addItem(item);
									}
								}
							}
						}

						// Each OmaDmCommand yields at most one Replace. Only the last one built in
						// the loop above is kept. A later differing "/AUTHSECRET" node resets
						// command to null, which drops any Replace built before it for the same
						// OmaDmCommand.
						if (command != null)
						{
							accountContainer.addCommand(command);

							windowsMdmState.getCommandMap().put(command.getCmdID().toString(), omaDmCommand);
						}
					}
				}
				else // account does not exist on device
				{
					LOGGER.debug("IMAP account \"" + imap.getPayloadUUID() + "\" does not exist on device; generating create commands");

					for (OmaDmCommand omaDmCommand : omaDmCommands)
					{
						final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

						// Add or Replace command, depending on the type in the param
						for (OmaDmCommandParameter param : params)
						{
							AbstractCommand command;

							if ("Add".equalsIgnoreCase(param.getType()))
							{
								command = new Add(windowsMdmParams.getCmdIdGen().next());
							}
							else
							{
								command = new Replace(windowsMdmParams.getCmdIdGen().next());
							}

							// The chosen command name is written back into the parameter, so the
							// stored OmaDmCommand records what was actually sent. Any type other
							// than "Add" (in any case) becomes Replace.
							param.setType(((ItemizedCommand) command).getCommandName());

							Item item = new Item();
							Meta meta = new Meta();
							item.setMeta(meta);
							item.setTarget(new Target(param.getNode()));
							meta.setFormat(param.getFormat());

							String dataContent = param.getValue();

							if (dataContent != null && dataContent.length() > 0)
							{
								item.setData(new Data(dataContent));
							}

							// do not store the passwords into OmaDmState
							if (param.getNode().endsWith("/AUTHSECRET"))
							{
								// Masking happens only after the Data element was built from the
								// real secret. The device still receives it, while the
								// OmaDmCommand kept in the command map holds "*****". Moving the
								// mask above the Data creation would send the mask instead.
								param.setValue("*****");
							}

							((ItemizedCommand) command).addItem(item);

							accountContainer.addCommand(command);

							windowsMdmState.getCommandMap().put(((ItemizedCommand) command).getCmdID().toString(), omaDmCommand);
						}
					}
				}

				// An account with nothing to send adds no Atomic. The id drawn for it is not
				// reused.
				if (accountContainer.getCommandCount() > 0)
				{
					policySequences.add(accountContainer);
				}
			}
		}

		for (String guid : imapGuidsToRemove)
		{
			String node = "./Vendor/MSFT/EMAIL2//%7B" + guid + "%7D";

			Delete command = new Delete(windowsMdmParams.getCmdIdGen().next());
			Item item = new Item();
			item.setTarget(new Target(node));
			command.addItem(item);

			OmaDmCommand omaDmCmd = new OmaDmCommand();

			OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
			params[0] = new OmaDmCommandParameter();
			params[0].setNode(node);
			params[0].setType("Delete");

			omaDmCmd.setParameter(params);

			policySequences.add(command);

			windowsMdmState.getCommandMap().put(command.getCmdID().toString(), omaDmCmd);
		}

		return policySequences;
	}

	/**
	 * Create all necessary commands for a remove_profile transaction.
	 *
	 * @param response           the response to add commands to
	 * @param device             the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return true - if commands were created, otherwise false
	 */
	public boolean createRemoveProfileCommands(SyncML response, Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		boolean commandsCreated = false;

		// Every remove builder reads getWindowsConfigToRemove() without a null check. This check
		// is what makes that safe.
		if (windowsMdmParams.getWindowsConfigToRemove() == null)
		{
			LOGGER.info("no profile to remove for device \"" + device + "\", skipping");
			return false;
		}

		SyncBody respBody = response.getSyncBody();

		// As in the apply path, ids are drawn in builder order. The body order differs:
		// certificates come after the account types, and app restrictions come last.
		Atomic passcodeCommand = createPasscodePolicyRemoveCommand(device, windowsMdmState, windowsMdmParams);
		Atomic appRestrictionsCommand = createAppRestrictionsPolicyRemoveCommand(device, windowsMdmState, windowsMdmParams);
		Sequence restrictionCommand = createRestrictionsPolicyRemoveCommand(device, windowsMdmState, windowsMdmParams);
		Sequence removeCertificateCommands = createCertificatePolicyRemoveCommand(windowsMdmState, windowsMdmParams);
		List<AbstractCommand> exchangeAccountCommands = createExchangePolicyRemoveCommands(device, windowsMdmState, windowsMdmParams);
		List<AbstractCommand> wifiCommands = createWifiPolicyRemoveCommands(device, windowsMdmState, windowsMdmParams);
		List<AbstractCommand> scepCommands = createScepPolicyRemoveCommands(device, windowsMdmState, windowsMdmParams);
		List<AbstractCommand> imapCommands = createImapPolicyRemoveCommands(device, windowsMdmState, windowsMdmParams);

		if (passcodeCommand != null)
		{
			respBody.addCommand(passcodeCommand);
			// Recorded under a different property name from the install passcode Sequence id.
			device.setPropertyNumber("Remove passcode sequence command id", passcodeCommand.getCmdID(), DevicePropertyType.server);
			commandsCreated = true;
		}

		if (restrictionCommand != null)
		{
			respBody.addCommand(restrictionCommand);
			commandsCreated = true;
		}

		for (AbstractCommand exchangeCommands : exchangeAccountCommands)
		{
			respBody.addCommand(exchangeCommands);
			commandsCreated = true;
		}

		for (AbstractCommand wifiCommand : wifiCommands)
		{
			respBody.addCommand(wifiCommand);
			commandsCreated = true;
		}

		for (AbstractCommand scepCommand : scepCommands)
		{
			respBody.addCommand(scepCommand);
			commandsCreated = true;
		}

		for (AbstractCommand imapCommand : imapCommands)
		{
			respBody.addCommand(imapCommand);
			commandsCreated = true;
		}

		if (removeCertificateCommands != null)
		{
			respBody.addCommand(removeCertificateCommands);
			commandsCreated = true;
		}

		// app restrictions are reset last
		if (appRestrictionsCommand != null)
		{
			respBody.addCommand(appRestrictionsCommand);
			commandsCreated = true;
		}

		// re-query accounts, device lock, storage and certificates after removing the profile
		createImportantCommands(respBody, windowsMdmParams.getOsVersion(), windowsMdmParams.getCmdIdGen());

		return commandsCreated;
	}

	/**
	 * Create commands to remove the passcode settings described in the old policy, as Delete commands in a common Atomic.
	 *
	 * @param device             the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return an Atomic, containing delete commands to remove the passcode, or null if the passcode policy was not defined by old policy or
	 *          if the old policy and new policy are the same
	 */
	protected Atomic createPasscodePolicyRemoveCommand(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		PasswordPolicy payload = windowsMdmParams.getWindowsConfigToRemove().getPasswordPolicy();
		if (payload != null)
		{
			// Settings that stay identical in the new policy are not deleted. This avoids removing
			// and then re-applying the same passcode.
			if (windowsMdmParams.getWindowsConfigToApply() != null)
			{
				// check whether the passcode policy is different from the
				// policy to be
				// removed. If not, skip it.
				if (payload.equals(windowsMdmParams.getWindowsConfigToApply().getPasswordPolicy()))
				{
					LOGGER.info("passcode policy is the same as in the new policy, leaving it as is");
					return null;
				}
			}

			Atomic sequence = new Atomic(windowsMdmParams.getCmdIdGen().next());

			List<OmaDmCommand> omaDmCommands = payload.toOmaDmRemoveCommands(device);

			for (OmaDmCommand omaDmCommand : omaDmCommands)
			{
				OmaDmCommandParameter[] params = omaDmCommand.getParameter();
				Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());
				Item item = new Item();
				// Only the first parameter's node is deleted for each remove command.
				item.setTarget(new Target(params[0].getNode()));
				delete.addItem(item);
				sequence.addCommand(delete);
				windowsMdmState.getCommandMap().put(delete.getCmdID().toString(), omaDmCommand);
			}

			if (sequence.getCommandCount() > 0)
			{
				return sequence;
			}
		}

		return null;
	}

	/**
	 * Create commands to reset the app restrictions described in the old policy, as Replace commands in a common Atomic.
	 *
	 * @param device             the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return an Atomic, containing remove commands for the app restrictions, null if the old policy and new policy are the same
	 */
	protected Atomic createAppRestrictionsPolicyRemoveCommand(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		AppRestrictions payload = windowsMdmParams.getWindowsConfigToRemove().getAppRestrictions();

		if (payload != null)
		{
			if (windowsMdmParams.getWindowsConfigToApply() != null)
			{
				// check whether the app restrictions are the same as in the new policy, if so: leave them as is on the device
				if (payload.equals(windowsMdmParams.getWindowsConfigToApply().getAppRestrictions()))
				{
					LOGGER.info("app restrictions are the same as in the new policy, leaving it as is");
					return null;
				}
			}

			Atomic atomic = new Atomic(windowsMdmParams.getCmdIdGen().next());

			List<OmaDmCommand> omaDmCommands = payload.toOmaDmRemoveCommands(device);

			for (OmaDmCommand omaDmCommand : omaDmCommands)
			{
				OmaDmCommandParameter[] params = omaDmCommand.getParameter();

				// App restrictions are reset with Replace commands carrying the values from
				// toOmaDmRemoveCommands, not with Delete.
				Replace replace = new Replace(windowsMdmParams.getCmdIdGen().next());
				Item item = new Item();
				Meta meta = new Meta();
				meta.setFormat(params[0].getFormat());
				meta.setType("text/plain");
				item.setMeta(meta);
				item.setTarget(new Target(params[0].getNode()));
				item.setData(new Data(params[0].getValue()));
				replace.addItem(item);
				atomic.addCommand(replace);

				windowsMdmState.getCommandMap().put(replace.getCmdID().toString(), omaDmCommand);
			}

			if (atomic.getCommandCount() > 0)
			{
				return atomic;
			}
		}

		return null;
	}

	/**
	 * Create commands to remove the restrictions described in the old policy, as Delete commands in a common sequence.
	 *
	 * @param device             the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return a sequence of delete commands from the old policy, null of the restrictions policy was not defined by old policy or the old policy and new
	 *          policy are the same
	 */
	protected Sequence createRestrictionsPolicyRemoveCommand(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		Restrictions payload = windowsMdmParams.getWindowsConfigToRemove().getRestrictions();

		if (payload != null)
		{
			if (windowsMdmParams.getWindowsConfigToApply() != null)
			{
				// check whether the restrictions policy is different from the policy to be removed. If not, skip it.
				if (payload.equals(windowsMdmParams.getWindowsConfigToApply().getRestrictions()))
				{
					LOGGER.info("restrictions payload is the same as in the new policy, leaving it as is");
					return null;
				}
			}

			// for a Windows Phone the following has to be checked:
			// - does the WM device support memory cards?
			// - if so: is the "disabled" value already set to what the settings force?
			// if any of these values are not met, the storage restriction is not deleted.

			boolean hasSdCardSlot = false;
			// An SD card slot is assumed only when the restriction query answered with status
			// "200". Without that status the storage Delete is always skipped. If several result
			// items target Storage/Disable, the last one wins.
			Boolean currentlySdCardDisabled = false;

			// If the device has SD card then StatusForRestrictions is not null and status code is 200
			if (windowsMdmParams.getStatusForRestrictions() != null &&
			    Integer.toString(200).equals(windowsMdmParams.getStatusForRestrictions().getData().getContent()))
			{
				// check whether storage card restrictions have to be removed
				hasSdCardSlot = true;
				for (Item item : windowsMdmParams.getResultItemsForRestrictions())
				{
					if (item.getSource().getLocURI().equals("./Vendor/MSFT/Storage/Disable"))
					{
						// parseBoolean gives true only for "true" in any case. A null or other
						// content counts as not disabled.
						currentlySdCardDisabled = Boolean.parseBoolean(item.getData().getContent());
					}
				}
			}

			Sequence sequence = new Sequence(windowsMdmParams.getCmdIdGen().next());

			List<OmaDmCommand> omaDmCommands = payload.toOmaDmRemoveCommands(device);

			for (OmaDmCommand omaDmCommand : omaDmCommands)
			{
				OmaDmCommandParameter[] params = omaDmCommand.getParameter();

				String locUri = params[0].getNode();
				String newValue = params[0].getValue();

				if (locUri.equals("./Vendor/MSFT/Storage/Disable"))
				{
					if (!hasSdCardSlot)
					{
						LOGGER.debug("skipping storage restriction because the device does not support sdcards");
						continue;
					}
					// The Delete is skipped when the device already holds the remove command's
					// value. For example, the device reports "true" and the value is "true":
					// skipped. The device reports "false" and the value is "true": Delete sent.
					if (currentlySdCardDisabled.equals(Boolean.valueOf(newValue)))
					{
						LOGGER.debug(
								"skipping storage restriction because the restriction value (" + currentlySdCardDisabled + ") is already set on the " +
								"device");
						continue;
					}
				}

				Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());
				Item item = new Item();
				item.setTarget(new Target(locUri));
				delete.addItem(item);
				sequence.addCommand(delete);

				windowsMdmState.getCommandMap().put(delete.getCmdID().toString(), omaDmCommand);
			}

			if (sequence.getCommandCount() > 0)
			{
				return sequence;
			}
		}

		return null;
	}

	/**
	 * Create a sequence containing commands to remove a certificate policy, if available.
	 *
	 * @param windowsMdmState     bean to store commands
	 * @param windowsMdmParams    other data for creating commands
	 *
	 * @return a sequence containing commands for removing the certificate from the old policy, null if no commands can/must be created
	 */
	protected Sequence createCertificatePolicyRemoveCommand(WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		Sequence sequence;

		List<RootCertificate> certificates = windowsMdmParams.getWindowsConfigToRemove().getRootCertificates();

		if (certificates != null)
		{
			sequence = new Sequence(windowsMdmParams.getCmdIdGen().next());

			for (RootCertificate rootCertificate : certificates)
			{
				// The hash-to-node map only decides whether the certificate is known. The Delete
				// targets are built from the hash itself under CA and ROOT. A certificate without
				// a mapped node gets no commands.
				String locUri = windowsMdmParams.getCertificateHashToNode().get(rootCertificate.getCertificateHash());
				if (locUri == null)
				{
					LOGGER.warn("Could not find node for certificate \"" + rootCertificate.getCertificateHash() + "\"");
					continue;
				}

				// delete the certificate from CA
				Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());
				// Each certificate yields two Deletes, CA first and then ROOT. Both are registered
				// in the command map.
				delete.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/CA/" + rootCertificate.getCertificateHash())));

				OmaDmCommand omaDmCmd = new OmaDmCommand();

				OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];
				params[0] = new OmaDmCommandParameter();
				params[0].setNode("./Vendor/MSFT/CertificateStore/CA/" + rootCertificate.getCertificateHash());
				params[0].setType("Delete");

				omaDmCmd.setParameter(params);

				windowsMdmState.getCommandMap().put(delete.getCmdID().toString(), omaDmCmd);
				sequence.addCommand(delete);

				// Delete from ROOT as well
				delete = new Delete(windowsMdmParams.getCmdIdGen().next());
				delete.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/ROOT/" + rootCertificate.getCertificateHash())));

				omaDmCmd = new OmaDmCommand();

				params = new OmaDmCommandParameter[1];
				params[0] = new OmaDmCommandParameter();
				params[0].setNode("./Vendor/MSFT/CertificateStore/ROOT/" + rootCertificate.getCertificateHash());
				params[0].setType("Delete");

				omaDmCmd.setParameter(params);
				sequence.addCommand(delete);

				windowsMdmState.getCommandMap().put(delete.getCmdID().toString(), omaDmCmd);
			}

			// Null when no listed certificate had a mapped node. The Sequence id drawn above is
			// then unused.
			if (sequence.getCommandCount() > 0)
			{
				return sequence;
			}
		}

		return null;
	}

	/**
	 * Create commands to remove the Wifi accounts described in the old policy, as Delete commands in a common list of commands.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return a list of commands for deleting Wifi profiles from the old policy
	 */
	protected List<AbstractCommand> createWifiPolicyRemoveCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		List<AbstractCommand> policySequences = new ArrayList<>();
		List<Wifi> accounts = windowsMdmParams.getWindowsConfigToRemove().getWifis();

		if (accounts != null)
		{
			for (Wifi wifi : accounts)
			{
				boolean doNotRemove = false;

				// Don't delete a Wifi if the config to apply contains one with the same PayloadUUID and profile name.
				if (windowsMdmParams.getWindowsConfigToApply() != null && CollectionUtils.isNotEmpty(windowsMdmParams
						.getWindowsConfigToApply()
						.getWifis()))
				{
					for (Wifi acc : windowsMdmParams.getWindowsConfigToApply().getWifis())
					{
						// A Wifi is kept only if the new config has one with the same payload UUID
						// and the same WLAN profile name. Any other difference in these two leads
						// to deletion.
						if (acc.getPayloadUUID().equals(wifi.getPayloadUUID()) && acc.getWlanProfile().getName().equals(wifi.getWlanProfile().getName()))
						{
							doNotRemove = true;
						}
					}
				}

				if (doNotRemove)
				{
					LOGGER.debug("Wifi \"" + wifi + "\" is also contained in the config to apply, skipping removal");
					continue;
				}

				Atomic accountContainer = new Atomic(windowsMdmParams.getCmdIdGen().next());

				List<OmaDmCommand> omaDmCommands = wifi.toOmaDmRemoveCommands(device);

				for (OmaDmCommand omaDmCommand : omaDmCommands)
				{
					final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

					// Delete command
					Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());

					for (OmaDmCommandParameter omaDmCommandParameter : params)
					{
						Item item = new Item();
						item.setTarget(new Target(omaDmCommandParameter.getNode()));
						delete.addItem(item);
					}
					accountContainer.addCommand(delete);

					windowsMdmState.getCommandMap().put(delete.getCmdID().toString(), omaDmCommand);
				}

				if (accountContainer.getCommandCount() > 0)
				{
					policySequences.add(accountContainer);
				}
			}
		}

		return policySequences;
	}

	/**
	 * Create commands to remove the exchange accounts described in the old policy, as Delete commands in a common list of commands.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return a list of commands for deleting exchange accounts from the old policy
	 */
	protected List<AbstractCommand> createExchangePolicyRemoveCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		List<AbstractCommand> policySequences = new ArrayList<>();
		List<EasAccount> accounts = windowsMdmParams.getWindowsConfigToRemove().getEasAccounts();

		if (accounts != null)
		{
			for (EasAccount easAccount : accounts)
			{
				boolean doNotRemove = false;

				// Don't delete an account if the config to apply contains one with the same PayloadUUID, e-mail address, user name,
				// server name and SSL setting.
				if (windowsMdmParams.getWindowsConfigToApply() != null && CollectionUtils.isNotEmpty(windowsMdmParams
						.getWindowsConfigToApply()
						.getEasAccounts()))
				{
					for (EasAccount acc : windowsMdmParams.getWindowsConfigToApply().getEasAccounts())
					{
						// An account is kept only if UUID, e-mail address, user name, server name
						// and SSL flag all match. Differences in other fields do not trigger
						// deletion.
						if (acc.getPayloadUUID().equals(easAccount.getPayloadUUID()) &&
						    acc.getEmailAddress().equals(easAccount.getEmailAddress()) &&
						    acc.getUserName().equals(easAccount.getUserName()) &&
						    acc.getServerName().equals(easAccount.getServerName()) &&
						    acc.isUseSSL() == easAccount.isUseSSL())
						{
							doNotRemove = true;
						}
					}
				}

				if (doNotRemove)
				{
					LOGGER.debug("EAS account \"" + easAccount + "\" (with the unchangeable properties being identical) is also contained in the config " +
					             "to apply, skipping removal");
					continue;
				}

				Atomic accountContainer = new Atomic(windowsMdmParams.getCmdIdGen().next());

				List<OmaDmCommand> omaDmCommands = easAccount.toOmaDmRemoveCommands(device);

				for (OmaDmCommand omaDmCommand : omaDmCommands)
				{
					final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

					// Delete command
					Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());

					for (OmaDmCommandParameter omaDmCommandParameter : params)
					{
						Item item = new Item();
						item.setTarget(new Target(omaDmCommandParameter.getNode()));
						delete.addItem(item);
					}
					accountContainer.addCommand(delete);

					windowsMdmState.getCommandMap().put(delete.getCmdID().toString(), omaDmCommand);
				}

				if (accountContainer.getCommandCount() > 0)
				{
					policySequences.add(accountContainer);
				}
			}
		}

		return policySequences;
	}

	/**
	 * Create commands to remove the IMAP accounts described in the old policy, as Delete commands in a common list of commands.
	 *
	 * @param device            the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 *
	 * @return a list of commands for deleting IMAP accounts from the old policy
	 */
	protected List<AbstractCommand> createImapPolicyRemoveCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		List<AbstractCommand> policySequences = new ArrayList<>();
		List<Imap> imaps = windowsMdmParams.getWindowsConfigToRemove().getImaps();

		if (imaps != null)
		{
			for (Imap imap : imaps)
			{
				boolean doNotRemove = false;

				// Don't delete an account if a payload with the same PayloadUUID exists in the config to apply.
				if (windowsMdmParams.getWindowsConfigToApply() != null && windowsMdmParams.getWindowsConfigToApply().getImaps() != null &&
				    !windowsMdmParams.getWindowsConfigToApply().getImaps().isEmpty())
				{
					for (Imap payload : windowsMdmParams.getWindowsConfigToApply().getImaps())
					{
						// IMAP accounts are kept on a payload UUID match alone, unlike Wifi and
						// EAS, which compare more fields.
						if (payload.getPayloadUUID().equals(imap.getPayloadUUID()))
						{
							doNotRemove = true;
						}
					}
				}

				if (doNotRemove)
				{
					LOGGER.debug("Imap account \"" + imap.getPayloadUUID() + "\" (with the unchangeable properties being identical) is also contained in " +
					             "the config to apply, skipping removal");
					continue;
				}

				Atomic accountContainer = new Atomic(windowsMdmParams.getCmdIdGen().next());

				List<OmaDmCommand> omaDmCommands = imap.toOmaDmRemoveCommands(device);

				for (OmaDmCommand omaDmCommand : omaDmCommands)
				{
					final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

					// Delete command
					Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());

					for (OmaDmCommandParameter omaDmCommandParameter : params)
					{
						Item item = new Item();
						item.setTarget(new Target(omaDmCommandParameter.getNode()));
						delete.addItem(item);
					}
					accountContainer.addCommand(delete);

					windowsMdmState.getCommandMap().put(delete.getCmdID().toString(), omaDmCommand);
				}

				if (accountContainer.getCommandCount() > 0)
				{
					policySequences.add(accountContainer);
				}
			}
		}

		return policySequences;
	}

	/**
	 * Create commands to remove the SCEP payloads described in the old policy, as Delete commands in a common list of commands.
	 *
	 * @param device           the device object
	 * @param windowsMdmState  bean to store commands
	 * @param windowsMdmParams other data for creating commands
	 * @return a list of commands for deleting sceps accounts from the old policy
	 */
	protected List<AbstractCommand> createScepPolicyRemoveCommands(Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		List<AbstractCommand> policySequences = new ArrayList<>();
		List<Scep> sceps = windowsMdmParams.getWindowsConfigToRemove().getSceps();

		if (sceps != null)
		{
			for (Scep scep : sceps)
			{
				boolean doNotRemove = false;

				// Don't delete the SCEP payload if the same payload exists in the config to apply.
				// All predictable properties are compared; the node id(s) are left out.
				if (windowsMdmParams.getWindowsConfigToApply() != null && CollectionUtils.isNotEmpty(windowsMdmParams.getWindowsConfigToApply().getSceps()))
				{
					for (Scep s : windowsMdmParams.getWindowsConfigToApply().getSceps())
					{
						// Uses the same field set as the SCEP comparison in the apply path, so
						// both paths agree on what counts as unchanged.
						if (s.getPayloadUUID().equals(scep.getPayloadUUID()) &&
						    s.getCaThumbprint().equals(scep.getCaThumbprint()) &&
						    s.getHashAlgorithm().equals(scep.getHashAlgorithm()) &&
						    s.getKeyLength() == scep.getKeyLength() &&
						    s.getKeyProtection() == scep.getKeyProtection() &&
						    s.getKeyUsage() == scep.getKeyUsage() &&
						    s.getRetryCount() == scep.getRetryCount() &&
						    s.getRetryDelay() == scep.getRetryDelay() &&
						    s.getServerURL().equals(scep.getServerURL()) &&
						    equalsScepSubjectAlternativeNames(s, scep) &&
						    s.getSubjectName().equals(scep.getSubjectName()))
						{
							doNotRemove = true;
						}
					}
				}

				if (doNotRemove)
				{
					LOGGER.debug("SCEP payload \"" + scep + "\" " +
					             "(with the unchangeable properties being identical) " +
					             "is also contained in the config to apply, skipping removal");
					continue;
				}

				Atomic accountContainer = new Atomic(windowsMdmParams.getCmdIdGen().next());

				List<OmaDmCommand> omaDmCommands = scep.toOmaDmRemoveCommands(device);


				for (OmaDmCommand omaDmCommand : omaDmCommands)
				{
					final OmaDmCommandParameter[] params = omaDmCommand.getParameter();

					// Delete command
					Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());

					for (OmaDmCommandParameter omaDmCommandParameter : params)
					{
						Item item = new Item();
						item.setTarget(new Target(omaDmCommandParameter.getNode()));
						delete.addItem(item);
					}
					accountContainer.addCommand(delete);

					windowsMdmState.getCommandMap().put(delete.getCmdID().toString(), omaDmCommand);
				}

				if (accountContainer.getCommandCount() > 0)
				{
					policySequences.add(accountContainer);
				}
			}
		}
		return policySequences;
	}

	/**
	 * this method puts all wipe commands to the sync body
	 *
	 * @param response          the response to add commands to
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 */
	public void createWipeCommands(SyncML response, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		final SyncBody respBody = response.getSyncBody();

		// A wipe is sent only under an active wipe transition, as a single top-level Exec without
		// data.
		if (windowsMdmParams.getActiveTransition() != null && windowsMdmParams.getActiveTransition().getTransitionType() == TransitionType.wipe)
		{
			Exec wipeCommand = new Exec(windowsMdmParams.getCmdIdGen().next());
			wipeCommand.addItem(new Item(new Target("./Vendor/MSFT/RemoteWipe/doWipe")));
			respBody.addCommand(wipeCommand);

			OmaDmCommand omaCmd = new OmaDmCommand();

			OmaDmCommandParameter[] omaParams = new OmaDmCommandParameter[1];
			omaParams[0] = new OmaDmCommandParameter();
			omaParams[0].setNode("./Vendor/MSFT/RemoteWipe/doWipe");

			omaCmd.setParameter(omaParams);

			windowsMdmState.getCommandMap().put(wipeCommand.getCmdID().toString(), omaCmd);
		}
	}

	/**
	 * this method puts all unenroll commands to the sync body
	 *
	 * @param response           the response to add commands to
	 * @param device             the device object
	 * @param windowsMdmState    bean to store commands
	 * @param windowsMdmParams   other data for creating commands
	 */
	public void createUnenrollCommands(final SyncML response, Device device, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		final SyncBody respBody = response.getSyncBody();

		// Runs for a decommission transition, or whenever the device is already decommissioned.
		// The unenroll Sequence is therefore added on every call while that state holds.
		if ((windowsMdmParams.getActiveTransition() != null &&
		     windowsMdmParams.getActiveTransition().getTransitionType() == TransitionType.decommission) ||
		    device.getManagedState() == ManagedState.decommissioned)
		{
			Sequence sequence = new Sequence(windowsMdmParams.getCmdIdGen().next());

			// retrieve the config of the installed profile to explicitly delete its settings
			Set<InstalledProfile> installedProfiles = device.getInstalledProfiles();

			// With zero or several installed profiles, or when decoding fails, the Sequence holds
			// only the unenroll Exec.
			if (installedProfiles.size() > 1)
			{
				LOGGER.error("device \"" + device + "\" has " + installedProfiles.size() + " profiles installed, but should be at most one. Will " +
				             "not remove any settings during unenrollment.");
			}
			else if (installedProfiles.size() == 1)
			{
				final Customer customer = device.getDeviceGroup().getCustomer();

				// Starts as an empty array so that the finally block can fill it even when key
				// generation throws.
				byte[] decryptionKey = new byte[0];

				WindowsConfig config = null;

				try
				{
					decryptionKey = mdmSystemConfiguration.generateCustomerSpecificKey(customer.getCustomerId());

					// The installed profile payload is decrypted with the customer-specific key,
					// decoded as UTF-8, and parsed for the device's platform. Any exception leaves
					// config null.
					byte[] decryptedPayload = AES.decodeAndDecrypt(installedProfiles.iterator().next().getPayload(), decryptionKey);

					config = WindowsConfig.fromXml(new String(decryptedPayload, StandardCharsets.UTF_8), device.getOs().getPlatform());
				}
				catch (Exception e)
				{
					LOGGER.error("could not parse WindowsPhoneConfig or WindowsDesktopConfig from installed profile \"" + installedProfiles.iterator()
							.next() + "\" for device \"" + device +
					             "\". Will not remove any settings during unenrollment.", e);
				}
				finally
				{
					// erase decryption key as soon as possible, even in case of exceptions
					Arrays.fill(decryptionKey, (byte) 0);
				}

				if (config != null)
				{
					// only for versions before WP81
					if (!WindowsMdmUtilities.isWinPhone81OrHigher(windowsMdmParams.getOsVersion()))
					{
						// put active sync account(s) to delete
						List<EasAccount> easAccounts = config.getEasAccounts();

						if (easAccounts != null)
						{
							for (EasAccount eas : easAccounts)
							{
								Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());
								Item item = new Item(new Target("./Vendor/MSFT/ActiveSync/Accounts/%7B" + eas.getPayloadUUID() + "%7D"));
								delete.addItem(item);
								sequence.addCommand(delete);
							}
						}

						// put passcode policy to delete
						if (config.getPasswordPolicy() != null)
						{
							Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());
							// The provider node is named after the OmaDmServerId property. If the
							// property is missing, string concatenation yields
							// ".../Provider/null".
							Item item = new Item(new Target("./Vendor/MSFT/DeviceLock/Provider/" + device.getPropertyValue("OmaDmServerId")));
							delete.addItem(item);
							sequence.addCommand(delete);
						}

						// put restrictions to delete (if storage card restriction was set)
						if (config.getRestrictions() != null &&
						    config.getRestrictions().getAllowStorageCard() != null &&
						    !config.getRestrictions().getAllowStorageCard())
						{
							// for a Windows Phone the following has to be checked:
							// - does the WM device support memory cards?
							// - if so: is the "disabled" value already set to what the settings force?
							// if any of these values are not met, the storage restriction shall not do anything anymore on the device

							boolean storageCardDisabled = false;
							boolean storageCardUnavailable = false;

							// check whether the device has a storage card and if so, whether it is already "disabled".
							String storageCardStatus = device.getPropertyValue("Storage card status");
							if (storageCardStatus != null)
							{
								storageCardUnavailable = storageCardStatus.equals("unavailable");

								if (!storageCardUnavailable)
								{
									storageCardDisabled = storageCardStatus.equals("disabled");
								}
							}

							// Only a status of "disabled" sends a Replace with "false". A missing
							// status, "unavailable" or any other value sends nothing.
							if (storageCardDisabled)
							{
								Replace replace = new Replace(windowsMdmParams.getCmdIdGen().next());
								Item item = new Item(new Target("./Vendor/MSFT/Storage/Disable"));
								item.setData(new Data("false"));
								Meta meta = new Meta();
								meta.setFormat("bool");
								item.setMeta(meta);
								replace.addItem(item);

								sequence.addCommand(replace);
							}
						}
					}

					// put app restrictions to delete (if it was set, even empty values are send)
					if (config.getAppRestrictions() != null)
					{
						// App restrictions are cleared with a Replace of an empty chr value rather
						// than a Delete. This happens whenever the old config had app restrictions
						// at all.
						Replace replace = new Replace(windowsMdmParams.getCmdIdGen().next());
						Item item = new Item(new Target("./Vendor/MSFT/PolicyManager/My/ApplicationManagement/ApplicationRestrictions"));
						item.setData(new Data(""));
						Meta meta = new Meta();
						meta.setFormat("chr");
						item.setMeta(meta);
						replace.addItem(item);
						sequence.addCommand(replace);
					}

					// put scep config to delete
					List<Scep> sceps = config.getSceps();
					if (sceps != null)
					{
						for (Scep scep : sceps)
						{
							Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());
							Item item = new Item(new Target("./Vendor/MSFT/CertificateStore/My/SCEP/" + scep.getNodeId()));
							delete.addItem(item);
							sequence.addCommand(delete);
						}
					}

					// put rootcertificate to delete
					List<RootCertificate> rootCertificates = config.getRootCertificates();

					// Each root certificate is deleted from ROOT first and then from CA. This is
					// the reverse of the order used when removing a profile.
					if (config.getRootCertificates() != null)
					{
						for (RootCertificate cert : rootCertificates)
						{
							// delete certificate from ROOT
							Delete deleteRoot = new Delete(windowsMdmParams.getCmdIdGen().next());
							Item itemRoot = new Item(new Target("./Vendor/MSFT/CertificateStore/ROOT/" + cert.getCertificateHash()));
							deleteRoot.addItem(itemRoot);

							sequence.addCommand(deleteRoot);

							// delete certificate from CA
							Delete deleteCa = new Delete(windowsMdmParams.getCmdIdGen().next());
							Item itemCa = new Item(new Target("./Vendor/MSFT/CertificateStore/CA/" + cert.getCertificateHash()));
							deleteCa.addItem(itemCa);

							sequence.addCommand(deleteCa);
						}
					}

					// put imap config to delete
					List<Imap> imapAccounts = config.getImaps();
					if (imapAccounts != null)
					{
						for (Imap imap : imapAccounts)
						{
							Delete delete = new Delete(windowsMdmParams.getCmdIdGen().next());
							Item item = new Item(new Target("./Vendor/MSFT/EMAIL2/%7B" + imap.getPayloadUUID() + "%7D"));
							delete.addItem(item);
							sequence.addCommand(delete);
						}
					}
				}
			}

			//
			// add actual unenroll command
			//

			Exec unenrollCommand = new Exec(windowsMdmParams.getCmdIdGen().next());
			// The Exec is added last, so all cleanup commands in the Sequence come before
			// unenrollment. Only this Exec is registered in the command map; the cleanup commands
			// are not.
			Item item = new Item();
			item.setTarget(new Target("./Vendor/MSFT/DMClient/Unenroll"));
			item.setData(new Data(device.getPropertyValue("OmaDmServerId")));
			unenrollCommand.addItem(item);
			sequence.addCommand(unenrollCommand);

			// add sequence to response body
			respBody.addCommand(sequence);

			OmaDmCommand omaCmd = new OmaDmCommand();

			OmaDmCommandParameter[] omaParams = new OmaDmCommandParameter[1];
			omaParams[0] = new OmaDmCommandParameter();
			omaParams[0].setNode("./Vendor/MSFT/DMClient/Unenroll");
			omaParams[0].setValue(device.getPropertyValue("OmaDmServerId"));

			omaCmd.setParameter(omaParams);

			windowsMdmState.getCommandMap().put(unenrollCommand.getCmdID().toString(), omaCmd);
		}
	}

	public void createLockCommands(final SyncML response, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		final SyncBody respBody = response.getSyncBody();

		// if a lock transition is present, send command
		if (windowsMdmParams.getActiveTransition() != null && windowsMdmParams.getActiveTransition().getTransitionType() == TransitionType.lock)
		{
			// send remote lock command
			Exec lockCommand = new Exec(windowsMdmParams.getCmdIdGen().next());
			lockCommand.addItem(new Item(new Target("./Vendor/MSFT/RemoteLock/Lock")));
			respBody.addCommand(lockCommand);

			OmaDmCommand omaCmd = new OmaDmCommand();

			OmaDmCommandParameter[] omaParams = new OmaDmCommandParameter[1];
			omaParams[0] = new OmaDmCommandParameter();
			// The lock is a single top-level Exec registered with its node only.
			omaParams[0].setNode("./Vendor/MSFT/RemoteLock/Lock");

			omaCmd.setParameter(omaParams);

			windowsMdmState.getCommandMap().put(lockCommand.getCmdID().toString(), omaCmd);
		}
	}

	public void createResetLockCodeCommands(final SyncML response, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		final SyncBody respBody = response.getSyncBody();

		// if a unlock transition is present, send command
		if (windowsMdmParams.getActiveTransition() != null && windowsMdmParams.getActiveTransition().getTransitionType() == TransitionType.unlock)
		{
			// The Sequence keeps the order: NewPINValue is read only after LockAndResetPIN has
			// run. Both commands are registered separately.
			Sequence sequence = new Sequence(windowsMdmParams.getCmdIdGen().next());

			// send remote lock & reset lock code command
			Exec lockCommand = new Exec(windowsMdmParams.getCmdIdGen().next());
			lockCommand.addItem(new Item(new Target("./Vendor/MSFT/RemoteLock/LockAndResetPIN")));
			sequence.addCommand(lockCommand);

			// remote lock get new code command
			Get newPinGet = new Get(windowsMdmParams.getCmdIdGen().next());
			newPinGet.addItem(new Item(new Target("./Vendor/MSFT/RemoteLock/NewPINValue")));
			sequence.addCommand(newPinGet);

			respBody.addCommand(sequence);

			OmaDmCommand omaCmd = new OmaDmCommand();
			OmaDmCommandParameter[] omaParams = new OmaDmCommandParameter[1];
			omaParams[0] = new OmaDmCommandParameter();
			omaParams[0].setNode("./Vendor/MSFT/RemoteLock/LockAndResetPIN");
			omaCmd.setParameter(omaParams);
			windowsMdmState.getCommandMap().put(lockCommand.getCmdID().toString(), omaCmd);

			OmaDmCommand omaCmdGet = new OmaDmCommand();
			OmaDmCommandParameter[] omaParamsGet = new OmaDmCommandParameter[1];
			omaParamsGet[0] = new OmaDmCommandParameter();
			omaParamsGet[0].setNode("./Vendor/MSFT/RemoteLock/NewPINValue");
			omaCmdGet.setParameter(omaParamsGet);
			windowsMdmState.getCommandMap().put(newPinGet.getCmdID().toString(), omaCmdGet);
		}
	}

	public void createRemoteFindCommands(final SyncML response, WindowsMdmState windowsMdmState, WindowsMdmParams windowsMdmParams)
	{
		final SyncBody respBody = response.getSyncBody();

		// if a locate transition is present, send command
		if (windowsMdmParams.getActiveTransition() != null && windowsMdmParams.getActiveTransition().getTransitionType() == TransitionType.locate)
		{
			// The six location reads use the fixed ids 9 to 14, while the Sequence id comes from
			// the generator. All six map to one shared OmaDmCommand whose node is the Location
			// parent.
			Sequence sequence = new Sequence(windowsMdmParams.getCmdIdGen().next());

			// location query commands
			Get latitudeCommand = new Get(9L);
			latitudeCommand.addItem(new Item(new Target("./Vendor/MSFT/RemoteFind/Location/Latitude")));
			sequence.addCommand(latitudeCommand);

			Get longitudeCommand = new Get(10L);
			longitudeCommand.addItem(new Item(new Target("./Vendor/MSFT/RemoteFind/Location/Longitude")));
			sequence.addCommand(longitudeCommand);

			Get altitudeCommand = new Get(11L);
			altitudeCommand.addItem(new Item(new Target("./Vendor/MSFT/RemoteFind/Location/Altitude")));
			sequence.addCommand(altitudeCommand);

			Get accuracyCommand = new Get(12L);
			accuracyCommand.addItem(new Item(new Target("./Vendor/MSFT/RemoteFind/Location/Accuracy")));
			sequence.addCommand(accuracyCommand);

			Get altitudeAccuracyCommand = new Get(13L);
			altitudeAccuracyCommand.addItem(new Item(new Target("./Vendor/MSFT/RemoteFind/Location/AltitudeAccuracy")));
			sequence.addCommand(altitudeAccuracyCommand);

			Get ageCommand = new Get(14L);
			ageCommand.addItem(new Item(new Target("./Vendor/MSFT/RemoteFind/Location/Age")));
			sequence.addCommand(ageCommand);

			respBody.addCommand(sequence);

			OmaDmCommand omaCmdGet = new OmaDmCommand();
			OmaDmCommandParameter[] omaParamsGet = new OmaDmCommandParameter[1];
			omaParamsGet[0] = new OmaDmCommandParameter();
			omaParamsGet[0].setNode("./Vendor/MSFT/RemoteFind/Location");
			omaCmdGet.setParameter(omaParamsGet);

			windowsMdmState.getCommandMap().put(latitudeCommand.getCmdID().toString(), omaCmdGet);
			windowsMdmState.getCommandMap().put(longitudeCommand.getCmdID().toString(), omaCmdGet);
			windowsMdmState.getCommandMap().put(altitudeCommand.getCmdID().toString(), omaCmdGet);
			windowsMdmState.getCommandMap().put(accuracyCommand.getCmdID().toString(), omaCmdGet);
			windowsMdmState.getCommandMap().put(altitudeAccuracyCommand.getCmdID().toString(), omaCmdGet);
			windowsMdmState.getCommandMap().put(ageCommand.getCmdID().toString(), omaCmdGet);
		}
	}

	public void createGetInformationCommands(SyncML response, Device device, boolean finalize, WindowsMdmParams windowsMdmParams, WindowsConfig tmpConfig,
	                                         boolean requestApps)
	{
		final SyncBody respBody = response.getSyncBody();

		// All base targets go into one Get with one generated id. Desktop and IoT targets are
		// appended to the same Get.
		String[] targets = {"./DevDetail/Ext/Microsoft/DeviceName", "./DevDetail/Ext/Microsoft/CommercializationOperator",
				"./DevDetail/Ext/Microsoft/TotalStorage", "./DevDetail/Ext/Microsoft/TotalRAM", "./DevDetail/Ext/WLANMACAddress",
				"./DevDetail/Ext/WlanIPv4Address", "./DevDetail/Ext/DeviceHardwareData", "./DevDetail/SwV",
				"./DevDetail/OEM", "./DevDetail/DevTyp", "./DevInfo/Lang", "./DevInfo/DevId",
				"./Vendor/MSFT/DeviceStatus/CellularIdentities?list=StructData",
				"./Vendor/MSFT/DeviceStatus/Antivirus/SignatureStatus", "./Vendor/MSFT/DeviceStatus/Antivirus/Status",
				"./Vendor/MSFT/DeviceStatus/Antispyware/SignatureStatus",
				"./Vendor/MSFT/DeviceStatus/Antispyware/Status", "./Vendor/MSFT/DeviceStatus/Firewall/Status"};

		Get getCommand = new Get(windowsMdmParams.getCmdIdGen().next());
		for (String target : targets)
		{
			Item targetItem = new Item();
			targetItem.setTarget(new Target(target));
			getCommand.addItem(targetItem);
		}
		if (device.getOs().isWinDesktopPlatform() || device.getOs().isWinIotPlatform())
		{
			String[] targetsDesktop = {"./Vendor/MSFT/DeviceStatus/NetworkIdentifiers?list=StructData",
					"./Vendor/MSFT/WindowsLicensing/Edition", "./Vendor/MSFT/Defender/Health/ComputerState",
					"./Vendor/MSFT/Defender/Health/DefenderEnabled", "./Vendor/MSFT/Defender/Health/SignatureOutOfDate",
					"./Vendor/MSFT/DeviceStatus/Compliance/EncryptionCompliance",
					"./Vendor/MSFT/Defender/Health/RtpEnabled", "./Vendor/MSFT/Defender/Health/NisEnabled"};

			for (String target : targetsDesktop)
			{
				Item targetItem = new Item();
				targetItem.setTarget(new Target(target));
				getCommand.addItem(targetItem);
			}
		}
		respBody.addCommand(getCommand);

		// The Win32 inventory is requested only on desktop when requestApps is set. It uses fixed
		// id 16, the same id as the per-app detail query in createWin32AppDetailsCommands.
		if (requestApps && device.getOs().isWinDesktopPlatform())
		{
			// Desktop Installed Apps (Win32AppInventory)
			Get getWin32 = new Get(16L);
			getWin32.addItem(new Item(new Target("./Vendor/MSFT/Win32AppInventory/Win32InstalledProgram")));
			respBody.addCommand(getWin32);
		}

		// A missing OmaDmServerId property makes String.format put "null" into the four DMClient
		// paths.
		String providerId = device.getPropertyValue("OmaDmServerId");

		// query the push related DMClient settings: ExchangeID, channel URI, PFN and push status
		Get getDMClientConfigCommand1 = new Get(windowsMdmParams.getCmdIdGen().next());
		getDMClientConfigCommand1
				.addItem(new Item(new Target(String.format("./Vendor/MSFT/DMClient/Provider/%s/ExchangeID", providerId))));
		respBody.addCommand(getDMClientConfigCommand1);

		Get getDMClientConfigCommand2 = new Get(windowsMdmParams.getCmdIdGen().next());
		getDMClientConfigCommand2
				.addItem(new Item(new Target(String.format("./Vendor/MSFT/DMClient/Provider/%s/Push/ChannelURI", providerId))));
		respBody.addCommand(getDMClientConfigCommand2);

		Get getDMClientConfigCommand3 = new Get(windowsMdmParams.getCmdIdGen().next());
		getDMClientConfigCommand3
				.addItem(new Item(new Target(String.format("./Vendor/MSFT/DMClient/Provider/%s/Push/PFN", providerId))));
		respBody.addCommand(getDMClientConfigCommand3);

		Get getDMClientConfigCommand4 = new Get(windowsMdmParams.getCmdIdGen().next());
		getDMClientConfigCommand4
				.addItem(new Item(new Target(String.format("./Vendor/MSFT/DMClient/Provider/%s/Push/Status", providerId))));
		respBody.addCommand(getDMClientConfigCommand4);

		// Fixed id 2, the same id as the certificate query in createImportantCommands.
		Get getCertsCommand = new Get(2L);
		getCertsCommand.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/ROOT?list=StructData")));
		getCertsCommand.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/CA?list=StructData")));
		getCertsCommand.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/My/User?list=StructData")));
		respBody.addCommand(getCertsCommand);

		if (!device.getOs().isWinIotPlatform())
		{
			// Fixed id 4, the same id as the Exchange account query in createImportantCommands.
			// IoT devices are not asked.
			Get getExchangeAccountsCommands = new Get(4L);
			getExchangeAccountsCommands.addItem(new Item(new Target("./Vendor/MSFT/ActiveSync/Accounts?list=StructData")));
			respBody.addCommand(getExchangeAccountsCommands);
		}

		if (!device.getOs().isWinIotPlatform() && tmpConfig != null && tmpConfig.getImaps() != null)
		{
			// The IMAP query reads back the nodes the config itself would write, using the first
			// parameter of each command, under fixed id 15. An empty IMAP list still adds an empty
			// Get.
			Get getImapAccountsCommands = new Get(15L);

			for (Imap imap : tmpConfig.getImaps())
			{
				List<OmaDmCommand> getCommands = imap.toOmaDmCommands(device);

				for (OmaDmCommand cmd : getCommands)
				{
					getImapAccountsCommands.addItem(new Item(new Target(cmd.getParameter()[0].getNode())));
				}
			}
			respBody.addCommand(getImapAccountsCommands);
		}

		if (!WindowsMdmUtilities.isWinPhone81OrHigher(windowsMdmParams.getOsVersion()))
		{
			Get getDeviceLockCommand = new Get(windowsMdmParams.getCmdIdGen().next());
			getDeviceLockCommand.addItem(new Item(new Target("./Vendor/MSFT/DeviceLock?list=StructData")));
			getDeviceLockCommand.addItem(new Item(new Target("./Vendor/MSFT/DeviceLock/Provider?list=StructData")));
			respBody.addCommand(getDeviceLockCommand);

			// Fixed id 3, the same id as the storage query in createImportantCommands.
			Get getRestrictionCommand = new Get(3L);
			getRestrictionCommand.addItem(new Item(new Target("./Vendor/MSFT/Storage/Disable")));
			respBody.addCommand(getRestrictionCommand);

			Get getDeviceEncryptionCommands = new Get(windowsMdmParams.getCmdIdGen().next());
			getDeviceEncryptionCommands.addItem(new Item(new Target("./Vendor/MSFT/Registry/HKLM/Software/Microsoft/DeviceEncryption/Enabled")));
			respBody.addCommand(getDeviceEncryptionCommands);
		}
		else
		{
			Get getPolicyManagerDevice = new Get(windowsMdmParams.getCmdIdGen().next());

			// The WM10 target list is used only for Win10 or higher on the phone platform. Win10
			// desktop and WP81 devices get the WP81 list.
			if (WindowsMdmUtilities.isWin10OrHigher(windowsMdmParams.getOsVersion()) && device.getOs().isWinPhonePlatform())
			{
				for (String target : POLICY_MANAGER_TARGETS_WM10)
				{
					Item targetItem = new Item();
					targetItem.setTarget(new Target(target));
					getPolicyManagerDevice.addItem(targetItem);
				}
			}
			else
			{
				for (String target : POLICY_MANAGER_TARGETS_WP81)
				{
					Item targetItem = new Item();
					targetItem.setTarget(new Target(target));
					getPolicyManagerDevice.addItem(targetItem);
				}
			}

			respBody.addCommand(getPolicyManagerDevice);

			// query final SCEP status
			if(!finalize && tmpConfig != null && CollectionUtils.isNotEmpty(tmpConfig.getSceps()))
			{
				final Get getScepCommands = new Get(5L);
				for(final Scep s : tmpConfig.getSceps())
				{
					getScepCommands.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/My/SCEP/" + s.getNodeId() + "/Status")));
				}
				respBody.addCommand(getScepCommands);
			}
			else if (finalize && windowsMdmParams.getWindowsConfigToApply() != null && CollectionUtils.isNotEmpty(windowsMdmParams.getWindowsConfigToApply()
					.getSceps()))
			{
				final Get getScepCommands = new Get(5L);
				for(final Scep s : windowsMdmParams.getWindowsConfigToApply().getSceps())
				{
					getScepCommands.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/My/SCEP/" + s.getNodeId() + "/Status")));
				}
				respBody.addCommand(getScepCommands);
			}
		}

		// replace the enrollment token if the AET expiry differs from the one stored for the device
		if (windowsMdmParams.getAet() != null && OsPlatform.windowsdesktop != device.getOs().getPlatform())
		{
			CertInfo certInfo = windowsMdmParams.getAet().getEnterpriseCertificateInfo();
			if (certInfo == null)
			{
				LOGGER.warn("could not load certificate info from AET");
			}
			else
			{
				// The expiry is compared as epoch milliseconds in text form, for example
				// "1700000000000". A missing property or any other value sends the token Replace
				// with fixed id 6. The stored property is not updated here.
				String validTo = device.getPropertyValue("WP AET Expiry");
				if (validTo == null || !validTo.equals(String.valueOf(certInfo.getValidTo().getTime())))
				{
					LOGGER.info("AET for device \"" + device + "\" needs to be replaced, found a newer token (device has \"" + validTo + "\", token has " +
					            "\"" + certInfo.getValidTo().getTime() + "\")");

					Replace replaceAetCommand = new Replace(6L);
					Item item = new Item();
					Meta meta = new Meta();
					meta.setFormat("chr");
					item.setMeta(meta);
					item.setTarget(new Target("./Vendor/MSFT/EnterpriseAppManagement/" + windowsMdmParams.getAet().getEnterpriseId() +
					                          "/EnrollmentToken"));
					item.setData(new Data(windowsMdmParams.getAet().getEnrollmentToken()));
					replaceAetCommand.addItem(item);
					respBody.addCommand(replaceAetCommand);
				}
			}
		}

		// set the EntDMID to the device id

		Replace replaceEntDMID = new Replace(windowsMdmParams.getCmdIdGen().next());

		// EntDMID is overwritten on every call with the numeric device id.
		Item entDMIdItem = new Item();
		Meta entDMIdMeta = new Meta();
		entDMIdMeta.setFormat("chr");
		entDMIdItem.setMeta(entDMIdMeta);
		entDMIdItem.setTarget(new Target("./Vendor/MSFT/DMClient/Provider/" + device.getPropertyValue("OmaDmServerId") +
		                                 "/EntDMID"));
		entDMIdItem.setData(new Data(String.valueOf(device.getDeviceId())));
		replaceEntDMID.addItem(entDMIdItem);

		respBody.addCommand(replaceEntDMID);

		// modify PFN if necessary
		if (WindowsMdmUtilities.isWinPhone81OrHigher(windowsMdmParams.getOsVersion()) &&
		    StringUtils.isNotEmpty(mdmSystemConfiguration.getCoreWinPhonePushPFN()))
		{
			// Triggers when the reported OS version is Win10 or higher while the stored OS version
			// still starts with "8.", or when the PFN is aged. Removing the three push properties
			// makes currentPFN null below, so the PFN Replace is always sent afterwards.
			if ((WindowsMdmUtilities.isWin10OrHigher(windowsMdmParams.getOsVersion()) && device.getOs().getVersion().startsWith("8.")) ||
			    pfnOlderThanXDays(device))
			{
				// delete Push PFN, channel URI and Push status if upgrade occurred to generate a new push channel
				LOGGER.info("device \"" + device + "\" has just updated from " + device.getOs().getVersion() + " to " + windowsMdmParams.getOsVersion() +
				            " or PFN is older than 15 days, recreating WNS push data");
				device.removeProperty("Push PFN");
				device.removeProperty("Push status");
				device.removeProperty("Push channel URI");
			}

			String currentPFN = device.getPropertyValue("Push PFN");

			// The PFN is replaced whenever it is missing or differs from the configured one. The
			// Replace uses fixed id 7.
			if (currentPFN == null || !currentPFN.equals(mdmSystemConfiguration.getCoreWinPhonePushPFN()))
			{
				LOGGER.info("Push PFN for device \"" + device + "\" needs to be replaced");

				Replace replacePushPFNCommand = new Replace(7L);
				Item item = new Item();
				Meta meta = new Meta();
				meta.setFormat("chr");
				item.setMeta(meta);
				item.setTarget(new Target(String.format("./Vendor/MSFT/DMClient/Provider/%s/Push/PFN", device.getPropertyValue("OmaDmServerId"))));
				item.setData(new Data(mdmSystemConfiguration.getCoreWinPhonePushPFN()));
				replacePushPFNCommand.addItem(item);
				respBody.addCommand(replacePushPFNCommand);
			}
		}
	}

	/**
	 * This method creates an uninstall command for a windows desktop app.
	 * It supports apps from the store, non-store apps and win32 apps.
	 *
	 * @param response the response to add commands to
	 * @param windowsMdmParams given parameters
	 */
	public void createUninstallAppCommands(SyncML response, WindowsMdmParams windowsMdmParams)
	{
		final SyncBody respBody = response.getSyncBody();

		if (windowsMdmParams.getActiveTransition() != null && windowsMdmParams.getActiveTransition().getTransitionType() == TransitionType.uninstall_app)
		{
			// The appType property selects the node: "win32" uses the MSI node with the id wrapped
			// in encoded braces (%7B, %7D); "store" and "nonstore" use the user AppManagement
			// nodes. The Delete uses fixed id 20.
			String appStatus = windowsMdmParams.getActiveTransition().getPropertyValue("appType");
			String appId = windowsMdmParams.getActiveTransition().getPropertyValue("appIdentifier");

			Delete deleteAppCmd = new Delete(20L);
			if ("win32".equals(appStatus))
			{
				deleteAppCmd.addItem(new Item(new Target("./Device/Vendor/MSFT/EnterpriseDesktopAppManagement/MSI/%7B" + appId + "%7D")));
			}
			else if ("store".equals(appStatus))
			{
				deleteAppCmd.addItem(new Item(new Target("./User/Vendor/MSFT/EnterpriseModernAppManagement/AppManagement/AppStore/" + appId)));
			}
			else if ("nonstore".equals(appStatus))
			{
				deleteAppCmd.addItem(new Item(new Target("./User/Vendor/MSFT/EnterpriseModernAppManagement/AppManagement/NonStore/" + appId)));
			}

			respBody.addCommand(deleteAppCmd);
		}
	}

	public void createInstallAppCommands(SyncML response, WindowsMdmParams windowsMdmParams, final AppRevision appRevision)
	{
		final SyncBody respBody = response.getSyncBody();

		if (windowsMdmParams.getActiveTransition() != null && windowsMdmParams.getActiveTransition().getTransitionType() == TransitionType.install_app)
		{
			// Only the Win32 link and AppStore link types produce commands. Other app types add
			// nothing.
			if (AppType.windesktopWin32Link.equals(appRevision.getAppType()))
			{
				createInstallCommandsForWinDesktop32Link(respBody, windowsMdmParams, appRevision);
			}
			else if (AppType.windesktopAppStoreLink.equals(appRevision.getAppType()))
			{
				createInstallCommandsForWinDesktopAppStoreLink(respBody, windowsMdmParams, appRevision);
			}
		}
	}

	/**
	 * Add XML Sync command to initiate the installation of the given windows desktop app from the store (uwp).
	 *
	 * @param respBody is the XML Sync bod to add the new commands
	 * @param windowsMdmParams given parameters
	 * @param appRevision is needed app revision
	 */
	private void createInstallCommandsForWinDesktopAppStoreLink(SyncBody respBody, WindowsMdmParams windowsMdmParams, final AppRevision appRevision)
	{
		// Windows Desktop (AppStore)
		String productId = appRevision.getIdentifier();
		String productFamilyName = appRevision.getPropertyValue("WindowsFamilyName");
		String skuid = appRevision.getPropertyValue("WindowsSkuid");

		// The Add creates the StoreInstall node before the Exec with the same target runs. The Add
		// id is generated; the Exec uses fixed id 21.
		Add addAppCmd = new Add(windowsMdmParams.getCmdIdGen().next());
		addAppCmd.addItem(new Item(new Target(String.format("./User/Vendor/MSFT/EnterpriseModernAppManagement/AppInstallation/%s/StoreInstall",
				productFamilyName))));
		respBody.addCommand(addAppCmd);

		Exec execCmdApp = new Exec(21L);
		Item itemExecApp = new Item(new Target(String.format("./User/Vendor/MSFT/EnterpriseModernAppManagement/AppInstallation/%s/StoreInstall",
				productFamilyName)));
		// The product id and skuid are inserted into the Application element with flags fixed to
		// "0". The Meta marks the data as xml with type text/plain.
		itemExecApp.setData(new Data(String.format("<Application id=\"%s\" flags=\"0\" skuid=\"%s\"/>", productId, skuid)));
		Meta execMeta = new Meta();
		execMeta.setFormat("xml");
		execMeta.setType("text/plain");
		itemExecApp.setMeta(execMeta);
		execCmdApp.addItem(itemExecApp);
		respBody.addCommand(execCmdApp);
	}

	/**
	 * Add XML Sync commands to initiate the installation of the given windows desktop app which is installed by an MSI download.
	 *
	 * @param respBody is the XML Sync bod to add the new commands
	 * @param windowsMdmParams given parameters
	 * @param appRevision is needed app revision
	 */
	private void createInstallCommandsForWinDesktop32Link(SyncBody respBody, WindowsMdmParams windowsMdmParams, final AppRevision appRevision)
	{
		// Windows Desktop (MSI)

		// parse needed properties from appRevision
		String appId = appRevision.getIdentifier();
		String appLink = appRevision.getFileUrl();
		String fileHash = appRevision.getPropertyValue("SHA256FileHash");
		String commandLine = appRevision.getPropertyValue("WinDesktopMsiCommandLine");

		// add new command to xml feed
		Add addAppCmd = new Add(windowsMdmParams.getCmdIdGen().next());
		// The Add creates the DownloadInstall node before the Exec on the same target. The Add id
		// is generated; the Exec uses fixed id 21.
		addAppCmd.addItem(
				new Item(new Target("./Device/Vendor/MSFT/EnterpriseDesktopAppManagement/MSI/%7B" + appId + "%7D" + "/DownloadInstall")));
		respBody.addCommand(addAppCmd);

		// add new exec to xml feed
		Exec execCmdApp = new Exec(21L);
		Item itemExecApp = new Item(
				new Target("./Device/Vendor/MSFT/EnterpriseDesktopAppManagement/MSI/%7B" + appId + "%7D" + "/DownloadInstall"));
		// The job id wraps the app id in literal braces. Version, URL, SHA-256 hash and command
		// line come from the revision. TimeOut, RetryCount and RetryInterval are the same for
		// every job.
		itemExecApp.setData(new Data(String.format("<MsiInstallJob id=\"{%s}\"><Product Version=\"%s\"><Download><ContentURLList><ContentURL>%s</ContentURL></ContentURLList></Download><Validation><FileHash>%s</FileHash></Validation><Enforcement><CommandLine>%s</CommandLine><TimeOut>5</TimeOut><RetryCount>3</RetryCount><RetryInterval>1</RetryInterval></Enforcement></Product></MsiInstallJob>",
				appId, appRevision.getVersion(), appLink, fileHash, commandLine)));
		Meta execMeta = new Meta();
		execMeta.setFormat("xml");
		execMeta.setType("text/plain");
		itemExecApp.setMeta(execMeta);
		execCmdApp.addItem(itemExecApp);
		respBody.addCommand(execCmdApp);
	}


	/**
	 * Check whether PFN is older than PFN_AGE_IN_DAYS.
     *
	 * @param device the device the PFN originates from
	 *
	 * @return
	 *         <ul>
	 *             <li><code>false</code> if the device has not reported a PFN</li>
	 *             <li><code>true</code> if the PFN update date is not known or older than PFN_AGE_IN_DAYS, else <code>false</code></li>
	 *         </ul>
	 */
	protected boolean pfnOlderThanXDays(Device device)
	{
		LOGGER.debug("pfnOlderThanXDays()");
		// PFN_AGE_IN_DAYS holds milliseconds: 29 × 86,400,000 = 2,505,600,000. For example, with a
		// current time of 10,000,000,000 the reference becomes 7,494,400,000.
		long referenceTimestamp = System.currentTimeMillis() - PFN_AGE_IN_DAYS;
		long pfnTimestamp = 0L;

		if (StringUtils.isBlank(device.getPropertyValue("Push PFN")))
		{
			// device has not yet reported its PFN
			return false; // do not simulate device report
		}

		if (StringUtils.isBlank(device.getPropertyValue("Push PFN update date")))
		{
			// device does have a PFN but its registration date is not known
			// by the server, report new PFN
			return true;
		}
		// The update date must be epoch milliseconds as text. Non-numeric content throws
		// NumberFormatException out of this method.
		pfnTimestamp = Long.valueOf(device.getPropertyValue("Push PFN update date"));

		// A date exactly at the reference time already counts as old. With the reference
		// 7,494,400,000, a stored value of 7,494,400,000 returns true.
		if (pfnTimestamp <= referenceTimestamp)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Create commands which are added at the end of apply and remove profile operations.
	 *
	 * @param respBody the sync body object
	 * @param osVersion the OS version
	 * @param cmdIdGen id generator
	 */
	private void createImportantCommands(SyncBody respBody, String osVersion, IdGenerator cmdIdGen)
	{
		// These re-queries are appended after all policy commands, so they run after the changes.
		// They reuse the fixed ids 4, 3 and 2 from createGetInformationCommands; only the device
		// lock query gets a generated id.
		Get getExchangeAccountsCommands = new Get(4L);
		getExchangeAccountsCommands.addItem(new Item(new Target("./Vendor/MSFT/ActiveSync/Accounts?list=StructData")));
		respBody.addCommand(getExchangeAccountsCommands);

		if (!WindowsMdmUtilities.isWinPhone81OrHigher(osVersion))
		{
			Get getDeviceLockCommand = new Get(cmdIdGen.next());
			getDeviceLockCommand.addItem(new Item(new Target("./Vendor/MSFT/DeviceLock?list=StructData")));
			getDeviceLockCommand.addItem(new Item(new Target("./Vendor/MSFT/DeviceLock/Provider?list=StructData")));
			respBody.addCommand(getDeviceLockCommand);

			Get getRestrictionCommand = new Get(3L);
			getRestrictionCommand.addItem(new Item(new Target("./Vendor/MSFT/Storage/Disable")));
			respBody.addCommand(getRestrictionCommand);
		}

		Get getCertsCommand = new Get(2L);
		getCertsCommand.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/ROOT?list=StructData")));
		getCertsCommand.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/CA?list=StructData")));
		getCertsCommand.addItem(new Item(new Target("./Vendor/MSFT/CertificateStore/My/User?list=StructData")));
		respBody.addCommand(getCertsCommand);
	}

	private boolean equalsScepSubjectAlternativeNames(final Scep s1, final Scep s2)
	{
		// Null-safe comparison of subject alternative names: both null counts as equal, exactly
		// one null as different. Otherwise the lists' own equals decides.
		if(s1.getSubjectAlternativeNames() == null && s2.getSubjectAlternativeNames() != null)
		{
			return false;
		}
		if(s1.getSubjectAlternativeNames() != null && s2.getSubjectAlternativeNames() == null)
		{
			return false;
		}
		if(s1.getSubjectAlternativeNames() == null && s2.getSubjectAlternativeNames() == null)
		{
			return true;
		}
		else
		{
			return s1.getSubjectAlternativeNames().equals(s2.getSubjectAlternativeNames());
		}
	}

	/**
	 * Add the commands to query the installed apps on a WM10 desktop device.
	 */
	public void createAppDetailsCommands(final SyncML response, final String win32Apps)
	{
		// Desktop Installed Apps (Win32AppInventory)
		createWin32AppDetailsCommands(response, win32Apps);

		// Windows Desktop (AppStore)
		Get getAppStore = new Get(18L);
		// The AppStore, NonStore and System inventories use the fixed ids 18, 17 and 19 and are
		// queried on every call, independent of win32Apps.
		getAppStore.addItem(new Item(new Target("./Device/Vendor/MSFT/EnterpriseModernAppManagement/AppManagement/AppStore")));
		response.getSyncBody().addCommand(getAppStore);

		// Windows Desktop (NonStore)
		Get getNonStore = new Get(17L);
		getNonStore.addItem(new Item(new Target("./Device/Vendor/MSFT/EnterpriseModernAppManagement/AppManagement/NonStore")));
		response.getSyncBody().addCommand(getNonStore);

		// Windows Desktop (System)
		Get getAppSystem = new Get(19L);
		getAppSystem.addItem(new Item(new Target("./Device/Vendor/MSFT/EnterpriseModernAppManagement/AppManagement/System")));
		response.getSyncBody().addCommand(getAppSystem);
	}

	private void createWin32AppDetailsCommands(final SyncML response,final String win32Apps)
	{
		// A null or empty list adds no Win32 detail query.
		if (StringUtils.isEmpty(win32Apps)) return;

		// Ids are separated by "/". For example, "a/b" gives two ids and six items, and a trailing
		// "/" adds no extra id.
		final String[] apps = win32Apps.split("/");
		final Get getWin32Apps = new Get(16L);
		for (final String id : apps)
		{
			getWin32Apps.addItem(new Item(new Target("./Vendor/MSFT/Win32AppInventory/Win32InstalledProgram/" + id + "/MsiProductCode")));
			getWin32Apps.addItem(new Item(new Target("./Vendor/MSFT/Win32AppInventory/Win32InstalledProgram/" + id + "/Name")));
			getWin32Apps.addItem(new Item(new Target("./Vendor/MSFT/Win32AppInventory/Win32InstalledProgram/" + id + "/Version")));
		}
		response.getSyncBody().addCommand(getWin32Apps);
	}
}
