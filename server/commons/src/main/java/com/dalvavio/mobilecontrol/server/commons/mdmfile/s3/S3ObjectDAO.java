package com.dalvavio.mobilecontrol.server.commons.mdmfile.s3;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.commons.managedobject.ManagedObject;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.FileSegment;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.MdmFile;

import java.io.InputStream;

/**
 * Dao interface for handling s3 objects.
 */
public interface S3ObjectDAO {

    /**
     * Creates the S3-Object including the corresponding S3 file.
     * It will also set the managed object's s3Location field.
     *
     * @param object managed object to take the features from
     */
    void saveS3ObjectFromManagedObject(ManagedObject object);

    /**
     * Updates the S3-Object including the corresponding S3 file and update the s3Location of the given managed object.
     *
     * @param object          managed object to take the features from and update
     * @param updatedSegments The Segment(s) to update. If null the whole file will be updated.
     */
    void saveS3ObjectFromManagedObject(ManagedObject object, FileSegment updatedSegments);

    /**
     * Getter to get the inputstream of the s3 object.
     *
     * @param customer customer owning the file
     * @param mdmFile  mdm file
     * @return inputstream with file
     */
    InputStream getS3ObjectStream(Customer customer, MdmFile mdmFile);


    /**
     * Will delete a S3 Object and his Local Reference based on its S3 Location
     *
     * @param s3Location which identify the S3 Reference
     */
    void deleteS3ObjectByS3Location(String s3Location);

    /**
     * Cleans up orphaned s3 objects.
     */
    void cleanUpOrphanedS3Objects();


}
