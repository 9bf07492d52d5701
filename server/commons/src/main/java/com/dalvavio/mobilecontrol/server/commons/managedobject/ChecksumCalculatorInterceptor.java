package com.dalvavio.mobilecontrol.server.commons.managedobject;

import java.io.Serializable;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.jboss.logging.Logger;

/**
 * Intercepts save calls taking a {@link ManagedObject} and a modifier name, and skips the save
 * when the object's checksum has not changed.
 */

public class ChecksumCalculatorInterceptor implements Serializable {

    private static final long serialVersionUID = 1892570926406835306L;

    private static final Logger LOGGER = Logger.getLogger(ChecksumCalculatorInterceptor.class);

    /**
     * Runs around each intercepted save and expects the managed object first and the modifier name
     * second.
     */
    @AroundInvoke
    public Object onSaveManagedObject(InvocationContext ic) throws Exception {

        LOGGER.debug("onSaveManagedObject()");

        Object[] parameters = ic.getParameters();

        // A null or short parameter array fails here, before the object is read or changed.
        if (parameters == null || parameters.length < 2) {
            LOGGER.fatal("called method does not have enough parameters");
            throw new IllegalAccessException("called method does not have enough parameters");
        }

        // first parameter must be of type ManagedObject
        Object managedObjectParameter = parameters[0];
        if (!(managedObjectParameter instanceof ManagedObject)) {
            LOGGER.fatal("the first parameter is not an instance of managed object");
            throw new IllegalAccessException("the first parameter is not an instance of managed object");
        }

        // second parameter must be of type String
        Object modifierParameter = parameters[1];
        if (!(modifierParameter instanceof String)) {
            LOGGER.fatal("the second parameter is not an instance of String");
            throw new IllegalAccessException("the second parameter is not an instance of String");
        }

        ManagedObject managedObject = (ManagedObject) managedObjectParameter;
        String modifier = (String) modifierParameter;

        // Kept so the checksum can be put back if the save below throws.
        String checksumOriginal = managedObject.getChecksum();

        // calculate a new checksum based on the properties of the managed object
        String checksum = ManagedObjectUtils.calculateObjectChecksum(managedObject);

        // check if the entity has changed. if not, we must not update it and therefore cancel the save operation
        if (checksum.equals(managedObject.getChecksum())) {
            LOGGER.debug(managedObject + " does not have changed, cancel save procedure");
            // Returning null skips ic.proceed(), so the intercepted save never runs and its caller
            // gets null.
            return null;
        }

        // The id is identity-generated, so null means the object has never been inserted.
        if (managedObject.getManagedObjectId() == null) {
            managedObject.setInsertedBy(modifier);
        } else {
            managedObject.setUpdatedBy(modifier);
        }

        // yes it is changed, so set the new checksum
        managedObject.setChecksum(checksum);

        Object returner = null;

        // now, proceed invocation

        try {
            returner = ic.proceed();
        } catch (Exception e) {
            // Restoring the old checksum keeps a retried save from being cancelled as unchanged.
            // The insertedBy or updatedBy value set above stays.
            managedObject.setChecksum(checksumOriginal);
            throw e;
        }

        return returner;
    }
}
