/*
 * Carries one profile node of a central export tree: the id and name held by the parent model,
 * plus the profile's managed object type. With the five-argument constructor it also carries the
 * profile identifier and the app group names not assigned to the customer. Only the type can be
 * changed after construction.
 */
package com.dalvavio.mobilecontrol.server.session.service.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;

public class CentralExportProfileTreeModel extends AbstractCentralExportTreeModel {
    private ManagedObjectType managedObjectType;

    /**
     * The profile identifier (iOS, macOS) and the app groups (as HTML lines) the profile refers to that are not assigned to the customer.
     */
    private String identifier;

    /**
     * Stays null, like identifier, when the three-argument constructor is used.
     */
    private String appGroupNamesNotAssigned;

    public CentralExportProfileTreeModel(Long id, String name, ManagedObjectType managedObjectType) {
        super(id, name);
        this.managedObjectType = managedObjectType;
    }

    public CentralExportProfileTreeModel(Long id, String name, ManagedObjectType managedObjectType, String identifier,
                                         String appGroupNamesNotAssigned) {
        this(id, name, managedObjectType);
        this.identifier = identifier;
        this.appGroupNamesNotAssigned = appGroupNamesNotAssigned;
    }

    public ManagedObjectType getManagedObjectType() {
        return managedObjectType;
    }

    public void setManagedObjectType(ManagedObjectType managedObjectType) {
        this.managedObjectType = managedObjectType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getAppGroupNamesNotAssigned() {
        return appGroupNamesNotAssigned;
    }
}
