/*
 * Edits an IMAP or POP mail account of a macOS policy. initSelectables builds the account type and
 * authentication choices; initDefault calls it and then gives a new account IMAP, password
 * authentication both ways, SSL, incoming port 993 and outgoing port 587, while an existing
 * account needs initSelectables alone. prepareEdit clears both typed passwords, and onSave writes
 * each one only if it was typed before storing the payload, so one password can change while the
 * other is kept.
 */
package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsIMAP;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor state of an IMAP or POP mail account of a macOS policy, with the choices of account and authentication
 * type. The passwords are never shown again: they are written only when typed.
 */
public class ImapPayload extends AbstractPayload<MacOsIMAP> {

    /**
     * The authentication methods offered; each label is looked up under the message key
     * "config_macos_imap_" plus the value, e.g. config_macos_imap_EmailAuthNTLM.
     */
    private static final String[] AUTH_TYPES = { "EmailAuthNone", "EmailAuthPassword", "EmailAuthCRAMMD5", "EmailAuthNTLM",
            "EmailAuthHTTPMD5" };

    private List<SelectItem> accountTypes;
    private List<SelectItem> authTypes;
    private String incomingPassword;
    private String outgoingPassword;

    public ImapPayload(MacOsMobileConfig mobileConfig, MacOsIMAP imap) {
        super(mobileConfig, imap);
    }

    public void initDefault() {
        // Runs first so the choices exist before the form shows the preset values.
        initSelectables();
        tmp.setPayloadDisplayName("Mail");
        tmp.setAccountType("EmailTypeIMAP");
        tmp.setIncomingMailServerAuthentication("EmailAuthPassword");
        tmp.setOutgoingMailServerAuthentication("EmailAuthPassword");
        tmp.setIncomingMailServerPortNumber(993);
        tmp.setOutgoingMailServerPortNumber(587);
        tmp.setIncomingMailServerUseSSL(true);
        tmp.setOutgoingMailServerUseSSL(true);
    }

    /**
     * Builds fresh lists on each call, so calling it again does not duplicate choices; until it
     * runs, getAccountTypes and getAuthTypes return null.
     */
    public void initSelectables() {
        accountTypes = new ArrayList<>();
        accountTypes.add(new SelectItem("EmailTypeIMAP", "IMAP"));
        accountTypes.add(new SelectItem("EmailTypePOP", "POP"));
        authTypes = new ArrayList<>();
        for (String authType : AUTH_TYPES) {
            authTypes.add(new SelectItem(authType, Utilities.getLocalizedMessage("config_macos_imap_" + authType)));
        }
    }

    /**
     * Clears passwords typed in an earlier edit, which would otherwise be written into the next
     * account saved with this editor.
     */
    public void prepareEdit() {
        incomingPassword = null;
        outgoingPassword = null;
    }

    /**
     * The two passwords are checked apart: typing only the outgoing one replaces it and keeps the
     * stored incoming one.
     */
    public void onSave(boolean modify) {
        if (StringUtils.isNotEmpty(incomingPassword)) {
            tmp.setIncomingPassword(incomingPassword);
        }
        if (StringUtils.isNotEmpty(outgoingPassword)) {
            tmp.setOutgoingPassword(outgoingPassword);
        }
        store();
    }

    public static void removeIMAP(MacOsMobileConfig mobileConfig, String uuid) {
        mobileConfig.remove(MacOsIMAP.PAYLOAD_TYPE, uuid);
    }

    public MacOsIMAP getTmpIMAP() {
        return tmp;
    }

    public List<SelectItem> getAccountTypes() {
        return accountTypes;
    }

    public List<SelectItem> getAuthTypes() {
        return authTypes;
    }

    public String getIncomingPassword() {
        return incomingPassword;
    }

    public void setIncomingPassword(String incomingPassword) {
        this.incomingPassword = incomingPassword;
    }

    public String getOutgoingPassword() {
        return outgoingPassword;
    }

    public void setOutgoingPassword(String outgoingPassword) {
        this.outgoingPassword = outgoingPassword;
    }
}
