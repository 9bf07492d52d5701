package com.dalvavio.mobilecontrol.server.commons.managedobject.app;

import java.io.Serializable;

/**
 * An app offered for selection (e.g. in task bundles): name, identifier, its kind ("store" or "win32" for Windows
 * desktop apps, the install status for apps found on a device) and whether it is installed into the container.
 */
public class AppContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String identifier;

    private final String appType;

    private final boolean containerApp;

    public AppContainer(String name, String identifier, String appType, boolean containerApp) {
        this.name = name;
        this.identifier = identifier;
        this.appType = appType;
        this.containerApp = containerApp;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getAppType() {
        return appType;
    }

    public boolean isContainerApp() {
        return containerApp;
    }

    @Override
    public String toString() {
        return "AppContainer [name=" + name + ", identifier=" + identifier + ", appType=" + appType + ", containerApp="
            + containerApp + "]";
    }
}
