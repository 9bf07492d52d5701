/*
 * Builds, in memory, a Windows provisioning package laid out as a WIM image that carries
 * enrollment settings for one user. createEntry places a fixed tree of directory and file entries
 * by offset, and prepareFileDataForStorage hashes each file with SHA-1 and keeps one resource
 * header per distinct digest. createEnrollmentImage then writes, in order, the file payloads after
 * a 208-byte gap, the metadata block, the resource lookup table and a UTF-16 XML description.
 * Last, it fills the gap with the header that points at the table and the XML. The lookup map,
 * write queue, entry queue and running byte count are locals of one call, passed through the
 * helpers.
 */
package com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim;

import com.dalvavio.mobilecontrol.server.commons.interceptors.DebugMethodCallInterceptor;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.DirEntry;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.Header;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.ResourceHeader;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.ResourceHeaderShort;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.elements.SecurityBlock;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.tools.SeekableByteArrayChannel;
import com.dalvavio.mobilecontrol.server.wpenrollmentapi.wim.tools.WindowsFileTime;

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

/**
 * Holds no instance fields, only constants, so one application-scoped instance can serve every
 * call; all working state lives in createEnrollmentImage's locals.
 */
@ApplicationScoped
@Interceptors(DebugMethodCallInterceptor.class)
public class WIMEnrollmentBakery implements Serializable {
    private static final long serialVersionUID = 2610573569542656579L;

    /**
     * Each placeholder is replaced at every occurrence by String.replace with the XML-escaped
     * caller value in createEnrollmentImage.
     */
    private static final String GUID_PLACEHOLDER = "%GUID%";
    private static final String FQDN_PLACEHOLDER = "%FQDN%";
    private static final String SECRET_PLACEHOLDER = "%SECRET%";
    private static final String USER_PLACEHOLDER = "%USER%";

