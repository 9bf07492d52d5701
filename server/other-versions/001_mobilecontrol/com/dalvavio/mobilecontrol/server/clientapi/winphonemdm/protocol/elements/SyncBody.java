/*
 * Models the SyncML body, which holds protocol commands. On read, Simple XML fills one list per
 * command type, and the commit hook then gathers them into a single commands list. The serializers
 * and the CommandContainer methods work only on commands; adding a command does not touch the
 * per-type lists that getResultList, getStatusList and getAlertList return. Final is a presence
 * flag: any non-null value means the empty Final element is written.
 */
package com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kxml.io.AbstractXmlWriter;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@Root(name = "SyncBody", strict = false)
public class SyncBody implements XMLElement, CommandContainer, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Not annotated, so the reader never fills it directly; commit builds it, and both writers
     * iterate it.
     */
    private List<AbstractCommand> commands = new ArrayList<AbstractCommand>();
    @ElementList(inline = true, entry = "Add", required = false)
    private List<Add> addCommands = new ArrayList<Add>();
    @ElementList(inline = true, entry = "Alert", required = false)
    private List<Alert> alertCommands = new ArrayList<Alert>();
    @ElementList(inline = true, entry = "Copy", required = false)
    private List<Copy> copyCommands = new ArrayList<Copy>();
    @ElementList(inline = true, entry = "Delete", required = false)
    private List<Delete> deleteCommands = new ArrayList<Delete>();
    @ElementList(inline = true, entry = "Exec", required = false)
    private List<Exec> execCommands = new ArrayList<Exec>();
    @ElementList(inline = true, entry = "Get", required = false)
    private List<Get> getCommands = new ArrayList<Get>();
    @ElementList(inline = true, entry = "Move", required = false)
    private List<Move> moveCommands = new ArrayList<Move>();
    @ElementList(inline = true, entry = "Replace", required = false)
    private List<Replace> replaceCommands = new ArrayList<Replace>();
    @ElementList(inline = true, entry = "Sequence", required = false)
    private List<Sequence> sequenceCommands = new ArrayList<Sequence>();
    @ElementList(inline = true, entry = "Atomic", required = false)
    private List<Atomic> atomicCommands = new ArrayList<Atomic>();
    @ElementList(inline = true, entry = "Results", required = false)
    private List<Results> results = new ArrayList<Results>();
    @ElementList(inline = true, entry = "Status", required = false)
    private List<Status> status = new ArrayList<Status>();
    /**
     * Typed Object because the Final element carries no content; only null versus non-null
     * matters.
     */
    @Element(name = "Final", required = false)
    private Object finalFlag;
    /**
     * Field initializers run in textual order, so this must stay below the list fields; placed
     * above them, the map would hold nulls.
     */
    private Map<Class<?>, List<?>> classListMapping = createClassListMapping();

    private Map<Class<?>, List<?>> createClassListMapping() {
        Map<Class<?>, List<?>> map = new HashMap<>();
        map.put(Add.class, addCommands);
        map.put(Alert.class, alertCommands);
        map.put(Copy.class, copyCommands);
        map.put(Delete.class, deleteCommands);
        map.put(Exec.class, execCommands);
        map.put(Get.class, getCommands);
        map.put(Move.class, moveCommands);
        map.put(Replace.class, replaceCommands);
        map.put(Sequence.class, sequenceCommands);
        map.put(Atomic.class, atomicCommands);
        map.put(Results.class, results);
        map.put(Status.class, status);
        return map;
    }

    public SyncBody() {

    }

    /**
     * setFinal(true) stores Boolean.TRUE and setFinal(false) stores null.
     */
    public SyncBody(boolean finalFlag) {
        this();
        setFinal(finalFlag);
    }

    /**
     * Simple XML calls this after it has filled the annotated fields.
     */
    @Commit
    private void commit() {
        // Replaces whatever object the reader built for Final with Boolean.TRUE.
        if (finalFlag != null) {
            finalFlag = Boolean.TRUE;
        }
        // HashMap iteration order is unspecified, so commands end up grouped by type in no fixed
        // order; a body with Status, Get, Status gives both Status entries side by side, not the
        // document order.
        Collection<List<?>> lists = classListMapping.values();
        for (List<?> arrayList : lists) {
            for (Object object : arrayList) {                
                // Each mapped class must be an AbstractCommand subtype, or this cast throws
                // ClassCastException.
                commands.add((AbstractCommand) object);
            }
        }
    }

    @Override
    public List<AbstractCommand> getCommandList() {
        return commands;
    }

    @Override
    public void setCommandList(List<AbstractCommand> commands) {
        // Replaces the list wholesale; the per-type lists are left unchanged.
        this.commands = commands;
    }

    @Override
    public void addCommand(AbstractCommand command) {
        commands.add(command);
    }

    @Override
    public int getCommandCount() {
        return commands.size();
    }

    @Override
    public void insertCommand(int index, AbstractCommand command) {
        // Throws IndexOutOfBoundsException if index is below 0 or above getCommandCount().
        commands.add(index, command);
    }

    @Override
    public void validateCommand(AbstractCommand command) throws IllegalArgumentException {
        // Accepts exactly twelve command types, and their subclasses through instanceof. A null
        // command fails the checks and then throws NullPointerException when the message is built.
        // addCommand and insertCommand do not call this.
        if (command instanceof com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Add
                || command instanceof com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.protocol.elements.Alert
                || command instanceof Atomic
                || command instanceof Copy
                || command instanceof Delete
                || command instanceof Exec
                || command instanceof Get
                || command instanceof Move
                || command instanceof Replace
                || command instanceof Results
                || command instanceof Sequence
                || command instanceof Status
                ) {
            return;
        }
        throw new IllegalArgumentException("invalid command for SyncBody container: " + command.getCommandName());
    }

    /**
     * These per-type lists reflect only what the reader parsed, not commands added later.
     */
    public List<Results> getResultList() {
        return results;
    }

    public List<Status> getStatusList() {
        return status;
    }

    public List<Alert> getAlertList() {
        return alertCommands;
    }

    public boolean isFinal() {
        if (finalFlag != null) {
            return true;
        }
        return false;
    }

    public void setFinal(boolean finalFlag) {
        this.finalFlag = finalFlag ? Boolean.TRUE : null;
    }

    @Override
    public Node toNode(Document doc) {
        Node root = doc.createElement("SyncBody");
        // Commands are written in list order, which after parsing is the grouped order built by
        // commit.
        for (AbstractCommand command : commands) {
            root.appendChild(command.toNode(doc));
        }
        if (finalFlag != null) {
            root.appendChild(doc.createElement("Final"));
        }
        return root;
    }

    @Override
    public void toXml(AbstractXmlWriter serializer) throws IOException {
        serializer.startTag("SYNCML:SYNCML1.2", "SyncBody");
        for (AbstractCommand command : commands) {
            command.toXml(serializer);
        }
        if (finalFlag != null) {
            // Final is written as an empty element in the SyncML namespace.
            XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "Final", null);
        }
        serializer.endTag();
    }
}
