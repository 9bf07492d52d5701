package com.dalvavio.mobilecontrol.server.session.service.centralexport;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObjectType;

/**
 * Central export tree node for a profile, adding the managed object type to the id and name kept
 * by the base class.
 */
public class CentralExportProfileTreeModel extends AbstractCentralExportTreeModel {
    private ManagedObjectType managedObjectType;

    public CentralExportProfileTreeModel(Long id, String name, ManagedObjectType managedObjectType) {
        super(id, name);
        this.managedObjectType = managedObjectType;
    }

    public ManagedObjectType getManagedObjectType() {
        return managedObjectType;
    }

    public void setManagedObjectType(ManagedObjectType managedObjectType) {
        this.managedObjectType = managedObjectType;
    }
}
