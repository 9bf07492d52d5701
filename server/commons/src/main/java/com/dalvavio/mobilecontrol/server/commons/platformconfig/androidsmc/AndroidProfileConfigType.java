/*
 * Names the kinds of Android profile configuration. Renaming a constant changes its name() string,
 * and reordering the constants changes their ordinal() values.
 */
package com.dalvavio.mobilecontrol.server.commons.platformconfig.androidsmc;

public enum AndroidProfileConfigType {

    passwordPolicy,
    restrictions,
    appProtection,
    exchangeAccount,
    vpn,
    wifi,
    certificate,
    pkcs12,
    applicationControl,
    scannerPolicy,
    webfilteringPolicy,
    passwordPolicyKnox,
    restrictionsKnox,
    exchangeAccountKnox,
    premiumRestrictions,
    dalvavioContainerGeneral,
    ssePolicy,
    sswPolicy,
    ssbConfig,
    scep,
    apn,
    kioskmode,
    afw,
    afw_runtime_permissions,
    afw_work_challenge,
    afw_do;

}
