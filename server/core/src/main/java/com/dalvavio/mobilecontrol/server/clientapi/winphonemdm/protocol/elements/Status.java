/*
 * Represents a SyncML Status element that Simple XML fills from incoming XML, and that is written
 * back out either as a DOM node (toNode) or through a kXML writer (toXml). Both writers emit
 * children in the same order: CmdID, MsgRef, CmdRef, Cmd, every TargetRef, every SourceRef, the
 * optional Cred and Chal, Data, then the items. cmdID, cred and items are inherited, so the
 * superclass shares that state. cmdID and data must be set before either writer runs, because both
 * are dereferenced without a null check.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * strict = false lets the Simple XML reader skip child elements that have no mapped field instead
 * of failing.
 */
@Root(name = "Status", strict = false)
public class Status extends ItemizedCommand implements Serializable {

    private static final long serialVersionUID = 3926611446503164005L;

    @Element(name = "MsgRef")
    private String msgRef;

    @Element(name = "CmdRef")
    private String cmdRef;

    @Element(name = "Cmd")
    private String cmd;

    /**
     * Inline lists hold repeated TargetRef siblings that sit directly under Status with no wrapper
     * element; the element may be absent.
     */
    @ElementList(name = "TargetRef", inline = true, entry = "TargetRef", required = false)
    private List<String> targetRef = new ArrayList<String>();

    @ElementList(name = "SourceRef", inline = true, entry = "SourceRef", required = false)
    private List<String> sourceRef = new ArrayList<String>();

    @Element(name = "Chal", required = false)
    private Chal chal;

    /**
     * Data is required on read and is written unconditionally by both serializers.
     */
    @Element(name = "Data")
    private Data data;

    /**
     * Gives the reader a no-argument constructor; cmdID stays null until it is set, and both
     * writers need it non-null.
     */
    public Status() {
        this(null);
    }

    public Status(Long cmdID) {
        this(cmdID, null, null);
    }

    public Status(Long cmdID, Cred cred, Meta meta) {
        super(cmdID, cred, meta);
    }

    @Override
    public String getCommandName() {
        return "Status";
    }

    public String getMsgRef() {
        return msgRef;
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }

    public String getCmdRef() {
        return cmdRef;
    }

    public void setCmdRef(String cmdRef) {
        this.cmdRef = cmdRef;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public List<String> getTargetRef() {
        return targetRef;
    }

    /**
     * A null list is tolerated by both writers, but addTargetRef would then throw a
     * NullPointerException.
     */
    public void setTargetRef(List<String> targetRef) {
        this.targetRef = targetRef;
    }

    public List<String> getSourceRef() {
        return sourceRef;
    }

    public void setSourceRef(List<String> sourceRef) {
        this.sourceRef = sourceRef;
    }

    public Chal getChal() {
        return chal;
    }

    public void setChal(Chal chal) {
        this.chal = chal;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Appends to the current list, so it fails if setSourceRef was given null.
     */
    public void addSourceRef(String ref) {
        sourceRef.add(ref);
    }

    public void addTargetRef(String ref) {
        targetRef.add(ref);
    }

    @Override
    public Node toNode(Document doc) {
        Node root = doc.createElement("Status");
        // Calls toString on cmdID, so a Status built with the no-argument constructor throws here
        // unless cmdID is assigned first.
        root.appendChild(doc.createElement("CmdID")).setTextContent(cmdID.toString());
        root.appendChild(doc.createElement("MsgRef")).setTextContent(msgRef);
        root.appendChild(doc.createElement("CmdRef")).setTextContent(cmdRef);
        root.appendChild(doc.createElement("Cmd")).setTextContent(cmd);
        // Each ref becomes its own TargetRef element, in list order; for example ["a", "b"] gives
        // two siblings.
        if (targetRef != null) {

            for (String ref : targetRef) {
                root.appendChild(doc.createElement("TargetRef")).setTextContent(ref);
            }
        }
        if (sourceRef != null) {
            for (String ref : sourceRef) {
                root.appendChild(doc.createElement("SourceRef")).setTextContent(ref);
            }
        }
        if (cred != null) {
            root.appendChild(cred.toNode(doc));
        }
        if (chal != null) {
            root.appendChild(chal.toNode(doc));
        }
        // Data comes after Cred and Chal and before the items; the order matches toXml.
        root.appendChild(data.toNode(doc));
        if (items != null) {
            for (Item item : items) {
                root.appendChild(item.toNode(doc));
            }
        }
        return root;
    }

    @Override
    public void toXml(AbstractXmlWriter serializer) throws IOException {
        // Every element is opened in the SYNCML:SYNCML1.2 namespace, and the same URI is passed to
        // each child tag.
        serializer.startTag("SYNCML:SYNCML1.2", "Status");
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "CmdID", cmdID.toString());
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "MsgRef", msgRef);
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "CmdRef", cmdRef);
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "Cmd", cmd);
        if (targetRef != null) {
            for (String ref : targetRef) {
                XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "TargetRef", ref);
            }
        }
        if (sourceRef != null) {
            for (String ref : sourceRef) {
                XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "SourceRef", ref);
            }
        }
        if (cred != null) {
            cred.toXml(serializer);
        }
        if (chal != null) {
            chal.toXml(serializer);
        }
        data.toXml(serializer);
        if (items != null) {
            for (Item item : items) {
                item.toXml(serializer);
            }
        }
        serializer.endTag();
    }

}
