/*
 * Builds the text of PowerShell scripts for Exchange Online: a login script that defines
 * credentials and connects, a logout line, session and connection counts, several read-only
 * queries, and a Set-CASMailbox command that changes per-mailbox device lists. The login script
 * defines $cred and opens the connection, so it has to run before the other commands. Each query
 * is wrapped in [Console]::Out.Write and pipes every JSON object through Base64 of its UTF-8
 * bytes, so each output item is plain Base64 text. Identities and device IDs are Base64-encoded in
 * Java and decoded inside PowerShell, so their characters never appear literally in the command.
 */
package com.dalvavio.mobilecontrol.easproxy.server.powershell;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

/**
 * Provides functionality to generate powershell commands.
 *
 */
@Log4j2
public class PowerShellEXOTemplates implements PowerShellTemplates
{

	private static final String NEW_LINE = System.lineSeparator();

	private static final String VAR_COMPUTERNAME = "$computername";
	private static final String VAR_USERNAME = "$username";
	private static final String VAR_PW = "$password";
	private static final String VAR_CRED = "$cred";
	/**
	 * This is already a full assignment statement; getLoginScript appends the certificate and
	 * proxy flags after it on the same line.
	 */
	private static final String VAR_PSOPTION = "$sessionOptionVariable = New-PSSessionOption";
	private static final String VAR_SKIP_CERTIFICATE_CHECK = " " + "-SkipCACheck -SkipCNCheck -SkipRevocationCheck";
	private static final String VAR_PROXY_ACCESS_TYPE = " " + "-ProxyAccessType ";
	/**
	 * The HashSet match is exact and case-sensitive. Any other value, such as "none", is left out
	 * of the script instead of being written into it.
	 */
	private static final Set<String> VALID_PROXY_ACCESS_TYPES = new HashSet<>(
			Arrays.asList(
					"None",
					"IEConfig",
					"WinHttpConfig",
					"AutoDetect",
					"NoProxyServer")
	);

	private static final String SET_STRING_TEMPLATE = "='%s'";
	private static final String SET_STRING_VAR_COMPUTERNAME = VAR_COMPUTERNAME + SET_STRING_TEMPLATE;
	/**
	 * Unlike the computer name template, these two templates only open the quote; getLoginScript
	 * appends the escaped value and the closing quote itself.
	 */
	private static final String SET_STRING_VAR_USERNAME = VAR_USERNAME + "='";
	private static final String SET_STRING_VAR_PW = VAR_PW + "='";
	private static final String SET_VAR_CRED = VAR_CRED
			+ " = New-Object System.Management.Automation.PSCredential -ArgumentList @($username,(ConvertTo-SecureString"
			+ " -String $password -AsPlainText -Force))";

	/**
	 * Write adds no line terminator, so the last output can share a line with the following "echo
	 * success" output. PowerShell.readFromStream handles that case by stripping the suffix.
	 */
	private static final String COMMAND_CONSOLE_OUT = "[Console]::Out.Write((%s))";

	/**
	 * DisableWAM is set only when the highest installed ExchangeOnlineManagement version is 3.8.0
	 * or later. SESSION_OPTION is appended to the end of this text, so Connect-ExchangeOnline must
	 * stay the last line.
	 */
	private static final String LOGIN =
			"[Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]3072" + "\n" +
					"$exoParams = @{}" + "\n" +
					"$exoParams.Credential = $cred" + "\n" +
					"if ((Get-Module -ListAvailable -Name ExchangeOnlineManagement | Sort-Object Version -Descending | Select-Object -First 1).Version -ge [version]'3.8.0') { $exoParams.DisableWAM = $true }" + "\n" +
					"Connect-ExchangeOnline @exoParams";
	private static final String SESSION_OPTION = " -PSSessionOption $sessionOptionVariable";
	private static final String LOGOUT = "Disconnect-ExchangeOnline -Confirm:$false";

	/**
	 * The %s placeholder takes standard Base64 of UTF-8 bytes, as produced by encodeBase64.
	 */
	private static final String POWERSHELL_UTF8_BASE64_DECODE_EXPRESSION =
			"([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String(\"%s\")))";
	private static final String COMMAND_CAS_MAILBOX = "Set-CASMailbox -Identity: " + POWERSHELL_UTF8_BASE64_DECODE_EXPRESSION;
	/**
	 * The @{add=...} form adds the IDs to the mailbox's existing list instead of replacing it.
	 */
	private static final String COMMAND_CAS_MAILBOX_ALLOW_PART = " -ActiveSyncAllowedDeviceIDs: @{add=%s}";
	private static final String COMMAND_CAS_MAILBOX_BLOCK_PART = " -ActiveSyncBlockedDeviceIDs: @{add=%s}";

