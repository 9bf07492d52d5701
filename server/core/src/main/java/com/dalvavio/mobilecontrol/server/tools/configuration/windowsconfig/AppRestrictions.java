/*
 * Builds an OMA DM command that writes an application allow-list or deny-list policy to the
 * device's ApplicationRestrictions node, and is itself mapped to XML through Simple XML
 * annotations. toOmaDmCommands turns guids into a policy document via createDataXml, which picks
 * the envelope, and createAppListXml, which emits one App entry per id. toOmaDmRemoveCommands
 * replaces the same node with an empty value. Each new instance gets a random upper-case UUID as
 * its payload id.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommandParameter;
import com.dalvavio.mobilecontrol.server.device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class AppRestrictions extends Payload {
    /**
     * The allow and deny envelopes differ only in the wrapping element; createDataXml picks one by
     * allowList.
     */
    private static final String XML_ALLOW_START = "<?xml version=\"1.0\"?><AppPolicy Version=\"1\" xmlns=\"http://schemas.microsoft.com/phone/2013/policy\"><Allow>";
    private static final String XML_ALLOW_END = "</Allow></AppPolicy>";
    private static final String XML_DENY_START = "<?xml version=\"1.0\"?><AppPolicy Version=\"1\" xmlns=\"http://schemas.microsoft.com/phone/2013/policy\"><Deny>";
    private static final String XML_DENY_END = "</Deny></AppPolicy>";

    /**
     * Each product id goes inside braces in the ProductId attribute, so "ABC" in guids becomes
     * <App ProductId="{abc}"/> after lower-casing.
     */
    public static final String XML_APP_START = "<App ProductId=\"{";
    public static final String XML_APP_END = "}\"/>";

    private static final String NODE_APP_RESTRICTIONS = "./Vendor/MSFT/PolicyManager/My/ApplicationManagement/ApplicationRestrictions";
    private static final String CMD_REPLACE = "replace";
    private static final String FORMAT_CHR = "chr";
    private static final String XML_ALLOW_DALVAVIO = "<Publisher PublisherName=\"Dalvavio Limited\"/>";

    private static final long serialVersionUID = -599415005079701427L;

    /**
     * True wraps entries in Allow and appends extra allowed entries; false wraps only the listed
     * ids in Deny.
     */
    @Element( required = true )
    private boolean allowList;
    /**
     * Inline, so each id is written as its own "apps" element; guids must be non-null before
     * toOmaDmCommands, since createAppListXml iterates it directly and would throw
     * NullPointerException.
     */
    @ElementList( entry = "apps", inline = true, required = true )
    private List<String> guids;

    public AppRestrictions(){
        super();

        String uuid = UUID.randomUUID().toString().toUpperCase();
        setPayloadUUID( uuid );
    }



    /**
     * Returns exactly one command with a single Replace parameter carrying the whole policy
     * document as character data.
     */
    @Override
    public List<OmaDmCommand> toOmaDmCommands( Device device ) {
        final List<OmaDmCommand> commands = new ArrayList<>();

        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        // set the allow or deny app policy
        params[0] = new OmaDmCommandParameter();
        params[0].setNode( NODE_APP_RESTRICTIONS );
        params[0].setType( CMD_REPLACE );
        params[0].setFormat( FORMAT_CHR );
        params[0].setValue( createDataXml() );

        omaDmCmd.setParameter( params );
        commands.add( omaDmCmd );

        return commands;
    }

    @Override
    public List<OmaDmCommand> toOmaDmRemoveCommands( Device device ) {
        final List<OmaDmCommand> commands = new ArrayList<>();
        final OmaDmCommand omaDmCmd = new OmaDmCommand();
        final OmaDmCommandParameter[] params = new OmaDmCommandParameter[1];

        // remove restrictions
        params[0] = new OmaDmCommandParameter();
        params[0].setNode( NODE_APP_RESTRICTIONS );
        params[0].setType( CMD_REPLACE );
        params[0].setFormat( FORMAT_CHR );
        // An empty value replaces the node's content, clearing the policy rather than deleting the
        // node.
        params[0].setValue( "" );

        omaDmCmd.setParameter( params );

        commands.add( omaDmCmd );

        return commands;
    }

    private String createDataXml() {
        final StringBuilder sb = new StringBuilder();
        if ( allowList ) {
            sb.append( XML_ALLOW_START );
            createAppListXml( sb );
            sb.append( XML_ALLOW_END );

        } else {
            sb.append( XML_DENY_START );
            createAppListXml( sb );
            sb.append( XML_DENY_END );
        }

        return sb.toString();
    }

    private void createAppListXml( final StringBuilder sb ) {
        // Ids are lower-cased so written entries match the keys of mapGuids below.
        for ( String s: guids ) {
            sb.append( XML_APP_START ).append( s.toLowerCase() ).append( XML_APP_END );
        }

        if ( allowList ) {
            // also allow the Microsoft inbox apps not listed yet and every app published by Dalvavio
            Map<String, Boolean> mapGuids = new HashMap<>();
            for ( String guid: guids ) {
                mapGuids.put( guid.toLowerCase(), true );
            }

            MicrosoftInboxProductIdGenerator.generateAppListXmlForMicrosoftInboxApps( sb, mapGuids );
            // The publisher entry comes after all App entries and only for allow lists; deny lists
            // get neither inbox apps nor this entry.
            sb.append( XML_ALLOW_DALVAVIO );
        }
    }



    public List<String> getGuids() {
        return guids;
    }

    public void setGuids( List<String> guids ) {
        this.guids = guids;
    }

    public boolean isAllowList() {
        return allowList;
    }

    public void setAllowList( boolean allowList ) {
        this.allowList = allowList;
    }
}
