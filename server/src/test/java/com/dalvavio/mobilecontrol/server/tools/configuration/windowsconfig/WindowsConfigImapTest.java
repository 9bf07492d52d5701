/*
 * Parses a desktop profile's XML under the Windows IoT platform and checks that its single IMAP
 * account becomes OMA-DM commands addressed to EMAIL2 under the account's payload UUID. In the
 * node path that UUID sits inside percent-encoded curly braces. The install commands start with
 * the account type and carry the user name in the fifth command. The first remove command targets
 * the account node itself.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import static org.junit.Assert.assertEquals;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.commons.os.OsPlatform;

import java.util.List;

import org.junit.Test;

/**
 * The Windows MDM profile install: the IMAP accounts of a Windows profile become EMAIL2 nodes under the account's
 * payload UUID.
 */
public class WindowsConfigImapTest {

    @Test
    public void imapAccountOfADesktopProfileBecomesEmail2Commands() throws Exception {
        String xml = "<WindowsDesktopProfile payloadUUID=\"P1\"><imap payloadUUID=\"A1\"><accountName>Mail</accountName>"
                + "<userName>alice</userName><password>secret</password><incomingServer>imap.example.com</incomingServer>"
                + "</imap></WindowsDesktopProfile>";

        WindowsConfig config = WindowsConfig.fromXml(xml, OsPlatform.windowsiot);

        assertEquals(1, config.getImaps().size());
        // The null is cast so the compiler picks the toOmaDmCommands overload that takes this
        // Device type.
        List<OmaDmCommand> commands = config.getImaps().get(0).toOmaDmCommands((com.dalvavio.mobilecontrol.server.device.Device) null);
        assertEquals("./Vendor/MSFT/EMAIL2/%7BA1%7D/ACCOUNTTYPE", commands.get(0).getParameter()[0].getNode());
        // The commands come in a fixed order, so the user name is checked by position.
        assertEquals("alice", commands.get(4).getParameter()[0].getValue());
        assertEquals("./Vendor/MSFT/EMAIL2/%7BA1%7D",
                config.getImaps().get(0).toOmaDmRemoveCommands((com.dalvavio.mobilecontrol.server.device.Device) null).get(0).getParameter()[0].getNode());
    }
}
