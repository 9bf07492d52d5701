/*
 * Base for SyncML command elements. It keeps the command id plus optional credentials and meta,
 * which Simple XML maps to CmdID, Cred and Meta when reading. Each subclass supplies its element
 * name through getCommandName and writes itself through the XMLElement methods.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * Base class for SyncML commands, serves as a basis for command serialization
 */
public abstract class AbstractCommand implements XMLElement, Serializable {
	private static final long serialVersionUID = 1L;
    /**
     * Simple XML requires this when parsing, yet the no-argument constructors leave it null until
     * setCmdID is called.
     */
    @Element(name="CmdID") protected Long cmdID;
    @Element(name="Cred", required=false) protected Cred cred;
    @Element(name="Meta", required=false) protected Meta meta;

    /**
     * Element names returned by the subclasses' getCommandName. Add, Alert and Atomic return
     * CMD_ADD, CMD_ALERT and CMD_ATOMIC.
     */
    public static final String CMD_ADD       = "Add";
    public static final String CMD_ALERT     = "Alert";
    public static final String CMD_COPY      = "Copy";
    public static final String CMD_DELETE    = "Delete";
    public static final String CMD_EXEC      = "Exec";
    public static final String CMD_GET       = "Get";
    public static final String CMD_REPLACE   = "Replace";
    public static final String CMD_SEQUENCE  = "Sequence";
    public static final String CMD_ATOMIC    = "Atomic";
    public static final String CMD_RESULTS   = "Results";
    public static final String CMD_STATUS    = "Status";
    public static final String CMD_MOVE      = "Move";
    
    
    public AbstractCommand() {
    	this(null);
    }
    
    public AbstractCommand(Long cmdID) {
    	this(cmdID, null, null);
    }
    
    public AbstractCommand(Long cmdID, Cred cred, Meta meta) {
    	this.cmdID = cmdID;
    	this.cred = cred;
    	this.meta = meta;
    }
    
    public Long getCmdID() {
        return cmdID;
    }

    public void setCmdID(Long cmdID) {
        this.cmdID = cmdID;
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

	public abstract String getCommandName();
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	// For an Add with id 5 this yields AbstractCommand[Type: Add, CmdID: 5].
    	sb.append("AbstractCommand[Type: ").append(getCommandName()).append(", ").append("CmdID: ").append(cmdID).append("]");
    	return sb.toString();
    }
}
