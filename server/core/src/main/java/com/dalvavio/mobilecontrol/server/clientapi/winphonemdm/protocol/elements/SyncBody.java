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

/**
 * SyncBody element of the SyncML body.
 *
 */
@Root(name = "SyncBody", strict = false)
public class SyncBody implements XMLElement, CommandContainer, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * List of command elements in the SyncBody. When deserializing, this list
     * is only filled after all sub-elements are deserialized!
     */
    private List<AbstractCommand> commands = new ArrayList<>();

    // Commands
    @ElementList(inline = true, entry = "Add", required = false)
    private List<Add> addCommands = new ArrayList<>();
    @ElementList(inline = true, entry = "Alert", required = false)
    private List<Alert> alertCommands = new ArrayList<>();
    @ElementList(inline = true, entry = "Copy", required = false)
    private List<Copy> copyCommands = new ArrayList<>();
    @ElementList(inline = true, entry = "Delete", required = false)
    private List<Delete> deleteCommands = new ArrayList<>();
    @ElementList(inline = true, entry = "Exec", required = false)
    private List<Exec> execCommands = new ArrayList<>();
    @ElementList(inline = true, entry = "Get", required = false)
    private List<Get> getCommands = new ArrayList<>();
    @ElementList(inline = true, entry = "Move", required = false)
    private List<Move> moveCommands = new ArrayList<>();
    @ElementList(inline = true, entry = "Replace", required = false)
    private List<Replace> replaceCommands = new ArrayList<>();
    @ElementList(inline = true, entry = "Sequence", required = false)
    private List<Sequence> sequenceCommands = new ArrayList<>();
    @ElementList(inline = true, entry = "Atomic", required = false)
    private List<Atomic> atomicCommands = new ArrayList<>();

    // The status for command that was requesting data or an acknowledgement
    @ElementList(inline = true, entry = "Results", required = false)
    private List<Results> results = new ArrayList<>();

    // The status for command without data or an acknowledgement
    @ElementList(inline = true, entry = "Status", required = false)
    private List<Status> status = new ArrayList<>();

    /**
     * Mapping of the command classes to the corresponding member lists. It is
     * used to collect the commands of all member lists when calling
     * {@link #commit()}.
     */
    private Map<Class<?>, List<?>> classListMapping = createClassListMapping();

    @Element(name = "Final", required = false)
    private Object finalFlag;

    /**
     * Creates the mapping from class to member list.
     *
     * @return The mapping of the command classes to the corresponding member
     * lists of commands.
     */
    private Map<Class<?>, List<?>> createClassListMapping() {
        // The lists are declared above this map, so by the time this runs in the field initializer
        // they already exist. A list declared after classListMapping would be put into the map as
        // null.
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

    /**
     * Default constructor. The SyncBody contains the following elements:
     * {@link Add}, {@link Alert}, {@link Atomic}, {@link Copy},
     * {@link Delete}, {@link Exec}, {@link Get}, {@link Move},
     * {@link Replace}, {@link Results}, {@link Sequence}, and {@link Status}.
     */
    public SyncBody() {

    }

    /**
     * Constructor that takes a boolean value which lets the owner decide if the
     * the SyncBody element contains a <code>Final</code> element or not.
     *
     * @param finalFlag Flag if the <code>Final</code> element should be added
     * to the SyncBody element.
     */
    public SyncBody(boolean finalFlag) {
        this();
        this.setFinal(finalFlag);
    }

    /**
     * Runs once Simple has read every sub-element and fills the general command list from the
     * typed lists. commit() only sees commands that sit in the same list objects the map refers
     * to.
     */
    @Commit
    private void commit() {
        if (finalFlag != null) {
            finalFlag = Boolean.TRUE;
        }
        /**
         * put the commands from all command lists into the list of general
         * commands
         */
        Collection<List<?>> lists = classListMapping.values();
        // Commands are grouped by type in HashMap iteration order, not in the order they appeared
        // in the XML. For example, a Status read before an Alert may come after it here.
        for (List<?> commandList : lists) {
            for (Object command : commandList) {
                // Every class put into classListMapping must be an AbstractCommand subtype, or
                // this cast throws ClassCastException.
                commands.add((AbstractCommand) command);
            }
        }
    }

    @Override
    public List<AbstractCommand> getCommandList() {
        return commands;
    }

    @Override
    public void setCommandList(List<AbstractCommand> commands) {
        // Replaces only the general list; the typed lists and the getters below keep the
        // deserialized contents.
        this.commands = commands;
    }

    @Override
    public void addCommand(AbstractCommand command) {
        // Doesn't validate and doesn't touch the typed lists, so getResultList() and the others
        // won't show commands added here.
        commands.add(command);
    }

    @Override
    public int getCommandCount() {
        return commands.size();
    }



    @Override
    public void insertCommand(int index, AbstractCommand command) {
        // index must be between 0 and getCommandCount(), or IndexOutOfBoundsException is thrown.
        commands.add(index, command);
    }

    @Override
    public void validateCommand(AbstractCommand command) throws IllegalArgumentException {
        // A null command fails every instanceof check and then throws NullPointerException from
        // getCommandName(), not IllegalArgumentException. addCommand and insertCommand don't call
        // this, so callers must.
        if (!(
               (command instanceof Add)
            || (command instanceof Alert)
            || (command instanceof Atomic)
            || (command instanceof Copy)
            || (command instanceof Delete)
            || (command instanceof Exec)
            || (command instanceof Get)
            || (command instanceof Move)
            || (command instanceof Replace)
            || (command instanceof Results)
            || (command instanceof Sequence)
            || (command instanceof Status)))
            throw new IllegalArgumentException("invalid command for SyncBody container: " + command.getCommandName());
    }


    /**
     * Identifies and returns the list of <code>Result</code> elements.
     *
     * @return The list of <code>Result</code> elements.
     */
    public List<Results> getResultList() {
        // Holds only the Results read during deserialization, not those added through addCommand.
        return results;
    }

    /**
     * Identifies and returns the list of <code>Status</code> elements.
     *
     * @return The list of <code>Status</code> elements.
     */
    public List<Status> getStatusList() {
        return status;
    }

    /**
     * Identifies and returns the list of <code>Alert</code> elements.
     *
     * @return The list of <code>Alert</code> elements.
     */
    public List<Alert> getAlertList() {
        return alertCommands;
    }

    /**
     * Indicates whether the SyncBody contains a Final element or not.
     *
     * @return <code>true</code> if the SyncBody contains a Final element,
     * <code>false</code> otherwise.
     */
    public boolean isFinal() {
        // Final carries no content, so only its presence counts, not the stored value.
        return finalFlag != null;
    }

    /**
     * Sets the flag whether the SyncBody contains a Final element or not.
     *
     * @param finalFlag <code>true</code> adds a Final element to the SyncBody,
     * <code>false</code> doesn't add a Final element.
     */
    public void setFinal(boolean finalFlag) {
        // Any non-null object marks Final as present; null leaves it out of the output.
        this.finalFlag = finalFlag ? Boolean.TRUE : null;
    }

    @Override
    public Node toNode(Document doc) {
        Node root = doc.createElement("SyncBody");
        // Children are written in the order of the general list, followed by Final.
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
        // Every tag is written in the SYNCML:SYNCML1.2 namespace; Final below uses the same one.
        serializer.startTag("SYNCML:SYNCML1.2", "SyncBody");

        for (AbstractCommand command : commands) {
            command.toXml(serializer);
        }

        if (finalFlag != null) {
            XmlUtil.createTag(serializer, "SYNCML:SYNCML1.2", "Final", null);
        }

        serializer.endTag();
    }

}
