/*
 * Each method returns the text of one PowerShell command or script for the caller to run in its
 * session; PowerShellLegacyTemplates builds on PowerShellEXOTemplates and replaces only login,
 * logout and the mailbox query.
 */
package com.dalvavio.mobilecontrol.easproxy.server.powershell;

import java.util.Iterator;

/**
 * The PowerShell commands an Office 365 instance runs; one implementation a cmdlet syntax.
 */
public interface PowerShellTemplates
{

	/**
	 * Username and password come in as char arrays, but the script returned is a String.
	 */
	String getLoginScript(String host, char[] username, char[] password, boolean skipCertificateCheck,
			String proxyAccessType);

	String getLogoutScript();

	String getCountActiveSessionsCommand();

	String getCountActiveConnectionsCommand();

	String getMobileDevicesCommand();

	String getActiveSyncDevicesCommand();

	String getMailboxesCommand();

	String getMailboxAccessControlCommand(String samAccountName, Iterator<String> allowed, Iterator<String> blocked);

	String getActiveSyncOrganizationSettingsCommand();

	String getActiveSyncDeviceAccessRulesCommand();

	String getPowerShellLocationCommand();

	String getPowerShellExoModulesListCommand();

	/**
	 * 3072 is TLS 1.2.
	 */
	default String getTls12EnforcementCommand()
	{
		return "[Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]3072";
	}
}
