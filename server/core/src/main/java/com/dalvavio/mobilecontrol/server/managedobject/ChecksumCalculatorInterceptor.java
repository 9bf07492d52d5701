package com.dalvavio.mobilecontrol.server.managedobject;

import java.io.Serializable;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.jboss.logging.Logger;

/**
 * This class calculates an checksum of an managed object while saving in the
 * datastore, to check if it changed.
 */
public class ChecksumCalculatorInterceptor implements Serializable {

	/**
	 * Serial version uid
	 */
	private static final long serialVersionUID = 1892570926406835306L;

	/**
	 * Logger
	 */
	@Inject
	private Logger logger;

	public ChecksumCalculatorInterceptor() {

	}

	/**
	 * Only save methods whose first argument is a ManagedObject and second a String modifier are
	 * accepted. Any other signature fails with IllegalAccessException before the target runs.
	 */
	@AroundInvoke
	public Object onSaveManagedObject(InvocationContext ic) throws Exception {

		logger.debug("onSaveManagedObject()");

		final Object[] parameters = ic.getParameters();
		if (parameters == null || parameters.length < 2) {

			logger.fatal("called method does not have enough parameters");
			throw new IllegalAccessException("called method does not have enough parameters");
		}

		// first parameters must be a managed object which should be saved
		final Object managedObjectParameter = parameters[0];
		if ((managedObjectParameter instanceof ManagedObject) == false) {

			logger.fatal("the first parameter is not an instance of managed object");
			throw new IllegalAccessException("the first parameter is not an instance of managed object");
		}

		// second parameters must be a username which has updated the
		// managedobject
		final Object modifierParameter = parameters[1];
		if ((modifierParameter instanceof String) == false) {

			logger.fatal("the second parameter is not an instance of String");
			throw new IllegalAccessException("the second parameter is not an instance of String");
		}

		final ManagedObject managedObject = (ManagedObject) managedObjectParameter;
		final String modifier = (String) modifierParameter;

		// saves the original checksum in memory, if the write-process fails in
		// an exception
		// we have to set the previous checksum, to display the original
		// outdated state
		final String checksumOriginal = managedObject.getChecksum();

		// calculate checksum
		final String checksum = ManagedObjectUtils.calculateObjectChecksum(managedObject);
		// Compared with the stored checksum before it is overwritten. On a match the target method
		// is never invoked and null is returned, so callers must accept null for unchanged
		// objects.
		if (checksum.equals(managedObject.getChecksum()) == true) {

			// canceled save procedure, because the content of this managed
			// object has not been changed
			// this avoids unnecessary updates of the updateDate and
			// updatedBy attributes
			logger.debug(managedObject + "does not have changed, cancel save procedure");
			return null;
		}
		
		// if managed object was first inserted in the write-process
		if (managedObject.getManagedObjectId() == null) {
			
			// A null id means the object was never persisted, so the modifier is recorded as
			// inserter; otherwise as last updater.
			managedObject.setInsertedBy(modifier);
		} else {
			
			managedObject.setUpdatedBy(modifier);
		}

		// set checksum into managed object
		managedObject.setChecksum(checksum);

		Object returner = null;
		try {

			// finish save process
			returner = ic.proceed();
		} catch (Exception e) {

			// Restoring the old checksum keeps the object marked as differing from the stored
			// state, so a retry is not skipped as unchanged.
			managedObject.setChecksum(checksumOriginal);

			throw e;
		}
		
		return returner;
	}
}
