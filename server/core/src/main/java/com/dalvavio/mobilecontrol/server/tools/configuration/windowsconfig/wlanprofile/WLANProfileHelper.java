/*
 * Builds WLANProfile objects for infrastructure ("ESS") networks, each named after its SSID, with
 * one of three security setups: open with no encryption, WPA-PSK with TKIP, or WPA2-PSK with AES.
 * Each builder maps autoConnect to the connection mode and hidden to the SSID's non-broadcast
 * flag. It then links AuthEncryption into Security, Security into MSM, and MSM into the profile.
 * The PSK builders attach the passphrase as an unprotected shared key only when one is given.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig.wlanprofile;

/**
 * Helper to generate default wifi profiles
 */
public class WLANProfileHelper {

    public static WLANProfile createOpenWifi(final String ssid, final boolean autoConnect, final boolean hidden) {
        WLANProfile ret = new WLANProfile();
        ret.setName(ssid);
        ret.setConnectionType("ESS");
        // true gives connection mode "auto", and false gives "manual"; the same mapping is used in
        // all three builders.
        if (autoConnect) {
            ret.setConnectionMode("auto");
        } else {
            ret.setConnectionMode("manual");
        }

        SSIDConfig ssidConfig = new SSIDConfig();

        ssidConfig.setSsid(new SSID(ssid));
        // hidden = true marks the SSID as non-broadcast, so the profile describes a network that
        // does not announce its name.
        ssidConfig.setNonBroadcast(hidden);

        ret.setSsidConfig(ssidConfig);

        AuthEncryption authEncryption = new AuthEncryption();

        authEncryption.setAuthentication("open");
        authEncryption.setEncryption("none");

        Security security = new Security();
        security.setAuthEncryption(authEncryption);

        MSM msm = new MSM();
        msm.setSecurity(security);

        ret.setMsm(msm);

        return ret;
    }

    public static WLANProfile createWpaPskWifi(final String ssid, final String password, final boolean autoConnect, final boolean hidden) {
        WLANProfile ret = new WLANProfile();
        ret.setName(ssid);
        ret.setConnectionType("ESS");
        if (autoConnect) {
            ret.setConnectionMode("auto");
        } else {
            ret.setConnectionMode("manual");
        }

        SSIDConfig ssidConfig = new SSIDConfig();

        ssidConfig.setSsid(new SSID(ssid));
        ssidConfig.setNonBroadcast(hidden);

        ret.setSsidConfig(ssidConfig);

        Security security = new Security();

        AuthEncryption authEncryption = new AuthEncryption();

        authEncryption.setAuthentication("WPAPSK");
        authEncryption.setEncryption("TKIP");

        security.setAuthEncryption(authEncryption);

        // With a null password no SharedKey is attached, and the profile carries only the
        // WPAPSK/TKIP settings.
        if (password != null) {
            SharedKey sharedKey = new SharedKey();

            sharedKey.setKeyType("passPhrase");
            // Not protected means the key material is the plain passphrase text as given, not an
            // encrypted form.
            sharedKey.setProtected(false);
            sharedKey.setKeyMaterial(password);

            security.setSharedKey(sharedKey);
        }

        MSM msm = new MSM();
        msm.setSecurity(security);

        ret.setMsm(msm);


        return ret;
    }

    public static WLANProfile createWpa2PskWifi(final String ssid, final String password, final boolean autoConnect, final boolean hidden) {
        WLANProfile ret = new WLANProfile();
        ret.setName(ssid);
        ret.setConnectionType("ESS");
        if (autoConnect) {
            ret.setConnectionMode("auto");
        } else {
            ret.setConnectionMode("manual");
        }

        SSIDConfig ssidConfig = new SSIDConfig();

        ssidConfig.setSsid(new SSID(ssid));
        ssidConfig.setNonBroadcast(hidden);

        ret.setSsidConfig(ssidConfig);

        // Here MSM and Security are linked into the profile before they are filled. The profile
        // holds references to the same objects, so the later setters still reach it, and the
        // result has the same shape as the other builders.
        MSM msm = new MSM();
        ret.setMsm(msm);

        Security security = new Security();
        msm.setSecurity(security);

        AuthEncryption authEncryption = new AuthEncryption();

        authEncryption.setAuthentication("WPA2PSK");
        authEncryption.setEncryption("AES");

        security.setAuthEncryption(authEncryption);

        // As in the WPA-PSK builder, a null password leaves out the SharedKey and keeps only the
        // WPA2PSK/AES settings.
        if (password != null) {
            SharedKey sharedKey = new SharedKey();

            sharedKey.setKeyType("passPhrase");
            sharedKey.setProtected(false);
            sharedKey.setKeyMaterial(password);

            security.setSharedKey(sharedKey);
        }

        return ret;
    }

}
