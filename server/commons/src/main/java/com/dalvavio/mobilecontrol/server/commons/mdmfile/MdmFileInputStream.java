package com.dalvavio.mobilecontrol.server.commons.mdmfile;

import com.dalvavio.mobilecontrol.server.commons.customer.Customer;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;
import com.dalvavio.mobilecontrol.server.commons.mdmfile.s3.S3ObjectDAO;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.enterprise.inject.spi.CDI;

import org.apache.commons.io.IOUtils;

import org.jboss.logging.Logger;

/**
 * Supports read access to an MDM binary file stored in a segmented form.
 * <p>
 * The content of an MDM file is stored byte-wise (encrypted) in several file segments.
 * To feel convenient when accessing the content of an MDM file the MdmFileInputStream
 * may be used.
 * <p>
 * Each segment is decrypted with the key and init vector passed to
 * {@link #MdmFileInputStream(MdmFile, byte[], byte[])} when it is loaded.
 * <p>
 * The {@link #available()} method returns the file size minus the bytes read so far.
 * Reading the complete MDM File should be done by reading until <code>-1</code> is returned.
 * <p>
 * <b>Attention:</b> This class is not thread safe!
 */
public class MdmFileInputStream extends InputStream implements Closeable {

    private static final Logger logger = Logger.getLogger(MdmFileInputStream.class);
    
    private MdmFile mdmFile;
    private int currentSegmentIndex;
    private FileSegment currentSegment;
    private byte[] buffer;
    private int currentBufferIndex;

    private byte[] decryptKey;
    private byte[] initVector;

    private long totalRead = 0L;

    /**
     * Creates a MdmFileInputStream which returns the content of the given MdmFile
     * in byte-wise manner.
     * @param mdmFile The MDM Binary file to return as InputStream.
     * @param decryptKey The key to decrypt the MDM file segments. 
     * This key was used in {@link MdmFileUtilities#getMdmFileFromInputStream(java.io.InputStream, String, String, byte[], byte[])} to encrypt the file segments.
     * @param initVector Initial Vector that was used in {@link MdmFileUtilities#getMdmFileFromInputStream(java.io.InputStream, String, String, byte[], byte[])} as well.
     */
    public MdmFileInputStream(final MdmFile mdmFile, final byte[] decryptKey, final byte[] initVector) {
        super();
        this.mdmFile = mdmFile;
        this.decryptKey = decryptKey;
        this.currentSegmentIndex = 0;
        this.initVector = initVector;
    }

    /**
     * Creates a MdmFileInputStream for a file of the given customer. A file kept outside the
     * database (not rdbmsPersistence) is read from the object store as its one encrypted segment.
     * The segments carry their own init vector, so none is given.
     */
    public MdmFileInputStream(final Customer customer, final MdmFile mdmFile, final byte[] decryptKey) throws IOException {
        this(mdmFile, decryptKey, null);
        if (Boolean.FALSE.equals(mdmFile.getRdbmsPersistence())) {
            FileSegment segment = new FileSegment();
            segment.setSegmentIndex(MdmFile.S3_FILE_SEGMENT_KEY);
            try (InputStream in = CDI.current().select(S3ObjectDAO.class).get().getS3ObjectStream(customer, mdmFile)) {
                segment.setSegment(IOUtils.toByteArray(in));
            }
            this.mdmFile = new MdmFile();
            this.mdmFile.setSize(mdmFile.getSize());
            this.mdmFile.setFilesegments(Collections.singletonMap(MdmFile.S3_FILE_SEGMENT_KEY, segment));
        }
    }

