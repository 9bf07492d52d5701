/*
 * Builds a Windows provisioning package as an in-memory WIM image that carries one workplace
 * enrollment for the given user, secret, server address and package id. createEnrollmentImage
 * fills the XML templates and calls createEntry for every directory and file in a fixed tree
 * order, assigning each entry its byte offset in the metadata block. For files,
 * prepareFileDataForStorage hashes the content and records it in a lookup table and a write queue,
 * shared only within one call. The image is then written in order: file data after a reserved
 * 208-byte header area, then the metadata block, lookup table and XML description, and finally the
 * header, which needs all the earlier offsets.
 */
package com.dalvavio.mobilecontrol.server.commons.wim;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.DirEntry;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.Header;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.ResourceHeader;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.ResourceHeaderShort;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.SecurityBlock;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.tools.SeekableByteArrayChannel;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.tools.WindowsFileTime;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.WIMEnrollmentBakeryException;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import javax.enterprise.context.ApplicationScoped;
import javax.interceptor.Interceptors;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class is responsible for creating a ppkg enrollment provisioning image.
 */
@ApplicationScoped
@Interceptors({DebugMethodCallInterceptor.class})
public class WIMEnrollmentBakery implements Serializable {

    private static final long serialVersionUID = 2610573569542656579L;

    // Markers in the templates that createEnrollmentImage replaces with XML-escaped values. A
    // marker that does not appear in a template is left alone by String.replace.
    private static final String GUID_PLACEHOLDER = "%GUID%";
    private static final String FQDN_PLACEHOLDER = "%FQDN%";
    private static final String SECRET_PLACEHOLDER = "%SECRET%";
    private static final String USER_PLACEHOLDER = "%USER%";

