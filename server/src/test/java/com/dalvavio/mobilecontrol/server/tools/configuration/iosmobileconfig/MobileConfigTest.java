/*
 * Round-trips MobileConfig through toPlist and fromPlist and inspects the XML with the dd-plist
 * parser. The tests cover typed payloads (SCEP, MDM, root certificate) and a payload of a type
 * MobileConfig has no class for, which must be written back as it was. They also cover a SCEP
 * subject whose value holds an escaped comma, and a managed app configuration that must carry no
 * null values.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.iosmobileconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalvavio.mobilecontrol.server.tools.iosmanagedconfig.IOSManagedAppConfigurationParam;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MobileConfigTest {

    @Test
    public void profileReadBackKeepsItsPayloadsAndTheScepSubject() throws Exception {
        MobileConfig config = new MobileConfig();
        config.setPayloadIdentifier("com.mdm");
        Scep scep = new Scep();
        scep.setSubject("CN=com.apple.mdm.agent.7,OU=Unit,O=Company");
        scep.setKeySize(2048);
        config.setScep(scep);
        Mdm mdm = new Mdm();
        mdm.setCheckInUrl("https://server/checkin");
        // The MDM payload refers to the SCEP payload by its UUID, so that UUID has to survive the
        // round trip.
        mdm.setIdentityCertificateUuid(scep.getPayloadUUID());
        config.setMdm(mdm);
        RootCertificate root = new RootCertificate();
        root.setPayloadContent("AQID");
        config.addRootCertificate(root);

        // toPlist returns the XML text, which is read back from its UTF-8 bytes.
        MobileConfig read = MobileConfig.fromPlist(config.toPlist().getBytes(StandardCharsets.UTF_8));

        assertEquals("com.mdm", read.getPayloadIdentifier());
        assertEquals("CN=com.apple.mdm.agent.7,OU=Unit,O=Company", read.getScep().getSubject());
        assertEquals(Integer.valueOf(2048), read.getScep().getKeySize());
        assertEquals("https://server/checkin", read.getMdm().getCheckInUrl());
        // After reading back, the SCEP payload keeps its original UUID rather than getting a new
        // one.
        assertEquals(scep.getPayloadUUID(), read.getScep().getPayloadUUID());
        assertEquals(1, read.getRootCertificates().size());
    }

    @Test
    public void payloadsOfOtherTypesAreWrittenBackUnchanged() throws Exception {
        NSDictionary wifi = new NSDictionary();
        wifi.put("PayloadType", "com.apple.wifi.managed");
        wifi.put("SSID_STR", "office");
        // A hand-built profile whose only payload has a type that MobileConfig has no class for.
        NSDictionary profile = new NSDictionary();
        profile.put("PayloadType", "Configuration");
        profile.put("PayloadContent", new NSArray(wifi));

        MobileConfig read = MobileConfig.fromPlist(profile.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        assertFalse(read.isEmpty());
        // Even with the extended configuration cleared, the unknown payload is expected in the
        // output below.
        read.setExtendedConfiguration(null);

        NSDictionary written = (NSDictionary) PropertyListParser.parse(read.toPlist().getBytes(StandardCharsets.UTF_8));
        NSArray content = (NSArray) written.objectForKey("PayloadContent");
        assertEquals(1, content.count());
        // NSDictionary equality compares keys and values, so the payload must come back with
        // exactly the same entries.
        assertEquals(wifi, content.objectAtIndex(0));
        // A fresh MobileConfig counts as empty, unlike the one read back above.
        assertTrue(new MobileConfig().isEmpty());
    }

    @Test
    public void aScepSubjectValueWithACommaIsKept() throws Exception {
        MobileConfig config = new MobileConfig();
        Scep scep = new Scep();
        // The backslash escapes the comma that belongs to the O value, so it does not split the
        // subject into another attribute.
        scep.setSubject("CN=device,O=Acme\\, Inc.");
        config.setScep(scep);

        MobileConfig read = MobileConfig.fromPlist(config.toPlist().getBytes(StandardCharsets.UTF_8));

        assertEquals("CN=device,O=Acme\\, Inc.", read.getScep().getSubject());
        // In the plist the O value is stored as its own string, with the plain comma and no
        // backslash. Reading back restores the escaped form checked above.
        assertTrue(config.toPlist().contains("<string>Acme, Inc.</string>"));
    }

    @Test
    public void unsetIntegerSettingsAreLeftOutOfTheManagedAppConfiguration() {
        // Each parameter of a new MobileEncryption's managed app configuration must have a
        // non-null value. The parameter key is the failure message.
        for (IOSManagedAppConfigurationParam param : new MobileEncryption().getIOSManagedAppConfiguration().getParams()) {
            assertNotNull(param.getParamKey(), param.getParamValue());
        }
    }
}
