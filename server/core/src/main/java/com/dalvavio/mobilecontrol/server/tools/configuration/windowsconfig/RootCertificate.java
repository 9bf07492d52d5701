/*
 * Describes a root certificate payload and turns it into OMA DM commands for the device's trusted
 * root store. Install is a single Add that writes encodedCertificate, in FORMAT_B64, under a node
 * named after certificateHash. Removal is a single Delete of that same thumbprint node. Equality
 * and the hash code rest only on the thumbprint, so two instances with different names or bodies
 * but the same hash count as one certificate.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.simpleframework.xml.Element;

/**
 * A root certificate to trust on the device, stored under its SHA-1 thumbprint in the trusted root store.
 */
public class RootCertificate extends Payload implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, not private; every node path built here is this prefix followed by the
     * thumbprint.
     */
    static final String NODE_ROOT_STORE = "./Vendor/MSFT/RootCATrustedCertificates/Root/";

    @Element(name = "certificateName", required = false)
    private String certificateName;

    @Element(name = "certificateHash", required = false)
    private String certificateHash;

    @Element(name = "encodedCertificate", required = false)
    private String encodedCertificate;

    public RootCertificate() {
        // Each new instance gets a fresh random UUID, upper-cased, as its payload id.
        setPayloadUUID(UUID.randomUUID().toString().toUpperCase());
    }

    @Override
    public List<OmaDmCommand> toOmaDmCommands(Device device) {
        // The path is store, thumbprint, then /EncodedCertificate: hash AB12 gives
        // ./Vendor/MSFT/RootCATrustedCertificates/Root/AB12/EncodedCertificate. A null hash puts
        // the text null into the path, because string concatenation turns null into "null".
        return Collections.singletonList(OmaDmCommands.command(OmaDmCommands.CMD_ADD,
                NODE_ROOT_STORE + certificateHash + "/EncodedCertificate", OmaDmCommands.FORMAT_B64, encodedCertificate));
    }

    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands(Device device) {
        // Deleting the thumbprint node needs only certificateHash, so the certificate body may be
        // null here; the device argument is not read.
        return Collections.singletonList(
                OmaDmCommands.command(OmaDmCommands.CMD_DELETE, NODE_ROOT_STORE + certificateHash, null, null));
    }

    public String getCertificateName() {
        return certificateName;
    }

    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }

    public String getCertificateHash() {
        return certificateHash;
    }

    public void setCertificateHash(String certificateHash) {
        this.certificateHash = certificateHash;
    }

    public String getEncodedCertificate() {
        return encodedCertificate;
    }

    public void setEncodedCertificate(String encodedCertificate) {
        this.encodedCertificate = encodedCertificate;
    }

    /**
     * The same certificate: equal thumbprints.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RootCertificate && Objects.equals(certificateHash, ((RootCertificate) obj).certificateHash);
    }

    @Override
    public int hashCode() {
        // Hashes only the thumbprint, matching equals; a null hash gives 0.
        return Objects.hashCode(certificateHash);
    }

    @Override
    public String toString() {
        // The encoded certificate body is not included.
        return "RootCertificate [certificateName=" + certificateName + ", certificateHash=" + certificateHash + "]";
    }
}
