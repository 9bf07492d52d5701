/*
 * Reads the first line through UnicodeReader to check that a leading byte order mark picks the
 * charset and is dropped from the text, and that without a mark the given default encoding
 * applies.
 */
package com.dalvavio.mobilecontrol.server.tools;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UnicodeReaderTest {

    /**
     * Prepends the mark bytes to the text bytes, so an empty mark array exercises the path with no
     * mark.
     */
    private static String firstLine(byte[] bom, byte[] text, String defaultEncoding) throws Exception {
        byte[] all = new byte[bom.length + text.length];
        System.arraycopy(bom, 0, all, 0, bom.length);
        System.arraycopy(text, 0, all, bom.length, text.length);
        try (BufferedReader reader = new BufferedReader(new UnicodeReader(new ByteArrayInputStream(all), defaultEncoding))) {
            return reader.readLine();
        }
    }

    @Test
    public void byteOrderMarkChoosesTheEncodingAndIsNotPartOfTheText() throws Exception {
        String line = "name;Jürgen";
        // In both cases the default differs from the mark's charset, so the right result proves
        // the mark won: the UTF-8 mark with an ISO-8859-1 default, then the UTF-16LE mark with a
        // UTF-8 default.
        assertEquals(line, firstLine(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF },
                line.getBytes(StandardCharsets.UTF_8), "ISO-8859-1"));
        assertEquals(line, firstLine(new byte[] { (byte) 0xFF, (byte) 0xFE },
                line.getBytes(StandardCharsets.UTF_16LE), "UTF-8"));
    }

    @Test
    public void withoutByteOrderMarkTheDefaultEncodingIsUsed() throws Exception {
        String line = "name;Jürgen";
        // With no mark, the ISO-8859-1 bytes for ü decode correctly only if the given default is
        // used.
        assertEquals(line, firstLine(new byte[0], line.getBytes(StandardCharsets.ISO_8859_1), "ISO-8859-1"));
    }
}
