/*
 * Describes an IMAP mail account for a Windows device and turns it into OMA DM commands.
 * toOmaDmCommands adds one account node named after the payload UUID, with eight text leaves below
 * it: the account and service types are fixed, and the rest come from the fields.
 * toOmaDmRemoveCommands deletes that node in a single command. The fields are optional XML
 * elements and may be null, in which case null is passed as the command value.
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
 * An IMAP mail account for the device (EMAIL2 configuration service provider), one node per account
 * under its payload UUID.
 */
public class Imap extends Payload implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String NODE_EMAIL2 = "./Vendor/MSFT/EMAIL2/";

    @Element(name = "accountName", required = false)
    private String accountName;

    @Element(name = "emailAddress", required = false)
    private String emailAddress;

    @Element(name = "userName", required = false)
    private String userName;

    @Element(name = "password", required = false)
    private String password;

    @Element(name = "incomingServer", required = false)
    private String incomingServer;

    @Element(name = "outgoingServer", required = false)
    private String outgoingServer;

    public Imap() {
        // Each new account gets a random upper-case UUID, which becomes its node name, so separate
        // accounts get separate nodes.
        setPayloadUUID(UUID.randomUUID().toString().toUpperCase());
    }

    @Override
    public List<OmaDmCommand> toOmaDmCommands(Device device) {
        // The UUID sits inside braces written as %7B and %7D, giving
        // ./Vendor/MSFT/EMAIL2/%7B<uuid>%7D; the remove command must build the same text to reach
        // the same node.
        String node = NODE_EMAIL2 + "%7B" + payloadUUID + "%7D";
        List<OmaDmCommand> commands = new ArrayList<>();
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/ACCOUNTTYPE", OmaDmCommands.FORMAT_CHR, "Email"));
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/SERVICETYPE", OmaDmCommands.FORMAT_CHR, "IMAP4"));
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/ACCOUNTNAME", OmaDmCommands.FORMAT_CHR, accountName));
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/REPLYADDR", OmaDmCommands.FORMAT_CHR, emailAddress));
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/AUTHNAME", OmaDmCommands.FORMAT_CHR, userName));
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/AUTHSECRET", OmaDmCommands.FORMAT_CHR, password));
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/INSERVER", OmaDmCommands.FORMAT_CHR, incomingServer));
        commands.add(OmaDmCommands.command(OmaDmCommands.CMD_ADD, node + "/OUTSERVER", OmaDmCommands.FORMAT_CHR, outgoingServer));
        return commands;
    }

    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands(Device device) {
        return Collections.singletonList(OmaDmCommands.command(OmaDmCommands.CMD_DELETE,
                NODE_EMAIL2 + "%7B" + payloadUUID + "%7D", null, null));
    }
}
