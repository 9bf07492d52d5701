package com.dalvavio.mobilecontrol.server.mdmfile;

import com.dalvavio.mobilecontrol.server.tools.StringUtils;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.tools.aes.EncryptionException;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MdmFileUtilities {

    /**
     * Do not create an instance of this class.
     * Use its static methods.
     */
    private MdmFileUtilities() {

    }


    /**
     * Encrypt a given content as byte array into single MdmFile 
     * 
     * <p>
     * At first the input stream will be read to its end.
     * The content will be segmented into chunks of maximum size 
     * {@link FileSegment#MAX_SEGMENT_SIZE}.
     * Each chunk of byte or blob is encrypted with the given key;
     * then each chunk is stored into a FileSegment;
     * those FileSegment are finally added to the resulting MdmFile.
     *
     * The checksum of the filecontent is computed while storing the file.
     * 
     * All other data, like name, size and mimetype will become collected
     * during processing the file.
     * 
     * @param in The input stream to read the file content from.
     * @param fileName The name of the file to set into resulting mdm file.
     * @param contentType The mime type to set into resulting mdm file.
     * @param encryptionKey  The symmetric key which will be used for encryption the MdmFile.
     * @param initVector The initial vector to use for encryption of the MDM file.
     * 
     * @return The resulting MDM file object. 
     * The MdmFile won't be persisted in database when call to this method. That has 
     * to be done by the caller!
     * 
     * @throws NoSuchAlgorithmException A HashAlgorithm to compute the checksum is missing.
     * @throws IOException If an io error occours while reading from <code>in</code>.
     * @throws EncryptionException If an error occours during encrypting the content.
     */
    public static MdmFile getMdmFileFromInputStream(
            final InputStream in, final String fileName,
            final String contentType, byte[] encryptionKey, byte[] initVector)
            throws NoSuchAlgorithmException, IOException, EncryptionException {

        MdmFile mdmFile = new MdmFile();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        mdmFile.setFileName(fileName);

        byte[] buffer = new byte[FileSegment.MAX_SEGMENT_SIZE];
        int read = 0;
        int segmentCounter = 0;
        long total = 0L;

        while((read = in.read(buffer)) >= 0) {

            FileSegment segment = new FileSegment();

            byte[] tmpBuffer = new byte[read];
            System.arraycopy(buffer, 0, tmpBuffer, 0, read);
            digest.update(tmpBuffer);

            segment.setSegment(AES.encrypt(tmpBuffer, encryptionKey, initVector));

            segment.setSegmentSize((long)read);
            segment.setSegmentIndex(segmentCounter);
            mdmFile.addFileSegment(segment);

            total += read;
            segmentCounter++;
        }

        mdmFile.setMimeType(contentType);
        mdmFile.setSize(total);
        mdmFile.setChecksum(StringUtils.byteToHexStr(digest.digest()));

        return mdmFile;
    }
}
