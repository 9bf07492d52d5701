/*
 * Implements the S3 object DAO with no storage behind it. Every save, delete and cleanup call
 * returns without doing anything, and stream lookups return null. One application-scoped instance
 * serves all injection points and holds no state.
 */
package com.dalvavio.mobilecontrol.server.onpremimpl.s3;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.FileSegment;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3ObjectDAO;

import java.io.InputStream;
import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class S3ObjectDaoOnPremDummyImpl implements S3ObjectDAO, Serializable {
    private static final long serialVersionUID = 4964644570522762091L;

    public S3ObjectDaoOnPremDummyImpl() {
        // needed for container
    }

    @Override
    public void saveS3ObjectFromManagedObject(ManagedObject managedObject) {
        // NOP
    }

    @Override
    public void saveS3ObjectFromManagedObject(ManagedObject managedObject, FileSegment fileSegment) {
        // NOP
    }

    @Override
    public InputStream getS3ObjectStream(Customer customer, MdmFile downloadFile) {
        // Returns null for every customer and file, so callers must check for null before reading
        // the stream.
        return null;
    }

    @Override
    public void deleteS3ObjectByS3Location(String s3Location) {
        // NOP
    }

    @Override
    public void cleanUpOrphanedS3Objects() {
        // NOP
    }

}
