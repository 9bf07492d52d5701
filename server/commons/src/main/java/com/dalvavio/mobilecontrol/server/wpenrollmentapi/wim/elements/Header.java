/*
 * Writes the fixed 208-byte image header: an eight-byte tag, size, version, compression fields, a
 * random GUID, part and image counts, then four short resource headers with the boot index between
 * the third and fourth. init must run before write, because write reads guid, which only init
 * sets. Callers fill the offset table and XML data headers; the boot metadata and integrity
 * headers have no setter here, so they are written as freshly created.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The 208-byte header at the start of a WIM image: one part, one image, the lookup table and the
 * XML data.
 */
public class Header {

    public static final int SIZE = 208;

    /**
     * Five ASCII letters padded with three NUL bytes to eight.
     */
    private static final byte[] IMAGE_TAG = "MSWIM\0\0\0".getBytes(StandardCharsets.US_ASCII);

    private static final int VERSION = 0x10D00;

    private int flags;

    private int compressionSize;

    private UUID guid;

    private short partNumber;

    private short totalParts;

    private int imageCount;

    private ResourceHeaderShort offsetTable = new ResourceHeaderShort();

    private ResourceHeaderShort xmlData = new ResourceHeaderShort();

    private ResourceHeaderShort bootMetadata = new ResourceHeaderShort();

    private int bootIndex;

    private ResourceHeaderShort integrity = new ResourceHeaderShort();

    public void init() {
        guid = UUID.randomUUID();
        partNumber = 1;
        totalParts = 1;
        imageCount = 1;
        bootIndex = 0;
    }

    /**
     * Both fields already start at zero; this sets them back to zero after any other value.
     */
    public void setNoCompressionFlags() {
        flags = 0;
        compressionSize = 0;
    }

    /**
     * Field sizes add up to SIZE: 48 bytes through imageCount, four 24-byte resource headers and
     * the 4-byte boot index make 148, and 60 padding bytes bring it to 208.
     */
    public void write(ByteBuffer buffer) {
        buffer.put(IMAGE_TAG);
        buffer.putInt(SIZE);
        buffer.putInt(VERSION);
        buffer.putInt(flags);
        buffer.putInt(compressionSize);
        // The GUID goes out as two longs, most significant half first, in the buffer's own byte
        // order.
        buffer.putLong(guid.getMostSignificantBits());
        buffer.putLong(guid.getLeastSignificantBits());
        buffer.putShort(partNumber);
        buffer.putShort(totalParts);
        buffer.putInt(imageCount);
        offsetTable.write(buffer);
        xmlData.write(buffer);
        bootMetadata.write(buffer);
        buffer.putInt(bootIndex);
        integrity.write(buffer);
        // 60 unused bytes
        buffer.put(new byte[60]);
    }

    public ResourceHeaderShort getOffsetTable() {
        return offsetTable;
    }

    public void setOffsetTable(ResourceHeaderShort offsetTable) {
        this.offsetTable = offsetTable;
    }

    public ResourceHeaderShort getXmlData() {
        return xmlData;
    }

    public void setXmlData(ResourceHeaderShort xmlData) {
        this.xmlData = xmlData;
    }
}
