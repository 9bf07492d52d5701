/*
 * Defines what a command container offers: appending, inserting, replacing and counting nested
 * commands, with validateCommand rejecting types the container does not accept.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.util.List;

public interface CommandContainer {
	public void addCommand(AbstractCommand command);
	public List<AbstractCommand> getCommandList();
	public void setCommandList(List<AbstractCommand> commands);
	int getCommandCount();
	void insertCommand(int position, AbstractCommand command);
	void validateCommand(AbstractCommand command) throws IllegalArgumentException;
}
