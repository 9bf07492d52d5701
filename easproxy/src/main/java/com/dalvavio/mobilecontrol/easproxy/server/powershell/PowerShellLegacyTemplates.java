package com.dalvavio.mobilecontrol.easproxy.server.powershell;

/**
 * Commands for the remote PowerShell session syntax (New-PSSession to the host's URI, then Import-PSSession) instead
 * of the ExchangeOnlineManagement module. The other commands are the same.
 */
public class PowerShellLegacyTemplates extends PowerShellEXOTemplates
{

	private static final String NEW_LINE = System.lineSeparator();
	private static final String EXO_LOGIN_START = "[Net.ServicePointManager]";
	private static final String SESSION_OPTION = " -PSSessionOption $sessionOptionVariable";
	private static final String LOGIN = "$session = New-PSSession -ConfigurationName Microsoft.Exchange"
			+ " -ConnectionUri $computername -Credential $cred -Authentication Basic -AllowRedirection";
	private static final String IMPORT_SESSION = "Import-PSSession $session -DisableNameChecking -AllowClobber | Out-Null";
	private static final String LOGOUT = "Get-PSSession | Remove-PSSession";
	private static final String COMMAND_GET_MAILBOXES_JSON = "[Console]::Out.Write(("
			+ "Get-Mailbox -ResultSize Unlimited | select name, PrimarySmtpAddress | ConvertTo-Json -Compress -Depth 1 "
			+ "| foreach {[Convert]::ToBase64String([System.Text.Encoding]::UTF8.GetBytes($_))}))";

	/**
	 * Keeps the session options and variables of the Exchange Online script and replaces its connect lines.
	 */
	@Override
	public String getLoginScript(String host, char[] username, char[] password, boolean skipCertificateCheck,
			String proxyAccessType)
	{
		String script = super.getLoginScript(host, username, password, skipCertificateCheck, proxyAccessType);
		String variables = script.substring(0, script.lastIndexOf(EXO_LOGIN_START));
		return variables + LOGIN + (script.endsWith(SESSION_OPTION) ? SESSION_OPTION : "") + NEW_LINE + IMPORT_SESSION;
	}

	@Override
	public String getLogoutScript()
	{
		return LOGOUT;
	}

	@Override
	public String getMailboxesCommand()
	{
		return COMMAND_GET_MAILBOXES_JSON;
	}
}