    @Override
    public int read() throws IOException {
        if (buffer == null) {
            // first read load first buffer 
            try {
                currentSegment = mdmFile.getFileSegments().get(currentSegmentIndex++);
                if (currentSegment == null) { // should not happen...  
                    throw new IOException("the mdm file does not contain content");
                }
                buffer = decrypt(currentSegment.getSegment());
                currentBufferIndex = 0;
            } catch (DecryptionException e) {
                logger.error("could not decrypt mdmfile segment", e);
                throw new IOException("could not decrypt mdmfile segment", e);
            }
        }
        if (currentBufferIndex >= buffer.length) { // end reached load next buffer
            try {
                currentSegment = mdmFile.getFileSegments().get(currentSegmentIndex++);
                if (currentSegment == null) {
                    // end reached
                    return -1;
                }
                buffer = decrypt(currentSegment.getSegment());
                currentBufferIndex = 0;
            } catch (DecryptionException e) {
                logger.error("could not decrypt mdmfile segment", e);
                throw new IOException("could not decrypt mdmfile segment", e);
            }
        }
        totalRead++;
        // unsigned value, so that a 0xFF byte is not taken for end of stream
        return buffer[currentBufferIndex++] & 0xFF;
    }

    @Override
    public int read(byte b[]) throws IOException {
        int read=0;
        if (buffer == null) {
            // first read load first buffer 
            try {
                currentSegment = mdmFile.getFileSegments().get(currentSegmentIndex++);
                if (currentSegment == null) { // should not happen...  
                    throw new IOException("the mdm file does not contain content");
                }
                buffer = decrypt(currentSegment.getSegment());
                currentBufferIndex = 0;
            } catch (DecryptionException e) {
                logger.error("could not decrypt mdmfile segment", e);
                throw new IOException("could not decrypt mdmfile segment", e);
            }
        }
        if (currentBufferIndex >= buffer.length) { // end reached load next buffer
            try {
                currentSegment = mdmFile.getFileSegments().get(currentSegmentIndex++);
                if (currentSegment == null) {
                    // end reached
                    return -1;
                }
                buffer = decrypt(currentSegment.getSegment());
                currentBufferIndex = 0;
            } catch (DecryptionException e) {
                logger.error("could not decrypt mdmfile segment", e);
                throw new IOException("could not decrypt mdmfile segment", e);
            }
        }

        // fill b
        if (b.length <= buffer.length - currentBufferIndex) {
            //b is fully contained in buffer
            System.arraycopy(buffer, currentBufferIndex, b, 0, b.length);
            read = b.length;
            currentBufferIndex += read;
        } else {
            // rest of the segment is smaller than b, copy until segment end
            System.arraycopy(buffer, currentBufferIndex, b, 0, buffer.length-currentBufferIndex);
            read = buffer.length-currentBufferIndex;
            currentBufferIndex += read;
        }
        totalRead += read;
        return read;
    }

    @Override
    public int available() {
        return (int) (this.mdmFile.getSize() - totalRead);
    }

    @Override
    public void close() {
        if (buffer != null) {
            Arrays.fill(buffer, (byte)0);
        }
        currentSegment = null;
        buffer = null;
    }

    /**
     * Resets the segment index and the count of bytes read.
     * <p>
     * <b>NOTE:</b> The currently loaded segment and the position inside of it are kept,
     * so the remaining bytes of that segment are returned before reading starts again
     * with the first segment. Copying the stream into a file or an output stream after
     * a reset may therefore lead to inconsistent/corrupt content.
     */
    @Override
    public synchronized void reset() throws IOException {
        this.currentSegmentIndex = 0;
        this.totalRead = 0L;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        byte[] b1 = new byte[len];
        int read = this.read(b1);
        if (read > 0) {
            System.arraycopy(b1, 0, b, off, read);
        }
        return read;
    }

    // Segments written with a version prefix carry their own init vector; older ones were
    // encrypted with the given one.
    private byte[] decrypt(byte[] segment) throws DecryptionException {
        if (initVector == null || AES.hasSmcPrefix(segment)) {
            return AES.decrypt(segment, decryptKey);
        }
        return AES.legacyDecrypt(segment, decryptKey, initVector);
    }

    @Override
    public long skip(long n) throws IOException {
        throw new IOException("mdm input stream does not support skip operation");
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
