package com.dalvavio.mobilecontrol.server.adminui.profiles.macos;

import com.dalvavio.mobilecontrol.server.adminui.util.Utilities;
import com.dalvavio.mobilecontrol.server.commons.managedobject.macospolicy.MacOsPolicyType;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsMobileConfig;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsPkcs12Certificate;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsPolicyConfigType;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsRestrictions;
import com.dalvavio.mobilecontrol.server.commons.platformconfig.macosmobileconfig.MacOsRootCertificate;
import com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig.Payload;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

/**
 * Helpers of the macOS policy editor: the payload kinds offered, the certificate choices and the names the overview
 * shows.
 */
public final class MacOsPolicyUtils {

    private MacOsPolicyUtils() {
    }

    /**
     * The payload kinds a policy of the type may hold, values being the names of MacOsPolicyConfigType; payloads of
     * the whole Mac are offered for device policies only.
     */
    public static List<SelectItem> getSelectableConfigGeneral(MacOsPolicyType type) {
        List<SelectItem> items = new ArrayList<>();
        for (MacOsPolicyConfigType configType : MacOsPolicyConfigType.values()) {
            if (!configType.isDeviceOnly() || MacOsPolicyType.device.equals(type)) {
                items.add(new SelectItem(configType.name(),
                        Utilities.getLocalizedMessage("config_macos_configType_" + configType.name())));
            }
        }
        return items;
    }

    /**
     * Appends the policy's client certificates (PKCS#12 and SCEP) and root certificates to the choices: the payload
     * UUID as value, the file or SCEP name as label.
     */
    public static void setUpCertificateLists(MacOsMobileConfig mobileConfig, List<SelectItem> clientCertificates,
            List<SelectItem> rootCertificates) {
        for (MacOsPkcs12Certificate certificate : mobileConfig.getPkcs12Certificates()) {
            clientCertificates.add(new SelectItem(certificate.getPayloadUUID(), certificate.getPayloadCertificateFileName()));
        }
        if (mobileConfig.getScep() != null) {
            clientCertificates.add(new SelectItem(mobileConfig.getScep().getPayloadUUID(), mobileConfig.getScep().getName()));
        }
        for (MacOsRootCertificate certificate : mobileConfig.getRootCertificates()) {
            rootCertificates.add(new SelectItem(certificate.getPayloadUUID(), certificate.getPayloadCertificateFileName()));
        }
    }

    /**
     * Gives every payload without a name the name of its kind, as the overview of the policy shows it.
     */
    public static void setDescriptionsForPayload(MacOsMobileConfig mobileConfig) {
        for (Payload payload : mobileConfig.getPayloads()) {
            MacOsPolicyConfigType type = MacOsPolicyConfigType.byPayloadType(payload.getPayloadType());
            if (payload.getConfigName() == null && type != null) {
                payload.setConfigName(Utilities.getLocalizedMessage("config_macos_configType_" + type.name()));
            }
        }
    }

    /** New restrictions allow everything, as a Mac without them does. */
    public static void setRestrictionsDefaultValues(MacOsRestrictions restrictions) {
        restrictions.setAllowCamera(true);
        restrictions.setAllowAirDrop(true);
        restrictions.setAllowCloudDocumentSync(true);
        restrictions.setAllowCloudKeychainSync(true);
        restrictions.setAllowScreenShot(true);
        restrictions.setAllowFingerprintForUnlock(true);
        restrictions.setAllowMusicService(true);
        restrictions.setAllowAssistant(true);
    }
}
