/*
 * Builds CommandJson objects for devices, with the command UUID derived deterministically from a
 * reference id and a numeric command constant. The decommission path takes the transition id as
 * the reference id, marks the transition exported and logs the result through a logger that each
 * subclass supplies.
 */
package com.dalvavio.mobilecontrol.server.clientapi.app.v3;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.device.Device;
import com.dalvavio.mobilecontrol.server.transition.Transition;
import com.dalvavio.mobilecontrol.server.transition.TransitionState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jboss.logging.Logger;

public abstract class CommandPreProcessor {
    /**
     * Subclasses provide the logger used by preProcessDecommissionTransition.
     */
    public abstract Logger getLogger();

    public CommandJson preProcessDecommissionTransition(Transition transition, Device device) {
        CommandJson command = createCommand(transition.getTransitionId(),
                CommandConstants.COMMAND_DECOMMISSION,
                CommandConstants.COMMAND_DECOMMISSION_DEVICE_NAME);
        // The transition is marked exported here, before the command reaches any device, so the
        // state records when the command was built.
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        getLogger().info("created decommission command for " + device);
        return command;
    }

    /**
     * The parameter list is freshly created and holds exactly one key/value pair, so any earlier
     * parameters are never merged in.
     */
    public CommandJson createCommandWithSingleCommandParameter(Long referenceId, Long commandConstant, String commandName, String parameterKey, String parameterValue) {
        CommandJson command = createCommand(referenceId, commandConstant, commandName);
        // Create a new CommandParameter
        CommandJson.CommandParameter commandParam = new CommandJson.CommandParameter(parameterKey, parameterValue);
        List<CommandJson.CommandParameter> commandParameterList = new ArrayList<>();
        commandParameterList.add(commandParam);
        command.setCommandParameters(commandParameterList);

        return command;
    }

    public CommandJson createCommand(Long referenceId, Long commandConstant, String commandName) {
        // The same inputs always produce the same UUID: transition 42 with COMMAND_DECOMMISSION
        // (1004) gives 00000000-0000-002a-0000-0000000003ec. A null referenceId or commandConstant
        // throws NullPointerException when it is unboxed here.
        String commandUUID = new UUID(referenceId, commandConstant).toString();
        CommandJson command = new CommandJson();
        command.setCommand(commandName);
        command.setCommandUuid(commandUUID);
        command.setReferenceId(referenceId.toString());

        return command;
    }
}