    /**
     * Fixed content stored as Multivariant/Multivariant.xml; it takes no substitution, so it is
     * encoded once.
     */
    private static final byte[] MULTIVARIANT_XML = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<Elements Type=\"Multivariant\">" +
            "<Element Index=\"0\"></Element>" +
            "</Elements>").getBytes(StandardCharsets.UTF_8);


    /**
     * Template for CommonSettings/1/AnswerFile.xml. The fqdn value is pasted directly in front of
     * each /EnrollmentServer path, so whatever it holds, including any scheme, becomes the start
     * of all three URLs, and a trailing slash would double up.
     */
    private static final String ANSWER_FILE_XML =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<Settings xmlns=\"urn:schemas-microsoft-com:windows-provisioning\">" +
                    "<Customizations>" +
                    "<Common>" +
                    "<Workplace>" +
                    "<Enrollments>" +
                    "<UPN UPN=\"" + USER_PLACEHOLDER + "\">" +
                    "<AuthPolicy>OnPremise</AuthPolicy>" +
                    "<DiscoveryServiceFullUrl>" + FQDN_PLACEHOLDER + "/EnrollmentServer/Discovery.svc</DiscoveryServiceFullUrl>" +
                    "<EnrollmentServiceFullUrl>" + FQDN_PLACEHOLDER + "/EnrollmentServer/Service.svc</EnrollmentServiceFullUrl>" +
                    "<PolicyServiceFullUrl>" + FQDN_PLACEHOLDER + "/EnrollmentServer/PolicyService.svc</PolicyServiceFullUrl>" +
                    "<Secret>" + SECRET_PLACEHOLDER + "</Secret>" +
                    "</UPN>" +
                    "</Enrollments>" +
                    "</Workplace>" +
                    "</Common>" +
                    "</Customizations>" +
                    "</Settings>";

    /**
     * Fixed content stored as CommonSettings/CommonSettings.xml.
     */
    private static final byte[] COMMON_SETTINGS_XML =
            ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<Elements Type=\"CommonSettings\">" +
                    "<Element Index=\"1\"></Element>" +
                    "</Elements>")
                    .getBytes(StandardCharsets.UTF_8);

    /**
     * Template for Multivariant/0/customizations.xml; unlike the answer file it also takes the
     * GUID, wrapped in braces as the package ID, and puts the user value in both UPN and Name.
     */
    private static final String CUSTOMIZATIONS_XML =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<WindowsCustomizations>" +
                    "<PackageConfig xmlns=\"urn:schemas-Microsoft-com:Windows-ICD-Package-Config.v1.0\">" +
                    "<ID>{" + GUID_PLACEHOLDER + "}</ID>" +
                    "<Name>DalvavioMobileControlEnrollment</Name>" +
                    "<Version>1.0</Version>" +
                    "<OwnerType>OEM</OwnerType>" +
                    "<Rank>0</Rank>" +
                    "</PackageConfig>" +
                    "<Settings xmlns=\"urn:schemas-microsoft-com:windows-provisioning\">" +
                    "<Customizations>" +
                    "<Common>" +
                    "<Workplace>" +
                    "<Enrollments>" +
                    "<UPN UPN=\"" + USER_PLACEHOLDER + "\" Name=\"" + USER_PLACEHOLDER + "\">" +
                    "<AuthPolicy>OnPremise</AuthPolicy>" +
                    "<DiscoveryServiceFullUrl>" + FQDN_PLACEHOLDER + "/EnrollmentServer/Discovery.svc</DiscoveryServiceFullUrl>" +
                    "<EnrollmentServiceFullUrl>" + FQDN_PLACEHOLDER + "/EnrollmentServer/Service.svc</EnrollmentServiceFullUrl>" +
                    "<PolicyServiceFullUrl>" + FQDN_PLACEHOLDER + "/EnrollmentServer/PolicyService.svc</PolicyServiceFullUrl>" +
                    "<Secret>" + SECRET_PLACEHOLDER + "</Secret>" +
                    "</UPN>" +
                    "</Enrollments>" +
                    "</Workplace>" +
                    "</Common>" +
                    "</Customizations>" +
                    "</Settings>" +
                    "</WindowsCustomizations>";

    /**
     * Stored as Multivariant/0/MasterDatastore.xml; its source path names RunTime.xml under the
     * provisioning folder.
     */
    private static final byte[] MASTER_DATASTORE_XML = ("<?xml version=\"1.0\" encoding" +
            "=\"utf-8\"?><ConfigurationSourceList Version=\"1.0\"><ConfigurationSource Name=\"RunTime\" " +
            "Path=\"$(_prov)\\RunTime.xml\"><EventList><Event Name=\"RunTime\" /></EventList></ConfigurationSource" +
            "></ConfigurationSourceList>").getBytes(StandardCharsets.UTF_8);

    /**
     * Template for Multivariant/0/Prov/RunTime/Workplace_0.provxml: the answer file's settings in
     * provisioning-document form, with the user value as the characteristic type.
     */
    private static final String WORKPLACE_0_PROVXML =
            "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>" +
                    "<wap-provisioningdoc>" +
                    "<characteristic type=\"Provisioning\">" +
                    "<characteristic type=\"Enrollments\">" +
                    "<characteristic type=\"" + USER_PLACEHOLDER + "\">" +
                    "<parm name=\"AuthPolicy\" value=\"0\" datatype=\"integer\" />" +
                    "<parm name=\"DiscoveryServiceFullUrl\" value=\"" + FQDN_PLACEHOLDER + "/EnrollmentServer/Discovery.svc\" datatype=\"string\" />" +
                    "<parm name=\"EnrollmentServiceFullURL\" " +
                    "value=\"" + FQDN_PLACEHOLDER + "/EnrollmentServer/Service.svc\" datatype=\"string\" />" +
                    "<parm name=\"PolicyServiceFullURL\" value=\"" + FQDN_PLACEHOLDER + "/EnrollmentServer/PolicyService.svc\" datatype=\"string\" />" +
                    "<parm name=\"Secret\" value=\"" + SECRET_PLACEHOLDER + "\" datatype=\"string\" />" +
                    "</characteristic>" +
                    "</characteristic>" +
                    "</characteristic>" +
                    "</wap-provisioningdoc>";

    /**
     * Stored as Multivariant/0/Prov/RunTime.xml and refers to Workplace_0.provxml.
     */
    private static final byte[] RUNTIME_XML = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><ConfigurationSource Version=" +
            "\"1.0\"><ConfigurationSet Type=\"provxml\" SettingsGroup=\"Workplace\" Data=\"$(_prov)\\RunTime\\Workplace_0" +
            ".provxml\" /></ConfigurationSource>").getBytes(StandardCharsets.UTF_8);

    /**
     * Image description for String.format; its nine slots take, in order, the XML block's start
     * offset, the package GUID, directory count, file count, total file bytes, then the high and
     * low time halves twice, for creation and modification.
     */
    private static final String PPKG_META = "<WIM><TOTALBYTES>%s</TOTALBYTES><IMAGE INDEX=\"1\"><NAME>DalvavioMobileControlEnrollment</NAME><DESCRIPTION/><AUTHOR>DalvavioMobileControl</AUTHOR><VERSION>1.0</VERSION><ALTITUDE>2000</ALTITUDE><RESETCLEAR>0</RESETCLEAR><PACKAGEID>{%s}</PACKAGEID><DIRCOUNT>%s</DIRCOUNT><FILECOUNT>%s</FILECOUNT><TOTALBYTES>%s</TOTALBYTES><HARDLINKBYTES>0</HARDLINKBYTES><CREATIONTIME><HIGHPART>%s</HIGHPART><LOWPART>%s</LOWPART></CREATIONTIME><LASTMODIFICATIONTIME><HIGHPART>%s</HIGHPART><LOWPART>%s</LOWPART></LASTMODIFICATIONTIME><WIMBOOT>0</WIMBOOT></IMAGE></WIM>";

    /**
     * Both counts match the tree built in createEnrollmentImage: seven files, and seven
     * directories counting the unnamed root, so adding or removing an entry means updating them.
     */
    private static final String FILE_COUNT = "7";
    private static final String DIR_COUNT = "7";

    /**
     * Returns the whole image. All four values are XML-escaped before substitution, and a null in
     * any of them throws NullPointerException from escapeXml. An IOException or a missing SHA-1
     * provider is wrapped in WIMEnrollmentBakeryException.
     */
    public byte[] createEnrollmentImage(String user, String secret, String fqdn, String uuid) throws WIMEnrollmentBakeryException {
        // Keyed by Arrays.hashCode of each distinct SHA-1 digest, holding one resource header per
        // distinct payload.
        Map<Integer, ResourceHeader> lookupTable = new HashMap<>();
        // Distinct payloads in first-seen order, which decides where each lands after the header
        // gap.
        Queue<FileBytesWithHeader> writeQueue = new LinkedList<>();
        // Every entry in creation order, which is the order they are written into the metadata
        // block, so creation order must follow the offsets assigned below.
        Queue<DirEntry> entryMetaDataQueue = new LinkedList<>();

        try (SeekableByteArrayChannel destChannel = new SeekableByteArrayChannel()) {
            String xmlUser = escapeXml(user);
            String xmlSecret = escapeXml(secret);
            String xmlFqdn = escapeXml(fqdn);
            String xmlUuid = escapeXml(uuid);
            byte[] answerFileXml = ANSWER_FILE_XML.replace(USER_PLACEHOLDER, xmlUser)
                    .replace(SECRET_PLACEHOLDER, xmlSecret)
                    .replace(FQDN_PLACEHOLDER, xmlFqdn)
                    .getBytes(StandardCharsets.UTF_8);
            byte[] customizationXml = CUSTOMIZATIONS_XML.replace(USER_PLACEHOLDER, xmlUser)
                    .replace(SECRET_PLACEHOLDER, xmlSecret)
                    .replace(FQDN_PLACEHOLDER, xmlFqdn)
                    .replace(GUID_PLACEHOLDER, xmlUuid)
                    .getBytes(StandardCharsets.UTF_8);
            byte[] workplace0Xml = WORKPLACE_0_PROVXML.replace(USER_PLACEHOLDER, xmlUser)
                    .replace(SECRET_PLACEHOLDER, xmlSecret)
                    .replace(FQDN_PLACEHOLDER, xmlFqdn)
                    .getBytes(StandardCharsets.UTF_8);

            // Counts the bytes of every file entry, duplicates included: duplicates add at
            // creation, first copies add when their payload is written.
            AtomicLong finishedTotalBytes = new AtomicLong(0);
            // Entry offsets are relative to the metadata block and start at 8, leaving room for
            // the security block written ahead of the entries.
            int entryOffset = 8;
            // leave room for the header, which is written last
            destChannel.position(208L);

            // The root has an empty name, so its entry stays at 104 bytes: root at 8, next free
            // offset 112, plus the 8-byte gap gives 120, where CommonSettings starts.
            DirEntry rootDir = createEntry("", entryOffset, null, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += rootDir.getLength();
            entryOffset += 8;
            rootDir.setChildrenOffset(entryOffset);

            // Children of the root, placed side by side.
            DirEntry commonSettingsDir = createEntry("CommonSettings", entryOffset, null, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += commonSettingsDir.getLength();
            DirEntry multivariantDir = createEntry("Multivariant", entryOffset, null, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += multivariantDir.getLength();

            // After each sibling group 8 bytes are reserved, and the offset past them is handed to
            // the parent via setChildrenOffset; groups follow in the order root, CommonSettings,
            // Multivariant, 1, 0, Prov, RunTime.
            entryOffset += 8;
            commonSettingsDir.setChildrenOffset(entryOffset);

            DirEntry oneDir = createEntry("1", entryOffset, null, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += oneDir.getLength();
            DirEntry commonSettingsXmlEntry = createEntry("CommonSettings.xml", entryOffset, COMMON_SETTINGS_XML, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += commonSettingsXmlEntry.getLength();

            entryOffset += 8;
            multivariantDir.setChildrenOffset(entryOffset);

            DirEntry zeroDir = createEntry("0", entryOffset, null, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += zeroDir.getLength();
            DirEntry multivariantXmlEntry = createEntry("Multivariant.xml", entryOffset, MULTIVARIANT_XML, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += multivariantXmlEntry.getLength();

            entryOffset += 8;
            oneDir.setChildrenOffset(entryOffset);

            // AnswerFile.xml is the only child of 1.
            DirEntry answerFileXmlEntry = createEntry("AnswerFile.xml", entryOffset, answerFileXml, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += answerFileXmlEntry.getLength();

            entryOffset += 8;
            zeroDir.setChildrenOffset(entryOffset);

            // Children of 0: two files and the Prov directory.
            DirEntry customizationsXmlEntry = createEntry("customizations.xml", entryOffset, customizationXml, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += customizationsXmlEntry.getLength();
            DirEntry masterDatastoreXmlEntry = createEntry("MasterDatastore.xml", entryOffset, MASTER_DATASTORE_XML, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += masterDatastoreXmlEntry.getLength();
            DirEntry provDir = createEntry("Prov", entryOffset, null, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += provDir.getLength();

            entryOffset += 8;
            provDir.setChildrenOffset(entryOffset);

            DirEntry runtimeDir = createEntry("RunTime", entryOffset, null, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += runtimeDir.getLength();
            DirEntry runTimeXmlEntry = createEntry("RunTime.xml", entryOffset, RUNTIME_XML, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += runTimeXmlEntry.getLength();

            entryOffset += 8;
            runtimeDir.setChildrenOffset(entryOffset);

            // Deepest file, at Multivariant/0/Prov/RunTime/Workplace_0.provxml.
            DirEntry workplace0ProvxmlEntry = createEntry("Workplace_0.provxml", entryOffset, workplace0Xml, finishedTotalBytes, lookupTable, entryMetaDataQueue, writeQueue);
            entryOffset += workplace0ProvxmlEntry.getLength();

            // The final gap closes the last group; entryOffset now equals the full metadata size
            // used below.
            entryOffset += 8;

            // write payloads
            long currentPos = destChannel.position();
            // Payloads start at 208, where the position was set. Each distinct payload gets its
            // absolute offset as it is written; remaining() is read before write because write
            // consumes the buffer.
            for (FileBytesWithHeader req : writeQueue) {
                req.getRes().getHeaderShort().setOffset(currentPos);
                currentPos += req.getBuffer().remaining();
                // Only first copies reach this loop, so their sizes are counted here.
                finishedTotalBytes.addAndGet(req.getRes().getHeaderShort().getOrigSize());
                destChannel.write(req.getBuffer());
            }

            // calculate and write metadata
            ResourceHeaderShort headerShort = new ResourceHeaderShort();
            headerShort.setFlag((byte) 2);
            // The metadata block begins right after the last payload; stored and original sizes
            // are both the laid-out entry size.
            headerShort.setOffset(destChannel.position());
            headerShort.setSize(entryOffset);
            headerShort.setOrigSize(entryOffset);

            ResourceHeader metaData = new ResourceHeader();
            metaData.init();
            metaData.setHeaderShort(headerShort);

            // Sized exactly to entryOffset and zero-filled by allocateDirect; the security block
            // goes first, then the entries in queue order.
            ByteBuffer buffer = ByteBuffer.allocateDirect(entryOffset).order(ByteOrder.LITTLE_ENDIAN);
            SecurityBlock block = new SecurityBlock();
            block.init();
            block.write(buffer);
            for (DirEntry entry : entryMetaDataQueue) {
                entry.write(buffer);
            }
            // clear resets the position to 0 and the limit to capacity, so the whole block is
            // hashed.
            buffer.clear();

            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(buffer);
            // update consumed the buffer, so clear again before writing the full block to the
            // channel.
            buffer.clear();
            metaData.setHash(md.digest());

            long metaSize = entryOffset;
            destChannel.write(buffer);
            metaData.getHeaderShort().setSize(metaSize);
            metaData.getHeaderShort().setCompressed(false);

            long pos = destChannel.position();
            ResourceHeaderShort offsetTable = new ResourceHeaderShort();
            offsetTable.setOffset(pos);
            // Maps space at the current end for one header per distinct resource plus the
            // metadata's own, 50 bytes each; seven distinct payloads give 8 * 50 = 400 bytes.
            buffer = destChannel.map((int) destChannel.position(), (lookupTable.size() + 1) * 50).order(ByteOrder.LITTLE_ENDIAN);
            // HashMap order is unspecified, so the table order can differ from payload order; each
            // header carries its own offset.
            for (ResourceHeader res : lookupTable.values()) {
                res.write(buffer);
            }
            // The metadata's header comes last in the table.
            metaData.write(buffer);
            // The position after the last header serves as both the end of the table, from which
            // its size is derived, and the start of the XML block.
            pos = buffer.position();
            long offsetTableSize = pos - offsetTable.getOffset();
            offsetTable.setSize(offsetTableSize);
            offsetTable.setOrigSize(offsetTableSize);
            offsetTable.setFlag((byte) 2);

            Header header = new Header();
            header.init();
            header.setNoCompressionFlags();
            header.setOffsetTable(offsetTable);

            // UnicodeLittle is UTF-16 little-endian with a leading byte-order mark; the first
            // TOTALBYTES gets pos and the second the file byte total.
            byte[] xmlBytes = generateXML((int) pos, finishedTotalBytes.get(), xmlUuid).getBytes("UnicodeLittle");
            ResourceHeaderShort xmlData = new ResourceHeaderShort();
            xmlData.setFlag((byte) 2);
            xmlData.setOffset(pos);
            xmlData.setSize(xmlBytes.length);
            xmlData.setOrigSize(xmlBytes.length);
            header.setXmlData(xmlData);

            ByteBuffer xmlBuffer = destChannel.map((int) pos, xmlBytes.length);
            xmlBuffer.put(xmlBytes);
            // The header goes last into the 208 bytes skipped at the start, because it needs the
            // offset-table and XML locations.
            ByteBuffer headerBuffer = destChannel.map(0, 208).order(ByteOrder.LITTLE_ENDIAN);
            header.write(headerBuffer);

            return destChannel.getUnderlyingBytes();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new WIMEnrollmentBakeryException(e);
        }
    }


    /**
     * Hashes the entry's whole backing array with SHA-1 and stores the digest on the entry. The
     * first entry with a given digest hash code creates and queues a resource header, and later
     * ones only raise its reference count. The offset stays unset here until the payload write
     * loop fills it.
     */
    private void prepareFileDataForStorage(DirEntry entry, Map<Integer, ResourceHeader> lookupTable, Queue<FileBytesWithHeader> writeQueue, AtomicLong finishedTotalBytes) throws NoSuchAlgorithmException {
        long size = entry.getFileLength();
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] hash = md.digest(entry.getFileData().array());
        entry.setHash(hash);
        int hashCode = Arrays.hashCode(hash);
        ResourceHeader res = new ResourceHeader();
        // putIfAbsent returns null when this digest is new, otherwise the header already stored.
        ResourceHeader existent = lookupTable.putIfAbsent(hashCode, res);
        if (existent != null) {
            existent.incrRefCount();
            // A duplicate never reaches the write loop, so its bytes are counted now.
            finishedTotalBytes.addAndGet(size);
            // file already exists and will have its offset set by whoever created it.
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

    /**
     * Builds one entry at the given metadata offset, a directory when fileData is null, computes
     * its padded length, hashes and queues file content, and appends it to entryMetaDataQueue; the
     * caller must advance entryOffset by the returned entry's length.
     */
    private DirEntry createEntry(String fileName, int entryOffset, byte[] fileData, AtomicLong finishedTotalBytes, Map<Integer, ResourceHeader> lookupTable, Queue<DirEntry> entryMetaDataQueue, Queue<FileBytesWithHeader> writeQueue) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // 104 bytes is the fixed part; a name adds its encoded length plus 2.
        int len = 104;
        boolean isDirectory = fileData == null;
        DirEntry entry = new DirEntry(isDirectory, fileData);
        entry.init();
        entry.setOffset(entryOffset);
        entry.setAttribute(isDirectory ? 0x10 : 0x0);
        // Only the root passes an empty name, which adds nothing.
        if (fileName != null && !fileName.isEmpty()) {
            entry.setFileName(fileName);
            len += entry.getFileNameLength() + 2;
        }
        // Rounds to a multiple of 8: 104 stays 104, 114 becomes 120, 112 stays 112.
        len = (len + 6) & ~0x7;
        entry.setLength(len);
        if (isDirectory) {
            // A directory gets a zero-filled 20-byte hash, the SHA-1 digest length, and no
            // payload.
            entry.setHash(new byte[20]);
        } else {
            prepareFileDataForStorage(entry, lookupTable, writeQueue, finishedTotalBytes);
        }
        entryMetaDataQueue.add(entry);
        return entry;
    }

    /**
     * Pairs a queued payload with its resource header so the write loop can set the header's
     * offset once the payload's position is known.
     */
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

    /**
     * Replaces the five XML special characters with entities, so a&"b becomes a&amp;&quot;b, and
     * copies all other characters unchanged.
     */
    private static String escapeXml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Fills PPKG_META with the current time as a Windows file time split into two 32-bit halves in
     * unpadded uppercase hex. For example, 0x01D2000000000ABC gives high 0x1D20000 and low 0xABC,
     * and the same time serves for creation and modification.
     */
    private String generateXML(int totalBytes, long finishedTotalBytes, String packageId) {
        long time = WindowsFileTime.fromJavaTime(System.currentTimeMillis());
        String lowPart = "0x" + Long.toHexString(time & 0xffffffffL).toUpperCase();
        String hiPart = "0x" + Long.toHexString((time >> 32) & 0xffffffffL).toUpperCase();
        // PACKAGEID here is the same package identifier that is written to customizations.xml.
        return String.format(PPKG_META, String.valueOf(totalBytes), packageId, DIR_COUNT,
                FILE_COUNT, String.valueOf(finishedTotalBytes), hiPart, lowPart, hiPart, lowPart);
    }

}
