package com.dalvavio.mobilecontrol.server.tools;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The class {@code AndroidManifestDecoder} is a service to decode
 * an Android Manifest file (manifest file in an APK) in its binary
 * XML form and to extract attribute values from it.
 */
public final class AndroidManifestDecoder {

    /** sizeof(DWORD) value used a more than one place. */
    private static final int SIZEOF_DWORD = 4;

    /** XML tag, for example to identifiy the end of document. */
    private static final int END_DOC_TAG    = 0x00100101;
    /**
     * Chunk type markers read as little-endian ints; tag chunks are found by comparing whole
     * 4-byte words against these.
     */
    private static final int START_TAG      = 0x00100102;
    private static final int END_TAG        = 0x00100103;

    /**
     * Index where integer in binary code is the STRING INDEX TABLE.
     */
    private static final int OFFSET_STRING_INDEX_TABLE = 36;

    /**
     * Pointer to offset within binary XML code, where the offset
     * to the STRING TABLE comes.
     */
    private static final int OFFSET_END_OF_STRING_TABLE = 12;

    /**
     * Pointer to offset within binary XML code, where the number
     * of STRINGS in STRING INDEX TABLE comes.
     */
    private static final int OFFSET_NUMBER_OF_STRING_IN_TABLE = 16;

    /**
     * sizeof(xml start tag element).
     */
    private static final int SIZEOF_XML_START_TAG = 0x00000024;

    /**
     * Offset pointer (in bytes) in a XML start tag to the actual tag.
     */
    private static final int OFFSET_STRINGINDEX_TAG_NAME = 20;

    /**
     * Offset pointer (in bytes) in a XML start tag to the attribute.
     */
    private static final int OFFSET_NUMBER_OF_ATTRIBUTES = 28;

    /**
     * sizeof(xml tag with no attributes).
     */
    private static final int SIZEOF_XML_END_TAG = 0x00000024 - 0x0000000C;

    /**
     * sizeof(xml attribute element).
     */
    private static final int SIZEOF_XML_ATTRIBUTE = 20;

    /**
     * Offset pointer (in bytes) in a XML attribute to the attribute name.
     */
    private static final int OFFSET_STRINGINDEX_ATTRIBUTE_NAME = 4;

    /**
     * Offset pointer (in bytes) in a XML attribute to the attribute value.
     */
    private static final int OFFSET_STRINGINDEX_ATTRIBUTE_VALUE = 8;

    /**
     * Offset pointer (in bytes) in a XML attribute to a integer value.
     */
    private static final int OFFSET_INTEGER_ATTRIBUTE_VALUE = 16;

    /**
     * sizeof an UTF-16 (unicode) character.
     */
    private static final int SIZEOF_UNICODE = 2;

    /**
     * Offset value used to decode string.
     *
     * @see #getXmlStringFromStringTableByOffSet(byte[], int)
     */
    private static final int OFFSET_STRING_VALUE = 2;

    /**
     * Private constructor to avoid object need.
     */
    private AndroidManifestDecoder() {

    }

    /**
     * Extracts the string values form the APK file depending on the
     * parameter.
     * <p>
     * For more information see {@link #getXMLData(byte[], String[], String, boolean)}.
     *
     * @see #getXMLData(byte[], String[], String, boolean)
     * @param xml By the APK file given xml data in binary structure.
     * @param nodeHierarchy node | node/node hiarachy in XML to search from the root.
     * @param attribute Name of the attribute that is of interest, not null.
     * @param multipleStrings Multiple (more than one) string could be requested.
     * @return Set of found strings, never null but could be empty if there are no values found.
     */
    public static List<String>  getXMLData(final byte[] xml, final String nodeHierarchy,
            final String attribute, final boolean multipleStrings) {
        // split drops trailing empty parts, so "manifest/application/" searches the same path as
        // "manifest/application". A null path throws NullPointerException.
        final String[] hierarchyInArray = nodeHierarchy.split("/");

        return getXMLData(xml, hierarchyInArray, attribute, multipleStrings);
    }

