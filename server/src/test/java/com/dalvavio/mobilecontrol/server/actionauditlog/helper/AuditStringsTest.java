/*
 * Checks that AuditStrings.updateEntryCreator expands a changed MdmFile property into the new
 * file's id, the chosen member and the decrypted content. The mocked configuration returns the key
 * that file() encrypted with for customer 7 and the shared IV. That lets the content read back as
 * the original text. The old and new files differ in id, checksum and content, so the log must
 * name the new file.
 */
package com.dalvavio.mobilecontrol.server.actionauditlog.helper;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dalvavio.mobilecontrol.server.configuration.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.customer.Customer;
import com.dalvavio.mobilecontrol.server.managedobject.iosprofile.IosProfile;
import com.dalvavio.mobilecontrol.server.mdmfile.FileSegment;
import com.dalvavio.mobilecontrol.server.mdmfile.MdmFile;
import com.dalvavio.mobilecontrol.server.tools.aes.AES;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.jboss.logging.Logger;
import org.junit.Test;

public class AuditStringsTest {

    private static final byte[] KEY = new byte[32];
    private static final byte[] IV = new byte[16];

    @Test
    public void aProfileWhoseMdmFileChangedLogsTheDecryptedNewFile() throws Exception {
        MdmSystemConfiguration config = mock(MdmSystemConfiguration.class);
        // Returns a copy, so if the code under test changes the key array, the KEY that file()
        // encrypts with stays the same.
        when(config.generateCustomerSpecificKey(7L)).thenReturn(KEY.clone());
        when(config.getAesInitVector()).thenReturn(IV);
        Customer customer = new Customer();
        customer.setCustomerId(7L);
        IosProfile profile = new IosProfile();
        profile.setCustomer(customer);
        MdmFile oldFile = file(1L, "old", "<plist>old</plist>");
        MdmFile newFile = file(2L, "new", "<plist>new</plist>");
        profile.setMdmFile(newFile);
        StringBuilder logEntry = new StringBuilder();

        // The changed properties contain "mdmFile" and the members to show contain "checksum". The
        // old state, the new state and the names are parallel arrays for one property.
        AuditStrings.updateEntryCreator(Collections.singleton("mdmFile"), Collections.singleton("checksum"), config,
                profile, new Object[] {oldFile}, new Object[] {newFile}, new String[] {"mdmFile"}, logEntry,
                Logger.getLogger(AuditStringsTest.class));

        // The expected text is tab-separated: the file's id in brackets, the checksum, then the
        // decrypted content.
        assertTrue(logEntry.toString(), logEntry.toString().contains(
                "\t[MdmFile(ID=2)]:\tchecksum='new'\tMdmFileContent='<plist>new</plist>'"));
    }

    /**
     * Builds one encrypted segment at index 0. The size is the length of the plain text, not of
     * the encrypted data.
     */
    private static MdmFile file(Long id, String checksum, String content) throws Exception {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        FileSegment segment = new FileSegment();
        segment.setSegmentIndex(0);
        segment.setSegment(AES.encrypt(data, KEY, IV));
        MdmFile mdmFile = new MdmFile();
        mdmFile.addFileSegment(segment);
        mdmFile.setMdmFileId(id);
        mdmFile.setChecksum(checksum);
        mdmFile.setSize((long) data.length);
        return mdmFile;
    }
}
