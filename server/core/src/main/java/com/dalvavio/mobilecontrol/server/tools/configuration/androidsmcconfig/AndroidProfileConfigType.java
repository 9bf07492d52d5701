/*
 * Fixed set of profile configuration kinds; the constants keep their mixed-case and underscored
 * spelling, so valueOf only accepts exact matches.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.androidsmcconfig;

public enum AndroidProfileConfigType {
  passwordPolicy, restrictions, appProtection, exchangeAccount, vpn, wifi, certificate, pkcs12, applicationControl, scannerPolicy,
  webfilteringPolicy, passwordPolicyKnox, restrictionsKnox, smencPolicy, exchangeAccountKnox, premiumRestrictions, dalvavioContainerGeneral, ssePolicy, sswPolicy,
  ssbConfig, scep, apn, kioskmode, afw, afw_runtime_permissions, afw_work_challenge, afw_do;
}