    /***
     * This is the interface to the package. Searches for the given node hierarchy
     * (i.e. 'manifest/application/activity') and retrieves 1 or more
     * Strings results.
     *
     * Parsing is stopped after the first result if only one string value is requested.
     *
     * Example: AndroidManifest.xml
     *    ...
     *    <manifest ...>
     *        ...
     *      <application app:authKey="abc...">
     *          ...
     *      </application>
     *      ...
     *    </manifest>
     *    ...
     *  --> getXMLData(xml, "manifest/application", "app:authKey", false)
     *      results in "abc....".
     *
     * @param xml Binary XML data as it is decoded from the APK
     * @param nodeHierarchy Single node or node path in XML file. Searches starts always from root.
     * @param attribute Attribute to find.
     * @param multipleStrings For true could in more than one position be one requested XML attribute.
     * @return List of found results, never null but empty if nothing was found.
     */
    public static List<String> getXMLData(final byte[] xml, final String[] nodeHierarchy,
            final String attribute, final boolean multipleStrings) {

        // Every early exit below returns this same list, so the result is never null.
        final List<String> stringList = new ArrayList<String>();

        // The header fields read below lie before the string index table, so shorter data cannot
        // hold them. A null xml throws NullPointerException here.
        if (xml.length < OFFSET_STRING_INDEX_TABLE) {
            return stringList;
        }

        // Number of 4-byte entries in the string index table, which starts at offset 36.
        final int numberStrings = byteArrayToInteger(xml, OFFSET_NUMBER_OF_STRING_IN_TABLE);

        // The product is computed in long to avoid int overflow: 0x40000000 * 4 wraps to 0 as an
        // int and would pass this check.
        if (numberStrings < 0
                || OFFSET_STRING_INDEX_TABLE + (long) numberStrings * SIZEOF_DWORD > xml.length) {
            return stringList;
        }

        // Each string in string table has its individual string pointer.
        // Points to WORD inside string table, where the individual length
        // information is included in.
        final int offSetStringTable =
                OFFSET_STRING_INDEX_TABLE + numberStrings * SIZEOF_DWORD;

        // The header value at offset 12 is only the place where the scan for the first start tag
        // begins; a negative value means nothing can be read.
        int startSearch = byteArrayToInteger(xml, OFFSET_END_OF_STRING_TABLE);
        if (startSearch < 0) {
            return stringList;
        }

        // look from the end of the string table up to length-4 if we find a start_tag
        for (int i = startSearch; i < xml.length-SIZEOF_DWORD; i = i + SIZEOF_DWORD) {
            // Moves in 4-byte steps. If no start tag is found, startSearch stays unchanged, and
            // the loop below usually stops at once on an unknown chunk type.
            if (byteArrayToInteger(xml, i) == START_TAG) {
                startSearch = i;
                break;
            }
        }

        // this are the number of hierachy entries in the hierarchy parameter
        // of this method, which are expected to be found.
        final int numHierachyEntries = nodeHierarchy.length;

        // This is the number of entitites currently found in the manifest XML file.
        int countHierachyEntriesFound = 0;
        // index of the hiearchy entity, that has to search now
        int indexHierarchyToSearch = 0;
        // Number of elements currently open around the parse position.
        int elementDepth = 0;

        // search through xml file for first occurence
        int currentOffSet = startSearch;
        // Every case either advances currentOffSet by at least 24 bytes or leaves the loop, so the
        // loop always ends.
        thisloop: while (currentOffSet >= 0 && currentOffSet <= xml.length - SIZEOF_DWORD) {
            int tagIdentifier = byteArrayToInteger(xml, currentOffSet);
            switch (tagIdentifier) {
            case START_TAG: {
                // A start tag needs its full 36-byte header before the name and attribute count
                // can be read.
                if (currentOffSet > xml.length - SIZEOF_XML_START_TAG) {
                    break thisloop;
                }
                // null when the name's string index does not resolve; a null name never matches
                // the path.
                String name = getXmlString(xml, offSetStringTable,
                        currentOffSet + OFFSET_STRINGINDEX_TAG_NAME);
                int numbAttrs = byteArrayToInteger(xml, currentOffSet + OFFSET_NUMBER_OF_ATTRIBUTES);
                currentOffSet += SIZEOF_XML_START_TAG;
                // The attribute block end is checked in long, so a huge count cannot wrap around.
                // A negative count or a block past the end stops parsing.
                if (numbAttrs < 0
                        || currentOffSet + (long) numbAttrs * SIZEOF_XML_ATTRIBUTE > xml.length) {
                    break thisloop;
                }
                // check if we are already in the tag we are looking for
                if (elementDepth == indexHierarchyToSearch
                        && name != null && name.equals(nodeHierarchy[indexHierarchyToSearch])) {
                    // we are in the tag we are looking for. Increament the found tag depth
                    // counter and set the searching tag depth to one hierarchy deeper for
                    // the next tag.
                    countHierachyEntriesFound++;
                    // The index stops at the last path element once full depth is reached, so
                    // nodeHierarchy[indexHierarchyToSearch] never goes past the array. For
                    // manifest/application: after manifest, count=1 and index=1; after
                    // application, count=2 and index stays 1.
                    if (countHierachyEntriesFound < numHierachyEntries) {
                        indexHierarchyToSearch++;
                    }
                    // Above the target depth this loop only steps over the attributes.
                    for (int i = 0; i < numbAttrs; i++) {
                        String attrName = getXmlString(xml, offSetStringTable,
                                currentOffSet + OFFSET_STRINGINDEX_ATTRIBUTE_NAME);
                        String attrValue = null;

                        // if the hierarchy to find has the same number of entries like
                        // depth levels currently reached we are at the target level.
                        // attributes have to be parsed now
                        if (countHierachyEntriesFound == numHierachyEntries) {
                            if (attrName != null && attrName.equals(attribute)) {
                                attrValue = getXmlString(xml, offSetStringTable,
                                        currentOffSet + OFFSET_STRINGINDEX_ATTRIBUTE_VALUE);
                                // A value with no resolvable string, such as a negative string
                                // index, falls back to the typed 32-bit value at offset 16,
                                // formatted in decimal.
                                if (attrValue == null) {
                                    int  integerValue =
                                            byteArrayToInteger(xml, currentOffSet + OFFSET_INTEGER_ATTRIBUTE_VALUE);
                                    attrValue = Integer.toString(integerValue);
                                }
                                stringList.add(attrValue);

                                // In single-value mode the first match ends the parse and the
                                // remaining attributes are not read.
                                if(!multipleStrings) {
                                    break thisloop;
                                }
                            }
                        }


                        // Each attribute record is 20 bytes.
                        currentOffSet += SIZEOF_XML_ATTRIBUTE;
                    }
                } else {
                    // we are not in the tag we are looking for.
                    // we have to skip the attributes of that tag
                    for (int i = 0; i < numbAttrs; i++) {
                        currentOffSet += SIZEOF_XML_ATTRIBUTE;
                    }
                }

                elementDepth++;
                break;
            }
            case END_TAG: {
                // An end tag needs 24 bytes before its name can be read.
                if (currentOffSet > xml.length - SIZEOF_XML_END_TAG) {
                    break thisloop;
                }
                String name = getXmlString(xml, offSetStringTable,
                        currentOffSet + OFFSET_STRINGINDEX_TAG_NAME);
                elementDepth--;
                // Only the end tag of the innermost matched path element changes depth;
                // other closing tags leave the counters alone.
                if (countHierachyEntriesFound > 0
                        && elementDepth == countHierachyEntriesFound - 1
                        && name != null && name.equals(nodeHierarchy[countHierachyEntriesFound - 1])) {
                    // the tag matches the tag we are looking for.
                    // go one hierarchie up for the nodeHierarchy we are searching for
                    if (countHierachyEntriesFound > 0) {
                        // Below full depth the index equals the count, and both step back. At full
                        // depth the index already sits one below the count, so only the count
                        // drops. For manifest/application: closing application gives count=1 and
                        // index=1, so the next application start tag matches again.
                        if (indexHierarchyToSearch == countHierachyEntriesFound) {
                            indexHierarchyToSearch--;
                        }
                        countHierachyEntriesFound--;
                    }
                }
                currentOffSet += SIZEOF_XML_END_TAG;
                break;
            }
            // Whatever was collected so far is returned.
            case END_DOC_TAG: {
                // end of document found, we could not find xml-file correctly.
                // possible that hierarchy is not correct at the file the attributes
                // are searched on.
                break thisloop;
            }
            // Any other chunk type ends the parse; this is why the scan above jumps straight to
            // the first start tag.
            default:
                // unknown document signature found. Stop parsing
                break thisloop;
            }
        } // end of while loop

        return stringList;
    }

