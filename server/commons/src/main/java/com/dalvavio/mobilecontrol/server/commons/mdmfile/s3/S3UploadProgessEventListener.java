package com.dalvavio.mobilecontrol.server.commons.mdmfile.s3;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;

import java.util.concurrent.ExecutionException;

/**
 * Reports how far the upload of a managed object's file to the object store has got.
 */
public interface S3UploadProgessEventListener {

    int getCurrentUploadProgessInPercent(ManagedObject managedObject) throws ExecutionException;

    /**
     * The same for a {@link com.dalvavio.mobilecontrol.server.managedobject.ManagedObject} (the editors built on its types).
     */
    int getCurrentUploadProgessInPercent(com.dalvavio.mobilecontrol.server.managedobject.ManagedObject managedObject) throws ExecutionException;
}
