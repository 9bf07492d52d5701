/*
 * Groups commands under one Sequence element as a single ordered list of Add, Alert, Copy, Delete,
 * Exec, Get, Move, Replace and Atomic commands. The list is filled by the parser or by addCommand
 * and insertCommand, which check the type through validateCommand. After Simple XML parses a
 * Sequence it calls commit, which rebuilds the class-to-list map from the typed lists and appends
 * their contents to the main list. toNode and toXml write CmdID, the optional Meta, and then each
 * child command through its own renderer, in list order.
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

public class Sequence extends AbstractCommand implements CommandContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * Parsing reads the child commands into this list in document order, so the typed lists below
	 * stay empty and commit adds nothing to it.
	 */
	@ElementListUnion({ @ElementList(inline = true, entry = "Add", type = Add.class, required = false),
			@ElementList(inline = true, entry = "Alert", type = Alert.class, required = false),
			@ElementList(inline = true, entry = "Copy", type = Copy.class, required = false),
			@ElementList(inline = true, entry = "Delete", type = Delete.class, required = false),
			@ElementList(inline = true, entry = "Exec", type = Exec.class, required = false),
			@ElementList(inline = true, entry = "Get", type = Get.class, required = false),
			@ElementList(inline = true, entry = "Move", type = Move.class, required = false),
			@ElementList(inline = true, entry = "Replace", type = Replace.class, required = false),
			@ElementList(inline = true, entry = "Atomic", type = Atomic.class, required = false) })
	private List<AbstractCommand> commands;

	/**
	 * Typed lists, one per command class, are created empty in the constructor and read by
	 * createClassListMapping.
	 */
	private List<Add> addCommands;

	private List<Alert> alertCommands;

	private List<Copy> copyCommands;

	private List<Delete> deleteCommands;

	private List<Exec> execCommands;

	private List<Get> getCommands;

	private List<Move> moveCommands;

	private List<Replace> replaceCommands;

	private List<Atomic> atomicCommands;

	/**
	 * Built in the constructor and rebuilt in commit, so it holds the typed list instances that
	 * existed at that moment.
	 */
	private Map<Class<?>, List<?>> classListMapping;

	/**
	 * Keys each command class to its typed list. The map stores the list objects themselves, so it
	 * reflects the fields only as they were when it was built.
	 */
	private Map<Class<?>, List<?>> createClassListMapping() {
		Map<Class<?>, List<?>> map = new HashMap<Class<?>, List<?>>();
		map.put(Add.class, this.addCommands);
		map.put(Alert.class, this.alertCommands);
		map.put(Copy.class, this.copyCommands);
		map.put(Delete.class, this.deleteCommands);
		map.put(Exec.class, this.execCommands);
		map.put(Get.class, this.getCommands);
		map.put(Move.class, this.moveCommands);
		map.put(Replace.class, this.replaceCommands);
		map.put(Sequence.class, this.atomicCommands);
		return map;
	}

	/**
	 * Simple XML calls this after the element is fully read. Any command found in a typed list is
	 * appended after those already in commands, in HashMap value order, which is not a defined
	 * order.
	 */
	@Commit
	private void commit() {
		this.classListMapping = createClassListMapping();
		Collection<List<?>> lists = this.classListMapping.values();
		for (List<?> arrayList : lists) {
			for (Object object : arrayList) {
				this.commands.add((AbstractCommand) object);
			}
		}
	}

	/**
	 * Both shorter constructors chain to the full one, so every list and the map exist even for an
	 * empty Sequence.
	 */
	public Sequence() {
		this(null, null, null);
	}

	public Sequence(Long cmdID) {
		this(cmdID, null, null);
	}

	public Sequence(Long cmdID, Cred cred, Meta meta) {
		super(cmdID, cred, meta);
		this.commands = new ArrayList<AbstractCommand>();
		this.addCommands = new ArrayList<Add>();
		this.alertCommands = new ArrayList<Alert>();
		this.copyCommands = new ArrayList<Copy>();
		this.deleteCommands = new ArrayList<Delete>();
		this.execCommands = new ArrayList<Exec>();
		this.getCommands = new ArrayList<Get>();
		this.moveCommands = new ArrayList<Move>();
		this.replaceCommands = new ArrayList<Replace>();
		this.atomicCommands = new ArrayList<Atomic>();
		this.classListMapping = createClassListMapping();
	}

	@Override
	public String getCommandName() {
		return "Sequence";
	}

	/**
	 * Appends at the end; a command of any other type is rejected before the list changes.
	 */
	public void addCommand(AbstractCommand command) {
		validateCommand(command);
		this.commands.add(command);
	}

	public int getCommandCount() {
		return this.commands.size();
	}

	public List<AbstractCommand> getCommandList() {
		return this.commands;
	}

	/**
	 * index must be between 0 and getCommandCount(), inclusive, or the list throws
	 * IndexOutOfBoundsException. Validation runs first, so a wrong type fails even with a bad
	 * index.
	 */
	public void insertCommand(int index, AbstractCommand command) {
		validateCommand(command);
		this.commands.add(index, command);
	}

	/**
	 * Replaces the list without running validateCommand on its elements; the same holds for
	 * changes made through the list returned by getCommandList.
	 */
	public void setCommandList(List<AbstractCommand> commands) {
		this.commands = commands;
	}

	/**
	 * Accepts any instance of the nine command classes, including subclasses. A null command
	 * matches none of the checks, so building the message calls getCommandName on null and throws
	 * NullPointerException instead.
	 */
	public void validateCommand(AbstractCommand command) throws IllegalArgumentException {
		if ((command instanceof Add) || (command instanceof Alert) || (command instanceof Atomic) || (command instanceof Copy)
				|| (command instanceof Delete) || (command instanceof Exec) || (command instanceof Get) || (command instanceof Move)
				|| (command instanceof Replace)) {
			return;
		}
		throw new IllegalArgumentException(new StringBuilder().append("invalid command for Sequence container: ")
				.append(command.getCommandName()).toString());
	}

	/**
	 * CmdID must be set, since toString is called on it. Each child appends its own subtree, so
	 * nested Atomic commands render recursively.
	 */
	public Node toNode(Document doc) {
		Node root = doc.createElement("Sequence");
		root.appendChild(doc.createElement("CmdID")).setTextContent(this.cmdID.toString());
		if (null != this.meta) {
			root.appendChild(this.meta.toNode(doc));
		}
		for (AbstractCommand command : this.commands) {
			root.appendChild(command.toNode(doc));
		}
		return root;
	}

	public void toXml(AbstractXmlWriter serializer) throws IOException {
		serializer.startTag("SYNCML:SYNCML1.2", "Sequence");
		XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "CmdID", this.cmdID.toString());
		if (null != this.meta) {
			this.meta.toXml(serializer);
		}
		for (AbstractCommand command : this.commands) {
			command.toXml(serializer);
		}
		serializer.endTag();
	}
}
