/*
 * Builds enrollment images and reads them back as little-endian binary: the magic and fixed header
 * fields, where the lookup table and the XML data sit, and the XML text. The second test runs the
 * builder in the commons wim package with the same inputs, so both builders must write the braced
 * package id.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class WIMEnrollmentBakeryTest {

    @Test
    public void imageHeaderPointsAtLookupTableAndXmlData() throws Exception {
        byte[] image = new WIMEnrollmentBakery().createEnrollmentImage("joe@example.com", "s&cret", "https://mdm.example.com",
                "0c7f1a52-6d0e-4d67-9f43-5f0e2b6b1a11");
        ByteBuffer header = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);

        assertArrayEquals("MSWIM\0\0\0".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(image, 8));
        assertEquals(208, header.getInt(8));

        // lookup table: 7 distinct files plus the metadata resource, 50 bytes each
        long tableSize = header.getLong(48) & 0x00FFFFFFFFFFFFFFL;
        long tableOffset = header.getLong(56);
        assertEquals(8 * 50, tableSize);

        // the XML data follows the lookup table and ends the image
        long xmlSize = header.getLong(72) & 0x00FFFFFFFFFFFFFFL;
        long xmlOffset = header.getLong(80);
        assertEquals(tableOffset + tableSize, xmlOffset);
        // The XML data must end exactly at the last byte of the image.
        assertEquals(image.length, xmlOffset + xmlSize);
        // UnicodeLittle decodes little-endian UTF-16.
        String xml = new String(image, (int) xmlOffset, (int) xmlSize, "UnicodeLittle");
        // TOTALBYTES must equal the XML offset, which is the number of bytes that come before the
        // XML.
        assertTrue(xml.contains("<TOTALBYTES>" + xmlOffset + "</TOTALBYTES>"));
    }

    @Test
    public void imageXmlCarriesThePackageIdOfTheCustomizations() throws Exception {
        String uuid = "0c7f1a52-6d0e-4d67-9f43-5f0e2b6b1a11";
        // This call passes the server without a scheme, unlike the first test.
        byte[] image = new WIMEnrollmentBakery().createEnrollmentImage("joe@example.com", "secret", "mdm.example.com", uuid);
        byte[] worker = new com.dalvavio.mobilecontrol.server.commons.wim.WIMEnrollmentBakery()
                .createEnrollmentImage("joe@example.com", "secret", "mdm.example.com", uuid);
        assertTrue(imageXml(image).contains("<PACKAGEID>{" + uuid + "}</PACKAGEID>"));
        assertTrue(imageXml(worker).contains("<PACKAGEID>{" + uuid + "}</PACKAGEID>"));
    }

    private static String imageXml(byte[] image) throws Exception {
        ByteBuffer header = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        // The top byte of the size field is masked off; only the low seven bytes count as the
        // length.
        long xmlSize = header.getLong(72) & 0x00FFFFFFFFFFFFFFL;
        return new String(image, (int) header.getLong(80), (int) xmlSize, "UnicodeLittle");
    }
}
