package com.dalvavio.mobilecontrol.server.commons.winphonemdm.protocols;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Alert;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Item;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.SyncBody;

/**
 * LocURI and data of the item of a generic alert (code 1226) sent by the device, e.g. the result
 * of an app installation reported with a Reversed-Domain-Name meta type.
 */
public class AlertContainer {

    private final String locURI;

    private final String data;

    public AlertContainer(String locURI, String data) {
        this.locURI = locURI;
        this.data = data;
    }

    public String getLocURI() {
        return locURI;
    }

    public String getData() {
        return data;
    }

    /**
     * The first item of a 1226 alert in the body whose meta type equals type, or null if there is
     * none. The LocURI comes from the item's source (or target).
     */
    public static AlertContainer getAlertForType(SyncBody body, String type) {
        for (Alert alert : body.getAlertList()) {
            if (alert.getData() == null || !"1226".equals(alert.getData().getContent())) {
                continue;
            }
            for (Item item : alert.getItems()) {
                if (item.getMeta() != null && type.equals(item.getMeta().getType())) {
                    String locURI = item.getSource() != null ? item.getSource().getLocURI()
                            : item.getTarget() != null ? item.getTarget().getLocURI() : "";
                    return new AlertContainer(locURI, item.getData() != null ? item.getData().getContent() : null);
                }
            }
        }
        return null;
    }
}