	/**
	 * Wrapping the pipeline in @() yields an array, so Count gives 0 or 1 even when zero or one
	 * session matches.
	 */
	private static final String COMMAND_GET_SESSION_COUNT = "@(Get-PSSession | where-object {$_.State -eq 'Opened'}).Count";
	private static final String COMMAND_GET_CONNECTION_COUNT = "@(Get-ConnectionInformation 2>$null | where-object {$_.State -eq 'Connected'}).Count";
	private static final String COMMAND_GET_MAILBOXES_JSON =
			"Get-EXOMailbox -ResultSize Unlimited | select name, PrimarySmtpAddress | ConvertTo-Json -Compress -Depth 1 " +
					"| foreach {[Convert]::ToBase64String([System.Text.Encoding]::UTF8.GetBytes($_))}";
	private static final String COMMAND_GET_MOBILE_DEVICES_JSON =
			"Get-MobileDevice -ResultSize Unlimited | select Identity, DeviceId, DeviceAccessState, DeviceOS, DeviceType " +
					"| ConvertTo-Json -Compress " +
					"| foreach {[Convert]::ToBase64String([System.Text.Encoding]::UTF8.GetBytes($_))}";
	private static final String COMMAND_GET_ACTIVE_SYNC_DEVICES_JSON =
			"Get-ActiveSyncDevice -ResultSize Unlimited | select Identity, DeviceId, DeviceAccessState, DeviceOS, DeviceType " +
					"| ConvertTo-Json -Compress " +
					"| foreach {[Convert]::ToBase64String([System.Text.Encoding]::UTF8.GetBytes($_))}";
	private static final String COMMAND_GET_ACTIVE_SYNC_ORGANIZATION_SETTINGS =
			"Get-ActiveSyncOrganizationSettings | select DefaultAccessLevel " +
					"| ConvertTo-Json -Compress -Depth 1 " +
					"| foreach {[Convert]::ToBase64String([System.Text.Encoding]::UTF8.GetBytes($_))}";
	private static final String COMMAND_GET_ACTIVE_SYNC_DEVICE_ACCESS_RULES = "Get-ActiveSyncDeviceAccessRule | select Name, Characteristic, AccessLevel, QueryString | ConvertTo-Json -Compress " +
			"| foreach {[Convert]::ToBase64String([System.Text.Encoding]::UTF8.GetBytes($_))}";
	private static final String COMMAND_GET_POWERSHELL_LOCATION = "[System.Diagnostics.Process]::GetCurrentProcess().MainModule.FileName";
	private static final String COMMAND_GET_POWERSHELL_EXO_MODULES = "Get-Module -ListAvailable -Name ExchangeOnlineManagement | select ModuleType, Name, Version " +
			"| ConvertTo-Json -Compress";


	@Override
	public String getLoginScript(String host, char[] username, char[] password, boolean skipCertificateCheck, String
			proxyAccessType)
	{
		StringBuilder sb = new StringBuilder();

		// The contains check alone would reject null and empty strings too; the explicit checks
		// only short-circuit earlier.
		boolean shouldConsiderProxyAccessType = proxyAccessType != null && !proxyAccessType.isEmpty()
				&& VALID_PROXY_ACCESS_TYPES.contains(proxyAccessType);

		// This condition is repeated at the end of the method. The -PSSessionOption argument is
		// appended only when $sessionOptionVariable has been defined here.
		if (skipCertificateCheck || shouldConsiderProxyAccessType)
		{
			sb.append(VAR_PSOPTION);

			if (skipCertificateCheck)
			{
				sb.append(VAR_SKIP_CERTIFICATE_CHECK);
			}

			if (shouldConsiderProxyAccessType)
			{
				sb.append(VAR_PROXY_ACCESS_TYPE);
				sb.append(proxyAccessType);
			}

			sb.append(NEW_LINE);
		}

		sb.append(String.format(SET_STRING_VAR_COMPUTERNAME, host));
		sb.append(NEW_LINE);
		// Single quotes are doubled, which is PowerShell's escape inside single-quoted strings;
		// for example a'b becomes 'a''b'.
		sb.append(SET_STRING_VAR_USERNAME).append(new String(username).replace("'", "''")).append("'");
		sb.append(NEW_LINE);
		sb.append(SET_STRING_VAR_PW).append(new String(password).replace("'", "''")).append("'");
		sb.append(NEW_LINE);
		sb.append(SET_VAR_CRED);
		sb.append(NEW_LINE);
		sb.append(LOGIN);

		// Appends the option to the Connect-ExchangeOnline line that LOGIN ends with, referring to
		// the variable assigned on the first line.
		if (skipCertificateCheck || shouldConsiderProxyAccessType)
		{
			sb.append(SESSION_OPTION);
		}

		return sb.toString();
	}

