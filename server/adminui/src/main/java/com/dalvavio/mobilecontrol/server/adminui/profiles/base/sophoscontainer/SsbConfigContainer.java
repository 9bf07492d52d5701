package com.dalvavio.mobilecontrol.server.adminui.profiles.base.sophoscontainer;

import com.dalvavio.mobilecontrol.server.sophoscontainer.Url;
import com.dalvavio.mobilecontrol.server.sophoscontainer.ssb.SsbConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Form-side holder of a container profile's SSB configuration. The platform subclasses supply the
 * concrete configuration type and the id of the form that shows it.
 */
public abstract class SsbConfigContainer<T extends SsbConfiguration> {

    protected T config;

    /**
     * True when the container was created from a stored configuration, or once the SSB config has
     * been saved.
     */
    private boolean configured;

    protected SsbConfigContainer(T ssbConfig) {
        this.config = ssbConfig;
        this.configured = ssbConfig != null;
    }

    /**
     * Assigns a new, empty configuration of the platform's type to config.
     */
    protected abstract void createConfig();

    public abstract String getUIFormId();

    /**
     * Starts a new SSB configuration without domains and bookmarks.
     */
    public void initConfigDefault() {
        createConfig();
        config.setAllowList(new ArrayList<>());
        config.setBookmarks(new ArrayList<>());
    }

    /**
     * The allowed domains of the configuration; empty when there is no configuration or no list.
     */
    public List<Url> getDomainItems() {
        if (config == null || config.getAllowList() == null) {
            return Collections.emptyList();
        }
        return config.getAllowList();
    }

    public T getConfig() {
        return config;
    }

    public void setConfig(T config) {
        this.config = config;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }
}
