package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * A command that carries a list of items (the targets, sources and data it acts on).
 */
public abstract class ItemizedCommand extends AbstractCommand {
	private static final long serialVersionUID = 1L;

	@ElementList(inline = true, entry = "Item", required = false)
	protected List<Item> items = new ArrayList<Item>();

	public ItemizedCommand() {
		super();
	}

	public ItemizedCommand(Long cmdID) {
		super(cmdID);
	}

	public ItemizedCommand(Long cmdID, Cred cred, Meta meta) {
		super(cmdID, cred, meta);
	}

	public List<Item> getItems() {
		return items;
	}

	public void addItem(Item item) {
		items.add(item);
	}
}
