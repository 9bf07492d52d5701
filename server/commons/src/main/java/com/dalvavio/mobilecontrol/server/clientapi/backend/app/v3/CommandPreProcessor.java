/*
 * Builds v3 command objects for the client and, for transition-based commands, marks the
 * transition exported once its command exists. Every builder goes through createCommand, which
 * derives the command UUID from the reference id and the command constant, and parameters are then
 * added as an ordered list. The send-message builder also decrypts the stored message with a
 * customer-specific key. Subclasses supply only the logger.
 */
package com.dalvavio.mobilecontrol.server.clientapi.backend.app.v3;

import com.dalvavio.mobilecontrol.server.clientapi.app.v3.CommandConstants;

import com.dalvavio.mobilecontrol.server.clientapi.CascadedNotRollbackedException;
import com.dalvavio.mobilecontrol.server.clientapi.app.v3.status.json.CommandJson;
import com.dalvavio.mobilecontrol.server.commons.device.Device;
import com.dalvavio.mobilecontrol.server.commons.mdmsystem.MdmSystemConfiguration;
import com.dalvavio.mobilecontrol.server.commons.tools.aes.AES;
import com.dalvavio.mobilecontrol.server.commons.transition.Transition;
import com.dalvavio.mobilecontrol.server.commons.transition.TransitionState;
import com.dalvavio.mobilecontrol.server.tools.aes.DecryptionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;

import org.jboss.logging.Logger;

public abstract class CommandPreProcessor {
    public abstract Logger getLogger();

    /**
     * The transition id serves as the reference id, and the state is set to exported with code 0
     * only after the command is built.
     */
    public CommandJson preProcessDecommissionTransition(Transition transition, Device device) {
        CommandJson command = createCommand(transition.getTransitionId(),
                CommandConstants.COMMAND_DECOMMISSION,
                CommandConstants.COMMAND_DECOMMISSION_DEVICE_NAME);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        getLogger().info("created decommission command for " + device);
        return command;
    }

    /**
     * Same as createCommand, plus a parameter list holding exactly the one key/value pair.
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

    /**
     * The UUID takes referenceId as its high 64 bits and commandConstant as its low 64 bits, so
     * the same pair always yields the same id: 42 and 1005 give
     * 00000000-0000-002a-0000-0000000003ed. Both arguments must be non-null because they are
     * unboxed.
     */
    public CommandJson createCommand(Long referenceId, Long commandConstant, String commandName) {
        String commandUUID = new UUID(referenceId, commandConstant).toString();
        CommandJson command = new CommandJson();
        command.setCommand(commandName);
        command.setCommandUuid(commandUUID);
        command.setReferenceId(referenceId.toString());

        return command;
    }

    /**
     * The message is stored AES encrypted with the customer specific key; it is sent Base64
     * encoded in a ShowMsgBox command with a blank title.
     */
    public CommandJson preProcessSendMessageTransition(Transition transition, Device device, MdmSystemConfiguration config)
            throws CascadedNotRollbackedException {
        // The key is derived from the customer id of the device's group and is overwritten with
        // zeros in the finally block, whether or not decryption succeeds.
        final byte[] key = config.generateCustomerSpecificKey(device.getDeviceGroup().getCustomer().getCustomerId());
        String message;
        try {
            message = Base64.encodeBase64String(AES.decodeAndDecrypt(transition.getPropertyValue("sendMessageContent"), key));
        } catch (DecryptionException e) {
            // On failure the exception propagates before the transition is touched, so the
            // transition stays in its previous state.
            throw new CascadedNotRollbackedException("could not decrypt message from " + transition + " for " + device, e);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        CommandJson command = createCommand(transition.getTransitionId(), CommandConstants.COMMAND_SEND_MSG, CommandConstants.COMMAND_SEND_MSG_NAME);
        List<CommandJson.CommandParameter> params = new ArrayList<>();
        // The title parameter is a single space, and the Base64 message parameter follows it in
        // the list.
        params.add(new CommandJson.CommandParameter(CommandConstants.COMMAND_PARAM_KEY_SEND_MSG_TITLE, " "));
        params.add(new CommandJson.CommandParameter(CommandConstants.COMMAND_PARAM_KEY_SEND_MSG_MESSAGE, message));
        command.setCommandParameters(params);
        transition.updateTransitionState(TransitionState.STATE_EXPORTED, 0, "system");
        getLogger().info("created send message command for " + device);
        return command;
    }

    /**
     * Asks the SMC app to activate (or install) a Dalvavio app: download url, app identifier,
     * title, whether the user is asked before the install, and the type ("activate"/"install").
     */
    public CommandJson createActivateDalvavioAppCommand(Long referenceId, String url, String appIdentifier, String title,
            boolean askUserForInstall, String type) {
        // Builds the command only; no transition is read or updated. askUserForInstall is sent as
        // the text true or false.
        CommandJson command = createCommand(referenceId, CommandConstants.COMMAND_ACTIVATE_DALVAVIO_APP, CommandConstants.COMMAND_ACTIVATE_DALVAVIO_APP_NAME);
        List<CommandJson.CommandParameter> params = new ArrayList<>();
        params.add(new CommandJson.CommandParameter(CommandConstants.COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_URL, url));
        params.add(new CommandJson.CommandParameter(CommandConstants.COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_APP_ID, appIdentifier));
        params.add(new CommandJson.CommandParameter(CommandConstants.COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_TITLE, title));
        params.add(new CommandJson.CommandParameter(CommandConstants.COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_ASK_USER, String.valueOf(askUserForInstall)));
        params.add(new CommandJson.CommandParameter(CommandConstants.COMMAND_PARAM_KEY_ACTIVATE_DALVAVIO_APP_TYPE, type));
        command.setCommandParameters(params);
        return command;
    }
}
