package com.dalvavio.mobilecontrol.server.commons.centralexport;

/**
 * Id, name and owning customer of an object, as selected for the central export.
 */
public class ObjectIdNameCustomerIdDTO extends ObjectIdNameDTO {

    private final Long objectId;
    private String objectName;
    private final Long customerId;

    public ObjectIdNameCustomerIdDTO(final Long objectId, final String objectName, final Long customerId) {
        super(objectId, objectName);
        this.objectId = objectId;
        this.objectName = objectName;
        this.customerId = customerId;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public Long getCustomerId() {
        return customerId;
    }

    /**
     * Marks an object of the MTA customer whose name another object takes too, by the MTA customer's name.
     */
    public void appendSuperAdminSuffix(String mtaCustomerName) {
        objectName = objectName + " (" + mtaCustomerName + ")";
    }
}
