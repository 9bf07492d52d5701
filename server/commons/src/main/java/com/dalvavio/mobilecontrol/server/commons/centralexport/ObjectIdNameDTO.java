package com.dalvavio.mobilecontrol.server.commons.centralexport;

/**
 * Id and name of an object, as selected for the central export.
 */
public class ObjectIdNameDTO {

    private final Long objectId;

    private final String objectName;

    public ObjectIdNameDTO(final Long objectId, final String objectName) {
        this.objectId = objectId;
        this.objectName = objectName;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getObjectName() {
        return objectName;
    }
}
