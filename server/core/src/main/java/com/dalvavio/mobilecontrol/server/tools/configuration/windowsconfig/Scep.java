/*
 * Builds the OMA DM commands that make a device enroll a certificate by SCEP, and the command that
 * later removes it. toOmaDmCommands writes each non-empty setting as an Add below nodeId/Install/
 * and ends with an Exec on Enroll, so all settings are written before enrollment starts. nodeId is
 * set in the constructor to the same upper-cased UUID as the payload id and has no setter, so
 * install and removal address the same node. Removal deletes the whole nodeId node in one command.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Element;

/**
 * A certificate the device requests by SCEP: the request's settings are written below the node id in the SCEP part
 * of the device's certificate store, then the enrollment is started.
 */
public class Scep extends Payload implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String NODE_SCEP = "./Vendor/MSFT/CertificateStore/My/SCEP/";

    @Element(name = "nodeId", required = false)
    private String nodeId;

    @Element(name = "displayName", required = false)
    private String displayName;

    @Element(name = "serverURL", required = false)
    private String serverURL;

    @Element(name = "challenge", required = false)
    private String challenge;

    @Element(name = "ekuMapping", required = false)
    private String ekuMapping;

    /**
     * 0 means unset for keyUsage and keyProtection: toOmaDmCommands maps 0 to null, so no Add is
     * sent for them.
     */
    @Element(name = "keyUsage", required = false)
    private int keyUsage;

    /**
     * Stays 2048 unless the XML supplies a value, and it is always sent, because String.valueOf of
     * an int is never empty.
     */
    @Element(name = "keyLength", required = false)
    private int keyLength = 2048;

    @Element(name = "keyProtection", required = false)
    private int keyProtection;

    @Element(name = "hashAlgorithm", required = false)
    private String hashAlgorithm;

    @Element(name = "caThumbprint", required = false)
    private String caThumbprint;

    @Element(name = "subjectName", required = false)
    private String subjectName;

    @Element(name = "subjectAlternativeNames", required = false)
    private String subjectAlternativeNames;

    /**
     * retryCount defaults to 3 and retryDelay to 5; like keyLength, both are sent even when 0.
     */
    @Element(name = "retryCount", required = false)
    private int retryCount = 3;

    @Element(name = "retryDelay", required = false)
    private int retryDelay = 5;

    public Scep() {
        String uuid = UUID.randomUUID().toString().toUpperCase();
        setPayloadUUID(uuid);
        // nodeId reuses the payload UUID, so a fresh instance's SCEP node carries its payload id,
        // e.g. .../SCEP/<UUID>/Install/.
        nodeId = uuid;
    }

    @Override
    public List<OmaDmCommand> toOmaDmCommands(Device device) {
        // Every setting path starts with this prefix: nodeId ABC gives
        // ./Vendor/MSFT/CertificateStore/My/SCEP/ABC/Install/ServerURL.
        String install = NODE_SCEP + nodeId + "/Install/";
        List<OmaDmCommand> commands = new ArrayList<>();
        add(commands, install + "ServerURL", OmaDmCommands.FORMAT_CHR, serverURL);
        add(commands, install + "Challenge", OmaDmCommands.FORMAT_CHR, challenge);
        add(commands, install + "EKUMapping", OmaDmCommands.FORMAT_CHR, ekuMapping);
        // keyUsage 160 is sent as "160"; keyUsage 0 becomes null, which add() drops.
        add(commands, install + "KeyUsage", OmaDmCommands.FORMAT_INT, keyUsage == 0 ? null : String.valueOf(keyUsage));
        add(commands, install + "SubjectName", OmaDmCommands.FORMAT_CHR, subjectName);
        add(commands, install + "KeyProtection", OmaDmCommands.FORMAT_INT, keyProtection == 0 ? null : String.valueOf(keyProtection));
        // These three ints go out as they are, even 0, since only null or empty values are
        // skipped.
        add(commands, install + "RetryDelay", OmaDmCommands.FORMAT_INT, String.valueOf(retryDelay));
        add(commands, install + "RetryCount", OmaDmCommands.FORMAT_INT, String.valueOf(retryCount));
        add(commands, install + "KeyLength", OmaDmCommands.FORMAT_INT, String.valueOf(keyLength));
        add(commands, install + "HashAlgrithm", OmaDmCommands.FORMAT_CHR, hashAlgorithm);
        add(commands, install + "CAThumbprint", OmaDmCommands.FORMAT_CHR, caThumbprint);
        add(commands, install + "SubjectAlternativeNames", OmaDmCommands.FORMAT_CHR, subjectAlternativeNames);
        // Appended last and unconditionally, after every Add, so the device starts enrollment only
        // once the settings are written.
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_EXEC, install + "Enroll", null, null));
        return commands;
    }

    // Settings left empty are not sent, so the device keeps its default for them.
    private static void add(List<OmaDmCommand> commands, String node, String format, String value) {
        // Both null and "" are skipped; a value of only spaces is still sent.
        if (value != null && !value.isEmpty()) {
            commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node, format, value));
        }
    }

    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands(Device device) {
        // Deleting nodeId removes the whole SCEP entry, its Install settings included.
        return Collections.singletonList(OmaDmCommands.command(OmaDmCommands.CMD_DELETE, NODE_SCEP + nodeId, null, null));
    }

    /**
     * There is no setter, so nodeId changes only in the constructor or when Simple XML fills the
     * annotated field.
     */
    public String getNodeId() {
        return nodeId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setEkuMapping(String ekuMapping) {
        this.ekuMapping = ekuMapping;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getKeyProtection() {
        return keyProtection;
    }

    public void setKeyProtection(int keyProtection) {
        this.keyProtection = keyProtection;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public String getCaThumbprint() {
        return caThumbprint;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectAlternativeNames() {
        return subjectAlternativeNames;
    }

    public void setSubjectAlternativeNames(String subjectAlternativeNames) {
        this.subjectAlternativeNames = subjectAlternativeNames;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    @Override
    public String toString() {
        // challenge is left out of the string.
        return "Scep [nodeId=" + nodeId + ", displayName=" + displayName + ", serverURL=" + serverURL + ", subjectName="
                + subjectName + "]";
    }
}
