/*
 * Detects a byte order mark at the start of a stream, picks the matching charset, and decodes the
 * rest through an InputStreamReader. The constructor peeks at up to four bytes through a
 * PushbackInputStream and pushes back any that are not part of the mark; read and close then
 * delegate to that reader.
 */
package com.dalvavio.mobilecontrol.server.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads text whose encoding is given by a byte order mark (UTF-8, UTF-16 or UTF-32, big or little endian), and in
 * the given default encoding where there is none. The byte order mark itself is not part of the text read.
 */
public class UnicodeReader extends Reader {

    private static final int BOM_SIZE = 4;

    private final InputStreamReader reader;

    public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
        PushbackInputStream pushback = new PushbackInputStream(in, BOM_SIZE);
        byte[] bom = new byte[BOM_SIZE];
        int read = 0;
        int n;
        // Stops at four bytes or at end of stream, so a short stream leaves read below 4 and the
        // length guards below fail safely.
        while (read < BOM_SIZE && (n = pushback.read(bom, read, BOM_SIZE - read)) > 0) {
            read += n;
        }
        Charset charset;
        int bomLength;
        // UTF-32 is tested before UTF-16 because the UTF-32LE mark FF FE 00 00 starts with the
        // UTF-16LE mark FF FE.
        if (read >= 4 && bom[0] == 0 && bom[1] == 0 && (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF) {
            charset = Charset.forName("UTF-32BE");
            bomLength = 4;
        } else if (read >= 4 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE && bom[2] == 0 && bom[3] == 0) {
            charset = Charset.forName("UTF-32LE");
            bomLength = 4;
        } else if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
            charset = StandardCharsets.UTF_8;
            bomLength = 3;
        } else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
            charset = StandardCharsets.UTF_16BE;
            bomLength = 2;
        } else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
            charset = StandardCharsets.UTF_16LE;
            bomLength = 2;
        } else {
            // A null default falls back to the platform charset; an unknown name makes
            // Charset.forName throw.
            charset = defaultEncoding != null ? Charset.forName(defaultEncoding) : Charset.defaultCharset();
            bomLength = 0;
        }
        // Example: a UTF-8 mark followed by 'A' gives read 4 and bomLength 3, so one byte goes
        // back into the stream.
        if (read > bomLength) {
            pushback.unread(bom, bomLength, read - bomLength);
        }
        reader = new InputStreamReader(pushback, charset);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
