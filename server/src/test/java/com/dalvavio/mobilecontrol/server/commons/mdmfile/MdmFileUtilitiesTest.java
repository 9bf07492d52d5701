/*
 * Checks that MdmFileUtilities reads a stream into an MdmFile split into AES-encrypted segments,
 * records the total size and a SHA-256 checksum of the plain content, and sets database
 * persistence from its last argument.
 */
package com.dalvavio.mobilecontrol.server.commons.mdmfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Random;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class MdmFileUtilitiesTest {

    /**
     * The same 32-byte key is used both to build the file and to decrypt its segments.
     */
    private static final byte[] KEY = new byte[32];

    @Test
    public void splitsEncryptsAndChecksumsTheContent() throws Exception {
        // One full segment plus 1000 bytes, so the content splits into two segments and the second
        // holds 1000 bytes.
        byte[] content = new byte[FileSegment.MAX_SEGMENT_SIZE + 1000];
        // A fixed seed keeps the content the same on every run.
        new Random(7).nextBytes(content);

        MdmFile file = MdmFileUtilities.getMdmFileFromInputStream(new ByteArrayInputStream(content), "app.apk",
                "application/vnd.android.package-archive", KEY, false);

        assertEquals(2, file.getFileSegments().size());
        assertEquals(Long.valueOf(content.length), file.getSize());
        assertEquals(Long.valueOf(1000), file.getFileSegments().get(1).getSegmentSize());
        // The checksum is taken over the unencrypted content and compared in lower case.
        assertEquals(Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(content)), file.getChecksum().toLowerCase());
        assertTrue(file.getRdbmsPersistence());

        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        // Decrypting the segments in order and joining them must give back the original bytes, so
        // segment order is preserved.
        for (int i = 0; i < 2; i++) {
            decrypted.write(AES.decrypt(file.getFileSegments().get(i).getSegment(), KEY));
        }
        assertArrayEquals(content, decrypted.toByteArray());
    }

    @Test
    public void centralBackendKeepsTheFileOutsideTheDatabase() throws Exception {
        MdmFile file = MdmFileUtilities.getMdmFileFromInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}),
                "a.json", "application/json", KEY, true);

        // With the last argument true the file is not kept in the database; three bytes fit in one
        // segment.
        assertFalse(file.getRdbmsPersistence());
        assertEquals(1, file.getFileSegments().size());
    }
}
