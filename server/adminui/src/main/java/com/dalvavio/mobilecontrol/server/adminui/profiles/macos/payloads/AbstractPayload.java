package com.dalvavio.mobilecontrol.server.adminui.profiles.macos.payloads;

import com.dalvavio.mobilecontrol.server.adminui.profiles.macos.MacOsPolicyUtils;
import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Payload;

import java.util.Arrays;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.model.SelectItem;

import org.apache.commons.lang3.StringUtils;

/**
 * The editor state of one payload of a macOS policy: the policy's profile and the payload edited, which saving puts
 * into the profile. The profile changes in memory only; the policy editor stores it.
 */
public abstract class AbstractPayload<T extends Payload> {

    protected final MacOsMobileConfig mobileConfig;
    protected final T tmp;

    protected AbstractPayload(MacOsMobileConfig mobileConfig, T tmp) {
        this.mobileConfig = mobileConfig;
        this.tmp = tmp;
    }

    /**
     * Puts the edited payload into the profile, in place of the one of the same UUID or added, and names it for the
     * overview.
     */
    protected void store() {
        mobileConfig.put(tmp);
        MacOsPolicyUtils.setDescriptionsForPayload(mobileConfig);
    }

    /** False, with a message, if the value is blank. */
    static boolean isSet(String value) {
        if (StringUtils.isBlank(value)) {
            Utilities.addGlobalMessageToContext("javax.faces.component.UIInput.REQUIRED", FacesMessage.SEVERITY_ERROR);
            return false;
        }
        return true;
    }

    /** The non-blank lines of the text, trimmed, or null if there is none. */
    static String[] lines(String text) {
        String[] values = StringUtils.isBlank(text) ? new String[0]
                : Arrays.stream(text.split("\\R")).map(String::trim).filter(StringUtils::isNotEmpty).toArray(String[]::new);
        return values.length == 0 ? null : values;
    }

    /** The values one a line, as lines() reads them back. */
    static String text(String[] values) {
        return values == null ? "" : String.join("\n", values);
    }

    /** Removes the choice of the certificate payload from the list of certificate choices. */
    static void removeChoice(List<SelectItem> choices, String uuid) {
        choices.removeIf(item -> item.getValue() != null && item.getValue().equals(uuid));
    }

    /** Adds the choice of the certificate payload, or renames it if the list holds it. */
    static void putChoice(List<SelectItem> choices, String uuid, String label) {
        removeChoice(choices, uuid);
        choices.add(new SelectItem(uuid, label));
    }
}
