/*
 * Checks that reading a file whose only segment is five bytes that cannot be decrypted with the
 * given key and IV throws IOException instead of returning data.
 */
package com.dalvavio.mobilecontrol.server.mdmfile;

import java.io.IOException;

import org.junit.Test;

public class MdmFileInputStreamTest {

    @Test(expected = IOException.class)
    public void aSegmentThatCannotBeDecryptedFailsTheRead() throws Exception {
        FileSegment segment = new FileSegment();
        segment.setSegmentIndex(0);
        segment.setSegment(new byte[] { 1, 2, 3, 4, 5 });
        MdmFile mdmFile = new MdmFile();
        mdmFile.addFileSegment(segment);
        mdmFile.setSize(5L);

        new MdmFileInputStream(mdmFile, new byte[16], new byte[16]).read(new byte[8]);
    }
}
