/*
 * Models the SyncML Atomic container, which holds nested commands in one ordered list. Simple XML
 * reads child elements of ten command types into that list through the union annotation and then
 * calls the commit hook. Code that builds commands uses addCommand or insertCommand, which check
 * the type first. Serialization writes CmdID, optional Meta and then every nested command in list
 * order, and nested containers recurse through their own toNode or toXml.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.core.Commit;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Atomic extends AbstractCommand implements CommandContainer {

	private static final long serialVersionUID = 1L;
	// parsing reads the child commands into this list in document order
	@ElementListUnion({@ElementList(inline=true,entry="Add",type=Add.class,required=false),
			@ElementList(inline=true,entry="Alert",type=Alert.class,required=false),
			@ElementList(inline=true,entry="Copy",type=Copy.class,required=false),
			@ElementList(inline=true,entry="Delete",type=Delete.class,required=false),
			@ElementList(inline=true,entry="Exec",type=Exec.class,required=false),
			@ElementList(inline=true,entry="Get",type=Get.class,required=false),
			@ElementList(inline=true,entry="Move",type=Move.class,required=false),
			@ElementList(inline=true,entry="Replace",type=Replace.class,required=false),
			@ElementList(inline=true,entry="Sequence",type=Sequence.class,required=false),
			@ElementList(inline=true,entry="Atomic",type=Atomic.class,required=false)})
	private List<AbstractCommand> commands=new ArrayList<AbstractCommand>();
	/**
	 * Per-type lists reachable only through classListMapping. Nothing in this class adds to them,
	 * so commit copies in only what they already hold.
	 */
	private List<Add> addCommands=new ArrayList<Add>();
	private List<Alert> alertCommands=new ArrayList<Alert>();
	private List<Copy> copyCommands=new ArrayList<Copy>();
	private List<Delete> deleteCommands=new ArrayList<Delete>();
	private List<Exec> execCommands=new ArrayList<Exec>();
	private List<Get> getCommands=new ArrayList<Get>();
	private List<Move> moveCommands=new ArrayList<Move>();
	private List<Replace> replaceCommands=new ArrayList<Replace>();
	private List<Sequence> sequenceCommands=new ArrayList<Sequence>();
	private List<Atomic> atomicCommands=new ArrayList<Atomic>();
	
	/**
	 * Field initializers run in declaration order, so this line must stay below the ten lists;
	 * moved above them, every map value would be null.
	 */
	private Map<Class<?>,  List<?> > classListMapping=createClassListMapping();
	
	private Map<Class<?>,  List<?> > createClassListMapping() {
			Map<Class<?>,  List<?> > mapping=new HashMap<Class<?>, List<?>>();
			mapping.put(Add.class, addCommands);
			mapping.put(Alert.class, alertCommands);
			mapping.put(Copy.class,copyCommands);
			mapping.put(Delete.class, deleteCommands);
			mapping.put(Exec.class, execCommands);
			mapping.put(Get.class, getCommands);
			mapping.put(Move.class, moveCommands);
			mapping.put(Replace.class, replaceCommands );
			mapping.put(Sequence.class, sequenceCommands);
			mapping.put(Atomic.class, atomicCommands);
		return mapping;
	}
	
	// collects the per-type lists into the common command list; parsing leaves them empty
	@Commit
	private void commit(){
		// HashMap values come in no fixed order, so copied commands are appended grouped by type,
		// in an unspecified sequence, after those already in the list.
		Collection<List<?> > values=classListMapping.values();
		for(List<?> list : values){
			for(Object cmd: list){
				this.commands.add((AbstractCommand)cmd);
			}
		}
	}
	public Atomic() {
    	this(null, null, null);
    }
    
    public Atomic(Long cmdID) {
    	this(cmdID, null, null);
    }
    
    public Atomic(Long cmdID, Cred cred, Meta meta) {
    	super(cmdID, cred, meta);
    }

	@Override
	public String getCommandName() {
		return AbstractCommand.CMD_ATOMIC;
	}

	@Override
	public void addCommand(AbstractCommand command) {
		// Checking first keeps an invalid command out of the list; when the exception is thrown,
		// the list is unchanged.
		validateCommand(command);
		this.commands.add(command);
	}

	@Override
	public int getCommandCount() {
		return this.commands.size();
	}

	@Override
	public List<AbstractCommand> getCommandList() {
		return this.commands;
	}

	@Override
	public void insertCommand(int index, AbstractCommand command) {
		validateCommand(command);
		// ArrayList.add(index, ...) throws IndexOutOfBoundsException unless 0 <= index <= size; an
		// index equal to size appends.
		this.commands.add(index, command);
	}

	@Override
	public void setCommandList(List<AbstractCommand> commands) {
		// Replaces the list reference without copying or validating it, so later changes the
		// caller makes to that list show here.
		this.commands = commands;
	}

	@Override
	public void validateCommand(AbstractCommand command) throws IllegalArgumentException {
		// Accepts the ten command types listed in the parser union, so Status and Results are
		// rejected. A null command fails every instanceof test, so the getCommandName call in the
		// message throws NullPointerException instead.
		if (!(command instanceof Add) &&
				!(command instanceof Alert) &&
				!(command instanceof Atomic) &&
				!(command instanceof Copy) &&
				!(command instanceof Delete) &&
				!(command instanceof Exec) &&
				!(command instanceof Get) &&
				!(command instanceof Move) &&
				!(command instanceof Replace) &&
				!(command instanceof Sequence)) {
			throw new IllegalArgumentException("invalid command for Atomic container: " + command.getCommandName());
		}
	}

	@Override 
	public Node toNode(Document doc) {
		Node root=doc.createElement("Atomic");
		// Needs cmdID to be set; the no-argument constructor leaves it null, so toString would
		// throw here.
		root.appendChild(doc.createElement("CmdID")).setTextContent(cmdID.toString());
        if(this.meta!=null){
        	root.appendChild(meta.toNode(doc));
        }
        // Each nested command renders itself, so an Atomic inside an Atomic recurses to any depth.
        for(AbstractCommand cmd : this.commands){
        	root.appendChild(cmd.toNode(doc));
        }
		return root;
	}
	@Override
	public void toXml(AbstractXmlWriter serializer) throws IOException {
		// open command
		serializer.startTag("SYNCML:SYNCML1.2", "Atomic");
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "CmdID", cmdID.toString());
		if (this.meta!=null) {
			this.meta.toXml(serializer);
		}
		for ( AbstractCommand cmd : commands) {
			cmd.toXml(serializer);
		}
		// close command
		serializer.endTag();
	}
	
}
