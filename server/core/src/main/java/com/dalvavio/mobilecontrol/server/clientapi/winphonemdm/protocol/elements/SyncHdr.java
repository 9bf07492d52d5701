/*
 * Models the SyncML header with version, session, message, addressing and optional credential and
 * meta data. Simple XML fills the fields on read. toNode and toXml write the required parts
 * unconditionally, then RespURI, Cred and Meta only when they are non-null. target and source must
 * be set before serializing because both are dereferenced. A null string field still produces an
 * element, but an empty one.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Non-strict mapping lets header children without a field pass through the reader unrejected.
 */
@Root(name = "SyncHdr", strict = false)
public class SyncHdr implements XMLElement, Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "VerDTD")
    private String verDTD;

    @Element(name = "VerProto")
    private String verProto;

    /**
     * The XML name is SessionID while the field is sessionId; the getters and setters follow the
     * field.
     */
    @Element(name = "SessionID")
    private String sessionId;

    @Element(name = "MsgID")
    private String msgID;

    @Element(name = "Target")
    private Target target;

    @Element(name = "Source")
    private Source source;

    @Element(name = "RespURI", required = false)
    private String respURI;

    @Element(name = "Cred", required = false)
    private Cred cred;

    @Element(name = "Meta", required = false)
    private Meta meta;

    /**
     * Leaves every field null for the reader to fill; serializing such an instance fails at
     * target.toNode or target.toXml.
     */
    public SyncHdr() {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Covers the required parts only; RespURI, Cred and Meta stay null, so neither writer emits
     * them.
     */
    public SyncHdr(String verDTD, String verProto, String sessionId, String msgID, Target target, Source source) {
        this(verDTD, verProto, sessionId, msgID, target, source, null, null, null);
    }

    /**
     * The parameter sessionID is stored in the field sessionId.
     */
    public SyncHdr(String verDTD, String verProto, String sessionID, String msgID, Target target, Source source,
            String respURI, Cred cred, Meta meta) {
        this.verDTD = verDTD;
        this.verProto = verProto;
        this.sessionId = sessionID;
        this.msgID = msgID;
        this.target = target;
        this.source = source;
        this.respURI = respURI;
        this.cred = cred;
        this.meta = meta;
    }

    public String getVerDTD() {
        return verDTD;
    }

    public void setVerDTD(String verDTD) {
        this.verDTD = verDTD;
    }

    public String getVerProto() {
        return verProto;
    }

    public void setVerProto(String verProto) {
        this.verProto = verProto;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public String getRespURI() {
        return respURI;
    }

    public void setRespURI(String respURI) {
        this.respURI = respURI;
    }

    public Cred getCred() {
        return cred;
    }

    public void setCred(Cred cred) {
        this.cred = cred;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    @Override
    public Node toNode(Document doc) {
        Node root = doc.createElement("SyncHdr");
        // Under the DOM standard, setTextContent(null) adds no text, so a null verDTD yields an
        // empty VerDTD element rather than an error.
        root.appendChild(doc.createElement("VerDTD")).setTextContent(verDTD);
        root.appendChild(doc.createElement("VerProto")).setTextContent(verProto);
        root.appendChild(doc.createElement("SessionID")).setTextContent(sessionId);
        root.appendChild(doc.createElement("MsgID")).setTextContent(msgID);
        // Target and Source are serialized by their own classes and must not be null.
        root.appendChild(target.toNode(doc));
        root.appendChild(source.toNode(doc));

        // Each optional child is added only when set, which keeps the output order VerDTD through
        // Source, then RespURI, Cred, Meta.
        if (respURI != null) {
            root.appendChild(doc.createElement("RespURI")).setTextContent(respURI);
        }
        if (cred != null) {
            root.appendChild(cred.toNode(doc));
        }
        if (meta != null) {
            root.appendChild(meta.toNode(doc));
        }
        return root;
    }

    @Override
    public void toXml(AbstractXmlWriter serializer) throws IOException {
        // Mirrors toNode element for element; XmlUtil.createTag writes an empty element when the
        // value is null.
        serializer.startTag("SYNCML:SYNCML1.2", "SyncHdr");
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "VerDTD", verDTD);
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "VerProto", verProto);
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "SessionID", sessionId);
        XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "MsgID", msgID);
        target.toXml(serializer);
        source.toXml(serializer);
        if (respURI != null) {
            XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "RespURI", respURI);
        }
        if (cred != null) {
            cred.toXml(serializer);
        }
        if (meta != null) {
            meta.toXml(serializer);
        }
        serializer.endTag();

    }

}
