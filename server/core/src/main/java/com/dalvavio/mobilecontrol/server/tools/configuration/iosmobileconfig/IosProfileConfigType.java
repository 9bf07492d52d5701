/*
 * Enumerates the iOS profile configuration kinds as constants; their exact spellings are what
 * name() returns and valueOf accepts, so renaming a constant changes its string form.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

public enum IosProfileConfigType {

	apn,
	appLock,
	easAccount,
	extendedConfiguration,
	globalProxy,
	passwordPolicy,
	perAppVpn,
	pkcs12Certificate,
	removalPassword,
	restrictions,
	rootCertificate,
	scep,
	singleSignOn,
	vpn,
	webClip,
	webContentFilter,
	wifi,
	managedDomains,
	dalvavioContainerGeneral,
	ssePolicy,
	sswPolicy,
	ssbConfig,
	calDAV,
	cardDAV,
	cellular,
	imap,
	networkUsageRules,
	smSecNetworkPolicy,
	smSecSmsFilteringPolicy,
	webfilteringPolicy,
}