	@Override
	public String getLogoutScript()
	{
		return LOGOUT;
	}

	@Override
	public String getCountActiveSessionsCommand()
	{
		return COMMAND_GET_SESSION_COUNT;
	}

	@Override
	public String getCountActiveConnectionsCommand()
	{
		return COMMAND_GET_CONNECTION_COUNT;
	}

	@Override
	public String getMobileDevicesCommand()
	{
		String command = String.format(COMMAND_CONSOLE_OUT, COMMAND_GET_MOBILE_DEVICES_JSON);
		return logAndReturnCommand(command);
	}

	@Override
	public String getActiveSyncDevicesCommand()
	{
		String command = String.format(COMMAND_CONSOLE_OUT, COMMAND_GET_ACTIVE_SYNC_DEVICES_JSON);
		return logAndReturnCommand(command);
	}

	@Override
	public String getMailboxesCommand()
	{
		String command = String.format(COMMAND_CONSOLE_OUT, COMMAND_GET_MAILBOXES_JSON);
		return logAndReturnCommand(command);
	}

	@Override
	public String getMailboxAccessControlCommand(String samAccountName, Iterator<String> allowed,
			Iterator<String> blocked)
	{
		StringBuilder commandBuilder = new StringBuilder();

		// A null samAccountName makes encodeBase64 throw a NullPointerException. Both iterators
		// are consumed by this call.
		commandBuilder.append(String.format(COMMAND_CAS_MAILBOX, encodeBase64(samAccountName)));

		// A null or exhausted iterator omits its part. If both are omitted, the command names only
		// the identity.
		if (allowed != null && allowed.hasNext())
		{
			StringBuilder listBuilder = new StringBuilder();
			appendCommaSeparated(allowed, listBuilder);

			commandBuilder.append(String.format(COMMAND_CAS_MAILBOX_ALLOW_PART, listBuilder.toString()));
		}

		if (blocked != null && blocked.hasNext())
		{
			StringBuilder listBuilder = new StringBuilder();
			appendCommaSeparated(blocked, listBuilder);

			commandBuilder.append(String.format(COMMAND_CAS_MAILBOX_BLOCK_PART, listBuilder.toString()));
		}

		return logAndReturnCommand(commandBuilder.toString());
	}

	@Override
	public String getActiveSyncOrganizationSettingsCommand()
	{
		String command = String.format(COMMAND_CONSOLE_OUT, COMMAND_GET_ACTIVE_SYNC_ORGANIZATION_SETTINGS);
		return logAndReturnCommand(command);
	}

	@Override
	public String getActiveSyncDeviceAccessRulesCommand()
	{
		String command = String.format(COMMAND_CONSOLE_OUT, COMMAND_GET_ACTIVE_SYNC_DEVICE_ACCESS_RULES);
		return logAndReturnCommand(command);
	}

	@Override
	public String getPowerShellLocationCommand()
	{
		String command = String.format(COMMAND_CONSOLE_OUT, COMMAND_GET_POWERSHELL_LOCATION);
		return logAndReturnCommand(command);
	}

	@Override
	public String getPowerShellExoModulesListCommand()
	{
		String command = String.format(COMMAND_CONSOLE_OUT, COMMAND_GET_POWERSHELL_EXO_MODULES);
		return logAndReturnCommand(command);
	}

	private static String logAndReturnCommand(String command)
	{
		if (log.isTraceEnabled())
		{
			log.trace(command);
		}
		return command;
	}

	/**
	 * Each item becomes its own decode expression, joined by commas with none trailing. For
	 * example, "A" and "B" give the expression with "QQ==", a comma, then the expression with
	 * "Qg==".
	 */
	private static void appendCommaSeparated(Iterator<String> it, StringBuilder sb)
	{
		while (it.hasNext())
		{
			sb.append(String.format(POWERSHELL_UTF8_BASE64_DECODE_EXPRESSION, encodeBase64(it.next())));
			if (it.hasNext())
			{
				sb.append(",");
			}
		}
	}

	private static String encodeBase64(String value)
	{
		// The output uses only Base64 characters, so it can sit inside the double-quoted decode
		// expression as it is.
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