    /**
     * Extracts string from string index table at offset.
     *
     * @param xml Decompiled XML file.
     * @param offStringTable Offset within xml binary data for string table.
     * @param currentOffSet Actual xml start tag offset.
     * @return Searched looged string value.
     */
    private static String getXmlString(final byte[] xml, final int offStringTable,
            final int currentOffSet) {
        String returner = null;
        // The word at currentOffSet is an index into the string index table; a negative index
        // yields null.
        int offSetInStringIndexTable = byteArrayToInteger(xml, currentOffSet);
        if (offSetInStringIndexTable >= 0) {
            // Computed in long so that a large index cannot wrap to a small offset.
            long offInStringIndexTable = OFFSET_STRING_INDEX_TABLE
                    + (long) offSetInStringIndexTable * SIZEOF_DWORD;
            // Keeps the entry inside the index table, i.e. index < numberStrings. With 3 strings
            // the table spans 36..48: index 2 reads 44..48 and passes, while index 3 needs 48..52
            // and is rejected.
            if (offInStringIndexTable + SIZEOF_DWORD <= offStringTable) {
                // Index entries hold offsets relative to the start of the string table; the sum is
                // done in long before the range check.
                long offInStringTable = (long) offStringTable
                        + byteArrayToInteger(xml, (int) offInStringIndexTable);
                // An offset equal to xml.length passes here and is then rejected by the callee's
                // own length check.
                if (offInStringTable >= 0 && offInStringTable <= xml.length) {
                    returner = getXmlStringFromStringTableByOffSet(xml, (int) offInStringTable);
                }
            }
        }
        return returner;
    }

