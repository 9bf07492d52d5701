/*
 * Edits the managed domains of a macOS policy, keeping web and mail domains as text with one
 * domain a line. The constructor takes the profile's payload or a new one, init turns the stored
 * arrays into that text, and onSave parses it back, refusing to save when both lists come out
 * empty.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.ManagedDomains;

import javax.faces.application.FacesMessage;

/**
 * Editor state of the managed domains of a macOS policy: the web and mail domains, edited one a line.
 */
public class ManagedDomainsPayload extends AbstractPayload<ManagedDomains> {

    private String webDomains;
    private String emailDomains;

    public ManagedDomainsPayload(MacOsMobileConfig mobileConfig) {
        super(mobileConfig, mobileConfig.getManagedDomains() != null ? mobileConfig.getManagedDomains() : new ManagedDomains());
    }

    public void init() {
        // text gives "" for a null array, so a new payload opens with empty fields.
        webDomains = text(tmp.getWebDomains());
        emailDomains = text(tmp.getEmailDomains());
    }

    /** False, with a message, if neither a web nor a mail domain is given. */
    public boolean onSave() {
        // lines trims each line and drops blank ones, giving null when none remain: " a.com \n\n
        // b.com" gives [a.com, b.com], and "  " gives null.
        String[] web = lines(webDomains);
        String[] email = lines(emailDomains);
        if (web == null && email == null) {
            Utilities.addGlobalMessageToContext("javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        // One of the two may be null, and is then set as null on the payload.
        tmp.setWebDomains(web);
        tmp.setEmailDomains(email);
        store();
        return true;
    }

    public static void removeManagedDomains(MacOsMobileConfig mobileConfig) {
        mobileConfig.remove(ManagedDomains.PAYLOAD_TYPE, null);
    }

    public String getWebDomains() {
        return webDomains;
    }

    public void setWebDomains(String webDomains) {
        this.webDomains = webDomains;
    }

    public String getEmailDomains() {
        return emailDomains;
    }

    public void setEmailDomains(String emailDomains) {
        this.emailDomains = emailDomains;
    }
}
