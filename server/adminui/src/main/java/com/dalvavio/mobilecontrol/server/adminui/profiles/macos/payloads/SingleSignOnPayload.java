/*
 * Edits a copy of a Kerberos single sign-on account whose two list settings are shown as
 * multi-line text. prepareEdit turns the stored lists into the text fields, and the page edits
 * those fields. onSave turns them back into lists before store(), so prepareEdit must fill the
 * fields before the page renders them. Changes reach the account only on save.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsSingleSignOn;
import com.dalvavio.mobilecontrol.server.session.SessionParams;

/**
 * Editor state of a single sign-on (Kerberos) account of a macOS policy: the apps and URL prefixes that use it are
 * edited one a line.
 */
public class SingleSignOnPayload extends AbstractPayload<MacOsSingleSignOn> {

    private String appIdentifierMatches;
    private String urlPrefixMatches;

    public SingleSignOnPayload(MacOsMobileConfig mobileConfig, MacOsSingleSignOn singleSignOn, SessionParams params) {
        super(mobileConfig, singleSignOn);
    }

    public void init() {
        // A null name marks a new account, so an existing account keeps its display name.
        if (tmp.getName() == null) {
            tmp.setPayloadDisplayName("Single sign-on");
        }
    }

    public void prepareEdit() {
        appIdentifierMatches = text(tmp.getAppIdentifierMatches());
        urlPrefixMatches = text(tmp.getUrlPrefixMatches());
    }

    public void onSave(boolean modify) {
        // Both lists are rebuilt from the text fields on each save, replacing what prepareEdit
        // read.
        tmp.setAppIdentifierMatches(lines(appIdentifierMatches));
        tmp.setUrlPrefixMatches(lines(urlPrefixMatches));
        store();
    }

    public static void removeSingleSignOn(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsSingleSignOn.PAYLOAD_TYPE, uuid);
    }

    public MacOsSingleSignOn getTmpSingleSignOn() {
        return tmp;
    }

    public String getAppIdentifierMatches() {
        return appIdentifierMatches;
    }

    public void setAppIdentifierMatches(String appIdentifierMatches) {
        this.appIdentifierMatches = appIdentifierMatches;
    }

    public String getUrlPrefixMatches() {
        return urlPrefixMatches;
    }

    public void setUrlPrefixMatches(String urlPrefixMatches) {
        this.urlPrefixMatches = urlPrefixMatches;
    }
}
