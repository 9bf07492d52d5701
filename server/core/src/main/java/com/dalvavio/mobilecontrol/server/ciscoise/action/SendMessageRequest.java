/*
 * XML model of an incoming request to show a message on devices: the Simple framework reads the
 * ise_api root into the target identifiers and a nested message with a header and a body. Unknown
 * elements are ignored and every element is optional, so both getters and both message fields may
 * return null.
 */
package com.dalvavio.mobilecontrol.server.ciscoise.action;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A request of the network access control server to show a message on devices.
 */
@Root(name = "ise_api", strict = false)
public class SendMessageRequest {

    @Element(name = "name", required = false)
    private String name;

    @Element(name = "api_version", required = false)
    private String apiVersion;

    /**
     * Entries are read from identifier elements inside deviceList, the same layout an action
     * request uses.
     */
    @ElementList(name = "deviceList", entry = "identifier", required = false)
    private ArrayList<Identifier> identifiers;

    @Element(name = "message", required = false)
    private Message message;

    public ArrayList<Identifier> getIdentifiers() {
        return identifiers;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * The message to show: a header and a body.
     */
    @Root(name = "message", strict = false)
    public static class Message {

        @Element(name = "messageHeader", required = false)
        private String messageHeader;

        @Element(name = "messageBody", required = false)
        private String messageBody;

        public String getMessageHeader() {
            return messageHeader;
        }

        public String getMessageBody() {
            return messageBody;
        }
    }
}
