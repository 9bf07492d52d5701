/*
 * Holds the command type and value format constants, plus one factory that wraps a single
 * parameter into an OMA DM command for the Windows payloads such as Imap.
 */
package com.dalvavio.mobilecontrol.server.tools.configuration.windowsconfig;

import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommand;
import com.dalvavio.mobilecontrol.server.clientapi.winphonemdm.management.OmaDmCommandParameter;

/**
 * Builds the single-operation OMA DM commands the configuration parts send (type add, replace, delete or exec).
 */
final class OmaDmCommands {

    static final String CMD_ADD = "add";
    static final String CMD_REPLACE = "replace";
    static final String CMD_DELETE = "delete";
    static final String CMD_EXEC = "exec";

    static final String FORMAT_CHR = "chr";
    static final String FORMAT_INT = "int";
    static final String FORMAT_B64 = "b64";

    private OmaDmCommands() {
    }

    /**
     * Copies the four arguments into one parameter without checks; format and value may be null,
     * as in the delete command that Imap builds.
     */
    static OmaDmCommand command(String type, String node, String format, String value) {
        OmaDmCommandParameter param = new OmaDmCommandParameter();
        param.setType(type);
        param.setNode(node);
        param.setFormat(format);
        param.setValue(value);
        OmaDmCommand command = new OmaDmCommand();
        command.setParameter(new OmaDmCommandParameter[] { param });
        return command;
    }
}