    /**
     * Extracts string from the string table, where the string offset is within
     * the string index table.
     *
     * @param xml Xml binary code.
     * @param strOff Offset in XML binary code for the xml string.
     * @return String value of start tag element.
     */
    private static String getXmlStringFromStringTableByOffSet(final byte[] xml, final int strOff) {
        String returner = null;
        // The 2-byte length prefix must fit inside the array.
        if (strOff < 0 || strOff > xml.length - OFFSET_STRING_VALUE) {
            return null;
        }
        // Length in UTF-16 code units, read as a signed short, so prefixes of 0x8000 and above
        // come back negative and give null.
        final int strLen  = shortLittleEndian2BigEndian(xml, strOff);
        final int offStringValue = strOff + OFFSET_STRING_VALUE;
        if (strLen < 0 || offStringValue + (long) strLen * SIZEOF_UNICODE > xml.length) {
            return null;
        }
        // Two bytes per unit: a length of 3 copies 6 bytes starting right after the prefix.
        final byte[] chars = new byte[strLen * SIZEOF_UNICODE];
        for (int i = 0; i < strLen; i++) {
            chars[i*SIZEOF_UNICODE] = xml[offStringValue+i*SIZEOF_UNICODE];
            chars[i*SIZEOF_UNICODE+1] = xml[offStringValue+i*SIZEOF_UNICODE+1];
        }
        try {
            // UTF-16LE is a charset every JVM must support, so the catch branch does not run in
            // practice.
            returner = new String(chars, "UTF-16LE");
        } catch (UnsupportedEncodingException ex) {
            // no valid return value in case of error
            returner = "";
        }
        return returner;
    }

    /**
     * The binary XML in the .apk is stored in little-endian byte order.
     * To extract correct values we need to swap some
     * bytes. We use the {@link ByteBuffer} to do that.
     *
     * @param xml Array of bytes read from resource input.
     * @param off Offset where in {@code xml} to start to decode.
     * @return Short integer value in big endian format.
     */
    private static int shortLittleEndian2BigEndian(final byte[] xml, final int off) {
        // Sign-extends the 16-bit value. put throws IndexOutOfBoundsException if fewer than 2
        // bytes remain, so callers check bounds first.
        final int sizeofShort = 2;
        final ByteBuffer bbuf = ByteBuffer.allocate(sizeofShort);
        bbuf.order(ByteOrder.LITTLE_ENDIAN);
        bbuf.put(xml, off, sizeofShort);
        return bbuf.getShort(0);
    }

    /**
     * Another endianness conversion used for integer values.
     *
     * @param xml Raw data in byte array.
     * @param off Offset in {@code xml} array.
     * @return Integer value starting at offset {@code off}.
     */
    private static int byteArrayToInteger(final byte[] xml, final int off) {
        // Reads 4 bytes as a signed little-endian int. put throws IndexOutOfBoundsException if off
        // + 4 exceeds the array length, so every caller checks bounds before calling.
        final int sizeofInt = 4;
        final ByteBuffer bbuf = ByteBuffer.allocate(sizeofInt);
        bbuf.order(ByteOrder.LITTLE_ENDIAN);
        bbuf.put(xml, off, sizeofInt);
        return bbuf.getInt(0);
    }

}
