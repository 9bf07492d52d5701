/*
 * Shared base for managed-object services; its one method passes a managed-object id to whichever
 * DAO the caller supplies and returns that DAO's list of customer ids.
 */
package com.dalvavio.mobilecontrol.server.session.service.managedobject;

import com.dalvavio.mobilecontrol.server.commons.managedobject.AbstractManagedObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;

import java.util.List;

public abstract class AbstractManagedObjectService<T extends ManagedObject> {

    public List<Long> getCustomerIdsWithReferencedManagedObjects(AbstractManagedObjectDAO<T> managedObjectDAO, Long managedObjectId) {
        return managedObjectDAO.getCustomerIdsWithReferencedManagedObjects(managedObjectId);
    }

}