    // Fixed content of Multivariant.xml, stored without a byte-order mark.
    private static final byte[] MULTIVARIANT_XML = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Elements Type=\"Multivariant\">"
            + "<Element Index=\"0\"></Element>"
            + "</Elements>").getBytes(StandardCharsets.UTF_8);

    // Template for AnswerFile.xml; createEnrollmentImage prepends the UTF-8 byte-order mark after
    // the markers are replaced.
    private static final String ANSWER_FILE_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<Settings xmlns=\"urn:schemas-microsoft-com:windows-provisioning\">"
            + "<Customizations>"
            + "<Common>"
            + "<Workplace><Enrollments>"
            + "<UPN UPN=\"" + USER_PLACEHOLDER + "\">"
            + "<AuthPolicy>OnPremise</AuthPolicy>"
            + "<DiscoveryServiceFullUrl>" + FQDN_PLACEHOLDER + "/EnrollmentServer/Discovery.svc</DiscoveryServiceFullUrl>"
            + "<EnrollmentServiceFullUrl>" + FQDN_PLACEHOLDER + "/EnrollmentServer/Service.svc</EnrollmentServiceFullUrl>"
            + "<PolicyServiceFullUrl>" + FQDN_PLACEHOLDER + "/EnrollmentServer/PolicyService.svc</PolicyServiceFullUrl>"
            + "<Secret>" + SECRET_PLACEHOLDER + "</Secret></UPN></Enrollments></Workplace>"
            + "</Common></Customizations></Settings>";

    // Fixed content of CommonSettings.xml, stored without a byte-order mark.
    private static final byte[] COMMON_SETTINGS_XML = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Elements Type=\"CommonSettings\">"
            +"<Element Index=\"1\"></Element>"
            +"</Elements>").getBytes(StandardCharsets.UTF_8);

    // Template for customizations.xml, the only template with the GUID marker; the id is placed
    // inside braces, matching PACKAGEID in PPKG_META.
    private static final String CUSTOMIZATIONS_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
            "<WindowsCustomizations>"+
            "<PackageConfig xmlns=\"urn:schemas-Microsoft-com:Windows-ICD-Package-Config.v1.0\">"+
            "<ID>{"+GUID_PLACEHOLDER+"}</ID>"+
            "<Name>DalvavioMobileControlEnrollment</Name>"+
            "<Version>1.0</Version>"+
            "<OwnerType>OEM</OwnerType>"+
            "<Rank>0</Rank>"+
            "</PackageConfig>"+
            "<Settings xmlns=\"urn:schemas-microsoft-com:windows-provisioning\">" +
            "<Customizations>" +
            "<Common>" +
            "<Workplace>" +
            "<Enrollments>" +
            "<UPN UPN=\""+USER_PLACEHOLDER+"\" Name=\""+USER_PLACEHOLDER+"\">" +
            "<AuthPolicy>OnPremise</AuthPolicy>" +
            "<DiscoveryServiceFullUrl>"+FQDN_PLACEHOLDER+"/EnrollmentServer/Discovery.svc</DiscoveryServiceFullUrl>" +
            "<EnrollmentServiceFullUrl>"+FQDN_PLACEHOLDER+"/EnrollmentServer/Service.svc</EnrollmentServiceFullUrl>" +
            "<PolicyServiceFullUrl>"+FQDN_PLACEHOLDER+"/EnrollmentServer/PolicyService.svc</PolicyServiceFullUrl>" +
            "<Secret>"+SECRET_PLACEHOLDER+"</Secret>" +
            "</UPN>" +
            "</Enrollments>" +
            "</Workplace>" +
            "</Common>" +
            "</Customizations>" +
            "</Settings>" +
            "</WindowsCustomizations>";

    // Fixed content of MasterDatastore.xml, with the UTF-8 byte-order mark EF BB BF already
    // prepended.
    private static final byte[] MASTER_DATASTORE_XML =
            ArrayUtils.addAll(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
            ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
            "<ConfigurationSourceList Version=\"1.0\">"+
            "<ConfigurationSource Name=\"RunTime\" Path=\"$(_prov)\\RunTime.xml\">"+
            "<EventList>"+
            "<Event Name=\"RunTime\" />"+
            "</EventList>"+
            "</ConfigurationSource>"+
            "</ConfigurationSourceList>").getBytes(StandardCharsets.UTF_8));

    // Template for Workplace_0.provxml; the user value becomes the type of the innermost
    // characteristic.
    private static final String WORKPLACE_0_PROVXML = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"+
            "<wap-provisioningdoc>"+
              "<characteristic type=\"Provisioning\">"+
                "<characteristic type=\"Enrollments\">"+
                  "<characteristic type=\""+USER_PLACEHOLDER+"\">"+
                    "<parm name=\"AuthPolicy\" value=\"0\" datatype=\"integer\" />"+
                    "<parm name=\"DiscoveryServiceFullUrl\" value=\""+FQDN_PLACEHOLDER+"/EnrollmentServer/Discovery.svc\" datatype=\"string\" />"+
                    "<parm name=\"EnrollmentServiceFullURL\" value=\""+FQDN_PLACEHOLDER+"/EnrollmentServer/Service.svc\" datatype=\"string\" />"+
                    "<parm name=\"PolicyServiceFullURL\" value=\""+FQDN_PLACEHOLDER+"/EnrollmentServer/PolicyService.svc\" datatype=\"string\" />"+
                    "<parm name=\"Secret\" value=\""+SECRET_PLACEHOLDER+"\" datatype=\"string\" />"+
                  "</characteristic>"+
                "</characteristic>"+
              "</characteristic>"+
            "</wap-provisioningdoc>";

    // Fixed content of RunTime.xml with a UTF-8 byte-order mark; it names the Workplace_0.provxml
    // path that the image places under Prov/RunTime.
    private static final byte[] RUNTIME_XML = ArrayUtils.addAll(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
            ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
            "<ConfigurationSource Version=\"1.0\">"+
            "<ConfigurationSet Type=\"provxml\" SettingsGroup=\"Workplace\" Data=\"$(_prov)\\RunTime\\Workplace_0.provxml\" />"+
            "</ConfigurationSource>").getBytes(StandardCharsets.UTF_8));


    // Image description with nine %s slots, filled in order by generateXML: WIM total bytes,
    // package id, directory count, file count, image total bytes, then the high and low parts of
    // the time, twice.
    private static final String PPKG_META = "<WIM><TOTALBYTES>%s</TOTALBYTES>"+
            "<IMAGE INDEX=\"1\">"+
            "<NAME>DalvavioMobileControlEnrollment</NAME>"+
            "<DESCRIPTION/><AUTHOR>DalvavioMobileControl</AUTHOR>"+
            "<VERSION>1.0</VERSION>"+
            "<ALTITUDE>2000</ALTITUDE>"+
            "<RESETCLEAR>0</RESETCLEAR>"+
            "<PACKAGEID>{%s}</PACKAGEID>"+
            "<DIRCOUNT>%s</DIRCOUNT>"+
            "<FILECOUNT>%s</FILECOUNT>"+
            "<TOTALBYTES>%s</TOTALBYTES>"+
            "<HARDLINKBYTES>0</HARDLINKBYTES>"+
            "<CREATIONTIME><HIGHPART>%s</HIGHPART><LOWPART>%s</LOWPART></CREATIONTIME>"+
            "<LASTMODIFICATIONTIME><HIGHPART>%s</HIGHPART><LOWPART>%s</LOWPART></LASTMODIFICATIONTIME>"+
            "<WIMBOOT>0</WIMBOOT>"+
            "</IMAGE></WIM>";

    // Match the tree built in createEnrollmentImage: 7 directories (root, CommonSettings,
    // Multivariant, 1, 0, Prov, RunTime) and 7 XML files.
    private static final String FILE_COUNT = "7";
    private static final String DIR_COUNT = "7";

    // Returns the complete image bytes. All four arguments must be non-null, because escapeXml
    // calls replace on them and the resulting NullPointerException is not caught here.
    public byte[] createEnrollmentImage(final String user, final String secret, final String fqdn, final String uuid) throws WIMEnrollmentBakeryException {
        final Map<Integer,ResourceHeader> lookupTable = new HashMap<>();
        final Queue<FileBytesWithHeader> writeQueue = new LinkedList<>();
        final Queue<DirEntry> entryMetaDataQueue = new LinkedList<>();

        try (SeekableByteArrayChannel destChannel = new SeekableByteArrayChannel()) {

            byte[] answerFileXml = ArrayUtils.addAll(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
                    ANSWER_FILE_XML
                            .replace(USER_PLACEHOLDER, escapeXml(user))
                            .replace(SECRET_PLACEHOLDER, escapeXml(secret))
                            .replace(FQDN_PLACEHOLDER, escapeXml(fqdn))
                            .getBytes(StandardCharsets.UTF_8));

            byte[] customizationXml = ArrayUtils.addAll(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
                    CUSTOMIZATIONS_XML
                            .replace(USER_PLACEHOLDER, escapeXml(user))
                            .replace(SECRET_PLACEHOLDER, escapeXml(secret))
                            .replace(FQDN_PLACEHOLDER, escapeXml(fqdn))
                            .replace(GUID_PLACEHOLDER, escapeXml(uuid))
                            .getBytes(StandardCharsets.UTF_8));

            byte[] workplace0Xml = ArrayUtils.addAll(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
                    WORKPLACE_0_PROVXML
                            .replace(USER_PLACEHOLDER, escapeXml(user))
                            .replace(SECRET_PLACEHOLDER, escapeXml(secret))
                            .replace(FQDN_PLACEHOLDER, escapeXml(fqdn))
                            .getBytes(StandardCharsets.UTF_8));

            // Sum of original sizes over every file reference: deduplicated repeats are added in
            // prepareFileDataForStorage, first copies in the write loop below.
            AtomicLong finishedTotalBytes = new AtomicLong(0L);
            // Offsets are relative to the metadata block; starting at 8 leaves room ahead of the
            // root entry for the security block that is written first into that block.
            int entryOffset = 8;
            // Skips the 208-byte header area, so file data starts at 208; the header is written
            // into this area last through map(0, 208).
            destChannel.position(208L);

            // The root has no name, so its length stays 104: (104 + 6) & ~7 = 104.
            DirEntry rootDir = createEntry("", entryOffset, null,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += rootDir.getLength();
            // Each sibling group is followed by 8 extra bytes before the next group's offset; the
            // children offset must be set only after all siblings are placed.
            entryOffset += 8;
            rootDir.setChildrenOffset(entryOffset);

            // Root holds CommonSettings and Multivariant; their children follow after the 8-byte
            // gap.
            DirEntry commonSettingsDir = createEntry("CommonSettings", entryOffset, null,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += commonSettingsDir.getLength();
            DirEntry multivariantDir = createEntry("Multivariant", entryOffset, null,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += multivariantDir.getLength();
            entryOffset += 8;
            commonSettingsDir.setChildrenOffset(entryOffset);

            // CommonSettings holds directory 1 and CommonSettings.xml.
            DirEntry oneDir = createEntry("1", entryOffset, null,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += oneDir.getLength();
            DirEntry commonSettingsXmlEntry = createEntry("CommonSettings.xml", entryOffset,COMMON_SETTINGS_XML,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += commonSettingsXmlEntry.getLength();
            entryOffset += 8;
            multivariantDir.setChildrenOffset(entryOffset);

            // Multivariant holds directory 0 and Multivariant.xml.
            DirEntry zeroDir = createEntry("0", entryOffset, null,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += zeroDir.getLength();
            DirEntry multivariantXmlEntry = createEntry("Multivariant.xml", entryOffset,MULTIVARIANT_XML,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += multivariantXmlEntry.getLength();
            entryOffset += 8;
            oneDir.setChildrenOffset(entryOffset);

            // Directory 1 holds only AnswerFile.xml.
            DirEntry answerFileXmlEntry = createEntry("AnswerFile.xml", entryOffset, answerFileXml,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += answerFileXmlEntry.getLength();
            entryOffset += 8;
            zeroDir.setChildrenOffset(entryOffset);

            // Directory 0 holds customizations.xml, MasterDatastore.xml and Prov, so its children
            // offset is set before these three are created.
            DirEntry customizationsXmlEntry = createEntry("customizations.xml", entryOffset, customizationXml,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += customizationsXmlEntry.getLength();

            DirEntry masterDatastoreXmlEntry = createEntry("MasterDatastore.xml", entryOffset, MASTER_DATASTORE_XML,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += masterDatastoreXmlEntry.getLength();
            DirEntry provDir = createEntry("Prov", entryOffset, null,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += provDir.getLength();
            entryOffset += 8;
            provDir.setChildrenOffset(entryOffset);

            // Prov holds RunTime and RunTime.xml; RunTime in turn holds only Workplace_0.provxml.
            DirEntry runtimeDir = createEntry("RunTime", entryOffset, null,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += runtimeDir.getLength();
            DirEntry runTimeXmlEntry = createEntry("RunTime.xml", entryOffset,RUNTIME_XML,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += runTimeXmlEntry.getLength();
            entryOffset += 8;
            runtimeDir.setChildrenOffset(entryOffset);

            DirEntry workplace0ProvxmlEntry = createEntry("Workplace_0.provxml", entryOffset, workplace0Xml,finishedTotalBytes,lookupTable,entryMetaDataQueue,writeQueue);
            entryOffset += workplace0ProvxmlEntry.getLength();
            // After this last gap, entryOffset is the full metadata length, security block area
            // included, and it sizes the buffer below.
            entryOffset += 8;

            long currentPos = destChannel.position();
            // Queued resources are written back to back from offset 208; each one's offset is set
            // from the running position before its write consumes the buffer's remaining bytes.
            for (FileBytesWithHeader req : writeQueue) {
                req.getRes().getHeaderShort().setOffset(currentPos);
                currentPos += req.getBuffer().remaining();
                finishedTotalBytes.addAndGet(req.getRes().getHeaderShort().getOrigSize());
                destChannel.write(req.getBuffer());
            }

            // Resource entry for the metadata block itself, placed right after the last file's
            // data; its size is the final entryOffset.
            ResourceHeaderShort headerShort = new ResourceHeaderShort();
            headerShort.setFlag((byte) 2);
            headerShort.setOffset(destChannel.position());
            headerShort.setSize(entryOffset);
            headerShort.setOrigSize(entryOffset);
            ResourceHeader metaData = new ResourceHeader();
            metaData.init();
            metaData.setHeaderShort(headerShort);

            // A direct buffer of exactly the metadata length, filled with the security block and
            // then every entry in creation order.
            ByteBuffer buffer = ByteBuffer.allocateDirect(entryOffset).order(ByteOrder.LITTLE_ENDIAN);

            SecurityBlock block = new SecurityBlock();
            block.init();
            block.write(buffer);

            for(DirEntry entry : entryMetaDataQueue) {
                entry.write(buffer);
            }

            // Resets position to 0 and limit to capacity so the SHA-1 covers the whole block, not
            // just what the writes reached.
            buffer.clear();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(buffer);

            // md.update consumed the buffer up to its limit, so without this second reset the
            // channel write below would write nothing.
            buffer.clear();
            metaData.setHash(md.digest());

            long metaSize = entryOffset;

            destChannel.write(buffer);

            metaData.getHeaderShort().setSize(metaSize);
            metaData.getHeaderShort().setCompressed(false);
            long pos = destChannel.position();

            // Describes the lookup table, which begins where the metadata block ends.
            ResourceHeaderShort offsetTable = new ResourceHeaderShort();
            offsetTable.setOffset(pos);

            // Reserves 50 bytes per stored resource plus one for the metadata entry; the int casts
            // limit the image to int-sized positions.
            buffer = destChannel.map(
                    (int) destChannel.position(),
                    (lookupTable.size()+1) * 50)
                        .order(ByteOrder.LITTLE_ENDIAN);

            // write lookup table
            for (ResourceHeader res : lookupTable.values()) {
                res.write(buffer);
            }
            // The metadata block's entry goes after all file resources in the table.
            metaData.write(buffer);

            // Used as an absolute image offset, since the table size is computed as this position
            // minus the table's start offset.
            pos = buffer.position();

            long offsetTableSize = pos - offsetTable.getOffset();
            offsetTable.setSize(offsetTableSize);
            offsetTable.setOrigSize(offsetTableSize);
            offsetTable.setFlag((byte) 2);

            Header header = new Header();
            header.init();
            header.setNoCompressionFlags();
            header.setOffsetTable(offsetTable);

            // pos, the end of the lookup table, becomes the WIM-level total bytes; UnicodeLittle
            // encodes as UTF-16 little-endian with a byte-order mark.
            byte[] xmlBytes = generateXML((int) pos, finishedTotalBytes.get(), escapeXml(uuid)).getBytes("UnicodeLittle");

            ResourceHeaderShort xmlData = new ResourceHeaderShort();
            xmlData.setFlag((byte) 2);
            xmlData.setOffset(pos);
            xmlData.setSize(xmlBytes.length);
            xmlData.setOrigSize(xmlBytes.length);

            header.setXmlData(xmlData);

            // The XML description is placed right after the lookup table, at the offset recorded
            // in xmlData.
            ByteBuffer xmlBuffer = destChannel.map((int) pos, xmlBytes.length);
            xmlBuffer.put(xmlBytes);

            // Written last because the header records the offset table and XML positions that are
            // only known now.
            ByteBuffer headerBuffer = destChannel.map(0, 208)
                    .order(ByteOrder.LITTLE_ENDIAN);

            header.write(headerBuffer);

            return destChannel.getUnderlyingBytes();

        } catch (IOException | NoSuchAlgorithmException e) {
            // Checked failures are wrapped; runtime exceptions such as a null argument pass
            // through unwrapped.
            throw new WIMEnrollmentBakeryException(e);
        }
    }

    // Hashes a file entry's bytes with SHA-1 and stores one resource per distinct content. A
    // repeat adds a reference and its size to the total, and nothing is queued for it. A new
    // resource is queued, with its offset left for the write loop in createEnrollmentImage.
    private void prepareFileDataForStorage(
            final DirEntry entry,
            final Map<Integer, ResourceHeader> lookupTable,
            final Queue<FileBytesWithHeader> writeQueue,
            final AtomicLong finishedTotalBytes)
            throws NoSuchAlgorithmException {

        long size = entry.getFileLength();

        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // Hashes the whole backing array of the entry's data buffer.
        byte[] hash = md.digest(entry.getFileData().array());
        entry.setHash(hash);

        // Resources are keyed by Arrays.hashCode of the 20-byte digest, not by the digest itself.
        int hashCode = Arrays.hashCode(hash);
        ResourceHeader res = new ResourceHeader();
        // The new header is stored before it is filled in; it is the same object, so the fields
        // set below are seen through the table.
        ResourceHeader existent = lookupTable.putIfAbsent(hashCode, res);
        if (existent!=null) {
            existent.incrRefCount();
            // Only repeats are counted here; a first copy's size is added when the write loop
            // writes it.
            finishedTotalBytes.addAndGet(size);
            return;
        }

        ResourceHeaderShort header = new ResourceHeaderShort();

        res.setHash(hash);
        res.setHeaderShort(header);
        writeQueue.add(new FileBytesWithHeader(entry.getFileData(), res));
        header.setSize(size);
        header.setOrigSize(size);
        header.setCompressed(false);
    }

    // Builds one directory entry (null fileData) or file entry at the given metadata offset, sets
    // its padded length, and appends it to entryMetaDataQueue, so the queue order is the order in
    // which entries are written.
    private DirEntry createEntry(String fileName, int entryOffset, byte[] fileData,final AtomicLong finishedTotalBytes, final Map<Integer, ResourceHeader> lookupTable, final Queue<DirEntry> entryMetaDataQueue, final Queue<FileBytesWithHeader> writeQueue) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Fixed part of an entry before the name; a named entry adds the name length plus 2.
        int len = 104;
        boolean isDirectory = fileData==null;
        DirEntry entry = new DirEntry(isDirectory, fileData);
        entry.init();
        entry.setOffset(entryOffset);

        entry.setAttribute(isDirectory ? 16 : 0);
        if (fileName != null && !fileName.isEmpty()) {
            entry.setFileName(fileName);
            len += entry.getFileNameLength() + 2;
        }
        // align to 8 Byte boundary
        len  = ((len + 6) & ~7);
        entry.setLength(len);
        if (isDirectory) {
            // Directories get an all-zero 20-byte hash and no lookup-table resource.
            entry.setHash(new byte[20]);
        } else {
            prepareFileDataForStorage(entry, lookupTable, writeQueue,finishedTotalBytes);
        }
        entryMetaDataQueue.add(entry);
        return entry;
    }

    // Pairs file bytes waiting to be written with their lookup-table resource, so the write loop
    // can set the resource's offset at the moment the bytes are written.
    private static class FileBytesWithHeader {

        private ByteBuffer buffer;

        private ResourceHeader res;

        public FileBytesWithHeader(ByteBuffer buffer, ResourceHeader res) {
            this.buffer = buffer;
            this.res = res;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public ResourceHeader getRes() {
            return res;
        }
    }

    // Escapes a value for use in XML text or attribute content.
    private static String escapeXml(final String value) {
        // & is replaced first; otherwise the & inside entities added later would be escaped again.
        // Example: a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // Fills PPKG_META. The package id is the same uuid that is placed in customizations.xml.
    private String generateXML(final int totalBytes, final long finishedTotalBytes, final String packageId) {
        // The current time as a Windows file time; creation and last-modification times both get
        // this same value.
        final long time = WindowsFileTime.fromJavaTime(System.currentTimeMillis());
        // Splits the 64-bit value into 32-bit halves as uppercase hex with 0x. Example:
        // 0x01D0000000000001 gives high part 0x1D00000 and low part 0x1.
        final String lowPart = "0x" + Long.toHexString(time & 0xFFFFFFFFL).toUpperCase();
        final String hiPart = "0x" + Long.toHexString((time >> 32) & 0xFFFFFFFFL).toUpperCase();

        // Argument order must follow the %s slots in PPKG_META: totalBytes is the WIM-level total
        // and finishedTotalBytes is the image-level total.
        return String.format(PPKG_META,
                String.valueOf(totalBytes),
                packageId,
                DIR_COUNT,
                FILE_COUNT,
                String.valueOf(finishedTotalBytes),
                hiPart,
                lowPart,
                hiPart,
                lowPart
        );
    }

}
