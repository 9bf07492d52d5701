package com.dalvavio.mobilecontrol.server.commons.azure.entities;

import javax.json.JsonObject;

/**
 * An app protection policy that is assigned to groups (Graph "targetedManagedAppProtection"); the
 * platform policies add their own settings.
 */
public abstract class TargetedManagedAppProtection extends ManagedAppPolicy {

    private static final long serialVersionUID = 1L;

    void initTargetedManagedAppProtection(final JsonObject obj) {
        initManagedAppPolicy(obj);
    }

    public abstract JsonObject toJsonObject();
}
