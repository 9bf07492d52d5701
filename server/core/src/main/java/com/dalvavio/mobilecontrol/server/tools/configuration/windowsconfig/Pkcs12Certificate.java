/*
 * Turns a Base64 PKCS#12 certificate into OMA DM commands that install it on a device under a node
 * keyed by this payload's UUID, and a single command that deletes that node again. The constructor
 * fixes the UUID, and both command builders derive the same node path from it. The install list
 * holds two commands, or three when a password is set. The certificate name is never sent to the
 * device.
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
 * A client certificate with its private key (PKCS#12, Base64) to install in the device's personal store.
 */
public class Pkcs12Certificate extends Payload implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The payload UUID is appended to this prefix to form the per-certificate node.
     */
    private static final String NODE_PFX_INSTALL = "./Vendor/MSFT/ClientCertificateInstall/PFXCertInstall/";

    @Element(name = "certificateName", required = false)
    private String certificateName;

    @Element(name = "encodedCertificate", required = false)
    private String encodedCertificate;

    @Element(name = "password", required = false)
    private String password;

    public Pkcs12Certificate() {
        // Install and removal both address the node built from this UUID, so it must keep the same
        // value between the two.
        setPayloadUUID(UUID.randomUUID().toString().toUpperCase());
    }

    @Override
    public List<OmaDmCommand> toOmaDmCommands(Device device) {
        String node = NODE_PFX_INSTALL + getPayloadUUID();
        List<OmaDmCommand> commands = new ArrayList<>();
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/KeyLocation", OmaDmCommands.FORMAT_INT, "3"));
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/PFXCertBlob", OmaDmCommands.FORMAT_CHR,
                encodedCertificate));
        // A null password leaves the PFXCertPassword node out, so the list holds two commands
        // instead of three.
        if (password != null) {
            commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/PFXCertPassword", OmaDmCommands.FORMAT_CHR,
                    password));
        }
        return commands;
    }

    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands(Device device) {
        // One Delete on the certificate's own node, with no format or value.
        return Collections.singletonList(
                OmaDmCommands.command(OmaDmCommands.CMD_DELETE, NODE_PFX_INSTALL + getPayloadUUID(), null, null));
    }

    public String getCertificateName() {
        return certificateName;
    }

    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }

    public void setEncodedCertificate(String encodedCertificate) {
        this.encodedCertificate = encodedCertificate;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Only the name is printed, never the encoded certificate or the password.
        return "Pkcs12Certificate [certificateName=" + certificateName + "]";
    }
}
