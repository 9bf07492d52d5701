package com.dalvavio.mobilecontrol.server.commons.central;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One entry of an integrity list sent to the central service: the local id of an object, the id
 * the central service knows it by, and when the central service last updated it (ISO 8601).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IntegrityItemResponseJson {

    private final Long id;

    private final String centralId;

    private final String updatedAt;

    public IntegrityItemResponseJson(Long id, String centralId, String updatedAt) {
        this.id = id;
        this.centralId = centralId;
        this.updatedAt = updatedAt;
    }

    public Long getId() {
        return id;
    }

    public String getCentralId() {
        return centralId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }
}
