/*
 * Builds the SyncML Alert command, which adds optional Data and Correlator children to the
 * itemized command fields. toNode and toXml emit the same order: CmdID, Cred, Data, Meta,
 * Correlator, then items, skipping each optional part that is null.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name="Alert", strict=false)
public class Alert extends ItemizedCommand {

	private static final long serialVersionUID = 1L;
    /**
     * Both are optional for Simple XML parsing; an absent element leaves its field null, and the
     * writers then skip it.
     */
    @Element(name="Data", required=false) private Data data;
    @Element(name="Correlator", required=false) private String correlator;
    
    public Alert() {
    	super();
    }
    
    public Alert(Long cmdId) {
    	super(cmdId);
    }
    
    public Alert(Long cmdId, Cred cred, Meta meta) {
    	super(cmdId, cred, meta);
    }
    
    public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}
	
	public String getCorrelator() {
		return correlator;
	}

	public void setCorrelator(String correlator) {
		this.correlator = correlator;
	}

	@Override
    public String getCommandName() {
		return AbstractCommand.CMD_ALERT;
	}
	  @Override 
	  public Node toNode(Document doc) {
		  Node root=doc.createElement("Alert");
			// Requires cmdID to be set, because a null id throws NullPointerException from
			// toString.
			root.appendChild(doc.createElement("CmdID")).setTextContent(cmdID.toString());
	        if(this.cred!=null){
	        	root.appendChild(cred.toNode(doc));
	        }
	        if(this.data!=null){
	        	root.appendChild(data.toNode(doc));
	        }
	        if(this.meta!=null){
	        	root.appendChild(meta.toNode(doc));
	        }
	        if(this.correlator!=null){
	            root.appendChild(doc.createElement("Correlator")).setTextContent(correlator);
	        }
	        // A null items list writes no Item children instead of failing.
	        if(items!=null){
	            for (Item item : items) {
	            	root.appendChild(item.toNode(doc));
	            }
	        }
	        return root;
	    }
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		// open command
		serializer.startTag("SYNCML:SYNCML1.2", "Alert");
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "CmdID", cmdID.toString());
		if (this.cred!=null) {
			this.cred.toXml(serializer);
		}
		if (this.data!=null) {
			this.data.toXml(serializer);
		}
		if (this.meta!=null) {
			this.meta.toXml(serializer);
		}
		if (this.correlator!=null) {
			// Uses the createTag overload without a namespace argument, unlike the CmdID tag
			// above.
			XmlUtil.createTag(serializer, "Correlator", this.correlator);
		}
		if(items!=null){
			for (Item item : items) {
				item.toXml(serializer);
			}
		}
		// close command
		serializer.endTag();
	}
}
