/*
 * Supplies an on-premises implementation of the S3 upload progress listener that reports zero
 * percent for every managed object.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.s3;

import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3UploadProgessEventListener;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

/**
 * Session-scoped beans must be passivation-capable, which is why the class is Serializable.
 */
@Named
@SessionScoped
public class S3UploadProgessEventListenerOnPremDummyImpl implements S3UploadProgessEventListener,
        Serializable {

    private static final long serialVersionUID = 2998939566826464507L;

    @Override
    public int getCurrentUploadProgessInPercent(ManagedObject managedObject) throws ExecutionException {
        // this is just a dummy for on prem
        return 0;
    }

    /**
     * This overload takes the other package's ManagedObject and behaves identically.
     */
    @Override
    public int getCurrentUploadProgessInPercent(com.dalvavio.mobilecontrol.server.managedobject.ManagedObject managedObject) throws ExecutionException {
        // this is just a dummy for on prem
        return 0;
    }
}
